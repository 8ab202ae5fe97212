/*
 * Models a Protobuf collection by reusing ProtobufClassInfo for the element message class and
 * adding the collection name, type and containment on top. The constructor fetches the element's
 * existing ClassInfo from DatabaseInfo and shares its attribute tables, so attribute lookups on
 * the collection resolve against the element.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

public class ProtobufCollectionClassInfoNew extends ProtobufClassInfo {
	
	String	collectionName;
	int		collectionType;
	int		elementContainment;
	ClassInfo elementClassInfo;
		
	public ProtobufCollectionClassInfoNew(DatabaseInfo databaseInfo, String collectionName, int collectionType, String elementClassName, 
			int elementContainment, TableInfo tableInfo) 
	throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {

		// The parent is built for the element class, so the inherited builder and build handles
		// belong to the element message.
		super(databaseInfo, elementClassName, tableInfo);
	
		this.collectionName	= collectionName;
		setCollectionType(collectionType);
		setElementContainment(elementContainment);
		
		// The element's ClassInfo must already be registered; a null result fails inside
		// setElementClassInfo when its attribute tables are read.
		setElementClassInfo(databaseInfo.getClassInfo(elementClassName));
	}

	/**
	 * Replaces the element name that ProtobufClassInfo returns with the collection name.
	 */
	public String getName() {
		return collectionName;
	}

	public int getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(int collectionType) {
		this.collectionType = collectionType;
	}

	public int getElementContainment() {
		return elementContainment;
	}

	public void setElementContainment(int elementContainment) {
		this.elementContainment = elementContainment;
	}
	
	public ClassInfo getElementClassInfo() {
		return elementClassInfo;
	}

	// Only attributes of the element class matter in the context of the collection;
	// just share the references to its attribute tables.
	public void setElementClassInfo(ClassInfo ci) {
		elementClassInfo = ci;
		setAttribsHashTable(elementClassInfo.getAttribsHashTable());
		setImplictAttribsHashTable(elementClassInfo.getImplicitAttribsHashTable());
	}

	public void setCollectionReferenceKeyInfo(String refKeyName, String[] keyAttribNameList,
			String[] referencedKeyAttribNameList, boolean isPartialKey)
	throws Exception {
		super.AddReferenceKey(refKeyName, 
								new CollectionReferenceKeyInfo(this, refKeyName, keyAttribNameList,
										referencedKeyAttribNameList, isPartialKey));		
	}

	public void Dump() {
		JXUtilities.log("\nProtobuf Collection Class Name=" + collectionName + ", Collection Type=" + collectionType);
		JXUtilities.log("Element class details follow:");
		// The inherited dump prints the element class details announced above.
		super.Dump();
	}

}
