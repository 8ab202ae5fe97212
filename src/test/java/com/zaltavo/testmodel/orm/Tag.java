/*
 * A tag with a key and label, linked through join classes.
 */
package com.zaltavo.testmodel.orm;

public class Tag {
	public int tagId;
	public String label;
}
