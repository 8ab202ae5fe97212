/*
 * Runs the schema tool from the command line. It checks the licence, reads every argument except
 * the last as a dash-prefixed option, and turns those options into a command code plus flags. It
 * then passes the last argument, the class mapping file, to JDXSchemaMapper together with a reader
 * on standard input for confirmation prompts. The static dontExit flag decides how the run ends:
 * with it set, a failure is rethrown and success just returns; without it, the process exits with
 * status 1 or 0.
 */
package com.zaltavo.jdxtools;

import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//-----------------------------------------------------------------------------
/**
 *  This is the command line interface to do all JDX schema and metadata related
 *  operations.
 *
 *  java -DJX_HOME=${JX_HOME} -Djdbc.drivers=JDBC-driver-name -DJDX_DDL_CONFIG=DDL-config_file  com.zaltavo.jdxtools.JDXSchema  [-metaCreate|-metaForceCreate|-metaInit|-create|-init] <classMappingFileName>
 *
 *     The <DDLConfigFile> is the path of the configuration file for DDL options.
 *
 *     The following java option settings are optional:
 *       <PRE>
 *       -Djdbc.drivers=JDBC-driver-name
 *       -DJDX_DDL_CONFIG=DDL-config_file
 *       </PRE>
 *
 *     If no option is specified then scripts will be created only for JDX data
 *     tables (no creation or loading of any data in the db will be done).
 *
 */
public class JDXSchema{
  /**
   * The option keys are matched after the leading '-' is stripped. All of them except DEBUG_KEY
   * are compared case-insensitively, and DEBUG_KEY is matched as a case-sensitive prefix.
   */
  public static final String HELP_KEY           = "help";
  public static final String QMARK_KEY          = "?";
  public static final String DEBUG_KEY          = "DEBUG";
  public static final String IGNORE_WARNING_KEY = "IGNORE_WARNINGS";
  public static final String DONT_EXIT_KEY      = "DONT_EXIT";
  
  /**
   * Because this flag is static, main resets it on entry, so a value from an earlier programmatic
   * call in the same JVM does not carry over.
   */
  private static boolean dontExit = false;

