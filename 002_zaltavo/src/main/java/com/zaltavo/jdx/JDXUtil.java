/*
 * Gathers the shared constants and static helpers of the mapping layer: configuration property
 * keys, database type names with their int codes, Java type codes, and default mappings between
 * Java types and SQL column types in both directions. License handling keeps one lazily created
 * license manager in static state. loadLicenseInfo must run, directly or through a verify method,
 * before any getter that reads that manager, and several checks end the JVM with System.exit when
 * they fail. Type lookups return public fields of a dummy class built in the static initializer,
 * so callers read the Java type from the returned Field. The other helpers build config and temp
 * file paths, shorten DDL names, print JDBC rows and exception chains through JXUtilities.log, and
 * find getter and setter methods by reflection up the class hierarchy.
 */
package com.zaltavo.jdx;

import com.zaltavo.jdxandroid.JDX_JSONObject;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds only static members, so its mutable state (license manager, user name, license key, app
 * id, dummy class) is shared by every caller in the JVM.
 */
public class JDXUtil {

    public static final String companyName = "Acme Data Works";
    public static final String copyRight = "(c)1997-2024 " + companyName + ". All rights reserved";
    public static final String patentRight = copyRight + ". Patented Technology (US Patents 6163776, 10437564)";
    public static final boolean evalVersion = false;  
    public static final boolean siteLicense = false;
    public static final String PRODUCT_NAME = "JDX";
    /**
     * Version id that check_lic_expired passes to the runtime license verification.
     */
    public static final String JDX_VERSIONID = "05.03";

    // Date related constants
    public static final long oneDayMS = 86400000L; // milliseconds in a day    
    public static final long daysUptol997_12_31 = 10227;
    public static final long daysUpto2000_12_31 = 11323;
    public static final long daysUpto2013_12_31 = 16070;
    /**
     * Compared with System.currentTimeMillis() only by check_lic_expired_old; check_lic_expired
     * goes through the license manager instead.
     */
    public static final long expDt = 1412035200000L; // license expiry time in milliseconds
    /**
     * Threshold in days below which check_lic_expired_old prints its expiry warning.
     */
    public static final long warningDays = 10;
    /**
     * Uses the same -1 "no limit" marker that checkClassLimit tests for in the licensed maximum.
     */
    public static final int maxNumClasses = -1; // -1 for unlimited number of classes
        
    public static final String SUFFIX_DROP = ".drop";
    public static final String SUFFIX_CREATE = ".create";
    public static final String SUFFIX_ALTER = ".alter";
    public static final String SUFFIX_JAVA = ".java";
    
    public static final String QUOTE_KEY = "'";
    public static final String DOUBLE_QUOTE_KEY = "\"";
    public static final String SEMICOLON_KEY = ";";

    public static final String PRIMARYKEY = "PrimaryKey";
    
    public static final String JDX_DBURL_KEY         = "DBURL";
    public static final String JDX_URL_KEY           = "JDXURL";
    
    public static final String JDX_JDBC_DRIVER_KEY     = "JDBC_DRIVER";
    public static final String JDX_JDBC_URL_PREFIX_KEY = "JDBC_URL_PREFIX";
    public static final String JDX_DEFAULT_JDBC_URL_PREFIX_KEY = "jdbc:odbc";
    
    public static final String JDX_APP_ID_KEY      = "JDX_APP_ID";
    public static final String JDX_DEFAULT_APP_ID  = "JDX.Evaluation.Package";
    public static final String JDX_ORMID_KEY       = "JDX_ORMId";
    public static final String JDXDEFAULT_ORMID    = "DefaultJDXId";
    
    public static final String JDX_TYPE_BINARY     = "jdx.binary"; // Used to override the default BINARY SQL type
    
    public static final String JDX_NULLABLE_STRING =  "jdx.nullable";
    
    public static final String JDX_MAX_DDLNAME_LENGTH = "jdx.max_ddlname_len";      
    
    public static final String JDX_PKEY_WITH_CREATE_TABLE = "jdx.pkey_with_create_table";   

    public static final String JDX_OBJECT_KEY      = "jdxObject";
    
    public static final String JDX_USER_KEY        = "user";
    public static final String JDXDEFAULT_USER     = "GUEST";

    public static final String JDX_PASSWORD_KEY        = "password";
    public static final String JDXDEFAULT_PASSWORD     = "";

    public static final String JDX_ORMFILE_KEY         = "JDX_ORMFile";

    public static final String JDX_SCHEMA_KEY         = "schema";
    
    /**
     * The default GENERIC equals JDX_DB_GENERIC_STR, so getDBType turns it into code 100.
     */
    public static final String JDX_DBTYPE_KEY          = "JDX_DBTYPE"; 
    public static final String JDXDEFAULT_DBTYPE       = "GENERIC";
    
    public static final String JDX_PURPOSE_KEY         = "JDX_PURPOSE";
    public static final String JDXDEFAULT_PURPOSE      = "REGULAR";
    public static final String JDX_PURPOSE_SCHEMA_GEN  = "SCHEMA_GEN";
    public static final String JDX_PURPOSE_REVERSE_ENGG = "REV_ENGG";
    public static final String JDX_PURPOSE_USERSCHEMA_GEN_ONLY = "USERSCHEMA_GEN_ONLY";

    /**
     * Each on/off option below is a triple of plain strings: property key, default value NO, and
     * the YES value that enables it.
     */
    public static final String JDX_FINE_CONN_POOLING_KEY    = "JDX_FINE_CONN_POOLING";
    public static final String JDXDEFAULT_FINE_CONN_POOLING = "NO";
    public static final String JDX_DO_FINE_CONN_POOLING     = "YES";
    
    public static final String JDX_IGNORE_TX_CALLS_KEY    = "JDX_IGNORE_TX_CALLS";
    public static final String JDXDEFAULT_IGNORE_TX_CALLS = "NO";
    public static final String JDX_DO_IGNORE_TX_CALLS     = "YES";

    public static final String JDX_USE_EXTERNAL_TX_MANAGER_KEY    = "JDX_USE_EXTERNAL_TX_MANAGER";
    public static final String JDXDEFAULT_USE_EXTERNAL_TX_MANAGER = "NO";
    public static final String JDX_USE_EXTERNAL_TX_MANAGER        = "YES";
    
    public static final String JDX_USE_JNDI_DATASOURCE_KEY    = "JDX_USE_JNDI_DATASOURCE";
    public static final String JDXDEFAULT_USE_JNDI_DATASOURCE = "NO";
    public static final String JDX_USE_JNDI_DATASOURCE        = "YES";

    public static final String JDX_MAX_STATEMENT_LEN_KEY      = "JDX_MAX_STATEMENT_LEN";
    
    public static final String JDX_FREE_CONNECTION_THRESHOLD_KEY = "JDX_FREE_CONNECTION_THRESHOLD";
    public static final String JDX_DONT_CHECK_TABLE_EXISTENCE_KEY = "JDX_DONT_CHECK_TABLE_EXISTENCE";
 
    public static final String JDX_DEBUG_LEVEL_KEY     = "DEBUG_LEVEL";
    public static final int JDXDEFAULT_DEBUG_LEVEL     = 5;
    public static final String JDX_LOGFILE_KEY         = "JDX_LOGFILE";
    /**
     * Resolved to a full path under the config directory by getJDXErrorLogFileName.
     */
    public static final String JDX_ERROR_LOG_FILE      = "jdxerror.log";

    public static final String JDX_DATABASE_VERSION_KEY  = "DATABASE_VERSION";
    public static final int JDX_DEFAULT_DATABASE_VERSION = 1;

    public static final String JDX_META_IN_TABLES_KEY  = "jdxMetaTabular";

    public static final String JDX_CONFIG_DIRECTORY_KEY  = "JDX_CONFIG";
    
    /**
     * Names the same class whose instance the static initializer creates; its public fields back
     * every Field returned by the type lookups, and fieldInt is one of them.
     */
    public static final String JDX_UTIL_DUMMY_CLASS       = "com.zaltavo.jdx.JDXUtilDummy";
    public static final String JDX_UTIL_DUMMY_PRIMARY_KEY = "fieldInt";
    public static final String JDX_UTIL_DUMMY_TABLE       = "JDXUtilDummyTable";
    public static final String JDX_UTIL_GENERIC_HASH_COLLECTION = "JDXGenericHashtable";
    
    /**
     * Looked up by loadLicenseInfo under <JX_HOME>/config, or as a bare name when JX_HOME is
     * unset.
     */
    public static final String JDX_LICENSE_FILE              = "jdx.lic";
    /**
     * Read by checkUser, which uses only the first line of this file as the encoded licensed user
     * name.
     */
    public static final String JDX_USER_LICENSE_FILE         = "jdxMetadata_usr.jdx";
    public static final String JDX_EVALUATOR_KEY             = "JDXEvaluator";
    public static final String JDX_SITE_LICENSE_KEY1         = "JDXSite";
    /**
     * XOR keys that checkUser passes to encryptStr; the two site license key parts, concatenated,
     * are the value a decoded name is compared with for a site license.
     */
    public static final char  JDX_USERNAME_ENCRYPTION_CHAR1  = 'J'; 
    public static final String JDX_SITE_LICENSE_KEY2         = "Licensee";
    public static final char  JDX_USERNAME_ENCRYPTION_CHAR2  = 'D'; 
    
    public static final String JDX_ORDER_BY_KEY            = "ORDER BY";
    public static final String JDX_QUERYNAME_KEY             = "QName";
    public static final String JDX_PARAMVALUES_KEY           = "paramaVals";
    
    public static final String JDX_PREINSERT_METHOD_NAME  = "JDXPreInsert";
    public static final String JDX_PREUPDATE_METHOD_NAME  = "JDXPreUpdate";
    public static final String JDX_PREDELETE_METHOD_NAME  = "JDXPreDelete";
    public static final String JDX_POSTQUERY_METHOD_NAME  = "JDXPostQuery";
            
    /**
     * Method names searched by findGetterMethodGeneric2 and findSetterMethodGeneric2, with exact
     * parameter lists (String) and (String, Object).
     */
    public static final String JDX_GENERIC_GETTER_METHOD_NAME  = "getAttribValue";
    public static final String JDX_GENERIC_SETTER_METHOD_NAME  = "setAttribValue";
 
