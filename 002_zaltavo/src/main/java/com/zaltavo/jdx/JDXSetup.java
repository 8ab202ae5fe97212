/*
 * Holds the settings for one database connection pool, defaulting to the SQLite driver, prefix and
 * placeholder credentials. init() joins these settings into one semicolon-separated string that
 * starts with "JDX:" and builds a single JXResourcePool from it. checkoutJXResource and
 * checkinJXResource then lend and return resources from that pool. Setters must be called before
 * init, because later changes have no effect until close() drops the pool and init() runs again.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXResourcePool;

import java.io.Serializable;

/**
 * The utility class JDXSetup can be used to initialize a JDX database connection pool that can
 * be used by an application. 
 *
 */
public class JDXSetup implements Serializable {
	public static String JDBC_PREFIX = "jdbc:sqlite:";
	public static String JDBC_DRIVER = "org.sqlite.JDBC";
	public static String DUMMY_DB_USER_NAME = "sa";
	public static String DUMMY_DB_PASSWORD = "sa";
	
	/**
	 * Null until init() creates it and again after close(); init() and close() both test it, so
	 * repeated calls do nothing.
	 */
	private JXResourcePool pool = null;

	// Primary database connection properties
	private String dbURL = null;
	private String dbType = "SQLITE"; // Default dbType
	private String jdbcDriver = JDXSetup.JDBC_DRIVER;

	private String jdbcPrefix = JDXSetup.JDBC_PREFIX;
	private String userName = JDXSetup.DUMMY_DB_USER_NAME;
	private String password = JDXSetup.DUMMY_DB_PASSWORD;
	private String ormFile = null;
	private String logFile = null;
	private int debugLevel = 5;

	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getJDBCDriver() {
		return jdbcDriver;
	}

	public void setJDBCDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	public String getJDBCPrefix() {
		return jdbcPrefix;
	}

	public void setJDBCPrefix(String jdbcPrefix) {
		this.jdbcPrefix = jdbcPrefix;
	}

	public String getORMFile() {
		return ormFile;
	}

	public void setORMFile(String ormFile) {
		this.ormFile = ormFile;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	public String getDbURL() {
		return dbURL;
	}

	/*
	 * Create and initialize the pool.
	 */
	public void init() throws Exception {
		if (pool == null) {
			JDXSetup setup = this;
			StringBuffer jx_db_url = new StringBuffer("JDX:");
			// The JDBC prefix is placed directly before the database URL, so prefix "jdbc:sqlite:"
			// and URL "app.db" give "JDX:jdbc:sqlite:app.db;".
			jx_db_url.append(setup.getJDBCPrefix() + setup.getDbURL() + ";");
			jx_db_url.append("JDX_DBTYPE=" + setup.getDbType() + ";");
			jx_db_url.append("JDBC_DRIVER=" + setup.getJDBCDriver() + ";");
			jx_db_url.append("user=" + setup.getUserName() + ";");
			jx_db_url.append("password=" + setup.getPassword() + ";");
			// An unset ORM file is still appended, and string concatenation writes it as the text
			// "null".
			jx_db_url.append("JDX_ORMFile=" + setup.getORMFile() + ";");
			// The log file entry is left out completely when no log file is set.
			if (this.logFile != null) {
				jx_db_url.append("JDX_LOGFILE=" + setup.getLogFile() + ";");
			}
			jx_db_url.append("JDX_FINE_CONN_POOLING=YES;");
			jx_db_url.append("DEBUG_LEVEL=" + setup.getDebugLevel() + ";");

			String jx_db_url_string = jx_db_url.toString();
			pool = new JXResourcePool(jx_db_url_string, 0, null, null, 1);
		}
	}

	/** 
	 * Close the pool of JDX connections.
	 */
	public void close() {
		if (pool != null) {
			pool.closeAll(true);
			// Clearing the reference lets a later init() build a new pool from the current
			// settings.
			pool = null;
		}
	}

	/** 
	 * Check out a JDX connection.
	 */
	public JXResource checkoutJXResource() throws Exception {
		// Requires a prior init(), because pool is null before init() and after close().
		JXResource r = pool.getResource();
		if (r == null) {
			throw new Exception("JXResources exhausted.  Check JDX subsystem.");
		}
		return r;
	}

	/**
	 * Check a JDX connection back into the connection pool.
	 */
	public void checkinJXResource(JXResource r) {
		// Passing null is ignored, so callers can check in a reference whose checkout failed.
		if (r != null) {
			pool.releaseResource(r);
		}
	}
}
