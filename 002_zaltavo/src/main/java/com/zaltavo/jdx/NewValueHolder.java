package com.zaltavo.jdx;

/**
 * Keeps, per object, a newly created optimistic-locking value until it is assigned to the object.
 * Objects are held weakly and matched by identity.
 */
final class NewValueHolder {
	private WeakIdentityMap newValues = new WeakIdentityMap();

	public void setNewValue(Object obj, Object value) {
		newValues.put(obj, value);
	}

	public Object getNewValue(Object obj) {
		return newValues.get(obj);
	}
}