    public static final String JDX_VIRTUALCLASS_NAME         = "com.zaltavo.jdx.JDXVirtualClassImpl";
    public static String[] JDX_VIRTUAL_CLASS_INTERNAL_ATTRIBS = { "virtualClassName_", "virtualAttribValues_" };
    
    /**
     * objectType and stringType are Object.class and String.class taken from instances; the
     * generic getter and setter lookups use them as exact parameter types.
     */
    public static final Object genericObject   = new Object();
    public static final String genericString   = "genericString";
    public static final Class objectType       = genericObject.getClass();
    public static final Class stringType       = genericString.getClass();

    /**
     * Driver specific SQL type codes that getDefaultJavaType adds as case labels beside the
     * java.sql.Types values, so each one must differ from every other label in that switch or the
     * class will not compile.
     */
    public static final int JDX_SybaseDateTimeSQLType          = 11;

    public static final int JDX_DB2TimeSQLType                 = 10;
    public static final int JDX_DB2DateSQLType                 =  9;

    // The following two are used to map SQLServer's Unicode types to java.lang.String.
    public static final int JDX_SQLServerNtextSQLType          = -8;
    public static final int JDX_SQLServerNvarcharSQLType       = -9;
     
    // Pseudo SQL type mapped to a java.util.Vector field.
    public static final int FIELD_VECTOR  = 1001;

    // Pseudo SQL type mapped to a java.util.List field.
    public static final int FIELD_LIST    = 1002;

    /***********************************************************
     * Maximum/minimum values of selected database parameters.
     **********************************************************/
    public static final int JDX_MIN_SEQUENCE_INCREMENT     = 1;
    public static final int JDX_MAX_SEQUENCE_INCREMENT     = 1000;
    /*****************************************************************
     * Following is the list of data base types supported by JDX     *
     *****************************************************************/
    public static final String JDX_DB_GENERIC_STR    = "GENERIC";
    /**
     * Several names share one int code (the MSSQL, Sybase, Oracle, JBMS and POINTBASE groups), so
     * getDBType is many-to-one and a code cannot be turned back into the exact name that was
     * configured.
     */
    public static final int    JDX_DB_GENERIC        = 100;
    public static final String JDX_DB_MSACCESS_STR   = "MSACCESS";
    public static final int    JDX_DB_MSACCESS       = 1;
    public static final String JDX_DB_MSSQL_STR      = "MSSQL";
    // Treated the same as MSSQL.
    public static final String JDX_DB_MSSQL65_STR    = "MSSQL65";
    public static final String JDX_DB_MSSQL7_STR     = "MSSQL7";
    public static final String JDX_DB_MSSQL2000_STR  = "MSSQL2000";
    
    /**
     * MSSQL, MSSQL65, MSSQL7 and MSSQL2000 all map to this code in getDBType.
     */
    public static final int    JDX_DB_MSSQL65        = 2;
    public static final String JDX_DB_SYBASE10_STR   = "SYBASE10";
    public static final int    JDX_DB_SYBASE10       = 5;
    
    public static final String JDX_DB_SYBASE_STR     = "SYBASE";

    public static final String JDX_DB_SYBASE11_STR   = "SYBASE11";
    public static final String JDX_DB_SYBASE12_STR   = "SYBASE12";

    // SYBASE, SYBASE11 and SYBASE12 all map to this value
    public static final int    JDX_DB_SYBASE11   = 6;
    
    public static final String JDX_DB_ORACLE_STR     = "ORACLE";
    public static final String JDX_DB_ORACLE7_STR    = "ORACLE7";
    /**
     * ORACLE and ORACLE7 map here; ORACLE8, ORACLE9 and ORACLE10 map to JDX_DB_ORACLE8.
     */
    public static final int    JDX_DB_ORACLE7        = 9;
    public static final String JDX_DB_ORACLE8_STR    = "ORACLE8";
    public static final String JDX_DB_ORACLE9_STR    = "ORACLE9";
    public static final String JDX_DB_ORACLE10_STR   = "ORACLE10";
    public static final int    JDX_DB_ORACLE8        = 10;
    
    public static final String JDX_DB_IBMDB2_STR     = "IBMDB2";
    public static final int    JDX_DB_IBMDB2         = 11;
    
    public static final String JDX_DB_INTERBASE_STR  = "INTERBASE";
    public static final int    JDX_DB_INTERBASE      = 12;
    
    public static final String JDX_DB_HARMONIA_STR   = "HARMONIA";
    public static final int    JDX_DB_HARMONIA       = 13;

    // JBMS, CLOUDSCAPE and DERBY all map to JDX_DB_JBMS
    public static final String JDX_DB_JBMS_STR       = "JBMS";
    public static final String JDX_DB_CLOUDSCAPE_STR = "CLOUDSCAPE";
    public static final String JDX_DB_DERBY_STR      = "DERBY";
    public static final int    JDX_DB_JBMS           = 14;

    public static final String JDX_DB_INGRES_STR     = "INGRES";
    public static final int    JDX_DB_INGRES         = 15;

    public static final String JDX_DB_INFORMIX_STR   = "INFORMIX";
    public static final int    JDX_DB_INFORMIX       = 16;

    /**
     * DATABAHN has no code of its own; getDBType maps it to JDX_DB_POINTBASE.
     */
    public static final String JDX_DB_DATABAHN_STR   = "DATABAHN";
    public static final String JDX_DB_POINTBASE_STR  = "POINTBASE";
    public static final int    JDX_DB_POINTBASE      = 17;

    public static final String JDX_DB_JDATASTORE_STR = "JDATASTORE";
    public static final int    JDX_DB_JDATASTORE     = 18;

    public static final String JDX_DB_MYSQL_STR      = "MYSQL";
    public static final int    JDX_DB_MYSQL          = 19;

    public static final String JDX_DB_HSQLDB_STR     = "HSQLDB";
    public static final int    JDX_DB_HSQLDB         = 20;       
    
    public static final String JDX_DB_POSTGRES_STR   = "POSTGRES";
    public static final int    JDX_DB_POSTGRES       = 21;
    
    public static final String JDX_DB_DAFFODILDB_STR = "DAFFODILDB";
    public static final int    JDX_DB_DAFFODILDB     = 22;
    
    public static final String JDX_DB_SQLITE_STR     = "SQLITE";
    public static final int    JDX_DB_SQLITE         = 23;
    
    public static final int MAX_ORACLE_PRECISION   = 38;
    /**
     * Default limit used by the one-argument getNormalizedDDLName.
     */
    public static final int MAX_DDLNAME_LENGTH     = 63;
    public static final int MAX_DDLNAME_LENGTH_ORACLE= 30;
    
    // -------------------------------
    // Metadata table names
    // -------------------------------    
    public static final String JDXMETADATA_TABLE_KEY   = "jdxMetadata";
    public static final String JDXCLASS_TABLE_KEY      = "jdxClass";
    public static final String JDXCOLLECTIONCLASS_TABLE_KEY = "jdxCollection";
    public static final String JDXPRIMARYKEY_TABLE_KEY = "jdxPrimaryKey";
    public static final String JDXREFERENCEKEY_TABLE_KEY= "jdxReferenceKey";
    public static final String JDXCOLLECTION_REFERENCEKEY_TABLE_KEY = "jdxCollectionReferenceKey";
    public static final String JDXCOMPLEX_TABLE_KEY    = "jdxComplex";
    public static final String JDXSEQUENCE_TABLE_KEY   = "jdxSequence";
    public static final String JDXTESTCONNECTION_TABLE_KEY= "JDXTestConnection";
    
    public static final String JDX_DISCRIMINATING_COLUMN_NAME_KEY = "jdxClassName";
    public static final String JDX_DISCRIMINATING_COLUMN_TYPE = "VARCHAR(80)"; 

    // ----------------------- Java type int codes ------------------
    
    public static final short JDXJavaTypeChar         =   0;
    /**
     * Codes returned by getJDXJavaType and getJDXJavaPrimitiveType; in getJDXJavaPrimitiveType a
     * wrapper class gets the same code as its primitive.
     */
    public static final short JDXJavaTypeString       =   1;
    public static final short JDXJavaTypeBoolean      =   2;
    public static final short JDXJavaTypeByte         =   3;
    public static final short JDXJavaTypeShort        =   4;
    public static final short JDXJavaTypeInt          =   5;
    public static final short JDXJavaTypeLong         =   6;
    public static final short JDXJavaTypeFloat        =   7;
    public static final short JDXJavaTypeDouble       =   8;
 
    public static final short JDXJavaTypeBigNum       =   9; // java.lang.Bignum
    public static final short JDXJavaTypeBigInteger   =  10; // java.math.BigInteger
    public static final short JDXJavaTypeBigDecimal   =  11; // java.math.BigDecimal

    public static final short JDXJavaTypeDate         =  12; // java.util.Date
    public static final short JDXJavaTypeSQLDate      =  13; // java.sql.Date
    public static final short JDXJavaTypeSQLTime      =  14; // java.sql.Time
    public static final short JDXJavaTypeSQLTimestamp =  15; // java.sql.Timestamp

    public static final short JDXJavaTypeByteArray    =  16; // Arrays of primitive types.
    public static final short JDXJavaTypeArray        =  17; // Other arrays.

    public static final short JDXJavaTypeVector       =  18; // java.util.Vector
    public static final short JDXJavaTypeHashtable    =  19; // java.util.Hashtable
    public static final short JDXJavaTypeIterator     =  20; // java.util.Iterator
    public static final short JDXJavaTypeArrayList    =  21; // java.util.ArrayList
    public static final short JDXJavaTypeList         =  22; // java.util.List

    /**
     * Start value and fallback of both type code methods, returned for any class neither
     * recognises.
     */
    public static final short JDXJavaTypeComplex      = 99;  
    
    /**
     * licKey and appId are passed to the license manager's init only when loadLicenseInfo first
     * creates it, so they must be set before the first license check; later changes do not reach a
     * manager that is already loaded.
     */
    public static String getLicKey() {
		return licKey;
	}

	public static void setLicKey(String licKey) {
		JDXUtil.licKey = licKey;
	}

	public static String getAppId() {
		return appId;
	}

	public static void setAppId(String appId) {
		JDXUtil.appId = appId;
	}

