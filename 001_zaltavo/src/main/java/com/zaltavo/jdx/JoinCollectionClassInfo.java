package com.zaltavo.jdx;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A collection class whose elements are read through a virtual view class registered in
 * databaseInfo.
 */
public class JoinCollectionClassInfo extends CollectionClassInfo {
    // The elements of a join collection are retrieved through a virtual
    // element view class whose SELECT statement joins the table of the
    // original element class with the table of this collection class.

    private JoinCollectionReferenceKeyInfo joinReferenceKeyInfo = null;

    private static String viewPrefix = "JDXVIEW_";

    private ClassInfo elementViewClassInfo = null;
    private String originalElementClassName = null;

    private String elementViewClassName = null;

    private String[] sourceAttribNames = null;
    private AttribInfo[] elementViewKeyAttribs = null;

    public JoinCollectionClassInfo(DatabaseInfo databaseInfo,
	    String className, int classType, String originalElementClassName,
	    int mode, TableInfo collectionTableInfo, String elementClassName,
	    TableInfo elementTableInfo) throws ClassNotFoundException,
	    Exception, IllegalAccessException, InstantiationException {
	super(databaseInfo, className, classType, elementClassName, mode,
		elementTableInfo);

	// Copy the attributes of the element class as implicit attributes
	// of this class

	ClassInfo elemClassInfo = databaseInfo.getClassInfo(elementClassName);

	// The tables are replaced first, so the element class's attributes, copied as implicit
	// attributes with their column names, are the only attributes this class has.
	setAttribsHashTable(new Hashtable());
	setImplictAttribsHashTable(new Hashtable());

	for (Enumeration e = elemClassInfo.getAttribs(); e.hasMoreElements();) {
	    AttribInfo att = (AttribInfo) e.nextElement();

	    String columnName = att.getColumnName();

	    ImplicitAttribInfo aAtt = createImplicitAttribInfo(att.getName(),
		    att.getTypeName());
	    aAtt.setColumnName(columnName);

	}

	// Virtual element view class cloned from the original element class

	ClassInfo srcClassInfo = databaseInfo.getClassInfo(originalElementClassName);

	this.originalElementClassName = originalElementClassName;

	elementViewClassInfo = srcClassInfo.getClone();

	// For example, class "Pair" with original element class "Item" gives the view class name
	// "JDXVIEW_Pair_Item".
	elementViewClassName = viewPrefix + getName() + "_"
		+ originalElementClassName;

	elementViewClassInfo.setClassName(elementViewClassName);
	elementViewClassInfo.setVirtual(true);

	copyImplicitAttribs(srcClassInfo, elementViewClassInfo);

	databaseInfo.addClassInfo(elementViewClassName, elementViewClassInfo);
    }// Constructor

    public ClassInfo getElementViewClassInfo() {
	return elementViewClassInfo;
    }

    public String getElementViewClassName() {
	return elementViewClassName;
    }

    public AttribInfo[] getElementViewClassCollectionKeyAttribs() {
	return elementViewKeyAttribs;
    }

    public JoinCollectionReferenceKeyInfo getJoinCollectionReferenceKeyInfo() {
	return joinReferenceKeyInfo;
    }

    public String getOriginalElementClassName() {
	return originalElementClassName;
    }

    private static void copyImplicitAttribs(ClassInfo srcClassInfo,
	    ClassInfo destClassInfo) {
	// A new table is assigned first, so the destination keeps none of its earlier implicit
	// attributes.
	destClassInfo.implicitAttribs_ = new Hashtable();

	for (Enumeration e = srcClassInfo.getImplicitAttribs(); e
		.hasMoreElements();) {
	    destClassInfo.addImplicitAttribInfo((ImplicitAttribInfo) e
		    .nextElement());
	}
    }

    public JoinCollectionClassInfo(String className) throws Exception {
	super(className);
    }

