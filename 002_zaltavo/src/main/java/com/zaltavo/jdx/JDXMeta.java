/*
 * Parses a line-oriented object-relational mapping specification from a BufferedReader into a
 * DatabaseInfo model, registering classes, collection classes, stored procedures, sequences and
 * settings. processInput drives one or more passes over the same marked reader, and each pass
 * calls processDeclarations, which picks a processXxx handler by the leading keyword of each
 * top-level declaration. Each handler reads nested lines until a line starting with ";" and splits
 * each line with StringTokenizer. When a collection or relationship names a class that is not
 * registered yet, the handler skips the rest of that class and sets needsAnotherPass, and
 * passNumber decides whether classes are created (pass 1) or looked up (later passes). Most
 * malformed lines raise JDXException with a prefix naming the handler and item, while an
 * unrecognised declaration logs and exits the process.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Besides the keyword vocabulary, instances hold parse state (passNumber, needsAnotherPass,
 * objectModelPackage) that all handlers read and write during processInput.
 */
public class JDXMeta {
	public static final String JDX_METAVERSIONID_KEY = "05.03";
	
	/**
	 * Chooses which declaration keyword processClass expects and which DatabaseInfo add method
	 * registers the class on pass 1.
	 */
	public enum CLASS_TYPE {REGULAR, VIRTUAL, PROTOBUF}
	
	/**
	 * Chooses the keyword and the DatabaseInfo add method used by processCollectionClass; JOIN
	 * additionally requires a JOIN_CLASS clause and a JOIN_KEY line.
	 */
	public enum COLLECTION_CLASS_TYPE {REGULAR, JOIN, PROTOBUF}
	
	public static final String DATABASE_KEY = "JDX_DATABASE";
	public static final String JDX_METADATA_FILE_KEY = "JDX_METADATA_FILE";
	public static final String JDX_METADATA_FILE = "jdxMetadata.jdx";  // Default
	
	public static final String JDX_PACKAGENAME_KEY = "JDX_PACKAGE_NAME";
	
	public static final String JDX_OBJECT_MODEL_PACKAGE_KEY = "JDX_OBJECT_MODEL_PACKAGE";
	public static final String JDX_SUPERCLASSNAME_KEY = "JDX_SUPERCLASS_NAME";
	public static final String JDX_GENERATE_ACCESSOR_METHODS_KEY = "JDX_GENERATE_ACCESSOR_METHODS";
	public static final String JDX_GENERATE_JSON_MAPPINGS_KEY = "JDX_GENERATE_JSON_MAPPINGS";
	public static final String JDX_OUTPUT_DIRECTORY_KEY = "JDX_OUTPUT_DIRECTORY";
	
	public static final String JDX_EJB_TEMPLATE_FILE_KEY = "JDX_EJBEAN_TEMPLATE_FNAME";
	public static final String JDX_EJB_PK_TEMPLATE_FILE_KEY = "JDX_EJBEAN_PK_TEMPLATE_FNAME";
	
	public static final String JDX_EJB_TEMPLATE_FILE = "JDXBean.template";
	public static final String JDX_EJB_PK_TEMPLATE_FILE = "JDXBeanPK.template";
	
	/**
	 * Same text as ENDCLASS_KEY; blocks are closed by any line that starts with ";", because
	 * matching is done with startsWith.
	 */
	public static final String ENDCONFIG_KEY = ";";

	/**
	 * A class name starting with "." is relative to objectModelPackage; with package "app.model",
	 * ".Emp" becomes "app.model.Emp".
	 */
	public static final String PACKAGED_CLASS_NAME_STARTING_KEY = ".";
	
	/**
	 * Declarations are matched by prefix, so any line starting with "CLASS" goes to processClass;
	 * getValue then requires the first token to equal this keyword exactly, ignoring case.
	 */
	public static final String CLASS_KEY = "CLASS";
	public static final String ENDCLASS_KEY = ";";
	public static final String VIRTUAL_CLASS_KEY = "VIRTUAL_CLASS";
	public static final String PROTOBUF_CLASS_KEY = "PROTOBUF_CLASS";
	public static final String COLLECTION_CLASS_KEY = "COLLECTION_CLASS";
	public static final String PROTOBUF_COLLECTION_CLASS_KEY = "PROTOBUF_COLLECTION_CLASS";
	
	public static final String EXTENDS_KEY = "EXTENDS";
	public static final String TABLE_KEY = "TABLE";
	public static final String AGGREGATED_KEY = "AGGREGATED_TABLE";
	public static final String DISCRIMINATING_COLUMN_NAME_KEY = "DISCRIMINATING_COLUMN_NAME";
	public static final String DISCRIMINATING_COLUMN_VALUE_KEY = "DISCRIMINATING_COLUMN_VALUE";
		
	public static final String PRIMARYKEY_KEY = "PRIMARY_KEY";
	public static final String REFERENCEKEY_KEY = "REFERENCE_KEY";
	
	public static final String ATTRIB_KEY = "ATTRIB";
	public static final String JOIN_COLLECTION_CLASS_KEY = "JOIN_COLLECTION_CLASS";
	public static final String JOIN_CLASS_KEY = "JOIN_CLASS";
	public static final String JOIN_KEY_KEY = "JOIN_KEY";
	public static final String JOIN_REFERENCE_KEY_KEY = "JOIN_REFERENCE_KEY";
	
	public static final String IMPLICITATTRIB_KEY = "IMPLICIT_ATTRIB";
	public static final String ATTRIBTYPE_KEY = "ATTRIB_TYPE";
	public static final String VIRTUAL_ATTRIB_KEY = "VIRTUAL_ATTRIB";
	public static final String VIRTUAL_COMPLEXATTRIB_KEY = "VIRTUAL_COMPLEXATTRIB";
	
	public static final String SQLMAP_KEY = "SQLMAP";
	public static final String IGNORE_KEY = "IGNORE";
	public static final String COLUMNNAME_KEY = "COLUMN_NAME";
	public static final String SQLTYPE_KEY = "SQLTYPE";
	public static final String RELATIONSHIP_KEY = "RELATIONSHIP";
	public static final String REFERENCES_KEY = "REFERENCES";
	/**
	 * A REFERENCES value starting with "!" is stripped of it and adds 1 to the relationship flags.
	 */
	public static final String REFERENCE_CAST_KEY = "!";
	public static final String INVERSE_KEY = "INVERSE";
	public static final String NULLABLE_KEY = "NULLABLE";
	
	public static final String SEQUENCER_KEY = "SEQUENCE";
	public static final String INCREMENT_KEY = "MAX_INCREMENT";
	public static final String START_VALUE_KEY = "START_WITH";
	public static final String OF_KEY = "OF";
	public static final String WITH_KEY = "WITH";
	public static final String FOR_KEY = "FOR";
	
	public static final String COLLECTIONTYPE_KEY = "COLLECTION_TYPE";
	public static final String COLLECTIONNONE_KEY = "NONE";
	public static final String COLLECTIONARRAY_KEY = "ARRAY";
	public static final String COLLECTIONVECTOR_KEY = "VECTOR";
	public static final String COLLECTIONHASHTABLE_KEY = "HASHTABLE";
	public static final String COLLECTIONJAVACOLLECTION_KEY = "JAVACOLLECTION";
	public static final String ORDERBY_KEY = "ORDERBY";
	public static final String ORDERBYDESC_KEY = "ORDERBY_DESC";
	public static final String ELEMENTCLASS_KEY = "ELEMENT_CLASS";
	public static final String ELEMENTTABLE_KEY = "ELEMENT_TABLE";
	
