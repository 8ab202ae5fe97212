/*
 * Wraps a cached object with a Long timestamp as a JDXCacheEntry. getObject returns only the
 * object; toString shows both as obj=..., ts=....
 */
package com.zaltavo.jdx;

final class TimestampedCacheEntry implements JDXCacheEntry
{
	Object 			object;
	Long			timestamp;

	public TimestampedCacheEntry(Object obj, Long ts)
	{
		object = obj;
		timestamp = ts;
	}

	public final Object getObject()
	{
		return object;
	}

	public final String toString()
	{
		StringBuilder strBld = new StringBuilder();

		strBld.append("obj=").append(object);
		strBld.append(", ts=").append(timestamp);

		return strBld.toString();
	}
}
