/*
 * Builds and holds the mapping metadata for one database: tables, classes, stored procedures and
 * sequences. It also keeps a pool of JDBC connections. The constructor reads the settings, opens a
 * first connection and parses the mapping text, which comes from a file or from the jdxMetadata
 * table. It then adds database metadata to tables and stored procedures before the classes are set
 * up, and finally pools that first connection. Later callers take contexts with
 * getAConnectionContext and return them with releaseAConnectionContext. All pool changes go
 * through synchronized methods on this instance, and closeAll empties both the pool and the
 * metadata maps.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The DatabaseInfo holds the object-relational mapping information read from the mapping specification
 * together with the table, stored procedure and sequence information of the database.  It also keeps a
 * pool of database connections and hands them out and takes them back.
 */
public class DatabaseInfo {
	/**
	 * Pool of ConnectionContext objects; isOpen() true means the context is free to hand out,
	 * false means a caller holds it.
	 */
	private Vector connectionContexts = null;
	/**
	 * Keyed by table name; addTable fills it and addAllTableInfo enriches each entry from database
	 * metadata.
	 */
	Hashtable tables;
	/**
	 * Keyed by class name; includes virtual, collection and join-collection entries as well as
	 * plain classes.
	 */
	Hashtable classInfos;
	Hashtable storedProcs;
	/**
	 * Counts classes added through registerClassInfo and is passed to the class-limit check;
	 * deleteClass decrements it.
	 */
	int classCount;        
	Hashtable sequences;
	String testConnectionTable;
	/**
	 * Stays null unless construction ran with purpose REGULAR and the test table could be queried
	 * or created.
	 */
	String checkConnectionString;
	
	Properties connectionProperties = null;
	/**
	 * Read with Integer keys 1 (class loader) and 2 (mapping input stream), see setSessionOptions.
	 */
	Hashtable sessionOptions  = null;
	ClassLoader classLoader;
	InputStream jdxORMInputStream;
	String dbUrl = null;
	String schema = null;
	String ormId = null;
	String dbVersion = null;
	/**
	 * Kept within 0..3 by setDefaultAttribContainment.
	 */
	int defaultAttribContainment = 1;
	boolean ddlIgnoredInTransactions = false;
	int maxStatementLength;
	/**
	 * Replaced in the constructor by the value JDXUtil.getDBType derives from JDX_DBTYPE.
	 */
	int dbType = 100;
	boolean revEnggMode = false;
	boolean userSchemaGenOnly = false;
	boolean checkTableExistence = true;
	boolean checkSPExistence = true;
	boolean ignoreTxCalls = false;


	/**
	 * Lets setupCache run its populate loop only once per instance.
	 */
	boolean cacheSetUp = false;
	/**
	 * Compared against message levels; class, table and stored procedure dumps happen only when
	 * this is 1 or lower.
	 */
	int debugLevel = 5; 

	public static final String copyRight = "(c)1997-2005 Example Corp. All rights reserved";
	public static final String patentRight = "(c)1997-2005 Example Corp. All rights reserved. Patented Technology (US Patent 6,163,776)";
	public static final int DEFAULT_MAX_STATEMENT_LENGTH = 4096;
	/**
	 * Static, so it counts successful opens across every DatabaseInfo in the JVM, not per
	 * instance.
	 */
	private static int connectionsOpened = 0;
	/**
	 * Incremented on each getAConnectionContext call; every cleanupInterval-th request (5th, 10th,
	 * 15th...) triggers disposeFreeConnections.
	 */
	private int requestCount = 0;	
	private int cleanupInterval = 5;
	private int freeConnectionThreshold = 4;
	/**
	 * Makes closeAll run its work only once.
	 */
	private boolean closed = false;
	
