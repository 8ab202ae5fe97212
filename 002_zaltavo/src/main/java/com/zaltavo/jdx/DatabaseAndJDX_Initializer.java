package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Reads connection and JDX settings from a JDX config file, creates the schema when the database
 * is new or a setup is forced, then initializes a JDXSetup and passes it to populateDatabase.
 * Subclasses override populateDatabase to load their data.
 */
public class DatabaseAndJDX_Initializer
{
	/**
	 * Marks the old and new versions until execute() has filled them in.
	 */
	public static final int DATABASE_VERSION_UNKNOWN = -1;

    /* ************** Data members required for JDX Initialization ********* */
    private int dbVersion = 0;

    private String configFile;
    private boolean forceSetup;
    private String jdbcUrl;

    /**
     * The dummy credentials stay in force unless the config file supplies "user" or "password".
     */
    private String userName = JDXSetup.DUMMY_DB_USER_NAME;
    private String password = JDXSetup.DUMMY_DB_PASSWORD;

	private String jdxAppId = "JDX.Evaluation.Package";

    /* ************** JDX Configuration Setting members ********* */
    private int jdxDebugLevel = 5;
    private String logFile = null;

    /* ************** Outputs! ********* */
    private JDXSetup jdxSetup = null;

    // OUTPUTS of the overall initialization process. These are to be used by the overrideable method populateDatabase.
    protected boolean dbUpgraded = false;
    protected int oldDBVersion = DATABASE_VERSION_UNKNOWN; // Old version < new version implies database version was upgraded.
    protected int newDBVersion = DATABASE_VERSION_UNKNOWN; // Version mentioned in config file.
    
    /**
     * Throws if the config file cannot be read, or if DATABASE_VERSION or DEBUG_LEVEL is not a
     * decimal integer.
     */
    public DatabaseAndJDX_Initializer(String propertiesFileName, boolean propDBSchemaSetup) throws Exception
    {
    	this.configFile = propertiesFileName;
    	this.forceSetup = propDBSchemaSetup;

		Properties jdxProps = JXUtilities.getJDXConfigFromFile(propertiesFileName);
		this.jdbcUrl = (String) jdxProps.get("DBURL");

		// Username and password from the configuration file, else the dummy ones are used
		String userName = (String) jdxProps.get("user");
		if (userName != null)
			setUserName(userName);

		String password = (String) jdxProps.get("password");
		if (password != null)
			setPassword(password);

		// JDBC Settings that maybe different!
		String jdbcDriverClass = (String) jdxProps.get("JDBC_DRIVER");
		// JDBC_DRIVER and JDBC_PREFIX are static fields on JDXSetup, so setting them here affects
		// every initializer in the JVM.
		if (jdbcDriverClass != null)
			JDXSetup.JDBC_DRIVER = jdbcDriverClass;

		String jdbcPrefix = (String) jdxProps.get("JDBC_URL_PREFIX");
		if (jdbcPrefix != null)
			setJDBCPrefix(jdbcPrefix);

		// What version should the new database be created with?
		String dbVersionStr = jdxProps.getProperty("DATABASE_VERSION");
		// Without DATABASE_VERSION the expected version stays 0, which DatabaseVersionHelper takes as 1.
		if (dbVersionStr != null)
			this.dbVersion = new Integer(dbVersionStr).intValue();


		// Let's see if the Debug Level was set?
		String jdxDbgLvlStr = jdxProps.getProperty("DEBUG_LEVEL");
		if (jdxDbgLvlStr != null)
		{
			Integer jdxDbgLvlInt = new Integer(jdxDbgLvlStr);
			setJDXDebugLevel(jdxDbgLvlInt.intValue());
		}

		// Let's see if the Application ID was set?
		String jdxAppIdStr = jdxProps.getProperty("JDX_APP_ID");
		if (jdxAppIdStr != null)
		{
			setJdxAppId(jdxAppIdStr);
		}
    }
    
    public JDXSetup getJdxSetup()
    {
    	return jdxSetup;
    }

    protected int getDbVersion() {
		return dbVersion;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) 	{
		this.logFile = logFile;
	}

