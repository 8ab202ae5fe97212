package com.zaltavo.testmodel.schema;

/** Shares the table of Gauge; its own column is nullable there. */
public class SubGauge extends Gauge {
	public short extra;
}
