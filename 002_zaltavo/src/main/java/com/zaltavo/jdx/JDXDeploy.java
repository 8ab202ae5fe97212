/*
 * Command-line tool that creates or initializes database tables from a class mapping file. execute
 * reads every argument except the last as an option, either a mode or one of DEBUG,
 * IGNORE_WARNINGS and DONT_EXIT, and treats the last argument as the mapping file. The chosen mode
 * becomes an init-flags value, and the dropping modes ask for confirmation unless IGNORE_WARNINGS
 * is given. The mapping file's configuration is then marked for schema generation, processed by
 * JDXMeta into a DatabaseInfo and passed to JDXSchema2.initDatabase. main turns the outcome into
 * an exit status unless DONT_EXIT is given.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class JDXDeploy {
	/**
	 * Option names are matched case-insensitively, except DEBUG, which is matched with a
	 * case-sensitive prefix test.
	 */
	static String metaCreateOption		= "metaCreate";
	static String metaForceCreateOption = "metaForceCreate";
	static String metaInitOption		= "metaInit";
	static String createOption	 		= "create";
	static String initOption	 		= "init";
	/**
	 * Internal mode numbers, later translated into the init flags passed to JDXSchema2.
	 */
	static int	  modeMetaCreate 		= 1;
	static int	  modeMetaForceCreate	= 2;
	static int	  modeMetaInit			= 3;
	static int	  modeCreate 			= 4;
	static int	  modeInit	 			= 5;
	static String helpOption   = "help";
	static String helpShortOption = "?";

    static String debugOption		 = "DEBUG";
    static String ignoreWarningsOption= "IGNORE_WARNINGS";
    public static final String DONT_EXIT_KEY = "DONT_EXIT";
    /**
     * Set while execute parses the options and read by main afterwards, so an error thrown before
     * DONT_EXIT is parsed still exits the process.
     */
    private static boolean dontExit = false;
    
	static String usage =
			"Usage: java [-DJX_HOME=<JX-HOME-DIR>] [-Djdbc.drivers=<JDBC-DRIVER-NAME>] [-Djava.security.policy==<SECURITY-POLICY-FILE>] com.zaltavo.jdx.JDXDeploy [-metaCreate | -metaForceCreate | -metaInit | -create | -init | -help] <classMappingFileName>";
	
	public final static String copyRight =
			"(c)1997-2005 Example Corp. All rights reserved";
	public final static String patentRight =
			"(c)1997-2005 Example Corp. Patented Technology";

    private static void printUsage() {
        JXUtilities.log(usage);
        JXUtilities.log("    where <JX-HOME-DIR>     => The home directory of JX installation");
        JXUtilities.log("          <JDBC-DRIVER-NAME>=> The class name of the JDBC driver to be used (default is JDBC-ODBC driver)");
        JXUtilities.log("          <SECURITY-POLICY-FILE> => The file (for example, %JX_HOME%\\config\\java2.security.policy) containing security (about i/o etc) policies for the Java2 platform");
        JXUtilities.log("          metaCreate        => Create JDX metadata tables");
        JXUtilities.log("          metaForceCreate   => Create JDX metadata tables after dropping existing metadata tables, if any");
        JXUtilities.log("          metaInit          => Just initialize JDX metadata");
        JXUtilities.log("          create            => Just create data tables");
        JXUtilities.log("          init              => metaInit + create");
    }
   
   /**
    * Unless DONT_EXIT is given, the process exits with status 1 after a failure; with it, the
    * exception is rethrown and main returns normally on success.
    */
   public static void main(String[] args)  throws Exception {
        // Reset on each call so that a flag left by an earlier run does not carry over.
        dontExit = false;
	    try {
	        execute(args);
	    }
	    catch (Exception ex) {
	        if (dontExit) {
	            throw ex;
	        }
	        else {
	            System.exit(1);
	        }
	    }
	    if (dontExit) {
	        return;
	    }
	    else {
	        System.exit(0);
	    }
	}
	
	public static void execute(String[] args)  throws Exception {
        try {
			int mode  = 0;
			int initFlags = 0;
			boolean ignoreWarnings = false;
            int debugLevel = 5;
			JXUtilities.log("JDXDeploy (Version: 05.03(c)1997-2005 Example Corp. All rights reserved");
			JDXUtil.check_lic_expired();
			int numArgs = 0;
            if ((numArgs = args.length) <= 0) {
                String msg = "Error: Incomplete JDXDeploy command";
                JXUtilities.log(msg);
                JXUtilities.log(usage);
                throw new Exception(msg);
            }
            
            String cmd;
            // A leading help option is checked on its own, so "-help" with no file prints usage
            // and returns before the option loop.
            if ((cmd = args[0]).startsWith("-")) {
                cmd = cmd.substring(1);
                if (cmd.equalsIgnoreCase(helpOption) ||
                    cmd.equalsIgnoreCase(helpShortOption)) {
                        printUsage();
                        return;
                }
            }

			String optionStr = null;            
			// The loop stops before the last argument, the mapping file. A single argument such as
			// "-create" therefore sets no mode and ends in the incomplete-command error.
			for (int i = 0; i < numArgs-1; i++) {
				cmd = args[i];
				if (cmd.startsWith("-"))
					optionStr = cmd.substring(1);
				else {
					String msg = "Error: A JDXDeploy option should start with '-'";
					JXUtilities.log(msg);
					JXUtilities.log(JDXDeploy.usage);
					throw new Exception(msg);
				}
				
				// When several mode options are given, the last one wins.
				if (optionStr.equalsIgnoreCase(metaCreateOption)) {
					mode = modeMetaCreate;
				}	
				else if (optionStr.equalsIgnoreCase(metaForceCreateOption)) {
					mode = modeMetaForceCreate;
				}	
				else if (optionStr.equalsIgnoreCase(metaInitOption)) {
					mode = modeMetaInit;
				}	
				else if (optionStr.equalsIgnoreCase(createOption)) {
					mode = modeCreate;
				}	
				else if (optionStr.equalsIgnoreCase(initOption)) {
					mode = modeInit;
				}
				else if (optionStr.equalsIgnoreCase(helpOption) || 
						 optionStr.equalsIgnoreCase(helpShortOption)) {
					printUsage();
					// Help given among the later options exits with status 1 directly, without
					// going back through main or DONT_EXIT.
					System.exit(1);
				}
                else if (optionStr.startsWith(debugOption)) {
					// "-DEBUG3" gives level 3 and a bare "-DEBUG" gives 0; without the option the
					// level stays 5.
					debugLevel = 0;
					String debugStr = optionStr.substring(debugOption.length());
					if (debugStr.length() != 0)
						debugLevel = new Integer(debugStr).intValue();
                }
                else if (optionStr.equalsIgnoreCase(ignoreWarningsOption)) {
                    ignoreWarnings = true;
                }
                else if (optionStr.equalsIgnoreCase(DONT_EXIT_KEY)) {
                    dontExit = true;
                }
				else {
					String msg = "Error: Unknown JDXDeploy option " + optionStr;
					JXUtilities.log(msg);
					JXUtilities.log(JDXDeploy.usage);
					throw new Exception(msg);
				}
			}
        
			// Used only for the confirmation prompts of the dropping modes.
			BufferedReader stdin = new BufferedReader (new InputStreamReader (System.in), 8192);
			if (mode != 0) {
				if (mode == modeMetaCreate) {
					initFlags = 1;
				}	
				else if (mode == modeMetaForceCreate) {
                    if (ignoreWarnings == false) {
                        JDXUtil.checkResponse(stdin, "WARNING !! This option will drop existing JDX metadadata tables from the database.  All OR-Mapping information stored in these metadata tables will be lost. Do you want to continue ? <Y/N> ", "Y");
                    }
					initFlags = 2;
				}	
				else if (mode == modeMetaInit) {
					initFlags = 4;
				}	
				else if (mode == modeCreate) {
                    if (ignoreWarnings == false) {
                        JDXUtil.checkResponse(stdin, "WARNING !! This option will drop existing data tables for the current set of classes.  Do you want to continue ? <Y/N> ", "Y");
                    }
					initFlags = 8;
				}	
				else if (mode == modeInit) {
                    if (ignoreWarnings == false) {
                        JDXUtil.checkResponse(stdin, "WARNING !! This option will drop existing data tables for the current set of classes.  Do you want to continue ? <Y/N> ", "Y");
                    }
					// This is the sum of the metaInit value 4 and the create value 8, matching
					// init => metaInit + create in the usage text.
					initFlags = 12;
				}

				String mappingFileName = args[numArgs-1];
				BufferedReader reader = JXUtilities.getBufferedReader(mappingFileName);
				try {
				
				JDXMeta metaGenerator = new JDXMeta(debugLevel);
				
				// Set the objectModelPackage if the configuration specifies one
				Properties jdxConfig = JXUtilities.getJDXConfig(reader);
				String objectModelPackage = jdxConfig.getProperty("JDX_OBJECT_MODEL_PACKAGE");
				if (!JXUtilities.isNullOrEmpty(objectModelPackage))
					metaGenerator.setJDXObjectmodelPackage(objectModelPackage);
			
				// Set the purpose as SCHEMA_GEN 
				jdxConfig.put("JDX_PURPOSE", "SCHEMA_GEN");
                jdxConfig.put("DEBUG_LEVEL", (Integer.valueOf(debugLevel)).toString());
				
				DatabaseInfo newDBinfo  = new DatabaseInfo(jdxConfig, null, null);
				metaGenerator.processInput(newDBinfo, reader);
				
				JDXSchema2.initDatabase(jdxConfig, newDBinfo, mappingFileName, initFlags, debugLevel);
				} finally {
					reader.close();
				}
				
			}
			else {
                String msg = "Error: Incomplete JDXDeploy command";
				JXUtilities.log(msg);
				JXUtilities.log(JDXDeploy.usage);
				throw new Exception(msg);
			}
        }
        catch (Exception ex) {
            // The exception is logged here and rethrown so that main can choose between exiting
            // and propagating it.
            JXUtilities.printRegularException(ex);
            throw ex;
        }
	}
}
