/*
 * Parses a line-oriented object-relational mapping specification from a BufferedReader into a
 * DatabaseInfo, registering classes, collection classes, stored procedures, sequences and
 * settings. processInput drives one or more passes over the same marked reader. processInputPass
 * then sends each significant line returned by DCD.getPastNoise, by its leading keyword, to a
 * handler that may read further lines up to a terminating ";". Handlers share the passNumber and
 * needsAnotherPass fields: when a definition names a class not yet registered, the handler skips
 * the rest of that definition and asks for another pass, and later passes look up classes already
 * registered instead of adding them. Tokens within a line are checked with getExpectedToken and
 * getValue, and objectModelPackage supplies the prefix for class names written with a leading dot.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
	 
Utility Class that handles ObjectModel Metadata Parsing
and DatabaseInfo Initialization.
 */

public class JDXMeta {
	public static final String JDX_METAVERSIONID_KEY = "01.0 beta 2 (for Android)";
	
	public static final String DATABASE_KEY					= "JDX_DATABASE";

    public static final String JDX_METADATA_FILE_KEY		= "JDX_METADATA_FILE";
	public static final String JDX_METADATA_FILE			= "jdxMetadata.jdx";

	public static final String JDX_PACKAGENAME_KEY			= "JDX_PACKAGE_NAME";
	public static final String JDX_OBJECT_MODEL_PACKAGE_KEY	= "JDX_OBJECT_MODEL_PACKAGE";	
	public static final String JDX_SUPERCLASSNAME_KEY		= "JDX_SUPERCLASS_NAME";
	public static final String JDX_GENERATE_ACCESSOR_METHODS_KEY = "JDX_GENERATE_ACCESSOR_METHODS";
	public static final String JDX_OUTPUT_DIRECTORY_KEY		= "JDX_OUTPUT_DIRECTORY";

	public static final String JDX_EJB_TEMPLATE_FILE_KEY	= "JDX_EJBEAN_TEMPLATE_FNAME";
	public static final String JDX_EJB_PK_TEMPLATE_FILE_KEY	= "JDX_EJBEAN_PK_TEMPLATE_FNAME";
	public static final String JDX_EJB_TEMPLATE_FILE		= "JDXBean.template";
	public static final String JDX_EJB_PK_TEMPLATE_FILE		= "JDXBeanPK.template";
	
	/**
	 * Both this and ENDCLASS_KEY are ";", so a single ";" line closes whichever definition is
	 * currently open; processSP keeps a state flag to tell a class end from the procedure end.
	 */
	public static final String ENDCONFIG_KEY				= ";";

    public static final String PACKAGED_CLASS_NAME_STARTING_KEY = ".";
	// If a class name starts with "." then the object model package name is prefixed to it

	//  Class Definition Keywords
	public static final String CLASS_KEY	= "CLASS";
	public static final String ENDCLASS_KEY = ";";

 	/**
 	 * Top-level keywords are matched by a case-sensitive startsWith on the whole line, so no
 	 * top-level keyword may be a prefix of another one checked before it.
 	 */
 	public static final String COLLECTION_CLASS_KEY				= "COLLECTION_CLASS";
	public static final String VIRTUAL_CLASS_KEY				= "VIRTUAL_CLASS";
	public static final String EXTENDS_KEY						= "EXTENDS";

	public static final String TABLE_KEY					= "TABLE";
	public static final String AGGREGATED_KEY		 		= "AGGREGATED_TABLE";
	public static final String DISCRIMINATING_COLUMN_NAME_KEY	= "DISCRIMINATING_COLUMN_NAME";
	public static final String DISCRIMINATING_COLUMN_VALUE_KEY	= "DISCRIMINATING_COLUMN_VALUE";

	public static final String PRIMARYKEY_KEY				= "PRIMARY_KEY";	
	public static final String REFERENCEKEY_KEY				= "REFERENCE_KEY";

	/**
	 * In this class ATTRIB appears only after an optimistic-locking keyword, where it names the
	 * lock attribute.
	 */
	public static final String ATTRIB_KEY				= "ATTRIB";
	public static final String JOIN_COLLECTION_CLASS_KEY="JOIN_COLLECTION_CLASS";
	public static final String JOIN_CLASS_KEY			= "JOIN_CLASS";
	public static final String JOIN_KEY_KEY				= "JOIN_KEY";
	public static final String JOIN_REFERENCE_KEY_KEY	= "JOIN_REFERENCE_KEY";	
	public static final String IMPLICITATTRIB_KEY		= "IMPLICIT_ATTRIB";
	public static final String ATTRIBTYPE_KEY			= "ATTRIB_TYPE";
	public static final String VIRTUAL_ATTRIB_KEY		= "VIRTUAL_ATTRIB";
	public static final String VIRTUAL_COMPLEXATTRIB_KEY= "VIRTUAL_COMPLEXATTRIB";	
	public static final String SQLMAP_KEY				= "SQLMAP";
	public static final String IGNORE_KEY				= "IGNORE";
	public static final String COLUMNNAME_KEY			= "COLUMN_NAME";	
	public static final String SQLTYPE_KEY				= "SQLTYPE";

	public static final String RELATIONSHIP_KEY			= "RELATIONSHIP";
 	public static final String REFERENCES_KEY			= "REFERENCES";
 	/**
 	 * Prefix on a REFERENCES class name; processComplexAttrib strips it and adds the value 1 to
 	 * the relationship flags.
 	 */
 	public static final String REFERENCE_CAST_KEY		= "!";
 	public static final String INVERSE_KEY				= "INVERSE";	
	public static final String NULLABLE_KEY				= "NULLABLE";
	
	public static final String SEQUENCER_KEY			= "SEQUENCE";
	public static final String INCREMENT_KEY			= "MAX_INCREMENT";
	public static final String START_VALUE_KEY			= "START_WITH";
	public static final String OF_KEY					= "OF";
 	public static final String WITH_KEY					= "WITH";
	public static final String FOR_KEY					= "FOR";

	/**
	 * processCollectionClass maps COLLECTION_TYPE values to codes ARRAY 1, VECTOR 2, HASHTABLE 3
	 * and JAVACOLLECTION 4; NONE is not accepted there.
	 */
	public static final String COLLECTIONTYPE_KEY		= "COLLECTION_TYPE";
 	public static final String COLLECTIONNONE_KEY		= "NONE";
	public static final String COLLECTIONARRAY_KEY		= "ARRAY";
	public static final String COLLECTIONVECTOR_KEY		= "VECTOR";
	public static final String COLLECTIONHASHTABLE_KEY	= "HASHTABLE";
	public static final String COLLECTIONJAVACOLLECTION_KEY	= "JAVACOLLECTION";

	public static final String ORDERBY_KEY				= "ORDERBY";
	public static final String ORDERBYDESC_KEY			= "ORDERBY_DESC";
 	public static final String ELEMENTCLASS_KEY			= "ELEMENT_CLASS";
	public static final String ELEMENTTABLE_KEY			= "ELEMENT_TABLE";
	public static final String BYREFERENCE_KEY			= "BYREFERENCE";
	/**
	 * Containment codes set by processComplexAttrib: EMBEDDED 0, the default 1, BYVALUE 2, INLINE
	 * 3; processSet accepts EMBEDDED (0) and REFERENCED (1) as the default containment.
	 */
	public static final String EMBEDDED_KEY				= "EMBEDDED";	
	public static final String INLINE_KEY				= "INLINE";	
 	public static final String BYVALUE_KEY				= "BYVALUE";
 	public static final String REFERENCEDKEY_KEY		= "REFERENCED_KEY";
 	public static final String HETEROGENEOUS_KEY		= "HETEROGENEOUS";
 	public static final String AUTO_INSTANTIATE_KEY		= "AUTO_INSTANTIATE";

