/*
 * Pairs a name with an integer index, both set once by the constructor.
 */
package com.zaltavo.jdx;

final class NamedIndex
{
	String name;
	int index;

	public NamedIndex(String n, int i)
	{
		name = n;
		index = i;
	}
}