	/**
	 * Order matters here. Settings are read first, then SCHEMA_GEN returns before any connection
	 * is opened. After that the mapping is parsed, and table and procedure metadata are loaded
	 * before class setup. On success the first connection becomes the first pooled context. On any
	 * failure after the connection opens, the connection is closed and the exception propagates.
	 */
	public
	DatabaseInfo(Properties connProps,Hashtable sessionOptions) throws SQLException, ClassNotFoundException, Exception, IllegalAccessException, InstantiationException
	{
		String dbUrl = connProps.getProperty("DBURL");
		String ormId = connProps.getProperty("JDX_ORMId");
		String inputFile = connProps.getProperty("JDX_ORMFile");

		String dbType = connProps.getProperty("JDX_DBTYPE");
		int k = JDXUtil.getDBType(dbType);
		
		String logFile = connProps.getProperty("JDX_LOGFILE");		
		JDXUtil.check_lic_expired();
		tables = new Hashtable();
		classInfos = new Hashtable();
		storedProcs = new Hashtable();
		classCount = 0;
		sequences = new Hashtable();
		testConnectionTable = "JDXTestConnection";
		checkConnectionString = null;
		classLoader = null;
		jdxORMInputStream = null;
		this.dbUrl = dbUrl;
		this.ormId = ormId;
		this.dbType = k;
		revEnggMode = false;
		checkTableExistence = true;	
		checkSPExistence = true;	
		connectionContexts = new Vector();
		maxStatementLength = DEFAULT_MAX_STATEMENT_LENGTH;
		cacheSetUp = false;

		// Save the connection properties for potentially opening more connections later on
		connectionProperties = new Properties(connProps);

		if (logFile != null) {
			JXUtilities.setLogFile(logFile);
		}
		
		String schema = connProps.getProperty("schema");
		// Falls back to the upper-case key "SCHEMA" when the lower-case key is absent; if both are
		// missing, schema stays null.
		if (schema == null) schema = connProps.getProperty("schema".toUpperCase());
		if (schema != null) this.schema = schema;
		
		String dbg = connProps.getProperty("DEBUG_LEVEL");
		if (dbg != null) {
			// The value must parse as an integer, otherwise a NumberFormatException leaves the
			// constructor.
			debugLevel = (new Integer(dbg)).intValue();
			}

		
		String ignoreTxCallsString = connProps.getProperty("JDX_IGNORE_TX_CALLS");
		if ((ignoreTxCallsString != null) && ignoreTxCallsString.equalsIgnoreCase("YES")) {
			this.ignoreTxCalls = true;
		}
		
		String freeConnThresh = connProps.getProperty("JDX_FREE_CONNECTION_THRESHOLD");
		if (freeConnThresh != null) {
			this.freeConnectionThreshold = (new Integer(freeConnThresh)).intValue();
			JXUtilities.debugMessage(0,debugLevel,"Setting JDX_FREE_CONNECTION_THRESHOLD_KEY="+freeConnectionThreshold);
		}

		
		String driver = connProps.getProperty("JDBC_DRIVER");
		if (driver != null) {
			try {
					// A load failure is only logged, and construction goes on to the connection
					// attempt.
					Class.forName(driver).newInstance();
			    	}
		   	catch (Exception e) {
		   		String warningStr = "(WARNING: JDX could not load the JDBC driver: " + driver 
		   		                     + ", Exception: " + e.getMessage();
		   		JXUtilities.debugMessage(5,debugLevel,warningStr);
		   	    }
			}

		String purpose = connProps.getProperty("JDX_PURPOSE");
		
		// Session options are applied before the purpose checks, so even a SCHEMA_GEN instance
		// gets its class loader and input stream.
		setSessionOptions(sessionOptions);
		
		// For SCHEMA_GEN no connection is opened and no metadata is read, so the pool starts empty
		// and getAConnectionContext opens connections on demand.
		if (purpose.equalsIgnoreCase("SCHEMA_GEN")) return;		
		if (purpose.equalsIgnoreCase("REV_ENGG")) {
			revEnggMode = true;
		}
		else if (purpose.equalsIgnoreCase("USERSCHEMA_GEN_ONLY")) {
			userSchemaGenOnly = true;
		}

		// Only the presence of the key is tested, so any value, even "NO", turns off both the
		// table and the stored procedure existence checks.
		String dontCheckTables = connProps.getProperty("JDX_DONT_CHECK_TABLE_EXISTENCE");
		if (dontCheckTables != null) {
			setCheckTableExistence(false);
			setCheckSPExistence(false);
		}
		if (connProps.getProperty("user") != null) connectionProperties.put("user",connProps.getProperty("user"));
		if (connProps.getProperty("password") != null) connectionProperties.put("password",connProps.getProperty("password"));
		Connection conn = openConnection(connectionProperties);
		Statement st = null;
		// Set only after every step succeeds; the finally block uses it to close the statement and
		// connection on any other failure.
		boolean constructed = false;
		try {
		
		JDXMeta j = new JDXMeta(debugLevel);
		BufferedReader br = null;

		if (inputFile == null) {
			PreparedStatement ps = conn.prepareStatement("SELECT jdxMetaInfo FROM jdxMetadata WHERE jdxORMId = ?");
			st = ps;
			ps.setString(1, ormId);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, and the reader streams from this open result
			// set, so the statement cannot be closed until parsing ends.
			if (rs.next()) br = new BufferedReader(new InputStreamReader(rs.getAsciiStream(1)),8192);
			if (br == null) throw new Exception("No metadata found for JDX_ORMId " + ormId);
		}
		else {
			// if SystemProperty JDX_CONFIG is defined, then prepend it to the inputFile path name.
			String jdxConfigDir = System.getProperty("JDX_CONFIG");
			// With JDX_CONFIG set to /cfg and JDX_ORMFile m.jdx, the file read on a Unix system is
			// /cfg/m.jdx.
			if (jdxConfigDir != null) inputFile = jdxConfigDir + System.getProperty("file.separator") + inputFile;
		    br = JXUtilities.getBufferedReader(inputFile);
		}
		// getJDXConfig and processInput consume the same reader one after the other, so the
		// configuration part is taken before the rest of the mapping is processed.
		Properties p = (j.getJDXConfig(br));
		String om_pkg = p.getProperty("JDX_OBJECT_MODEL_PACKAGE");
		if (!JXUtilities.isNullOrEmpty(om_pkg)) j.setJDXObjectmodelPackage(om_pkg);
		j.processInput(this,br);
		// The reader and then the statement are closed only after processInput, because the reader
		// may still depend on the statement's result set.
		br.close();
		if (st != null) st.close();
		
		try {
				DatabaseMetaData dbMetaData = conn.getMetaData();
		
				try {
						dbVersion = dbMetaData.getDatabaseProductName() + ", Version: " + dbMetaData.getDatabaseProductVersion();
						// Newlines in the product name or version are flattened so the version
						// reads as one line.
						dbVersion = dbVersion.replace('\n',' ');
					}
				catch (SQLException e) {
						// getDatabaseProductName(), getDatabaseProductVersion() probably not supported, ignore.
					  	if (!this.ignoreTxCalls()) conn.rollback();
					  	dbVersion = "Unknown version";
				 	}

				
			 // Set the maxStatementLength
				String mslStr = connProps.getProperty("JDX_MAX_STATEMENT_LEN");
				if (mslStr != null) {
					// An explicit JDX_MAX_STATEMENT_LEN wins over the driver's value; both go
					// through setMaxStatementLength, which raises values under 100 to the default.
					setMaxStatementLength((new Integer(mslStr)).intValue());
				}
				else {
					try {
							setMaxStatementLength(dbMetaData.getMaxStatementLength());
						}
					catch (SQLException e) {
						JXUtilities.debugMessage(1,debugLevel,
											 "Error in DatabaseMetaData.getMaxStatementLength() call.  Setting maxStatementLength to the default value of " + DEFAULT_MAX_STATEMENT_LENGTH);
						setMaxStatementLength(DatabaseInfo.DEFAULT_MAX_STATEMENT_LENGTH);						
					}
				}
				
			 // see if ddl statements in transactions are ignored by the JDBC driver
			try {
				// Any failure here leaves the flag at false.
				ddlIgnoredInTransactions = dbMetaData.dataDefinitionIgnoredInTransactions();
			    }
			catch (Exception e) {}

			 // first add table information
				addAllTableInfo(dbMetaData);
				
			 // add information about all stored procs
				addAllSPInfo(dbMetaData);
				
			 // Now add ClassInfo
				if (revEnggMode) 
					this.setupClassInfoForRevEngg(dbMetaData);
				else if (!userSchemaGenOnly) {
						setupClassInfo();
						setupSPInfo();
					}

				if (purpose.equalsIgnoreCase("REGULAR")) {
					 // Is there a table using which the connection can be tested?
					String tbl = testConnectionTable;
					// The string must be set before verifyTestTable, which executes it; it is
					// reset to null when verification fails.
					checkConnectionString = new String("SELECT 1 FROM " + tbl);
					boolean verified = verifyTestTable(tbl,conn);
					if (!verified) checkConnectionString = null;
				}
		}
		catch (SQLException e) {
			// The SQL failure is printed, rolled back unless transaction calls are ignored, and
			// the connection is closed before rethrowing; the finally block then closes again
			// quietly.
			JDXUtil.printSQLException(e);
		 	if (!this.ignoreTxCalls()) conn.rollback();
	 		conn.close();
			throw e;
			}
		constructed = true;
		}
		finally {
			// Covers failures that are not SQLException, such as the missing-metadata exception,
			// so the connection is not left open.
			if (!constructed) {
				if (st != null) try { st.close(); } catch (SQLException ex) {}
				try { conn.close(); } catch (SQLException ex) {}
			}
		}

		// The connection used for loading metadata becomes the first pooled context instead of
		// being closed.
		ConnectionContext cc = new ConnectionContext(this,conn,connProps);
		connectionContexts.addElement(cc);
		JXUtilities.debugMessage(1,debugLevel,"Returning from new DatabaseInfo");
		return;
	}
	