	public static final String BYREFERENCE_KEY = "BYREFERENCE";
	public static final String EMBEDDED_KEY = "EMBEDDED";
	public static final String INLINE_KEY = "INLINE";
	public static final String BYVALUE_KEY = "BYVALUE";
	public static final String REFERENCEDKEY_KEY = "REFERENCED_KEY";
	public static final String HETEROGENEOUS_KEY = "HETEROGENEOUS";
	public static final String AUTO_INSTANTIATE_KEY = "AUTO_INSTANTIATE";
	
	public static final String REMARK_KEY = "REM";
	public static final String COMMENT_KEY = "//";
	
	public static final String PASSTHRU_KEY = "PASSTHRU_SQL";
    
	public static final String SET_KEY = "SET"; 
	public static final String DEFAULT_ATTRIB_CONTAINMENT_KEY = "DEFAULT_ATTRIB_CONTAINMENT"; 
	public static final String REFERENCED_KEY = "REFERENCED"; 
	
	public static final String STORED_PROC_KEY = "STORED_PROC";
	public static final String END_STORED_PROC_KEY = "END_STORED_PROC";
	public static final String SP_CLASS_KEY = "SP_CLASS";
	public static final String SPOUT_CLASS_KEY = "SPOUT_CLASS";
	public static final String SP_COLUMN_OUT_KEY = "SP_COLUMN_OUT";
	public static final String SP_COLUMN_RETURN_KEY = "SP_COLUMN_RETURN";
	public static final String JAVA_SQLTYPE_KEY = "JAVA_SQLTYPE";
			
	public static final String OPT_LCK_VALUE_KEY = "OPTIMISTIC_LOCKING_VALUE";
	public static final String OPT_LCK_VALUE_TIMESTAMP_KEY = "LCK_TIMESTAMP";
	public static final String OPT_LCK_VALUE_VERSION_KEY = "LCK_VERSION";
	
	public static final String RDBMS_GENERATED_KEY = "RDBMS_GENERATED";
	
	public static final String QUERY_NAME_KEY = "QUERY_NAME";
	public static final String QUERY_PREDICATE_KEY = "PREDICATE";

	public static final String CACHE_KEY = "CACHE";
	public static final String CACHEMODE_KEY = "MODE";
	public static final String CACHEMODE_READONLY_KEY = "READONLY";
	public static final String CACHEMODE_READWRITE_KEY = "READWRITE";
	public static final String CACHECONFIG_KEY = "CONFIG";
	public static final String CACHECONFIG_LRU_KEY = "LRU";
	public static final String CACHECONFIG_LRU_SIZE_KEY = "SIZE";
	public static final String CACHE_PREPOPULATE_KEY = "PRE_POPULATE";
	
	public static final String SECONDARY_CACHE_KEY = "SECONDARY_CACHE";
	public static final String CACHETYPE_KEY = "TYPE";
	public static final String CACHETYPE_COHERENCE_KEY = "COHERENCE";
	public static final String CACHETYPE_GIGASPACES_KEY = "GIGASPACES";
	public static final String CACHENAME_KEY = "NAME";
	
		
	public static final String copyRight
		= "(c)1997-2014 Sample Corp. All rights reserved";
	public static final String patentRight
		= "(c)1997-2014 Sample Corp. All rights reserved. Patented Technology (US Patent 6,163,776)";

	/**
	 * Threshold passed to every JXUtilities.debugMessage call.
	 */
	int debugLevel = 5;
	/**
	 * One-based pass counter, 0 until processInput starts; handlers use it to choose between
	 * creating and looking up entries and to decide when an unknown class becomes an error.
	 */
	int passNumber = 0; 
	/**
	 * Cleared at the start of each pass and set by any handler that deferred a declaration;
	 * processInput loops while it is true.
	 */
	boolean needsAnotherPass = false;
	
	/**
	 * When null, class names with a leading "." are left unchanged.
	 */
	String objectModelPackage = null;
	
	public JDXMeta( int debugLevel )
	{
		this.debugLevel = debugLevel;
	}
	
	/**
	 * Reads and discards items until one starts with startingKey or input ends; the matching item
	 * is consumed too, so with ";" the reader ends up just after the current class block.
	 */
	public void getPastStartingKey(BufferedReader reader, String startingKey) throws Exception {
		String item;
		while( (item = DCD.getPastNoise( reader)) != null
				&& !item.startsWith( startingKey));
	}
		
	/**
	 * Must be set before processInput to affect names, since getEffectiveClassName reads it as
	 * each declaration is parsed.
	 */
	public void setJDXObjectmodelPackage( String objectModelPackage) {
		this.objectModelPackage = objectModelPackage;
	}

	/**
	 * The package is concatenated directly with the relative name, which already supplies the dot;
	 * names without a leading "." are returned as given.
	 */
	private String getEffectiveClassName(String fullClassName) {
		String effectiveClassName = fullClassName;
		if( objectModelPackage != null && fullClassName.startsWith( PACKAGED_CLASS_NAME_STARTING_KEY)) {		
			effectiveClassName = objectModelPackage + fullClassName;
		}

		JXUtilities.debugMessage(0, 
				debugLevel, "In getEffectiveClassName, returning " + effectiveClassName);
		return effectiveClassName;
	}

	/**
	 * Runs the passes and afterwards applies doDefaultSettings once; the reader is closed in the
	 * finally block whether parsing succeeds or throws, so it cannot be reused by the caller.
	 */
	public void processInput(DatabaseInfo databaseInfo, BufferedReader reader) throws Exception
	{
		JDXUtil.check_lic_expired();
		
		try { 
			// Outside reverse engineering, registers a virtual dummy table, a dummy class keyed on
			// fieldInt and a hashtable collection of that class, with the default containment set
			// to embedded (0) during setup and then set to referenced (1).
			if (!databaseInfo.revEngg()) {
				databaseInfo.setDefaultAttribContainment(0);  // embedded
				String dummyTableName = "JDXUtilDummyTable";
				TableInfo dummyTable = databaseInfo.addTable(dummyTableName);
				dummyTable.setVirtual( true);

				String dummyClassName = "com.zaltavo.jdx.JDXUtilDummy";
				String errPrefix = "Error in insertDummyClass ";
				errPrefix += " for " + dummyClassName;
				String declaration = PRIMARYKEY_KEY + " fieldInt" ;
				ClassInfo info = null;
				info = databaseInfo.addClass(dummyClassName, dummyTable);
				processPrimaryKey(info, declaration);

				String collClassName = "JDXGenericHashtable";
				// Type 3 is hashtable in the numbering processCollectionClass uses for
				// COLLECTION_TYPE.
				info = databaseInfo.addCollectionClass(collClassName, 3, dummyClassName, 1, dummyTable);  // 3: hashtable
				processPrimaryKey(info, declaration);
				databaseInfo.setDefaultAttribContainment(1);  // by reference
			} 

			// Starting with needsAnotherPass true makes the loop run at least once.
			passNumber = 1;
			needsAnotherPass = true;
			// Lets later passes reread the input from the start
			reader.mark(256000);
			while(needsAnotherPass)	{
				// Cleared before the pass so that only deferrals made during this pass trigger the
				// next one.
				needsAnotherPass = false;
				if( passNumber > 1) {
					// Rewinds to the mark set before pass 1; BufferedReader throws IOException
					// here if more than the 256000 characters given to mark were read since then.
					reader.reset();
					// Each later pass starts with containment 1 instead of whatever a SET
					// declaration left at the end of the previous pass.
					databaseInfo.setDefaultAttribContainment(1);
				}
				JXUtilities.debugMessage(0,
						debugLevel, "iterateProcessInput for passNumber: " + passNumber);
				processDeclarations(databaseInfo, reader);
				passNumber++;
			}

			// Runs once, after the last pass has resolved every deferred declaration.
			databaseInfo.doDefaultSettings();
		} catch(Exception e) {
			// The exception is rethrown unchanged; the only purpose of the try is the finally that
			// closes the reader.
			throw(e);
		} finally {
			reader.close();
		}
		
	}

