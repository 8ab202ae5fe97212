package com.zaltavo.testmodel.orm;

/** The join class of Product.tags. */
public class ProductTag {
	public int productId;
	public int tagId;
}