	/**
	 * A null table clears the stored options but leaves any class loader or input stream set
	 * earlier unchanged.
	 */
	public void setSessionOptions(Hashtable sessionOptions) {
		this.sessionOptions  = sessionOptions;
		
		if (sessionOptions == null) return;
		
		setClassLoader((ClassLoader)sessionOptions.get(1));
		setJdxORMInputStream_((InputStream)sessionOptions.get(2));
	}
	
	public ClassLoader getClassLoader() {
		return this.classLoader;		
	}
		
	public void setClassLoader(ClassLoader cl) {
		this.classLoader = cl;		
	}
	
	public InputStream getJdxORMInputStream_() {
		return this.jdxORMInputStream;		
	}
		
	public void setJdxORMInputStream_(InputStream is) {
		this.jdxORMInputStream = is;		
	}
	
	public void setCheckTableExistence(boolean chkTx) {
		checkTableExistence = chkTx;		
	}
	public void setCheckSPExistence(boolean chkSP) {
		checkSPExistence = chkSP;		
	}
			
	public int getDBType() {
		return dbType;
	}
	/**
	 * Get-or-create: a second call with the same name returns the existing TableInfo, so callers
	 * can share one entry per table.
	 */
	public TableInfo addTable(String name)
	{                       // Try to find it
	  	TableInfo tbl;

	  	tbl = (TableInfo)tables.get(name);
	  	if (tbl != null) {
	                        // Already there, just return it
	  		return tbl;
	  	}
	  	
	  	tbl = new TableInfo(name,this);
	  	tables.put(name,tbl);
	  	return tbl;
	}

