/*
 * Describes a class that has no Java class of its own. It reuses the ClassInfo built for
 * JDXVirtualClassImpl, hides that class's internal attributes, and reports the virtual name
 * instead of the implementing class name.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

public class VirtualClassInfo extends ClassInfo
{
	String className;
	VirtualClassInfo superInfo = null;
	
	/**
	 * The superclass, when named, is looked up in dbInfo and must be a VirtualClassInfo or the
	 * cast fails.
	 */
	public VirtualClassInfo(DatabaseInfo dbInfo, String className, String superClassName, TableInfo tInfo) throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException
    {
		// Delegate most of the work to the class JDXVirtualClassImpl
        super(dbInfo, "com.zaltavo.jdx.JDXVirtualClassImpl", tInfo);
        ignoreAttribs(JDXUtil.JDX_VIRTUAL_CLASS_INTERNAL_ATTRIBS, false);
        this.className = className;
        if (superClassName != null) { 
        	superInfo = (VirtualClassInfo)dbInfo.getClassInfo(superClassName);
        }
    }

	/**
	 * Overrides the inherited name so callers see the virtual class name.
	 */
	public String getName()
	{
		return className;
	}
	
	public VirtualClassInfo getSuperClassInfo()
	{
		return superInfo;
	}
	
	public void Dump()
	{
	      JXUtilities.log("\n" + "Virtual Class Name=" + className);
	      JXUtilities.log("Underlying class details follow:");
	      super.Dump();
	}
}
