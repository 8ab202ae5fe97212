package com.zaltavo.jdx;

/**
 * An entry of a JDX object cache, holding the cached object.
 */
public interface JDXCacheEntry {
	public Object getObject();
}
