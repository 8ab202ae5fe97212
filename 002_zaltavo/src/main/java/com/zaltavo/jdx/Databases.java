/*
 * Caches one DatabaseInfo per combination of database URL, ORM id and ORM file, so repeated
 * requests share a block. All public methods except size are synchronized on this object. closeAll
 * shuts every cached block and marks the registry closed.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Databases
{
	Hashtable <String, DatabaseInfo> infoCache;	// key is db URL + ORM id + ORM file; value is a DatabaseInfo block.
	int debugLevel = 5;
	boolean closed = false;

	public Databases()
	{
		infoCache = new Hashtable <String, DatabaseInfo>();
	}
	
	public synchronized DatabaseInfo getDatabase(Properties jdxProps, Hashtable <Integer, Object> defaultSessionOptions)
		throws SQLException, java.lang.ClassNotFoundException, Exception, java.lang.IllegalAccessException, java.lang.InstantiationException
	{
		String dbName = jdxProps.getProperty ("DBURL");
		String jdxORMId = jdxProps.getProperty ("JDX_ORMId");
		String jdxORMFile = jdxProps.getProperty ("JDX_ORMFile");
		if (jdxORMFile == null) jdxORMFile = "";
	
		// The parts are joined with nothing between them, and a missing ORM file counts as empty.
		// For example, DBURL "jdbc:x", id "A" and no file give the key "jdbc:xA". A missing URL or
		// id becomes the text "null".
		String lookupKey = dbName + jdxORMId + jdxORMFile;
		
		DatabaseInfo dbInfo = (DatabaseInfo) infoCache.get(lookupKey);
		if (dbInfo != null)
		{
			JXUtilities.debugMessage(1, debugLevel, "Found an existing DatabaseInfo block for URL: " + dbName + "!!!!!!!!!!!!!!!");
			// On a cache hit, the session options passed in replace the block's options on every
			// call, not only on the first.
			dbInfo.setSessionOptions(defaultSessionOptions);
			return dbInfo;
		}
		
		dbInfo =  new DatabaseInfo(jdxProps, this, defaultSessionOptions);	// OK to throw exception. Don't want to cache stuff that is illegal.
		infoCache.put(lookupKey, dbInfo);
		
		return dbInfo;
	}
	
	public synchronized void closeAll () throws SQLException
	{
		if (closed) return;
		
		SQLException firstError = null;
		// Every block gets a closeAll attempt, even after one fails. Only the first SQLException
		// is rethrown, and only after the loop ends.
		for (Enumeration<DatabaseInfo> en = infoCache.elements(); en.hasMoreElements();)
		{
			DatabaseInfo dbi = (DatabaseInfo) en.nextElement();
			try
			{
				dbi.closeAll();
			}
			catch (SQLException e)
			{
				if (firstError == null) firstError = e;
			}
		}
		
		// The cache is cleared and the registry marked closed even when an error follows. A second
		// closeAll then returns at once, without closing anything again.
		infoCache.clear();
		closed = true;
		if (firstError != null) throw firstError;
	}

	public synchronized void validateAllAvailableConnections()
	{
		JXUtilities.debugMessage(5, debugLevel, "Starting a sweep of all the peer mapping units to dispose stale database connections!!!");

		for (Enumeration<DatabaseInfo> en = infoCache.elements(); en.hasMoreElements();)
		{
			DatabaseInfo dbi = (DatabaseInfo) en.nextElement();
			dbi.validateAllAvailableConnections();
		}
	}

	public int size ()
	{
		return infoCache.size();
	}
}
