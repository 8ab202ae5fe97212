package com.zaltavo.jdx;

/**
 * Enumeration-like class to represent various kinds of collection implementations for Java classes that may be 
 * mapped by JDX into table(s).  These are:
 * 	NONE - no collection
 * 	ARRAY - Java array
 * 	VECTOR - Vector-based collection
 * 	HASHTABLE - Hashtable-based collection
 * 	JAVACOLLECTION - java.util.Collection-based collection
 */
public class COLLECTION_TYPE
{
	/**
	 * MIN and MAX bound the valid codes, and NONE shares 0 with MIN. Adding a kind means updating
	 * MAX.
	 */
	public static final int MIN = 0;
	public static final int NONE = 0;
			
	public static final int ARRAY = 1;
	public static final int VECTOR = 2;
	public static final int HASHTABLE = 3;
	public static final int JAVACOLLECTION = 4;

	public static final int MAX = 4;
}
