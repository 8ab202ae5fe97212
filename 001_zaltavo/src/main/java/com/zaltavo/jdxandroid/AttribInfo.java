/*
 * Holds two boolean flags and a value Class, all publicly mutable.
 */
package com.zaltavo.jdxandroid;

/* For internal use. */
class AttribInfo
{
    public boolean isEnabled  = true;
    public boolean skipCheck  = false;
    public Class valueType    = null;

    public AttribInfo()
    {
    }
}