	/**
	 * Reads top-level declarations until end of input and dispatches each by its prefix; none of
	 * the keywords tested here is a prefix of another, so the order of tests does not change which
	 * branch is taken.
	 */
	private void processDeclarations(DatabaseInfo databaseInfo, BufferedReader reader) throws Exception {
		String declaration = null;
		while((declaration = DCD.getPastNoise( reader)) != null ) {
			if (declaration.startsWith(CLASS_KEY)) {
				processClass(databaseInfo, reader, declaration, CLASS_TYPE.REGULAR);
			} else if (declaration.startsWith(VIRTUAL_CLASS_KEY)) {
				processClass(databaseInfo, reader, declaration, CLASS_TYPE.VIRTUAL);
			} else if (declaration.startsWith(PROTOBUF_CLASS_KEY)) {
				processClass(databaseInfo, reader, declaration, CLASS_TYPE.PROTOBUF);
			} else if (declaration.startsWith(COLLECTION_CLASS_KEY)) {
				processCollectionClass( databaseInfo, reader, declaration, COLLECTION_CLASS_TYPE.REGULAR);
			} else if (declaration.startsWith(JOIN_COLLECTION_CLASS_KEY)) {
				processCollectionClass(databaseInfo, reader, declaration, COLLECTION_CLASS_TYPE.JOIN);
			} else if (declaration.startsWith(PROTOBUF_COLLECTION_CLASS_KEY)) {
				processCollectionClass(databaseInfo, reader, declaration, COLLECTION_CLASS_TYPE.PROTOBUF);
			} else if (declaration.startsWith(STORED_PROC_KEY)) {
				processSP(databaseInfo, reader, declaration);
			} else if (declaration.startsWith(SEQUENCER_KEY)) {
				// A SEQUENCE declaration is a single line, so skipping it on later passes needs no
				// extra reading and avoids registering the sequence again.
				if( passNumber <= 1)
				processSequencer(databaseInfo, declaration);
			} else if (declaration.startsWith(SET_KEY)) {
				processSet(databaseInfo, declaration);
			} else {				
				// An unrecognised declaration ends the whole JVM with status 1 instead of throwing
				// to the caller.
				JXUtilities.log("Error: Invalid input: " + declaration);
				System.exit(1);
			}
		}	
	}

