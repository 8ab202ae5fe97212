/*
 * Wraps one cached object as a JDXCacheEntry with no extra data; toString prints it as
 * obj=<value>.
 */
package com.zaltavo.jdx;

final class SimpleCacheEntry implements JDXCacheEntry
{
	Object 			object;

	public SimpleCacheEntry(Object obj)
	{
		object = obj;
	}

	public final Object getObject()
	{
		return object;
	}

	public final String toString()
	{
		StringBuilder strBld = new StringBuilder();

		strBld.append("obj=").append(object);

		return strBld.toString();
	}
}
