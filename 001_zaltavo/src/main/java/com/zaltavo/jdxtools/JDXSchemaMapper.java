/*
 * Turns a command code into a set of mode bits and asks for confirmation before the modes that
 * drop tables. It then carries out the chosen work against a DatabaseInfo built from the
 * configuration in the class mapping file. The call order matters: execute calls setDatabaseInfo,
 * which fills jdxConfig, and only after that does it run execute2. execute2 either reverse
 * engineers the database, or it generates data-table scripts and metadata-table scripts and
 * initialises the database according to the bits that are set.
 */
package com.zaltavo.jdxtools;

import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jdx.JDXSchema2;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Properties;

//-----------------------------------------------------------------------------
/**
 *  This class is the API for doing all JDX schema and metadata related
 *  operations.
 *
 */
public class JDXSchemaMapper{
  int debugLevel = 5;
  BufferedReader reader;
  String classMappingFileName;
  String metadataFile;
  // Bit flags: 1 = metaCreate, 2 = metaForceCreate, 4 = metaInit,
  // 8 = create data tables, 16 = data table scripts, 128 = reverse engineering
  int mode = 0;
  /**
   * This field is filled only by setDatabaseInfo, and execute2 reads it, so setDatabaseInfo must
   * run before executeSchemaOptions or execute2.
   */
  Properties jdxConfig;
  /**
   * The dialog is set only when a reader is supplied. Reverse engineering uses it when asking
   * about overwriting the output file.
   */
  FileRelatedDialog fileDialog;
  ClassLoader classLoader;

