/*
 * Identifies a stored object by a class name plus attribute name/value pairs, and converts between
 * that object and a string of the form className;attr=value;attr=value. The constructor and
 * setters check that the class name is not blank and the key map is not empty. The key map is kept
 * as a cloned TreeMap, so toString lists pairs in sorted key order. createObjectId parses the same
 * string format back, storing every value as a String, so
 * createObjectId("Emp;id=7;dept=3").toString() yields "Emp;dept=3;id=7".
 */
package com.zaltavo.jdx;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ObjectId implements Serializable
{
	String className;
	TreeMap keyValues;
	
	public ObjectId(String cName, TreeMap keyValues) throws Exception
	{
		setClassName(cName);
		setKeyValues(keyValues);
	}

	public void setClassName(String cName) throws Exception
	{
		if (cName == null || cName.trim().length() == 0) {
			throw (new Exception("className for ObjectId cannot be null or blank"));
		}
		className = cName.trim();
	}

	public String getClassName()
	{
		return className;
	}
	
	public void setKeyValues(TreeMap key) throws Exception
	{
		if (key.size() == 0) 
			throw new Exception("No key value specified for ObjectId");
		
		// TreeMap.clone is a shallow copy, so later puts or removes on the caller's map do not
		// reach this ObjectId, but the key and value objects themselves are shared.
		keyValues = (TreeMap)key.clone();
	}
	
	public TreeMap getKeyValues()
	{
		return keyValues;
	}
	
	/**
	 * Leaves className and keyValues null until setClassName and setKeyValues are called.
	 */
	public ObjectId()
	{
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer(className + ";");

		Iterator it = keyValues.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			
			buf.append(me.getKey() + "=");
			buf.append(me.getValue());
			if (it.hasNext()) {
				buf.append(";");
			}		
		}
		
		return buf.toString();
	}
	
	public static ObjectId createObjectId(String key) throws Exception
	{
		TreeMap keyValues = new TreeMap();
		boolean done = false;
		
		if (key == null || key.trim().length() == 0) {
			throw (new Exception("key for ObjectId cannot be null or blank"));
		}
		
		// Delimiters are not returned, so empty segments vanish: "Emp;;id=7" parses the same as
		// "Emp;id=7".
		StringTokenizer tokens = new StringTokenizer(key, ";", false);

		if (tokens.hasMoreTokens()) {
			String className = tokens.nextToken();
			String attribName;
			String attribPair;

			if (tokens.hasMoreTokens()) {
				attribPair = tokens.nextToken();
			} else {
				throw (new Exception("no name value specified for any attribute in the key '" + key + "'. key should be in the format <className>;{<attrbName>=<attribValue>}"));
			}
			
			while (!done) {
				// A pair with no '=' such as "id" yields a name but no value and is rejected
				// below, and "=7" yields "7" as the name with no value.
				StringTokenizer tokens1 = new StringTokenizer(attribPair, "=", false);
				
				attribName = null;
				if (tokens1.hasMoreTokens()) {
					attribName = tokens1.nextToken();
				} 
				
				if (tokens1.hasMoreTokens()) {
					keyValues.put(attribName, tokens1.nextToken());
				} else {
					throw (new Exception("no attrib value specified " + (attribName != null ? "for " + attribName : "") + "in the key '" + key + "'. key should be in the format <className>;{<attrbName>=<attribValue>}"));
				}
				
				if (tokens.hasMoreTokens()) {
					attribPair = tokens.nextToken();
				} else {
					done = true;
				}
			}
			
			return new ObjectId(className, keyValues);
		} else {
			throw (new Exception("no class name specified in the key '" + key + "'. key should be in the format <className>;{<attrbName>=<attribValue>}"));
		}
	}
}