 	public static final String REMARK_KEY				= "REM";
	public static final String COMMENT_KEY				= "//";
	public static final String PASSTHRU_KEY				= "PASSTHRU_SQL";
	public static final String SET_KEY					= "SET";
	public static final String DEFAULT_ATTRIB_CONTAINMENT_KEY = "DEFAULT_ATTRIB_CONTAINMENT";
 	public static final String REFERENCED_KEY			= "REFERENCED";
	
	public static final String STORED_PROC_KEY			= "STORED_PROC";
	public static final String END_STORED_PROC_KEY		= "END_STORED_PROC";
	public static final String SP_CLASS_KEY				= "SP_CLASS";
	public static final String SPOUT_CLASS_KEY			= "SPOUT_CLASS";
 	public static final String SP_COLUMN_OUT_KEY		= "SP_COLUMN_OUT";
 	public static final String SP_COLUMN_RETURN_KEY		= "SP_COLUMN_RETURN";
 	public static final String JAVA_SQLTYPE_KEY			= "JAVA_SQLTYPE";
	
	/**
	 * OPTIMISTIC_LOCKING_VALUE is followed by LCK_TIMESTAMP (java.sql.Timestamp, mode 0) or
	 * LCK_VERSION (long, mode 1).
	 */
	public static final String OPT_LCK_VALUE_KEY		= "OPTIMISTIC_LOCKING_VALUE";
	public static final String OPT_LCK_VALUE_TIMESTAMP_KEY	= "LCK_TIMESTAMP";
	public static final String OPT_LCK_VALUE_VERSION_KEY	= "LCK_VERSION";
	
	public static final String RDBMS_GENERATED_KEY		= "RDBMS_GENERATED";

	public static final String QUERY_NAME_KEY			= "QUERY_NAME";
	public static final String QUERY_PREDICATE_KEY		= "PREDICATE";
	
	/**
	 * CACHE line form: CACHE MODE READONLY or READWRITE, then optionally PRE_POPULATE query, then
	 * optionally CONFIG LRU with an optional SIZE n.
	 */
	public static final String CACHE_KEY				= "CACHE";
	public static final String CACHEMODE_KEY			= "MODE";
	public static final String CACHEMODE_READONLY_KEY	= "READONLY";
	public static final String CACHEMODE_READWRITE_KEY	= "READWRITE";	
	public static final String CACHECONFIG_KEY			= "CONFIG";
	public static final String CACHECONFIG_LRU_KEY		= "LRU";		
	public static final String CACHECONFIG_LRU_SIZE_KEY	= "SIZE";
	public static final String CACHE_PREPOPULATE_KEY	= "PRE_POPULATE";
	/**
	 * SECONDARY_CACHE TYPE COHERENCE or GIGASPACES NAME name, mapped to the type codes 1 and 2.
	 */
	public static final String SECONDARY_CACHE_KEY		= "SECONDARY_CACHE";
	public static final String CACHETYPE_KEY			= "TYPE";
	public static final String CACHETYPE_COHERENCE_KEY	= "COHERENCE";
	public static final String CACHETYPE_GIGASPACES_KEY	= "GIGASPACES";
	public static final String CACHENAME_KEY			= "NAME";
	
 	public static final String copyRight = "(c)1997-2014 Example Vendor Ltd. All rights reserved";
	public static final String patentRight = "(c)1997-2014 Example Vendor Ltd. All rights reserved. Patented Technology (US Patent 6,163,776)";

 	/**
 	 * Passed as the threshold argument to every JXUtilities.debugMessage call; the constructor
 	 * replaces this default.
 	 */
 	int debugLevel = 5;
 	/**
 	 * Current pass: 0 until processInput sets it to 1, then incremented after each pass. Handlers
 	 * read it to decide whether to add or look up definitions and whether a missing reference is
 	 * still tolerated.
 	 */
 	int passNumber = 0;
 	
 	/**
 	 * Set by handlers during a pass when a referenced class was not registered yet; processInput
 	 * clears it before each pass and loops while it is set.
 	 */
 	boolean needsAnotherPass = false;
	
	/**
	 * Package prefix for class names that begin with "."; null turns prefixing off.
	 */
	String objectModelPackage = null;

	public JDXMeta(int debugLevelIn) {
		debugLevel = debugLevelIn;
	}
	
	/**
	 * Consumes significant lines until one starts with key, and that matching line is consumed
	 * too; at end of input it returns without error. Used to skip the rest of a definition that is
	 * already handled or is deferred.
	 */
	public void getPastStartingKey(BufferedReader br, String key) throws Exception {
		String noise = null;
				
		while ((noise = DCD.getPastNoise(br)) != null) {
			if (noise.startsWith(key))
				break;
		}
	}

	/**
	 * Reads configuration properties through JXUtilities.getJDXConfig without touching any field
	 * of this object.
	 */
	public Properties getJDXConfig(BufferedReader br) throws Exception {
		return JXUtilities.getJDXConfig(br);
	}

	/**
	 * Applies only to names resolved afterwards, so it has to be called before processInput for
	 * dotted names to be expanded.
	 */
	public void setJDXObjectmodelPackage(String jdxObjectModelPackage) {
		objectModelPackage = jdxObjectModelPackage;
	}

	/**
	 * Example: with objectModelPackage "app.model", ".Employee" becomes "app.model.Employee"; a
	 * name without the leading dot, or any name while the package is null, is returned unchanged.
	 */
	private String getEffectiveClassName(String name) {
		String className;
		
		className = name;
		
		if (objectModelPackage != null) {
			if (name.startsWith(PACKAGED_CLASS_NAME_STARTING_KEY)) {
				className = objectModelPackage + name;
			}
		}
		
		JXUtilities.debugMessage(0, debugLevel, "In getEffectiveClassName, returning " + className);
 		return className;
	}
	
	/**
	 * Runs the whole parse: a license check, optional built-in dummy registrations, repeated
	 * passes until no forward references remain, then di.doDefaultSettings(). The reader is closed
	 * in the finally block, so it cannot be reused by the caller, even after an exception.
	 */
	public void processInput(DatabaseInfo di, BufferedReader br) throws Exception {

		JDXUtil.check_lic_expired(); 

		try {	
			// Register a virtual dummy class and a generic hashtable collection of it
			if (!di.revEngg()) { 
				final String dummyClassName = "com.zaltavo.jdx.JDXUtilDummy";
				final String dummyPrimaryKey = "PRIMARY_KEY fieldInt";

				di.setDefaultAttribContainment(0);
				TableInfo dummyTable = di.addTable("JDXUtilDummyTable");
				dummyTable.setVirtual(true);
				processPrimaryKey(di.addClass(dummyClassName, dummyTable), dummyPrimaryKey);
				// Type 3 is the HASHTABLE collection code, with the dummy class as element class.
				processPrimaryKey(di.addCollectionClass("JDXGenericHashtable", 3, dummyClassName, 1, dummyTable), dummyPrimaryKey);
				di.setDefaultAttribContainment(1);
			}
			
			this.passNumber = 1;
			this.needsAnotherPass = true;
			
			// Marks the start so later passes can reset to it; BufferedReader.reset throws
			// IOException if more than 256000 characters were read since the mark, so larger
			// inputs can only be parsed in a single pass.
			br.mark (256000);
			
			// At most three passes run: unknown collection element or join classes are fatal in
			// pass 2, unknown non-inline relationship targets are fatal in pass 3, and inline
			// targets are deferred only in pass 1.
			while ( this.needsAnotherPass ) {
				this.needsAnotherPass = false;

				// Later passes rewind to the mark and restore REFERENCED containment, because SET
				// lines read in the previous pass may have changed it.
				if (this.passNumber > 1) {
					br.reset();
					di.setDefaultAttribContainment(1);
				}

				JXUtilities.debugMessage( 0, debugLevel, "iterateProcessInput for passNumber: " + this.passNumber );
				
				processInputPass(di, br);
				
				this.passNumber++;				
			}
		
			// Reached only after the last pass completes without an exception.
			di.doDefaultSettings();
			
		} catch (Exception e) {
			throw e;
		} finally {
			br.close();		
		}
	}
	