	/**
	 * classCount is incremented before both checks, so they see the count including this class;
	 * the class is stored only if both pass.
	 */
	private void registerClassInfo(String className, ClassInfo cl) throws JDXException {							
		classCount++;
		JDXUtil.checkClassLimit(classCount);
		JDXUtil.checkLicenseRestrictions(cl);
		classInfos.put(className,cl);
	}
	
	 // Add a class to the set of classes
	public void addClassInfo(String name, ClassInfo classInfo) throws JDXException								
	{                       // Try to find it
	  	ClassInfo cc;

	  	cc = getClassInfo(name);
	  	if (cc != null) {                       
	  		throw new JDXException("Class " + name + " has already been added");		
	  	}
	  	
	  	classInfos.put(name,classInfo);
	}
	
	/**
	 * Duplicate names throw before construction; otherwise the new ClassInfo is counted, checked
	 * and stored.
	 */
	public ClassInfo addClass(String className, TableInfo table) throws ClassNotFoundException, Exception, JDXException, IllegalAccessException, InstantiationException
	{                       // Try to find it
	  	ClassInfo cl;

	  	cl = getClassInfo(className);
	  	if (cl != null) {                       
	  		throw new JDXException("Class " + className + " has already been added");
	  	}
	  	
	  	cl = new ClassInfo(this,className,table);
	  	registerClassInfo(className, cl);
	  	return cl;
	}

	
	/**
	 * Same duplicate check and registration path as addClass, with the attribute name passed to
	 * the virtual class.
	 */
	public VirtualClassInfo addVirtualClass(String className, String attribName, TableInfo table) throws ClassNotFoundException, Exception, JDXException, IllegalAccessException, InstantiationException
	{
	  	VirtualClassInfo cl;

	  	if (getClassInfo(className) != null) {                       
	  		throw new JDXException("Class " + className + " has already been added");
	  	}
	  	
	  	cl = new VirtualClassInfo(this,className,attribName,table);
		registerClassInfo(className, cl);	  	
	  	return cl;
	}
	
	
	/**
	 * Same duplicate check and registration path as addClass for a collection of elementClassName.
	 */
	public CollectionClassInfo addCollectionClass(String className, int collType, String elementClassName, int fetchDepth, TableInfo table) throws ClassNotFoundException, Exception, JDXException, IllegalAccessException, InstantiationException
	{
	  	CollectionClassInfo cl;

	  	if (getClassInfo(className) != null) {                       
	  		throw new JDXException("Collection class " + className + " has already been added");
	  	}
	  	
	  	cl = new CollectionClassInfo(this,className,collType,elementClassName,fetchDepth,table);
		registerClassInfo(className, cl);	  	
	  	return cl;
	}

	/**
	 * Same duplicate check and registration path as addClass; the extra arguments are passed
	 * through to the join collection.
	 */
	public JoinCollectionClassInfo addJoinCollectionClass(String className, int collType, String elementClassName, int fetchDepth, TableInfo table, 
				String viaElemAttribute, TableInfo viaElemAttributeTable) throws ClassNotFoundException, Exception, JDXException, IllegalAccessException, InstantiationException
	{
	  	JoinCollectionClassInfo cl;

	  	if (getClassInfo(className) != null) {                       
	  		throw new JDXException("JoinCollection class " + className + " has already been added");
	  	}
	  	
	  	cl = new JoinCollectionClassInfo(this,className,collType,elementClassName,fetchDepth,table,viaElemAttribute,viaElemAttributeTable);
		registerClassInfo(className, cl);	  	
	  	return cl;
	}
	
	
	 // Delete a class from the set of classes
	public void deleteClass(String name)							
	{                       
	  	ClassInfo cc;

	  	cc = getClassInfo(name);
	  	if (cc != null) {                       
	  		cc = null;
	  		classCount--;
			classInfos.remove(name);
	  	}
	}		
	
