/*
 * Stand-in for the GigaSpaces distributed cache map, which no package registry serves: a map over
 * the entries of an in-JVM space, so that every map opened on one space sees the same entries.
 */
package com.j_spaces.dcache;

import com.j_spaces.core.IJSpace;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class DCacheMapImpl extends AbstractMap<Object, Object> implements IDCacheMap {
	private final Map<Object, Object> entries;

	public DCacheMapImpl(IJSpace space) {
		this.entries = space.getEntries();
	}

	@Override
	public Object put(Object key, Object value) {
		return entries.put(key, value);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return entries.entrySet();
	}
}
