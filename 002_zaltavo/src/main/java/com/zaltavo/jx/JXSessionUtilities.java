package com.zaltavo.jx;

import com.zaltavo.jdx.Databases;

/**
 * What a JDX service needs of the session that opens it.
 */
public interface JXSessionUtilities {
	public Databases getDatabases();
}