	/**
	 * Unlike addTable, a repeated name throws instead of returning the existing entry.
	 */
	public SPInfo addSP(String name) throws JDXException						
	{                       // Try to find it
	  	SPInfo sp;

	  	sp = (SPInfo)getSPInfo(name);
	  	if (sp != null) {                       
	  		throw new JDXException("Stored procedure  " + name + " has already been added");
	  	}
	  	
	  	sp = new SPInfo(name,this);
	  	storedProcs.put(name,sp);
	  	return sp;
	}

	public SPInfo getSPInfo(String procName)								
	{
	  	return (SPInfo) storedProcs.get(procName);
	}				 
	
	public void deleteSPInfo(String spName)								
	{
	  	storedProcs.remove(spName);
	}
		
	/**
	 * Each procedure is filled from metadata in the configured schema; with checking on, the first
	 * one that does not exist aborts with a JDXException.
	 */
	public void addAllSPInfo(DatabaseMetaData dmd) throws SQLException, JDXException								
	{
		Enumeration e=storedProcs.elements();

		while (e.hasMoreElements()) {
			SPInfo sp=(SPInfo)e.nextElement();
			sp.addSPInfo(dmd,this.schema);
			if (checkSPExistence && !sp.spExists()) 
				throw new JDXException("Stored procedure " +  sp.getName() + " not found");
		}
	}

	/**
	 * Each procedure's column setup failure is logged and skipped, so one bad procedure does not
	 * stop the others.
	 */
	public void setupSPInfo() throws JDXException								
	{
		Enumeration e=storedProcs.elements();

		while (e.hasMoreElements()) {
			SPInfo sp=(SPInfo)e.nextElement();
			try {
				sp.setupColumns();
				}
			catch (Exception ex) {
				JXUtilities.debugMessage(0,debugLevel, "Exception: " + ex.getMessage());
				JXUtilities.debugMessage(0,debugLevel, "Ignoring and continuing ...");
				}
	
			if (debugLevel <= 1) sp.Dump();
		}
	}
	
	/**
	 * A repeated name throws; otherwise a new SequenceInfo with the given base and maximum is
	 * stored.
	 */
	public void addSequence(String name, int baseVal, int maxVal) throws JDXException
	{                       
	  	SequenceInfo s;

	  	s = getSequenceInfo(name);
	  	if (s != null) {                       
	  		throw new JDXException("Sequence " + name + " has already been added");
	  	}
	  	
	  	s = new SequenceInfo(name,baseVal,maxVal);
	  	sequences.put(name,s);
	}		
	
	public void deleteSequence(String name)						
	{                       
	  	sequences.remove(name);
	}		
	
	/**
	 * Virtual tables are skipped; a real table whose metadata yields zero columns is treated as
	 * missing when checking is on.
	 */
	public void addAllTableInfo(DatabaseMetaData dmd) throws SQLException, JDXException
	{
		Enumeration e=tables.elements();

		while (e.hasMoreElements()) {
			TableInfo t=(TableInfo)e.nextElement();
			if (t.isVirtual()) continue;
			t.addTableInfo(dmd,schema);
			if (checkTableExistence && t.getColumnCount() == 0) 
				throw new JDXException("Table or view " +  t.getName() + " not found");
			if (debugLevel <= 1) t.Dump();
		}
	}

	public TableInfo getTableInfo(String name)		
	{
	  	return (TableInfo)tables.get(name);
	}
		

	public void setTestConnectiontable(String tbl)											
	{
		testConnectionTable = tbl;		
	}
				
