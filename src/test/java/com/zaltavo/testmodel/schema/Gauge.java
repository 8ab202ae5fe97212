package com.zaltavo.testmodel.schema;

import java.math.BigDecimal;
import java.util.Date;

/** A class with a field of each kind whose SQL type the schema scripts derive. */
public class Gauge {
	public long gaugeId;
	public String site;
	public boolean active;
	public double level;
	public BigDecimal price;
	public Date seen;
	public String label;
	public byte[] data;
}
