/*
 * Stand-in for the GigaSpaces distributed cache map type, which no package registry serves.
 */
package com.j_spaces.dcache;

import java.util.Map;

public interface IDCacheMap extends Map<Object, Object> {
}
