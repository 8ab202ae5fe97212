/*
 * Stand-in for the GigaSpaces space proxy, which no package registry serves: a space that lives in
 * this JVM and keeps its entries in a map. Only what GigaspacesCacheFactory needs is here.
 */
package com.j_spaces.core;

import java.util.Map;

public interface IJSpace {
	/** The space's entries, shared by every map opened on the space. */
	public Map<Object, Object> getEntries();
}
