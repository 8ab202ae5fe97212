package com.zaltavo.testmodel.orm;

/** A customer: key from a sequence, an inline address, its purchases (one-to-many), a version for optimistic locking. */
public class Customer {
	public int custId;
	public String name;
	public Address addr;
	public Purchase[] purchases;
	public long version;
}
