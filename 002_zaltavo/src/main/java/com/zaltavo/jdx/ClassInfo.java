/*
 * Maps one Java class onto one database table and turns that mapping into ready-made parameterized
 * SQL. The constructor loads the class by reflection, sorts its instance fields into simple and
 * complex attribute tables and looks up optional hook methods. Later calls add implicit, OCC,
 * virtual, ignored and database-generated attributes, key definitions, relationships and cache
 * settings. setupWithColumnInfo then binds each attribute to a column of the TableInfo and builds
 * the insert, update, delete and select statements, and finalSetup gathers subclass names and
 * compiles the named queries, so keys and subclass links must be in place before these run. In
 * reverse-engineering mode no Java class is loaded, and attributes, primary key and relationships
 * come from table columns and JDBC DatabaseMetaData instead.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Cloneable is implemented so that getClone can use Object.clone, which copies field references
 * only.
 */
public class ClassInfo implements Cloneable {
	public static final String copyRight = "(c)1997-2018 Acme Labs. All rights reserved";
	public static final String patentRight = "(c)1997-2018 Acme Labs. All rights reserved. Patented Technology (US Patent 6,163,776)";

	/**
	 * Name passed to JXUtilities.loadClass; it is also the default discriminator value, the name
	 * given to the cache and the class name stored in every ObjectId.
	 */
	String className;
	/**
	 * Stays null in reverse-engineering mode, so the methods that reflect on it (setupSubclasses
	 * and the create methods for implicit, OCC and virtual attributes) expect a loaded class.
	 */
	Class<?> javaClass;

	/**
	 * Number of '?' placeholders counted by the last getInsertStmtWithColumnNames call;
	 * buildInsertStatement reads it straight after building the column list, so the two calls must
	 * stay in that order.
	 */
	int insertColumnCount = 0;

	boolean aggregated,
			abstractClass /*
							 * whether the corresponding Java class is abstract
							 */,
			standalone, occUsed, inlineAttribFlag;
	/**
	 * The three discriminator fields are filled by setAggregatedInfo and reset to null by
	 * resetAggregatedInfo; the clause is appended to the primary-key select and to every named
	 * query.
	 */
	String discriminatingColumnName;
	String discriminatingColumnValue;
	String discriminatingClause;

	/**
	 * Linked both ways: setTableInfo also points the TableInfo back at this object.
	 */
	TableInfo tableInfo;

	/**
	 * Simple attributes keyed by attribute name; adding a name as implicit, OCC or ignored first
	 * removes it from here, so a name sits in only one of these tables.
	 */
	protected Hashtable<String, AttribInfo> attribs_;
	protected Hashtable<String, ImplicitAttribInfo> implicitAttribs_;
	/**
	 * Holds at most one entry, because addOCCAttribInfo clears the table before each put.
	 */
	Hashtable<String, OCCAttribInfo> occAttribs;
	/**
	 * Every complex attribute, whatever its containment; the four tables below are subsets chosen
	 * by containment, and each add method removes the name from the other three.
	 */
	Hashtable<String, ComplexAttribInfo> complexAttribs;
	Hashtable<String, ComplexAttribInfo> embeddedComplexAttribs, referencedComplexAttribs, byValueReferencedComplexAttribs,
			inlineComplexAttribs;

	/**
	 * Attributes whose values the database produces; entries are also flagged on the AttribInfo
	 * itself so the statement builders can skip them.
	 */
	Hashtable<String, AttribInfo> rdbmsGeneratedAttribs;

	Hashtable<String, AttribInfo> ignoredAttribs;

	/**
	 * Raw predicates as specified, keyed by query name; they are compiled into namedQueries by
	 * finalSetup.
	 */
	Hashtable<String, String> namedQueryPredicates;
	/**
	 * Compiled named queries: each NamedIndex holds the full SQL text in its name field and the
	 * '?' count in its index field.
	 */
	Hashtable<String, NamedIndex> namedQueries;

	/**
	 * Null until setPrimaryKeyInfo runs; the update, delete and select builders and getObjectId
	 * read it without a null check, so the key must be defined first.
	 */
	AttribInfo primaryKeyAttribs[];
	/**
	 * Array copy of occAttribs built by setupOCCAttribsArray; remains null when no OCC attribute
	 * exists.
	 */
	OCCAttribInfo occAttribArray[];
	/**
	 * Keyed by reverse key name; the entry named "PrimaryKey" is the primary key.
	 */
	Hashtable<String, ReferenceKeyInfo> referenceKeys;
	/**
	 * Direct subclasses only; subclassNames collects the indirect ones as well.
	 */
	Vector<ClassInfo> subclasses;

	String[] subclassNames;

	/**
	 * SQL texts built by setupWithColumnInfo; the update pair is left null when there is no column
	 * to set.
	 */
	String parameterizedInsertStatement,
			parameterizedInsertStatementWithRDBMSPK,
			parameterizedUpdateStatement,
			parameterizedShallowUpdateStatement,
			parameterizedDeleteStatement,
			baseSelectStatement,
			parameterizedBaseSelectStatement,
			orderbyClause;

	/**
	 * Raised by each add of a referenced or by-value referenced attribute and lowered only when a
	 * removal actually finds an entry in one of those two tables.
	 */
	int referencedAttribCount = 0;
	/**
	 * Default budget for a WHERE predicate until setBaseSelectStatement derives it from the
	 * database's maximum statement length.
	 */
	int maxPredicateLength = 500;

	/**
	 * Optional public no-argument hooks found by name in the constructor; null when the class does
	 * not declare them.
	 */
	Method postQueryMethod, preInsertMethod, preUpdateMethod, preDeleteMethod;

	/**
	 * The cache fields are reset together by noCache and filled together by setCache; cacheConfig
	 * 1 selects the plain cache and any other value the size-limited LRU cache.
	 */
	JDXCache cache;
	int cacheMode, cacheConfig;
	boolean readOnlyCache;
	long cacheMaxSize;
	String cachePopulatePredicate;
	int secondaryCacheType;
	String secondaryCacheName;

	DatabaseInfo databaseInfo;
	/**
	 * The default of 5 survives only with the no-argument constructor; the full constructor copies
	 * the level from DatabaseInfo.
	 */
	int dbType, debugLevel = 5;

	boolean virtual = false;

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setClassName(String cname) {
		this.className = cname;
	}

	public ClassInfo() {
	}

	/**
	 * Shallow copy: the clone shares every Hashtable, the subclass Vector, the key arrays and the
	 * cache with this object, so changes made through one are seen by the other.
	 */
	public ClassInfo getClone() throws CloneNotSupportedException {
		// shallow clone
		return (ClassInfo) clone();
	}

	public ClassInfo(DatabaseInfo databaseInfo, String className, TableInfo table)
			throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {
		// Passing true makes the constructor scan fields and look up hook methods.
		this(databaseInfo, className, table, true); // full setup by default
	}

	/**
	 * With setupAllAttribs false the constructor stops after loading the class and checking
	 * whether it is abstract, leaving the attribute tables empty and the hook methods null.
	 */
	public ClassInfo(DatabaseInfo databaseInfo, String className, TableInfo table, boolean setupAllAttribs)
			throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {

		// Every table is created before any early return, so the add, get and remove methods never
		// meet a null table, even in reverse-engineering mode.
		this.className = className;
		attribs_ = new Hashtable<String, AttribInfo>();
		implicitAttribs_ = new Hashtable<String, ImplicitAttribInfo>();
		occAttribs = new Hashtable<String, OCCAttribInfo>();
		complexAttribs = new Hashtable<String, ComplexAttribInfo>();
		embeddedComplexAttribs = new Hashtable<String, ComplexAttribInfo>();
		referencedComplexAttribs = new Hashtable<String, ComplexAttribInfo>();
		byValueReferencedComplexAttribs = new Hashtable<String, ComplexAttribInfo>();
		inlineComplexAttribs = new Hashtable<String, ComplexAttribInfo>();
		ignoredAttribs = new Hashtable<String, AttribInfo>();
		rdbmsGeneratedAttribs = new Hashtable<String, AttribInfo>();
		namedQueryPredicates = new Hashtable<String, String>();
		namedQueries = new Hashtable<String, NamedIndex>();

		// Puts the cache fields into their "no cache" defaults and clears any secondary cache
		// setting.
		noCache();

		aggregated = false;
		abstractClass = false;
		standalone = false;
		occUsed = false;
		inlineAttribFlag = false;
		discriminatingColumnName = null;
		discriminatingColumnValue = null;
		discriminatingClause = null;
		primaryKeyAttribs = null;
		occAttribArray = null;

		referenceKeys = new Hashtable<String, ReferenceKeyInfo>();
		subclasses = new Vector<ClassInfo>();
		subclassNames = null;

		parameterizedInsertStatement = null;
		parameterizedUpdateStatement = null;
		parameterizedShallowUpdateStatement = null;
		parameterizedDeleteStatement = null;
		baseSelectStatement = null;
		parameterizedBaseSelectStatement = null;
		orderbyClause = null;

		this.databaseInfo = databaseInfo;
		// Database type and debug level are copied once here; later changes on DatabaseInfo are
		// not seen by this object.
		dbType = this.databaseInfo.getDBType();

		debugLevel = databaseInfo.getDebugLevel();

		// Must precede the reverse-engineering return, because setupWithColumnInfoForRevEngg reads
		// columns from this table.
		setTableInfo(table);

		// In reverse-engineering mode no class is loaded; simple attributes are created later from
		// the table's columns instead of from Java fields.
		if (databaseInfo.revEngg()) {
			javaClass = null;
			return;
		}

		javaClass = JXUtilities.loadClass(className, databaseInfo.getClassLoader());

		Class<?> currentClass = javaClass;
		Field[] fields;

		// Only records the flag; fields of an abstract class are still scanned below.
		if (Modifier.isAbstract(javaClass.getModifiers())) {
			// Can't create object of an abstract class
			setAbstract(true);
		}

		if (!setupAllAttribs) {
			return;
		}

		String accessIssue;
		// Every non-primitive field starts with the database-wide default containment; primitive
		// arrays are overridden to embedded further down.
		int i, modifiers, containment = databaseInfo.getDefaultAttribContainment();
		Field customField;
		Class<?> fieldType;

		// Walks from the class up through each superclass; since put replaces, a superclass field
		// with the same name as a subclass field overwrites the subclass entry because it is
		// visited later.
		while (currentClass != null) {
			fields = currentClass.getDeclaredFields();
			for (i = 0; i < fields.length; ++i) {
				customField = fields[i];

				modifiers = customField.getModifiers();
				// Transient, static and volatile fields are never mapped.
				if (Modifier.isTransient(modifiers) || Modifier.isInterface(modifiers) ||
						Modifier.isStatic(modifiers) || Modifier.isVolatile(modifiers)) {
					continue;
				}

				fieldType = customField.getType();
				// Fields whose type isPrimitivePrime accepts become simple attributes; all others
				// become complex attributes.
				if (JXUtilities.isPrimitivePrime(fieldType)) {
					AttribInfo attribInfo = new AttribInfo(customField.getName(), customField);
					// Public fields skip the accessibility check; for the others any issue
					// reported by anyAccessibiltyIssue aborts construction with the class name in
					// the message.
					if (!Modifier.isPublic(modifiers) && ((accessIssue = attribInfo.anyAccessibiltyIssue()) != null)) {
						throw new Exception("For class " + className + ", " + accessIssue);
					}
					addAttribInfo(attribInfo);
				} else {
					// treat non-primitive attribute as complex

					ComplexAttribInfo complexAttribInfo = new ComplexAttribInfo(customField.getName(), customField, containment);

					if (!Modifier.isPublic(modifiers) && ((accessIssue = complexAttribInfo.anyAccessibiltyIssue()) != null)) {
						throw new Exception("For class " + className + ", " + accessIssue);
					}

					// Stored in complexAttribs first so the containment tables only ever hold
					// entries also present there.
					addComplexAttribInfo(complexAttribInfo);

					// embed simple array type attributes like int[], etc by default
					if (fieldType.isArray() && JXUtilities.isPrimitivePrime(fieldType.getComponentType())) {
						// embed simple array type attribute only
						complexAttribInfo.setAttribContaiment(0, this);
						// Example: an int[] field gets containment 0 and lands in the embedded
						// table, so it is stored in a column of this table with no RELATIONSHIP
						// needed; an Object[] field stays in complexAttribs only.
						addEmbeddedComplexAttribInfo(complexAttribInfo);
					}
				}

			}

			// The loop ends when getSuperclass returns null after the topmost class.
			currentClass = currentClass.getSuperclass();
		}

		// Pick up custom method if they are defined
		try {
			// getMethod finds only public methods, inherited ones included; NoSuchMethodException
			// simply leaves the hook null.
			postQueryMethod = javaClass.getMethod("JDXPostQuery", (Class[]) null);
		} catch (NoSuchMethodException ex) {
			postQueryMethod = null;
		}

		try {
			preInsertMethod = javaClass.getMethod("JDXPreInsert", (Class[]) null);
		} catch (NoSuchMethodException ex) {
			preInsertMethod = null;
		}

		try {
			preUpdateMethod = javaClass.getMethod("JDXPreUpdate", (Class[]) null);
		} catch (NoSuchMethodException ex) {
			preUpdateMethod = null;
		}

		try {
			preDeleteMethod = javaClass.getMethod("JDXPreDelete", (Class[]) null);
		} catch (NoSuchMethodException ex) {
			preDeleteMethod = null;
		}

	}

