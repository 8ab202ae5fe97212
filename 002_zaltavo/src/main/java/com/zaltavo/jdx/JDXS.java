package com.zaltavo.jdx;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 Interface declaring the JDX persistence operations along with the
 constants and flags they use.
 */

public interface JDXS extends Remote {
    /////////////////////////////////////////////////////////////////////////////
    //                         Flag and opcode constants
    /////////////////////////////////////////////////////////////////////////////

    public static final long ALL = -1;
    /**
     * SHALLOW and DEEP are separate bits and may both be set. JDXPlan then gives DEEP priority,
     * and a flags value of 0 is treated as DEEP.
     */
    public static final long FLAG_SHALLOW = 0x01;
    public static final long FLAG_DEEP = 0x02;

    // Flag indicating that an external transaction manager is in use:
    public static final long FLAG_EXTERNAL_TX_MANAGER = 0x2000;

    // Options for query():
    public static final Integer FOLLOW = Integer.valueOf(1);
    /**
     * JDXPlan.processOptions() matches opcodes with equals(), so the option opcodes must stay
     * distinct from each other. An unmatched opcode throws.
     */
    public static final Integer IGNORE = Integer.valueOf(2);

    /**
     * The arguments are (className, predicate) pairs, copied to every subclass in the same way as
     * FOLLOW/IGNORE.
     */
    public static final Integer QUALIFYING_PREDICATE = Integer.valueOf(3);
    /**
     * Only argument 0 is used. It must be a Hashtable mapping Java class names to database type
     * names.
     */
    public static final Integer CLASSNAMES_MAPPING_HASHTABLE = Integer.valueOf(4);
    /**
     * Argument 0 must be a Hashtable mapping Java class names to table names.
     */
    public static final Integer TABLENAMES_MAPPING_HASHTABLE = Integer.valueOf(5);

    /**
     * Argument 0 must be a HashMap, even though the name says Hashtable, or the cast in JDXPlan
     * throws.
     */
    public static final Integer PROJECTED_ATTRIBUTES_HASHTABLE = Integer.valueOf(6);
    /**
     * Argument 0 must be a TreeMap of primary key attributes keyed by class name.
     */
    public static final Integer PKEY_ATTRIBUTES_TREEMAP = Integer.valueOf(7);
    /**
     * Argument 0 must be a Hashtable of parameter name to value.
     */
    public static final Integer NAMEDQUERY_PARAMS_HASHTABLE = Integer.valueOf(8);

    // For getObjectId():
    public static final Integer OBJECTID = Integer.valueOf(9);
    /**
     * Argument 0 may be any object and is stored without a cast.
     */
    public static final Integer EXISTING_OBJECT = Integer.valueOf(10);

    // For stream-based queries:
    public static final Integer STARTING_OBJECT_NUMBER = Integer.valueOf(11);

    // For query() flags:
    public static final long QFLAG_PROPER_EXTENT = 0x04;
    /**
     * Query flags start at 0x04 to keep clear of the SHALLOW and DEEP bits.
     */
    public static final long QFLAG_STREAM = 0x10;
    /**
     * JDXPlan.follow() reads this bit from the plan flags and treats it like FLAG_DEEP.
     */
    public static final long QFLAG_DEEP_BYVALUE_ONLY = 0x20;
    public static final long QFLAG_FOR_UPDATE = 0x40;
    public static final long QFLAG_DUPLICATES_OK = 0x80;
    public static final long QFLAG_JOIN_OBJECTS_ONLY = 0x100;
    public static final long QFLAG_USE_OID = 0x200;
    public static final long QFLAG_USE_NAMED_QUERY = 0x400;
    public static final long QFLAG_FOR_DELETE = 0x800;
    /**
     * Later flags continue the single-bit sequence, so any of them can be combined with bitwise
     * OR.
     */
    public static final long QFLAG_REFRESH = 0x1000;

    // For SQLQuery()/SQLStatement() flags:
    public static final long SQFLAG_SPLIT_COLUMNS_FROM_VALUES = 0x2000;

    // For update calls (update and update2) flags:
    public static final long UFLAG_POSITIONED = 0x4000;

    // For delete calls (delete and delete2) flags:
    public static final long DFLAG_POSITIONED = 0x8000;

