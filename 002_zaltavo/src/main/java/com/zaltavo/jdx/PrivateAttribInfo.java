package com.zaltavo.jdx;

/**
 * Per-attribute flags. They start enabled and unlocked, with no Java type set.
 */
class PrivateAttribInfo
{
	public boolean enabled;
	public boolean locked;
	public Class javaType;		// Java type of the attribute

	public PrivateAttribInfo()
	{
		enabled = true;
		locked = false;
		javaType = null;
	}
}