	//--------------------------------------------------------------------------
	static String usage =
		"Usage: java -DJX_HOME=<JX-HOME-DIR> [-Djdbc.drivers=<JDBC-DRIVER-NAME>] [-DJDX_DDL_CONFIG=<DDL-CONFIG-FILE>] [-Djava.security.policy==<SECURITY-POLICY-FILE>] com.zaltavo.jdxtools.JDXSchema [-metaCreate | -metaForceCreate | -metaInit | -create | -init | -reverseEng | -IGNORE_WARNINGS | -help] <classMappingFileName>";
	public static final String copyRight = "(c)1997-2007 Example Vendor Corp. All rights reserved";
	public static final String patentRight = "(c)1997-2007 Example Vendor Corp. All rights reserved. Patented Technology (US Patent 6,163,776)";
	//--------------------------------------------------------------------------
	private static void printUsage(){
		JXUtilities.log(usage);
		JXUtilities.log("    where <JX-HOME-DIR>     => The home directory of JX installation" );
    JXUtilities.log("          <JDBC-DRIVER-NAME>=> The class name of the JDBC driver to be used (default is JDBC-ODBC driver)");
    JXUtilities.log("          <DDL-CONFIG-FILE> => The file containing optional overriding SQL data type names");
    JXUtilities.log("          <SECURITY-POLICY-FILE> => The file (for example, %JX_HOME%\\config\\java2.security.policy) containing security (about io etc) policies for the Java2 platform");
		JXUtilities.log("          metaCreate        => Create JDX metadata tables");
		JXUtilities.log("          metaForceCreate   => Create JDX metadata tables after dropping existing metadata tables, if any");
		JXUtilities.log("          metaInit          => Just initialize JDX metadata");
		JXUtilities.log("          create            => Just create data tables");
		JXUtilities.log("          init              => metaInit + create");
		JXUtilities.log("          reverseEng        => Reverse engineer Java class definitions from the database tables");
		JXUtilities.log("          IGNORE_RARNINGS   => Don't warn for droppping any existing database tables");
		JXUtilities.log("     No option specified    => Just create the SQL scripts for data tables");
	}
	//--------------------------------------------------------------------------
	public static void main (String[] args) throws Exception {
		dontExit = false;
		// The label lets a help request leave the try block with break, skipping the mapper and
		// going straight to the normal-exit check at the end.
		command:
		try{
			String classMappingFileName;
			boolean ignoreWarnings = false;
			// Command code passed on to JDXSchemaMapper
		  int mode = 0;
			int debugLevel = 5;
			int totArg;
			
		  JXUtilities.log("JDXSchema (Version: 01.0 beta 2 (for Android)) " + copyRight);
		  // The licence checks run before any argument is read, so an exception from them reaches
		  // the outer catch and ends the run like any other failure.
		  com.zaltavo.jdx.JDXUtil.check_lic_expired();
		  com.zaltavo.jdx.JDXUtil.verifyJDXBasicToolsLic("01.0 beta 2 (for Android)");

			if ((totArg = args.length) <= 0) {
				String errMsg = "Error: Incomplete JDXSchema command";
				JXUtilities.log("Error: Incomplete JDXSchema command");
				JXUtilities.log(usage);
				throw new Exception(errMsg);
			}
	
			String option;
			
			// The first argument is checked for help separately because the loop below never looks
			// at the last argument. For example, a lone "-help" has totArg 1, the loop runs zero
			// times, and only this check catches it.
			option = args[0];
			if (option.startsWith("-")) {
				option = option.substring(1);
				if (option.equalsIgnoreCase(HELP_KEY) ||
				    option.equalsIgnoreCase(QMARK_KEY)){
					printUsage();
					break command;
				}
			}
			
			// The upper bound excludes the final argument, which is always taken as the mapping
			// file name even if it starts with '-'. When several mode options are given, the last
			// one wins, so "-create -init f.jdx" ends with mode 5.
			for (int i = 0; i < totArg - 1; i++) {
				option = args[i];
				if (!option.startsWith("-")) {
					String errMsg = "Error: A JDXSchema option should start with '-'";
					JXUtilities.log("Error: A JDXSchema option should start with '-'");
					JXUtilities.log(usage);
					throw new Exception(errMsg);
				}
				option = option.substring(1);
				
				if (option.equalsIgnoreCase("metaCreate")){
					mode = 1;
				} else if (option.equalsIgnoreCase("metaForceCreate")){
					mode = 2;
					
				} else if (option.equalsIgnoreCase("metaInit")){
					mode = 3;
				} else if (option.equalsIgnoreCase("create")){
					mode = 4;
				} else if (option.equalsIgnoreCase("init")){
					mode = 5;
				} else if (option.equalsIgnoreCase("reverseEng")){
					mode = 8;
					
        } else if (option.equalsIgnoreCase(DONT_EXIT_KEY)) {
          dontExit = true;
        } else if (option.equalsIgnoreCase(HELP_KEY) ||
                   option.equalsIgnoreCase(QMARK_KEY)){
          printUsage();
          break command;
        } else if (option.startsWith(DEBUG_KEY)) {
					// A bare "-DEBUG" sets level 0, and "-DEBUG3" sets level 3. A non-numeric
					// suffix such as "-DEBUGx" throws NumberFormatException, which the outer catch
					// handles like any other error.
					debugLevel = 0;
					String sLevel = option.substring(DEBUG_KEY.length());
					if (sLevel.length() != 0) {
						debugLevel = new Integer(sLevel).intValue();
					}
				} else if (option.equalsIgnoreCase(IGNORE_WARNING_KEY)) {
					ignoreWarnings = true;
				} else {
					String errMsg = "Error: Unknown JDXSchema option: " + option;
					JXUtilities.log(errMsg);
					JXUtilities.log(usage);
					throw new Exception(errMsg);
				}
			}

	    // The last argument is the class mapping file.
	    //
	    classMappingFileName = args[totArg - 1];
	
			try{
				// Standard input is wrapped with an 8 KB buffer and handed to the mapper, which
				// reads Y/N answers and overwrite confirmations from it.
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in), 8* 1024);
	
				JDXSchemaMapper jdxSchemaGen =
					new JDXSchemaMapper(
					  classMappingFileName,
					  mode,
					  ignoreWarnings,
					  debugLevel,
					  reader);
				jdxSchemaGen.execute();
			} catch (Exception e) {
				// The exception is printed here and then rethrown, so the outer catch alone
				// decides between rethrowing and exiting with status 1.
				JXUtilities.printRegularException(e);
				throw e;
			}
		} catch (Exception e){
			if (dontExit){
				throw e;
			} else{
				System.exit(1);
        return;
			}
		}
	  // This line is reached on success and after a help request. Both end with exit status 0
	  // unless DONT_EXIT was given.
	  if (!dontExit){
			System.exit(0);
		}
	}
}