	/**
	 * Expiry check based on the fixed expDt constant rather than the license manager: once the
	 * current time passes expDt it logs a notice and exits the JVM with status 0, otherwise it
	 * warns when fewer than warningDays days remain.
	 */
	public static final void check_lic_expired_old() {
        long timeNow = System.currentTimeMillis();
    
        boolean licExpired = (timeNow > expDt);
        if (licExpired) {
            JXUtilities.log("**");
            JXUtilities.log("** Your license for JDX has expired ! Sorry, you cannot continue to use it.");
            JXUtilities.log("** Please contact " + companyName);
            
            System.exit(0);
        }
    
        // Integer division rounds down and +1 counts the current partial day; e.g. 1.5 days left
        // is 129600000 ms, 129600000 / 86400000 = 1, plus 1 gives 2 days.
        long remainingDays = (expDt-timeNow)/oneDayMS + 1;
        
        if (remainingDays < warningDays) {
            JXUtilities.log("**");
            JXUtilities.log("** WARNING: Your license for JDX will expire in " + remainingDays +" days. ");
            JXUtilities.log("**");
        }
    
        return;
    }

    /**
     * Delegates to the license manager for the current JDX_VERSIONID; any failure ends the process
     * inside verifyJDXRunTimeLic.
     */
    public static final void check_lic_expired() {
        verifyJDXRunTimeLic(JDX_VERSIONID);
    }

    // ---------------------------------------------- 
    // Return the JDX temporary directory under JX_HOME,
    // or null if JX_HOME is not set.
    // ------------------------------------------
 
    public static final String getJDXTempDirName() {
        // JX_HOME is read as a Java system property (e.g. -DJX_HOME=... on the command line), not
        // from the process environment.
        String JXHome = System.getProperty("JX_HOME");
        String dirName = null;
        
        if (JXHome != null) {
            // Appends JXUtilities.JDX_TEMP_DIR under JX_HOME with the platform separator; nothing
            // here creates the directory.
            dirName =  JXHome + System.getProperty("file.separator") + JXUtilities.JDX_TEMP_DIR;
        }
        return dirName;
    }

    /**
     * With no JX_HOME the name is returned unchanged, so it resolves against the working
     * directory.
     */
    public static final String getJDXTempFileName(String fileName) {
        String dirName = getJDXTempDirName();
        
        if (dirName != null)  {
            fileName = dirName + System.getProperty("file.separator") + fileName;
        }
        
        return fileName;
    }

    // ----------------------------- Verify or load license file ----------------------------
    
    
    private static JDXLicMgr licManager = null;
    private static String userName = null;
    private static String licKey = null;
    private static String appId = null;
    
    /**
     * Reads the JVM's user.name property, which checkUser compares with the licensed name and
     * loadLicenseInfo stores for the verify calls.
     */
    public static final String getJDXUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Builds <JX_HOME>/config/<fileName> with the platform separator, e.g. JX_HOME=/opt/jx and
     * jdx.lic give /opt/jx/config/jdx.lic on a Unix-style system; without JX_HOME the bare name is
     * returned.
     */
    public static final String getConfigDirFileName(String fileName) {
        String fullPath = fileName;
        String JXHome = System.getProperty("JX_HOME");
        
        if (JXHome != null) {
            String directory = JXHome + System.getProperty("file.separator") + "config"; 
            fullPath= directory + System.getProperty("file.separator") + fileName;
        }
        
        return fullPath;
    }
    
    public static final String getJDXErrorLogFileName() {
        return getConfigDirFileName(JDXUtil.JDX_ERROR_LOG_FILE);
    }

    public static final void loadLicenseInfo() throws Exception {
    	// The non-null check makes every call after a created manager return at once, so the
    	// verify methods can call this each time without loading the license again.
    	if (licManager != null) {
            return;
        }

        // userName is refreshed on each load attempt made before the manager exists, and is what
        // each verify method passes on.
        userName = getJDXUserName();
        String licFileName = getConfigDirFileName(JDX_LICENSE_FILE);
        try {
            // The new manager is stored in licManager before init runs; init receives whatever
            // licKey and appId were set earlier, possibly null.
            licManager = new DCD(licFileName, 5);
            licManager.init(getLicKey(), getAppId());
        } catch (Exception ex) {
            // On failure the log names where the license file was expected, depending on whether
            // JX_HOME is set, and the original exception is rethrown so each caller chooses
            // between exiting and propagating.
            JXUtilities.log(new Date().toString() + ":");
            JXUtilities.printRegularException(ex);
            JXUtilities.log("*************************************************");
            // JX_HOME is read again here; directory stays null when it is unset, and only the
            // JX_HOME branch below prints it.
            String JXHome = System.getProperty("JX_HOME");
            String directory = null;
            if (JXHome != null) {
                directory = JXHome + System.getProperty("file.separator") + "config"; 
            }
            
            if (JXHome != null) {
                JXUtilities.log("Please make sure that a valid license file " + JDX_LICENSE_FILE + 
                            " is located");
                JXUtilities.log("in the configuration directory " + directory);
            }
            else {
                JXUtilities.log("Please make sure that a valid license file " + JDX_LICENSE_FILE + 
                            " is located");
                JXUtilities.log("in the current directory " + System.getProperty("user.dir") + " or in the classpath.");
                JXUtilities.log("Otherwise, set the JX_HOME property on the command line");
                JXUtilities.log("when starting the program and make sure that a valid ");
                JXUtilities.log("license file is located in the directory <JX_HOME>" + 
                        System.getProperty("file.separator") + "config");
            }
            JXUtilities.log(" ");
            printGenericLicenseViolationMsg();
            JXUtilities.log("*************************************************");
            
            throw ex;
        }
    }
    
    /**
     * Printed after every license failure in this class, both when loading fails and in the verify
     * methods that exit.
     */
    public static void printGenericLicenseViolationMsg() {
        JXUtilities.log(" ");
        JXUtilities.log("Make sure that JX_HOME environment variable is set properly.");
        JXUtilities.log("If you don't have a valid license to use JDX,");
        JXUtilities.log("please contact Acme Data Works. at http://www.acmedata.example");
    }
    
    /**
     * Loads the license if needed, then verifies the runtime license for the given version; any
     * exception, from loading or from verification, is printed and the JVM exits with status 0, so
     * the caller never sees a failure.
     */
    public static void verifyJDXRunTimeLic(String jdxVersionId) {
        try {
        	loadLicenseInfo();
            licManager.verifyJDXRunTimeLic(userName, jdxVersionId);
        } catch(Exception e) {
            JXUtilities.printRegularException(e);
            printGenericLicenseViolationMsg();
            System.exit(0);
        }                
    }    
    
    /**
     * Same pattern as verifyJDXRunTimeLic for the basic tools license: any failure prints the
     * message and exits the JVM.
     */
    public static void verifyJDXBasicToolsLic(String jdxVersionId) {
        try {
        	loadLicenseInfo();
            licManager.verifyJDXBasicToolsLic(userName, jdxVersionId);
        } catch(Exception e) {
            JXUtilities.printRegularException(e);
            printGenericLicenseViolationMsg();
            System.exit(0);
        }                
    }    
    
    /**
     * Same pattern as verifyJDXRunTimeLic for the server license: any failure prints the message
     * and exits the JVM.
     */
    public static void verifyJDXServerLic(String jdxVersionId) {
        try {
        	loadLicenseInfo();
            licManager.verifyJDXServerLic(userName, jdxVersionId);
        } catch(Exception e) {
            JXUtilities.printRegularException(e);
            printGenericLicenseViolationMsg();
            System.exit(0);
        }                
    }    
    
    /**
     * Unlike the other verify methods, a failure here reaches the caller as the original exception
     * instead of ending the process, and nothing is printed here.
     */
    public static void verifyJDXStudioLic(String jdxVersionId) throws Exception {
        try {
        	loadLicenseInfo();
            licManager.verifyJDXStudioLic(userName, jdxVersionId);
        } catch(Exception e) {
            throw e;
        }                
    }    

    /**
     * These getters read licManager directly, so calling one before loadLicenseInfo or a verify
     * method has created the manager throws NullPointerException.
     */
    public static int getRunTimeNumClassesAllowed() {
        return licManager.getRunTimeNumClassesAllowed();
    }

    public static int getBasicToolsNumClassesAllowed() {
        return licManager.getBasicToolsNumClassesAllowed();
    }

    public static int getServerNumClassesAllowed() {
        return licManager.getServerNumClassesAllowed();
    }

    public static int getStudioNumClassesAllowed() {
        return licManager.getStudioNumClassesAllowed();
    }
    
    public static String getLicensedUserName() {
        return licManager.getLicensedUserName();
    }

    /**
     * Read by checkLicenseRestrictions, whose checks apply only when this returns true.
     */
    public static boolean isLiteVersion() {
        return licManager.isLiteVersion();
    }

    // ---------------------------------------------- 
    // Miscellaneous JDX utility public functions
    // ------------------------------------------

    public static final void errorLog(String line1, String line2, String line3) {
        // line1 is always logged after a blank line and an ERROR banner; line2 and line3 are
        // optional and skipped when null.
        JXUtilities.log(" ");
        JXUtilities.log("**** ERROR **** ");
        JXUtilities.log(line1);
        if (line2 != null) {
            JXUtilities.log(line2);
        }
        if (line3 != null) {
            JXUtilities.log(line3);
        }
    }

    /**
     * Logs like errorLog and then ends the JVM with status 0, so it never returns; checkUser and
     * checkLicenseRestrictions rely on this to stop at the first failed step.
     */
    public static final void errorExit(String line1, String line2, String line3) {
        errorLog(line1, line2, line3);
        JXUtilities.log("**** Exiting ****");
        System.exit(0);
    }
                 
    /**
     * Logs the prompt, then returns the next line without its terminator, or null at end of
     * stream.
     */
    public static final String getResponse(BufferedReader dataIn, String msg) throws Exception {
        JXUtilities.log (msg);
        return dataIn.readLine();
    }
                 
    public static final void checkResponse(BufferedReader dataIn, String msg, 
                String responseRequired) throws Exception {
        // Continues only when the reply equals responseRequired ignoring case; any other reply,
        // including end of input (null), exits the JVM. For example a required "y" accepts "Y" but
        // rejects "yes".
        String response = getResponse(dataIn, msg);
        if (response != null && response.equalsIgnoreCase(responseRequired)) {
            return;
        }
        else {
            JXUtilities.log("** Exiting due to user response !");
            System.exit(0);
        }
    }
    