	public String getName() {
		return className;
	}

	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public int getDBType() {
		return dbType;
	}

	/**
	 * A null table is accepted; the back-link is set only for a non-null table.
	 */
	public void setTableInfo(TableInfo table) {
		this.tableInfo = table;

		// set classInfo field in the tableInfo object
		if (tableInfo != null) {
			tableInfo.setClassInfo(this);
		}
	}

	public TableInfo getTableInfo() {
		return tableInfo;
	}

	/**
	 * Requires a TableInfo, since the name is read from it without a check.
	 */
	public String getTableName() {
		return tableInfo.getName();
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	/**
	 * Keyed by getName(); an attribute with the same name replaces the earlier one.
	 */
	public void addAttribInfo(AttribInfo attribute) {
		attribs_.put(attribute.getName(), attribute);
	}

	public AttribInfo getAttribInfo(String attribName) {
		return attribs_.get(attribName);
	}

	public void removeAttribInfo(String attribName) {
		attribs_.remove(attribName);
	}

	/**
	 * Enumeration order follows the Hashtable, not field declaration order, and every generated
	 * statement lists these columns in that order, so parameter binding must walk the same table.
	 */
	public Enumeration<AttribInfo> getAttribs() {
		return (Enumeration<AttribInfo>) attribs_.elements();
	}

	/**
	 * Replaces the table object itself, so later lookups and statement building use the new table.
	 */
	protected void setAttribsHashTable(Hashtable<String, AttribInfo> attribs) {
		this.attribs_ = attribs;
	}

	protected Hashtable<String, AttribInfo> getAttribsHashTable() {
		return attribs_;
	}

	public int getNumSimpleAttribs() {
		return attribs_.size();
	}

	/**
	 * An existing simple attribute of that name is returned unchanged, even if attrType differs
	 * from its type.
	 */
	public AttribInfo createVirtualAttribInfo(String virtualAttrib,
			String attrType) throws Exception {
		AttribInfo attribInfo = null;

		if ((attribInfo = getAttribInfo(virtualAttrib)) != null) {
			return attribInfo;
		}

		Field vField = null;
		try {
			// A type rejected by JDXUtil.getJavaType is reported again with the attribute name
			// appended.
			vField = JDXUtil.getJavaType(attrType);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage() + "\n The type " + attrType
					+ " specified for the virtual attribute " + virtualAttrib
					+ " is not allowed");
		}
		attribInfo = new AttribInfo(virtualAttrib, vField);
		// setup getter/setter info
		attribInfo.setGetterSetter(getJavaClass(), vField);

		// add the attrib info
		addAttribInfo(attribInfo);
		return attribInfo;
	}

	/**
	 * Returns an existing implicit attribute unchanged; otherwise the type must be one
	 * JDXUtil.getJavaType accepts.
	 */
	public ImplicitAttribInfo createImplicitAttribInfo(String implcitAttrib,
			String attrType) throws Exception {
		ImplicitAttribInfo attribInfo = null;

		if ((attribInfo = getImplicitAttribInfo(implcitAttrib)) != null) {
			return attribInfo;
		}

		Field vField = null, javaField = null;
		try {
			vField = JDXUtil.getJavaType(attrType);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage() + "\n The type " + attrType
					+ " specified for the implicit Attribute " + implcitAttrib
					+ " is not allowed");
		}

		try {
			// getField finds only public fields, inherited ones included; a missing field leaves
			// javaField null and selects the type-only form below.
			javaField = javaClass.getField(implcitAttrib);
		} catch (NoSuchFieldException ex) {
		}

