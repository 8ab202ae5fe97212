package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

/**
 * This class stores java collection type information about an object-relational mapped class as well as values
 * indicating how its attributes are mapped to SQL.
 */

public class CollectionClassInfo extends ClassInfo {
	String collectionClassName; // can be user defined
	int collectionType;
	String elementClassName;
	int elementContainment;
	ClassInfo elementClassInfo;
	boolean emptyShell;

	// for reading Collection class information from Java Objects
	public CollectionClassInfo(DatabaseInfo dbInfo, String pCollectionClassName, int pCollectionType, String pElementClassName,
			int pElementContainment, TableInfo pTableInfo)
					throws java.lang.ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {
		// The seven-argument constructor does not call setup(). Only this one resolves the element
		// class info right away.
		this(dbInfo, pCollectionClassName, pCollectionType, pElementClassName, pElementContainment, pTableInfo, true);
		setup();
	}

	// for reading Collection class information from Java Objects
	public CollectionClassInfo(DatabaseInfo dbInfo, String pCollectionClassName, int pCollectionType, String pElementClassName,
			int pElementContainment, TableInfo pTableInfo, boolean noExistingSchemaInfo)
					throws java.lang.ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {
		super(dbInfo, pElementClassName, pTableInfo, noExistingSchemaInfo);
		collectionClassName = pCollectionClassName;
		setCollectionType(pCollectionType);
		setElementClassName(pElementClassName);
		setElementContainment(pElementContainment);
		emptyShell = false;
	}

	public void setup() {
		// The element class must already be registered in the database info. setElementClassInfo
		// dereferences the result, so a missing class throws NullPointerException.
		setElementClassInfo(getDatabaseInfo().getClassInfo(getElementClassName()));
	}

	// empty shell holding only the collection class name
	public CollectionClassInfo(String pCollectionClassName) throws Exception {
		// Here the superclass no-argument constructor runs. The element class name and element
		// class info stay null.
		collectionClassName = pCollectionClassName;
		setCollectionType(4);
		setElementContainment(1);
		emptyShell = true;
	}

	/**
	 * This returns the collection class name, not the element class name that was passed to the
	 * superclass.
	 */
	@Override
	public String getName() {
		return collectionClassName;
	}

	public int getCollectionType() {
		return collectionType;
	}

	public String getElementClassName() {
		return elementClassName;
	}

	public void setElementClassName(String pElementClassName) {
		elementClassName = pElementClassName;
	}

	public void setCollectionType(int pCollectionType) {
		collectionType = pCollectionType;
	}

	public int getElementContainment() {
		return elementContainment;
	}

	public void setElementContainment(int pElementContainment) {
		elementContainment = pElementContainment;
	}

	public ClassInfo getElementClassInfo() {
		return elementClassInfo;
	}

	/*
	 * At this point the element class info should already be set up. Just copy over its attribute hashtables.
	 */
	public void setElementClassInfo(ClassInfo classInfo) {
		elementClassInfo = classInfo;

		// copy over the attributes
		setAttribsHashTable(elementClassInfo.getAttribsHashTable());
		setImplictAttribsHashTable(elementClassInfo.getImplicitAttribsHashTable());
	}

	public void setCollectionReferenceKeyInfo(String name, String[] masters, String[] details, boolean isPrimary)
			throws Exception {
		super.AddReferenceKey(name, new CollectionReferenceKeyInfo(this, name, masters, details, isPrimary));
	}

	public boolean isEmptyShell() {
		return emptyShell;
	}

	@Override
	public void Dump() {
		JXUtilities.log("\nCollection Class Name=" + collectionClassName + ", Collection Type=" + collectionType);
		JXUtilities.log("Element class details follow:");
		super.Dump();
	}

}