    public static final void checkClassLimitOld(int numClasses) {
    }
    
    public static final void checkClassLimit(int numClasses) throws JDXException {
        // maxAllowed comes from the loaded license, with -1 meaning no limit; with a limit of 10,
        // numClasses 10 passes, while 11 logs the error and throws JDXException.
        int maxAllowed = getRunTimeNumClassesAllowed();
        
        if (maxAllowed != -1 && numClasses > maxAllowed) {             
            String line1 = "This license of JDX software has reached the limit of maximum number of classes (" + maxAllowed + ")."; 
            String line2 = "Please contact Acme Data to purchase a version of JDX that allows unlimited number of classes";
            errorLog(line1, line2, null);
            throw new JDXException(line1+line2);
        }        
    }

    /**
     * Class literals kept as constants for the identity and assignability tests in
     * checkLicenseRestrictions.
     */
    public final static Class<JoinCollectionClassInfo> JDX_JoinCollectionClassInfo = JoinCollectionClassInfo.class; 
    public final static Class<JDX_JSONObject> JDX_JSONObject_Class = JDX_JSONObject.class;
    
    public final static String JDX_JSONObject_ClassName = JDX_JSONObject_Class.getName();
    
    public static final void checkLicenseRestrictions(ClassInfo aClass) throws JDXException {
    	// The lite version does not allow many-to-many mapping, which is signified by the use 
    	// of JOIN_COLLECTION_CLASS.
        if (!isLiteVersion()) { 
        	return;
        }
        // Compares exact runtime classes, so only a JoinCollectionClassInfo itself triggers this,
        // not a subclass of it.
        if (aClass.getClass() == JDX_JoinCollectionClassInfo) {
        	String line1 = "This license of JDX software does not allow JOIN_COLLECTION_CLASS used for many-to-many mapping. ";
        	String line2 = "You are trying to define JOIN_COLLECTION_CLASS with name " + aClass.getName() + ". ";
        	String line3 = "Please contact Acme Data to purchase a license of JDX that allows many-to-many mapping. ";
        	errorExit(line1, line2, line3);
        }
        // The lite version does not allow the mapping of JDX_JSONObject and any subclasses.
        Class packageAwareClass = aClass.getJavaClass();
        // isAssignableFrom is true for JDX_JSONObject itself and for every subclass of it; because
        // errorExit ends the process, at most one of the two messages is ever printed.
        if (JDX_JSONObject_Class.isAssignableFrom(packageAwareClass)) {
        	String line1 = "This license of JDX software does not allow mapping for any subclass of " + 
        	                JDX_JSONObject_ClassName + ". ";
        	String line2 = "Class " + packageAwareClass.getName() + " is a subclass of " + 
        	                JDX_JSONObject_ClassName + ". ";
        	String line3 = "Please contact Acme Data to purchase a license of JDX that allows mapping for subclasses of " +
        			        JDX_JSONObject_ClassName + ". ";
        	errorExit(line1, line2, line3);        	
        }
    }
    

    // ------------------------------------------------------- 
    // Check if the installation matches with the licensed user
    // -------------------------------------------------------
    
    // A very simple-minded encryption mechanism
    public static final String encryptStr(String str, char prime) {
        // XOR with the same char is its own inverse, so encryptStr(encryptStr(s, c), c) returns s,
        // and the output always has the same length as the input.
        char[] strcs = str.toCharArray();
        for (int i = 0; i < strcs.length; i++) {
            strcs[i] ^= prime;
        }
        return new String(strcs);
    }

    public static final void checkUser() {
        // Each failed step calls errorExit, which ends the JVM, so later steps never run with a
        // missing file or a null storedUser; codes 101, 102 and 103 tell a missing file, an
        // unreadable file and an empty first line apart.
        String currentUser = getJDXUserName();
        String userFileName = getConfigDirFileName(JDX_USER_LICENSE_FILE);
        File file = new File(userFileName);
        
        if (!file.exists()) {
            errorExit("An invalid installation of JDX software is detected (code 101).",
                    "Please (re-)install the software from the distribution media or", " contact " + companyName);
        }
        
        String storedUser = null;
        try {
            // Only the first line of the user file is read; any further lines are ignored.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            storedUser = reader.readLine();
            reader.close();
        } catch (Exception ex) {
            errorExit("An invalid installation of JDX software is detected (code 102).",
                    "Please (re-)install the software from the distribution media or", " contact " + companyName);
        }
        
        if (storedUser == null || storedUser.length() == 0) {
            errorExit("An invalid installation of JDX software is detected (code 103).",
                    "Please (re-)install the software from the distribution media or", " contact " + companyName);
        }
        
        // Both XOR passes are applied char by char; because XOR is commutative, the order of the
        // two keys does not change the result.
        String licensedUser = encryptStr(encryptStr(storedUser, JDX_USERNAME_ENCRYPTION_CHAR2), JDX_USERNAME_ENCRYPTION_CHAR1);
        // A site license is valid for any user
        if (licensedUser.equals(JDX_SITE_LICENSE_KEY1 + JDX_SITE_LICENSE_KEY2)) {
            return;
        }
        
        // Otherwise the decoded name must equal the JVM's user.name exactly, case included.
        if (!licensedUser.equals(currentUser)) {
            errorExit("This installation of JDX software is not licensed to the current user " + currentUser + ".",
                    "Please login as the original licensee to use JDX software or", " contact " + companyName);
        }
    }