		if (javaField != null) {
			attribInfo = new ImplicitAttribInfo(implcitAttrib, javaField, true /* fieldImpl */, this /* joClassInfo */);
			// When a real field exists, the declared type must equal the field's type exactly; a
			// mismatch aborts.
			if (!vField.getType().equals(javaField.getType())) {
				throw new Exception("Type specified for the Implicit Attribute " + implcitAttrib
						+ " is different from the actual type of the attribute");
			}
			int modifiers = javaField.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isVolatile(modifiers)) {
				throw new Exception("Implicit Attribute " + implcitAttrib + " can not be static or volatile");
			}
		} else {
			// Without a matching public field the attribute is described by the type alone and
			// flagged as not field-backed.
			attribInfo = new ImplicitAttribInfo(implcitAttrib, vField, false /*
																			 * fieldImpl
																			 */, this /* joClassInfo */);
		}

		// add the attrib info
		addImplicitAttribInfo(attribInfo);
		return attribInfo;

	}

	public void addImplicitAttribInfo(ImplicitAttribInfo attribute) {
		// Removing the name from the simple table keeps it from being mapped twice.
		removeAttribInfo(attribute.getName()); // jic
		implicitAttribs_.put(attribute.getName(), attribute);
	}

	public void removeImplicitAttribInfo(String attribName) {
		implicitAttribs_.remove(attribName);
	}

	public ImplicitAttribInfo getImplicitAttribInfo(String attribName) {
		return (ImplicitAttribInfo) implicitAttribs_.get(attribName);
	}

	public Enumeration<ImplicitAttribInfo> getImplicitAttribs() {
		return (Enumeration<ImplicitAttribInfo>) implicitAttribs_.elements();
	}

	protected void setImplictAttribsHashTable(Hashtable<String, ImplicitAttribInfo> ihashtable) {
		this.implicitAttribs_ = ihashtable;
	}

	protected Hashtable<String, ImplicitAttribInfo> getImplicitAttribsHashTable() {
		return implicitAttribs_;
	}

	public int getNumImplicitAttribs() {
		return implicitAttribs_.size();
	}

	/**
	 * Unlike the implicit variant there is no existing-entry check: a new OCC attribute always
	 * replaces any earlier one, because addOCCAttribInfo clears the table.
	 */
	public OCCAttribInfo createOCCAttribInfo(String occAttname, String attrType, int occType, boolean useTS) throws Exception {
		OCCAttribInfo attribInfo = null;

		Field vField = null, javaField = null;
		try {
			vField = JDXUtil.getJavaType(attrType);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage() + "\n The type " + attrType + " specified for the OCC Attribute "
					+ occAttname + " is not allowed");
		}

		try {
			// Same public-field lookup as for implicit attributes; a missing field falls back to a
			// type-only attribute.
			javaField = javaClass.getField(occAttname);
		} catch (NoSuchFieldException ex) {
		}

		if (javaField != null) {
			attribInfo = new OCCAttribInfo(occAttname, javaField, true /* fieldImpl */, this /* joClassInfo */, occType,
					useTS);
			if (!vField.getType().equals(javaField.getType())) {
				throw new Exception("Type specified for the OCC Attribute " + occAttname
						+ " is different from the actual type of the attribute");
			}
			int modifiers = javaField.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isVolatile(modifiers)) {
				throw new Exception("OCC Attribute " + occAttname + " can not be static or volatile");
			}
		} else {
			attribInfo = new OCCAttribInfo(occAttname, vField, false /* fieldImpl */, this /* joClassInfo */, occType, useTS);
		}

		// add the attrib info
		addOCCAttribInfo(attribInfo);

		// Marks the class as using OCC, which is what useOCC reports.
		setOCC(true);

		return attribInfo;
	}

	public void addOCCAttribInfo(OCCAttribInfo attribute) {
		// Clearing before the put keeps at most one OCC attribute per class.
		removeAttribInfo(attribute.getName()); // should not be there
		occAttribs.clear(); // only allowing one occ attribs
		occAttribs.put(attribute.getName(), attribute);

	}

	public void removeOCCAttribInfo(String occAttName) {
		occAttribs.remove(occAttName);
	}

	public OCCAttribInfo getOCCAttribInfo(String occAttName) {
		return (OCCAttribInfo) occAttribs.get(occAttName);
	}

	public Enumeration<OCCAttribInfo> getOCCAttribs() {
		return (Enumeration<OCCAttribInfo>) occAttribs.elements();
	}

	protected Hashtable<String, OCCAttribInfo> getOCCAttribsHashTable() {
		return occAttribs;
	}

	public int getNumOCCAttribs() {
		return occAttribs.size();
	}

	public OCCAttribInfo[] getOCCAttribInfoArray() {
		return occAttribArray;
	}

	/**
	 * Takes a snapshot of occAttribs in enumeration order; with no OCC attribute the method
	 * returns early and leaves occAttribArray as it was.
	 */
	public void setupOCCAttribsArray() {
		int numOCCAttribs = getNumOCCAttribs();

		if (numOCCAttribs == 0) {
			return;
		}

		occAttribArray = new OCCAttribInfo[numOCCAttribs];
		Enumeration<OCCAttribInfo> occAttribsEnum = null;
		OCCAttribInfo ocattrib = null;

		int i = 0;
		occAttribsEnum = getOCCAttribs();

		while (occAttribsEnum.hasMoreElements()) {
			ocattrib = (OCCAttribInfo) occAttribsEnum.nextElement();
			occAttribArray[i] = ocattrib;
			i++;
		}
	}

	// ** Complex attribute
	public ComplexAttribInfo createVirtualComplexAttribInfo(String virtualAttrib, String attrType) throws Exception {

		// getDeclaredField sees only fields declared in this exact class; any failure there falls
		// back to the configured complex type, or to the placeholder field when that lookup
		// returns null.
		Field dummyField = JDXUtil.dummyClass.getField("fieldObject");
		Field javaField;
		ComplexAttribInfo complexAttribInfo = null;

		try {
			// modify if there is a real java class corresponding to this complex attribute
			javaField = javaClass.getDeclaredField(virtualAttrib);
			complexAttribInfo = new ComplexAttribInfo(virtualAttrib, javaField, databaseInfo.getDefaultAttribContainment());
		} catch (Exception e) {

			// complexAttribInfo must have a corresponding java field

			javaField = JDXUtil.getJavaComplexType(attrType);

			if (javaField == null) {
				javaField = dummyField;
			}
			complexAttribInfo = new ComplexAttribInfo(virtualAttrib, javaField, databaseInfo.getDefaultAttribContainment());
		}

		complexAttribInfo.setGetterSetter(getJavaClass(), javaField);
		// The attribute goes only into complexAttribs; the containment tables are filled later by
		// setComplex or doDefaultSettings.
		complexAttribInfo.setVirtualAttrib(true);
		complexAttribs.put(virtualAttrib, complexAttribInfo);

		return complexAttribInfo;
	}

	public void addComplexAttribInfo(ComplexAttribInfo complexAttribInfo) {
		complexAttribs.put(complexAttribInfo.getName(), complexAttribInfo);
	}

	public void removeComplexAttribInfo(String attribName) {
		complexAttribs.remove(attribName);
	}

	public ComplexAttribInfo getComplexAttribInfo(String attribName) {
		return (ComplexAttribInfo) complexAttribs.get(attribName);
	}

	public Enumeration<ComplexAttribInfo> getComplexAttribs() {
		return (Enumeration<ComplexAttribInfo>) complexAttribs.elements();
	}

	public void addEmbeddedComplexAttribInfo(ComplexAttribInfo complexAttribInfo) {
		// Embedded attributes are not counted in referencedAttribCount; removing them from the two
		// referenced tables may lower the count.
		String attribName = complexAttribInfo.getName();

		// do not increment the count, as the attrib is embedded

		// remove if present in any containment hashtable
		removeReferencedComplexAttribInfo(attribName);
		removeByValueReferencedComplexAttribInfo(attribName);
		removeInlineComplexAttribInfo(attribName);

		embeddedComplexAttribs.put(attribName, complexAttribInfo);
	}

	public void removeEmbeddedComplexAttribInfo(String attribName) {
		embeddedComplexAttribs.remove(attribName);
	}

	public ComplexAttribInfo getEmbeddedComplexAttribInfo(String attribName) {
		return (ComplexAttribInfo) embeddedComplexAttribs.get(attribName);
	}

	public Enumeration<ComplexAttribInfo> getEmbeddedComplexAttribs() {
		return (Enumeration<ComplexAttribInfo>) embeddedComplexAttribs.elements();
	}

	public void addReferencedComplexAttribInfo(ComplexAttribInfo complexAttribInfo) {
		// Clears the name from the other containment tables first, which keeps the count right
		// when an attribute moves from by-value referenced to referenced.
		String attribName = complexAttribInfo.getName();

		// remove, if present, in any containment hashtable
		removeEmbeddedComplexAttribInfo(attribName);
		removeByValueReferencedComplexAttribInfo(attribName);
		removeInlineComplexAttribInfo(attribName);

		// insert into referencedComplexAttribs hashtable
		referencedComplexAttribs.put(attribName, complexAttribInfo);
		referencedAttribCount++;
	}

	public void removeReferencedComplexAttribInfo(String attribName) {
		ComplexAttribInfo complexAttribInfo = null;

		// The count is lowered only when an entry was actually removed, so removing an unknown
		// name is harmless.
		complexAttribInfo = (ComplexAttribInfo) referencedComplexAttribs.remove(attribName);
		if (complexAttribInfo != null) {
			referencedAttribCount--;
		}
	}

	public ComplexAttribInfo getReferencedComplexAttribInfo(String attribName) {
		return (ComplexAttribInfo) referencedComplexAttribs.get(attribName);
	}

	public Enumeration<ComplexAttribInfo> getReferencedComplexAttribs() {
		return (Enumeration<ComplexAttribInfo>) referencedComplexAttribs.elements();
	}

	public void addByValueReferencedComplexAttribInfo(ComplexAttribInfo complexAttribInfo) {
		// Counted together with plain referenced attributes in referencedAttribCount.
		String attribName = complexAttribInfo.getName();

		// remove, if present, in any containment hashtable
		removeEmbeddedComplexAttribInfo(attribName);
		removeReferencedComplexAttribInfo(attribName);
		removeInlineComplexAttribInfo(attribName);

		// insert into byValueReferencedComplexAttribs hashtable
		byValueReferencedComplexAttribs.put(attribName, complexAttribInfo);
		referencedAttribCount++;
	}

	public void removeByValueReferencedComplexAttribInfo(String attribName) {
		if (byValueReferencedComplexAttribs.remove(attribName) != null) {
			referencedAttribCount--;
		}
	}

	public ComplexAttribInfo getByValueReferencedComplexAttribInfo(String attribName) {
		return (ComplexAttribInfo) byValueReferencedComplexAttribs.get(attribName);
	}

	public Enumeration<ComplexAttribInfo> getByValueReferencedComplexAttribs() {
		return (Enumeration<ComplexAttribInfo>) byValueReferencedComplexAttribs.elements();
	}

	/**
	 * A non-zero count keeps finalSetup from marking the class standalone.
	 */
	public int getNumReferencedAttribs() {
		return referencedAttribCount;
	}

	public void addInlineComplexAttribInfo(ComplexAttribInfo complexAttribInfo) {
		// Inline attributes are not counted; finalSetup uses the size of the inline table to set
		// the inline flag.
		String attribName = complexAttribInfo.getName();

		// remove, if present, in any containment hashtable
		removeReferencedComplexAttribInfo(attribName);
		removeByValueReferencedComplexAttribInfo(attribName);
		removeEmbeddedComplexAttribInfo(attribName);

		// insert into inlineComplexAttribs hashtable
		inlineComplexAttribs.put(attribName, complexAttribInfo);
	}

	public void removeInlineComplexAttribInfo(String attribName) {
		inlineComplexAttribs.remove(attribName);
	}

	public ComplexAttribInfo getInlineComplexAttribInfo(String attribName) {
		return (ComplexAttribInfo) inlineComplexAttribs.get(attribName);
	}

	public Enumeration<ComplexAttribInfo> getInlineComplexAttribs() {
		return (Enumeration<ComplexAttribInfo>) inlineComplexAttribs.elements();
	}

	// RDBMS generated attributes

	public void addRDBMSGeneratedAttribInfo(AttribInfo attribute) {
		// Flags the attribute itself; the statement builders read that flag through
		// isValueRDBMSGenerated rather than this table.
		String attribName = attribute.getName();
		attribute.setRDBMSGenerated(true);

		rdbmsGeneratedAttribs.put(attribName, attribute);
	}

	public void removeRDBMSGeneratedAttribInfo(String attribName) {
		AttribInfo attribInfo = null;
		// Clears the flag only if the name was registered, so the attribute is included in
		// statements again.
		attribInfo = (AttribInfo) rdbmsGeneratedAttribs.remove(attribName);

		if (attribInfo != null) {
			attribInfo.setRDBMSGenerated(false);
		}
	}

	public AttribInfo getRDBMSGeneratedAttribInfo(String attribName) {
		return (AttribInfo) rdbmsGeneratedAttribs.get(attribName);
	}

	public Enumeration<AttribInfo> getRDBMSGeneratedAttribs() {
		return (Enumeration<AttribInfo>) rdbmsGeneratedAttribs.elements();
	}

	public void RDBMSGeneratedAttrib(String attribName) throws Exception {
		// get the attrib info object
		AttribInfo attribInfo = getAnyAttribInfo(attribName);

		if (attribInfo != null) {
			addRDBMSGeneratedAttribInfo(attribInfo);
		} else {
			throw new Exception("Attribute " + attribName + ", mentioned in the RDBMS_GENERATED specification, not found in the class " + getName());
		}
	}

	public void RDBMSGeneratedAttribs(String[] attribs) throws Exception {
		// Stops at the first unknown name; attributes handled before it stay flagged.
		for (String attribute : attribs) {
			RDBMSGeneratedAttrib(attribute);
		}
	}

	public void addIgnoredAttribInfo(AttribInfo attribute) {
		// The name is removed from every simple, implicit and complex table so no statement maps
		// it, while OCC and RDBMS-generated entries are left as they are.
		String attribName = attribute.getName();

		// remove the attrib from all the possible categories and then add it to the
		// ignored set

		removeEmbeddedComplexAttribInfo(attribName);
		removeReferencedComplexAttribInfo(attribName);
		removeByValueReferencedComplexAttribInfo(attribName);
		removeInlineComplexAttribInfo(attribName);
		removeComplexAttribInfo(attribName);

		removeImplicitAttribInfo(attribName);

		removeAttribInfo(attribName);

		attribute.setIgnore(true);
		ignoredAttribs.put(attribName, attribute);
	}

	public void removeIgnoredAttribInfo(String attribName) {
		AttribInfo attribInfo = null;
		attribInfo = (AttribInfo) ignoredAttribs.remove(attribName);

		if (attribInfo != null) {
			attribInfo.setIgnore(false);
		}
	}

	public AttribInfo getIgnoredAttribInfo(String attribName) {
		return (AttribInfo) ignoredAttribs.get(attribName);
	}

	public Enumeration<AttribInfo> getIgnoredAttribs() {
		return (Enumeration<AttribInfo>) ignoredAttribs.elements();
	}

	public void ignoreAttrib(String attribName, boolean specifiedInClass) throws Exception {
		// get the attrib info object
		AttribInfo attribInfo = getAnyAttribInfo(attribName);

		if (attribInfo != null) {
			addIgnoredAttribInfo(attribInfo);
		} else if (specifiedInClass) {
			throw new Exception(
					"Attribute " + attribName + ", mentioned in the IGNORE specification, not found in the class "
							+ getName());
		}
	}

	public void ignoreAttribs(String[] attribs, boolean specifiedInClass) throws Exception {
		for (String attribute : attribs) {
			ignoreAttrib(attribute, specifiedInClass);
		}
	}

	// Getter: return an attrib info (normal,implicit or OCC) with
	// the mapped name

	public AttribInfo getRegularOrImplicitAttribInfo(String mappedName) {
		// Lookup order is simple, then implicit, then OCC; the first match wins, and complex
		// attributes are not searched.
		AttribInfo attribInfo = getAttribInfo(mappedName);

		if (attribInfo == null) {
			attribInfo = getImplicitAttribInfo(mappedName);
		}
		if (attribInfo == null) {
			attribInfo = getOCCAttribInfo(mappedName);
		}
		return attribInfo;
	}

	public AttribInfo getRegularOrImplicitOrEmbeddedAttribInfo(String mappedName) {
		AttribInfo attribInfo = getRegularOrImplicitAttribInfo(mappedName);

		if (attribInfo == null) {
			// Embedded complex attributes are the only complex ones checked, after the regular,
			// implicit and OCC tables.
			attribInfo = getEmbeddedComplexAttribInfo(mappedName);
		}

		return attribInfo;
	}

	// Getter: return an attrib info (normal, implicit, complex or OCC) with
	// the mapped name

	public AttribInfo getAnyAttribInfo(String mappedName) {
		// Falls back to complexAttribs, which holds every complex attribute whatever its
		// containment.
		AttribInfo attribInfo = getRegularOrImplicitAttribInfo(mappedName);

		if (attribInfo == null) {
			attribInfo = getComplexAttribInfo(mappedName);
		}

		return attribInfo;
	}

	// returns null if any of the named attributes is not found
	public AttribInfo[] getSourceAttribs(String[] attribNames) {
		// All or nothing: one missing name discards the partial array and returns null; complex
		// attributes are not accepted as sources.
		AttribInfo attribInfo = null;
		int srcAttribsNum = attribNames.length;
		AttribInfo[] attribs = new AttribInfo[srcAttribsNum];

		for (int i = 0; i < srcAttribsNum; i++) {

			// Each name is logged at debug level 0 before lookup; a miss is logged at level 2.
			JXUtilities.debugMessage(0, debugLevel, "In getSourceAttribs, Source attribute is " + attribNames[i]);
			attribInfo = getRegularOrImplicitAttribInfo(attribNames[i]);
			if (attribInfo != null) {
				attribs[i] = attribInfo;
			} else {
				JXUtilities.debugMessage(2, debugLevel, "Source attribute " + attribNames[i] + " not found !");
				return null;
			}
		}
		return attribs;
	}

