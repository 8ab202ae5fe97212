package com.zaltavo.testmodel.schema;

/** A class whose key the database generates. */
public class Reading {
	public int readingId;
	public float value;
}
