package com.zaltavo.jdxtools;

import com.zaltavo.jdx.AttribInfo;
import com.zaltavo.jdx.ClassInfo;
import com.zaltavo.jdx.CollectionClassInfo;
import com.zaltavo.jdx.ComplexAttribInfo;
import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jdx.TableInfo;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

//-----------------------------------------------------------------------------
/**
 *  Writes the SQL scripts that create and drop the tables of a mapping, and
 *  writes a mapping from the tables of an existing database (reverse
 *  engineering).
 *
 *  The scripts <fileBase>.create, <fileBase>.drop and <fileBase>.alter hold one
 *  SQL statement per line, without a terminating ';', because JDXSchema2 sends
 *  each non-blank line to the database as one statement. JDXSchema2 runs .drop
 *  (ignoring errors), then .create, then .alter. The .alter script holds the
 *  primary keys only when the DDL configuration asks for them apart from CREATE
 *  TABLE; otherwise it is empty. No foreign keys are written.
 *
 *  The optional DDL configuration is a properties file named by the system
 *  property JDX_DDL_CONFIG. A Java type name as key (e.g.
 *  java.lang.String=VARCHAR(100)) overrides its default SQL type, jdx.binary the
 *  type of serialized attributes, jdx.nullable the text written for a nullable
 *  column (NULL by default on Sybase and MS SQL Server, else nothing) and
 *  jdx.pkey_with_create_table=NO moves the primary keys to the .alter script.
 */
public class JDXGen{
  int dbType;
  int debugLevel = 5;
  // DDL configuration, or null
  Properties ddlConfig;

  //-----------------------------------------------------------------------------
  // One column of a table being created
  private static class Column{
    String name;
    String type;
    boolean explicitType = false;
    boolean notNull = true;
    // The classes that own the table and have this column
    Set<ClassInfo> owners = new HashSet<ClassInfo>();
  }