//Defining SQL type information for attributes

	public void setSQLType(String attribName, String columnName, String SQLType, boolean nullable) throws Exception {

		// A null columnName keeps the attribute's existing column name, and only the SQL type and
		// nullability are set.
		AttribInfo attribInfo = getAnyAttribInfo(attribName);

		if (attribInfo != null) {
			if (columnName != null) {
				attribInfo.setColumnName(columnName);
			}
			attribInfo.setSQLType(SQLType, nullable);
		} else {
			throw new Exception("An attribute " + attribName + " not found for class " + className);
		}
	}

	/**
	 * Example: for class com.x.Dog with both arguments null, the column becomes jdxClassName, the
	 * value com.x.Dog, and the clause "(jdxClassName=" followed by the value as quoted by
	 * getQuotedString and ")".
	 */
	public void setAggregatedInfo(String columnName, String columnValue) {

		// jdxClassName is the default column name.

		aggregated = true;

		if (columnName != null) {
			discriminatingColumnName = columnName;
		} else {
			discriminatingColumnName = "jdxClassName";
		}

		if (columnValue != null) {
			discriminatingColumnValue = columnValue;
		} else {
			discriminatingColumnValue = getName();
		}

		// The clause is built once here and reused as-is by the select and named-query builders.
		discriminatingClause = "(" + discriminatingColumnName + "="
				+ JXUtilities.getQuotedString(discriminatingColumnValue) + ")";
	}

	public void resetAggregatedInfo() {
		aggregated = false;
		discriminatingColumnName = null;
		discriminatingColumnValue = null;
		discriminatingClause = null;
	}

	public boolean isAggregated() {
		return aggregated;
	}

	public void setAbstract(boolean abstractClass) {
		this.abstractClass = abstractClass;
	}

	public boolean isAbstract() {
		return abstractClass;
	}

	public boolean isStandalone() {
		return standalone;
	}

	public void setOCC(boolean occ) {
		this.occUsed = occ;
	}

	public boolean useOCC() {
		return occUsed;
	}

	public void setHasInlineAttribs(boolean iflag) {
		this.inlineAttribFlag = iflag;
	}

	public boolean hasInlineAttribs() {
		return inlineAttribFlag;
	}

	public String getDiscriminatingColumnName() {
		return discriminatingColumnName;
	}

	public String getDiscriminatingColumnValue() {
		return discriminatingColumnValue;
	}

	public String getDiscriminatingClause() {
		return discriminatingClause;
	}

	public void setPrimaryKeyInfo(String[] primaryKeyAttributes) throws Exception {
		// The key is stored under the reserved name "PrimaryKey"; calling again replaces both the
		// key and the cached attribute array.
		setReferenceKeyInfo("PrimaryKey", primaryKeyAttributes);
		primaryKeyAttribs = getPrimaryKeyInfo().getSourceAttribs();
	}

	public ReferenceKeyInfo getPrimaryKeyInfo() {
		return getReferenceKeyInfo("PrimaryKey");
	}

	public AttribInfo[] getPrimaryKeyAttribs() {
		return primaryKeyAttribs;
	}

	/**
	 * Example: a key on attributes id and region returns {"id","region"} in key order; null when
	 * no key has been set.
	 */
	public String[] getPrimaryKeySourceAttribs() {

		if (primaryKeyAttribs == null)
			return null;

		int num = Array.getLength(primaryKeyAttribs);
		String[] attributes = new String[num];

		for (int i = 0; i < num; i++) {
			attributes[i] = primaryKeyAttribs[i].getName();
		}

		return attributes;
	}

	public boolean isPrimaryKeyAttrib(AttribInfo attrib) {
		// Compares by attribute name, so a different AttribInfo object with the same name still
		// counts as a key attribute.
		String attribName = attrib.getName();

		for (int i = 0; i < primaryKeyAttribs.length; i++) {
			if (attribName.equals(primaryKeyAttribs[i].getName())) {
				return true;
			}
		}
		return false;
	}

	// A single attribute RDBMS Generated Primary Key
	private AttribInfo rdbmsGeneratedPKAttrib = null;

	/**
	 * Set only by setupWithColumnInfo, and only for a single-attribute key whose value the
	 * database generates; null otherwise.
	 */
	public AttribInfo getRDBMSGeneratedPrimaryKeyAttribInfo() {
		return rdbmsGeneratedPKAttrib;
	}

	protected void AddReferenceKey(String reverseKeyName, ReferenceKeyInfo attributeKeyInfo) {
		referenceKeys.put(reverseKeyName, attributeKeyInfo);
	}

	// reverseKeyName would be PrimaryKey if the reference keys specify a primary
	// key.
	public void setReferenceKeyInfo(String reverseKeyName, String[] sourceAttribNames) throws Exception {

		// using source attributes
		ReferenceKeyInfo rvKeyInfo = new ReferenceKeyInfo(this, reverseKeyName, sourceAttribNames);

		// The message is built only when the level is 0.
		if (debugLevel == 0) {
			JXUtilities.debugMessage(0, debugLevel, "Inserting non-null reference key for " + reverseKeyName);
		}

		AddReferenceKey(reverseKeyName, rvKeyInfo);
	}

	public void removeReferenceKey(String reverseKeyName) {
		referenceKeys.remove(reverseKeyName);
	}

	public ReferenceKeyInfo getReferenceKeyInfo(String reverseKeyName) {
		// The table is created in the full constructor, so null here occurs only with the
		// no-argument constructor.
		if (referenceKeys == null) {
			return null;
		}
		return (ReferenceKeyInfo) referenceKeys.get(reverseKeyName);
	}

	public Enumeration<ReferenceKeyInfo> getReferenceKeys() {
		return (Enumeration<ReferenceKeyInfo>) referenceKeys.elements();
	}

	/**
	 * The attribute must already be in complexAttribs (from the constructor, a virtual definition
	 * or a reverse-engineering step); its details are set first, then it is filed by containment
	 * code.
	 */
	public void setComplex(String attribName, String targetClassName, String referencedKeyName, int containment,
			int collectionType, String sourceAttribNames[], String inverseOwningAttribName, long flags) throws Exception {

		ComplexAttribInfo complexAttributeInfo = null;

		complexAttributeInfo = getComplexAttribInfo(attribName);

		if (complexAttributeInfo == null) {
			throw new Exception("In setComplex for class " + className + ", an attribute " + attribName + " not found !");
		}

		complexAttributeInfo.setComplex(databaseInfo, this, targetClassName, referencedKeyName, containment, collectionType,
				sourceAttribNames, inverseOwningAttribName, flags);

		// setup hashtables for complex attribute
		if (containment == 0) {
			// Codes 0, 1, 2 and 3 file the attribute as embedded, referenced, by-value referenced
			// and inline; any other code leaves it only in complexAttribs.
			addEmbeddedComplexAttribInfo(complexAttributeInfo);
		} else if (containment == 1) {
			addReferencedComplexAttribInfo(complexAttributeInfo);
		} else if (containment == 2) {
			addByValueReferencedComplexAttribInfo(complexAttributeInfo);
		} else if (containment == 3) {
			addInlineComplexAttribInfo(complexAttributeInfo);
		}

	}

	public void addSubclass(ClassInfo subclassInfo) {
		JXUtilities.debugMessage(1, debugLevel,
				"Adding subclassInfo " + subclassInfo.getName() + " for class " + getName());
		// The Vector keeps insertion order, which becomes the order of subclassNames.
		subclasses.addElement(subclassInfo);
	}

	public Enumeration<ClassInfo> getSubclasses() {
		return subclasses.elements();
	}

	public void setupSubclasses() {
		// Only the direct superclass is registered; deeper ancestors are reached through their own
		// setupSubclasses calls, which must run for every class before finalSetup.
		Class<?> superClass = javaClass.getSuperclass();
		if (superClass == null) {
			return;
		}

		String superClassName = superClass.getName();
		// java.lang.Object never has a ClassInfo, so the registry lookup is skipped for it.
		if (superClassName.equalsIgnoreCase("java.lang.Object")) {
			return;
		}

		JXUtilities.debugMessage(1, debugLevel, "Considering superclass " + superClassName + " for class " + getName());

		ClassInfo superClassInfo = databaseInfo.getClassInfo(superClassName);

		// A superclass with no ClassInfo leaves this class unattached to any hierarchy.
		if (superClassInfo != null) {
			superClassInfo.addSubclass(this);
		}
	}

	public void addSubclassNames(Vector<String> subclasses) {

		ClassInfo subclassInfo;
		Enumeration<ClassInfo> subclassEnum = getSubclasses();
		String subclassName;

		// Depth-first, parent before children: if A has subclass B and B has subclass C, A
		// collects [B, C].
		while (subclassEnum.hasMoreElements()) {
			subclassInfo = subclassEnum.nextElement();
			subclassName = subclassInfo.getName();
			subclasses.addElement(subclassName);

			// recursion
			subclassInfo.addSubclassNames(subclasses);
		}
	}

	// A class may have zero or more subclasses.
	// The subclassNames array will only include the direct as well as the indirect
	// subclasses of this class.
	// If the array is null, it means that there are no subclasses for the class.
	// note: This class can be an abstract class also.

	public void setupSubclassNames() {

		Vector<String> subclasses = new Vector<String>();
		int subclassesCount;

		// The shared Vector passed down collects names from every level of the hierarchy.
		addSubclassNames(subclasses);

		// With no subclasses subclassNames stays null, and finalSetup reads that null as "no
		// subclass".
		if ((subclassesCount = subclasses.size()) == 0) {
			return;
		}

		subclassNames = new String[subclassesCount];
		for (int i = 0; i < subclassesCount; i++) {
			subclassNames[i] = subclasses.elementAt(i);
		}
	}

	public String[] getAllSubclassNames() {
		return subclassNames;
	}

	public void finalSetup() throws Exception {
		setupSubclassNames(); // uses subclass info set earlier

		// a stand alone class is one which has no complex attribute references
		// and no subclass
		standalone = (getNumReferencedAttribs() == 0 && getAllSubclassNames() == null);

		// call methods to finish processing of any specification
		setupOCCAttribsArray();
		// Done here, once all containment choices are final, so later add or remove calls are not
		// reflected in the flag.
		setHasInlineAttribs(inlineComplexAttribs.size() > 0);

		// define the specified named queries
		ClassInfo thisClassInfo = this;

		// Keys and predicates are advanced in step, which pairs them correctly because both
		// enumerations walk the same unmodified Hashtable in the same order.
		Enumeration<String> queryKeysEnum = getNamedQueryKeys();
		Enumeration<String> queryPredicatesEnum = thisClassInfo.getNamedQueryPredicates();

		// defineNamedQuery builds on baseSelectStatement, so setupWithColumnInfo must have run
		// before finalSetup.
		while (queryPredicatesEnum.hasMoreElements()) {
			thisClassInfo.defineNamedQuery(queryKeysEnum.nextElement(), queryPredicatesEnum.nextElement());
		}
	}

	public boolean compatible(AttribInfo[] sourceAttribs, AttribInfo[] referencedAttribs) {
		// Only the two lengths are compared; attribute types are not checked.
		if (sourceAttribs.length != referencedAttribs.length) {
			return false;
		}

		// For now, only the count will be used.

		return true;
	}

	public boolean includeAttribInInsertStatement(AttribInfo attrib, boolean returnRDBMSPKColumn) {
		// Compared by reference: in the insert variant that returns the database key column, the
		// generated key attribute is listed even though it is flagged as database-generated.
		if (returnRDBMSPKColumn && attrib == rdbmsGeneratedPKAttrib) { // link by reference
			// include in insert statement
			return true;
		}
		// Any other database-generated attribute is left out, so the database supplies its value.
		if (attrib.isValueRDBMSGenerated()) { // exclude
			return false;
		}
		return true; // include
	}

	public String getInsertStmtWithColumnNames(boolean returnRDBMSPKColumn) {

		// Column groups are listed in fixed order: simple, implicit, OCC, embedded complex; colId
		// counts only these placeholders, and the discriminator column is appended but not counted
		// because its value is a literal.
		String statement = "INSERT INTO " + getTableName() + "(";

		// set to indicate first column or otherwise
		int colId = 0;
		AttribInfo attribInfo;
		OCCAttribInfo occAttribInfo;
		ComplexAttribInfo complexAttribInfo;
		ImplicitAttribInfo implicitAttribInfo;
		String discrColName;

		for (Enumeration<AttribInfo> e = getAttribs(); e.hasMoreElements();) {
			attribInfo = e.nextElement();
			if (!includeAttribInInsertStatement(attribInfo, returnRDBMSPKColumn)) {
				continue;
			}

			if (colId > 0) {
				statement += ",";
			}
			statement += attribInfo.getColumnName();
			colId++;
		}

		for (Enumeration<ImplicitAttribInfo> e = getImplicitAttribs(); e.hasMoreElements();) {
			implicitAttribInfo = (ImplicitAttribInfo) e.nextElement();
			if (!includeAttribInInsertStatement(implicitAttribInfo, returnRDBMSPKColumn)) {
				continue;
			}

			if (colId > 0) {
				statement += ",";
			}
			statement += implicitAttribInfo.getColumnName();
			colId++;
		}

		for (Enumeration<OCCAttribInfo> e = getOCCAttribs(); e.hasMoreElements();) {
			occAttribInfo = e.nextElement();
			// OCC columns apply the database-generated test directly, without the generated-key
			// exception used above.
			if (!occAttribInfo.isValueRDBMSGenerated()) { // exclude if value is DB generated
				if (colId > 0) {
					statement += ",";
				}
				statement += occAttribInfo.getColumnName();
				colId++;
			}
		}

		// Embedded complex attributes are always listed, whatever their generated flag.
		for (Enumeration<ComplexAttribInfo> e = getEmbeddedComplexAttribs(); e.hasMoreElements();) {
			complexAttribInfo = e.nextElement();
			if (colId > 0) {
				statement += ",";
			}
			statement += complexAttribInfo.getColumnName();
			colId++;
		}

		// if the class is aggregated, add the discriminating column
		if (isAggregated()) {
			discrColName = getDiscriminatingColumnName();
			statement += ",";
			statement += discrColName;
		}
		statement += ")";

		// Side effect read by buildInsertStatement to size its VALUES list.
		insertColumnCount = colId;

		return statement;
	}

	private String buildInsertStatement(boolean returnRDBMSPKColumn) {
		// Example: columns id and name on an aggregated class give "INSERT INTO
		// T(id,name,jdxClassName) VALUES(?,?," then the quoted discriminator value and ")", with
		// two placeholders.
		String values = "", statement = getInsertStmtWithColumnNames(returnRDBMSPKColumn);

		values = " VALUES(?";
		for (int i = 1; i < insertColumnCount; i++) {
			values += ",?";
		}

		// if the class is aggregated, add the discriminating column value
		if (isAggregated()) {
			values += ",";
			// The discriminator is written as a literal, so the caller binds exactly
			// insertColumnCount parameters.
			if (discriminatingColumnValue != null) {
				values += JXUtilities.getQuotedString(discriminatingColumnValue);
			} else {
				// Use the className (default) as discriminating column value
				values += JXUtilities.getQuotedString(getName());
			}
		}
		values += ")";
		statement += values;

		return statement;
	}

	public void setParameterizedInsertStatements() {
		// Two variants are kept: one without database-generated columns, and one that also lists
		// the generated key column.
		parameterizedInsertStatement = buildInsertStatement(false);
		parameterizedInsertStatementWithRDBMSPK = buildInsertStatement(true);
	}

	public String getParamterizedInsertStatement() {
		return parameterizedInsertStatement;
	}

	public String getParameterizedInsertStatementWithRDBMSGeneratedPKColumn() {
		return parameterizedInsertStatementWithRDBMSPK;
	}

	/**
	 * SET lists simple and implicit columns except key and database-generated ones, then the OCC
	 * column, then embedded complex columns; WHERE matches the key columns plus the OCC column.
	 */
	public void setParameterizedUpdateStatement() {
		int i = 0;
		String whereClause = null;
		AttribInfo attribInfo;
		ImplicitAttribInfo implicitAttribInfo;
		OCCAttribInfo occAttribInfo;
		ComplexAttribInfo complexAttribInfo;
		String embeddedPartialUpdateSetClause = null;

		AttribInfo[] pkeyAttribs = getPrimaryKeyAttribs();
		Enumeration<AttribInfo> attribsEnum;
		Enumeration<ImplicitAttribInfo> iattribsEnum;
		Enumeration<OCCAttribInfo> occAttribEnum;
		Enumeration<ComplexAttribInfo> embattribsEnum;

		String statement = "UPDATE " + getTableName() + " SET ";

		for (attribsEnum = getAttribs(); attribsEnum.hasMoreElements();) {
			attribInfo = (AttribInfo) attribsEnum.nextElement();
			if (isPrimaryKeyAttrib(attribInfo) || attribInfo.isValueRDBMSGenerated()) {
				continue;
			}

			if (i > 0) {
				statement += ",";
			}
			statement += attribInfo.getColumnName() + "=?";
			i++;
		}

		for (iattribsEnum = getImplicitAttribs(); iattribsEnum.hasMoreElements();) {
			implicitAttribInfo = (ImplicitAttribInfo) iattribsEnum.nextElement();
			if (isPrimaryKeyAttrib(implicitAttribInfo) || implicitAttribInfo.isValueRDBMSGenerated()) {
				continue;
			}

			if (i > 0) {
				statement += ",";
			}
			statement += implicitAttribInfo.getColumnName() + "=?";
			i++;
		}

		for (occAttribEnum = getOCCAttribs(); occAttribEnum.hasMoreElements();) {
			occAttribInfo = (OCCAttribInfo) occAttribEnum.nextElement();
			if (occAttribInfo.isValueRDBMSGenerated()) {
				continue;
			}

			if (i > 0) {
				statement += ",";
			}
			statement += occAttribInfo.getColumnName() + "=?";
			i++;
		}

		// Snapshot before embedded columns are added; it becomes the shallow update, which leaves
		// embedded columns untouched.
		embeddedPartialUpdateSetClause = new String(statement);

		for (embattribsEnum = getEmbeddedComplexAttribs(); embattribsEnum.hasMoreElements();) {
			complexAttribInfo = (ComplexAttribInfo) embattribsEnum.nextElement();

			if (i > 0) {
				statement += ",";
			}
			statement += complexAttribInfo.getColumnName() + "=?";
			i++;
		}

		// setup where clause

		whereClause = " WHERE ";

		// Example: key id, simple name, OCC ver and embedded arr give "UPDATE T SET
		// name=?,ver=?,arr=? WHERE id=? AND ver=?", and the shallow form drops ",arr=?".
		for (int pk = 0; pk < pkeyAttribs.length; pk++) {
			if (pk > 0) {
				whereClause += " AND ";
			}
			whereClause += pkeyAttribs[pk].getColumnName() + "=?";
		}

		// check OCCAttribs
		for (occAttribEnum = getOCCAttribs(); occAttribEnum.hasMoreElements();) {
			// Each OCC term begins with AND, so it follows the key terms; the OCC column is bound
			// once in SET and again in WHERE.
			occAttribInfo = (OCCAttribInfo) occAttribEnum.nextElement();
			whereClause += " AND " + occAttribInfo.getColumnName() + "=?";
		}

		// When nothing can be set, both statements stay null, which tells callers not to run an
		// update.
		if (i > 0) { // any column to set
			parameterizedUpdateStatement = statement + whereClause;
			parameterizedShallowUpdateStatement = embeddedPartialUpdateSetClause + whereClause;
		} else {
			// nothing to set
			parameterizedUpdateStatement = null; // will signal not to execute an update statement
			parameterizedShallowUpdateStatement = null;
		}

	}

	public String getParamterizedUpdateStatement() {
		return parameterizedUpdateStatement;
	}

	public String getParamterizedShallowUpdateStatement() {
		return parameterizedShallowUpdateStatement;
	}

	public void setParameterizedDeleteStatement() {
		int i;
		OCCAttribInfo occAttribInfo;
		Enumeration<OCCAttribInfo> occAttribEnum;
		AttribInfo[] pkeyAttribs = getPrimaryKeyAttribs();

		// Example: key id with OCC column ver gives "DELETE FROM T WHERE id=? AND ver=?".
		String statement = "DELETE FROM " + getTableName() + " WHERE ";

		for (i = 0; i < pkeyAttribs.length; i++) {
			if (i > 0) {
				statement += " AND ";
			}
			statement += pkeyAttribs[i].getColumnName() + "=?";
		}

		// check OCCAttribs
		for (occAttribEnum = getOCCAttribs(); occAttribEnum.hasMoreElements();) {
			occAttribInfo = (OCCAttribInfo) occAttribEnum.nextElement();
			statement += " AND " + occAttribInfo.getColumnName() + "=?";
		}

		parameterizedDeleteStatement = statement;

	}

	public String getParamterizedDeleteStatement() {
		return parameterizedDeleteStatement;
	}

	// a static utility function to return column projection
	public static String getColumnProjection(Enumeration<AttribInfo> e, String columnQualifierPrefix, boolean attribFound) {

		// attribFound tells the method that an earlier section already wrote columns, so even the
		// first column here gets a leading comma.
		AttribInfo attribInfo;
		StringBuffer sbuffer = new StringBuffer();
		int cid = 0;

		while (e.hasMoreElements()) {
			attribInfo = e.nextElement();

			if (attribFound || cid > 0) {
				sbuffer.append(",");
			}

			// Example: prefix "T." with columns a and b gives "T.a,T.b"; a null prefix leaves the
			// names bare.
			if (columnQualifierPrefix != null) {
				sbuffer.append(columnQualifierPrefix);
			}

			sbuffer.append(attribInfo.getColumnName());
			cid++;
		}

		return sbuffer.toString();
	}

	public String getAllProjectedColumns(String columnQualifierPrefix, Enumeration regularAttribs,
			Enumeration implicitAttribs, Enumeration occAttribs, Enumeration embeddedAttribs) {
		// Sections are joined in the order simple, OCC, implicit, embedded, which differs from the
		// insert and update order, so code reading result columns must follow this order.
		StringBuffer sbuffer = new StringBuffer();
		boolean attribFound = false;
		String subsection;

		// Any null enumeration skips its section without affecting the comma handling of the
		// others.
		if (regularAttribs != null) {
			subsection = getColumnProjection(regularAttribs, columnQualifierPrefix, false);
			sbuffer.append(subsection);
			if (subsection.length() > 0) {
				attribFound = true;
			}
		}

		if (occAttribs != null) {
			subsection = getColumnProjection(occAttribs, columnQualifierPrefix, attribFound);
			sbuffer.append(subsection);
			if (!attribFound && subsection.length() > 0) {
				attribFound = true;
			}
		}

		if (implicitAttribs != null) {
			subsection = getColumnProjection(implicitAttribs, columnQualifierPrefix, attribFound);
			sbuffer.append(subsection);
			if (!attribFound && subsection.length() > 0) {
				attribFound = true;
			}
		}

		if (embeddedAttribs != null) {
			subsection = getColumnProjection(embeddedAttribs, columnQualifierPrefix, attribFound);
			sbuffer.append(subsection);
		}

		return sbuffer.toString();
	}

	public String getSelectStatement(boolean fullInfo, boolean includeClassNameClauses, boolean distinct,
			Enumeration regularAttribs, Enumeration implicitAttribs, Enumeration occAttribs, Enumeration embeddedAttribs) {

		StringBuffer sbuffer = new StringBuffer();
		String columnQualifierPrefix = null;

		sbuffer.append("SELECT ");
		if (distinct) {
			sbuffer.append("DISTINCT ");
		}

		if (fullInfo) {
			// fullInfo qualifies every column with the table name.
			columnQualifierPrefix = getTableName() + ".";
		}

		sbuffer.append("" + getAllProjectedColumns(columnQualifierPrefix,
				regularAttribs, implicitAttribs, occAttribs, embeddedAttribs));

		sbuffer.append(" FROM ");
		sbuffer.append(getTableName());
		// Appends the alias jdxObject after the table name, which the primary-key select and the
		// queries built on the base select rely on.
		if (includeClassNameClauses) {
			sbuffer.append(" " + "jdxObject");
		}

		return sbuffer.toString();
	}

	public void setBaseSelectStatement(boolean fullInfo, boolean includeClassNameClauses, boolean distinct) {
		// Example: a maximum statement length of 2000 and a 150-character base select leave a
		// predicate budget of 2000 - 150 - 50 = 1800.
		baseSelectStatement = getSelectStatement(fullInfo, includeClassNameClauses, distinct, getAttribs(),
				getImplicitAttribs(), getOCCAttribs(), getEmbeddedComplexAttribs());
		// statement length excluding the max predicate length
		// Subtract 50 to leave provision for joins etc.
		maxPredicateLength = databaseInfo.getMaxStatementLength() - baseSelectStatement.length() - 50;
	}

	public void setBaseSelectStatement(String baseSelectStatement) {
		// Same budget arithmetic as above, applied to a caller-supplied statement.
		this.baseSelectStatement = baseSelectStatement;
		// statement length excluding the max predicate length
		// Subtract 50 to leave provision for joins etc.
		maxPredicateLength = databaseInfo.getMaxStatementLength() - baseSelectStatement.length() - 50;
	}

	public String getBaseSelectStatement() {
		return baseSelectStatement;
	}

	// The first table alias would always be the top object alias if we are doing an
	// unconstrained query for the objects.

	public void setParameterizedBaseSelectStatement() {
		// Needs a base select that declares the jdxObject alias, as setupWithColumnInfo builds it;
		// key columns are qualified with that alias.
		String statement = getBaseSelectStatement();
		String alias = "jdxObject" + ".";

		statement += " WHERE ";
		AttribInfo[] pkeyAttribs = getPrimaryKeyAttribs();
		// Example: a key of id and seq gives "... WHERE jdxObject.id=? AND jdxObject.seq=?", then
		// the discriminator clause when the class is aggregated.
		for (int i = 0; i < pkeyAttribs.length; ++i) {
			if (i > 0) {
				statement += " AND ";
			}
			statement += alias + pkeyAttribs[i].getColumnName() + "=?";
		}

		if (getDiscriminatingClause() != null) {
			statement += " AND " + getDiscriminatingClause();
		}

		parameterizedBaseSelectStatement = statement;
	}

	public String getParamerizedBaseSelectStatement() {
		return parameterizedBaseSelectStatement;
	}

	public void setOrderbyClause(String orderbyClause) {
		this.orderbyClause = orderbyClause;
	}

	public String getOrderbyClause() {
		return orderbyClause;
	}

	public String getAggregateStatement(AttribInfo simpleAttribInfo, boolean withClassName, int operation) {

		StringBuffer sbuffer = new StringBuffer();

		sbuffer.append("SELECT ");

		// Operation codes 1 to 5 select COUNT, MIN, MAX, AVG and SUM.
		switch (operation) {

		case 1:
			sbuffer.append("COUNT(");
			break;

		case 2:

			sbuffer.append("MIN(");
			break;

		case 3:
			sbuffer.append("MAX(");
			break;

		case 4:
			sbuffer.append("AVG(");
			break;

		case 5:
			sbuffer.append("SUM(");
			break;
		}

		// withClassName qualifies the column with the table name, e.g. "SELECT MAX(T.price) FROM
		// T".
		if (withClassName) {
			sbuffer.append(getTableName() + ".");
		}

		sbuffer.append(simpleAttribInfo.getColumnName());

		sbuffer.append(") FROM ");
		sbuffer.append(getTableName());

		return sbuffer.toString();

	}

	public int getMaxPredicateLength() {
		return maxPredicateLength;
	}

	public Method getPostQueryMethod() {
		return postQueryMethod;
	}

	public Method getPreInsertMethod() {
		return preInsertMethod;
	}

	public Method getPreUpdateMethod() {
		return preUpdateMethod;
	}

	public Method getPreDeleteMethod() {
		return preDeleteMethod;
	}

	// Named queries specification for this class

	public void defineNamedQuery(String queryName, String predicate) throws Exception {
		// Example: predicate "price > ?" on an aggregated class gives base select + " WHERE " +
		// translated predicate + " AND " + discriminator clause; the stored parameter count is the
		// number of '?' in the full text.
		String statement = getBaseSelectStatement();
		boolean first = true;

		// A null or blank predicate leaves only the discriminator clause, or no WHERE at all.
		if (predicate != null && predicate.trim().length() != 0) {
			statement += " WHERE " + JDXRTUtil.translatePredicate(this, predicate);
			first = false;
		}

		if (getDiscriminatingClause() != null) {
			if (first) {
				statement += " WHERE ";
			} else {
				statement += " AND ";
			}

			statement += getDiscriminatingClause();
		}

		int paramCount = JXUtilities.getNumOccurrences(statement, "?");

		NamedIndex namedIndex = new NamedIndex(statement, paramCount);

		// A query with the same name replaces the earlier one.
		namedQueries.put(queryName, namedIndex);

		// set same query on subclasses too (essentially inheriting the named query)
		defineNamedQueryForSubclasses(queryName, predicate);
	}

	public String getNamedQueryString(String queryName) {

		NamedIndex namedIndex = namedQueries.get(queryName);
		if (namedIndex != null) {
			// NamedIndex reuses its name field for the compiled SQL text.
			return namedIndex.name;
		}

		return null;
	}

	public int getNamedQueryNumParams(String queryName) {
		NamedIndex namedIndex = namedQueries.get(queryName);
		if (namedIndex != null) {
			// Returns 0 both for an unknown query and for a query with no parameters.
			return namedIndex.index;
		}

		return 0;
	}

	// keep the predicate of a named query
	public void specifyNamedQuery(String queryName, String predicate) {
		// Only stores the predicate; it is compiled into SQL during finalSetup.
		namedQueryPredicates.put(queryName, predicate);
	}

	public void removeNamedQuery(String queryName) {
		// Removes the stored predicate only; a query already compiled into namedQueries stays in
		// place.
		namedQueryPredicates.remove(queryName);
	}

	public String getNamedQueryPredicate(String queryName) {
		return namedQueryPredicates.get(queryName);
	}

	public void defineNamedQueryForSubclasses(String queryName, String predicate) throws Exception {
		ClassInfo subclassInfo;
		Enumeration<ClassInfo> e;
		// A subclass that already has its own definition keeps it; each subclass reached through
		// defineNamedQuery passes the query on to its own subclasses in turn.
		for (e = getSubclasses(); e.hasMoreElements();) {
			subclassInfo = (ClassInfo) e.nextElement();
			if (subclassInfo.getNamedQueryString(queryName) == null) {
				// if not already defined in a subclass specification
				subclassInfo.defineNamedQuery(queryName, predicate);
			}
		}
	}

	public Enumeration<String> getNamedQueryKeys() {
		return namedQueryPredicates.keys();
	}

	public Enumeration<String> getNamedQueryPredicates() {
		return namedQueryPredicates.elements();
	}

	public ObjectId getObjectId(Object obj) throws JDXException {
		// Example: a key of region and id yields a TreeMap ordered {id, region}, so the ObjectId
		// does not depend on the order the key attributes were declared in.
		if (obj == null) {
			throw new JDXException("Can't get objectId for a null object");
		}

		// a sorted map of primary key attrib names and corresp. attrib values
		TreeMap<String, Object> keyMap = new TreeMap<String, Object>();

		AttribInfo[] pkeyAttribInfoArray = getPrimaryKeyAttribs();
		String attribName;

		for (int i = 0; i < pkeyAttribInfoArray.length; i++) {
			try {
				attribName = pkeyAttribInfoArray[i].getName();
				// A failure reading a key value is rethrown as JDXException carrying only the
				// message.
				keyMap.put(attribName, pkeyAttribInfoArray[i].getValue(obj));
			} catch (Exception ex) {
				throw new JDXException(ex.getMessage());
			}
		}

		// Build object ID object using the key map
		try {
			return new ObjectId(className, keyMap);
		} catch (Exception ex) {
			throw new JDXException(ex.getMessage());
		}
	}

	// cache related methods
	public void setCache(int cacheConfig, int cacheMode, long maxSize, String populatePredicate) {

		// Config 1 builds the plain cache and ignores maxSize; any other value builds the LRU
		// cache limited to maxSize.
		if (cacheConfig == 1) {
			// configured size is ignored
			cache = new JDXCacheImpl(className, cacheMode);
		} else {
			cache = new JDXLRUCacheImpl(className, cacheMode, maxSize);
		}
		cache.setDebugLevel(debugLevel);

		this.cacheConfig = cacheConfig;
		this.cacheMode = cacheMode;
		// Mode 1 marks the cache read-only; the mode value itself is passed to the cache
		// implementation.
		readOnlyCache = (cacheMode == 1);
		cacheMaxSize = maxSize;
		cachePopulatePredicate = populatePredicate;
	}

	// remove any prior definition for the cache
	public void noCache() {
		// Defaults: plain cache config 1, mode 0, maximum 1000 entries, no populate predicate, and
		// no secondary cache.
		cache = null;
		cacheConfig = 1;
		cacheMode = 0;
		readOnlyCache = false;
		cacheMaxSize = 1000L;
		cachePopulatePredicate = null;

		noSecondaryCache();
	}

	public void noSecondaryCache() {
		// -1 means no secondary cache, which setupSecondaryCache checks.
		secondaryCacheType = -1;
		secondaryCacheName = null;
	}

	// secondary cache
	public void setSecondaryCache(int secondaryCacheType, String secondaryCacheName) throws JDXException {
		// A secondary cache is only recorded when a primary cache already exists; the cache itself
		// is told later by setupSecondaryCache.
		if (cache == null) {
			throw new JDXException("Can't define a secondary cache " + secondaryCacheName
					+ " without defining a primary cache for the class " + getName());
		}
		this.secondaryCacheType = secondaryCacheType;
		this.secondaryCacheName = secondaryCacheName;
	}

	public int getSecondaryCacheType() {
		return secondaryCacheType;
	}

	public String getSecondaryCacheName() {
		return secondaryCacheName;
	}

	public void setupSecondaryCache() throws JDXException {
		// Applied only when both a primary cache and a secondary type are set.
		if (cache != null && secondaryCacheType != -1) {
			cache.setSecondaryCache(secondaryCacheType, secondaryCacheName);
		}
	}

	public JDXCache getCache() {
		return cache;
	}

	public boolean cacheConfigured() {
		// return true if cache has been configured

		if (cache != null) {
			return true;
		}

		return false;
	}

	public int getCacheConfig() {
		return cacheConfig;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public long getCacheMaxSize() {
		return cacheMaxSize;
	}

	public boolean readOnlyCache() {
		return readOnlyCache;
	}

	public String getCachePopulatePredicate() {
		return cachePopulatePredicate;
	}

	// use cache configuration to populate the cache
	public void populateCache(JDXS session) throws Exception {

		// if no cache is configured, do nothing
		if (!cacheConfigured()) {
			// Nothing happens without a configured cache.
			return;
		}

		// Without a populate predicate the cache is left empty here.
		if (cachePopulatePredicate != null) {
			JXUtilities.debugMessage(3, debugLevel,
					"Populating cache for class " + getName() + " with predicate " + cachePopulatePredicate);
			session.query(getName(), cachePopulatePredicate, -1L, 1L, null);
		}
	}

	// retrieve a cached object by its object id
	public Object getFromCache(Object obj) {
		// Keyed by the argument's toString(), so callers pass the ObjectId, whose string form
		// matches the key putInCache uses.
		if (cache == null) {
			return null;
		}
		return cache.getObject(obj.toString());
	}

	public Object putInCache(Object obj) throws JDXException {
		if (cache == null) {
			return null;
		}

		// The key is derived from the object's primary key values, so getObjectId fails if they
		// cannot be read.
		ObjectId objectId = getObjectId(obj);
		return cache.putObject(objectId.toString(), obj);
	}

	public Object removeFromCache(Object obj) {
		if (cache == null) {
			return null;
		}
		return cache.removeObject(obj.toString());
	}

	public void evictFromCache(Object obj) throws JDXException {
		// Builds the ObjectId from the object so removal uses the same key as putInCache.
		removeFromCache(getObjectId(obj));
	}

	// cache related utility methods
	public void clearCache() {
		if (cache == null) {
			return;
		}
		cache.clear();
	}

	public double getCacheHitRatio() {
		if (cache == null) {
			// Returns 0 when no cache is configured rather than raising an error.
			return 0;
		}
		return cache.hitRatio();
	}

	// Setup attribs with their column info and build the SQL statements
	public void setupWithColumnInfo() throws Exception {
		// Binds every attribute to its table column, raising an exception for any missing column,
		// then builds all SQL; key information must already be set.
		Enumeration<AttribInfo> attribsEnum;
		Enumeration<ImplicitAttribInfo> iattribsEnum;
		Enumeration<OCCAttribInfo> occAttribsEnum;
		Enumeration<ComplexAttribInfo> embattribsEnum;
		AttribInfo attribInfo;
		ImplicitAttribInfo implicitAttribInfo;
		OCCAttribInfo occAttribInfo;
		ComplexAttribInfo complexAttribInfo;

		ColumnInfo columnInfo;

		final String NO_COLUMN_MSG = "No column ";
		final String FOUND_MSG = " found for attribute ";
		final String OF_CLASS_MSG = " of class ";

		for (attribsEnum = attribs_.elements(); attribsEnum.hasMoreElements();) {
			attribInfo = (AttribInfo) attribsEnum.nextElement();

			// Non-primitive entries in the simple table are skipped here and get no column info.
			if (!attribInfo.isPrimitive()) {
				continue;
			}

			columnInfo = tableInfo.getColumnInfo(attribInfo.getColumnName());
			if (columnInfo != null) {
				attribInfo.setColumnInfo(columnInfo);
			} else {
				throw new Exception(NO_COLUMN_MSG + attribInfo.getColumnName() + " in the table " + getTableName()
						+ FOUND_MSG + attribInfo.getMappedName() + OF_CLASS_MSG + className);
			}
		}

		for (iattribsEnum = getImplicitAttribs(); iattribsEnum.hasMoreElements();) {
			implicitAttribInfo = (ImplicitAttribInfo) iattribsEnum.nextElement();
			columnInfo = tableInfo.getColumnInfo(implicitAttribInfo.getColumnName());
			if (columnInfo != null) {
				implicitAttribInfo.setColumnInfo(columnInfo);
			} else {
				throw new Exception(NO_COLUMN_MSG + implicitAttribInfo.getColumnName() + " in the table " + getTableName()
						+ FOUND_MSG + implicitAttribInfo.getMappedName() + OF_CLASS_MSG + className);
			}
		}

		for (occAttribsEnum = getOCCAttribs(); occAttribsEnum.hasMoreElements();) {
			occAttribInfo = (OCCAttribInfo) occAttribsEnum.nextElement();
			columnInfo = tableInfo.getColumnInfo(occAttribInfo.getColumnName());
			if (columnInfo != null) {
				occAttribInfo.setColumnInfo(columnInfo);
			} else {
				throw new Exception(NO_COLUMN_MSG + occAttribInfo.getColumnName() + " in the table " + getTableName()
						+ FOUND_MSG + occAttribInfo.getMappedName() + OF_CLASS_MSG + className);
			}
		}

		for (embattribsEnum = getEmbeddedComplexAttribs(); embattribsEnum.hasMoreElements();) {
			complexAttribInfo = (ComplexAttribInfo) embattribsEnum.nextElement();
			columnInfo = tableInfo.getColumnInfo(complexAttribInfo.getColumnName());
			if (columnInfo != null) {
				complexAttribInfo.setColumnInfo(columnInfo);
			} else {
				throw new Exception(NO_COLUMN_MSG + complexAttribInfo.getColumnName() + " in the table " + getTableName()
						+ FOUND_MSG + complexAttribInfo.getMappedName() + OF_CLASS_MSG + className);
			}
		}

		// Is the primary key attribute generated by the rdbms?

		// if pkey attrib is a single attrib AND if it is rdbms generated
		// set the rdbmsPKAttribute field
		if (primaryKeyAttribs.length <= 1 && (primaryKeyAttribs[0]).isValueRDBMSGenerated()) {
			// Recorded only for a single-attribute key whose value the database generates; the
			// insert builders below compare attributes against it.
			rdbmsGeneratedPKAttrib = primaryKeyAttribs[0];
		}

		// Must follow the generated-key detection, because the insert variant with the key column
		// depends on it.
		setParameterizedInsertStatements();
		setParameterizedUpdateStatement();
		setParameterizedDeleteStatement();

		// Built with the jdxObject alias so the primary-key select built next can qualify its
		// columns.
		setBaseSelectStatement(false, true, false);

		setParameterizedBaseSelectStatement();
	}

	public void setupWithColumnInfoForRevEngg() throws Exception {

		// Reverse engineering: one simple attribute per table column, since no Java class is
		// loaded.
		Enumeration<ColumnInfo> columnsEnum = tableInfo.getColumns();
		ColumnInfo columnInfo;
		AttribInfo attribInfo;

		while (columnsEnum.hasMoreElements()) {

			columnInfo = (ColumnInfo) columnsEnum.nextElement();
			attribInfo = new AttribInfo(columnInfo);
			addAttribInfo(attribInfo);
		}
	}

	/**
	 * Example: "com.x.Order" gives "ListOrder"; if that is taken, tries "ListOrder2", "ListOrder3"
	 * and so on until a name is unused.
	 */
	private String makeUniqueListClassName(String className) {
		int numHits = 2;
		String listClassName = "List" + className.substring(className.lastIndexOf('.') + 1);

		if (databaseInfo.getClassInfo(listClassName) == null)
			return listClassName;

		// make the list class name unique
		String uniqueListClassName = listClassName;

		while ((databaseInfo.getClassInfo(uniqueListClassName)) != null) {
			uniqueListClassName = listClassName + numHits;
			++numHits;
		}

		return uniqueListClassName;
	}

	/**
	 * Example: for "com.x.Order", type 2 gives "vectorOrder", 1 gives "arrayOrder", 4 gives
	 * "listOrder", and any other type gives "order".
	 */
	private static String prefixedAttribName(String className, int collType) {
		String attribName;
		className = className.substring(className.lastIndexOf('.') + 1);

		if (collType == 2) {
			attribName = "vector" + className;
		}

		else if (collType == 1) {
			attribName = "array" + className;
		}

		else if (collType == 4) {
			attribName = "list" + className;
		}

		else {
			// lowercase the first character
			attribName = className.substring(0, 1).toLowerCase(Locale.US) + className.substring(1);
		}

		return attribName;
	}

	// true for the cascade, no action and restrict rules
	private static boolean isSupportedRule(short ruleValue) {
		// Only cascade, no-action and restrict rules from DatabaseMetaData count as supported.
		if (ruleValue == DatabaseMetaData.importedKeyCascade || ruleValue == DatabaseMetaData.importedKeyNoAction
				|| ruleValue == DatabaseMetaData.importedKeyRestrict) {
			return true;
		}

		return false;
	}

	// used during RevEngg (setup table for primary keys)
	public void setupWithPrimaryKeyForRevEngg(DatabaseMetaData metaData) throws Exception {
		// Reads the table's primary key columns through JDBC with a null catalog and the schema
		// from DatabaseInfo.
		ResultSet keyInfo;

		String columnName;
		String tableName = getTableName(); // tablename linked to this ClassInfo object

		JXUtilities.debugMessage(1, debugLevel, "Setup with PrimaryKeys (RevEngg) for " + tableName);

		keyInfo = metaData.getPrimaryKeys(null, databaseInfo.getSchema(), tableName);

		int numPkColumns = 0;
		short pkSeqNum;
		Hashtable<Short, String> pkSeqColumn = new Hashtable<Short, String>();

		while (keyInfo.next()) {
			columnName = keyInfo.getString("COLUMN_NAME").trim();
			pkSeqNum = keyInfo.getShort("KEY_SEQ");

			JXUtilities.debugMessage(0, debugLevel, "KEY_SEQ=" + pkSeqNum + " COLUMN_NAME=" + columnName);

			++numPkColumns;
			// Keyed by KEY_SEQ so the columns can be put back into key order whatever order the
			// rows arrive in.
			pkSeqColumn.put(new Short(pkSeqNum), columnName);
		}

		JDXUtil.closeResultSet(keyInfo);

		if (numPkColumns > 0) {
			// setup primary key in the order of the key sequence
			String[] primaryKeyAttribs = new String[numPkColumns];

			// Example: rows (B, 2) and (A, 1) give {"A","B"}; KEY_SEQ is 1-based.
			for (short key = 1; key <= numPkColumns; ++key) {
				primaryKeyAttribs[key - 1] = pkSeqColumn.get(new Short(key));
			}

			setPrimaryKeyInfo(primaryKeyAttribs);
		}
	}

	// used during RevEngg (setup collection classes for the exported keys)
	public void setupWithExportedKeyForRevEngg(DatabaseMetaData metaData) throws Exception {
		// This table is the referenced side: each foreign key from another mapped table becomes a
		// generated list collection class plus a by-value relationship attribute on this class.
		ResultSet keyInfo;

		String pkColumnName; // pk table is this table

		String fkTableName, fkColumnName; // fk table points to this table

		short keySequenceNumber, updateRule, deleteRule;

		String tableName = getTableName();

		JXUtilities.debugMessage(1, debugLevel, "Setup with ExportedKeys (RevEngg) for " + tableName);

		boolean moreColumns = true;

		// get Exported keys for this table
		keyInfo = metaData.getExportedKeys(null, databaseInfo.getSchema(), tableName);

		// The first row is read before the loop; from here on the loop always holds one row read
		// ahead.
		if (!keyInfo.next()) {
			JDXUtil.closeResultSet(keyInfo);
			return; // no exported info for this table
		}

		// exported key related info
		pkColumnName = keyInfo.getString(4);
		fkTableName = keyInfo.getString(7);
		fkColumnName = keyInfo.getString(8);
		keySequenceNumber = keyInfo.getShort(9);
		updateRule = keyInfo.getShort(10);
		deleteRule = keyInfo.getShort(11);

		while (moreColumns) {
			Vector<String> pkAttribs = new Vector<String>();
			Vector<String> fkAttribs = new Vector<String>();
			String savedFkTableName;
			// Saved from the group's first row, because reading ahead overwrites deleteRule and
			// fkTableName with the next row's values.
			short savedDeleteRule = deleteRule;
			int numColumns;

			// A group runs while KEY_SEQ goes up by one per row; for rows with KEY_SEQ 1, 2, 1 the
			// first group takes two columns and the third row starts the next group.
			savedFkTableName = fkTableName;
			// collect the columns of one key, whose key sequence numbers follow each other
			for (short expectedSequenceNumber = keySequenceNumber; keySequenceNumber == expectedSequenceNumber; expectedSequenceNumber++) {
				JXUtilities.debugMessage(0, debugLevel, "KEY_SEQ=" + keySequenceNumber + " PKCOULMN_NAME=" + pkColumnName + " FKTABLE_NAME=" + fkTableName + " FKCOLUMN_NAME=" + fkColumnName + " UPDATE_RULE=" + updateRule + " DELETE_RULE=" + deleteRule);

				pkAttribs.addElement(pkColumnName);
				fkAttribs.addElement(fkColumnName);

				if (!keyInfo.next()) {
					moreColumns = false;
					break;
				} else {
					pkColumnName = keyInfo.getString(4); // again
					fkTableName = keyInfo.getString(7);
					fkColumnName = keyInfo.getString(8);
					keySequenceNumber = keyInfo.getShort(9);
					updateRule = keyInfo.getShort(10);
					deleteRule = keyInfo.getShort(11);
				}
			}

			// Only foreign keys whose delete rule is supported produce a collection relationship.
			if ((numColumns = pkAttribs.size()) > 0 && isSupportedRule(savedDeleteRule)) {
				String[] pkSourceAttribs = new String[numColumns];
				pkAttribs.copyInto(pkSourceAttribs);
				String[] pkUnderlyingAttribs = new String[numColumns];
				fkAttribs.copyInto(pkUnderlyingAttribs);

				// check to make sure that the target collection class is considered
				TableInfo targetTableInfo = null;

				// Foreign keys from tables outside this run are logged at level 2 and skipped.
				if ((targetTableInfo = databaseInfo.getTableInfo(savedFkTableName)) == null) {
					// ignore this constraint since foreign key is not considered in this run
					JXUtilities.debugMessage(2, debugLevel, "Warning ! Ignoring an exported key from table " + savedFkTableName + " to table " + tableName
							+ " because the table " + savedFkTableName + " is not under consideration");
					continue;
				}

				// get main cache-able class name from the table info and create list class name
				ClassInfo tableClassInfo = targetTableInfo.getClassInfo();

				if (tableClassInfo == null) {
					// ignore this constraint since foreign key has no corresponding classInfo
					JXUtilities.debugMessage(2, debugLevel, "Warning ! Ignoring an exported key from table " + savedFkTableName + " to table " + tableName
							+ " because no class found for the table " + savedFkTableName);
					continue;
				}

				String cacheableClassName = tableClassInfo.getName();

				// create collection info in the DatabaseInfo object
				String collClassName = makeUniqueListClassName(cacheableClassName);

				// The collection class is registered with DatabaseInfo under a unique list name
				// and uses the foreign key table as its own table.
				CollectionClassInfo collClassInfo = databaseInfo.addCollectionClass(collClassName,
						4, cacheableClassName, 2, targetTableInfo);

				collClassInfo.setupWithColumnInfoForRevEngg();

				// for collection class, the PK and SK are same
				String pkeyColumnName = "PrimaryKey";
				// The collection's primary key and its reference key are both the foreign key
				// columns of the other table.
				collClassInfo.setPrimaryKeyInfo(pkUnderlyingAttribs);
				collClassInfo.setCollectionReferenceKeyInfo(pkeyColumnName, pkUnderlyingAttribs, null, false);

				// add a corresponding relationship to the collection class

				String complexAttribName = prefixedAttribName(cacheableClassName, 4);

				// Named after the element class with the list prefix, e.g. "listOrder" for
				// elements of class Order.
				ComplexAttribInfo complexAttribInfo = new ComplexAttribInfo(complexAttribName, collClassName);

				JXUtilities.debugMessage(0, debugLevel, "Adding a complex attribute " + complexAttribName + " of type " + collClassName + " in class " + getName());

				addComplexAttribInfo(complexAttribInfo);

				// Containment 2 files the attribute as by-value referenced; this table's key
				// columns are matched against the collection's "PrimaryKey".
				setComplex(complexAttribName, collClassName, pkeyColumnName, 2,
						4,
						pkSourceAttribs,
						null, // inverseOwningAttribName
						0); // flags
			}
		}

		// Reached once the last row has been consumed.
		JDXUtil.closeResultSet(keyInfo);
	}

	// used during RevEngg (setup references for the imported keys)

	public void setupWithImportedKeyForRevEngg(DatabaseMetaData metaData) throws Exception {
		// This table is the referencing side: each foreign key to another mapped table becomes a
		// referenced complex attribute on this class.
		ResultSet keyInfo;

		String pkTableName, pkColumnName; // pk table is a referenced table

		String fkColumnName; // fk table is this table

		short keySequenceNumber, updateRule, deleteRule;

		String tableName = getTableName();

		JXUtilities.debugMessage(1, debugLevel, "Setup with importedKeys (RevEngg) for " + tableName);

		boolean moreColumns = true;

		// get imported keys for this table
		keyInfo = metaData.getImportedKeys(null, databaseInfo.getSchema(), tableName);

		if (!keyInfo.next()) {
			JDXUtil.closeResultSet(keyInfo);
			return; // no imported info for this table
		}

		// imported key related info
		pkTableName = keyInfo.getString(3);
		pkColumnName = keyInfo.getString(4);
		fkColumnName = keyInfo.getString(8);
		keySequenceNumber = keyInfo.getShort(9);
		updateRule = keyInfo.getShort(10);
		deleteRule = keyInfo.getShort(11);

		while (moreColumns) {
			Vector<String> fromClassAttribs = new Vector<String>();
			Vector<String> toClassAttribs = new Vector<String>();
			String savedPkTableName;
			short savedDeleteRule = deleteRule;
			int numColumns;

			// Grouping works as in the exported-key method: consecutive KEY_SEQ values form one
			// foreign key.
			savedPkTableName = pkTableName;
			// collect the columns of one key, whose key sequence numbers follow each other
			for (short expectedSequenceNumber = keySequenceNumber; keySequenceNumber == expectedSequenceNumber; expectedSequenceNumber++) {
				JXUtilities.debugMessage(0, debugLevel, "KEY_SEQ=" + keySequenceNumber + " PKCOULMN_NAME=" + pkColumnName + " PKTABLE_NAME=" + pkTableName + " FKCOLUMN_NAME=" + fkColumnName + " UPDATE_RULE=" + updateRule + " DELETE_RULE=" + deleteRule);

				fromClassAttribs.addElement(pkColumnName);
				toClassAttribs.addElement(fkColumnName);

				if (!keyInfo.next()) {
					moreColumns = false;
					break;
				} else {
					pkTableName = keyInfo.getString(3);
					pkColumnName = keyInfo.getString(4);
					fkColumnName = keyInfo.getString(8);
					keySequenceNumber = keyInfo.getShort(9);
					updateRule = keyInfo.getShort(10);
					deleteRule = keyInfo.getShort(11);
				}
			}

			if ((numColumns = fromClassAttribs.size()) > 0 && !isSupportedRule(savedDeleteRule)) {
				String[] fromAttribs = new String[numColumns];
				fromClassAttribs.copyInto(fromAttribs);
				String[] toAttribs = new String[numColumns];
				toClassAttribs.copyInto(toAttribs);

				// check to make sure that the target class is considered
				TableInfo targetTableInfo = null;

				// Keys to tables outside this run, or to tables with no ClassInfo, are logged and
				// skipped.
				if ((targetTableInfo = databaseInfo.getTableInfo(savedPkTableName)) == null) {
					// ignore this constraint since foreign key is not considered in this run
					JXUtilities.debugMessage(2, debugLevel, "Warning ! Ignoring an imported key from table " + savedPkTableName + " to table " + tableName
							+ " because the table " + savedPkTableName + " is not under consideration");
					continue;
				}

				// get main cache-able class name from the table info
				ClassInfo tableClassInfo = targetTableInfo.getClassInfo();

				if (tableClassInfo == null) {
					// ignore this constraint since foreign key has no corresponding classInfo
					JXUtilities.debugMessage(2, debugLevel, "Warning ! Ignoring an imported key from table " + savedPkTableName + " to table " + tableName
							+ " because no class found for the table " + savedPkTableName);
					continue;
				}

				String cacheableClassName = tableClassInfo.getName();

				String pkeyColumnName = "PrimaryKey";
				// complex attrib name is simply the target class name as the field name
				String complexAttribName = prefixedAttribName(cacheableClassName, 0);

				// The attribute is named after the target class with its first letter lower-cased,
				// e.g. "customer" for class Customer.
				ComplexAttribInfo complexAttribInfo = new ComplexAttribInfo(complexAttribName, cacheableClassName);

				JXUtilities.debugMessage(0, debugLevel, "Adding a complex attribute " + complexAttribName + " of type " + cacheableClassName + " in class " + getName());

				addComplexAttribInfo(complexAttribInfo);

				// Containment 1 files the attribute as referenced, with this table's foreign key
				// columns as the source attributes matched against the target's primary key.
				setComplex(complexAttribName, cacheableClassName, pkeyColumnName, 1,
						0, toAttribs,
						null, // inverseOwningAttribName
						0); // flags
			}
		}

		JDXUtil.closeResultSet(keyInfo);
	}

	public void doDefaultSettings() throws Exception {

		// Collection classes are left out of the defaulting.
		if (this instanceof CollectionClassInfo || this instanceof JoinCollectionClassInfo) {
			// nothing to do for collection classes

			return;
		}

		// pick up any complex attributes with default setting (which is EMBEDDED)
		// and add them in embeddedComplexAttribs hashtable

		ComplexAttribInfo complexAttribInfo;
		Enumeration<ComplexAttribInfo> e;

		for (e = complexAttribs.elements(); e.hasMoreElements();) {
			complexAttribInfo = e.nextElement();

			// Attributes already configured by setComplex are left alone.
			if (complexAttribInfo.explicitSettingDone()) {
				continue;
			} else {

				int attribContainment = complexAttribInfo.getAttribContainment();

				// An unconfigured attribute is accepted only with containment 0 and is filed as
				// embedded; any other containment without a RELATIONSHIP aborts setup.
				if (attribContainment == 0) {
					addEmbeddedComplexAttribInfo(complexAttribInfo);
				} else {
					throw new Exception("In doDefaultSettings for class " + className + ", no RELATIONSHIP defined for a non-embedded complex attribute "
									+ complexAttribInfo.getName());
				}
			}
		}
	}

	/**
	 * Writes the class, its attributes, keys, subclasses, statements and named queries to the log.
	 */
	public void Dump() {

		JXUtilities.log("\n**Dumping Class Name=" + className);

		Enumeration<AttribInfo> e;
		AttribInfo attribInfo;

		Enumeration<ImplicitAttribInfo> ie;
		ImplicitAttribInfo implicitAttribInfo;

		Enumeration<OCCAttribInfo> oe;
		OCCAttribInfo occAttribInfo;
		Enumeration<ComplexAttribInfo> ce;
		ComplexAttribInfo complexAttributeInfo;

		JXUtilities.log("**dumping attributes**");
		for (e = attribs_.elements(); e.hasMoreElements();) {
			attribInfo = e.nextElement();
			attribInfo.Dump(dbType);
		}

		// dump keys info
		JXUtilities.log("**dumping keys**");

		String keyName;

		Enumeration<String> keys = referenceKeys.keys();
		while (keys.hasMoreElements()) {
			keyName = (String) keys.nextElement();

			JXUtilities.log("Reference key " + keyName + " has been defined");
			// Logs each key's source attributes through their own Dump.
			AttribInfo[] sourceAttribs = referenceKeys.get(keyName).getSourceAttribs();

			for (int i = 0; i < sourceAttribs.length; i++) {
				sourceAttribs[i].Dump(dbType);
			}
		}

		// dump subclass info
		JXUtilities.log("**dumping subclass names**");
		Enumeration<ClassInfo> subclassEnum = subclasses.elements();
		ClassInfo subclassInfo;

		while (subclassEnum.hasMoreElements()) {
			subclassInfo = (ClassInfo) subclassEnum.nextElement();
			JXUtilities.log("  Subclass Name=" + subclassInfo.getName());
		}

		if (subclassNames != null) {
			JXUtilities.log("  All mapped subclasses (direct and indirect): ");
			for (int i = 0; i < subclassNames.length; i++) {
				JXUtilities.log(subclassNames[i] + " ");
			}
			JXUtilities.log(null);
		}

		JXUtilities.log("**dumping implicit attributes**");
		ie = (Enumeration<ImplicitAttribInfo>) implicitAttribs_.elements();

		while (ie.hasMoreElements()) {
			implicitAttribInfo = (ImplicitAttribInfo) ie.nextElement();
			implicitAttribInfo.Dump(dbType);
		}

		JXUtilities.log("**dumping OCC attributes**");
		oe = (Enumeration<OCCAttribInfo>) occAttribs.elements();

		while (oe.hasMoreElements()) {
			occAttribInfo = (OCCAttribInfo) oe.nextElement();
			occAttribInfo.Dump(dbType);
		}

		JXUtilities.log("**dumping complex attributes**");
		ce = (Enumeration<ComplexAttribInfo>) complexAttribs.elements();

		while (ce.hasMoreElements()) {
			complexAttributeInfo = (ComplexAttribInfo) ce.nextElement();
			complexAttributeInfo.Dump(dbType);
		}

		JXUtilities.log("**dumping SQL statements**");

		if (parameterizedInsertStatement != null) {
			JXUtilities.log("Parameterized Insert Statement: " + parameterizedInsertStatement);
		}
		if (parameterizedInsertStatementWithRDBMSPK != null) {
			JXUtilities.log("Parameterized Insert Statement with RDBMS Generated PK column: " + parameterizedInsertStatementWithRDBMSPK);
		}
		if (parameterizedUpdateStatement != null) {
			JXUtilities.log("Parameterized Update Statement: " + parameterizedUpdateStatement);
		}
		if (parameterizedShallowUpdateStatement != null) {
			JXUtilities.log("Parameterized Shallow Update Statement: " + parameterizedShallowUpdateStatement);
		}
		if (parameterizedDeleteStatement != null) {
			JXUtilities.log("Parameterized Delete Statement: " + parameterizedDeleteStatement);
		}
		if (baseSelectStatement != null) {
			JXUtilities.log("Base Select Statement: " + baseSelectStatement);
		}
		if (parameterizedBaseSelectStatement != null) {
			JXUtilities.log("Parameterized base Select Statement: " + parameterizedBaseSelectStatement);
		}

		Enumeration<String> queryKeysEnum, queryPredicatesEnum;
		// Keys and predicates are read in step from the same Hashtable, pairing each query name
		// with its predicate.
		if ((queryKeysEnum = getNamedQueryKeys()).hasMoreElements()) {
			JXUtilities.log("**dumping Named Queries**");
			for (queryPredicatesEnum = getNamedQueryPredicates(); queryPredicatesEnum.hasMoreElements();) {
				JXUtilities.log("QUERY_NAME " + queryKeysEnum.nextElement() + " PREDICATE " + JXUtilities.getQuotedString(queryPredicatesEnum.nextElement()));
			}
		}
	}
}