  //-----------------------------------------------------------------------------
  private void initialize(
    String classMappingFileName,
    String metadataFile,
    int command,
    boolean ignoreWarnings,
    int debugLevel,
    BufferedReader reader)  throws Exception {

    this.classMappingFileName = classMappingFileName;
    this.metadataFile = metadataFile;
    this.debugLevel = debugLevel;
    this.reader = reader;
    jdxConfig = null;
    classLoader = null;
    fileDialog = null;
   
    if (reader != null){
      setFileRelatedDialog(new FRDialog("WARNING !! Do you want to overwrite file ", reader));
    }

    // Command codes map to mode bits as follows: 0 gives 16, 1 gives 1, 2 gives 2, 3 gives 4, 4
    // gives 24 (8+16), 5 gives 28 (4+8+16), and 8 gives 128. For example, init (code 5) generates
    // scripts, creates the tables and initialises the metadata. Any other code leaves mode at its
    // initial 0.
    switch(command) {
    case 0:
      mode = 16;
    break;
 
    case 1:
      mode = 1;
    break;
      
    case 2:
      // Modes that drop tables first prompt through the reader and expect "Y". ignoreWarnings
      // skips the prompt entirely.
      if (!ignoreWarnings){
        JDXUtil.checkResponse(reader,
         "WARNING !! This option will drop existing JDX metadadata tables from the database." +
         "  All OR-Mapping information stored in these metadata tables will be lost. " +
         "Do you want to continue ? <Y/N> ",
          "Y");
        }
        mode = 2;
    break;

    case 3:
      mode = 4;
    break;
 
    case 4:
      if (!ignoreWarnings){
        JDXUtil.checkResponse( reader,
        "WARNING !! This option will drop existing data tables for the current set of classes.  " +
        "Do you want to continue ? <Y/N> ",
         "Y");
      }
      mode = 24;
    break;

    case 5:
      if (!ignoreWarnings){
        JDXUtil.checkResponse(reader,
         "WARNING !! This option will drop existing data tables for the current set of classes.  " +
         "Do you want to continue ? <Y/N> ",
         "Y");
      }
      mode = 28;
    break;

    case 8:
      mode = 128;
    break;
    }
  }
  //-----------------------------------------------------------------------------
 /**
  *  This constructor is used when generation of DDL for metadata tables in
  *  a separate metadata file is not desired.
  */
  public JDXSchemaMapper(
    String classMappingFileName,
    int command,
    boolean ignoreWarnings,
    int debugLevel,
    BufferedReader reader)  throws Exception {
     
    initialize(classMappingFileName, null, command, ignoreWarnings, debugLevel, reader);
  }
  //-----------------------------------------------------------------------------
 /**
  *  This constructor is used when a separate metadata file has been specified.
  */
  public JDXSchemaMapper(
    String classMappingFileName,
    String metadataFile,
    int command,
    boolean ignoreWarnings,
    int debugLevel,
    BufferedReader reader)  throws Exception {
     
    initialize(classMappingFileName, metadataFile, command, ignoreWarnings, debugLevel, reader);
  }
  //-----------------------------------------------------------------------------
  public void setFileRelatedDialog(FileRelatedDialog dialog){
    fileDialog = dialog;
  }
  //-----------------------------------------------------------------------------
  public void setClassLoader(ClassLoader loader){
    classLoader = loader;
  }
  //-----------------------------------------------------------------------------
  public DatabaseInfo setDatabaseInfo()  throws Exception {
    BufferedReader fileReader =
      JXUtilities.getBufferedReader(classMappingFileName);
    // The finally block closes the mapping file even if reading the configuration fails.
    try{
      jdxConfig = JXUtilities.getJDXConfig(fileReader);
    } finally{
      fileReader.close();
    }
    // Only the exact value 128 tags the configuration for reverse engineering and records the
    // mapping file as its input. Every other mode is tagged for schema generation, and the
    // metadata file is added only when one was given.
    if (mode == 128){
      jdxConfig.put("JDX_PURPOSE", "REV_ENGG");
      jdxConfig.put("JDX_ORMFile", classMappingFileName);
    } else{
      jdxConfig.put("JDX_PURPOSE", "SCHEMA_GEN");
      if (metadataFile != null){
      	jdxConfig.put("JDX_METADATA_FILE", metadataFile);
      }
    }
    JDXUtil.verifyJDXBasicToolsLic("01.0 beta 2 (for Android)");

    // The level is stored as a string because the configuration is a Properties table.
    jdxConfig.put("DEBUG_LEVEL", (new Integer(debugLevel)).toString());

    Hashtable classLoaders = new Hashtable();
    // A class loader, if one was set, is registered under key 1. Otherwise DatabaseInfo receives
    // an empty table.
    if (classLoader != null){
      classLoaders.put(new Integer(1), classLoader);
    }
   	return(new DatabaseInfo(jdxConfig, null, classLoaders));
  }
  //-----------------------------------------------------------------------------
  public void execute()  throws Exception {
    DatabaseInfo dbInfo = null;
    try{
      dbInfo = setDatabaseInfo();
      executeSchemaOptions(dbInfo);
    } finally{
      // The finally block releases connections even when option processing throws, which covers
      // failures that happen before executeSchemaOptions can dispose of them itself.
      if (dbInfo != null){
        dbInfo.disposeAllConnections();
    	}
    }	
  }
  //-----------------------------------------------------------------------------
  public void executeSchemaOptions(DatabaseInfo dbInfo)  throws Exception {
    // Connections are disposed right after the work, so a caller that built its own DatabaseInfo
    // still gets them released.
    execute2(dbInfo);
    dbInfo.disposeAllConnections();
  }
  //-----------------------------------------------------------------------------
  public void execute2(DatabaseInfo dbInfo)  throws Exception {
    String outFilePath;
		JDXGen jdxGen =
			new JDXGen(dbInfo.getDBType(), debugLevel, reader);
    if (mode == 128){
      // For example, "orm.jdx" produces "orm.jdx.revjdx". Reverse engineering then returns before
      // any metadata is read or any table is touched.
      outFilePath = classMappingFileName + ".revjdx";
      jdxGen.reverseEngg(dbInfo, jdxConfig, classMappingFileName, outFilePath, fileDialog);
      return;
    }
    
    JDXMeta jdxMeta = new JDXMeta(debugLevel);
    // The mapping file is opened a second time. The same reader goes to processInput after
    // getJDXConfig has read the configuration from it.
    BufferedReader fileReader =
      JXUtilities.getBufferedReader(classMappingFileName);
    try{
      String objectModelPackage = JXUtilities.getJDXConfig(fileReader).getProperty("JDX_OBJECT_MODEL_PACKAGE");
      if (!JXUtilities.isNullOrEmpty(objectModelPackage)){
        jdxMeta.setJDXObjectmodelPackage(objectModelPackage);
      }
      jdxMeta.processInput(dbInfo, fileReader);
    } finally{
      fileReader.close();
    }

    // Bit 16 writes the data-table scripts. Without bit 8 the method stops there, so mode 16 only
    // writes scripts, while modes 24 and 28 continue on to the database.
    if ((mode & 0x10) != 0){
    	jdxGen.generateSchemaScripts(dbInfo, classMappingFileName);
    	// Go on to the database only if table creation was requested too.
      //
      if ((mode & 8) == 0){
      	return;
      }	
    }

    // With bit 1 or bit 2 set, the metadata-table scripts are generated from the file named by
    // JDX_METADATA_FILE, using a DatabaseInfo built without class loaders. As on the data side,
    // getJDXConfig reads from the reader before processInput, and its result is not used.
    if (((mode & 1) != 0) || ((mode & 2) != 0)){
      JDXMeta jdxMetaSchema = new JDXMeta(debugLevel);
      DatabaseInfo metaDBInfo = new DatabaseInfo(jdxConfig, null, null);
      JDXGen jdxMetaGen = new JDXGen(metaDBInfo.getDBType(), debugLevel, reader);
      String metadataFileName = jdxConfig.getProperty("JDX_METADATA_FILE");
      BufferedReader metaFileReader =
          JXUtilities.getBufferedReader(metadataFileName);
      try{
        JXUtilities.getJDXConfig(metaFileReader);
        jdxMetaSchema.processInput(metaDBInfo, metaFileReader);
      } finally{
        metaFileReader.close();
      }
      jdxMetaGen.generateMetaSchemaScripts(metaDBInfo, metadataFileName);
    } 

		// This call receives the full set of mode bits. For example, mode 4 skips both blocks
		// above and arrives here directly.
		JDXSchema2.initDatabase(jdxConfig, dbInfo,
      classMappingFileName, mode, debugLevel);
  }
}
