/*
 * Holds the object-relational mapping metadata for one database and a pool of JDBC connections to
 * it. The constructor reads connection properties and opens a first connection. It loads the
 * mapping text from the jdxMetadata table or from a file and hands it, with this object, to
 * JDXMeta.processInput. It then fills tables and stored procedures from DatabaseMetaData, finishes
 * class setup in the order JDX_PURPOSE selects, and puts that first connection into the pool.
 * Callers later borrow and return ConnectionContext objects through the synchronized pool methods,
 * and closeAll disposes every connection and empties the metadata tables.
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
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class DatabaseInfo 
{
	private Databases  databases = null;	// The Databases we belong to
	/**
	 * The connection pool; each context carries an available flag, and the pool methods that
	 * change or count it are synchronized on this object.
	 */
	private Vector<ConnectionContext>   connectionContexts = null;

	Hashtable<String, TableInfo>   tables;  	  // Tables in this database keyed by table name
	Hashtable<String, ClassInfo>   classes;     // Classes mapped to tables in this database keyed by Class Name
	Hashtable<String, SPInfo>  	   storedProcs; // Stored Procedures in this database keyed by procedure name
	/**
	 * Counts only classes added through registerClass and is passed to the class-limit check on
	 * every add; addClassInfo does not touch it, and deleteClass lowers it.
	 */
	int classCount;
	Hashtable<String, SequenceInfo> sequences;	// Sequences in this database keyed by sequence name
	/**
	 * Name of the table the REGULAR-purpose check query selects from; setTestConnectiontable can
	 * change it, but only a change made before the constructor reaches its REGULAR branch affects
	 * the check query.
	 */
	String testConnectionTable;
	String jdxCheckConnectionString;
	Properties   connectionProperties = null;	
	Hashtable<Integer, Object> sessionOptions = null;
	ClassLoader    classLoader;
	InputStream    jdxORMInputStream;
	String dbUrl = null;
	String schema = null;				// DB schema (or owner) under which the tables are defined
	String   jdxORMId=null;
	String   dbVersion = null;
	int    defaultAttribContainment = 1;
	boolean ddlIgnoredInTransactions = false;
	int     maxStatementLength;
	/**
	 * Replaced in the constructor by the value JDXUtil.getDBType derives from the JDX_DBTYPE
	 * property.
	 */
	int     dbType = 100;
	boolean revEnggMode = false;
	boolean userSchemaGenOnly = false;
	boolean checkTableExistence = true;
	boolean checkSPExistence = true;
	boolean ignoreTxFlag = false;
	boolean cacheLoaded = false;
	/**
	 * Lower values mean more output; Dump calls in this class run only at level 0 or 1, and
	 * several pool messages only at level 0.
	 */
	int     debugLevel = 5;
	
	/**
	 * The order matters: properties first, then session options, an early return for SCHEMA_GEN,
	 * one connection, mapping input, driver metadata, class setup, and finally pooling of that
	 * connection. On any failure after the connection opens, the reader, statement and connection
	 * are released before the exception propagates, so a failed constructor leaves nothing open.
	 */
	public DatabaseInfo(Properties connectionProperties, Databases databasesObj, Hashtable<Integer, Object> sessOptions) throws SQLException, ClassNotFoundException, Exception , IllegalAccessException, InstantiationException
	{
        String   JDX_ORMId;
        String   JDX_ORMFile;
	    String   dbUrl;
        String logLevel;
        String   maxStatementLengthSetting;
        JDXMeta  userSession;                 // The JDXMeta Session for receiving input from
        Statement   stmt = null;
		int dbtype;
		Connection  conn = null;
        BufferedReader  br = null;
	    String fileName;
	    String jdxLogFile;
        Properties JDXconfig;

	    JDXUtil.check_lic_expired();
	    
 		tables  	= new Hashtable<String, TableInfo>();	            // Empty Hashtable for a session
 		classes   	= new Hashtable<String, ClassInfo>();              // Empty Hashtable for a session
 		storedProcs = new Hashtable<String, SPInfo>(); 
 		classCount  = 0;
		sequences   = new Hashtable<String, SequenceInfo>();	        // Empty Hashtable for a session
 		testConnectionTable = "JDXTestConnection";
 		jdxCheckConnectionString = null;
 	    classLoader = null;
 	    jdxORMInputStream = null;
 	    
	    // DBURL has no default; it is passed to DriverManager or used as a JNDI name in
	    // openConnection.
	    dbUrl     	 = connectionProperties.getProperty("DBURL");
	    JDX_ORMId 	 = connectionProperties.getProperty("JDX_ORMId", JDXUtil.JDXDEFAULT_ORMID);
	    JDX_ORMFile  = connectionProperties.getProperty("JDX_ORMFile");
	    dbtype       = JDXUtil.getDBType(connectionProperties.getProperty("JDX_DBTYPE"));
	    jdxLogFile   = connectionProperties.getProperty("JDX_LOGFILE");
	    
	    this.dbUrl = dbUrl;
	    this.jdxORMId = JDX_ORMId;
	    this.dbType = dbtype;
	    this.databases = databasesObj;
	    
	    revEnggMode = false;
	    checkTableExistence = true;
	    checkSPExistence = true;
	    connectionContexts = new Vector<ConnectionContext>();
		maxStatementLength = DEFAULT_MAX_STATEMENT_LENGTH;
		cacheLoaded = false;
		
        // The caller's properties become defaults of a fresh Properties, so lookups fall back to
        // them while puts (user, password) land only in this copy and do not alter the caller's
        // object.
        this.connectionProperties = new Properties(connectionProperties);
		    
 	    if (jdxLogFile != null)
		    JXUtilities.setLogFile(jdxLogFile);
 	    
 	    // Looks up "schema" first and falls back to "SCHEMA", so either spelling in the properties
 	    // works; null means no schema is passed on to the metadata lookups.
 	    if ((schema = connectionProperties.getProperty("schema")) == null)
 	    	schema = connectionProperties.getProperty("schema".toUpperCase(Locale.US));
		    
 	    if ((logLevel = connectionProperties.getProperty("DEBUG_LEVEL")) != null)
	    {
            // A non-numeric DEBUG_LEVEL makes the Integer constructor throw NumberFormatException
            // and aborts construction.
            debugLevel = (new Integer(logLevel)).intValue();
	    }
 	    
 	    String ignoreTxFlag_str = connectionProperties.getProperty("JDX_IGNORE_TX_CALLS");
 	    // Only the text YES (any case) turns this on; any other value leaves transaction calls
 	    // active.
 	    if (ignoreTxFlag_str != null && ignoreTxFlag_str.equalsIgnoreCase("YES"))
 	    	ignoreTxFlag = true;
 	    
 	    String freeConnThresh = connectionProperties.getProperty("JDX_FREE_CONNECTION_THRESHOLD");
 	    if (freeConnThresh != null)
 	    {
 	    	// Field initializers run before this constructor body, so this value replaces the
 	    	// default threshold of 4.
 	    	freeConnectionThreshold = (new Integer(freeConnThresh)).intValue();
            JXUtilities.debugMessage(0, debugLevel, "Setting JDX_FREE_CONNECTION_THRESHOLD_KEY=" + freeConnectionThreshold);
 	    }
 	    
		String jdx_jdbcDriver = connectionProperties.getProperty("JDBC_DRIVER");  		    		    
		if (jdx_jdbcDriver != null)
		{
		    try
		    {
                // Loading the class lets an older driver register itself with DriverManager; a
                // failure is only logged, and the connection attempt still goes ahead.
                Class.forName(jdx_jdbcDriver).newInstance();
		    }
			catch (Exception x)
			{
				String badDriverMessage = "(WARNING: JDX could not load the JDBC driver: " + jdx_jdbcDriver + ", Exception: " + x.getMessage();
                JXUtilities.debugMessage(5, debugLevel, badDriverMessage);
			}
		}
		
	    String usagePurpose = connectionProperties.getProperty("JDX_PURPOSE", "");
	    // Applied before the purpose check so that even a SCHEMA_GEN instance has its class loader
	    // and input stream set.
	    setSessionOptions(sessOptions);
	    
	    // Without JDX_PURPOSE the session is an ordinary one. SCHEMA_GEN
	    // returns here, before any connection is opened or metadata read, so the pool stays empty.
	    // Session options are already applied at this point.
	    if (usagePurpose.equalsIgnoreCase("SCHEMA_GEN"))
			return;
	    else if (usagePurpose.equalsIgnoreCase("REV_ENGG"))
			revEnggMode = true;
	    else if (usagePurpose.equalsIgnoreCase("USERSCHEMA_GEN_ONLY"))
			userSchemaGenOnly = true;
	    // The mere presence of the property, whatever its value, turns off both the table and the
	    // stored procedure existence checks.
	    if (connectionProperties.getProperty("JDX_DONT_CHECK_TABLE_EXISTENCE") != null)
	    {
	    	setCheckTableExistence(false);
	    	setCheckSPExistence(false);
	    }	

	    // Copies the credentials into this object's own properties explicitly, since
	    // openConnection passes this copy to the driver.
	    this.connectionProperties.put("user", connectionProperties.getProperty("user"));
        this.connectionProperties.put("password", connectionProperties.getProperty("password"));
		conn = openConnection(this.connectionProperties);
		try {
	    
        userSession = new JDXMeta(debugLevel);

		// With no JDX_ORMFile the mapping text comes from the jdxMetadata row whose jdxORMId
		// matches, read through its ASCII stream; no row means br stays null and construction
		// fails.
		if (JDX_ORMFile == null)
        {
		    PreparedStatement pstmt = conn.prepareStatement("SELECT jdxMetaInfo FROM jdxMetadata WHERE jdxORMId = ?");
		    // Kept in stmt so the statement is closed after processing, and by the outer catch if
		    // processing fails.
		    stmt = pstmt;
		    pstmt.setString(1, JDX_ORMId);
		    ResultSet rs = pstmt.executeQuery();		    
	        if (rs.next())
	        	br = new BufferedReader(new InputStreamReader(rs.getAsciiStream(1)), 8192);
	        if (br == null)
	            throw new Exception ("No metadata found for JDX_ORMId " + JDX_ORMId); 
        }
        else
        {
        	String config_dir;
        	
        	// When the JDX_CONFIG system property is set, the file name is resolved inside that
        	// directory; for example JDX_CONFIG "cfg" and JDX_ORMFile "app.ini" give "cfg" +
        	// separator + "app.ini".
        	if ((config_dir = System.getProperty("JDX_CONFIG")) != null)
	        {
                fileName = config_dir + System.getProperty("file.separator") + JDX_ORMFile;
	        }
        	else
        		fileName = JDX_ORMFile;
                
            br = JXUtilities.getBufferedReader(fileName);
        }
        // Reads configuration properties from the same reader that processInput consumes next;
        // only JDX_OBJECT_MODEL_PACKAGE is used here, and only when it is non-empty.
        JDXconfig = JXUtilities.getJDXConfig(br);	    
        String jdx_OMPackagePrefix = JDXconfig.getProperty("JDX_OBJECT_MODEL_PACKAGE");
        if (!JXUtilities.isNullOrEmpty(jdx_OMPackagePrefix))
    			userSession.setJDXObjectmodelPackage(jdx_OMPackagePrefix);

        // Builds the tables, classes, procedures and sequences from the mapping text through this
        // object.
        userSession.processInput(this, br);
        br.close();

        if (stmt != null)
    		stmt.close();

		try 
		{		    
    		// Get metadata for the database connection
    		DatabaseMetaData dbmd = conn.getMetaData();	

			try {										// Fall back to a placeholder if the driver can't report its version
				this.dbVersion = dbmd.getDatabaseProductName() + ", Version: " + dbmd.getDatabaseProductVersion();
				// Keeps the reported version on a single line, since some drivers include newlines
				// in the product version.
				this.dbVersion = this.dbVersion.replace('\n', ' ');
			}
			catch (SQLException ex) { 
				// Rolls back before continuing unless transaction calls are ignored for this
				// database.
				if (!ignoreTxCalls())
					conn.rollback();
				this.dbVersion = "Unknown version";
		 	}

    		// Use the configured maximum statement length, else ask the driver
    		if ((maxStatementLengthSetting = connectionProperties.getProperty("JDX_MAX_STATEMENT_LEN")) != null)
    			setMaxStatementLength((new Integer(maxStatementLengthSetting)).intValue());
    		else
    		{
				try {
					setMaxStatementLength(dbmd.getMaxStatementLength());
				}
				catch ( SQLException ex ) {
					JXUtilities.debugMessage(1, debugLevel, "Error in DatabaseMetaData.getMaxStatementLength() call.  " +
																  "Setting maxStatementLength to the default value of " + DEFAULT_MAX_STATEMENT_LENGTH);
					setMaxStatementLength(DEFAULT_MAX_STATEMENT_LENGTH);	 
				}
    		}
			// Recorded once here from the first connection; getDDLIgnoredInTransactions only
			// returns this stored value.
			ddlIgnoredInTransactions = dbmd.dataDefinitionIgnoredInTransactions();	    
		    
		    // Table and procedure metadata are loaded before any class setup, so class setup
		    // always runs against populated TableInfo and SPInfo objects; either call may throw
		    // when existence checks are on and something is missing.
		    addAllTableInfo(dbmd);
		    addAllSPInfo(dbmd);
		    // REV_ENGG builds classes from keys in the database; USERSCHEMA_GEN_ONLY skips class
		    // and procedure setup; every other purpose runs the normal setup.
		    if (revEnggMode)
			    setupClassInfoForRevEngg(dbmd);
			else
			if (!userSchemaGenOnly)
			{
			    setupClassInfo();
			    setupSPInfo();
			}
			
			// The check query is set only when JDX_PURPOSE is REGULAR; with any other purpose,
			// including none, getJDXCheckConnectionValidString returns null.
			if (usagePurpose.equalsIgnoreCase("REGULAR"))
			{
				// The local shadows the field; both hold the same name here.
				String testConnectionTable = this.testConnectionTable;
				jdxCheckConnectionString = "SELECT 1 FROM " + testConnectionTable;
				// If neither the SELECT nor creating the table succeeds, the check query is
				// cleared so no broken query is handed out.
				if (!ensureTestTable(this.testConnectionTable, conn))
					jdxCheckConnectionString = null;
			}
			// Ends the transaction of the metadata reads (and of a test table just created), so the
			// connection joins the pool holding no lock.
			if (!conn.getAutoCommit())
				conn.commit();
		}
		catch (SQLException ex) {
			 // Database errors in the metadata phase are printed, rolled back, and the connection
			 // closed here; the outer catch then repeats the cleanup with errors suppressed.
			 JDXUtil.printSQLException(ex);
			 if (!ignoreTxCalls())
			  	conn.rollback();
		     conn.close();
		     throw ex;
		}
		}
		catch (Exception ex) {
			// Release what the failed setup still holds before passing the error on
			try { if (br != null) br.close(); } catch (Exception ignore) {}
			try { if (stmt != null) stmt.close(); } catch (Exception ignore) {}
			try { if (!ignoreTxCalls()) conn.rollback(); } catch (Exception ignore) {}
			try { conn.close(); } catch (Exception ignore) {}
			throw ex;
		}
		
		// Only reached on success; the first connection enters the pool with the caller's original
		// properties, and available is whatever ConnectionContext sets by default.
		ConnectionContext connCtxt = new ConnectionContext(this, conn, connectionProperties);
		connectionContexts.addElement(connCtxt);		
        JXUtilities.debugMessage(1, debugLevel, "Returning from new DatabaseInfo");
	}
	
	/**
	 * Key 1 must hold a ClassLoader and key 2 an InputStream, or the cast throws
	 * ClassCastException; a missing key sets that value to null, and a null table leaves both
	 * unchanged.
	 */
	public void setSessionOptions(Hashtable<Integer, Object> sessOptions)
	{
		sessionOptions = sessOptions;
		if (sessionOptions != null)
		{
			setClassLoader((ClassLoader) sessionOptions.get(1));
			setJdxORMInputStream_((InputStream) sessionOptions.get(2));
		}
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	public void setClassLoader(ClassLoader cl)
	{
		classLoader = cl;
	}

	public InputStream getJdxORMInputStream_()
	{
		return jdxORMInputStream;
	}

	public void setJdxORMInputStream_(InputStream jdxorminit)
	{
		jdxORMInputStream = jdxorminit;
	}
	
	public void setCheckTableExistence(boolean checkTableExistenceVal)
	{
		checkTableExistence = checkTableExistenceVal;
	}
	
	public void setCheckSPExistence(boolean checkSPExistenceVal)
	{
		checkSPExistence = checkSPExistenceVal;
	}
	
	public int getDBType()
	{
		return dbType;
	}
	
	/**
	 * Returns the existing TableInfo for a repeated name instead of failing, so the same table can
	 * be named by several classes.
	 */
	public TableInfo addTable(String n)
	{
        TableInfo t;

        t = (TableInfo) tables.get(n);
        if (t != null)
            return t;

        t = new TableInfo(n, this);
        tables.put(n, t);
		return t;
	}
	
    /**
     * Raises the count before the limit check, so a class that fails the check has still been
     * counted although it is never stored.
     */
    private void registerClass(String cname, ClassInfo c) throws JDXException {
		classCount++;
		JDXUtil.checkClassLimit(classCount);	// Check for breach of evaluation limits, if any
		JDXUtil.checkLicenseRestrictions(c);
		classes.put(cname, c);        
	}
	
	// Add class info to the parsed classInfo hashtable of DatabaseInfo
	public void addClassInfo(String cname, ClassInfo c) throws JDXException
    {
        // Rejects duplicates like the other add methods, but stores directly without
        // registerClass, so neither the class count nor the license checks apply.
        if (getClassInfo(cname) != null)
            throw new JDXException("Class " + cname + " has already been added");
		classes.put(cname, c);        
    }

	public ClassInfo addClass(String cname, TableInfo t)
    throws  ClassNotFoundException,
    		Exception,
    		JDXException, IllegalAccessException, InstantiationException
    {
        // Check if the cname class has already been added
        if (getClassInfo(cname) != null)
            throw new JDXException("Class " + cname + " has already been added");

        // Add to classes 
        ClassInfo c = new ClassInfo(this, cname, t);
        // Stored only after the ClassInfo constructor succeeds, so a failing constructor leaves
        // the count and map untouched.
        registerClass(cname, c);				
		return c;
	}
	
	public VirtualClassInfo addVirtualClass(String cname, String extClassName, TableInfo t)
    throws  ClassNotFoundException,
    		Exception,
    		JDXException, IllegalAccessException, InstantiationException
    {
        // Check if the cname class has already been added
        if (getClassInfo(cname) != null)
            throw new JDXException("Class " + cname + " has already been added");
        // Duplicate names are checked across all class kinds because every kind shares the classes
        // map.
        VirtualClassInfo c = new VirtualClassInfo(this, cname, extClassName, t);
        registerClass(cname, c);				
		return c;
	}

	public ClassInfo addProtobufClass(String cname, TableInfo t)
    throws  ClassNotFoundException,
    		Exception,
    		JDXException, IllegalAccessException, InstantiationException
    {
        // Check if the cname class has already been added
        if (getClassInfo(cname) != null)
            throw new JDXException("Class " + cname + " has already been added");

        // Add to classes 
        ProtobufClassInfo c = new ProtobufClassInfo(this, cname, t);
        // Same sequence as addClass, but builds a ProtobufClassInfo under the given name.
        registerClass(cname, c);				
		return c;
	}
	
	public CollectionClassInfo addCollectionClass(String collCname,
                                                  int collectionType,
                                                  String compCname, 
                                                  int attribContainment,
                                                  TableInfo t)
    throws  ClassNotFoundException,
    		Exception,
    		JDXException, IllegalAccessException, InstantiationException
    {
        // Check if the collCname class has already been added
        if (getClassInfo(collCname) != null)
            throw new JDXException("Collection class " + collCname + " has already been added");
        
        // Add to classes
        CollectionClassInfo c = new CollectionClassInfo(this, collCname, collectionType, compCname, attribContainment, t);
        // The collection class is stored under its own collection name, not under the component
        // class name.
        registerClass(collCname, c);        
		return c;
	}
	
	public JoinCollectionClassInfo addJoinCollectionClass(String collCname,
                                                  int collectionType,
                                                  String compCname, 
                                                  int attribContainment,
                                                  TableInfo sourceTable,
                                                  String fkeyColumn, 
                                                  TableInfo targetTable)
    throws  ClassNotFoundException,
    		Exception,
    		JDXException, IllegalAccessException, InstantiationException
    {
        // Check if the collCname class has already been added
        if (getClassInfo(collCname) != null)
            throw new JDXException("JoinCollection class " + collCname + " has already been added");
        
        // Add to classes
        JoinCollectionClassInfo c = new JoinCollectionClassInfo(this, collCname, collectionType, compCname, attribContainment, 
        		sourceTable, fkeyColumn, targetTable);
        // sourceTable, fkeyColumn and targetTable are handed to the JoinCollectionClassInfo as
        // given; only the name is checked here.
        registerClass(collCname, c);        
		return c;
	}
	
	public ProtobufCollectionClassInfo addProtobufCollectionClass(String collCname,
            int collectionType,
            String compCname, 
            int attribContainment,
            TableInfo t)
throws  ClassNotFoundException, Exception,
		JDXException, IllegalAccessException, InstantiationException
{
// Check if the collCname class has already been added
if (getClassInfo(collCname) != null)
throw new JDXException("ProtobufCollection class " + collCname + " has already been added");

// Add to classes
ProtobufCollectionClassInfo c = new ProtobufCollectionClassInfo(this, collCname, collectionType, compCname, attribContainment, t);
// Same duplicate check and registration as the other collection kinds, under the collection name.
registerClass(collCname, c);        
return c;
}

    public void deleteClass(String cname) {
        // Decrements only when the class exists; removing an unknown name changes nothing.
        if (getClassInfo(cname) != null)
			classCount--;
        classes.remove(cname);        
    }
 
// --- SPInfo related ------------------------------------------------------------------------------------------------------------------------------
    
	public SPInfo addSP(String n) throws JDXException
    {
        SPInfo s;

        // Unlike addTable, a repeated procedure name is an error rather than a lookup.
        s = getSPInfo(n);
        if (s != null)
            throw new JDXException("Stored procedure  " + n + " has already been added");

        s = new SPInfo(n, this);
        storedProcs.put(n, s);
		return s;
	}
    
    public SPInfo getSPInfo(String n)
    {
        return (SPInfo) storedProcs.get(n);
    }
    
	public void deleteSPInfo(String n)
    {
        storedProcs.remove(n);
    }
    
	/**
	 * Fills each procedure from driver metadata under the configured schema and stops at the first
	 * one reported missing, unless JDX_DONT_CHECK_TABLE_EXISTENCE was set.
	 */
	public void addAllSPInfo(DatabaseMetaData p_dbmd) throws SQLException, JDXException {
	    
		SPInfo current_SP;
        Enumeration<SPInfo> en = storedProcs.elements();
        while (en.hasMoreElements()) {
        	current_SP = (SPInfo) en.nextElement();
        	current_SP.addSPInfo(p_dbmd, schema);
        	if (checkSPExistence && !current_SP.spExists())
        		throw new JDXException("Stored procedure " + current_SP.getName() + " not found");
        }
	}

    /**
     * A procedure whose column setup throws is logged and skipped, so one bad procedure does not
     * stop the others or the constructor.
     */
    public void setupSPInfo() throws JDXException
    {
        SPInfo currentSPInfo;
        Enumeration<SPInfo> en = storedProcs.elements();
        while (en.hasMoreElements())
        {
        	currentSPInfo = (SPInfo) en.nextElement();
        	try {
        		currentSPInfo.setupColumns();
        	}
        	catch (Exception ex) {
                JXUtilities.debugMessage(0, debugLevel, "Exception: " + ex.getMessage());
                JXUtilities.debugMessage(0, debugLevel, "Ignoring and continuing ...");
        	}
        	if (debugLevel <= 1)
        		currentSPInfo.Dump();
        }
    }
    
// --- Sequence related ----------------------------------------------------------------------------------------------------------------------------
   
    public void addSequence(String seqName, int seq_start, int seq_incr) throws JDXException
    {
        SequenceInfo s;

        s = getSequenceInfo(seqName);
        if (s != null)
            throw new JDXException("Sequence " + seqName + " has already been added");

        s = new SequenceInfo(seqName, seq_start, seq_incr);
        sequences.put(seqName, s);
    }

    public void deleteSequence(String seqName)
    {
		sequences.remove(seqName);
    }
 
 // --- TableInfo related ------------------------------------------------------------------------------------------------------------------------------
   
	public void addAllTableInfo(DatabaseMetaData p_dbmd) throws SQLException, JDXException {
	    
		TableInfo current_table;
        Enumeration<TableInfo> en = tables.elements();
        while (en.hasMoreElements())
        {
        	current_table = (TableInfo) en.nextElement();
        	if(!current_table.isVirtual())	// Skip virtual TableInfo objects
        	{
        		current_table.addTableInfo(p_dbmd, schema);
       			if (checkTableExistence && (current_table.getColumnCount() == 0))
       				throw new JDXException("Table or view " + current_table.getName() + " not found");
                if (debugLevel <= 1)
                	current_table.Dump();
        	}
        }
	}

    public TableInfo getTableInfo(String tableName)
    {
        return (TableInfo) tables.get(tableName);
    }

	public void setTestConnectiontable(String MappedTableName) {
		testConnectionTable = MappedTableName;
	}
    
 // --- ClassInfo related ------------------------------------------------------------------------------------------------------------------------------
	
	public void clearCache()
	{
        ClassInfo currentClassInfo;
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
        {
        	currentClassInfo = (ClassInfo) en.nextElement();
            currentClassInfo.clearCache();
        }
	}
    
	/**
	 * Two passes: the first runs subclass and column setup for every eligible class, and only then
	 * the second runs finalSetup, so each finalSetup sees all classes already through the first
	 * pass. Virtual classes and the two named helper classes are skipped in both passes.
	 */
	public void setupClassInfo() throws Exception
    {
        ClassInfo cinfo;
        String  cname;
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
        {
               cinfo = (ClassInfo) en.nextElement();
               cname = cinfo.getName();
               JXUtilities.debugMessage(0, debugLevel, "Setting up class : " + cinfo.getName());
               if (!cinfo.isVirtual() && !cname.equals("JDXGenericHashtable") && !cname.equals("com.zaltavo.jdx.JDXUtilDummy"))
               {
            	   cinfo.setupSubclasses();
            	   cinfo.setupWithColumnInfo();
               }
        }
 
        en = classes.elements();
        while (en.hasMoreElements())
        {
               cinfo = (ClassInfo) en.nextElement();
               cname = cinfo.getName();
               if (!cinfo.isVirtual() && !cname.equals("JDXGenericHashtable") && !cname.equals("com.zaltavo.jdx.JDXUtilDummy"))
               {
            	   cinfo.finalSetup();
            	   if (debugLevel <= 1)
            		   cinfo.Dump();
               }
        }
    }
      
	
	/**
	 * Column and primary-key setup for every class come first, then exported and imported keys in
	 * a second pass, so key links are resolved only after every class has its columns. Key errors
	 * are logged and ignored, but an exception from setupWithColumnInfoForRevEngg propagates.
	 */
	public void setupClassInfoForRevEngg(DatabaseMetaData p_dbmd) throws Exception {                
        
        ClassInfo cinfo;
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
        {
            cinfo = (ClassInfo) en.nextElement();
            cinfo.setupWithColumnInfoForRevEngg();
        	try {
                cinfo.setupWithPrimaryKeyForRevEngg(p_dbmd);
        	}
        	catch (Exception ex) {
                JXUtilities.debugMessage(0, debugLevel, "Exception: " + ex.getMessage());
                JXUtilities.debugMessage(0, debugLevel, "Ignoring and continuing ...");
        	}
        }

        en = classes.elements();
        while (en.hasMoreElements())
        {
            cinfo = (ClassInfo) en.nextElement();
        	try {
                cinfo.setupWithExportedKeyForRevEngg(p_dbmd);
        	}
        	catch (Exception ex) {
                JXUtilities.debugMessage(0, debugLevel, "Exception: " + ex.getMessage());
                JXUtilities.debugMessage(0, debugLevel, "Ignoring and continuing ...");
        	}
        	try {
                cinfo.setupWithImportedKeyForRevEngg(p_dbmd);
        	}
        	catch (Exception ex) {
                JXUtilities.debugMessage(0, debugLevel, "Exception: " + ex.getMessage());
                JXUtilities.debugMessage(0, debugLevel, "Ignoring and continuing ...");
        	}
            if (debugLevel <= 1)
            	cinfo.Dump();
        }
    }
          
	/**
	 * Runs at most once per instance; if a class throws midway, cacheLoaded stays false and the
	 * next call repeats setup for all classes.
	 */
	public void setupCache(JDXS jdxs) throws Exception
	{
        ClassInfo cinfo;
		if (cacheLoaded)
			return;		
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
        {
            cinfo = (ClassInfo) en.nextElement();
            cinfo.setupSecondaryCache();
            cinfo.populateCache(jdxs);
        }
		cacheLoaded = true;
	}
	
	/**
	 * @return cache hit ratio for the class cname
	 * @throws JDXException if cname is not configured for JDX or if the class has no cache allocated
	 */
	public Double getCacheHitRatio(String cname) throws JDXException
	{
        ClassInfo cinfo;
        
        cinfo = getClassInfo(cname);
        if (cinfo == null)
			throw new JDXException("The class " + cname + " is not configured for JDX OR-Mapping");
        if (!cinfo.cacheConfigured())
			throw new JDXException("No cache configured for class " + cname + ". Can't provide CacheHitRatio.");
		return cinfo.getCacheHitRatio();
	}
	
	/**
	 * @return average cache hit ratio across all classes configured for JDX or 0 if no cache has been allocated to any class
	 */
	public Double getAverageCacheHitRatio()
	{
        ClassInfo cinfo;
        int cinfoCount = 0;
        double avg, accumRat;
        
        accumRat = 0.0;
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
        {
            cinfo = (ClassInfo) en.nextElement();
            if (cinfo.cacheConfigured())
            {
            	cinfoCount++;
            	accumRat += cinfo.getCacheHitRatio();
            }
        }
        avg = (cinfoCount == 0 ? 0 : (accumRat / cinfoCount));
		return avg;		
	}
	
	/**
	 * Applies each class's default settings in hashtable order; the first exception stops the
	 * loop.
	 */
	public void doDefaultSettings() throws Exception {
     
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
            ((ClassInfo) en.nextElement()).doDefaultSettings();
    }
        
    public ClassInfo getClassInfo(String cname) {

        return (ClassInfo) classes.get(cname);
    }
    
    public SequenceInfo getSequenceInfo(String seqName) {
        return (SequenceInfo) sequences.get(seqName);
    }    
    
    /**
     * Returns the live map, so changes by the caller affect this object directly.
     */
    public Hashtable<String, ClassInfo> getClassesHT() {
        return classes;
    }

    public Enumeration<ClassInfo> getClasses() {
        return classes.elements();
    }

    public Enumeration<TableInfo> getTables() {
      return tables.elements();
    }

    public Enumeration<SPInfo> getStoredProcs() {
        return storedProcs.elements();
      }

    public int getStoredProcsCount() {
        return storedProcs.size();
      }
   
    public Enumeration<SequenceInfo> getSequences() {
        return sequences.elements();
    }
    
	public boolean ignoreTxCalls()
	{
		return ignoreTxFlag;
	}
	
	public String getDBVersion()
	{
		return dbVersion;
	}
	
	/**
	 * Accepts 0 through 3 inclusive; for example 4 or -1 throws and keeps the previous value.
	 */
	public void setDefaultAttribContainment(int attrCont) throws Exception
	{
  	   if (attrCont < 0 || attrCont > 3)  
  		   throw new Exception("In setDefaultAttribContainment: attribContainment value " + attrCont + " out of range ");
  	   defaultAttribContainment = attrCont;
	}
	
	public int getDefaultAttribContainment()
	{
		return defaultAttribContainment;
	}

	public boolean getDDLIgnoredInTransactions() throws SQLException {
		return ddlIgnoredInTransactions;
	}

	public String getDBUrl()
	{
		return dbUrl;
	}

	public String getSchema() {
		return schema;
	}

	public boolean revEngg()
	{
		return revEnggMode;
	}
	
	public int getDebugLevel()
	{
		return debugLevel;
	}
	
	public int getMaxStatementLength()
	{
		return maxStatementLength;
	}
	
	/**
	 * Values below 100 are replaced by 4096; for example a driver reporting 0, which JDBC uses for
	 * no limit or unknown, ends up as 4096.
	 */
	public void setMaxStatementLength(int maxStmtLen)
	{
		if (maxStmtLen < 100)
			maxStmtLen = DEFAULT_MAX_STATEMENT_LENGTH;		
        JXUtilities.debugMessage(2, debugLevel, "Setting maxStatementLength to: " + maxStmtLen);
		maxStatementLength = maxStmtLen;
	}
		
    /**
     * Dumps every class regardless of debugLevel, unlike the setup methods.
     */
    public void dumpClassInfo() {                    // Debugging info
        ClassInfo cinfo;
        Enumeration<ClassInfo> en = classes.elements();
        while (en.hasMoreElements())
       {
            cinfo = (ClassInfo) en.nextElement();
            cinfo.Dump();
       }
    }
	
// --- Connection pool ---------------------------------------------------------------------------------------------

	 public static final String copyRight =
	        "(c)1997-2005 Example Corp. All rights reserved";    
	 public static final String patentRight =
	        "(c)1997-2005 Example Corp. All rights reserved. Patented Technology (US Patent 6,163,776)";    
	 public static final int DEFAULT_MAX_STATEMENT_LENGTH = 4096;

     /**
      * Static, so shared by all instances, and only ever incremented: it counts connections
      * opened, not connections still open.
      */
     private static int connectionCount = 0;
     private int connectionRequests = 0;
     /**
      * Every fifth connection request triggers one round of disposing surplus free connections.
      */
     private int disposeInterval = 5;
     private int freeConnectionThreshold = 4;	// initial threshold on the number of free connections to be maintained in the pool
     private boolean closed = false;
    
    /**
     * With JDX_USE_JNDI_DATASOURCE set to YES the DBURL is used as the data source name and the
     * properties are not passed; otherwise DriverManager receives them, including user and
     * password.
     */
    private Connection openConnection(Properties props) throws SQLException {
     Connection conn = null;
     String useJndiDataSource;
	 DatabaseMetaData dbmd;
     
	 String DbStr = props.getProperty("DBURL");
	 try {
		 if (((useJndiDataSource = props.getProperty("JDX_USE_JNDI_DATASOURCE")) != null) && useJndiDataSource.equalsIgnoreCase("YES"))
			 conn = JNDIDataSource.getConnection(DbStr);
		 else
			 conn = DriverManager.getConnection(DbStr, props);
		 connectionCount++;
	     JXUtilities.debugMessage(2, debugLevel, "Total connections opened so far = " + connectionCount);
	        
         dbmd = conn.getMetaData();
         String jdbcDriver = dbmd.getDriverName();
         String msg;
         msg = "JDBC driver: " + jdbcDriver + ", Version: " + dbmd.getDriverVersion();
         if (ignoreTxCalls())
        	 msg += " (WARNING: JDX will ignore transaction calls for this database connection)";
         JXUtilities.debugMessage(1, debugLevel, msg);
	        
         // Auto-commit is turned off so JDX controls transactions, except when transaction calls
         // are ignored or the driver name starts with jConnect or Informix, which keep the
         // driver's default.
         if (!ignoreTxCalls() && !jdbcDriver.startsWith("jConnect") && !jdbcDriver.startsWith("Informix"))
        	 conn.setAutoCommit(false);
     }
	 catch (SQLException ex) {
	     JDXUtil.printSQLException(ex);
	     throw (ex);
	 }
     return conn;
    }
    
    /**
     * Closes through close2 before removing, so a context is never left in the pool after its
     * connection is closed.
     */
    private synchronized void removeConnectionContext(ConnectionContext connCtxt)
    {
   	 connCtxt.close2();
   	 connectionContexts.removeElement(connCtxt);
    }
    
    /**
     * Only one user of JDX that is sharing a Session will get a matching ConnectionContext.
     * We use "available" flag to indicate that it is being used.
     */
    public synchronized ConnectionContext getAConnectionContext(String appUser, String appPasswd) throws SQLException
    {
        ConnectionContext connCtxt = null;
        boolean connectionFound = false;

   		if (debugLevel <= 2)
		 JXUtilities.debugMessage(2, debugLevel, "In getAConnectionContext: user=" + appUser);
    	 connectionRequests ++;
    	 // For example with the default interval 5, requests 5, 10, 15 and so on each dispose at
    	 // most one surplus free connection before searching the pool.
    	 if ((connectionRequests % disposeInterval) == 0)
    	 {
    		 disposeFreeConnections(freeConnectionThreshold);
    	 }
        Enumeration<ConnectionContext> en = connectionContexts.elements();
        while (en.hasMoreElements())
        {
        	connCtxt = (ConnectionContext) en.nextElement();
	        if(connCtxt.available && connCtxt.userName.equals(appUser) && connCtxt.password.equals(appPasswd))
	        { 
	        	connectionFound = true;
	        	connCtxt.setAvailable(false);
	            break;
	        }
        }
        if (connectionFound)
        {
        	if (debugLevel == 0)
           	 JXUtilities.debugMessage(0, debugLevel, "Found an existing Database connection !!!!!!!!!!!!!!!");
        }
        else {
        	 try	{
                 Connection conn = null;
                 // Writes the requesting user's credentials into the shared properties, so later
                 // openConnection calls and new contexts see the most recent caller's values until
                 // overwritten.
                 connectionProperties.put("user", appUser);
                 connectionProperties.put("password", appPasswd);
				 conn = openConnection(connectionProperties);			// Open a new connection for the user
				 connCtxt = new ConnectionContext(this, conn, connectionProperties);
				 // The new context is added already in use, so it counts toward getNumConnections
				 // but not getNumFreeConnections.
				 connCtxt.setAvailable(false);
				 connectionContexts.addElement(connCtxt);
        	 }
        	 catch (SQLException ex) {
            	 JDXUtil.printSQLException(ex);
                 throw ex;
        	 }
        }
        return connCtxt;
    }
    
    /**
     * Finds the context by identity; a context not in the pool or already available is left alone
     * apart from a debug message.
     */
    public synchronized void releaseAConnectionContext(ConnectionContext connCtxt_, boolean disposeFlag) throws SQLException
    {
     	if (debugLevel == 0)
   			 JXUtilities.debugMessage(0, debugLevel, 
   				 	"In releaseAConnection  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
 	
        Enumeration<ConnectionContext> en = connectionContexts.elements();
        while (en.hasMoreElements())
        {
        	ConnectionContext connCtxt = (ConnectionContext) en.nextElement();
			if (connCtxt != connCtxt_)
				continue;
	        if (!connCtxt.available)
	        { 
	            // Any open transaction is rolled back before the connection is pooled or disposed,
	            // so the next user starts clean.
	            connCtxt.rollback();
	            if (disposeFlag)
	            {
	            	if (debugLevel == 0)
	            		 JXUtilities.debugMessage(0, debugLevel, "In releaseAConnection: disposing a connection !!!!!!!!!! ");
	            	removeConnectionContext(connCtxt);		// Dispose the connection instead of returning it to the pool
	            }
	            else {
	            	if (debugLevel == 0)
	            		JXUtilities.debugMessage(0, debugLevel, "In releaseAConnection: setting " +
	            				"availability to true for a connection !!!!!!!!!! ");
	            	connCtxt.setAvailable(true);
	            }
	            break;
	        } 
	        else {
	        	if (debugLevel == 0)
	        		JXUtilities.debugMessage(0, debugLevel, "In releaseAConnectionContext: connection already available !");
	        }
        }
    }

    // Disposes the first free connection found beyond the first keepThisMany free ones
    private synchronized void disposeFreeConnections(int keepThisMany)
    {
    	int numEnumed = 0;
        Enumeration<ConnectionContext> en = connectionContexts.elements();
        while (en.hasMoreElements())
        {
        	ConnectionContext connCtxt = (ConnectionContext) en.nextElement();
	        // Counts only free contexts; for example with keepThisMany 4 and six free ones, the
	        // fifth free context is removed and the loop stops, leaving five.
	        if (connCtxt.available && (++numEnumed > keepThisMany))
	        { 
            	if (debugLevel == 0)
            		 JXUtilities.debugMessage(0, debugLevel, "In disposeOneFreeConnectionContext: disposing a connection !!!!!!!!!! ");
	            removeConnectionContext(connCtxt);
	            break;
	        } 
        }
    }

    /**
     * Rolls back and removes every context, including ones still in use by callers.
     */
    public synchronized void disposeAllConnections() throws SQLException
    {
    	if (debugLevel == 0)
   		 JXUtilities.debugMessage(0, debugLevel, "In disposeAllConnections !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Iterate over a copy since contexts are removed from the pool inside the loop
        Enumeration<ConnectionContext> en = new Vector<ConnectionContext>(connectionContexts).elements();
        while (en.hasMoreElements())
        {
        	ConnectionContext connCtxt = (ConnectionContext) en.nextElement();
    	    connCtxt.rollback();
       	 	removeConnectionContext(connCtxt);
        }
    }
    
    public synchronized int getNumConnections()
    {
    	return connectionContexts.size();
    }

    public synchronized int getNumFreeConnections()
    {
    	int count = 0;
        Enumeration<ConnectionContext> en = connectionContexts.elements();
        while (en.hasMoreElements())
        {
        	ConnectionContext connCtxt = (ConnectionContext) en.nextElement();
	        if (connCtxt.available)
	        	count++;
        }
        return count;
    }

    /**
     * Not synchronized itself, but removal goes through the synchronized removeConnectionContext.
     * When the given connection is stale, the sweep covers all databases if the owning Databases
     * holds more than one, otherwise only this pool; the caller then needs a fresh context.
     */
    public boolean isConnectionContextValid(ConnectionContext connCtxt) 
    {	
        if (!connCtxt.checkConnection())	// check validity of the given connection
        {		        	            
            JXUtilities.debugMessage(0, debugLevel, "In validateAConnectionContext, disposing a stale connection.!!!");
       	 	removeConnectionContext(connCtxt);
       	 	if (databases != null && databases.size() > 1)
       	 		databases.validateAllAvailableConnections();	// also checks all other dbs
       	 	else
       	 		validateAllAvailableConnections();		// also checks other connections available for the same db
       	 	return false;
        }
        return true;
    }
    
    public synchronized void validateAllAvailableConnections() {
    	JXUtilities.debugMessage(4, debugLevel, "Entering validateAllAvailableConnections for ORMFile " + connectionProperties.getProperty("JDX_ORMFile"));
        // Iterate over a copy since contexts are removed from the pool inside the loop
        Enumeration<ConnectionContext> en = new Vector<ConnectionContext>(connectionContexts).elements();
        while (en.hasMoreElements())
        {
        	ConnectionContext connCtxt = (ConnectionContext) en.nextElement();
	        // Contexts in use are not checked, so a stale connection currently lent out is found
	        // only when its user validates or releases it.
	        if (connCtxt.available && !connCtxt.checkConnection())	// check validity of an available connection
	        {		        	            
	            JXUtilities.debugMessage(0, debugLevel, "In validateAllAvailableConnections, disposing a stale connection.!!!");
	       	 	removeConnectionContext(connCtxt);
	        }
        }
    }
    
    public String getJDXCheckConnectionValidString() {
		return jdxCheckConnectionString;
	}

    // Runs the connection check query; if it fails, tries to create the test table
    private boolean ensureTestTable(String testTable, Connection conn) throws SQLException {
    	Statement stmt = null;
    	ResultSet rs;
    	try {
    		stmt = conn.createStatement();
    		rs = stmt.executeQuery(jdxCheckConnectionString);
    		return true;
    	}
    	catch (SQLException ex2) {
    		closeStatement(stmt);
    		try {
    			stmt = conn.createStatement();
    			// The created table has a single int column; an empty table is enough for the
    			// SELECT 1 check to succeed.
    			stmt.executeUpdate("CREATE TABLE " + testTable + "(test int)");
    			return true;
    		}
    		catch (SQLException ex) {
    			JDXUtil.printSQLException(ex);
    			return false;
    		}
		}
    	finally {
    		closeStatement(stmt);
    	}
    }

    // Closes the statement (and any result set it has open), ignoring errors on close
    private static void closeStatement(Statement stmt) {
    	if (stmt != null)
    		try { stmt.close(); } catch (SQLException ignore) {}
    }
        
    /**
     * Guarded by the closed flag so a second call does nothing; afterwards all lookups return null
     * and the enumerations are empty.
     */
    public synchronized void closeAll() throws SQLException {
    	if (closed)	// has already been called
    		return;
    	disposeAllConnections();
    	tables.clear();
    	classes.clear();
    	storedProcs.clear();
    	sequences.clear();
    	closed = true;
    }
}