	/**
	 * Accepts "SET DEFAULT_ATTRIB_CONTAINMENT EMBEDDED|REFERENCED", case-insensitive, mapping
	 * EMBEDDED to 0 and REFERENCED to 1; any other setting name or value throws. It runs on every
	 * pass, and processInput resets the value to 1 before each later pass.
	 */
	private void processSet(DatabaseInfo databaseInfo, String declaration) throws Exception {
		StringTokenizer st  = new StringTokenizer( declaration);		
		String errPrefix = "Error in processSet ";
		String token;
		errPrefix += " for " + (token = getValue( st, SET_KEY, errPrefix));
		
		JXUtilities.debugMessage(2, 
				debugLevel, "In processSet for " + token);
		
		if( token.equalsIgnoreCase( DEFAULT_ATTRIB_CONTAINMENT_KEY)) {
			int containment;
			String attrType = JXUtilities.getComplexToken(st, errPrefix);
			if (attrType.equalsIgnoreCase(EMBEDDED_KEY)) {
				containment = 0;
			} else if (attrType.equalsIgnoreCase(REFERENCED_KEY)) {
				containment = 1;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + attrType);
			}
			databaseInfo.setDefaultAttribContainment( containment);
		} else {
			throw new JDXException(errPrefix + ": illegal keyword " + token);
		}
	}

	/**
	 * Stored procedures are registered on pass 1 only; later passes skip past the end of the
	 * procedure.
	 */
	private void processSP(DatabaseInfo databaseInfo, BufferedReader reader, String declaration) throws Exception {
		StringTokenizer st  = new StringTokenizer( declaration);		
		// SP_CLASS and SPOUT_CLASS open a nested block closed by its own ";"; only a ";" outside
		// such a block, or END_STORED_PROC, ends the procedure. For "SP_CLASS .R", "SQLMAP ...",
		// ";", ";" the first ";" closes the class and the second ends the skip.
		if( passNumber > 1) {
			JXUtilities.debugMessage(0, 
					debugLevel, "In processSP, skipping stored procedure");
			boolean inSPClass = false;
			String item;
			while( (item = DCD.getPastNoise( reader)) != null) {
				if( item.startsWith( ENDCONFIG_KEY)) {
					if( inSPClass) {
						inSPClass = false;
					} else {
						break;
					}
				} else if( item.startsWith( END_STORED_PROC_KEY)) {
					break;
				} else if( item.startsWith( SP_CLASS_KEY) || item.startsWith( SPOUT_CLASS_KEY)) {
					inSPClass = true;
				}
			}
			return;
		}
		String errPrefix = "Error in processSP ";
		String token;
		// The token after STORED_PROC is the procedure name and is also added to the error prefix.
		errPrefix += " for " + (token = getValue( st, STORED_PROC_KEY, errPrefix));
			
		JXUtilities.debugMessage(2, 
				debugLevel, "In processSP for " + token);
		// True while inside an SP_CLASS or SPOUT_CLASS block, so the next ";" closes that block
		// rather than the procedure.
		boolean endSourceSPClassInfo = false;
		ClassInfo outClass = null;
		SPInfo spInfo = databaseInfo.addSP( token);
		
		boolean endSP = false; 
		// Uses the same block rules as the skip loop above, so both passes consume exactly the
		// same lines.
		while( !endSP && (declaration = DCD.getPastNoise( reader)) != null ) {
			if (declaration.startsWith(ENDCONFIG_KEY)) {
				if( endSourceSPClassInfo) {
					endSourceSPClassInfo = false;
				} else {
					endSP = true;
				}
			} else if( declaration.startsWith( END_STORED_PROC_KEY)) {
				endSP = true; 
			} else if (declaration.startsWith( SP_CLASS_KEY)) {
				endSourceSPClassInfo = true;
				// Each SP_CLASS adds a result-set class through addResultsetClass, while
				// SPOUT_CLASS goes to setOutClass; both build ClassInfo directly instead of
				// through DatabaseInfo.addClass, and names get the package prefix.
				token = getValue( new StringTokenizer(declaration), SP_CLASS_KEY, errPrefix);
				token = getEffectiveClassName(token);
				outClass  = new ClassInfo( databaseInfo, token, null);
				spInfo.addResultsetClass( outClass);
			} else if (declaration.startsWith( SPOUT_CLASS_KEY)) {
				endSourceSPClassInfo = true;
				token = getValue( new StringTokenizer(declaration), SPOUT_CLASS_KEY, errPrefix);
				token = getEffectiveClassName(token);
				outClass  = new ClassInfo( databaseInfo, token, null);
				spInfo.setOutClass( outClass);
			} else if (declaration.startsWith( SP_COLUMN_OUT_KEY)) {
				// Form is "SP_COLUMN_OUT name JAVA_SQLTYPE type"; both keywords are required in
				// that order.
				StringTokenizer st2 = new StringTokenizer(declaration);
				String paramName = getValue( st2, SP_COLUMN_OUT_KEY, errPrefix);				
				String javaTypeName = getValue( st2, JAVA_SQLTYPE_KEY, errPrefix);				
				spInfo.addExplicitOutColumn( paramName, javaTypeName);
			} else if (declaration.startsWith( SP_COLUMN_RETURN_KEY)) {
				StringTokenizer st2 = new StringTokenizer(declaration);
				String paramName = getValue( st2, SP_COLUMN_RETURN_KEY, errPrefix);				
				String javaTypeName = getValue( st2, JAVA_SQLTYPE_KEY, errPrefix);				
				spInfo.setExplicitReturnColumn( paramName, javaTypeName);
			} else if (declaration.startsWith(  SQLMAP_KEY)) {
				if( outClass == null) 
					throw new JDXException(errPrefix + ": Out of context specification of " + SQLMAP_KEY);
				processSQLMap( outClass, declaration);
			} else if (declaration.startsWith(  IGNORE_KEY)) {
				if( outClass == null) 
					throw new JDXException(errPrefix + ": Out of context specification of " + IGNORE_KEY);
				processIgnore( outClass, declaration);
			} else {				
				JXUtilities.log(errPrefix + ": Invalid input: " + declaration);
				System.exit(1);
			}
		}
	}

	/**
	 * Form is "SEQUENCE name MAX_INCREMENT n [START_WITH m]"; "SEQUENCE ordSeq MAX_INCREMENT 10"
	 * gives start 1 and increment 10, and a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void processSequencer(DatabaseInfo databaseInfo, String token) throws Exception {
		StringTokenizer st  = new StringTokenizer( token);		
		String errPrefix = "Error in processSequencer ";
		String sequencerName = getValue( st, SEQUENCER_KEY, errPrefix);
		errPrefix += " for " + sequencerName;
		
		JXUtilities.debugMessage(2, 
				debugLevel, "In processSequencer for " + sequencerName);
		
		token = getValue( st, INCREMENT_KEY, errPrefix);				
		int maxIncrement = Integer.valueOf( token);
		
		int startValue = 1;
		// Any token after the increment must be START_WITH with a value, otherwise getValue
		// throws; tokens after the start value are not read.
		if( st.hasMoreTokens()) {
			token = getValue( st, START_VALUE_KEY, errPrefix);
			startValue = Integer.valueOf( token);
		}
		
		databaseInfo.addSequence( sequencerName, startValue, maxIncrement);
		return;
	}

	// Consumes the next token, which must be the expected keyword.
	public static void getExpectedToken(
			StringTokenizer st, String expectedToken, String errPrefix) throws Exception {
		if( !st.hasMoreTokens())
			throw new JDXException(errPrefix + ": expected keyword " + expectedToken + " not found");
		String token;
		// The keyword comparison ignores case, so "table" matches TABLE_KEY.
		if (!(token = st.nextToken()).equalsIgnoreCase(expectedToken)) {
			throw new JDXException(errPrefix + ": Instead of a possible keyword " 
					+ expectedToken + ", found " + token);
		}
	}
	
	// Consumes the given keyword and returns the trimmed token that follows it.
	public static String getValue(StringTokenizer st, String name, String errPrefix) 
				throws Exception {
		// For "TABLE EMP" with name TABLE this returns "EMP"; a wrong keyword or a keyword with
		// nothing after it throws JDXException.
		getExpectedToken( st, name, errPrefix);
		if( !st.hasMoreTokens())
			throw new JDXException(errPrefix + ": keyword " + name 
					+ " should be followed by its value");
		String value = st.nextToken().trim();
		return value;
	}
	
	/**
	 * Header form is "<keyword> name [TABLE t]"; for VIRTUAL_CLASS it may instead be "EXTENDS
	 * super [TABLE t]" or "TABLE t". The body is read line by line until ";", and each line goes
	 * to the handler for its prefix.
	 */
	private void processClass(DatabaseInfo databaseInfo, BufferedReader reader, 
			String declaration, CLASS_TYPE classType)	throws IOException, ClassNotFoundException, Exception,
			IllegalAccessException {
		StringTokenizer st  = new StringTokenizer( declaration);		
		String className;
		ClassInfo info;
		String errPrefix = "Error in processClass ";
		String classTypeKeyword = getClassKeyword( classType);
		
		errPrefix += " for " + (className = getEffectiveClassName(
				getValue( st, classTypeKeyword, errPrefix)));

		String superClassName = null;
		boolean explicitTable = false;
		boolean keySpecified = false;
		// Only virtual classes may have a token other than TABLE right after the name; for other
		// class types that token is handled below by getValue, which requires TABLE.
		if( classType == CLASS_TYPE.VIRTUAL && st.hasMoreTokens()) {
			// Virtual classes can have the superClass and table specified.			
			String token = st.nextToken();
			// EXTENDS with nothing after it leaves superClassName null; after EXTENDS super, a
			// following table must still be written with the TABLE keyword.
			if (token.equalsIgnoreCase( EXTENDS_KEY)) {
				if( st.hasMoreTokens())
					superClassName = st.nextToken();
			} else
			if (token.equalsIgnoreCase( TABLE_KEY)) {
				explicitTable = true;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + token);
			}
		}	
		
		String tableName; 
		// "VIRTUAL_CLASS V TABLE T" takes T directly because TABLE was already consumed;
		// "VIRTUAL_CLASS V TABLE" with nothing after falls through to the default name.
		if( explicitTable && st.hasMoreTokens()) {
			tableName = st.nextToken();
		} else if( st.hasMoreTokens()) {
			tableName = getValue( st, TABLE_KEY, errPrefix);
		} else {
			// With no table given, the name is derived by JDXUtil from the effective class name.
			tableName = JDXUtil.getDefaultTableName( className, 63);
		}
			
		JXUtilities.debugMessage(2, debugLevel, 
				"\nIn processClass, className=" + className + ", tableName=" + tableName);
		TableInfo tableInfo = databaseInfo.addTable(tableName);
		// Pass 1 registers the class with the add method for its type; later passes fetch it by
		// name and re-run the body against it.
		if( passNumber == 1) {
			if( classType == CLASS_TYPE.VIRTUAL) {
				info = databaseInfo.addVirtualClass(className, superClassName, tableInfo);
			} else if( classType == CLASS_TYPE.PROTOBUF) {
				info = databaseInfo.addProtobufClass(className, tableInfo);
			} else {
				info = databaseInfo.addClass(className, tableInfo);			
			}
		} else {
			info = databaseInfo.getClassInfo( className);
		}
		
		boolean endClassInfo = false;
		// Stops at the first line starting with ";" or at end of input.
		while(!endClassInfo	&& (declaration = DCD.getPastNoise( reader)) != null) {
			if(declaration.startsWith( ENDCLASS_KEY)) {
				endClassInfo = true;
			} else if(declaration.startsWith( AGGREGATED_KEY)) {
				processAggregated( info, declaration);				
			} else if(declaration.startsWith( PRIMARYKEY_KEY)) {
				keySpecified = true;
				processPrimaryKey(info, declaration);
			} else if(declaration.startsWith( IMPLICITATTRIB_KEY)) {
				processImplicitAttrib(info, declaration);
			} else if(declaration.startsWith( VIRTUAL_ATTRIB_KEY)) {
				processVirtualAttrib(info, declaration);
			} else if(declaration.startsWith( VIRTUAL_COMPLEXATTRIB_KEY)) {
				processVirtualComplexAttrib(info, declaration);
			} else if(declaration.startsWith( REFERENCEKEY_KEY)) {
				processReferenceKey(info, declaration);
			} else if(declaration.startsWith( SQLMAP_KEY)) {
				processSQLMap(info, declaration);
			} else if(declaration.startsWith( RDBMS_GENERATED_KEY)) {
				processRdbmsGenerated(info, declaration);
			} else if(declaration.startsWith( IGNORE_KEY)) {
				processIgnore(info, declaration);
			} else if(declaration.startsWith( RELATIONSHIP_KEY)) {
				if ( processComplexAttrib(databaseInfo, info, reader, declaration)) {
					// Unknown referenced class; the rest of this class has been skipped.
					endClassInfo = true;
				}
			} else if (declaration.startsWith( OPT_LCK_VALUE_KEY)) {
				processOptimisticLock(info, declaration);
			} else if (declaration.startsWith( QUERY_NAME_KEY)) {
				processNamedQuery(info, declaration);
			} else if (declaration.startsWith( CACHE_KEY)) {
				processCacheInfo(info, declaration);
			} else if (declaration.startsWith( SECONDARY_CACHE_KEY)) {
				processSecondaryCacheInfo(info, declaration);
			} else {				
				JXUtilities.log(errPrefix + ": Invalid input: " + declaration);
				System.exit(1);
			}
		}
		
		// 	Reverse Engg of primary key uses default primary key
		if (!databaseInfo.revEngg() && !keySpecified) {
			throw new JDXException(errPrefix + ": Primary key must be specified for the class ");
		} 
	}

	/**
	 * Maps each CLASS_TYPE to the keyword its declaration starts with, which processClass hands to
	 * getValue.
	 */
	private static String getClassKeyword(CLASS_TYPE classType) {
		switch( classType) {
		case REGULAR:
			return CLASS_KEY;
		case VIRTUAL:
			return VIRTUAL_CLASS_KEY;
		case PROTOBUF:
			return PROTOBUF_CLASS_KEY;
		default:
			return null; 
		}
	}

	/**
	 * Header form is "<keyword> name COLLECTION_TYPE kind ELEMENT_CLASS elem [JOIN_CLASS join]
	 * [ELEMENT_TABLE t]", with JOIN_CLASS present only for join collections. The body may set
	 * primary and reference keys, ordering, SQL mapping and, for join collections, join keys.
	 */
	private void processCollectionClass(DatabaseInfo databaseInfo, BufferedReader reader,
			String declaration, COLLECTION_CLASS_TYPE collectionType)
			throws IOException, ClassNotFoundException, Exception,	IllegalAccessException {
		StringTokenizer st  = new StringTokenizer( declaration);		
		String collectionClassName = "InvalidCollectionClassName";
		CollectionClassInfo info;
		
		String errPrefix = "Error in processCollectionClass ";
		
		switch( collectionType) {
		case REGULAR:
			collectionClassName = getValue( st, COLLECTION_CLASS_KEY, errPrefix);
			break;
		case JOIN:
			collectionClassName = getValue( st, JOIN_COLLECTION_CLASS_KEY, errPrefix);
			break;
		case PROTOBUF:
			collectionClassName = getValue( st, PROTOBUF_COLLECTION_CLASS_KEY, errPrefix);
			break;
		default:
			break;	
		}
		
		collectionClassName = getEffectiveClassName(collectionClassName); 
		
		errPrefix += " for " + collectionClassName;
		
		boolean keySpecified = false;
		JXUtilities.debugMessage(0, debugLevel, 
									"\nIn processCollectionClass for " + collectionClassName);
		String token;
		int type;
		// Collection types: 1 array, 2 vector, 3 hashtable, 4 java collection
		if( (token = getValue( st, COLLECTIONTYPE_KEY, errPrefix)).equalsIgnoreCase(COLLECTIONARRAY_KEY))
			type = 1;
		else if( token.equalsIgnoreCase(COLLECTIONVECTOR_KEY))
			type = 2;
		else if( token.equalsIgnoreCase(COLLECTIONHASHTABLE_KEY))
			type = 3;
		else if( token.equalsIgnoreCase(COLLECTIONJAVACOLLECTION_KEY))
			type = 4;
		else 
			throw new JDXException(errPrefix + ": Unknown collection type " + token);
		
		String elementClassName = getValue( st, ELEMENTCLASS_KEY, errPrefix);
		elementClassName = getEffectiveClassName(elementClassName);
		
		ClassInfo elementClassInfo;
		// An unknown element class is deferred only on pass 1: the rest of the declaration is
		// skipped and another pass requested; on any later pass it is an error.
		if( (elementClassInfo = databaseInfo.getClassInfo( elementClassName)) == null) {
			if( passNumber == 1) {
				JXUtilities.debugMessage(0, 
						debugLevel, "In processCollectionClass, pass 1: unknown element class " + elementClassName
						+ ", ignoring and continuing.");
				needsAnotherPass = true;
				// Skip this class
				getPastStartingKey(reader, ENDCLASS_KEY);
				return;
			} else {
				throw new JDXException(errPrefix + ": Unknown element class " + elementClassName);
			}
		}
		
		String joinClassName = null;
		TableInfo joinTable = null;
		// The join class must already be registered, with the same pass 1 deferral rule as the
		// element class; its table is registered as the join table.
		if( collectionType == COLLECTION_CLASS_TYPE.JOIN) {
			joinClassName = getValue( st, JOIN_CLASS_KEY, errPrefix);
			joinClassName = getEffectiveClassName(joinClassName);
			ClassInfo joinClassInfo;
			if( (joinClassInfo = databaseInfo.getClassInfo( joinClassName)) == null) {
				if( passNumber == 1) {
					JXUtilities.debugMessage(0, 
							debugLevel, "In processCollectionClass, pass 1: unknown join class " + joinClassName
							+ ", ignoring and continuing.");
					needsAnotherPass = true;
					// Skip this class
					getPastStartingKey(reader, ENDCLASS_KEY);
					return;
				} else {
					throw new JDXException(errPrefix + ": Unknown join class " + joinClassName);
				}
			}
			joinTable = databaseInfo.addTable(joinClassInfo.getTableName());
		}
		
		String elementTableName = null;
		// Any token left after the header must be ELEMENT_TABLE with a value; otherwise the
		// element class's table is used.
		if( st.hasMoreTokens()) {
			elementTableName = getValue( st, ELEMENTTABLE_KEY, errPrefix);
		} else {
			elementTableName = elementClassInfo.getTableName();
		}
		TableInfo elementTableInfo = databaseInfo.addTable(elementTableName);
		
		JXUtilities.debugMessage(2, debugLevel, 
								"In processCollectionClass, className=" + collectionClassName 
								+ ", Element className=" + elementClassName
								+ ", elementTableName=" + elementTableName);
		
		info = null;
		// Later passes reuse the collection registered earlier; a collection skipped on pass 1 is
		// not found and is created here on the later pass.
		if( passNumber > 1) {
			info = (CollectionClassInfo) databaseInfo.getClassInfo( collectionClassName);
		} 
		if( info == null) {
			switch( collectionType) {
			case REGULAR:
				info = databaseInfo.addCollectionClass(collectionClassName, 
						type, elementClassName, 1, elementTableInfo);	
				break;
			case JOIN:
				info = databaseInfo.addJoinCollectionClass(collectionClassName, 
							type, elementClassName, 1, elementTableInfo, 
							joinClassName, joinTable);	
				break;
			case PROTOBUF:
				info = databaseInfo.addProtobufCollectionClass(collectionClassName, 
						type, elementClassName, 1, elementTableInfo);	
				break;
			default:
				break;	
			}
		}
		
		String primaryKeyName = null;
		String[] primaryKeyAttribNames = null;
		String[] orderbyAttribNames = null;
		boolean descending = false;
		boolean endClassInfo = false;
		
		String[] joinKeyAttribNames = null;
		// Default name of the join reference key unless a JOIN_REFERENCE_KEY line overrides it.
		String JoinReferenceKeyName = "PrimaryKey";

		while(!endClassInfo	&& (declaration = DCD.getPastNoise( reader)) != null) {
			if(declaration.startsWith(ENDCLASS_KEY)) {
				endClassInfo = true;
			} else if(declaration.startsWith( PRIMARYKEY_KEY)) {
				keySpecified = true;
				processPrimaryKey(info, declaration);
				// The first PRIMARY_KEY becomes the reference key named "PrimaryKey" with its
				// source attributes; a REFERENCE_KEY line, before or after, replaces it, and later
				// PRIMARY_KEY lines do not.
				if( primaryKeyName == null) {
					// First specified will be used as the default.
					primaryKeyName = "PrimaryKey";
					primaryKeyAttribNames = info.getPrimaryKeySourceAttribs();
				}
			} else if( declaration.startsWith( REFERENCEKEY_KEY)) {
				st = new StringTokenizer(declaration);
				primaryKeyName = getValue( st, REFERENCEKEY_KEY, errPrefix);
				JXUtilities.debugMessage(1, 
						debugLevel, "Reference key name " + primaryKeyName);
				primaryKeyAttribNames = JXUtilities.getAttribNames(st);
			} else if(declaration.startsWith( SQLMAP_KEY)) {
				processSQLMap(info, declaration);
			} else if(declaration.startsWith( RDBMS_GENERATED_KEY)) {
				processRdbmsGenerated(info, declaration);
			} else if(declaration.startsWith( IGNORE_KEY)) {
				processIgnore(info, declaration);
			} else if( declaration.startsWith( ORDERBYDESC_KEY)) {
				st = new StringTokenizer(declaration);
				st.nextToken();  // Skip the key
				orderbyAttribNames = JXUtilities.getAttribNames(st);
				descending = true;
			} else if( declaration.startsWith( ORDERBY_KEY)) {
				st = new StringTokenizer(declaration);
				st.nextToken();  // Skip the key
				orderbyAttribNames = JXUtilities.getAttribNames(st);
			} else if( declaration.startsWith( JOIN_KEY_KEY)) {
				// JOIN_KEY and JOIN_REFERENCE_KEY lines are rejected in regular and protobuf
				// collections.
				if( collectionType != COLLECTION_CLASS_TYPE.JOIN) {
					throw new JDXException(errPrefix + ": " + JOIN_KEY_KEY
							+ " specification not valid for a non-" + JOIN_COLLECTION_CLASS_KEY 
							+ " " + collectionClassName);				
				}
				st = new StringTokenizer(declaration);
				st.nextToken();  // Skip the key
				joinKeyAttribNames = JXUtilities.getAttribNames(st);
			} else if( declaration.startsWith( JOIN_REFERENCE_KEY_KEY)) {
				if( collectionType != COLLECTION_CLASS_TYPE.JOIN) {
					throw new JDXException(errPrefix + ": " + JOIN_REFERENCE_KEY_KEY
							+ " specification not valid for a non-" + JOIN_COLLECTION_CLASS_KEY 
							+ " ");				
				}
				st = new StringTokenizer(declaration);
				JoinReferenceKeyName = getValue( st, JOIN_REFERENCE_KEY_KEY, errPrefix);
			} else {				
				JXUtilities.log(errPrefix + ": Invalid input: " + declaration);
				System.exit(1);
			}
		}
		// Unlike processClass, the key is required here even when reverse engineering.
		if (!keySpecified) {
			throw new JDXException(errPrefix + ": Primary key must be specified for the collection class ");
		} 
		// Join collections need JOIN_KEY attributes and pass the join reference key name as well;
		// other collections record only the reference key and ordering.
		if( collectionType == COLLECTION_CLASS_TYPE.JOIN) {
			if( joinKeyAttribNames == null) {
				throw new JDXException(errPrefix + ": " + JOIN_KEY_KEY
						+ " attributes must be specified for the collection class");				
			} else {
				((JoinCollectionClassInfo) info).setJoinCollectionReferenceKeyInfo( 
						primaryKeyName, primaryKeyAttribNames, joinKeyAttribNames,
						JoinReferenceKeyName, orderbyAttribNames, descending);			
			}
		} else {
			info.setCollectionReferenceKeyInfo( 
				primaryKeyName, primaryKeyAttribNames, orderbyAttribNames, descending);
		}
	}	

	/**
	 * Form is "AGGREGATED_TABLE [DISCRIMINATING_COLUMN_NAME c] [DISCRIMINATING_COLUMN_VALUE v]" in
	 * any order; a clause given twice keeps its last value, and an omitted one is passed as null.
	 */
	private void processAggregated(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processAggregated");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processAggregated for " + info.getName();
		String discriminatorColumnName = null;
		String discriminatorColumnValue = null;
		
		getExpectedToken( st, AGGREGATED_KEY, errPrefix);
		
		while( st.hasMoreTokens()) {
			String keyword = st.nextToken();
			if( keyword.equalsIgnoreCase(DISCRIMINATING_COLUMN_NAME_KEY)) {
				// If the keyword is the last token, nextToken throws NoSuchElementException rather
				// than JDXException.
				discriminatorColumnName = st.nextToken();
			} else if( keyword.equalsIgnoreCase(DISCRIMINATING_COLUMN_VALUE_KEY)) {
				discriminatorColumnValue = JXUtilities.getComplexToken(st, errPrefix);
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + keyword);
			}
		}
		
		info.setAggregatedInfo( discriminatorColumnName, discriminatorColumnValue);
	}

	/**
	 * Form is "PRIMARY_KEY a [b ...]"; the attribute names after the keyword become the class's
	 * primary key.
	 */
	private void processPrimaryKey(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processPrimaryKey");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processPrimaryKey for " + info.getName();
		getExpectedToken( st, PRIMARYKEY_KEY, errPrefix);
		String[] primaryKeyAttribNames = JXUtilities.getAttribNames(st);
		info.setPrimaryKeyInfo(primaryKeyAttribNames);
	}

	/**
	 * Form is "IMPLICIT_ATTRIB name ATTRIB_TYPE type"; Java evaluates arguments left to right, so
	 * the name is consumed before the type.
	 */
	private void processImplicitAttrib(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processImplicitAttrib");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processImplicitAttrib for " + info.getName();
		
		info.createImplicitAttribInfo( 
				getValue( st, IMPLICITATTRIB_KEY, errPrefix), 
				getValue( st, ATTRIBTYPE_KEY, errPrefix));
	}		
	
	/**
	 * Form is "VIRTUAL_ATTRIB name ATTRIB_TYPE type", read in the same order as the implicit
	 * attribute.
	 */
	private void processVirtualAttrib(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processVirtualAttrib");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processVirtualAttrib for " + info.getName();

		info.createVirtualAttribInfo( 
				getValue( st, VIRTUAL_ATTRIB_KEY, errPrefix), 
				getValue( st, ATTRIBTYPE_KEY, errPrefix));
	}		
	
	/**
	 * Form is "VIRTUAL_COMPLEXATTRIB name ATTRIB_TYPE type", read in the same order as the
	 * implicit attribute.
	 */
	private void processVirtualComplexAttrib(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processVirtualComplexAttrib");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processVirtualComplexAttrib for " + info.getName();
		
		info.createVirtualComplexAttribInfo( 
				getValue( st, VIRTUAL_COMPLEXATTRIB_KEY, errPrefix), 
				getValue( st, ATTRIBTYPE_KEY, errPrefix));
	}		
	
	/**
	 * Form is "REFERENCE_KEY keyName a [b ...]"; the tokens after the key name are its attribute
	 * names.
	 */
	private void processReferenceKey(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processReferenceKey");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processReferenceKey for " + info.getName();
		
		String referenceKeyName = getValue( st, REFERENCEKEY_KEY, errPrefix);
		JXUtilities.debugMessage(1, 
				debugLevel, "Reference key name " + referenceKeyName);
		String[] referenceKeyAttribNames = JXUtilities.getAttribNames(st);
		info.setReferenceKeyInfo(referenceKeyName, referenceKeyAttribNames);
	}
	
	/**
	 * Form is "SQLMAP FOR attrib [COLUMN_NAME c] [SQLTYPE t] [NULLABLE]"; omitted column and type
	 * are passed as null and nullable defaults to false.
	 */
	private void processSQLMap(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processSQLMap");
		String errPrefix = "Error in processSQLMap for " + info.getName();
		String columnName = null;
		String sqlType = null;
		boolean nullable = false;
		StringTokenizer st  = new StringTokenizer(declaration);	
		
		getExpectedToken( st, SQLMAP_KEY, errPrefix);
		String attribName = getValue( st, FOR_KEY, errPrefix);
				
		while( st.hasMoreTokens()) {
			String keyword = st.nextToken();
			if( keyword.equalsIgnoreCase(COLUMNNAME_KEY)) {
				columnName = st.nextToken();
			} else if( keyword.equalsIgnoreCase(SQLTYPE_KEY)) {
				sqlType = JXUtilities.getComplexToken(st, errPrefix);
			} else if( keyword.equalsIgnoreCase(NULLABLE_KEY)) {
				nullable = true;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + keyword);
			}
		}
		
		info.setSQLType( attribName, columnName, sqlType, nullable);
	}

	/**
	 * Form is "RDBMS_GENERATED a [b ...]"; the listed attributes are marked on the class.
	 */
	private void processRdbmsGenerated(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processREBMSGenerated");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processREBMSGenerated for " + info.getName();
		getExpectedToken( st, RDBMS_GENERATED_KEY, errPrefix);
		String[] attribNames = JXUtilities.getAttribNames(st);
		info.RDBMSGeneratedAttribs(attribNames);
	}
	
	private void processIgnore(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processIgnore");
		StringTokenizer st  = new StringTokenizer(declaration);	
		String errPrefix = "Error in processIgnore for " + info.getName();
		getExpectedToken( st, IGNORE_KEY, errPrefix);
		String[] attribNames = JXUtilities.getAttribNames(st);
		// Tells ignoreAttribs whether this is pass 1, since the same IGNORE line is applied again
		// on every pass.
		info.ignoreAttribs(attribNames, passNumber == 1 );
	}
	
	/**
	 * OPTIMISTIC_LOCKING_VALUE LCK_TIMESTAMP | LCK_VERSION [ATTRIB AttribName] [RDBMS_GENERATED]
	 */
	private void processOptimisticLock(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processOptimisiticLock");
		String errPrefix = "Error in processOptimisiticLock for " + info.getName();
		String className;
		int lckMechanism;
		boolean rdbmsGenerated = false;
	   
		StringTokenizer st  = new StringTokenizer(declaration);	
		getExpectedToken( st, OPT_LCK_VALUE_KEY, errPrefix);
		
		// The mechanism keyword is required; with nothing after OPTIMISTIC_LOCKING_VALUE,
		// nextToken throws NoSuchElementException.
		String keyword = st.nextToken();
		if( keyword.equalsIgnoreCase(OPT_LCK_VALUE_TIMESTAMP_KEY)) {
			className = "java.sql.Timestamp";
			lckMechanism = 0;  // timestamp
		} else if( keyword.equalsIgnoreCase(OPT_LCK_VALUE_VERSION_KEY)) {
			className = "long";
			lckMechanism = 1;  // version
		} else {
			throw new JDXException(errPrefix + ": illegal keyword " + keyword);
		}
		
		// Without an ATTRIB clause the attribute is named after the mechanism keyword, for example
		// "LCK_VERSION".
		String attribName = keyword;
		while( st.hasMoreTokens()) {
			keyword = st.nextToken();
			if( keyword.equalsIgnoreCase(ATTRIB_KEY)) {
				attribName = st.nextToken();
			} else if( keyword.equalsIgnoreCase(RDBMS_GENERATED_KEY)) {
				rdbmsGenerated = true;
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + keyword);
			}
		}
		
		info.createOCCAttribInfo( attribName, className, lckMechanism, rdbmsGenerated);
	}
	
	// Returns true if the referenced class is not known yet; the rest of the class declaration is then skipped.
	private boolean processComplexAttrib(DatabaseInfo databaseInfo, ClassInfo info, 
						BufferedReader reader, String declaration) throws Exception {
		// Set when the referenced class is unknown and the declaration is deferred; it also
		// decides the return value and the skip at the end.
		boolean needToBaseClassForInline = false;
		JXUtilities.debugMessage(1, debugLevel, "Entering processComplexAttrib");
		String errPrefix = "Error in processComplexAttrib for " + info.getName();
		StringTokenizer st  = new StringTokenizer(declaration);	
		// Form is "RELATIONSHIP attr REFERENCES [!]Cls [HETEROGENEOUS] then EMBEDDED, INLINE
		// [AUTO_INSTANTIATE], or [BYVALUE] [REFERENCED_KEY k] [INVERSE inv] WITH a [b ...]".
		String attribName, referencedClassName, inverseAttribName = null;

		String referencedKeyName = "PrimaryKey";  // Default
		int containment = 1;  // Default: by reference
		int type = 0;  // Default: not a collection
		String[] referencingAttribNames = null;
		// Bit flags combined by addition: 1 reference cast, 2 heterogeneous, 4 auto instantiate;
		// "!.Dept HETEROGENEOUS INLINE AUTO_INSTANTIATE" gives 7.
		long flags = 0;
		
		getExpectedToken( st, RELATIONSHIP_KEY, errPrefix);
		attribName = st.nextToken();
		if( (referencedClassName = getValue( st, REFERENCES_KEY, errPrefix)).startsWith(REFERENCE_CAST_KEY)) {
			referencedClassName = referencedClassName.substring(1);
			flags += 1;  // reference cast
		}
		referencedClassName = getEffectiveClassName(referencedClassName);

		
		if( !st.hasMoreTokens())
			throw new JDXException(errPrefix + ": incomplete specification for " + attribName);
		String keyword;
				
		if( (keyword = st.nextToken()).equalsIgnoreCase(HETEROGENEOUS_KEY)) {
			flags += 2;  // heterogeneous referenced
			// After HETEROGENEOUS another keyword is required; if none follows, nextToken throws
			// NoSuchElementException.
			keyword = st.nextToken();
		}
		
		// Embedded (containment 0) is recorded at once, without checking that the referenced class
		// exists, and any further tokens are not read.
		if( keyword.equalsIgnoreCase( EMBEDDED_KEY)) {
			containment = 0;
			info.setComplex( attribName, referencedClassName, referencedKeyName, 
							containment, type, referencingAttribNames, 
							inverseAttribName, flags);
			return false;
		} else if( keyword.equalsIgnoreCase( INLINE_KEY)) { 
			containment = 3;
			// Inline (containment 3) is deferred only on pass 1; on later passes it is recorded
			// even if the referenced class is still unknown.
			if( databaseInfo.getClassInfo( referencedClassName) == null && passNumber == 1) {
				JXUtilities.debugMessage(0, 
						debugLevel, errPrefix + ": pass " + passNumber 
						+ " unknown referenced class " + referencedClassName
						+ ", ignoring and continuing.");
				needsAnotherPass = true;
				needToBaseClassForInline = true;					
			} 
			if( !needToBaseClassForInline) {
				if (st.hasMoreTokens()) {
					getExpectedToken(st, AUTO_INSTANTIATE_KEY, errPrefix);
					flags += 4;  // auto instantiate
				}
				info.setComplex( attribName, referencedClassName, referencedKeyName, 
						containment, type, referencingAttribNames, 
						inverseAttribName, flags);
			}
		} else {
			ClassInfo referencedClass;
			// By-reference and by-value links may be deferred through pass 2, since their target
			// may itself be a collection deferred on pass 1; on pass 3 an unknown class is an
			// error.
			if( (referencedClass = databaseInfo.getClassInfo( referencedClassName)) == null) {
				if( passNumber <= 2) {
					JXUtilities.debugMessage(0, 
							debugLevel, errPrefix + ": pass " + passNumber 
							+ " unknown referenced class " + referencedClassName
							+ ", ignoring and continuing.");
					needsAnotherPass = true;
					needToBaseClassForInline = true;				
				} else {
					throw new JDXException(errPrefix + ": referenced class " + referencedClassName 
							+ " not found in " + passNumber + " passes.  Please check the spelling and make sure that fully qualified class name is specified." 
							+ "  Or add this class in the OR-Mapping specification.");
				}
			}
			if( !needToBaseClassForInline) {
				// A collection target supplies its collection type; any other target keeps type 0.
				if( referencedClass instanceof CollectionClassInfo) {
					type = ((CollectionClassInfo) referencedClass).getCollectionType();
				}
				// The optional clauses must come in the order BYVALUE, REFERENCED_KEY, INVERSE and
				// then WITH; any other order leaves a keyword that fails the WITH check.
				if( keyword.equalsIgnoreCase( BYVALUE_KEY)) {
					containment = 2;
					keyword = st.nextToken();
				}
				
				if( keyword.equalsIgnoreCase( REFERENCEDKEY_KEY)) {
					referencedKeyName = st.nextToken();
					keyword = st.nextToken();
				}
				
				if( keyword.equalsIgnoreCase( INVERSE_KEY)) {
					inverseAttribName = st.nextToken();		
					keyword = st.nextToken();
				}
				
				if( !keyword.equalsIgnoreCase( WITH_KEY)) {
					throw new JDXException(errPrefix + ": invalid keyword " 
							+ keyword + ". Expected " + WITH_KEY);
				}
				
				// The attributes after WITH are the referencing attributes in this class; at least
				// one is required.
				referencingAttribNames = JXUtilities.getAttribNames(st);				
				if( referencingAttribNames.length == 0) {
					throw new JDXException(errPrefix + ": missing source attribute name(s)");			
				}
				info.setComplex( attribName, referencedClassName, referencedKeyName, 
						containment, type, referencingAttribNames, 
						inverseAttribName, flags);
			}							
		}
		// Skipping to ";" drops the rest of this class for this pass, and returning true makes
		// processClass stop reading its body.
		if( needToBaseClassForInline) {
			// Skip this class
			getPastStartingKey(reader, ENDCLASS_KEY);
		}
		return needToBaseClassForInline;
	}	
	
	/**
	 * Form is "QUERY_NAME name [PREDICATE p]"; without PREDICATE the predicate is null, and tokens
	 * after the predicate are not read.
	 */
	private void processNamedQuery(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processNamedQuery");
		String errPrefix = "Error in processNamedQuery for " + info.getName();
		StringTokenizer st  = new StringTokenizer(declaration);	
		String queryName = getValue( st, QUERY_NAME_KEY, errPrefix);
		String quotableQueryPredicate = null;
		if( st.hasMoreTokens()) {
			String keyword = st.nextToken();
			if( keyword.equalsIgnoreCase( QUERY_PREDICATE_KEY)) {
				quotableQueryPredicate = JXUtilities.getComplexToken(st, errPrefix);
			} else {
				throw new JDXException(errPrefix + ": illegal keyword " + keyword);
			}
		}
		JXUtilities.debugMessage(1, debugLevel, "Calling specifyNamedQuery with queryName=" + queryName
					+ ", predicate=" + quotableQueryPredicate);
		info.specifyNamedQuery( queryName, quotableQueryPredicate);
	}
	
	/**
	 * Form is "CACHE MODE READONLY|READWRITE [PRE_POPULATE [pred]] [CONFIG [LRU [SIZE n]]]";
	 * "CACHE MODE READWRITE CONFIG LRU SIZE 500" gives mode 2, config 2, size 500 and a null
	 * predicate.
	 */
	private void processCacheInfo(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processCacheInfo");
		String errPrefix = "Error in processCacheInfo for " + info.getName();
		String quotablePrePopulatePredicate = null;
		// Without CONFIG LRU the config stays 1 and the size stays 1000, which is passed along but
		// only set by an LRU SIZE clause.
		int configType = 1;  // unlimited
		long maxLruCacheSize = 1000;

		StringTokenizer st  = new StringTokenizer(declaration);	
		getExpectedToken( st, CACHE_KEY, errPrefix);
		String modeString = getValue( st, CACHEMODE_KEY, errPrefix);
		int mode;
		if( modeString.equalsIgnoreCase( CACHEMODE_READONLY_KEY)) {
			mode = 1;
		} else if( modeString.equalsIgnoreCase( CACHEMODE_READWRITE_KEY)) {
			mode = 2;
		} else {
			throw new JDXException(errPrefix + ": illegal cache mode: " + modeString);
		}
		if( st.hasMoreTokens()) {
			String keyword = st.nextToken();
			if( keyword.equalsIgnoreCase( CACHE_PREPOPULATE_KEY)) {
				if( st.hasMoreTokens())
					quotablePrePopulatePredicate = JXUtilities.getComplexToken(st, errPrefix);
				// After the predicate, the next token, if any, is checked for CONFIG; a null
				// keyword means the line ended.
				if( st.hasMoreTokens())
					keyword = st.nextToken();
				else
					keyword = null;
			}
			if( keyword != null) {
				if( keyword.equalsIgnoreCase( CACHECONFIG_KEY)) {
					if( st.hasMoreTokens()) {
						// CONFIG followed by anything must be LRU; CONFIG alone keeps the
						// defaults.
						getExpectedToken(st, CACHECONFIG_LRU_KEY, errPrefix);
						configType = 2;  // LRU
						if( st.hasMoreTokens())
							maxLruCacheSize = Long.valueOf( getValue( st, CACHECONFIG_LRU_SIZE_KEY, errPrefix));
					}
				}
			}
		}	

		info.setCache( configType, mode, maxLruCacheSize, 
						quotablePrePopulatePredicate);
	}

	/**
	 * Form is "SECONDARY_CACHE TYPE t NAME n"; the two accepted type keywords map to 1 and 2, any
	 * other throws, and the name is required.
	 */
	private void processSecondaryCacheInfo(ClassInfo info, String declaration) throws Exception {
		JXUtilities.debugMessage(1, debugLevel, "Entering processSecondaryCacheInfo");
		String errPrefix = "Error in processSecondaryCacheInfo for " + info.getName();
		int cacheType;

		StringTokenizer st  = new StringTokenizer(declaration);	
		getExpectedToken( st, SECONDARY_CACHE_KEY, errPrefix);
		String cacheTypeString = getValue( st, CACHETYPE_KEY, errPrefix);
		if( cacheTypeString.equalsIgnoreCase( CACHETYPE_COHERENCE_KEY)) {
			cacheType = 1;
		} else if( cacheTypeString.equalsIgnoreCase( CACHETYPE_GIGASPACES_KEY)) {
			cacheType = 2;
		} else {
			throw new JDXException(errPrefix + ": illegal cache type " + cacheTypeString);
		}
		String cacheName = getValue( st, CACHENAME_KEY, errPrefix);
		info.setSecondaryCache( cacheType, cacheName);
	}
}