	/**
	 * Each significant line picks a handler by its leading keyword; handlers that own a block
	 * consume lines up to its terminator, so on return the reader sits at the next top-level
	 * definition. Any other line is logged and ends the process with System.exit(1) instead of
	 * throwing.
	 */
	private void processInputPass(DatabaseInfo di, BufferedReader br) throws Exception {
        String noise;
 
        while ((noise = DCD.getPastNoise(br)) != null) {
 			if (noise.startsWith(CLASS_KEY)) { // non-virtual class
				processClass(di, br, noise, false);
			} else if (noise.startsWith(VIRTUAL_CLASS_KEY)) { // virtual class
				processClass(di, br, noise, true);
			} else if (noise.startsWith(COLLECTION_CLASS_KEY)) { // collection class
				processCollectionClass(di, br, noise, false);
			} else if (noise.startsWith(JOIN_COLLECTION_CLASS_KEY)) { // join collection class
				processCollectionClass(di, br, noise, true);
			} else if (noise.startsWith(STORED_PROC_KEY)) { // stored proc
				processSP(di, br, noise);
			} else if (noise.startsWith(SEQUENCER_KEY)) {
				processSequencer(di, noise);
			} else if (noise.startsWith(SET_KEY)) {
				processSet(di, noise);
			} else {
				JXUtilities.log("Error: Invalid input: " + noise);
				System.exit(1);
			}
        }
    }

	/**
	 * Only pass 1 registers the procedure; later passes skip ahead to the END_STORED_PROC line.
	 */
	private void processSP(DatabaseInfo di, BufferedReader br, String noise) throws Exception {
		// parseState tells whether an SP_CLASS or SPOUT_CLASS block is open, because its closing
		// ";" is the same token that also ends the procedure.
		int parseState = 0, SP_STATE_AFTER_CLASS = 1;
		String spClassName = null;
		String errPrefix = null;
		StringTokenizer st = new StringTokenizer(noise);
		
		ClassInfo ci = null;
		boolean spDone = false;
		final String ERR_PREFIX = "Error in processSP ";
		
		if (this.passNumber > 1) {
			// already processed in pass 1
			JXUtilities.debugMessage(0, debugLevel, "In processSP, calling getPastStartingKey");
			getPastStartingKey(br, END_STORED_PROC_KEY);
			return;
		}
		
		String storedProcName = getValue(st, STORED_PROC_KEY, ERR_PREFIX);
		errPrefix = ERR_PREFIX + " for " + storedProcName;

		JXUtilities.debugMessage( 2, debugLevel, "In processSP for " + storedProcName );
 
		SPInfo si = di.addSP(storedProcName);

		// Example: SP_CLASS .Row, some SQLMAP lines, ";", then ";" ends the procedure: the first
		// ";" resets parseState and the second sets spDone. END_STORED_PROC ends it in either
		// state.
		while ((spDone == false) && ((noise = DCD.getPastNoise(br)) != null)) {
			if (noise.startsWith(ENDCONFIG_KEY)) {
				// the first ";" after a class ends that class, otherwise it ends this SP
				if (parseState == SP_STATE_AFTER_CLASS) {
					parseState = 0;
				} else {
					spDone = true;
				}					
			} else if (noise.startsWith(END_STORED_PROC_KEY)) {
				spDone = true;
			} else if (noise.startsWith(SP_CLASS_KEY)){
				parseState = SP_STATE_AFTER_CLASS;
				st = new StringTokenizer(noise);
				spClassName = getValue(st, SP_CLASS_KEY, errPrefix);
				spClassName = getEffectiveClassName(spClassName);

				// The result-set class is built directly with a null third argument instead of
				// going through di.addClass; SQLMAP and IGNORE lines that follow apply to the most
				// recent such class.
				ci = new ClassInfo(di, spClassName, null);
				si.addResultsetClass(ci);
			} else if (noise.startsWith(SPOUT_CLASS_KEY)){
				parseState = SP_STATE_AFTER_CLASS;
				st = new StringTokenizer(noise);
				spClassName = getValue(st, SPOUT_CLASS_KEY, errPrefix);
				spClassName = getEffectiveClassName(spClassName);

				ci = new ClassInfo(di, spClassName, null);
				si.setOutClass(ci);
			} else if (noise.startsWith(SP_COLUMN_OUT_KEY)){
				st = new StringTokenizer(noise);
				String columnName = getValue(st, SP_COLUMN_OUT_KEY, errPrefix);
				String javaSQLType = getValue(st, JAVA_SQLTYPE_KEY, errPrefix);
				
				si.addExplicitOutColumn(columnName, javaSQLType);
			} else if (noise.startsWith(SP_COLUMN_RETURN_KEY)){
				st = new StringTokenizer(noise);
				String columnName = getValue(st, SP_COLUMN_RETURN_KEY, errPrefix);
				String javaSQLType = getValue(st, JAVA_SQLTYPE_KEY, errPrefix);
				
				si.setExplicitReturnColumn(columnName, javaSQLType);
			} else if (noise.startsWith(SQLMAP_KEY)) {
				// A preceding SP_CLASS or SPOUT_CLASS is required; ci stays set after that class's
				// ";", so these lines are still accepted later in the same procedure.
				if (ci == null) {
					throw new JDXException(errPrefix + ": Out of context specification of SQLMAP");
				}
				processSQLMap(ci, noise);
			} else if (noise.startsWith(IGNORE_KEY)) {
				if (ci == null) {
					throw new JDXException(errPrefix + ": Out of context specification of IGNORE");
				}
				processIgnore(ci, noise);
			} else {
				JXUtilities.log(errPrefix + ": Invalid input: " + noise);				
				System.exit(1);
			} // if
		} // while
	}

