package com.zaltavo.jdx;

import com.zaltavo.jx.JXSessionImpl;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
*
* JDXSchema2 is a static class that assists in the creation and initialization of
* JDX metadata tables, and the creation of user tables, by executing the
* SQL statements of script files.
*/

public class JDXSchema2 {

	public static final String copyRight = "(c)1997-2019 Northwind Labs. All rights reserved";
	public static final String patentRight = "(c)1997-2019 Northwind Labs. Patented Technology";
	
	public final static String METACREATE_KEY = "metaCreate";
	public final static String METAFORCECREATE_KEY = "metaForceCreate";
	public final static String METAINIT_KEY = "metaInit";
	public final static String CREATE_KEY = "create";
	public final static String INIT_KEY = "init";
	public final static String REV_ENGG_KEY = "reverseEng";

	/**
	 * Plain option codes, not single bits: 3 and 5 overlap other codes. initDatabase uses only 1|2
	 * = 3 as a mask, which equals CREATE_METATABLES|FORCECREATE_METATABLES.
	 */
	public final static int METACREATE_OPTION =  1;
	public final static int METAFORCECREATE_OPTION =  2;
	public final static int METAINIT_OPTION =  3;
	public final static int CREATE_OPTION =  4;
	public final static int INIT_OPTION =  5;
	public final static int REVERSE_ENGG_OPTION =  8;
	public final static int REVERSE_EJB_OPTION =  9;

	/**
	 * Single-bit flags ORed into the options of initDatabase. For example, 4|8 = 12 initializes
	 * the metadata tables and then creates the user tables.
	 */
	public final static int CREATE_METATABLES = 1;
	public final static int FORCECREATE_METATABLES = 2;
	public final static int INIT_METATABLES = 4;
	public final static int CREATE_USERTABLES = 8;
	public final static int CREATE_SCRIPTS = 16;
	public final static int REVERSE_ENGINEER = 128;
	
	public final static String SUFFIX_REVERSE_JDX = ".revjdx";
																					