    // ---------------------------------------------- 
    // Return the int code of a DB type name 
    // ------------------------------------------
    // Note, dbType is case-insensitive.
    public static final int getDBType(String dbType) throws Exception {

        // Tests run in order and ignore case, e.g. "oracle9" returns JDX_DB_ORACLE8 (10) and
        // "derby" returns JDX_DB_JBMS (14); a null dbType throws NullPointerException at this
        // first equalsIgnoreCase call.
        if (dbType.equalsIgnoreCase(JDX_DB_MSACCESS_STR)) {
            return JDX_DB_MSACCESS;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_MSSQL_STR)  ||
                 dbType.equalsIgnoreCase(JDX_DB_MSSQL65_STR)||
                 dbType.equalsIgnoreCase(JDX_DB_MSSQL7_STR) ||
                 dbType.equalsIgnoreCase(JDX_DB_MSSQL2000_STR) ) {
			return JDX_DB_MSSQL65;
        }
        
        
        else if (dbType.equalsIgnoreCase(JDX_DB_SYBASE10_STR)) {
            return JDX_DB_SYBASE10;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_SYBASE_STR)) {
            return JDX_DB_SYBASE11;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_SYBASE11_STR)) {
            return JDX_DB_SYBASE11;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_SYBASE12_STR)) {
            return JDX_DB_SYBASE11;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_ORACLE_STR) ||
                 dbType.equalsIgnoreCase(JDX_DB_ORACLE7_STR) || 
                 dbType.equalsIgnoreCase(JDX_DB_ORACLE7_STR)) {
            return JDX_DB_ORACLE7;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_ORACLE8_STR)  || 
        		 dbType.equalsIgnoreCase(JDX_DB_ORACLE9_STR)  || 
        		 dbType.equalsIgnoreCase(JDX_DB_ORACLE10_STR))  {
            return JDX_DB_ORACLE8;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_IBMDB2_STR)) { 
            return JDX_DB_IBMDB2;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_INTERBASE_STR)) {
            return JDX_DB_INTERBASE;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_HARMONIA_STR)) {
            return JDX_DB_HARMONIA;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_JBMS_STR)) {
            return JDX_DB_JBMS;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_CLOUDSCAPE_STR)) {
            return JDX_DB_JBMS;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_DERBY_STR)) {
            return JDX_DB_JBMS;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_INGRES_STR)) {
            return JDX_DB_INGRES;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_INFORMIX_STR)) {
            return JDX_DB_INFORMIX;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_DATABAHN_STR)) {
            return JDX_DB_POINTBASE;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_POINTBASE_STR)) {
            return JDX_DB_POINTBASE;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_JDATASTORE_STR)) {
            return JDX_DB_JDATASTORE;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_MYSQL_STR)) {      
            return JDX_DB_MYSQL;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_HSQLDB_STR)) {
            return JDX_DB_HSQLDB;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_POSTGRES_STR)) {
            return JDX_DB_POSTGRES;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_DAFFODILDB_STR)) {
            return JDX_DB_DAFFODILDB;
        }
        else if (dbType.equalsIgnoreCase(JDX_DB_SQLITE_STR)) {
            return JDX_DB_SQLITE;
        }
        
        else if (dbType.equalsIgnoreCase(JDX_DB_GENERIC_STR)) {
            return JDX_DB_GENERIC;
        }
        else {        
            // An unrecognised name is a hard error rather than a silent fallback to GENERIC; the
            // message points the user at the JDX_DBTYPE property.
            throw new Exception("Error: Unknown database type for JDX " +
                dbType + ". Please check the spelling of " +
                JDX_DBTYPE_KEY + " or try " + JDX_DB_GENERIC_STR + " ");
        }
    }

    /**
     * Column type for serialized or binary data. A non-null jdx.binary property always wins;
     * otherwise the per-database table applies, e.g. MYSQL gives LONGBLOB, and any code without
     * its own case, JDX_DB_GENERIC included, gives LONG VARBINARY.
     */
    private static final String getBinarySQLType(int dbType, Properties props) {
        // Note that props may be null
        String t = (props != null) ?  props.getProperty(JDX_TYPE_BINARY, null) : null;    
        if (t != null) {
            return t;
        }
        
        switch (dbType) {
            case JDX_DB_ORACLE7:
            case JDX_DB_ORACLE8:     t =  "LONG RAW"; break;

            case JDX_DB_SYBASE10:    
            case JDX_DB_SYBASE11:
            case JDX_DB_MSSQL65:     t =   "IMAGE"; break;
            case JDX_DB_MSACCESS:    t =   "LONGBINARY"; break;
            case JDX_DB_IBMDB2:      t =   "BLOB(4K)"; break;
            case JDX_DB_INTERBASE:   t =   "BLOB"; break;
            case JDX_DB_HARMONIA:    t =   "LONG VARBINARY"; break;
            case JDX_DB_JBMS:        t =   "BIT VARYING(128000)"; break;
            case JDX_DB_INGRES:      t =   "LONG BYTE"; break;
            case JDX_DB_INFORMIX:    t =   "BYTE"; break;
            case JDX_DB_POINTBASE:   t =   "BLOB(4K)"; break;
            case JDX_DB_JDATASTORE:  t =   "INPUTSTREAM"; break;
            case JDX_DB_MYSQL:       t =   "LONGBLOB"; break;
            case JDX_DB_HSQLDB:      t =   "LONGVARBINARY"; break;
            case JDX_DB_POSTGRES:    t =   "bytea"; break;
            case JDX_DB_DAFFODILDB:  t =   "LONG VARBINARY"; break;
            case JDX_DB_SQLITE:      t =   "BLOB"; break;
            default: t =   "LONG VARBINARY";   break;    
        }
        
        return t;        
    }

    // --------------------------------------------------
    // Functions that supply "default" mapping information
    // --------------------------------------------------

    public static final String getDefaultSQLType(Class javaType, int dbType, Properties dbTypeProperties) 
            throws Exception {
        // Order matters: arrays and types rejected by isPrimitivePrime get the binary type first,
        // then a property keyed by the Java class name is tried, then the built-in table, and an
        // accepted type with no branch throws.
        String t = null;
        // jn comes from Class.getName(), so primitives appear as "int", "boolean" and so on, and
        // every test below matches ignoring case.
        String jn = javaType.getName();
        
        // Any array, whatever its component type, gets the binary column type, since both branches
        // return getBinarySQLType.
        if (javaType.isArray()) {
            if (JXUtilities.isPrimitivePrime(javaType.getComponentType())) {
                  return  getBinarySQLType(dbType, dbTypeProperties);
            }
            else { // For an array of any other type, serialize it.
                return getBinarySQLType(dbType, dbTypeProperties);
            }
        }
        
        // This runs before the properties lookup, so a property keyed by the class name of a
        // rejected type is never consulted for it.
        if (!JXUtilities.isPrimitivePrime(javaType)) {
            return  getBinarySQLType(dbType, dbTypeProperties); // Serialize the object
        }
        // For an accepted type, a property named after the Java class (e.g. key
        // "java.lang.String") overrides the built-in table for this database.
        t =  (dbTypeProperties != null) ? dbTypeProperties.getProperty(jn, null) : null;
        if (t != null) {
            return t;
        }

        // -----------------------  java.lang.String ------------------------- 
        if (jn.equalsIgnoreCase("java.lang.String")) {
            // String becomes VARCHAR(255) unless the database is JDATASTORE or SQLITE.
            switch (dbType) {
                case JDX_DB_JDATASTORE: t = "VARCHAR"; break;
                case JDX_DB_SQLITE:     t = "TEXT"; break;
                default:                t = "VARCHAR(255)"; break;
            }
            return t;
        }

        // ------- java.sql.Date or java.util.Date ---------------------------- 
        else if (jn.equalsIgnoreCase("java.sql.Date") || jn.equalsIgnoreCase("java.util.Date")) {
            // SQLITE gets INTEGER for dates here, and likewise for Time and Timestamp below.
            switch (dbType) {
                case JDX_DB_SYBASE10:
                case JDX_DB_SYBASE11:
                case JDX_DB_MSSQL65: t = "DATETIME"; break;
                case JDX_DB_SQLITE:  t = "INTEGER"; break;
                default:             t = "DATE"; break;
            }
            return t;
        }

        // ----- java.sql.Time -----------------------------------------
        else if (jn.equalsIgnoreCase("java.sql.Time")) {
            switch (dbType) {
                case JDX_DB_SYBASE10:
                case JDX_DB_SYBASE11:
                case JDX_DB_MSSQL65:
                case JDX_DB_INFORMIX: t = "DATETIME"; break;

                case JDX_DB_ORACLE7:
                case JDX_DB_ORACLE8:
                case JDX_DB_INGRES:   t = "DATE"; break;

                case JDX_DB_SQLITE:   t = "INTEGER"; break;
                default:              t = "TIME"; break;
            }
            return t;
        }

        // ------------ java.sql.Timestamp ----------------------------- 
        else if (jn.equalsIgnoreCase("java.sql.Timestamp")) {
            // MSACCESS gets TIME, and codes not listed, such as the Sybase and MSSQL ones, fall
            // through to DATETIME.
            switch (dbType) {
                case JDX_DB_MSACCESS: t = "TIME"; break;

                case JDX_DB_ORACLE7:
                case JDX_DB_ORACLE8:
                case JDX_DB_INGRES:   t = "DATE"; break;

                case JDX_DB_IBMDB2:
                case JDX_DB_POINTBASE:
                case JDX_DB_GENERIC:
                case JDX_DB_INTERBASE:
                case JDX_DB_JDATASTORE:
                case JDX_DB_MYSQL:
                case JDX_DB_HSQLDB:
                case JDX_DB_POSTGRES:
                case JDX_DB_DAFFODILDB: t = "TIMESTAMP"; break;

                case JDX_DB_SQLITE:   t = "INTEGER"; break;
                default:              t = "DATETIME"; break;
            }
            return t;
        }

        // ---- java.lang.Bignum --------------------------------------        
        else if (jn.equalsIgnoreCase("java.lang.Bignum")) {
            t = "NUMERIC";
            return t;
        }

        // ---------------------------  java.math.BigInteger  ------------------------------ 
        else if (jn.equalsIgnoreCase("java.math.BigInteger")) {
            // BigInteger defaults to INT; only the five listed databases get BIGINT.
            switch (dbType) {
                case JDX_DB_JDATASTORE:
                case JDX_DB_MYSQL:
                case JDX_DB_HSQLDB:
                case JDX_DB_POSTGRES:
                case JDX_DB_DAFFODILDB: t = "BIGINT"; break;
                default:                t = "INT"; break;
            }
            return t;
        }

        // ---------------------------  java.math.BigDecimal  ------------------------------ 
        else if (jn.equalsIgnoreCase("java.math.BigDecimal")) {
            // The default NUMERIC(28,10) allows 28 digits in total, 10 of them after the decimal
            // point.
            switch (dbType) {
                case JDX_DB_MSACCESS: t = "NUMBER"; break;
                case JDX_DB_SQLITE:   t = "REAL"; break;
                default:              t = "NUMERIC(28,10)"; break;
            }
            return t;
        }

        // -------------- char or java.lang.Character -------------------------------------------------- 
        else if (jn.equalsIgnoreCase("char") || jn.equalsIgnoreCase("java.lang.Character")) {
            t = "CHAR(1)";
            return t;
        }

        // ---------------------------------- boolean or java.lang.Boolean --------------------------------------------
        else if (jn.equalsIgnoreCase("boolean") || jn.equalsIgnoreCase("java.lang.Boolean")) {
            // Databases without a BOOLEAN branch store the value as SMALLINT, INTEGER or BIT
            // depending on the code.
            switch (dbType) {
                case JDX_DB_ORACLE7:
                case JDX_DB_ORACLE8:
                case JDX_DB_INTERBASE:
                case JDX_DB_IBMDB2:
                case JDX_DB_POINTBASE:
                case JDX_DB_INGRES:
                case JDX_DB_INFORMIX:  t = "SMALLINT"; break;

                case JDX_DB_JBMS:
                case JDX_DB_GENERIC:
                case JDX_DB_POSTGRES:
                case JDX_DB_DAFFODILDB: t = "BOOLEAN"; break;

                case JDX_DB_SQLITE:    t = "INTEGER"; break;
                default:               t = "BIT"; break;
            }
            return t;
        }

        // ----------------------------------------------- byte or java.lang.Byte --------------------------------
        else if (jn.equalsIgnoreCase("byte") || jn.equalsIgnoreCase("java.lang.Byte")) {
            switch (dbType) {
                case JDX_DB_MSACCESS:
                case JDX_DB_JDATASTORE:
                case JDX_DB_DAFFODILDB: t = "BYTE"; break;

                case JDX_DB_ORACLE7:
                case JDX_DB_ORACLE8:
                case JDX_DB_INTERBASE:
                case JDX_DB_IBMDB2:
                case JDX_DB_POINTBASE:
                case JDX_DB_INFORMIX:
                case JDX_DB_INGRES:
                case JDX_DB_POSTGRES:   t = "SMALLINT"; break;

                case JDX_DB_SQLITE:     t = "INTEGER"; break;
                default:                t = "TINYINT"; break;
            }
            return t;
        }

        // --------------------------  short or java.lang.Short -----------------------------------------------
        else if (jn.equalsIgnoreCase("short") || jn.equalsIgnoreCase("java.lang.Short")) {
            switch (dbType) {
                case JDX_DB_SQLITE: t = "INTEGER"; break;
                default:            t = "SMALLINT"; break;
            }
            return t;
        }

        // ---------------------------- int or java.lang.Integer ----------------------------------------------------------        
        else if (jn.equalsIgnoreCase("int") || jn.equalsIgnoreCase("java.lang.Integer")) {
            switch (dbType) {
                case JDX_DB_POSTGRES: t = "INTEGER"; break;
                default:              t = "INT"; break;
            }
            return t;
        }

        // ------------------------------- long or java.lang.Long -------------------------------------------------
        else if (jn.equalsIgnoreCase("long") || jn.equalsIgnoreCase("java.lang.Long")) {
            // Most databases get NUMERIC(28,0); e.g. code 2 (MSSQL65) takes the default branch,
            // while INTERBASE gets NUMERIC(15,0).
            switch (dbType) {
                case JDX_DB_MSACCESS:
                case JDX_DB_SQLITE:     t = "INT"; break;
                case JDX_DB_INTERBASE:  t = "NUMERIC(15,0)"; break;
                case JDX_DB_DAFFODILDB: t = "LONG"; break;
                default:                t = "NUMERIC(28,0)"; break;
            }
            return t;
        }

        // --------------------------------------- float or java.lang.Float --------------------------------------------
        else if (jn.equalsIgnoreCase("float") || jn.equalsIgnoreCase("java.lang.Float")) {
            switch (dbType) {
                case JDX_DB_INGRES:   t = "FLOAT4"; break;
                case JDX_DB_MSACCESS: t = "DOUBLE"; break;
                default:              t = "REAL"; break;
            }
            return t;
        }

        // ----------------------------- double or java.lang.Double ---------------------------------
        else if (jn.equalsIgnoreCase("double") || jn.equalsIgnoreCase("java.lang.Double")) {
            switch (dbType) {
                case JDX_DB_MSACCESS: t = "DOUBLE"; break;
                case JDX_DB_INGRES:   t = "FLOAT"; break;
                case JDX_DB_SQLITE:   t = "REAL"; break;
                default:              t = "DOUBLE PRECISION"; break;
            }
            return t;
        }

        else {
            // Reached only for a type that passed isPrimitivePrime but has no branch above.
            throw new Exception("Error: Cannot give a default SQL type for java type " + 
                                    jn);
        }
    }


    public static final Field getJavaType(String javaTypeName) throws Exception {
        // Matches one of 23 type names ignoring case and returns the public JDXUtilDummy field
        // declared with that type, so callers read Field.getType(); an unknown name throws, unlike
        // getJavaComplexType, which returns null.
        if (javaTypeName.equalsIgnoreCase("char")) {
            // Class.getField finds only public fields, so every field named here must stay public
            // in JDXUtilDummy or NoSuchFieldException is thrown.
            return dummyClass.getField("fieldChar");
        }
        if (javaTypeName.equalsIgnoreCase("boolean")) {
            return dummyClass.getField("fieldBoolean");
        }    
        if (javaTypeName.equalsIgnoreCase("byte")) {
            return dummyClass.getField("fieldByte");
        }    
        if (javaTypeName.equalsIgnoreCase("short")) {
            return dummyClass.getField("fieldShort");
        }    
        if (javaTypeName.equalsIgnoreCase("int")) {
            return dummyClass.getField("fieldInt");
        }    
        if (javaTypeName.equalsIgnoreCase("long")) {
            return dummyClass.getField("fieldLong");
        }    
        if (javaTypeName.equalsIgnoreCase("float")) {
            return dummyClass.getField("fieldFloat");
        }    
        if (javaTypeName.equalsIgnoreCase("double")) {
            return dummyClass.getField("fieldDouble");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.String")) {
            return dummyClass.getField("fieldString");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Character")) {
            return dummyClass.getField("fieldJavaLangCharacter");
        }
        if (javaTypeName.equalsIgnoreCase("java.lang.Boolean")) {
            return dummyClass.getField("fieldJavaLangBoolean");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Byte")) {
            return dummyClass.getField("fieldJavaLangByte");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Short")) {
            return dummyClass.getField("fieldJavaLangShort");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Integer")) {
            return dummyClass.getField("fieldJavaLangInteger");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Long")) {
            return dummyClass.getField("fieldJavaLangLong");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Float")) {
            return dummyClass.getField("fieldJavaLangFloat");
        }    
        if (javaTypeName.equalsIgnoreCase("java.lang.Double")) {
            return dummyClass.getField("fieldJavaLangDouble");
        }    
        if (javaTypeName.equalsIgnoreCase("java.math.BigInteger")) {
            return dummyClass.getField("fieldBigInteger");
        }    
        if (javaTypeName.equalsIgnoreCase("java.math.BigDecimal")) {
            return dummyClass.getField("fieldBigDecimal");
        }    
        if (javaTypeName.equalsIgnoreCase("java.util.Date")) {
            return dummyClass.getField("fieldDate");   // java.util.Date
        }    
        if (javaTypeName.equalsIgnoreCase("java.sql.Date")) {
            return dummyClass.getField("fieldSqlDate");
        }    
        if (javaTypeName.equalsIgnoreCase("java.sql.Time")) {
            return dummyClass.getField("fieldTime");
        }    
        if (javaTypeName.equalsIgnoreCase("java.sql.Timestamp")) {
            return dummyClass.getField("fieldTimestamp");
        }    
        
        throw new Exception("Error: Unknown primitive Java type name " + javaTypeName);
    }
    
    /**
     * Only the four listed collection types are known; any other name returns null instead of
     * throwing.
     */
    public static final Field getJavaComplexType(String javaTypeName) throws Exception {
        if (javaTypeName.equalsIgnoreCase("java.util.Vector")) {
            return dummyClass.getField("fieldVector");
        }
        if (javaTypeName.equalsIgnoreCase("java.util.Hashtable")) {
            // getField needs the field name exactly as it is declared in JDXUtilDummy, spelling
            // included.
            return dummyClass.getField("fieldHahstable");   // java.util.Hashtable
        }    
        if (javaTypeName.equalsIgnoreCase("java.util.ArrayList")) {
            return dummyClass.getField("fieldArrayList");   
        }    
        if (javaTypeName.equalsIgnoreCase("java.util.List")) {
            return dummyClass.getField("fieldList");   
        }    
        
        return null;
    }
    
    public static final short getJDXJavaType(Class javaType) {
        // Arrays are decided first, then the four collection classes, all before the
        // isPrimitivePrime gate, so e.g. java.util.Vector always yields JDXJavaTypeVector (18).
        short t =  JDXJavaTypeComplex; // Assume complex
        
        String jn = javaType.getName(); 
        
        if (javaType.isArray()) {
            if (JXUtilities.isPrimitivePrime(javaType.getComponentType())) {
                // Any array whose component passes isPrimitivePrime gets this code, not only
                // byte[]; all other arrays get JDXJavaTypeArray.
                return JDXJavaTypeByteArray;
            }
            else {
                return JDXJavaTypeArray;
            }
        }
        
        if (jn.equalsIgnoreCase("java.util.Vector")) { 
            return JDXJavaTypeVector;
        }
        else if (jn.equalsIgnoreCase("java.util.Hashtable")) {
            return JDXJavaTypeHashtable;
        }
        else if (jn.equalsIgnoreCase("java.util.ArrayList")) { 
            return JDXJavaTypeArrayList;
        }
        else if (jn.equalsIgnoreCase("java.util.List")) { 
            return JDXJavaTypeList;
        }
        
        // Classes rejected by isPrimitivePrime stop here as complex; only accepted names reach the
        // list below.
        if (!JXUtilities.isPrimitivePrime(javaType)) {
            return t;
        }
        
        if (jn.equalsIgnoreCase("java.util.Iterator")) {
            return JDXJavaTypeIterator; 
        }
        else if (jn.equalsIgnoreCase("char")) {
            return JDXJavaTypeChar;
        }
        else if (jn.equalsIgnoreCase("java.lang.String")) {
            return JDXJavaTypeString;
        }
        else if (jn.equalsIgnoreCase( "boolean" )) {
            return JDXJavaTypeBoolean;
        }
        else if (jn.equalsIgnoreCase( "byte" )) {
            return JDXJavaTypeByte;
        }
        else if (jn.equalsIgnoreCase( "short" )) {
            return JDXJavaTypeShort;
        }
        else if (jn.equalsIgnoreCase("int")) {
            return JDXJavaTypeInt;
        }
        else if (jn.equalsIgnoreCase("long")) {
            return JDXJavaTypeLong;
        }
        else if (jn.equalsIgnoreCase("float")) {
            return JDXJavaTypeFloat;
        }
        else if (jn.equalsIgnoreCase("double")) {
            return JDXJavaTypeDouble;
        }
        else if (jn.equalsIgnoreCase("java.lang.Bignum")) {
            return JDXJavaTypeBigNum;
        }
        else if (jn.equalsIgnoreCase("java.math.BigInteger")) {
            return JDXJavaTypeBigInteger;
        }
        else if (jn.equalsIgnoreCase("java.math.BigDecimal")) {
            return JDXJavaTypeBigDecimal;
        }
        else if (jn.equalsIgnoreCase("java.util.Date")) {
            return JDXJavaTypeDate;
        }
        else if (jn.equalsIgnoreCase("java.sql.Date")) {
            return JDXJavaTypeSQLDate;
        }
        else if (jn.equalsIgnoreCase("java.sql.Time")) {
            return JDXJavaTypeSQLTime;
        }
        else if (jn.equalsIgnoreCase("java.sql.Timestamp")) {
            return JDXJavaTypeSQLTimestamp;
        }
        // Not a recognized type; treated as complex
        return t;        
    }
    
    public static final short getJDXJavaPrimitiveType(Class javaType) {
        // Tries getJDXJavaType first and, only when it answers complex, maps wrapper classes to
        // the code of their primitive, e.g. java.lang.Integer gives JDXJavaTypeInt (5), the same
        // as int; anything still unmatched stays complex (99).
        short t =  getJDXJavaType(javaType);    
        if (t != JDXJavaTypeComplex) {
            return t; 
        }
        
        String jn = javaType.getName();    
        if (jn.equalsIgnoreCase("java.lang.Character")) {
            return JDXJavaTypeChar;
        }
        else if (jn.equalsIgnoreCase("java.lang.String")) {
            return JDXJavaTypeString;
        }
        else if (jn.equalsIgnoreCase( "java.lang.Boolean" )) {
            return JDXJavaTypeBoolean;
        }
        else if (jn.equalsIgnoreCase( "java.lang.Byte" )) {
            return JDXJavaTypeByte;
        }
        else if (jn.equalsIgnoreCase( "java.lang.Short" )) {
            return JDXJavaTypeShort;
        }
        else if (jn.equalsIgnoreCase("java.lang.Integer")) {
            return JDXJavaTypeInt;
        }
        else if (jn.equalsIgnoreCase("java.lang.Long")) {
            return JDXJavaTypeLong;
        }
        else if (jn.equalsIgnoreCase("java.lang.Float")) {
            return JDXJavaTypeFloat;
        }
        else if (jn.equalsIgnoreCase("java.lang.Double")) {
            return JDXJavaTypeDouble;
        }
        else if (jn.equalsIgnoreCase("java.lang.Bignum")) {
            return JDXJavaTypeBigNum;
        }
        else if (jn.equalsIgnoreCase("java.math.BigInteger")) {
            return JDXJavaTypeBigInteger;
        }
        else if (jn.equalsIgnoreCase("java.math.BigDecimal")) {
            return JDXJavaTypeBigDecimal;
        }
        else if (jn.equalsIgnoreCase("java.util.Date")) {
            return JDXJavaTypeDate;
        }
        else if (jn.equalsIgnoreCase("java.sql.Date")) {
            return JDXJavaTypeSQLDate;
        }
        else if (jn.equalsIgnoreCase("java.sql.Time")) {
            return JDXJavaTypeSQLTime;
        }
        else if (jn.equalsIgnoreCase("java.sql.Timestamp")) {
            return JDXJavaTypeSQLTimestamp;
        }
        // Not a recognized type; treated as complex
        return t;        
    }
    
    /**
     * Set by the static initializer below; the type lookups use it only after class initialization
     * has finished, so it is never null when they run.
     */
    static Class dummyClass;
    static JDXUtilDummy dummyObject;
    
    static {
        // One JDXUtilDummy instance is made only to obtain its Class, whose public fields every
        // type lookup returns.
        dummyObject = new JDXUtilDummy();
        dummyClass  = dummyObject.getClass();
    }
    
    /**
     * Picks a Java type for a JDBC column type as a JDXUtilDummy field. Nullable integer and
     * floating columns get wrapper types, since a primitive cannot hold SQL NULL, and non-nullable
     * ones get primitives; precision is only logged, and unknown codes throw.
     */
    public static final Field getDefaultJavaType(int sqlType, 
        int precision, int scale, boolean isNullable) throws Exception {
        JXUtilities.debugMessage(0, 1, "in getDefaultJavaType, " +
            "sqlType = " + sqlType + ", precision = " + 
             precision + ", scale = " + scale);
        
        Field t = null;
    
        switch(sqlType) {
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:    
            case JDX_SQLServerNvarcharSQLType:
            case JDX_SQLServerNtextSQLType:    t = dummyClass.getField("fieldString"); break; // String
            case java.sql.Types.BIT:         t = dummyClass.getField("fieldBoolean"); break; // Boolean
            // TINYINT maps to short, the same as SMALLINT; each case breaks inside its own
            // if/else, so no case falls through to the next label.
            case java.sql.Types.TINYINT:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldShort"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangShort"); break; 
                }
            case java.sql.Types.SMALLINT:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldShort"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangShort"); break; 
                }
            case java.sql.Types.INTEGER:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldInt"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangInteger"); break; 
                }
            case java.sql.Types.BIGINT:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldLong"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangLong"); break; 
                }
            // FLOAT maps to double, the same as DOUBLE, while REAL maps to float.
            case java.sql.Types.FLOAT:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldDouble"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangDouble"); break; 
                }
            case java.sql.Types.REAL:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldFloat"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangFloat"); break; 
                }
            case java.sql.Types.DOUBLE:         
                if (!isNullable) {
                    t = dummyClass.getField("fieldDouble"); break;
                }
                else {
                    t = dummyClass.getField("fieldJavaLangDouble"); break; 
                }
            // Only scale decides, e.g. nullable NUMERIC(10,0) gives the Long wrapper field and
            // non-nullable gives long, while NUMERIC(10,2) gives BigDecimal whatever the
            // nullability.
            case java.sql.Types.NUMERIC:
                // Without a scale, a NUMERIC is mapped to a long
                if (scale == 0) {
                    if (!isNullable) {
						t = dummyClass.getField("fieldLong"); break;
                    }
                    else {
						t = dummyClass.getField("fieldJavaLangLong"); break;
                    }
                }
                else {
                    t = dummyClass.getField("fieldBigDecimal"); break;
                }
            // DECIMAL always maps to BigDecimal, even with scale 0, unlike NUMERIC.
            case java.sql.Types.DECIMAL:                
                t = dummyClass.getField("fieldBigDecimal"); break;
            
            // DB2's extra codes join the standard DATE and TIME cases, and the Sybase datetime
            // code joins TIMESTAMP; DATE yields fieldDate, the same field getJavaType returns for
            // java.util.Date.
            case java.sql.Types.DATE:
            case JDX_DB2DateSQLType:         t = dummyClass.getField("fieldDate"); break;
            case java.sql.Types.TIME:
            case JDX_DB2TimeSQLType:         t = dummyClass.getField("fieldTime"); break;
            case java.sql.Types.TIMESTAMP:
            case JDX_SybaseDateTimeSQLType:  t = dummyClass.getField("fieldTimestamp"); break;

            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CLOB:        t = dummyClass.getField("fieldString"); break;

            // Binary, BLOB and OTHER columns all map to the same fieldByteArray field.
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:   
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB:
                t = dummyClass.getField("fieldByteArray"); break; 
            
            case java.sql.Types.OTHER:
                t = dummyClass.getField("fieldByteArray"); break; 
            
            // The pseudo codes 1001 and 1002 are not JDBC types; they let Vector and List fields
            // go through the same lookup.
            case FIELD_VECTOR:  t = dummyClass.getField("fieldVector"); break; 
            case FIELD_LIST:    t = dummyClass.getField("fieldList"); break; 
            default: throw new Exception("Error: Cannot get a default Java type for SQL type " +
                                 sqlType);
        }
        
        return t;
    }
    

    // ----------------------------------------- 
    // Map a java.sql.Types name to its int code   
    // -----------------------------------------