  //-----------------------------------------------------------------------------
  /**
   *  The console questions go through the FileRelatedDialog that JDXSchemaMapper
   *  makes on the same reader and hands to reverseEngg.
   */
  public JDXGen(int dbType, int debugLevel, BufferedReader reader)  throws Exception {
    this.dbType = dbType;
    this.debugLevel = debugLevel;
    ddlConfig = null;

    String ddlConfigFile = System.getProperty("JDX_DDL_CONFIG");
    if (ddlConfigFile != null){
      ddlConfig = new Properties();
      InputStream in = new FileInputStream(ddlConfigFile);
      try{
        ddlConfig.load(in);
      } finally{
        in.close();
      }
    }
  }
  //-----------------------------------------------------------------------------
  /**
   *  Writes <fileBase>.create, <fileBase>.drop and <fileBase>.alter for the
   *  tables of the mapped classes in dbInfo. A table shared by several classes
   *  (a class hierarchy, an aggregated table, a collection over its element
   *  table) is created once with the columns of all of them.
   */
  public void generateSchemaScripts(DatabaseInfo dbInfo, String fileBase)  throws Exception {
    writeScripts(dbInfo, fileBase, false);
  }
  //-----------------------------------------------------------------------------
  /**
   *  The same scripts for the metadata mapping (the jdxMetadata and jdxSequence
   *  tables). Its non-key String columns, such as jdxMetaInfo which holds the
   *  whole mapping text, get the database's long text type.
   */
  public void generateMetaSchemaScripts(DatabaseInfo dbInfo, String fileBase)  throws Exception {
    writeScripts(dbInfo, fileBase, true);
  }
  //-----------------------------------------------------------------------------
  /**
   *  Writes a mapping for the tables of dbInfo, which was opened for reverse
   *  engineering (JDX_PURPOSE=REV_ENGG) on the mapping mappingFileName: its
   *  header, then a CLASS per table with its PRIMARY_KEY, SQLMAP lines for the
   *  columns whose type or nullability the Java type alone would not give, and
   *  RELATIONSHIPs for the foreign keys found, then the COLLECTION_CLASSes those
   *  relationships use. If the mapping declares no class, every table of the
   *  database is taken, with a class named after it. An existing output file is
   *  written over only if the dialog agrees.
   */
  public void reverseEngg(DatabaseInfo dbInfo, Properties jdxConfig,
    String mappingFileName, String outFilePath, FileRelatedDialog fileDialog)  throws Exception {

    if (new File(outFilePath).exists() && fileDialog != null
        && !fileDialog.confirmOverwrite(outFilePath)){
      JXUtilities.log("The file " + outFilePath + " has been left as it was");
      return;
    }

    if (!dbInfo.getClasses().hasMoreElements()){
      addAllTables(dbInfo, jdxConfig);
    }

    List<ClassInfo> classes = new ArrayList<ClassInfo>();
    List<ClassInfo> collections = new ArrayList<ClassInfo>();
    Enumeration<ClassInfo> en = dbInfo.getClasses();
    while (en.hasMoreElements()){
      ClassInfo classInfo = en.nextElement();
      if (classInfo instanceof CollectionClassInfo){
        collections.add(classInfo);
      } else{
        classes.add(classInfo);
      }
    }
    Comparator<ClassInfo> byName = Comparator.comparing(ClassInfo::getName);
    classes.sort(byName);
    collections.sort(byName);

    PrintWriter out = new PrintWriter(new FileWriter(outFilePath));
    try{
      copyConfigHeader(mappingFileName, out);
      out.println("// Reverse engineered from the database of " + mappingFileName);
      for (ClassInfo classInfo : classes){
        writeClass(dbInfo, classInfo, out);
      }
      for (ClassInfo classInfo : collections){
        writeCollectionClass((CollectionClassInfo) classInfo, out);
      }
      if (out.checkError()){
        throw new IOException("Error in writing the file " + outFilePath);
      }
    } finally{
      out.close();
    }
    JXUtilities.debugMessage(5, debugLevel, "Wrote the reverse engineered mapping " + outFilePath
      + " for " + classes.size() + " tables");
  }
  //-----------------------------------------------------------------------------
  private void writeScripts(DatabaseInfo dbInfo, String fileBase, boolean metaTables)  throws Exception {
    // Classes grouped by table. Unquoted names are compared in upper case, as the database does.
    TreeMap<String, List<ClassInfo>> tables = new TreeMap<String, List<ClassInfo>>();
    Enumeration<ClassInfo> en = dbInfo.getClasses();
    while (en.hasMoreElements()){
      ClassInfo classInfo = en.nextElement();
      String className = classInfo.getName();
      TableInfo tableInfo = classInfo.getTableInfo();
      if (classInfo.isVirtual() || tableInfo == null || tableInfo.isVirtual()
          || className.equals(JDXUtil.JDX_UTIL_DUMMY_CLASS)
          || className.equals(JDXUtil.JDX_UTIL_GENERIC_HASH_COLLECTION)){
        continue;
      }
      tables.computeIfAbsent(tableInfo.getName().toUpperCase(Locale.US),
        k -> new ArrayList<ClassInfo>()).add(classInfo);
    }

    PrintWriter create = new PrintWriter(new FileWriter(fileBase + JDXUtil.SUFFIX_CREATE));
    PrintWriter drop = null;
    PrintWriter alter = null;
    try{
      drop = new PrintWriter(new FileWriter(fileBase + JDXUtil.SUFFIX_DROP));
      alter = new PrintWriter(new FileWriter(fileBase + JDXUtil.SUFFIX_ALTER));
      List<String> dropStatements = new ArrayList<String>();
      for (List<ClassInfo> tableClasses : tables.values()){
        String[] statements = getTableStatements(tableClasses, metaTables);
        writeStatement(create, statements[0]);
        if (statements[1] != null){
          writeStatement(alter, statements[1]);
        }
        dropStatements.add(0, statements[2]);
      }
      for (String statement : dropStatements){
        writeStatement(drop, statement);
      }
      // PrintWriter keeps write errors to itself until asked
      if (create.checkError() || drop.checkError() || alter.checkError()){
        throw new IOException("Error in writing the SQL scripts " + fileBase + JDXUtil.SUFFIX_CREATE
          + ", " + JDXUtil.SUFFIX_DROP + " and " + JDXUtil.SUFFIX_ALTER);
      }
    } finally{
      create.close();
      if (drop != null){
        drop.close();
      }
      if (alter != null){
        alter.close();
      }
    }
    JXUtilities.debugMessage(5, debugLevel, "Wrote the SQL scripts " + fileBase + JDXUtil.SUFFIX_CREATE
      + ", " + JDXUtil.SUFFIX_DROP + " and " + JDXUtil.SUFFIX_ALTER + " for " + tables.size() + " tables");
  }
  //-----------------------------------------------------------------------------
  private void writeStatement(PrintWriter script, String statement){
    JXUtilities.debugMessage(1, debugLevel, statement);
    script.println(statement);
  }
  //-----------------------------------------------------------------------------
  // Returns the CREATE TABLE, the ALTER TABLE (or null) and the DROP TABLE statements of one table
  private String[] getTableStatements(List<ClassInfo> tableClasses, boolean metaTables)  throws Exception {
    // The regular classes of the table decide its key and which columns are NOT NULL. Collection
    // classes, which view the table of their element class, only add columns, unless no regular
    // class maps the table.
    List<ClassInfo> owners = new ArrayList<ClassInfo>();
    for (ClassInfo classInfo : tableClasses){
      if (!(classInfo instanceof CollectionClassInfo)){
        owners.add(classInfo);
      }
    }
    if (owners.isEmpty()){
      owners.addAll(tableClasses);
    }
    Comparator<ClassInfo> byName = Comparator.comparing(ClassInfo::getName);
    owners.sort(byName);
    List<ClassInfo> classes = new ArrayList<ClassInfo>(owners);
    List<ClassInfo> others = new ArrayList<ClassInfo>(tableClasses);
    others.removeAll(owners);
    others.sort(byName);
    classes.addAll(others);

    String tableName = classes.get(0).getTableName();
    AttribInfo[] key = null;
    Set<String> keyColumns = new HashSet<String>();
    LinkedHashMap<String, Column> columns = new LinkedHashMap<String, Column>();
    for (ClassInfo classInfo : owners){
      if ((key = classInfo.getPrimaryKeyAttribs()) != null){
        // The key columns come first
        for (AttribInfo attrib : key){
          keyColumns.add(attrib.getColumnName().toUpperCase(Locale.US));
          addColumn(columns, classInfo, owners, attrib.getColumnName(), attrib.getSQLType(dbType, ddlConfig),
            attrib.isSQLTypeExplicitlySet(), true);
        }
        break;
      }
    }
    for (ClassInfo classInfo : classes){
      for (AttribInfo attrib : getColumnAttribs(classInfo)){
        boolean keyColumn = keyColumns.contains(attrib.getColumnName().toUpperCase(Locale.US));
        String type;
        if (metaTables && !keyColumn && !attrib.isSQLTypeExplicitlySet()
            && attrib.getJDXJavaType() == JDXUtil.JDXJavaTypeString){
          type = getLongTextType();
        } else{
          type = attrib.getSQLType(dbType, ddlConfig);
        }
        addColumn(columns, classInfo, owners, attrib.getColumnName(), type,
          attrib.isSQLTypeExplicitlySet(), !attrib.getNullable());
      }
      if (classInfo.isAggregated()){
        addColumn(columns, classInfo, owners, classInfo.getDiscriminatingColumnName(),
          JDXUtil.JDX_DISCRIMINATING_COLUMN_TYPE, false, true);
      }
    }

    String nullableText = (ddlConfig != null) ? ddlConfig.getProperty(JDXUtil.JDX_NULLABLE_STRING) : null;
    if (nullableText == null){
      nullableText = (dbType == JDXUtil.JDX_DB_SYBASE10 || dbType == JDXUtil.JDX_DB_SYBASE11
                      || dbType == JDXUtil.JDX_DB_MSSQL65) ? "NULL" : "";
    }
    // Only a single key attribute can be generated by the database
    AttribInfo generatedKey = (key != null && key.length == 1 && key[0].isValueRDBMSGenerated()) ? key[0] : null;
    boolean keyDeclared = false;

    StringBuilder create = new StringBuilder("CREATE TABLE " + tableName + " (");
    String separator = "";
    for (Column column : columns.values()){
      boolean keyColumn = keyColumns.contains(column.name.toUpperCase(Locale.US));
      create.append(separator).append(column.name).append(' ');
      separator = ", ";
      if (generatedKey != null && keyColumn){
        String definition = getGeneratedKeyDefinition(generatedKey, column.type);
        keyDeclared = definition.contains("PRIMARY KEY");
        create.append(definition);
      } else if (keyColumn || (column.notNull && column.owners.size() == owners.size())){
        create.append(column.type).append(" NOT NULL");
      } else{
        create.append(column.type);
        if (nullableText.length() > 0){
          create.append(' ').append(nullableText);
        }
      }
    }

    String alter = null;
    if (key != null && !keyDeclared){
      String keyList = "";
      for (AttribInfo attrib : key){
        keyList += (keyList.length() > 0 ? ", " : "") + attrib.getColumnName();
      }
      String separateKey = (ddlConfig != null) ? ddlConfig.getProperty(JDXUtil.JDX_PKEY_WITH_CREATE_TABLE) : null;
      // SQLite cannot add a primary key to an existing table
      if (dbType != JDXUtil.JDX_DB_SQLITE && separateKey != null
          && (separateKey.equalsIgnoreCase("NO") || separateKey.equalsIgnoreCase("FALSE"))){
        alter = "ALTER TABLE " + tableName + " ADD PRIMARY KEY (" + keyList + ")";
      } else{
        create.append(", PRIMARY KEY (").append(keyList).append(')');
      }
    }
    create.append(')');
    return new String[] {create.toString(), alter, "DROP TABLE " + tableName};
  }
  //-----------------------------------------------------------------------------
  // The first explicit SQLTYPE found for a column wins, else the first type. The column is NOT
  // NULL only if every owning class of the table has it and none says it is nullable.
  private void addColumn(LinkedHashMap<String, Column> columns, ClassInfo classInfo,
    List<ClassInfo> owners, String columnName, String type, boolean explicitType, boolean notNull){

    String columnKey = columnName.toUpperCase(Locale.US);
    Column column = columns.get(columnKey);
    if (column == null){
      column = new Column();
      column.name = columnName;
      columns.put(columnKey, column);
    }
    if (column.type == null || (explicitType && !column.explicitType)){
      column.type = type;
      column.explicitType = explicitType;
    }
    column.notNull = column.notNull && notNull;
    if (owners.contains(classInfo)){
      column.owners.add(classInfo);
    }
  }
  //-----------------------------------------------------------------------------
  // The attributes of a class that have columns (those ClassInfo.setupWithColumnInfo maps), in
  // the order of the Java fields with superclass fields first; the others by name after them.
  private List<AttribInfo> getColumnAttribs(ClassInfo classInfo){
    List<AttribInfo> attribs = new ArrayList<AttribInfo>();
    attribs.addAll(Collections.list(classInfo.getAttribs()));
    attribs.addAll(Collections.list(classInfo.getImplicitAttribs()));
    attribs.addAll(Collections.list(classInfo.getOCCAttribs()));
    attribs.addAll(Collections.list(classInfo.getEmbeddedComplexAttribs()));

    HashMap<String, Integer> positions = new HashMap<String, Integer>();
    List<Class<?>> hierarchy = new ArrayList<Class<?>>();
    for (Class<?> c = classInfo.getJavaClass(); c != null; c = c.getSuperclass()){
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy){
      for (Field field : c.getDeclaredFields()){
        positions.putIfAbsent(field.getName(), positions.size());
      }
    }
    // An inline attribute "address.street" takes the place of its holder field "address"
    attribs.sort(Comparator.comparing((AttribInfo a) ->
      positions.getOrDefault(a.getName().split("\\.")[0], Integer.MAX_VALUE))
      .thenComparing(AttribInfo::getName));
    return attribs;
  }
  //-----------------------------------------------------------------------------
  private String getGeneratedKeyDefinition(AttribInfo attrib, String type){
    if (attrib.isSQLTypeExplicitlySet()){
      return type + " NOT NULL";
    }
    short javaType = attrib.getJDXJavaType();
    boolean big = (javaType == JDXUtil.JDXJavaTypeLong || javaType == JDXUtil.JDXJavaTypeBigInteger
                   || javaType == JDXUtil.JDXJavaTypeBigDecimal);
    switch (dbType){
    case JDXUtil.JDX_DB_SQLITE:
      return "INTEGER PRIMARY KEY AUTOINCREMENT";
    case JDXUtil.JDX_DB_POSTGRES:
      return (big ? "BIGSERIAL" : "SERIAL") + " NOT NULL";
    case JDXUtil.JDX_DB_MYSQL:
      return (big ? "BIGINT" : "INT") + " NOT NULL AUTO_INCREMENT";
    case JDXUtil.JDX_DB_MSSQL65:
    case JDXUtil.JDX_DB_SYBASE10:
    case JDXUtil.JDX_DB_SYBASE11:
      return type + " IDENTITY NOT NULL";
    case JDXUtil.JDX_DB_HSQLDB:
    case JDXUtil.JDX_DB_JBMS:
    case JDXUtil.JDX_DB_IBMDB2:
      return (big ? "BIGINT" : "INTEGER") + " GENERATED BY DEFAULT AS IDENTITY NOT NULL";
    case JDXUtil.JDX_DB_ORACLE8:
      return type + " GENERATED BY DEFAULT AS IDENTITY NOT NULL";
    default:
      JXUtilities.log("WARNING: No column definition known for values generated by this database for "
        + attrib.getColumnName() + "; give it with SQLMAP ... SQLTYPE");
      return type + " NOT NULL";
    }
  }
  //-----------------------------------------------------------------------------
  // The type for text as long as a whole mapping file
  private String getLongTextType(){
    switch (dbType){
    case JDXUtil.JDX_DB_ORACLE7:    return "LONG";
    case JDXUtil.JDX_DB_MYSQL:      return "LONGTEXT";
    case JDXUtil.JDX_DB_MSACCESS:   return "MEMO";
    case JDXUtil.JDX_DB_IBMDB2:     return "CLOB(1M)";
    case JDXUtil.JDX_DB_HSQLDB:     return "LONGVARCHAR";
    case JDXUtil.JDX_DB_INGRES:     return "LONG VARCHAR";
    case JDXUtil.JDX_DB_SQLITE:
    case JDXUtil.JDX_DB_POSTGRES:
    case JDXUtil.JDX_DB_MSSQL65:
    case JDXUtil.JDX_DB_SYBASE10:
    case JDXUtil.JDX_DB_SYBASE11:
    case JDXUtil.JDX_DB_INFORMIX:   return "TEXT";
    default:                        return "CLOB";
    }
  }
  //-----------------------------------------------------------------------------
  // Makes a class for every table of the database, as DatabaseInfo does for the classes of a
  // mapping opened for reverse engineering. The JDX metadata tables are left out.
  private void addAllTables(DatabaseInfo dbInfo, Properties jdxConfig)  throws Exception {
    Connection connection = DriverManager.getConnection(jdxConfig.getProperty(JDXUtil.JDX_DBURL_KEY), jdxConfig);
    try{
      DatabaseMetaData dbmd = connection.getMetaData();
      List<String> tableNames = new ArrayList<String>();
      ResultSet rs = dbmd.getTables(null, dbInfo.getSchema(), "%", new String[] {"TABLE"});
      try{
        while (rs.next()){
          tableNames.add(rs.getString(3));
        }
      } finally{
        rs.close();
      }

      for (String tableName : tableNames){
        if (tableName.equalsIgnoreCase(JDXUtil.JDXMETADATA_TABLE_KEY)
            || tableName.equalsIgnoreCase(JDXUtil.JDXSEQUENCE_TABLE_KEY)
            || tableName.equalsIgnoreCase(JDXUtil.JDXTESTCONNECTION_TABLE_KEY)
            || tableName.toLowerCase(Locale.US).startsWith("sqlite_")){
          continue;
        }
        String className = "";
        for (char c : tableName.toCharArray()){
          className += Character.isJavaIdentifierPart(c) ? c : '_';
        }
        className = Character.toUpperCase(className.charAt(0)) + className.substring(1);
        if (!Character.isJavaIdentifierStart(className.charAt(0))){
          className = "T" + className;
        }
        TableInfo tableInfo = dbInfo.addTable(tableName);
        dbInfo.addClass(className, tableInfo);
        tableInfo.addTableInfo(dbmd, dbInfo.getSchema());
      }
      dbInfo.setupClassInfoForRevEngg(dbmd);
    } finally{
      connection.close();
    }
  }
  //-----------------------------------------------------------------------------
  // Copies the configuration header of the mapping, up to and including its line ";"
  private void copyConfigHeader(String mappingFileName, PrintWriter out)  throws Exception {
    BufferedReader in = JXUtilities.getBufferedReader(mappingFileName);
    try{
      boolean ended = false;
      String line;
      while (!ended && (line = in.readLine()) != null){
        out.println(line);
        ended = line.trim().startsWith(JDXMeta.ENDCONFIG_KEY);
      }
      if (!ended){
        out.println(JDXMeta.ENDCONFIG_KEY);
      }
    } finally{
      in.close();
    }
  }
  //-----------------------------------------------------------------------------
  private void writeClass(DatabaseInfo dbInfo, ClassInfo classInfo, PrintWriter out)  throws Exception {
    List<AttribInfo> attribs = Collections.list(classInfo.getAttribs());
    attribs.sort(Comparator.comparingInt((AttribInfo a) ->
      (a.getColumnInfo() != null) ? a.getColumnInfo().getPosition() : Integer.MAX_VALUE)
      .thenComparing(AttribInfo::getName));
    List<ComplexAttribInfo> relationships = new ArrayList<ComplexAttribInfo>();
    for (ComplexAttribInfo complexAttrib : Collections.list(classInfo.getComplexAttribs())){
      int containment = complexAttrib.getAttribContainment();
      if (complexAttrib.explicitSettingDone() && complexAttrib.getSourceAttribNames() != null
          && (containment == 1 || containment == 2)){
        relationships.add(complexAttrib);
      }
    }
    relationships.sort(Comparator.comparing(ComplexAttribInfo::getName));
    String[] key = classInfo.getPrimaryKeySourceAttribs();

    out.println();
    out.println(JDXMeta.CLASS_KEY + " " + classInfo.getName() + " " + JDXMeta.TABLE_KEY + " " + classInfo.getTableName());
    // The Java fields the class needs
    for (AttribInfo attrib : attribs){
      out.println("// " + attrib.getTypeName() + " " + attrib.getName() + ";");
    }
    for (ComplexAttribInfo relationship : relationships){
      ClassInfo target = dbInfo.getClassInfo(relationship.getTargetClassName());
      String javaType = relationship.getTargetClassName();
      if (target instanceof CollectionClassInfo){
        javaType = "java.util.List<" + ((CollectionClassInfo) target).getElementClassName() + ">";
      }
      out.println("// " + javaType + " " + relationship.getName() + ";");
    }

    if (key != null){
      out.println(JDXMeta.PRIMARYKEY_KEY + " " + String.join(" ", key));
    } else{
      out.println("// No primary key was found for the table " + classInfo.getTableName()
        + "; give one with " + JDXMeta.PRIMARYKEY_KEY);
    }
    for (AttribInfo attrib : attribs){
      String sqlMap = "";
      String sqlType = attrib.getSQLType();
      String defaultType = null;
      try{
        defaultType = JDXUtil.getDefaultSQLType(attrib.getType(), dbType, ddlConfig);
      } catch (Exception ex){
        JXUtilities.debugMessage(1, debugLevel, ex.getMessage());
      }
      if (sqlType != null && !sqlType.equalsIgnoreCase(defaultType)){
        if (sqlType.matches(".*[\\s'\"].*")){
          sqlType = JXUtilities.getQuotedString(sqlType);
        }
        sqlMap += " " + JDXMeta.SQLTYPE_KEY + " " + sqlType;
      }
      if (attrib.getNullable() && (key == null || !List.of(key).contains(attrib.getName()))){
        sqlMap += " " + JDXMeta.NULLABLE_KEY;
      }
      if (sqlMap.length() > 0){
        out.println(JDXMeta.SQLMAP_KEY + " " + JDXMeta.FOR_KEY + " " + attrib.getName() + sqlMap);
      }
    }
    for (ComplexAttribInfo relationship : relationships){
      String line = JDXMeta.RELATIONSHIP_KEY + " " + relationship.getName() + " "
        + JDXMeta.REFERENCES_KEY + " " + relationship.getTargetClassName();
      if (relationship.getAttribContainment() == 2){
        line += " " + JDXMeta.BYVALUE_KEY;
      }
      String referencedKey = relationship.getReferencedKeyName();
      if (referencedKey != null && !referencedKey.equals(JDXUtil.PRIMARYKEY)){
        line += " " + JDXMeta.REFERENCEDKEY_KEY + " " + referencedKey;
      }
      out.println(line + " " + JDXMeta.WITH_KEY + " " + String.join(" ", relationship.getSourceAttribNames()));
    }
    out.println(JDXMeta.ENDCLASS_KEY);
  }
  //-----------------------------------------------------------------------------
  private void writeCollectionClass(CollectionClassInfo collectionInfo, PrintWriter out){
    String[] collectionTypes = {null, JDXMeta.COLLECTIONARRAY_KEY, JDXMeta.COLLECTIONVECTOR_KEY,
      JDXMeta.COLLECTIONHASHTABLE_KEY, JDXMeta.COLLECTIONJAVACOLLECTION_KEY};
    String line = JDXMeta.COLLECTION_CLASS_KEY + " " + collectionInfo.getName() + " "
      + JDXMeta.COLLECTIONTYPE_KEY + " " + collectionTypes[collectionInfo.getCollectionType()] + " "
      + JDXMeta.ELEMENTCLASS_KEY + " " + collectionInfo.getElementClassName();
    ClassInfo elementInfo = collectionInfo.getElementClassInfo();
    if (elementInfo == null || !elementInfo.getTableName().equals(collectionInfo.getTableName())){
      line += " " + JDXMeta.ELEMENTTABLE_KEY + " " + collectionInfo.getTableName();
    }
    out.println();
    out.println(line);
    String[] key = collectionInfo.getPrimaryKeySourceAttribs();
    if (key != null){
      out.println(JDXMeta.PRIMARYKEY_KEY + " " + String.join(" ", key));
    }
    out.println(JDXMeta.ENDCLASS_KEY);
  }
}
