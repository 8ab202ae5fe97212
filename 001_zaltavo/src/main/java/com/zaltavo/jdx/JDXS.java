/*
 * Declares the JDX mapping interface together with the constants its callers pass to it. There are
 * flag bit masks for traversal, queries, updates and deletes, and Integer option types that
 * JDXPlan.setupPlan dispatches on. It also defines codes for aggregates, stored-procedure results,
 * setValue/getValue selectors and statement flags. The flag constants are single bits meant to be
 * combined with OR and tested with AND.
 */
package com.zaltavo.jdx;

import java.util.Collection;
import java.util.List;

/**
 * Flags, option identifiers and operations of the JDX object-relational mapping interface.
 */
public interface JDXS {

	/**
	 * All 64 bits set, so it matches any flag in a mask test.
	 */
	static final long ALL                              = -1;

	/**
	 * Read by JDXPlan: shallow follows only attributes named in FOLLOW options, deep follows all
	 * but those named in IGNORE options.
	 */
	static final long FLAG_SHALLOW                     = 0x0001;
	static final long FLAG_DEEP                        = 0x0002;

	/**
	 * Shares the value 0x2000 with SQFLAG_SPLIT_COLUMNS_FROM_VALUES, so a mask test within one
	 * long cannot tell them apart.
	 */
	static final long FLAG_EXTERNAL_TX_MANAGER        = 0x2000; 

	// option types used in setupPlan()
	static final Integer FOLLOW                              = new Integer (1);
	/**
	 * JDXPlan.setupPlan compares these with equals and throws on any other value, so a new option
	 * type needs a branch there. FOLLOW, IGNORE and QUALIFYING_PREDICATE take a flat list of
	 * pairs; the others take the single value at index 0.
	 */
	static final Integer IGNORE                              = new Integer (2);
	static final Integer QUALIFYING_PREDICATE                = new Integer (3);
	static final Integer CLASSNAMES_MAPPING_HASHTABLE        = new Integer (4);
	static final Integer TABLENAMES_MAPPING_HASHTABLE        = new Integer (5);
	static final Integer PROJECTED_ATTRIBUTES_HASHTABLE      = new Integer (6);
	static final Integer PKEY_ATTRIBUTES_TREEMAP             = new Integer (7);
	static final Integer NAMEDQUERY_PARAMS_HASHTABLE         = new Integer (8);
	static final Integer OBJECTID                            = new Integer (9);
	static final Integer EXISTING_OBJECT                     = new Integer (10);
	static final Integer STARTING_OBJECT_NUMBER              = new Integer (11);

	// used in query flags
	static final long QFLAG_PROPER_EXTENT              = 0x0004;
	static final long QFLAG_STREAM                     = 0x0010;
	/**
	 * Distinct single bits from 0x0004 to 0x1000; JDXPlan.follow treats this one as deep
	 * traversal.
	 */
	static final long QFLAG_DEEP_BYVALUE_ONLY          = 0x0020;
	static final long QFLAG_FOR_UPDATE                 = 0x0040;
	static final long QFLAG_DUPLICATES_OK              = 0x0080;
	static final long QFLAG_JOIN_OBJECTS_ONLY          = 0x0100; // Don't fetch complex attributes; only retrieve join objects instead.
	static final long QFLAG_USE_OID                    = 0x0200;
	static final long QFLAG_USE_NAMED_QUERY            = 0x0400;
	static final long QFLAG_FOR_DELETE                 = 0x0800;
	static final long QFLAG_REFRESH                    = 0x1000;
	// used in SQLQuery flags
	static final long SQFLAG_SPLIT_COLUMNS_FROM_VALUES  = 0x2000;
	// used in update/delete flags
	static final long UFLAG_POSITIONED                 = 0x4000;
	static final long DFLAG_POSITIONED                 = 0x8000;

