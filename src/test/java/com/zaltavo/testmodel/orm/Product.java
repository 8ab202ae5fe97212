package com.zaltavo.testmodel.orm;

/** A product and its tags (many-to-many through ProductTag). */
public class Product {
	public int productId;
	public String name;
	public Tag[] tags;
}