public static final int getJavaSQLType(String javaSQLType) throws JDXException {
    // Matches a type name ignoring case and returns its java.sql.Types code; NVARCHAR and NTEXT
    // return this class's own codes -9 and -8, which getDefaultJavaType maps to String, and names
    // not listed, such as CLOB or BLOB, throw JDXException.
    if (javaSQLType.equalsIgnoreCase("CHAR"))   {
        return java.sql.Types.CHAR;
    }
    else if (javaSQLType.equalsIgnoreCase("VARCHAR"))    {
        return java.sql.Types.VARCHAR;
    }
    else if (javaSQLType.equalsIgnoreCase("NVARCHAR"))    {
        return JDX_SQLServerNvarcharSQLType;
    }
    else if (javaSQLType.equalsIgnoreCase("NTEXT"))    {
        return JDX_SQLServerNtextSQLType;
    }
    else if (javaSQLType.equalsIgnoreCase("BIT"))    {
        return java.sql.Types.BIT;
    }
    else if (javaSQLType.equalsIgnoreCase("TINYINT"))  {
        return java.sql.Types.TINYINT;
    }
    else if (javaSQLType.equalsIgnoreCase("SMALLINT")) {
        return java.sql.Types.SMALLINT;
    }
    else if (javaSQLType.equalsIgnoreCase("INTEGER"))  {
        return java.sql.Types.INTEGER;
    }
    else if (javaSQLType.equalsIgnoreCase("BIGINT"))   {
        return java.sql.Types.BIGINT;
    }
    else if (javaSQLType.equalsIgnoreCase("FLOAT"))    {
        return java.sql.Types.FLOAT;
    }
    else if (javaSQLType.equalsIgnoreCase("REAL"))     {
        return java.sql.Types.REAL;
    }
    else if (javaSQLType.equalsIgnoreCase("DOUBLE"))   {
        return java.sql.Types.DOUBLE;
    }
    else if (javaSQLType.equalsIgnoreCase("NUMERIC"))   {
        return java.sql.Types.NUMERIC;
    }
    else if (javaSQLType.equalsIgnoreCase("DECIMAL"))  {
        return java.sql.Types.DECIMAL;
    }
    else if (javaSQLType.equalsIgnoreCase("DATE"))     {
        return java.sql.Types.DATE;
    }
    else if (javaSQLType.equalsIgnoreCase("TIME"))     {
        return java.sql.Types.TIME;
    }
    else if (javaSQLType.equalsIgnoreCase("TIMESTAMP")) {
        return java.sql.Types.TIMESTAMP;
    }
    else if (javaSQLType.equalsIgnoreCase("BINARY"))  {
        return java.sql.Types.BINARY;
    }
    else if (javaSQLType.equalsIgnoreCase("VARBINARY"))    {
        return java.sql.Types.VARBINARY;
    }
    else if (javaSQLType.equalsIgnoreCase("LONGVARBINARY"))    {
        return java.sql.Types.LONGVARBINARY;
    }
    else if (javaSQLType.equalsIgnoreCase("OTHER"))  {
        return java.sql.Types.OTHER;
    }
    else {
        throw new JDXException("Error: Unknown Java SQL Type " + javaSQLType);
    }
}

    /**
     * Builds a new Vector on every call with 27 type names in a fixed order ending with GENERIC;
     * every name in it is accepted by getDBType, while the aliases MSSQL, ORACLE, SYBASE11 and
     * DATABAHN are left out.
     */
    public static final Vector getDBTypes(int commandline) {
        Vector t = new Vector();
        
        t.addElement(JDX_DB_MSACCESS_STR);
        
        t.addElement(JDX_DB_MSSQL65_STR);
        t.addElement(JDX_DB_MSSQL7_STR);
        t.addElement(JDX_DB_MSSQL2000_STR);
        
        t.addElement(JDX_DB_SYBASE_STR);
        t.addElement(JDX_DB_SYBASE10_STR);
        
        t.addElement(JDX_DB_SYBASE12_STR);
        
        t.addElement(JDX_DB_ORACLE7_STR);
        t.addElement(JDX_DB_ORACLE8_STR);
        t.addElement(JDX_DB_ORACLE9_STR);
        
        t.addElement(JDX_DB_ORACLE10_STR);
        t.addElement(JDX_DB_IBMDB2_STR);
        
        t.addElement(JDX_DB_INTERBASE_STR);
        t.addElement(JDX_DB_HARMONIA_STR);
        
        t.addElement(JDX_DB_JBMS_STR);
        
        t.addElement(JDX_DB_CLOUDSCAPE_STR);
        t.addElement(JDX_DB_DERBY_STR);
        
        t.addElement(JDX_DB_INGRES_STR);
        t.addElement(JDX_DB_INFORMIX_STR);
        
        t.addElement(JDX_DB_POINTBASE_STR);
        t.addElement(JDX_DB_JDATASTORE_STR);
        t.addElement(JDX_DB_MYSQL_STR);
        
        t.addElement(JDX_DB_HSQLDB_STR);
        t.addElement(JDX_DB_POSTGRES_STR);
        t.addElement(JDX_DB_DAFFODILDB_STR);
        
        t.addElement(JDX_DB_SQLITE_STR);
        
        t.addElement(JDX_DB_GENERIC_STR);
        
        return t;
    }