    // For insert:
    // IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE: initialize local object only with RDBMS-generated pkey value if indicated in calls to insert().
    // IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE: initialize local object AND override its RDBMS-generated pkey value in calls to insert().
    public static final long IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE = 0x10000;	// Abbreviation: IWRGPV
    /**
     * This is an alias with the same value, so either name sets the same bit.
     */
    public static final long IFLAG_IWRGPV = 0x10000;
    public static final long IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE = 0x20000;	// Abbreviation: ORGPV
    /**
     * This is an alias of IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE with the same bit.
     */
    public static final long IFLAG_ORGPV = 0x20000;

    // Flags for use by applications:
    public static final long FLAG_SUPPRESS_ERROR_LOGGING = 0x40000; // Suppresses logging errors in the server error log.

    // For getAggregate() flags:
    public static final int AGGR_COUNT = 1;
    /**
     * Aggregate types are plain codes from 1 to 5, not bits, and must be passed one at a time.
     */
    public static final int AGGR_MIN = 2;
    public static final int AGGR_MAX = 3;
    public static final int AGGR_AVG = 4;
    public static final int AGGR_SUM = 5;

    // For storedProc() flags:
    public static final Integer SP_CLASS_OBJECTS = Integer.valueOf(1);
    /**
     * These values repeat the numbers of the query opcodes but belong only to storedProc()
     * results.
     */
    public static final Integer SP_UPDATE_COUNT = Integer.valueOf(2);
    public static final Integer SP_RESULTSET_VALUES = Integer.valueOf(3);
    public static final Integer SP_OUT_VALUES = Integer.valueOf(4);

    // For getValue()/setValue() default set of values:
    public static final int OBJECT_EXTERNAL_TX_MANAGER = 1;
    /**
     * The varIds for getValue() and setValue() are sequential codes, not bits.
     */
    public static final int OBJECT_DATABASE_CONNECTION_ALIVE = 2;
    public static final int OBJECT_NUM_DATABASE_CONNECTIONS = 3;
    public static final int OBJECT_NUM_FREE_DATABASE_CONNECTIONS = 4;
    public static final int OBJECT_DEBUG_LEVEL = 5;
    public static final int OBJECT_JDX_LOGFILE = 6;
    public static final int OBJECT_RESET_JDX_LOGFILE = 7;
    public static final int OBJECT_AVERAGE_CACHE_HIT_RATIO = 8;

    // For SQLStatement() flags:
    public static final long STATEMENTFLAG_AUTO_COMMIT = 0x0001;
    /**
     * These values repeat the bits of FLAG_SHALLOW and FLAG_DEEP, so their meaning depends on the
     * method that receives the flags.
     */
    public static final long STATEMENTFLAG_DDL = 0x0002;

    /////////////////////////////////////////////////////////////////////////////
    //                             Methods
    /////////////////////////////////////////////////////////////////////////////

    // Non-persistence-related utility methods:

    // getDBVersion(): Return a string with the database version.
    public String getDBVersion() throws RemoteException, JDXException;

    // (Basic) persistence-related methods:

    // query(): Return a list of objects of class className or any of its subclasses, and whose attribute values satisfy predicate.
    public List query(String className, String predicate, long flags,
		      long qflags,
		      List options)	// [[key [val1 val2 ...]]...]
	throws RemoteException, JDXException;

    // queryFetch(): Return a number of objects from the result of the last call to query().
    public List queryFetch(long queryId, long numObjects, List options)	// [[key [val1 val2 ...]]...]
	throws RemoteException, JDXException;

    // queryClose(): Close all streams associated with this client.
    //               Should be called after any stream-based call to query, e.g., with QFLAG_STREAM.
    public void queryClose()
	throws RemoteException, JDXException;

    // access():     Execute an application-provided method.
    //               Used for executing both instance methods and static methods.
    public List access(Object obj2, String methodName, long flags,
		       long qflags,
		       List params)	/* [[key [val1 val2 ...]]...] */
	throws RemoteException, JDXException;

    // Object-identity based methods:

    // getObjectById(): Return the object with the given id.
    public Object getObjectById(Object pkeyValue,
				boolean shallow,   // Whether to return a shallow copy
				long qflags,
				List options)	    /* [[key [value1 value2 ...]]...] */
	throws RemoteException, JDXException;

    // getObjectId(): Return an ObjectId reference to the object.
    public Object getObjectId(Object obj)
	throws RemoteException, JDXException;

