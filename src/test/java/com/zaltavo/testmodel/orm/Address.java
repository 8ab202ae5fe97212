package com.zaltavo.testmodel.orm;

/** Stored inline in its customer's row. */
public class Address {
	public String street;
	public String city;
}
