/*
 * Keeps one DatabaseInfo per combination of database URL, ORM id and ORM file: it creates the
 * block on the first request and, on later requests, pushes the new session options onto the
 * cached block. closeAll closes every cached block once and empties the map. Both methods
 * synchronize on the instance.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

// Cache DatabaseInfos by database URL, ORM id and ORM file.
public class Databases {

	Hashtable databaseInfos;
	int debugLevel = 5; // Default debug level
	boolean closed = false;

	public Databases() {
		databaseInfos = new Hashtable();
	}

	public synchronized DatabaseInfo getDatabase(Properties sessionProperties,
			Hashtable sessionOptions) throws SQLException,
			ClassNotFoundException, Exception, IllegalAccessException,
			InstantiationException {

		DatabaseInfo dbInfo;
		String dbURL = sessionProperties
				.getProperty("DBURL");
		String orm_id = sessionProperties.getProperty("JDX_ORMId");
		String orm_file = sessionProperties.getProperty("JDX_ORMFile");
		// A missing ORM file becomes "", while a missing URL or ORM id is appended as "null"; URL
		// "jdbc:x", id "o1" and no file give key "jdbc:xo1".
		if (orm_file == null) orm_file = "";
		
		// key=URL + ORM id + ORM file
		//
		String key = dbURL + orm_id + orm_file;
		
		if ((dbInfo = (DatabaseInfo) databaseInfos.get(key)) != null) {
			JXUtilities.debugMessage(1,
					debugLevel, "Found an existing DatabaseInfo block for URL: "
							+ dbURL + "!!!!!!!!!!!!!!!");

			// For a cached block, only the session options are replaced; the session properties of
			// this call are not applied again.
			dbInfo.setSessionOptions(sessionOptions);
		} else { // not found

			dbInfo = new DatabaseInfo(sessionProperties, sessionOptions);
			databaseInfos.put(key, dbInfo);
		}

		return dbInfo;
	}

	public synchronized void closeAll() throws SQLException {
		// A second call returns at once; the map is already empty after the first.
		if (closed) return;
		Enumeration elements = databaseInfos.elements();
		while (elements.hasMoreElements()) {
			DatabaseInfo dbInfo = (DatabaseInfo) elements.nextElement();
			dbInfo.closeAll();
		}
		databaseInfos.clear();
		closed = true;
	}
}