    // refresh(): Return a new value for the cached object obj.
    public Object refresh(Object obj,
			  long qflags,
			  List options)
	throws RemoteException, JDXException;

    // evict(): Evict an object from the local cache:
    public void evict(Object objs)
	throws RemoteException, JDXException;

    // evict(): Same as above but for a collection of value objects.
    public void evict(Collection objs)
	throws RemoteException, JDXException;

    // evictAll(): Evict all objects of the specified class from the local cache:
    public void evictAll(String className)
	throws RemoteException, JDXException;

    // evictAll(): Evict all objects of all classes from the local cache:
    public void evictAll()
	throws RemoteException, JDXException;

    // Named query registration and execution methods:

    // defineNamedQuery(): Define a named query so that it may later be executed using executeNamedQuery:
    public void defineNamedQuery(String queryName, String className, String predicate)
	throws RemoteException, JDXException;

    // executeNamedQuery(): Execute a preregistered named query with a set of parameters.
    public List executeNamedQuery(String queryName, String className, List params,
				  long flags,
				  long qflags,
				  List options)
	throws RemoteException, JDXException;

    // getAggregate(): Return an aggregate value (count, min, max, avg, sum) for a particular attribute over the extent defined by className and predicate.
    //          Aggregate type can be one of AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_AVG, AGGR_SUM.
    public Object getAggregate(String className, String attr, int aggrType, String predicate, long flags,
				List options)
	throws RemoteException, JDXException;

    // insert():     Insert a copy of obj into the database.
    public void insert(Object obj, long flags, List options)	/* [[key [value1 value2 ...]]...] */
	throws RemoteException, JDXException;

    // update():     Update/modify a copy of obj within the database.
    public void update(Object obj, long flags, List options)	/* [[key [value1 value2 ...]]...] */
	throws RemoteException, JDXException;

    // update2():	update rows matching specified predicate, using the values in specified params, if any.
    //                  Returns number of rows updated.
    public long update2(String className, String predicate, List params, long flags)
	throws RemoteException, JDXException;

    // delete2():	delete rows matching specified predicate.
    //                  Returns number of rows deleted.
    public long delete2(String className, String predicate, long flags)
	throws RemoteException, JDXException;

    // delete():     Delete the object obj from the database (and from the local cache too).
    public void delete(Object obj, long flags, List options)	/* [[key [value1 value2 ...]]...] */
	throws RemoteException, JDXException;

    // setTransactionIsolation(): Set the isolation level for the transactions
    //      that this adapter issues against the database.
    public void setTransactionIsolation(int isolation)
    throws RemoteException, JDXException;

    // getTransactionIsolation(): Get the isolation level that transactions are issued at.
    public int getTransactionIsolation()
	throws RemoteException, JDXException;

    // SQL-related and direct JDBC-access methods:

    // SQLStatement(): Perform an SQL statement against the data source.
    public long SQLStatement(String sql, long flags)
	throws RemoteException, JDXException;

    // SQLQuery(): Execute an SQL query and return the results.
    public List SQLQuery(String sql, long qflags, long fetch)
	throws RemoteException, JDXException;

    // storedProc(): Execute a stored procedure on the data source.
    public List storedProc(String procName, List args,
			   long flags, long qflags,
			   List options)        // options [[key [val1 val2 ...]]...] 
    throws RemoteException, JDXException;

    // Sequence-related methods:

    // getNextSequence(): Get the next value in the named sequence sequenceName.
    public long getNextSequence(String sequenceName, long flags)
	throws RemoteException, JDXException;

     // Other miscellaneous methods: 

    // closeDBConnection(): Close the database connection.
    public void closeDBConnection()
	throws RemoteException, JDXException;

    // setValue(): Set the value identified by varId (see the OBJECT_* constants).
    public void setValue(int varId, Object value)
	throws RemoteException, JDXException;

    // getValue():  Get the value identified by varId (see the OBJECT_* constants).
    public Object getValue(int varId)
	throws RemoteException, JDXException;

    // getCacheHitRatio(): Get the cache hit ratio associated with the specified cache:
    public Double getCacheHitRatio(String className)
	throws RemoteException, JDXException;

    // xmlize(): Return the XML representation of an object, whose fields and sub-objects
    // are determined based on the 'flags' and 'options' (or defaults if not specified).
    public List xmlize(Object obj,
			long flags, // flags to control how XML is generated
			List options)
     throws RemoteException, JDXException;
}
// interface JDXS
