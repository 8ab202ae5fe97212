/*
 * Stand-in for the GigaSpaces space finder, which no package registry serves: finds (or makes) an
 * in-JVM space by URL. The URL's query part (such as ?useLocalCache=true) does not name another
 * space, so both forms of one URL find the same space.
 */
package com.j_spaces.core.client;

import com.j_spaces.core.IJSpace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceFinder {
	private static final Map<String, IJSpace> spaces = new ConcurrentHashMap<String, IJSpace>();

	public static Object find(String spaceUrl) {
		int query = spaceUrl.indexOf('?');
		String name = (query < 0) ? spaceUrl : spaceUrl.substring(0, query);
		return spaces.computeIfAbsent(name, n -> {
			Map<Object, Object> entries = new ConcurrentHashMap<Object, Object>();
			return () -> entries;
		});
	}
}