	public void clearCache() {
		Enumeration en = classInfos.elements();

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			c.clearCache();
		}		
	}
	
	/**
	 * Two passes: setupSubclasses and setupWithColumnInfo run on every class before any
	 * finalSetup. Virtual classes and the two named utility classes are skipped in both passes.
	 */
	public void setupClassInfo() throws Exception
	{		
		Enumeration en = classInfos.elements();

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			String className = c.getName();
			JXUtilities.debugMessage(0,debugLevel,"Setting up class : " + c.getName());
			if (c.isVirtual() || 
					className.equals("JDXGenericHashtable")
					|| className.equals("com.zaltavo.jdx.JDXUtilDummy")) continue;
			c.setupSubclasses();  	                                  // Must call first thru all classes
			c.setupWithColumnInfo();
		}
		
		en = classInfos.elements();
		
		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			String className = c.getName();
			
			if (c.isVirtual() || 
					className.equals("JDXGenericHashtable")
					|| className.equals("com.zaltavo.jdx.JDXUtilDummy")) continue;
			c.finalSetup();
			if (debugLevel <= 1) c.Dump();
		}
		
		return;
	}


	/**
	 * The first pass sets columns and primary keys for all classes, and the second adds exported
	 * and imported keys. Key failures are logged per class and skipped.
	 */
	public void setupClassInfoForRevEngg(DatabaseMetaData dmd) throws Exception
	{		
		Enumeration en = classInfos.elements();

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			c.setupWithColumnInfoForRevEngg();
 			// Setup Primary Key

			try {
				c.setupWithPrimaryKeyForRevEngg(dmd);
			}
			catch (Exception ex) {
				JXUtilities.debugMessage(0,debugLevel, "Exception: " + ex.getMessage());
				JXUtilities.debugMessage(0,debugLevel, "Ignoring and continuing ...");
				}
		}
		
		en = classInfos.elements();
		
		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();

			try {
					c.setupWithExportedKeyForRevEngg(dmd);
				}
			catch (Exception ex) {
				JXUtilities.debugMessage(0,debugLevel, "Exception: " + ex.getMessage());
				JXUtilities.debugMessage(0,debugLevel, "Ignoring and continuing ...");
				}

			try {

					c.setupWithImportedKeyForRevEngg(dmd);
				}
			catch (Exception ex) {
				JXUtilities.debugMessage(0,debugLevel, "Exception: " + ex.getMessage());
				JXUtilities.debugMessage(0,debugLevel, "Ignoring and continuing ...");
				}

			if (debugLevel <= 1) c.Dump();
		}
		
		return;
	}

	public void setupCache(JDXS jdxs) throws Exception
	{
		// The flag is set only after every class finishes, so if a class throws, a later call
		// starts over from the first class.
		if (cacheSetUp) return;
		
		Enumeration en = classInfos.elements();

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			c.setupSecondaryCache();
			c.populateCache(jdxs);			
		}
		cacheSetUp = true;
	}
	
	/**
	 * Throws when the class is unknown or has no cache configured, instead of returning a default
	 * ratio.
	 */
	public Double getCacheHitRatio(String className ) throws JDXException {
		ClassInfo c = getClassInfo(className);
		if (c == null) throw new JDXException("The class " + className + " is not configured for JDX OR-Mapping");
		boolean cacheConfigured = c.cacheConfigured();
		if (!cacheConfigured) throw new JDXException("No cache configured for class " + className + ". Can't provide CacheHitRatio.");
		return new Double(c.getCacheHitRatio());
	}

	/**
	 * Averages only classes with a cache: hit ratios 0.5 and 0.9 give 0.7; with no cached classes
	 * the result is 0.0.
	 */
	public Double getAverageCacheHitRatio() {
		Enumeration en = classInfos.elements();
		double sumHitRatio = 0;
		int numWithCache = 0;
		double avgHitRatio = 0;

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			boolean cacheConfigured = c.cacheConfigured();
			if (!cacheConfigured) continue;
			numWithCache++;
		    double hit = c.getCacheHitRatio();
		    sumHitRatio += hit;
		}

		if (numWithCache > 0) avgHitRatio = sumHitRatio/numWithCache;
		return new Double(avgHitRatio);
	}
	
	/**
	 * Forwards doDefaultSettings to every class in classInfos with no filtering.
	 */
	public void doDefaultSettings() throws Exception
	{
		Enumeration en = this.classInfos.elements();
		
		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			c.doDefaultSettings();
		}
		return;
	}

	public ClassInfo getClassInfo(String name)							
	{
	  	return (ClassInfo)classInfos.get(name);
	}

	public SequenceInfo getSequenceInfo(String name)								
	{
	  	return (SequenceInfo)sequences.get(name);
	}

	// for debugging
	public Hashtable getClassesHT() {
		return classInfos;
	}

	// Return an enumeration of the set of classes
	public Enumeration getClasses()								
	{
	  	return classInfos.elements();
	}

	
	// Return an enumeration of the set of tables
	public Enumeration getTables()								
	{
	  	return tables.elements();
	}

	// Return an enumeration of the stored procs
	public Enumeration getStoredProcs()								
	{
	  	return storedProcs.elements();
	}

	public int getStoredProcsCount()								
	{
	  	return storedProcs.size();
	}

	
	// Return an enumeration of the set of sequences
	public Enumeration getSequences()								
	{
	  	return sequences.elements();
	}

	public boolean ignoreTxCalls() {
		return ignoreTxCalls;
	}

	public String getDBVersion() {
		return dbVersion;
	}

	public void setDefaultAttribContainment(int attribCont) throws Exception {
		// Accepts 0, 1, 2 or 3; any other value throws and keeps the current setting.
		if ((attribCont >= 0) && (attribCont <= 3)) {
			defaultAttribContainment = attribCont;	
		}
		else throw new Exception("In setDefaultAttribContainment: attribContainment value " 
									+ attribCont + " out of range ");
	}
	public int getDefaultAttribContainment() {
		return defaultAttribContainment;
	}

	public boolean getDDLIgnoredInTransactions() throws SQLException {
		return ddlIgnoredInTransactions;
	}
	
	public String getDBUrl() {
		return this.dbUrl;
	}

	public String getSchema() {
		return this.schema;
	}

	public boolean revEngg() {
		return revEnggMode;
	}
	
	public int getDebugLevel() {
		return debugLevel;
	}

	public int getMaxStatementLength() {
		return this.maxStatementLength;
	}

	public void setMaxStatementLength(int maxStatementLength) {
		// Values under 100 are replaced: 0 or 50 become 4096, while 8000 is kept as is.
		if (maxStatementLength < 100) maxStatementLength = DatabaseInfo.DEFAULT_MAX_STATEMENT_LENGTH;
		JXUtilities.debugMessage(2,debugLevel,"Setting maxStatementLength to: " + maxStatementLength);
		this.maxStatementLength = maxStatementLength;
	}
	

	
	public void dumpClassInfo() {	
		// for debugging
		Enumeration en = this.classInfos.elements();

		while (en.hasMoreElements()) {
			ClassInfo c=(ClassInfo)en.nextElement();
			c.Dump();
			}
	}
	
	
	/**
	 * With JDX_USE_JNDI_DATASOURCE=YES, DBURL is used as the JNDI name and the properties are not
	 * passed; otherwise DriverManager receives the URL and all properties. The static counter
	 * rises only on success.
	 */
	private Connection openConnection(Properties connProps) throws SQLException {
		String dbURL = connProps.getProperty("DBURL");
		try {
				Connection conn;
				String useJNDIDataSource = connProps.getProperty("JDX_USE_JNDI_DATASOURCE");
				if ( useJNDIDataSource != null && 
							useJNDIDataSource.equalsIgnoreCase("YES") ) {
							conn = JNDIDataSource.getConnection(dbURL); // return a database connection object 
				}
				else conn = DriverManager.getConnection(dbURL,connProps);
							
				connectionsOpened++;
					JXUtilities.debugMessage(2,debugLevel,"Total connections opened so far = " + connectionsOpened);				
				return conn;
			} 
		catch (SQLException e) {
			JDXUtil.printSQLException(e);
			SQLException sqe = e;
			throw sqe;
			}		
	}		  

	/**
	 * Closes the context first, then drops it from the pool.
	 */
	private synchronized void disposeConnectionContext(ConnectionContext cc) {
		cc.close2();
		connectionContexts.removeElement(cc);
	}
	  
	  
	/**
	 * Every fifth call first trims surplus free connections. The first free context with matching
	 * credentials is reused. If none matches, a new connection is opened after this user and
	 * password are written into the shared properties. Either way the returned context is marked
	 * in use.
	 */
	public synchronized ConnectionContext getAConnectionContext(String loginName, String password) throws SQLException {
		ConnectionContext cc = null;
		if (debugLevel <= 2) {
			JXUtilities.debugMessage(2,debugLevel,"In getAConnectionContext: user=" + loginName + ", password=****");
		}
		
		requestCount++;
		if (requestCount % cleanupInterval == 0) disposeFreeConnections(this.freeConnectionThreshold);
		boolean found = false;
		Enumeration en = connectionContexts.elements();
		while (en.hasMoreElements()) {
			cc = (ConnectionContext)en.nextElement();	
			if (cc.isOpen() && cc.matchesCredentials(loginName, password)) {
				found = true;
				cc.setOpen(false); 
				break;
			}
		}
		
		if (found) {
			 // Matching connection context found
			if (debugLevel == 0) {
				JXUtilities.debugMessage(0,debugLevel,"Found an existing Database connection !!!!!!!!!!!!!!!");
			}
		} 
		else { // open another connection using the given credentials
			try {
				connectionProperties.put("user",loginName);
				connectionProperties.put("password",password);
				Connection conn = openConnection(connectionProperties);
				cc = new ConnectionContext(this,conn,connectionProperties);
				cc.setOpen(false);		
				connectionContexts.addElement(cc);
			}
	    	catch (SQLException e) {
				JDXUtil.printSQLException(e);
				SQLException sqe = e;
				throw sqe;
	    	}		
		}
		
		return cc;
	}	  

	/**
	 * The context is matched by identity, and one not in the pool is ignored. A context in use is
	 * rolled back if needed, then either disposed or marked free. One that is already free is left
	 * as is.
	 */
	public synchronized void releaseAConnectionContext(ConnectionContext cc, boolean disposeConnection) throws SQLException {
		if (debugLevel == 0) 
			JXUtilities.debugMessage(0,debugLevel,"In releaseAConnection  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Enumeration en = connectionContexts.elements();
		ConnectionContext lcc;
		
		while (en.hasMoreElements()) {
			lcc = (ConnectionContext)en.nextElement();
			if (lcc == cc) {
				if (!lcc.isOpen()) { 								 // if it is in use
					lcc.rollbackIfNecessary();
					if (disposeConnection) { 
						if (debugLevel == 0) JXUtilities.debugMessage(0,debugLevel,"In releaseAConnection: disposing a connection !!!!!!!!!! ");
						disposeConnectionContext(lcc);
					} else {
						if (debugLevel == 0) JXUtilities.debugMessage(0,debugLevel,"In releaseAConnection: setting availability to true for a connection !!!!!!!!!! ");
						lcc.setOpen(true);
					}
					return;
				}
				else {
					if (debugLevel == 0) {
						JXUtilities.debugMessage(0,debugLevel,"In releaseAConnectionContext: connection already available !");
					}
					return;
				}
			}
		}
	}

	  
	 // disposes only "free" allowed connections
	private synchronized void disposeFreeConnections(int allowedFreeConnectionCount) {
		ConnectionContext cc = null;
		int freeCount = 0;
		Enumeration en = connectionContexts.elements();

		while (en.hasMoreElements()) {
			cc = (ConnectionContext)en.nextElement();
			if (cc.isOpen()) {
				freeCount++;
				if (freeCount > allowedFreeConnectionCount) {
					if (debugLevel == 0) {
						JXUtilities.debugMessage(0,debugLevel,"In disposeOneFreeConnectionContext: disposing a connection !!!!!!!!!! ");
					}
					disposeConnectionContext(cc);
					return;
				}
			}
		}
	}
	
	// disposes all connections whether "free" or in use 	
	public synchronized void disposeAllConnections() throws SQLException {
		ConnectionContext cc = null;
		if (debugLevel == 0) JXUtilities.debugMessage(0,debugLevel,"In disposeAllConnections !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// iterate over a copy, since disposing removes elements from the vector
		Enumeration en = ((Vector) connectionContexts.clone()).elements();
		while (en.hasMoreElements()) {
			cc = (ConnectionContext)en.nextElement();
			cc.rollbackIfNecessary();
			disposeConnectionContext(cc);
		}
	}

	public synchronized int getNumConnections() {
		return connectionContexts.size();
	}
	
	/**
	 * Counts contexts whose isOpen() is true, meaning free ones.
	 */
	public synchronized int getNumFreeConnections() {
		Enumeration en = connectionContexts.elements();
		ConnectionContext cc;
		int count = 0;
		
		while (en.hasMoreElements()) {
			cc = (ConnectionContext)en.nextElement();
			if (cc.isOpen()) count++;
		}
		return count;
	}
	
	/**
	 * When the given context has a stale connection, it is disposed along with any other free
	 * stale ones, and false is returned.
	 */
	public boolean isConnectionContextValid(ConnectionContext cc) {
		if (!cc.isConnectionValid()) {
			JXUtilities.debugMessage(0,debugLevel,"In validateAConnectionContext, disposing a stale connection.!!!");
			disposeConnectionContext(cc);
			disposeStaleFreeConnections();
			return false;
		}
		return true;
	}

	  
	 // disposes only stale free connections
	private synchronized void disposeStaleFreeConnections() {
		ConnectionContext cc = null;
		// iterate over a copy, since disposing removes elements from the vector
		Enumeration en = ((Vector) connectionContexts.clone()).elements();

		while (en.hasMoreElements()) {
			cc = (ConnectionContext)en.nextElement();
			if (cc.isOpen() && !cc.isConnectionValid()) {
				JXUtilities.debugMessage(0,debugLevel,"In validateAllAvailableConnections, disposing a stale connection.!!!");
				disposeConnectionContext(cc);
			}
		}
	}

	 // get the SQL statement to check the validity of a check connection
	public String getJDXCheckConnectionValidString() {
			return checkConnectionString;
	}
	
	/**
	 * Returns true if checkConnectionString runs against the table, or if the table can be created
	 * as a single int column; it returns false only when both fail.
	 */
	private boolean verifyTestTable(String tbl, Connection conn) throws SQLException {
		// First, try to query/access tbl to see if it exists
		try {
				Statement st = conn.createStatement();
				String sqlStr = checkConnectionString;
				try {
					st.executeQuery(sqlStr).close();
				}
				finally {
					st.close();
				}
				return true;
		} 
		catch (SQLException e) {
			// otherwise try to create it
			try {
					Statement st = conn.createStatement();
					String sqlStr = "CREATE TABLE " + tbl + "(test int)";
					try {
						st.executeUpdate(sqlStr);
					}
					finally {
						st.close();
					}
					return true;
			}
			catch (SQLException ex) { 
				JDXUtil.printSQLException(ex);
				return false;
			}
		}	    	
	}

	/**
	 * After the first call, the pool and all metadata maps are empty and later calls return at
	 * once.
	 */
	public synchronized void closeAll() throws SQLException {
		if (closed) return;
		disposeAllConnections();
		tables.clear();
		classInfos.clear();
		storedProcs.clear();
		sequences.clear();
		closed = true;
	}
}//end class
