/*
 * Describes a named key on a ClassInfo whose source attributes are resolved through that ClassInfo
 * when the key is built. A key named PrimaryKey, in any letter case, is marked primary.
 */
package com.zaltavo.jdx;

public class ReferenceKeyInfo
{
	String keyName;
	ClassInfo classInfo;
	AttribInfo[] sourceAttribs;
	boolean primary;
	
	public ReferenceKeyInfo(ClassInfo cInfo, String name, String[] attribNames) throws Exception
	{
		if (attribNames.length == 0) {
			throw new Exception("No source attribute specified for the reference key " + name + " in the class " + cInfo.getName());
		}
		
		keyName = name;
		classInfo = cInfo;
		// A null result from getSourceAttribs is reported as a source attribute missing from the
		// class.
		sourceAttribs = cInfo.getSourceAttribs(attribNames);
		if (sourceAttribs == null) {
			throw new Exception("A source attribute of the reference key " + name + " not found in the class " + cInfo.getName());
		}
		primary = name.equalsIgnoreCase("PrimaryKey") ? true : false;
	}
	
	public String getKeyName()
	{
		return keyName;
	}
	
	public ClassInfo getClassInfo()
	{
		return classInfo;
	}
	
	public AttribInfo[] getSourceAttribs()
	{
		return sourceAttribs;
	}
	
	/**
	 * Joins the mapped names with single spaces, e.g. attributes mapped to id and dept give "id
	 * dept".
	 */
	public String getSourceAttribNames()
	{
		String names = "";
		for (int i = 0; i < sourceAttribs.length; ++i) {
			if (i > 0) {
				names += " ";
			}
			names += sourceAttribs[i].getMappedName();
		}
		return names;
	}

	public boolean isPrimaryKey() 
	{
		return primary;
	}
}