	/**
	 * initDatabase: Purpose is to perform different tasks on the database for a JDX setup.
	 * 		Set of tasks/actions is defined by the parameter 'options'
	 *
 	 * @params:
 	 * properties	supplies the database URL, the ORM id and the metadata file name.
 	 * 		 
 	 * databaseInfo	contains the database information, including the dbType and the sequences.
 	 * 
 	 * jdxFileName	name of the mapping file.
 	 * 
 	 * options		The bit map which determines the action that must be performed.
 	 * 
	 * debugLevel	Debug level passed on to the session and used for error reporting.
 	 */ 
	public static final void initDatabase(Properties properties, // Used for connecting to the database that is provided in the properties 
			DatabaseInfo databaseInfo, String jdxFileName, // info for schema parsing
			int options, // Used to select which tasks to be accomplished.
			int debugLevel) throws Exception {

		// Options 0 returns before the licence check and before any connection is opened.
		if (options == 0) 
		{ // Nothing to do, simply return;
			return;
		}		
		JDXUtil.check_lic_expired();
		
	    String databaseURL = properties.getProperty("JDX_DATABASE");
	    String ormId = properties.getProperty("JDX_ORMId", JDXUtil.JDXDEFAULT_ORMID);
		String metadataFile = properties.getProperty("JDX_METADATA_FILE");				
		
		// The URL is extended with ;-separated settings. With bit 1 or 2 set it gets
		// JDX_PURPOSE=SCHEMA_GEN and no JDX_ORMFile; otherwise JDX_ORMFile is always added. For
		// example, options 12 adds JDX_ORMFile with the metadata file and DEBUG_LEVEL, with no
		// PURPOSE and no existence-check skip.
		databaseURL += ";";
		
		// Add the ORMId component to the URL
		databaseURL += "JDX_ORMId=" + ormId;
		
		// Set the PURPOSE property in the URL
		if ((options & (JDXSchema2.METACREATE_OPTION | JDXSchema2.METAFORCECREATE_OPTION)) != 0) {
			// If we need to create metadata tables, set the purpose to be SCHEMA_GEN
			databaseURL += ";JDX_PURPOSE=SCHEMA_GEN";
			
		} else { // No metacreate or metaforce create action set
		
			// if userCreate is set but metainit is not set then set the PURPOSE to
			// USERSCHEMA_GEN_ONLY      
			if (((options & JDXSchema2.CREATE_USERTABLES) != 0) && ((options & JDXSchema2.INIT_METATABLES) == 0)) 
			{
				databaseURL += ";JDX_PURPOSE=USERSCHEMA_GEN_ONLY";
			}

			
			if ((options & JDXSchema2.INIT_METATABLES) !=0) 
			{ // If we need to initialize metadata tables, use the metadata file
			  databaseURL += ";JDX_ORMFile=" + metadataFile;
			}
			else
			{
			 // Otherwise use the mapping file
			 databaseURL += ";JDX_ORMFile=" + jdxFileName;
			}
		}
		
		// Set the DEBUG_LEVEL property
		databaseURL += ";DEBUG_LEVEL=" + debugLevel;				
		
		// Skip the table existence check unless the metadata tables are initialized
		if((options & JDXSchema2.INIT_METATABLES) == 0)
		{
			databaseURL += ";JDX_DONT_CHECK_TABLE_EXISTENCE=yes";
		}

		JXSessionImpl jdxSession =  new JXSessionImpl();	//Get jdxSession
		
		JXUtilities.debugMessage(1, debugLevel, "In JDXSchema2:initDatabase(), databaseURL is " + databaseURL);
		
		// The first element returned by open is the JDXS that runs every script and insert below.
		JDXS jdxMetaSession = (JDXS) jdxSession.open(databaseURL).elementAt(0);
		
		long executionOptions; // used as a parameter in executing SQLs.
		try {
			jdxSession.tx_begin();
			jdxSession.tx_commit();	

			int dbType = databaseInfo.getDBType();
			executionOptions = 2;
			
			if ( dbType == 1) { // db type 1 uses execution options 0
				executionOptions = 0;
			}
			
			if ((options & JDXSchema2.CREATE_METATABLES) !=0) 
			{ // If we need to create metadata tables, 
				// Execute SQL to CREATE database objects
				// from file <metadataFileName>.create
				runScriptFile(jdxMetaSession, metadataFile + ".create",
						executionOptions, false, debugLevel);
				
				// Execute SQL to ALTER database objects
				// from file <metadataFileName>.alter

				runScriptFile(jdxMetaSession, metadataFile + ".alter",
						executionOptions, false, debugLevel);
			} 
			
			// With both bits 1 and 2 set, .create and .alter run once in the block above and again
			// here after .drop.
			if ((options &  JDXSchema2.FORCECREATE_METATABLES) !=0) 
			{ // If we need to force create metadata tables (drop tables if they exist previously and then recreate them, 
					
				// Execute SQL to DROP database objects
				// from file <metadataFileName>.drop
				// ignore any errors that occur while executing SQL to drop (objects might not exist)

				runScriptFile(jdxMetaSession, metadataFile + ".drop",
						executionOptions, true, debugLevel);

				// Execute SQL to CREATE database objects
				// from file <metadataFileName>.create
			
				runScriptFile(jdxMetaSession, metadataFile + ".create",
						executionOptions, false, debugLevel);
				
				// Execute SQL to ALTER database objects
				// from file <metadataFileName>.alter
				runScriptFile(jdxMetaSession, metadataFile + ".alter",
						executionOptions, false, debugLevel);
			} 
			
			if ((options &  JDXSchema2.INIT_METATABLES) !=0) 
			{ // If we need to initialize metadata tables with values based on the mapping file 
												
				// The metadata row and all sequence rows are committed together at the tx_commit
				// below.
				jdxSession.tx_begin();
				
				jdxMetadata jdxMeta = new jdxMetadata();
				jdxMeta.jdxORMId = ormId;
				jdxMeta.jdxTimestamp = new Date().toString();
				jdxMeta.jdxMetaVersionId = "05.03";
				jdxMeta.jdxMetaFileName = jdxFileName;
				jdxMeta.jdxMetaInfo = JXUtilities.getStringFromFile(jdxFileName);
			
				jdxMetaSession.insert(jdxMeta, 0, null);	
			
				// re-initialize the sequence table.

				// write a jdxSequence entry for each sequence of the database info
				insertSequences(jdxMetaSession, databaseInfo, ormId);
				jdxSession.tx_commit();
				
			}	
						
			if ((options &  JDXSchema2.CREATE_USERTABLES) !=0) 
			{ // Now update the USER TABLES based on user table create file
				
			 // User tables are always dropped first, with drop errors ignored, so any rows they
			 // held are gone before .create runs.
			 runScriptFile(jdxMetaSession, jdxFileName + ".drop",
			 executionOptions, true, debugLevel);						
			 runScriptFile(jdxMetaSession, jdxFileName + ".create",
			 					executionOptions, false, debugLevel);									
			 runScriptFile(jdxMetaSession, jdxFileName + ".alter", executionOptions, false, debugLevel);
				
			}
		
		} catch (Exception ex) {
			// Rethrown unchanged; the finally block closes the session on every path.
			throw ex;
		} finally { 
			// Close session - 
			jdxSession.closeSession(true);
		}
	}	