public static final String getNormalizedDDLName(String token, int dbMaxDDLNameLength) {
	// Turns dots into underscores, keeps only the last dbMaxDDLNameLength chars when the name is
	// too long, then swaps a leading underscore for J. E.g. "com.foo.Bar" with limit 5 becomes
	// "com_foo_Bar" (11 chars), and substring(6) gives "o_Bar".
	String str = token;
	str = str.replace('.', '_');
	int tokenLen = str.length();
	// A limit of 0 makes substring start at the end and yields an empty string; a negative limit
	// makes the start index exceed the length and throws StringIndexOutOfBoundsException.
	if (tokenLen > dbMaxDDLNameLength) {
		str = str.substring(tokenLen - dbMaxDDLNameLength); // take least significant chars
	}
	// Runs after truncation and keeps the length unchanged, so an underscore exposed by the cut
	// also becomes J, e.g. "ab_cd" with limit 3 gives "_cd" and then "Jcd".
	if (str.startsWith("_")) {
		str = "J" + str.substring(1);
	}
	return str;
}

public static final String getNormalizedDDLName(String token) {
	return getNormalizedDDLName(token, MAX_DDLNAME_LENGTH);
}

public static final String getDefaultTableName(String fullName, int dbMaxDDLNameLength) {

    // Like getNormalizedDDLName, but keeps only the part after the last dot instead of replacing
    // dots, e.g. "com.example.Order" gives "Order", or "der" with a limit of 3; a name without
    // dots is used whole.
    String tableName = fullName;
    
    int index = 0;
    
    if ((index = fullName.lastIndexOf(".")) != -1) {
        tableName = tableName.substring(index+1);
    }

    int tableNameLen = tableName.length();
    
    if (tableNameLen > dbMaxDDLNameLength) { 
        // take least significant chars
        tableName = tableName.substring(tableNameLen - dbMaxDDLNameLength); 
    }
    
    if (tableName.startsWith("_")) {
        tableName = "J" + tableName.substring(1);
    }
    
    return tableName;    
}

    // ---------------------------------- 
    // To support printing a ResultSet
    // ---------------------------------- 

    public static final void printResultSet(ResultSet rs) throws SQLException {
        // Walks the whole ResultSet forward with next(), leaving the cursor after the last row;
        // columns are numbered from 1, as JDBC requires.
        ResultSetMetaData metaData = rs.getMetaData(); 
        int columns = metaData.getColumnCount();
        
        // The source table shown is taken from the metadata of column 1 only.
        JXUtilities.log("In printResultSet: columns =" + columns +
               ", Source table=" + metaData.getTableName(1));
        
        while (rs.next()) {
            
            for (int i=1; i<= columns; i++) {
                
                Object value = rs.getObject(i);
                // wasNull must be checked right after getObject for the same column, so an SQL
                // NULL prints as *null*.
                if (rs.wasNull()) {
                    value = "*null*";
                }
                
                JXUtilities.log("Field=" + 
                       metaData.getColumnName(i) + 
                       ", Type=" + metaData.getColumnTypeName(i) +
                       ", Value=" + value);
                
            }
        }    
    }

