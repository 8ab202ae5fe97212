package com.zaltavo.testmodel.cache;

import java.io.Serializable;

/** An item kept in a class cache; serializable, as a secondary cache stores it. */
public class Item implements Serializable {
	public int itemId;
	public String name;

	public Item() {
	}

	public Item(int itemId, String name) {
		this.itemId = itemId;
		this.name = name;
	}
}