    /**
     * This must run before finalSetupElementViewClass, which reads sourceAttribNames and
     * joinReferenceKeyInfo. Every source attribute must exist on this class, or a JDXException is
     * thrown.
     */
    public void setJoinCollectionReferenceKeyInfo(String name,
	    String[] sourceAttribNames, String[] joinAttribNames,
	    String dbJoinReferenceKeyName, String[] orderByAttribNames,
	    boolean orderByDesc) throws Exception {
	// Set default info in base class element
	super.setCollectionReferenceKeyInfo(name, sourceAttribNames, null,
		false);

	this.sourceAttribNames = sourceAttribNames;

	// Add the source attributes as implicit attributes of the view class
	for (int i = 0; i < this.sourceAttribNames.length; i++) {
	    String aName = this.sourceAttribNames[i];
	    AttribInfo att = getRegularOrImplicitAttribInfo(aName);
	    if (att == null) {
		throw new JDXException("The source attribute " + aName
			+ " not defined in the join class "
			+ this.getName());
	    }
	    // The view class receives each source attribute with the same type and column name, so the
	    // SELECT can later refer to it.
	    ImplicitAttribInfo aAtt = elementViewClassInfo
		    .createImplicitAttribInfo(aName, att.getTypeName());
	    aAtt.setColumnName(att.getColumnName());
	}

	joinReferenceKeyInfo = new JoinCollectionReferenceKeyInfo(this, name,
		sourceAttribNames, joinAttribNames, dbJoinReferenceKeyName,
		elementViewClassInfo, orderByAttribNames, orderByDesc);

    } // setJoinCollectionReferenceKeyInfo

    @Override
    public void finalSetup() throws Exception {
	super.finalSetup();
	finalSetupElementViewClass();

    }

    /**
     * Rewrites the view class's SELECT so that source columns come from this class's table. It
     * then appends the join and widens the primary key.
     */
    public void finalSetupElementViewClass() throws Exception {
	elementViewClassInfo.setBaseSelectStatement(true, false, true);

	StringBuffer sBuff = new StringBuffer(elementViewClassInfo
		.getBaseSelectStatement());

	for (int i = 0; i < sourceAttribNames.length; i++) {
	    String aName = sourceAttribNames[i];

	    // The view class attribute takes the column info of this class's
	    // attribute
	    ColumnInfo column = getRegularOrImplicitAttribInfo(aName)
		    .getColumnInfo();
	    // The column info is moved onto the view attribute before the key attributes are fetched
	    // below, so those attributes carry this table's columns.
	    elementViewClassInfo.getRegularOrImplicitAttribInfo(aName)
		    .setColumnInfo(column);
	    String colName = column.getName();

	    // Replace the view table's column reference in the SELECT
	    // statement with this table's column reference
	    String earlyRef = elementViewClassInfo.getTableName() + "."
		    + colName;
	    String refToReplace = getTableName() + "." + colName;

	    String select = sBuff.toString();
	    int index = select.indexOf(earlyRef);
	    if (index == -1) { // Try case-insensitively
		index = select.toUpperCase().indexOf(earlyRef.toUpperCase());
	    }

	    if (index == -1) {
		throw new JDXException("The column " + earlyRef
			+ " not found in the SELECT statement of the "
			+ "elementViewClass " + elementViewClassInfo.getName()
			+ " corresponding to the JOIN_COLLECTION_CLASS "
			+ this.getName());
	    }

	    sBuff.replace(index, (index + earlyRef.length()), refToReplace);

	} // for i

	elementViewKeyAttribs = elementViewClassInfo
		.getSourceAttribs(this.sourceAttribNames);

	// ---------------------------------------------------------
	// The join clause must now be constructed and appended.

	// Append the table name to the partial query
	sBuff.append(", " + getTableName());
	sBuff.append(" WHERE " + joinReferenceKeyInfo.getJoinClause());

	elementViewClassInfo.setBaseSelectStatement(sBuff.toString());

	// ---------------------------------------------------------
	// The primary key of the view class is the source attributes
	// followed by its original primary key attributes.
	String[] sourceKeys = elementViewClassInfo.getPrimaryKeySourceAttribs();

	// For example, source attributes {owner} and original keys {id} give {owner, id}.
	String[] newKeys = new String[sourceAttribNames.length
		+ sourceKeys.length];

	for (int i = 0; i < sourceAttribNames.length; i++) {
	    newKeys[i] = sourceAttribNames[i];
	}

	for (int i = 0; i < sourceKeys.length; i++) {
	    newKeys[i + sourceAttribNames.length] = sourceKeys[i];
	}

	elementViewClassInfo.setPrimaryKeyInfo(newKeys);

    } // finalSetupElementViewClass

} // JoinCollectionClassInfo
