/*
 * Describes a class that exists only by name and is backed by the fixed JDXVirtualClassImpl
 * implementation and the given table. getName reports the virtual name, so lookups and logs see
 * that name instead of the implementation class.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

public class VirtualClassInfo extends ClassInfo {
    String virtualName;

    VirtualClassInfo superClassInfo = null;

    public VirtualClassInfo(DatabaseInfo dbInfo, String newClassName, String superClassName,
            TableInfo tableInfo) throws ClassNotFoundException, Exception, IllegalAccessException,
            InstantiationException {

        super(dbInfo, "com.zaltavo.jdx.JDXVirtualClassImpl", tableInfo);

        ignoreAttribs(JDXUtil.JDX_VIRTUAL_CLASS_INTERNAL_ATTRIBS, false);

        virtualName = newClassName;

        if (superClassName != null) {
            // The superclass is fetched from dbInfo by name and cast, so it must be a
            // VirtualClassInfo; without a superclass name the field stays null.
            superClassInfo = (VirtualClassInfo) dbInfo.getClassInfo(superClassName);
        }

    }

    @Override
    public String getName() {
        return this.virtualName;
    }

    public VirtualClassInfo getSuperClassInfo() {
        return this.superClassInfo;
    }

    @Override
    public void Dump() {
        JXUtilities.log("\nVirtual Class Name=" + virtualName);
        JXUtilities.log("Underlying class details follow:");
        super.Dump();
    }
}