	/**
	 * runScriptFile(,,String filename, ..)
	 * run the SQL statements contained in the specified script file, one per line.
	 */
	private static final void runScriptFile(JDXS jdxs, String fileName, long options, boolean ignoreRemoveDropErr, 
			int debugLevel) throws Exception {

		// Each non-blank line, trimmed, is sent as one statement, so a statement split over
		// several lines is sent in pieces.
		JXUtilities.log("About to execute SQL statements from the file " + fileName);
		
		long modifiedOptions = options;
		
		// flag to ignore SQL errors in remove or drop statements
		if(ignoreRemoveDropErr) 
			{ modifiedOptions +=	262144L; 	}
	
		// A missing script file throws here even for a .drop script, since ignoreRemoveDropErr
		// covers only errors from individual statements.
		BufferedReader reader = new BufferedReader(new FileReader(fileName), 8 * 1024);
		
		try {
			String line;
			while( ( line = reader.readLine()) != null)
			{
				String sql = line.trim();
				if (sql.length() != 0) 
				{
					try {
						jdxs.SQLStatement(sql, modifiedOptions);
					} catch (Exception e) {
						
						// Ignored errors are reported only at debug level 0 and only for
						// JDXSQLException; otherwise they pass silently.
						if(ignoreRemoveDropErr)
						{
							if((debugLevel == 0)&&
								(e instanceof JDXSQLException))
							{
								JDXUtil.printSQLException(((JDXSQLException)e).getSQLException());
	
								JXUtilities.log("Ignoring the error and continuing ...");
								JXUtilities.log("");
							}
						}
						else	
						{
							throw e;
						}
	    		}								
				} // if					
			}
		} finally {
			reader.close();
		}
	}
	
	// ==================================================================================
	
	// Inserts all sequences defined in the database information into the jdx metadata table
	public static final void insertSequences(JDXS jdxSession, DatabaseInfo databaseInfo,
			String jdxMappingName) throws Exception
	{
			
		// Sequence rows are only inserted here; nothing removes earlier rows for the same ORM id.
		Enumeration sequences = databaseInfo.getSequences();
		
		while(sequences.hasMoreElements())
			insertSequence(jdxSession, (SequenceInfo)sequences.nextElement(), jdxMappingName);
		
		return;
	}
	
	// A method which inserts a sequence information for the given mapping 
	// operates in a transaction context.
	public static final void insertSequence(JDXS jdxSession, SequenceInfo seq,
											String jdxMappingName) throws Exception
	{
			
		
		jdxMetaSequence jdxSeq = new jdxMetaSequence();
		jdxSeq.jdxORMId = jdxMappingName;
		jdxSeq.seqName = seq.getName();
		jdxSeq.startingValue = seq.getStartingValue();
		// A new row starts with nextValue equal to startingValue, so the first block JDXSequence
		// hands out begins at startingValue.
		jdxSeq.nextValue = jdxSeq.startingValue;
		jdxSeq.maxIncrement = seq.getMaxIncrement();
		
		jdxSession.insert(jdxSeq, 0, null);
	
	}
	
}
