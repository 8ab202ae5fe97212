/*
 * Holds mapping flags and a class: enabled by default, not forced, no type.
 */
package com.zaltavo.jdx;

final class MappingOptions 
{
	public boolean     enabled = true;
	public boolean	   forced = false;
	public Class       type = null;
	
	public MappingOptions() 
	{
		super();
	}

}