public static final void printResultSet2(ResultSet rs) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData(); 
    // Leaves out the last column, e.g. with 4 columns reported only columns 1 to 3 are printed.
    int columns = metaData.getColumnCount() - 1;
    
    JXUtilities.log("In printResultSet2: columns =" + columns +
        ", Source table=" + metaData.getTableName(1));
    
    while (rs.next()) {
        
        for (int i=1; i<= columns; i++) {
            
            Object value = rs.getObject(i);
            if (rs.wasNull()) {
                value = "*null*";
            }
            
            JXUtilities.log("Field=" + 
                   metaData.getColumnName(i) + 
                   ", Type=" + metaData.getColumnTypeName(i) +
                   ", Value=" + value);
        }
    }    
}

    /**
     * Any exception from close, including a NullPointerException for a null argument, is caught
     * and dropped, so this never throws.
     */
    public static void closeResultSet(ResultSet r) {
        try { 
            r.close(); 
        } catch(Exception ex) { }    
    }
    
    // ---------------------------------- 
    // To support printing SQLException information
    // ---------------------------------- 

public static final void printSQLException(SQLException ex) {
    // Logs a timestamp, then SQL state, message and vendor code for each exception in the
    // getNextException chain, and finally the stack trace of the first one.
    JXUtilities.log(
        new Date().toString() + ": " + "SQLException:");
    
    // baseEx keeps the head of the chain because the loop below advances ex until it is null.
    SQLException baseEx = ex;
    
    while (ex != null) {
        JXUtilities.log("SQLState: " +  ex.getSQLState());
        JXUtilities.log("Message:  " +  ex.getMessage());
        JXUtilities.log("Vendor code:   " +  ex.getErrorCode());
        ex = ex.getNextException();
        JXUtilities.log("");
    }
    baseEx.printStackTrace();
}

    // ---------------------------------- 
    // To support printing SQLWarning information
    // ---------------------------------- 

public static final void printSQLWarning(SQLWarning wex) {
    // Walks the getNextWarning chain like printSQLException, without a timestamp or stack trace; a
    // null warning logs only the header.
    JXUtilities.log("SQLWarning:");
    
    while (wex != null) {
        JXUtilities.log("SQLState: " +  wex.getSQLState());
        JXUtilities.log("Message:  " +  wex.getMessage());
        JXUtilities.log("Vendor code:   " +  wex.getErrorCode());
        wex = wex.getNextWarning();
        JXUtilities.log("");
    }
}

    // ---------------------------------- 
    // Reflection helpers for finding getter and setter methods
    // ---------------------------------- 
    
    public static final Method findMethodInHierarchy(Class startClass, String methodName, Class[] argTypes) {
        // Tries startClass and then each superclass with getDeclaredMethod, so private and
        // protected methods are found, but methods only declared on interfaces are not; returns
        // null when no class up to Object declares it. Parameter types must match exactly, and
        // null argTypes means no parameters.
        Method m = null;
        Class c = startClass;
        
        // The loop ends at the first match, so a subclass method hides a method with the same
        // signature higher up.
        while (c != null && m == null) {
            try {
                m = c.getDeclaredMethod(methodName, argTypes);
            }
            catch (NoSuchMethodException nsme) {
                // Only NoSuchMethodException moves the search up; other reflection errors, such as
                // a SecurityException, propagate to the caller.
                c = c.getSuperclass();
            }
        } // while
        
        return m;
    }

public static final Method findGetterMethodGeneric2(Class methodClass) {
    // Looks for getAttribValue(String) from methodClass upward.
    return findMethodInHierarchy(methodClass, JDX_GENERIC_GETTER_METHOD_NAME, new Class[] { stringType });
}

public static final Method findSetterMethodGeneric2(Class methodClass) {
    // Parameter types must be exactly (String, Object); a setAttribValue with a narrower value
    // type is not found.
    return findMethodInHierarchy(methodClass, JDX_GENERIC_SETTER_METHOD_NAME, new Class[] { stringType, objectType });
}


public static final Method findGetterMethodGeneric(Field field) {
    // The search starts at the class that declares the field, so only that class and its
    // superclasses are examined.
    Class fieldDeclaredClass = field.getDeclaringClass();
    
    return findGetterMethodGeneric2(fieldDeclaredClass);
}

public static final Method findSetterMethodGeneric(Field field) {
    Class fieldDeclaredClass = field.getDeclaringClass();
    
    return findSetterMethodGeneric2(fieldDeclaredClass);
}


public static final Method findGetterMethod2(String fieldName, Class fieldDeclaredClass ) {
    Class c = fieldDeclaredClass;
    
    // Tries the name from JXUtilities.getterName first and the alternate name only when nothing is
    // found; both lookups require a method with no parameters.
    Method m = findMethodInHierarchy(c, JXUtilities.getterName(fieldName) , null);
    if (m != null) {
        return m;
    }
    
    String name = JXUtilities.alternateGetterName(fieldName);
    // When alternateGetterName returns null, no second search runs and the null from the first
    // search is returned.
    if (name != null) {
        m = findMethodInHierarchy(c, name, null);
    }
    // else not found
    return m;
}

public static final Method findGetterMethod(Field field) {
    String fieldName = field.getName();
    Class fieldDeclaredClass = field.getDeclaringClass();
    
    return findGetterMethod2(fieldName, fieldDeclaredClass);
}

/**
 * Same two-step lookup for setters, but the single parameter must be exactly fieldType; e.g. an
 * int field needs setX(int), and setX(Integer) is not found.
 */
public static final Method findSetterMethod2(String fieldName, Class fieldType, Class fieldDeclaredClass) {
    Method m = null;
    Class c = fieldDeclaredClass;
    
    String name = JXUtilities.setterName(fieldName);
    Class[] argTypes = { fieldType };
    
    m = findMethodInHierarchy(c, name, argTypes);
    if (m != null) {
        return m;
    }
    
    name = JXUtilities.alternateSetterName(fieldName);
    if (name != null) {
        m = findMethodInHierarchy(c, name, argTypes);
    }
    // else not found
    return m;
}

public static final Method findSetterMethod(Field field) {
    String fieldName = field.getName();
    Class fieldDeclaredClass = field.getDeclaringClass();
    // The field's own declared type becomes the exact parameter type the setter must take.
    Class fieldType = field.getType();
    
    return findSetterMethod2(fieldName, fieldType, fieldDeclaredClass);
}

public static final Object getValue(Object obj, Field field) throws Exception {
    // Reads a field through its getter when findGetterMethod finds one, and directly with
    // Field.get otherwise, which can throw IllegalAccessException for a field that is not
    // accessible.
    Method m = findGetterMethod(field);
    
    if (m != null) {
        try {
        	JXUtilities.isAccessible(m);
            // invoke(obj, null) calls the getter with no arguments; any failure, including an
            // exception thrown by the getter itself, is rethrown as a plain Exception naming the
            // method, declaring class and field.
            return m.invoke(obj, null);
        }
        catch (Exception getException) { // Exception from m.invoke()
            throw new Exception("Error from the getter method " + 
                  m.getName() + " for class/attribute(" + 
                  m.getDeclaringClass().getName() + "/" + field.getName() + "): " + getException.toString());
        }
    }
    // else 
    return field.get(obj);
}
}