	/**
	 * Example: SEQUENCE seq1 MAX_INCREMENT 20 START_WITH 100 registers start 100 and increment 20;
	 * without START_WITH the start is 1. Non-numeric values raise NumberFormatException, and an
	 * extra token other than START_WITH is rejected by getValue. Registration happens only in pass
	 * 1, so a sequence is not added twice.
	 */
	private void processSequencer(DatabaseInfo di, String noise) throws Exception {
		if (this.passNumber <= 1) {
			StringTokenizer st = new StringTokenizer(noise);
			final String ERR_PREFIX = "Error in processSequencer ";

			String sequenceName = getValue(st, SEQUENCER_KEY, ERR_PREFIX);
			String errPrefix = ERR_PREFIX + " for " + sequenceName;

			JXUtilities.debugMessage( 2, debugLevel, "In processSequencer for " + sequenceName );

			String incrementValue = getValue(st, INCREMENT_KEY, errPrefix);
			int increment = new Integer(incrementValue).intValue();

			int startValue = 1;
			if (st.hasMoreTokens()) {
				String startWithValue = getValue(st, START_VALUE_KEY, errPrefix);
				startValue = new Integer(startWithValue).intValue();
			}

			di.addSequence(sequenceName, startValue, increment);
		}
	}

	/**
	 * Runs on every pass. DEFAULT_ATTRIB_CONTAINMENT is the only setting accepted: EMBEDDED maps
	 * to 0 and REFERENCED to 1, ignoring case, and the value is stored through
	 * di.setDefaultAttribContainment.
	 */
	private void processSet(DatabaseInfo di, String noise) throws Exception {
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processSet ";

		String setName = getValue(st, SET_KEY, ERR_PREFIX);
		String errPrefix = ERR_PREFIX + " for " + setName;

		JXUtilities.debugMessage( 2, debugLevel, "In processSet for " + setName );

		if (setName.equalsIgnoreCase(DEFAULT_ATTRIB_CONTAINMENT_KEY)) {
			String containment = JXUtilities.getComplexToken(st, errPrefix);
			int containmentMode;

			if (containment.equalsIgnoreCase(EMBEDDED_KEY)) {
				containmentMode = 0;
			} else if (containment.equalsIgnoreCase(REFERENCED_KEY)) {
				containmentMode = 1;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + containment);
			}

			di.setDefaultAttribContainment(containmentMode);
		} else {
			throw new JDXException(errPrefix + ": illegal keyword " + setName);
		}
	}

	/**
	 * Consumes exactly one token and compares it ignoring case; a missing token and a different
	 * token each raise a JDXException carrying errPrefix.
	 */
	public static void getExpectedToken(StringTokenizer st, String expectedToken, String errPrefix) throws Exception {
 		if (st.hasMoreTokens() == false) {
			throw new JDXException(errPrefix + ": expected keyword " + expectedToken
								+ " not found");
		}
		String nextToken = st.nextToken();
		
		if (!nextToken.equalsIgnoreCase(expectedToken))
			throw new JDXException(errPrefix + ": Instead of a possible keyword " + expectedToken
								+ ", found " + nextToken);
	}

	/**
	 * Reads a keyword and then its value. For example, with tokens "TABLE EMP" and expectedToken
	 * TABLE it returns "EMP"; the keyword is matched ignoring case, but the value is returned as
	 * written.
	 */
	public static String getValue(StringTokenizer st, String expectedToken, String errPrefix) throws Exception {
 		
		getExpectedToken(st, expectedToken, errPrefix);
		
		if (st.hasMoreTokens() == false) {
			throw new JDXException(errPrefix + ": keyword " + expectedToken
								+ " should be followed by its value");
		}
		
		String nextToken = st.nextToken().trim();
		return nextToken;
	}

	/**
	 * Header forms: CLASS name [TABLE t], VIRTUAL_CLASS name [EXTENDS super [TABLE t]], or
	 * VIRTUAL_CLASS name TABLE t. Pass 1 registers the class; later passes look it up and reapply
	 * the body lines to it.
	 */
	private void processClass(DatabaseInfo di, BufferedReader br, String noise, boolean isVirtual) throws IOException, ClassNotFoundException, Exception, IllegalAccessException {
		StringTokenizer st = new StringTokenizer(noise);
		String className;
		String errPrefix;
		boolean tableMode = false;
		final String ERR_PREFIX = "Error in processClass ";

		boolean pkDefined = false;
		String tableName;
		TableInfo ti;
		ClassInfo ci;

		className = getValue(st, ((isVirtual)? VIRTUAL_CLASS_KEY : CLASS_KEY), ERR_PREFIX);
		className = getEffectiveClassName(className);

		errPrefix = ERR_PREFIX + " for " + className;
		
		String superClassName = null;
		// Only virtual classes accept EXTENDS or a bare TABLE right after the name; for
		// VIRTUAL_CLASS .A TABLE T, the TABLE token is consumed here and tableMode makes the next
		// token the table name.
		if (isVirtual && st.hasMoreTokens()) {
			String nextToken = st.nextToken();
			if (nextToken.equalsIgnoreCase(EXTENDS_KEY)) {
				if (st.hasMoreTokens()) {
					superClassName = st.nextToken();
				}				
			} else if (nextToken.equalsIgnoreCase(TABLE_KEY)) {
				tableMode = true;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + nextToken);
			}
		}
			
		// Otherwise a remaining TABLE clause is parsed with getValue. With no clause at all, the
		// table name is derived from the class name by JDXUtil.getDefaultTableName with the
		// argument 30.
		if (tableMode && st.hasMoreTokens()) {
			tableName = st.nextToken();
		} else {
			if (st.hasMoreTokens())
				tableName = getValue(st, TABLE_KEY, errPrefix);
			else
				tableName = JDXUtil.getDefaultTableName(className, 30);
		}			

		JXUtilities.debugMessage( 2, debugLevel, "\nIn processClass, className=" + className + ", tableName=" + tableName);

		// The table is added on every pass, before the class is added or looked up.
		ti = di.addTable(tableName);

		if (this.passNumber == 1) {
			if (isVirtual) {
				ci = di.addVirtualClass(className, superClassName, ti);
			} else {
				ci = di.addClass(className, ti);
			}
		} else {
			ci = di.getClassInfo(className);
		}

		boolean classDone = false;

		// The loop ends at the class's ";", at end of input, or when a RELATIONSHIP handler has
		// skipped the rest of the definition and returned true.
		while ((classDone == false) && ((noise = DCD.getPastNoise(br)) != null)) {
			if (noise.startsWith(ENDCLASS_KEY)) {	// end class
				classDone = true;
			} else if (noise.startsWith(AGGREGATED_KEY)) {
				processAggregated(ci, noise);
			} else if (noise.startsWith(PRIMARYKEY_KEY)) {
				processPrimaryKey(ci, noise);
				pkDefined = true;
			} else if (noise.startsWith(IMPLICITATTRIB_KEY)) {
				processImplicitAttrib(ci, noise);
			} else if (noise.startsWith(VIRTUAL_ATTRIB_KEY)) {
				processVirtualAttrib(ci, noise);	
			} else if (noise.startsWith(VIRTUAL_COMPLEXATTRIB_KEY)) {
				processVirtualComplexAttrib(ci, noise);
			} else if (noise.startsWith(REFERENCEKEY_KEY)) {
				processReferenceKey(ci, noise);
			} else if (noise.startsWith(SQLMAP_KEY)) {
				processSQLMap(ci, noise);
			} else if (noise.startsWith(RDBMS_GENERATED_KEY)) {
				processRdbmsGenerated(ci, noise);
			} else if (noise.startsWith(IGNORE_KEY)) {
				processIgnore(ci, noise);
			} else if (noise.startsWith(RELATIONSHIP_KEY)) {
				// When the referenced class is unknown, processComplexAttrib has already consumed
				// up to the next ";", which is taken as this class's end, so the loop must stop
				// here.
				classDone = processComplexAttrib(ci, di, br, noise);
			} else if (noise.startsWith(OPT_LCK_VALUE_KEY)) {
				processOptimisticLock(ci, noise);
			} else if (noise.startsWith(QUERY_NAME_KEY)) {
				processNamedQuery(ci, noise);
			} else if (noise.startsWith(CACHE_KEY)) {
				processCacheInfo(ci, noise);
			} else if (noise.startsWith(SECONDARY_CACHE_KEY)) {
				processSecondaryCacheInfo(ci, noise);
			} else {
				JXUtilities.log(errPrefix + ": Invalid input: " + noise);				
				System.exit(1);
			}
		}

		// Unless reverse engineering, a primary key is required, and the check also runs when a
		// deferred RELATIONSHIP ended the body early, so PRIMARY_KEY lines have to come before any
		// relationship that may be deferred.
		if (!di.revEngg() && pkDefined == false) {	
			throw new JDXException(errPrefix + ": Primary key must be specified for the class " );
		}
	}

	/**
	 * Header form: COLLECTION_CLASS or JOIN_COLLECTION_CLASS name COLLECTION_TYPE t ELEMENT_CLASS
	 * e [JOIN_CLASS j] [ELEMENT_TABLE et]; JOIN_CLASS is required for join collections and comes
	 * before ELEMENT_TABLE.
	 */
	private void processCollectionClass(DatabaseInfo di, BufferedReader br, String noise, boolean isJoinCollection) throws IOException, ClassNotFoundException, Exception, IllegalAccessException {
		StringTokenizer st = new StringTokenizer(noise);
		String className;
		String errPrefix;

		final String ERR_PREFIX = "Error in processCollectionClass ";

		boolean pkDefined = false;
		String elementClassName;
		String elementTableName;
		String joinClassName = null;
		String joinTableName;
		CollectionClassInfo ci;
		ClassInfo eci, jci;
		TableInfo eti, jti;
		
		String cpdString;

		if (isJoinCollection) {
			className = getValue(st, JOIN_COLLECTION_CLASS_KEY, ERR_PREFIX);
		} else {
			className = getValue(st, COLLECTION_CLASS_KEY, ERR_PREFIX);
		}
			
		className = getEffectiveClassName(className);

		errPrefix = ERR_PREFIX + " for " + className;
		JXUtilities.debugMessage( 0, debugLevel, "\nIn processCollectionClass for " + className );
		
		// Retrieve the collection type for the collection class
		cpdString = getValue(st, COLLECTIONTYPE_KEY, errPrefix);

		int collectionType; 
		if (cpdString.equalsIgnoreCase(COLLECTIONARRAY_KEY)) {
			collectionType = 1; 
		} else if (cpdString.equalsIgnoreCase(COLLECTIONVECTOR_KEY)) {
			collectionType = 2; 
		} else if (cpdString.equalsIgnoreCase(COLLECTIONHASHTABLE_KEY)) {
			collectionType = 3; 
		} else if (cpdString.equalsIgnoreCase(COLLECTIONJAVACOLLECTION_KEY)) {
			collectionType = 4; 
		} else {
			throw new JDXException(errPrefix + ": Unknown collection type " + cpdString);		
		}
		
		elementClassName = getValue(st, ELEMENTCLASS_KEY, errPrefix);
		elementClassName = getEffectiveClassName(elementClassName);
		
		// The element class must already be registered. In pass 1 a forward reference skips the
		// whole definition to its ";" and requests another pass; in pass 2 or later it is fatal.
		eci = di.getClassInfo(elementClassName);

		if (eci == null) {	// could not find this class. Do not treat as an error if the first pass.
			if (this.passNumber == 1) {
				JXUtilities.debugMessage( 0, debugLevel, "In processCollectionClass, pass 1: unknown element class " + elementClassName
					+ ", ignoring and continuing.");
				this.needsAnotherPass = true;
				getPastStartingKey(br, ENDCLASS_KEY);
				return;
			} else {
				throw new JDXException(errPrefix + ": Unknown element class " + elementClassName);		
			}
		}

		jci = null;
		jti = null;
		if (isJoinCollection) {
			joinClassName = getValue(st, JOIN_CLASS_KEY, errPrefix);
			joinClassName = getEffectiveClassName(joinClassName);
			jci = di.getClassInfo(joinClassName);
			if (jci == null) {
				if (this.passNumber == 1) {
					JXUtilities.debugMessage( 0, debugLevel, "In processCollectionClass, pass 1: unknown join class " + joinClassName
							+ ", ignoring and continuing.");
					this.needsAnotherPass = true;
					getPastStartingKey(br, ENDCLASS_KEY);
					return;
				} else {
					throw new JDXException(errPrefix + ": Unknown join class " + joinClassName);
				}
			}
			// The join table is the join class's own table, added to di.
			joinTableName = jci.getTableName();
			jti = di.addTable(joinTableName);
		} 
		
		if (st.hasMoreTokens()) {
			elementTableName = getValue(st, ELEMENTTABLE_KEY, errPrefix);
		} else {
			// Without ELEMENT_TABLE, the element class's table is used.
			elementTableName = eci.getTableName();
		}
		
		eti = di.addTable(elementTableName);
	
		JXUtilities.debugMessage( 2, debugLevel, "In processCollectionClass, className=" + className
					   + ", Element className=" + elementClassName
					   + ", elementTableName=" + elementTableName
					);
		
		ci = null;

		// Later passes reuse a collection registered in an earlier pass; one deferred in pass 1 is
		// still null here and is added now.
		if (this.passNumber > 1) {
			ci = (CollectionClassInfo)di.getClassInfo(className);
		}
		
		if (ci == null) {
			if (isJoinCollection) {
				ci = (CollectionClassInfo) di.addJoinCollectionClass(className, collectionType, elementClassName, 1, eti, joinClassName, jti);
			} else {
				ci = (CollectionClassInfo) di.addCollectionClass(className, collectionType, elementClassName, 1, eti);
			}
		}
			
		boolean classDone = false;
		String [] constructorArgument = null;
		String refKeyName = null;
		// Defaults used when the body gives no JOIN_REFERENCE_KEY or REFERENCE_KEY; refKeyName and
		// inverseAttribName fall back to "PrimaryKey" and the primary key's source attributes once
		// PRIMARY_KEY is read.
		String joinReferenceKeyName = "PrimaryKey";
		String [] inverseAttribName = null;
		boolean distinctMode = false;
		String [] joinKeyAttribNames = null;

		while ((classDone == false) && ((noise = DCD.getPastNoise(br)) != null)) {
			if (noise.startsWith(ENDCLASS_KEY)) {	// end class
				classDone = true;
			} else if (noise.startsWith(PRIMARYKEY_KEY)) {
				processPrimaryKey(ci, noise);
				pkDefined = true;
				// A REFERENCE_KEY line after PRIMARY_KEY overrides this default, but a PRIMARY_KEY
				// line after REFERENCE_KEY keeps the explicit key.
				if (refKeyName == null) {
					refKeyName = "PrimaryKey";
					inverseAttribName = ci.getPrimaryKeySourceAttribs();
				}
			} else if (noise.startsWith(REFERENCEKEY_KEY)) {
				st = new StringTokenizer(noise);
				refKeyName = getValue(st, REFERENCEKEY_KEY, errPrefix);				
				JXUtilities.debugMessage( 1, debugLevel, "Reference key name " + refKeyName);
				inverseAttribName = JXUtilities.getAttribNames(st);
			} else if (noise.startsWith(JOIN_KEY_KEY)) {
				if (!isJoinCollection) {
					throw new JDXException(errPrefix + ": JOIN_KEY specification not valid for a regular COLLECTION_CLASS " + className);
				}
				st = new StringTokenizer(noise);
				// Skips the JOIN_KEY keyword itself; the rest of the line lists the attribute
				// names.
				st.nextToken();
				joinKeyAttribNames = JXUtilities.getAttribNames(st);
			} else if (noise.startsWith(JOIN_REFERENCE_KEY_KEY)) {
				if (!isJoinCollection) {
					throw new JDXException(errPrefix + ": JOIN_REFERENCE_KEY specification not valid for a regular COLLECTION_CLASS ");
				}
				st = new StringTokenizer(noise);
				joinReferenceKeyName = getValue(st, JOIN_REFERENCE_KEY_KEY, errPrefix);				
			} else if (noise.startsWith(SQLMAP_KEY)) {
				processSQLMap(ci, noise);
			} else if (noise.startsWith(RDBMS_GENERATED_KEY)) {
				processRdbmsGenerated(ci, noise);
			} else if (noise.startsWith(IGNORE_KEY)) {
				processIgnore(ci, noise);
			} else if (noise.startsWith(ORDERBYDESC_KEY)) { 
				st = new StringTokenizer(noise);
				st.nextToken();
				constructorArgument = JXUtilities.getAttribNames(st);
				distinctMode = true;
			} else if (noise.startsWith(ORDERBY_KEY)) { 
				st = new StringTokenizer(noise);
				st.nextToken();
				constructorArgument = JXUtilities.getAttribNames(st);
			} else {
				JXUtilities.log(errPrefix + ": Invalid input: " + noise);				
				System.exit(1);
			}
		}

		// Checked after the body, so PRIMARY_KEY may appear anywhere before ";"; join collections
		// also need JOIN_KEY.
		if (!pkDefined) {	
			throw new JDXException(errPrefix + ": Primary key must be specified for the collection class " );
		}

		if (isJoinCollection) {
			if (joinKeyAttribNames == null) {
				throw new JDXException(errPrefix + ": JOIN_KEY attributes must be specified for the collection class");
			}
			((JoinCollectionClassInfo)ci).setJoinCollectionReferenceKeyInfo(
										  refKeyName, inverseAttribName, joinKeyAttribNames, joinReferenceKeyName,
										  constructorArgument, distinctMode);
		} else {
			ci.setCollectionReferenceKeyInfo(refKeyName, inverseAttribName, constructorArgument, distinctMode);
		}		
	}

	/**
	 * Example: AGGREGATED_TABLE DISCRIMINATING_COLUMN_NAME kind DISCRIMINATING_COLUMN_VALUE X sets
	 * both values; either may be left out and stays null. A name keyword at the end of the line
	 * makes the tokenizer throw NoSuchElementException rather than a JDXException.
	 */
	private void processAggregated(ClassInfo ci, String noise) throws Exception {
		String token;
		
		JXUtilities.debugMessage( 1, debugLevel, "Entering processAggregated");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processAggregated for " + ci.getName();
		String discriminatingColumnName = null;
		String discriminatingColumnValue = null;
		
		getExpectedToken(st, AGGREGATED_KEY, ERR_PREFIX);
		
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			
			if (token.equalsIgnoreCase(DISCRIMINATING_COLUMN_NAME_KEY)) {
				discriminatingColumnName = st.nextToken();
			} else if (token.equalsIgnoreCase(DISCRIMINATING_COLUMN_VALUE_KEY)) {
				discriminatingColumnValue = JXUtilities.getComplexToken(st, ERR_PREFIX);
			} else {
				throw new JDXException(ERR_PREFIX + ": illegal keyword " + token);
			}
			
		}
		ci.setAggregatedInfo(discriminatingColumnName, discriminatingColumnValue);
	}

	/**
	 * Every token after PRIMARY_KEY is read as an attribute name by JXUtilities.getAttribNames;
	 * the same path handles the built-in "PRIMARY_KEY fieldInt".
	 */
	private void processPrimaryKey(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processPrimaryKey");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processPrimaryKey for " + ci.getName();
		
		getExpectedToken(st, PRIMARYKEY_KEY, ERR_PREFIX);
		
		String[] keyArray = JXUtilities.getAttribNames(st);
		ci.setPrimaryKeyInfo(keyArray);
	}
	
	/**
	 * Form: REFERENCE_KEY keyName followed by the attribute list.
	 */
	private void processReferenceKey(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processReferenceKey");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processReferenceKey for " + ci.getName();
		
		String refKeyName = getValue(st, REFERENCEKEY_KEY, ERR_PREFIX);

		JXUtilities.debugMessage( 1, debugLevel, "Reference key name " + refKeyName);

		String[] keyArray = JXUtilities.getAttribNames(st);
		ci.setReferenceKeyInfo(refKeyName, keyArray);
	}

	/**
	 * Form: SQLMAP FOR attrib followed, in any order, by COLUMN_NAME c, SQLTYPE type and NULLABLE.
	 * Parts not given are passed as null, nullable stays false unless NULLABLE appears, and a
	 * repeated keyword overwrites its earlier value.
	 */
	private void processSQLMap(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processSQLMap");
		
		final String ERR_PREFIX = "Error in processSQLMap for " + ci.getName();

		String sqlMapForAttrib = null;
		String sqlMapColumnName = null;
		String sqlMapJavaSQLTypeName = null;
		boolean nullable = false;
		String token;
		
		StringTokenizer st = new StringTokenizer(noise);
		
		getExpectedToken(st, SQLMAP_KEY, ERR_PREFIX);

		sqlMapForAttrib = getValue(st, FOR_KEY, ERR_PREFIX);
		
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.equalsIgnoreCase(COLUMNNAME_KEY)) {
				sqlMapColumnName = st.nextToken();
			} else if (token.equalsIgnoreCase(SQLTYPE_KEY)) {
				sqlMapJavaSQLTypeName = JXUtilities.getComplexToken(st, ERR_PREFIX);
			} else if (token.equalsIgnoreCase(NULLABLE_KEY)) {
				nullable = true;
			} else {
				throw new JDXException(ERR_PREFIX + ": illegal keyword " + token);
			}
		}

		ci.setSQLType(sqlMapForAttrib, sqlMapColumnName, sqlMapJavaSQLTypeName, nullable);
	}

	/**
	 * Lists the attributes after RDBMS_GENERATED and hands them to ci.RDBMSGeneratedAttribs.
	 */
	private void processRdbmsGenerated(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processREBMSGenerated");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processREBMSGenerated for " + ci.getName();
		
		getExpectedToken(st, RDBMS_GENERATED_KEY, ERR_PREFIX);
		
		String[] attribNames = JXUtilities.getAttribNames(st);
		ci.RDBMSGeneratedAttribs(attribNames);
	}

	/**
	 * The second argument tells ClassInfo whether this is pass 1, since a class body is reapplied
	 * on each later pass.
	 */
	private void processIgnore(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processIgnore");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processIgnore for " + ci.getName();
		
		getExpectedToken(st, IGNORE_KEY, ERR_PREFIX);
		
		String[] attribNames = JXUtilities.getAttribNames(st);
		ci.ignoreAttribs(attribNames, (passNumber == 1));
	}

	/**
	 * Example: OPTIMISTIC_LOCKING_VALUE LCK_VERSION ATTRIB rowVer RDBMS_GENERATED yields attribute
	 * rowVer of type long, mode 1, generated by the database. Without ATTRIB the attribute name is
	 * the keyword itself, such as LCK_TIMESTAMP. A missing keyword after OPTIMISTIC_LOCKING_VALUE
	 * raises NoSuchElementException from the tokenizer.
	 */
	private void processOptimisticLock(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processOptimisiticLock");
		
		final String ERR_PREFIX = "Error in processOptimisiticLock for " + ci.getName();
		boolean isRdbmsGenerated = false;

		StringTokenizer st = new StringTokenizer(noise);

		getExpectedToken(st, OPT_LCK_VALUE_KEY, ERR_PREFIX);
		
		String keyword = st.nextToken();
		
		String attribName = null;
		String attribType = null;
		
		boolean versionMode;
		
		if (keyword.equalsIgnoreCase(OPT_LCK_VALUE_TIMESTAMP_KEY)) {
			attribType = "java.sql.Timestamp";
			versionMode = false;
		} else if (keyword.equalsIgnoreCase(OPT_LCK_VALUE_VERSION_KEY)) {
			attribType = "long";
			versionMode = true;
		} else {
			throw new JDXException(ERR_PREFIX + ": illegal keyword " + keyword);
		}
		
		attribName = keyword;
		
		while (st.hasMoreTokens()) {
			keyword = st.nextToken();
			
			if (keyword.equalsIgnoreCase(ATTRIB_KEY)) {
				attribName = st.nextToken();
			} else if (keyword.equalsIgnoreCase(RDBMS_GENERATED_KEY)) {
				isRdbmsGenerated = true;
			} else {
				throw new JDXException(ERR_PREFIX + ": illegal keyword " + keyword);
			}	
		}
		
		ci.createOCCAttribInfo(attribName, attribType, (versionMode)? 1 : 0, isRdbmsGenerated);
	}

	/**
	 * Form: QUERY_NAME name [PREDICATE text]; the predicate is read with
	 * JXUtilities.getComplexToken and stays null when absent.
	 */
	private void processNamedQuery(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processNamedQuery");
		
		final String ERR_PREFIX = "Error in processNamedQuery for " + ci.getName();

		StringTokenizer st = new StringTokenizer(noise);

		String queryName = getValue(st, QUERY_NAME_KEY, ERR_PREFIX);
		
		String predicate = null;
		
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			if (token.equalsIgnoreCase(QUERY_PREDICATE_KEY)) {
				predicate = JXUtilities.getComplexToken(st, ERR_PREFIX); 
			} else {
				throw new JDXException(ERR_PREFIX + ": illegal keyword " + token);					
			}
		}

		JXUtilities.debugMessage( 1, debugLevel, 
			"Calling specifyNamedQuery with queryName=" + queryName + ", predicate=" + predicate);
		
		ci.specifyNamedQuery(queryName, predicate);
	}

	/**
	 * Defaults are cache type 1 and size 1000. Example: CACHE MODE READWRITE PRE_POPULATE allRows
	 * CONFIG LRU SIZE 500 gives mode 2, pre-populate query allRows, type 2 and size 500.
	 */
	private void processCacheInfo(ClassInfo ci, String noise) throws Exception {
		String token;
		
		JXUtilities.debugMessage( 1, debugLevel, "Entering processCacheInfo");
		
		final String ERR_PREFIX = "Error in processCacheInfo for " + ci.getName();
		
		String cachePrepopulateNamedQuery = null;
		int cachetype = 1;
		int cacheMode;
		long cacheSize = 1000;
		
		StringTokenizer st = new StringTokenizer(noise);
		
		getExpectedToken(st, CACHE_KEY, ERR_PREFIX);
		
		token = getValue(st, CACHEMODE_KEY, ERR_PREFIX);
		
		if (token.equalsIgnoreCase(CACHEMODE_READONLY_KEY)) {
			cacheMode = 1;
		} else if (token.equalsIgnoreCase(CACHEMODE_READWRITE_KEY)) {
			cacheMode = 2;
		} else {
			throw new JDXException(ERR_PREFIX + ": illegal cache mode: " + token);
		}
					
		// After the mode, a token other than PRE_POPULATE or CONFIG, or a CONFIG with nothing
		// after it, leaves the defaults and raises no error.
		if (st.hasMoreTokens()) {
			token = st.nextToken();
		
			if (token.equalsIgnoreCase(CACHE_PREPOPULATE_KEY)) {
				if (st.hasMoreTokens()) {
					cachePrepopulateNamedQuery = JXUtilities.getComplexToken(st, ERR_PREFIX);
				}				

				if (st.hasMoreTokens()) {
					token = st.nextToken();
				} else {
					token = null;
				}
			}
			
			// token holds the first optional keyword when PRE_POPULATE was absent, or the keyword
			// after the query when it was present; null means nothing follows.
			if (token != null && token.equalsIgnoreCase(CACHECONFIG_KEY) && st.hasMoreTokens()) {
				getExpectedToken(st, CACHECONFIG_LRU_KEY, ERR_PREFIX);
				cachetype = 2;
					
				if (st.hasMoreTokens()) {
					String configValue = getValue(st, CACHECONFIG_LRU_SIZE_KEY, ERR_PREFIX);
					// A non-numeric SIZE value raises NumberFormatException.
					cacheSize = new Long(configValue).longValue();							
				}
			}			
		}
		
		ci.setCache(cachetype, cacheMode, cacheSize, cachePrepopulateNamedQuery);		
	}

	/**
	 * TYPE and NAME are both mandatory and must come in that order; COHERENCE maps to 1 and
	 * GIGASPACES to 2.
	 */
	private void processSecondaryCacheInfo(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processSecondaryCacheInfo");
		
		final String ERR_PREFIX = "Error in processSecondaryCacheInfo for " + ci.getName();
		
		int cacheType;
		String cacheName = null;
		
		StringTokenizer st = new StringTokenizer(noise);
		
		getExpectedToken(st, SECONDARY_CACHE_KEY, ERR_PREFIX);

		
		String cpdString = getValue(st, CACHETYPE_KEY, ERR_PREFIX);
		
		if (cpdString.equalsIgnoreCase(CACHETYPE_COHERENCE_KEY)) {
			cacheType = 1;			
		} else if (cpdString.equalsIgnoreCase(CACHETYPE_GIGASPACES_KEY)) {
			cacheType = 2;			
		} else {
			throw new JDXException(ERR_PREFIX + ": illegal cache type " + cpdString);			
		}				

		cacheName = getValue(st, CACHENAME_KEY, ERR_PREFIX);
		
		ci.setSecondaryCache(cacheType, cacheName);		
	}

	// Returns true if the referenced class is not known yet; the rest of the class definition is then skipped.
    private boolean processComplexAttrib(ClassInfo ci, DatabaseInfo di, BufferedReader br, String noise) throws IOException, ClassNotFoundException, Exception {
        // Line form: RELATIONSHIP attrib REFERENCES [!]class [HETEROGENEOUS], then EMBEDDED,
        // INLINE [AUTO_INSTANTIATE], or [BYVALUE] [REFERENCED_KEY k] [INVERSE a] WITH source
        // attributes, with the optional parts in that order.
        StringTokenizer st;
		String complexClassName;
		String complexAttribName;
		String keyword;
		String referencedKeyName = "PrimaryKey";
		int containmentMode = 1;
		int collectionType = 0;
		String [] complexAttribSourceAttribs = null;
		String complexAttribInverse = null;
		// Added values: 1 for a "!" class prefix, 2 for HETEROGENEOUS and 4 for AUTO_INSTANTIATE;
		// for example, REFERENCES !.Addr HETEROGENEOUS INLINE AUTO_INSTANTIATE gives 7.
		long flags = 0;
		boolean skipClass = false;

		JXUtilities.debugMessage( 1, debugLevel, "Entering processComplexAttrib");
		
		final String ERR_PREFIX = "Error in processComplexAttrib for " + ci.getName();

		st = new StringTokenizer(noise);
		
		getExpectedToken(st, RELATIONSHIP_KEY, ERR_PREFIX);
		
		complexAttribName = st.nextToken();
		complexClassName = getValue(st, REFERENCES_KEY, ERR_PREFIX);
		if (complexClassName.startsWith(REFERENCE_CAST_KEY)) {
			complexClassName = complexClassName.substring(1);
			flags = 1;
		}
		
		complexClassName = getEffectiveClassName(complexClassName);

		if (!st.hasMoreTokens()) {
			throw new JDXException(ERR_PREFIX + ": incomplete specification for " + complexAttribName);
		}
			
		keyword = st.nextToken();
		
		if (keyword.equalsIgnoreCase(HETEROGENEOUS_KEY)) {
			flags += 2;
			keyword = st.nextToken();
		}
				
		// EMBEDDED needs neither a registered target class nor source attributes.
		if (keyword.equalsIgnoreCase(EMBEDDED_KEY)) {
			containmentMode = 0;
		} else {
			if (keyword.equalsIgnoreCase(INLINE_KEY)) {
				containmentMode = 3;
				
				ClassInfo refCI = (ClassInfo) di.getClassInfo(complexClassName);

				// An unknown INLINE target is deferred only in pass 1; in later passes the
				// relationship is recorded whether or not the lookup succeeded.
				if (refCI == null && this.passNumber == 1) {
					skipClass = true;
					JXUtilities.debugMessage( 0, debugLevel, ERR_PREFIX + ": pass " + this.passNumber
						+ " unknown referenced class " + complexClassName
						+ ", ignoring and continuing.");

					this.needsAnotherPass = true;
				} else {
					if (st.hasMoreTokens()) {
						getExpectedToken(st, AUTO_INSTANTIATE_KEY, ERR_PREFIX);
						flags += 4;
					}
					
				}
			} else {
				ClassInfo refCI = (ClassInfo) di.getClassInfo(complexClassName);

				// Unknown non-inline targets are deferred in passes 1 and 2 and become fatal from
				// pass 3 on.
				if (refCI == null) {
  				    // could not find the referenced class 
                    // Not treated as an error in the first two passes.
					
					if (this.passNumber > 2) {
						throw new JDXException( ERR_PREFIX + ": referenced class " + complexClassName
							+ " not found in " + this.passNumber
							+ " passes.  Please check the spelling and make sure that fully qualified class name is specified." 
							+  "  Or add this class in the OR-Mapping specification.");
					}

					skipClass = true;

					JXUtilities.debugMessage(0, debugLevel, ERR_PREFIX + ": pass " + this.passNumber
						+ " unknown referenced class " + complexClassName
						+ ", ignoring and continuing.");

					this.needsAnotherPass = true;
				}

				if (skipClass == false) {
					// For a collection target, its collection type code (for example 3 for
					// HASHTABLE) is copied into the relationship; other targets keep 0.
					if (refCI instanceof CollectionClassInfo) {
						collectionType = ((CollectionClassInfo)refCI).getCollectionType();
					}

					// Example: REFERENCES .Dept BYVALUE INVERSE emps WITH deptId gives containment
					// 2, key PrimaryKey, inverse emps and sources [deptId]. Each optional clause
					// moves keyword to the token after it, and the token left at the end must be
					// WITH.
					if (keyword.equalsIgnoreCase(BYVALUE_KEY)) {
						containmentMode = 2;
						keyword = st.nextToken();
					}

					if (keyword.equalsIgnoreCase(REFERENCEDKEY_KEY)) {
						referencedKeyName = st.nextToken();
						keyword = st.nextToken();
					}

					if (keyword.equalsIgnoreCase(INVERSE_KEY)) {
						complexAttribInverse = st.nextToken();
						keyword = st.nextToken();
					}

					if (!keyword.equalsIgnoreCase(WITH_KEY)) {
						throw new JDXException(ERR_PREFIX + ": invalid keyword " + keyword
							+ ". Expected WITH" );
					}

					complexAttribSourceAttribs = JXUtilities.getAttribNames(st);

					if (complexAttribSourceAttribs.length == 0) {
						throw new JDXException(ERR_PREFIX + ": missing source attribute name(s)");
					}
				}
			}
		}

		if (skipClass == false) {
			ci.setComplex(complexAttribName,
				complexClassName,
				referencedKeyName,
				containmentMode,
				collectionType,
				complexAttribSourceAttribs,
				complexAttribInverse,
				flags
			);
		} else {
			// Consumes up to the next ";", which closes the enclosing class; the true return tells
			// processClass to stop reading its body.
			getPastStartingKey(br, ENDCONFIG_KEY);
		}

		return skipClass;
    }

	/**
	 * Form: IMPLICIT_ATTRIB name ATTRIB_TYPE type, with both values mandatory.
	 */
	private void processImplicitAttrib(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processImplicitAttrib");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processImplicitAttrib for " + ci.getName();
		String implicitAttribName = null;
		String attribType = null;

		implicitAttribName = getValue(st, IMPLICITATTRIB_KEY, ERR_PREFIX);
		attribType = getValue(st, ATTRIBTYPE_KEY, ERR_PREFIX);

		ci.createImplicitAttribInfo(implicitAttribName, attribType);
	}

	/**
	 * Same form as IMPLICIT_ATTRIB but starting with VIRTUAL_ATTRIB, and it creates a virtual
	 * attribute on ci.
	 */
	private void processVirtualAttrib(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processVirtualAttrib");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processVirtualAttrib for " + ci.getName();
		String virtualAttribName = null;
		String attribType = null;

		virtualAttribName = getValue(st, VIRTUAL_ATTRIB_KEY, ERR_PREFIX);
		attribType = getValue(st, ATTRIBTYPE_KEY, ERR_PREFIX);

		ci.createVirtualAttribInfo(virtualAttribName, attribType);
	}

	// This is same as processVirtualAttrib except that the attrib is complex
	private void processVirtualComplexAttrib(ClassInfo ci, String noise) throws Exception {
		JXUtilities.debugMessage( 1, debugLevel, "Entering processVirtualComplexAttrib");
		
		StringTokenizer st = new StringTokenizer(noise);
		final String ERR_PREFIX = "Error in processVirtualComplexAttrib for " + ci.getName();
		String virtualAttribName = null;
		String attribType = null;

		virtualAttribName = getValue(st, VIRTUAL_COMPLEXATTRIB_KEY, ERR_PREFIX);
		attribType = getValue(st, ATTRIBTYPE_KEY, ERR_PREFIX);

		ci.createVirtualComplexAttribInfo(virtualAttribName, attribType);
	}
}
