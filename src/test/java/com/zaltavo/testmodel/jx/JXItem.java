package com.zaltavo.testmodel.jx;

import java.io.Serializable;

/** An item sent to and from the JX server over RMI. */
public class JXItem implements Serializable {
	public int itemId;
	public String name;

	public JXItem() {
	}

	public JXItem(int itemId, String name) {
		this.itemId = itemId;
		this.name = name;
	}
}