	public String getUserName()	{
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword()	{
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	protected boolean getDbUpgraded() {
		return dbUpgraded;
	}

	protected int getOldDBVersion() {
		return oldDBVersion;
	}

	protected int getNewDBVersion() {
		return newDBVersion;
	}
	public void setJDXDebugLevel(int debugLevel) {
		this.jdxDebugLevel = debugLevel;
	}

	protected int getJDXDebugLevel() {
		return jdxDebugLevel;
	}

	protected String getJDBCDriverClass() {
		return JDXSetup.JDBC_DRIVER;
	}

	protected String getJDBCPrefix() {
		return JDXSetup.JDBC_PREFIX;
	}

	protected void setJDBCPrefix(String jdbcPrefix) {
		JDXSetup.JDBC_PREFIX = jdbcPrefix;
	}

	protected String getJdxAppId() {
		return jdxAppId;
	}

	protected void setJdxAppId(String appId) {
		this.jdxAppId = appId;
	}

	/**
	 * Runs only for a new database or a forced setup. Errors are logged and rethrown, so execute()
	 * stops before JDXSetup when schema creation failed.
	 */
	protected void createSchema (boolean newDB, String ormFileName, boolean schemaSetup)
	{
		if (newDB || schemaSetup)
		{
			Connection conn = null;
			try
			{
				JXUtilities.debugMessage(0, getJDXDebugLevel(),
						"In DatabaseAndJDX_Initializer.createSchema(), jdbcUrl is: " + jdbcUrl
						+ "; ORMFIleName is " + ormFileName);

				// Connect to the database
				Class.forName(getJDBCDriverClass());
				conn = DriverManager.getConnection(jdbcUrl, getUserName(), getPassword());
				Statement stmt1 = conn.createStatement();
				
				String update;

				// (1) Create the JDX Meta-data information in jdxMetadataHolder

				update = "CREATE TABLE IF NOT EXISTS JDXMetadata (jdxORMId TEXT, jdxTimestamp TEXT, jdxMetaVersionId TEXT, jdxMetaFileName TEXT, jdxMetaInfo TEXT)";
				// IF NOT EXISTS lets repeated runs reuse the existing tables without failing.
				stmt1.executeUpdate(update);

				// Clear any previously existing rows ...
				update = "DELETE FROM JDXMetadata";
				stmt1.executeUpdate(update);

				// (2) Create jdxSequenceHolder

				update = "CREATE TABLE IF NOT EXISTS JDXSequence (jdxORMId TEXT, seqName TEXT, startingValue INT , nextValue INT, maxIncrement INT)";
				stmt1.executeUpdate(update);

				// Clear any previously existing rows ...
				update = "DELETE FROM JDXSequence";
				stmt1.executeUpdate(update);
				
				// (3) Create JDXTestConnection for testing the connection.

				update = "CREATE TABLE IF NOT EXISTS JDXTestConnection (test INT)";
				stmt1.executeUpdate(update);

				stmt1.close();
				// The connection is closed before SchemaGenerator runs. Setting it to null keeps
				// the finally block from closing it a second time.
				conn.close();
				conn = null;

				// (4) Generate schema using SchemaGenerator

				SchemaGenerator schemaGen = new SchemaGenerator("", ormFileName, getJDXDebugLevel());

				schemaGen.execute();
			}
			catch (Exception ex)
			{
				JXUtilities.log ("JDX Error: " + ex.getMessage());
				// Without the metadata table the next run treats the database as new and creates the schema again.
				try
				{
					Connection dropConn = DriverManager.getConnection(jdbcUrl, getUserName(), getPassword());
					Statement dropStmt = dropConn.createStatement();
					dropStmt.executeUpdate("DROP TABLE IF EXISTS JDXMetadata");
					dropStmt.close();
					dropConn.close();
				}
				catch (Exception e) {JXUtilities.log("JDX/JDBC Error: " + e.getMessage());}
				throw new RuntimeException(ex);
			}
			finally
			{
				try { if (conn != null) conn.close(); } catch (Exception e) {JXUtilities.log("JDX/JDBC Error: " + e.getMessage());}
			}
		}
	}
	
	/**
	 * Hook for subclasses, called after JDXSetup is initialized. newDB is true for a new database
	 * or a forced setup. The default does nothing.
	 */
	protected void populateDatabase(JDXSetup jdxSetup, boolean newDB) throws Exception
	{
		// Do application specific population of the database with meaningful test/default data for a new database.
	}

	private final class DatabaseVersionHelper
	{
		private boolean newDatabase = false; // Prior version was 0 or the JDX metadata is missing
		private boolean upgraded = false; // Prior version was less than the new version
		private int oldVersion = DATABASE_VERSION_UNKNOWN;
		private int newVersion = DATABASE_VERSION_UNKNOWN; // Version mentioned in config file.

		// Reads the current database version and raises it to the expected version if it is lower.

		DatabaseVersionHelper(String urlString, int expectedVersion) throws Exception
		{
			// A stored 0 marks a new database, so the version written for it is 1 at least.
			expectedVersion = Math.max(expectedVersion, 1);
			this.oldVersion = expectedVersion;
			this.newVersion = expectedVersion;
			
			Connection conn = null;
			Statement verStmt = null;

			try
			{
				JXUtilities.debugMessage(0, getJDXDebugLevel(),
						"In DatabaseAndJDX_Initializer.DatabaseHelper(), jdbcURL is: " + urlString);

				// Is it a new database (no version info present)?

				Class.forName(getJDBCDriverClass());
				conn = DriverManager.getConnection(jdbcUrl, getUserName(), getPassword());
				// The version kept in the database file (written below), not the SQLite library's
				verStmt = conn.createStatement();
				ResultSet verRs = verStmt.executeQuery("PRAGMA user_version");
				this.oldVersion = verRs.next() ? verRs.getInt(1) : 0;
				verStmt.close();
				// 0 marks a new database, and a nonzero version below the expected one marks an
				// upgrade. Both cases reach the version write below.
				if (this.oldVersion == 0)
				{
					this.newDatabase = true;
				}
				else if (this.oldVersion < expectedVersion)
				{
					this.upgraded = true;
				}

				// Let's check if we require to change the database version.

				if (this.oldVersion < expectedVersion)
				{
					JXUtilities.debugMessage(5, getJDXDebugLevel(),
							"In DatabaseAndJDX_Initializer.DatabaseHelperNew(), changing dbVersion from " + this.oldVersion + " to " + expectedVersion);
					conn.setAutoCommit(false);
					verStmt = conn.createStatement();
					verStmt.executeUpdate("PRAGMA user_version = "+ expectedVersion);
					conn.commit();
					verStmt.close();
					verStmt = null;
				}
				
				// For existing databases, is the JDXMetadata table really there ...

				if (!this.newDatabase)
				{
					try
					{
						Statement dummyStmt = conn.createStatement();
						dummyStmt.executeQuery("SELECT 1 FROM JDXMetadata");
					}
					catch (Exception ex)
					{
						JXUtilities.log ("JDX Info: " + ex.getMessage());
						JXUtilities.log("JDX Info: JDXMetadata table not found, so a new database has been created for JDX ORM purpose");
						this.newDatabase = true;	// New Database because the JDX Meta Data is missing
					}
				}

				conn.setAutoCommit(true);
				conn.close();
				conn = null;
				return;
			}
			catch (Exception ex)
			{
				JXUtilities.log ("JDX Error: " + ex.getMessage());
				// Rethrown so that execute() stops before any schema work.
				throw ex;
			}
			finally
			{
				try { if (verStmt != null) verStmt.close(); } catch (Exception e) {JXUtilities.log("JDX Error: " + e.getMessage());}
				try { if (conn != null) { conn.setAutoCommit(true); conn.close(); } } catch (Exception e) {JXUtilities.log("JDX/JDBC Error: " + e.getMessage());}
			}
		}

		public final boolean isNewDatabase()
		{
			return this.newDatabase;
		}	
		public final boolean isUpgraded()
		{
			return this.upgraded;
		}
		public final int getOldVersion()
		{
			return this.oldVersion;
		}
		public final int getNewVersion()
		{
			return this.newVersion;
		}
	} // End -- private class Helper
	
	/**
	 * Order: license check, version detection, schema creation, JDXSetup init, then
	 * populateDatabase. Version, schema and setup failures are thrown.
	 */
	public void execute () throws Exception
	{
		JDXUtil.setAppId (getJdxAppId());
		checkLicense();

		DatabaseVersionHelper dbHelper = new DatabaseVersionHelper (jdbcUrl, this.dbVersion);
		boolean newDB = dbHelper.isNewDatabase();
		this.dbUpgraded = dbHelper.isUpgraded();
		this.oldDBVersion = dbHelper.getOldVersion();
		this.newDBVersion = dbHelper.getNewVersion();
		
		// Create the schema for a new database or when a setup is forced

		createSchema (newDB, configFile, forceSetup);
		
		// Set up JDX for the database
		
		try
		{
			// JDXSetup receives the database name parsed from the URL, not the full JDBC URL.
			String dbFileName = JXUtilities.parseDBName(jdbcUrl);
			String ormFileName = configFile;
			int debugLevel = getJDXDebugLevel();

			JDXUtil.setAppId(jdxAppId);
			checkLicense();
			
			JDXSetup jdxSetup = new JDXSetup();

			jdxSetup.setDbURL (dbFileName);
			jdxSetup.setORMFile (ormFileName);
			jdxSetup.setUserName (getUserName());
			jdxSetup.setPassword (getPassword());
			jdxSetup.setDebugLevel(debugLevel);

			String jdbcDriverClass = getJDBCDriverClass();
			if (jdbcDriverClass != null)
				jdxSetup.setJDBCDriver (jdbcDriverClass);

			String jdbcPrefix = getJDBCPrefix();
			if (jdbcPrefix != null)
				jdxSetup.setJDBCPrefix (jdbcPrefix);
			
			String logFile = getLogFile();
			if (logFile != null)
				jdxSetup.setLogFile(logFile);
			
			jdxSetup.init();

			JXUtilities.debugMessage(1, getJDXDebugLevel(),
					"In DatabaseAndJDX_Initializer, returning from setupJDX, ORMFileName is " + ormFileName);

			// Stored before populateDatabase, so getJdxSetup() returns it even if population
			// throws.
			this.jdxSetup = jdxSetup;
			
			populateDatabase (this.jdxSetup, newDB || forceSetup);
		}
		catch (Exception ex)
		{
			JXUtilities.log ("JDX Error: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * After the first call jdxSetup is null, so further calls do nothing.
	 */
	public final void close()
	{
		if (this.jdxSetup != null)
		{
			this.jdxSetup.close();
			this.jdxSetup = null;
		}
	}

	/**
	 * Never set to false in this class, so checkLicense does not throw here.
	 */
	private boolean licensed = true;

	private void checkLicense() throws JDXException
	{
		if (!licensed)
		{
			JDXException ex = new JDXException ("License check for JDX ORM failed.  Aborting.");
			JXUtilities.log ("JDX Error: " + ex.getMessage());
			throw ex;
		}
	}
}
