package com.zaltavo.jdx;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The instances of a virtual class: the virtual class name and the attribute values by attribute
 * name. JDX reaches the values through the generic accessors getAttribValue and setAttribValue.
 */
public class JDXVirtualClassImpl implements Serializable {
	private String virtualClassName_;
	private Hashtable<String, Object> virtualAttribValues_ = new Hashtable<String, Object>();

	public JDXVirtualClassImpl(String virtualClassName) {
		this.virtualClassName_ = virtualClassName;
	}

	public String getName() {
		return virtualClassName_;
	}

	public Object getAttribValue(String attribName) {
		return virtualAttribValues_.get(attribName);
	}

	/**
	 * A null value removes the attribute's value.
	 */
	public void setAttribValue(String attribName, Object value) {
		if (value == null)
			virtualAttribValues_.remove(attribName);
		else
			virtualAttribValues_.put(attribName, value);
	}

	public String toString() {
		return virtualClassName_ + virtualAttribValues_;
	}
}