	/**
	 * Codes for the aggrType argument of getAggregate.
	 */
	static final int  AGGR_COUNT                       = 1;
	static final int  AGGR_MIN                         = 2;
	static final int  AGGR_MAX                         = 3;
	static final int  AGGR_AVG                         = 4;
	static final int  AGGR_SUM                         = 5;

	// result types for stored procedure calls
	static final Integer SP_CLASS_OBJECTS = new Integer(1);
	/**
	 * Being Integer objects created with new, these must be compared with equals rather than ==.
	 */
	static final Integer SP_UPDATE_COUNT = new Integer(2);
	static final Integer SP_RESULTSET_VALUES = new Integer(3);
	static final Integer SP_OUT_VALUES = new Integer(4);

	// identifiers for setValue()/getValue()
	static final int OBJECT_EXTERNAL_TX_MANAGER = 1;
	/**
	 * Selectors for the what argument of setValue and getValue, numbered 1 to 8.
	 */
	static final int OBJECT_DATABASE_CONNECTION_ALIVE = 2;
	static final int OBJECT_NUM_DATABASE_CONNECTIONS = 3;
	static final int OBJECT_NUM_FREE_DATABASE_CONNECTIONS = 4;
	static final int OBJECT_DEBUG_LEVEL = 5;
	static final int OBJECT_JDX_LOGFILE = 6;
	static final int OBJECT_RESET_JDX_LOGFILE = 7;
	static final int OBJECT_AVERAGE_CACHE_HIT_RATIO = 8;

	/**
	 * The values 1 and 2 coincide with FLAG_SHALLOW and FLAG_DEEP, so they are only meaningful in
	 * the argument they are defined for.
	 */
	static final long STATEMENTFLAG_AUTO_COMMIT = 1;
	static final long STATEMENTFLAG_DDL = 2;

	public String getDBVersion() throws JDXException;

	public List query(String className, String predicate, long qFlags, long sFlags, List options) throws JDXException;
	public List queryFetch(long cursorId, long count, List options) throws JDXException;
	public void queryClose() throws JDXException;
	public List access(Object object, String attribName, long qFlags, long sFlags, List options) throws JDXException;
	public Object getObjectById(Object objectId, boolean refresh, long qFlags, List options) throws JDXException;
	public Object getObjectId(Object object) throws JDXException;
	public Object refresh(Object object, long qFlags, List options) throws JDXException;
	public void evict(Object object) throws JDXException;
	public void evict(Collection objects) throws JDXException;
	public void evictAll(String className) throws JDXException;
	public void evictAll() throws JDXException;

	public void defineNamedQuery(String queryName, String className, String predicate) throws JDXException;
	public List executeNamedQuery(String className, String predicate, List values, long qFlags, long sFlags, List options) throws JDXException;

	public Object getAggregate(String className, String predicate, int aggrType, String attribName, long sFlags, List options) throws JDXException;

	public void insert(Object object, long sFlags, List options) throws JDXException;
	public void update(Object object, long uFlags, List options) throws JDXException;
	public long update2(String className, String predicate, List bindValues, long uFlags) throws JDXException;
	public void delete(Object object, long uFlags, List options) throws JDXException;
	public long delete2(String className, String predicate, long dFlags) throws JDXException;

	public void setTransactionIsolation(int level) throws JDXException;
	public int getTransactionIsolation() throws JDXException;

	public long SQLStatement(String sqlStatement, long uFlags) throws JDXException;
	public List SQLQuery(String sqlStatement, long sFlags, long qFlags) throws JDXException;
	public List storedProc(String storedProcName, List arguments, long sFlags, long qFlags, List options) throws JDXException;
	public long getNextSequence(String sequence_name, long sFlags) throws JDXException;

	public void closeDBConnection () throws JDXException;
	public void setValue( int what, Object value) throws JDXException;
	public Object getValue ( int what) throws JDXException;

	public Double getCacheHitRatio(String class_name) throws JDXException;

	/* For converting objects to XML */
	public List xmlize(Object object, long flags, List options) throws JDXException;
	
}
