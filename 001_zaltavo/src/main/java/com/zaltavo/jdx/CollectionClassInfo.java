package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

/**
 * Captures the details of a collection class whose elements are described by an element class.
 *
 */
public class CollectionClassInfo extends ClassInfo
{
	String collectionName;

	int collectionType;
	int elementContainment;
	ClassInfo elementClassInfo;
	boolean emptyShell;

	/**
	 * Constructs an collection-specific instance of the ClassInfo class to represent a Java class name.
	 *
	 * @param databaseInfo    the DatabaseInfo instance specifying the owner database for this class.
	 * @param collectionName  the name of this class's collection class.
	 * @param collectionType  the type of this class's collection implementation: ARRAY, VECTOR, HASHTABLE, JAVACOLLECTION...
	 * @param className       the name of the class whose instances are stored in the collection.
	 * @param elementContainment the containment kind of the elements.
	 * @param tableInfo       the TableInfo instance specifying the table to which this collection is to be stored in the RDBMS.
	 * @exception ClassNotFoundException  generated if the class corresponding to className could not be located.
	 * @exception Exception               thrown in case of an exceptional condition occurring while inspecting the class details.
	 * @exception IllegalAccessException  generated if the class or initializer or no-argument constructor could not be accessed.  
	 * @exception InstantiationException  generated if the class object cannot be instantiated.
	 */
	public CollectionClassInfo (DatabaseInfo databaseInfo, String collectionName, int collectionType, String className, int elementContainment, 
				TableInfo tableInfo)
			throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException
	{
		// The superclass is built for the element class name. The collection's own name is kept
		// separately.
		super (databaseInfo, className, tableInfo);
		this.collectionName  = collectionName;
		setCollectionType (collectionType);
		setElementContainment (elementContainment);

		// The element ClassInfo must not be null, because setElementClassInfo dereferences it.
		setElementClassInfo (databaseInfo.getClassInfo (className));
		emptyShell = false;
	}
	
	/**
	 * Constructs a empty shell of collection-specific instance of the ClassInfo class.
	 *
	 * @param collectionName  the name of this class's collection class.
	 * @exception Exception               thrown in case of an exceptional condition occurring while constructing the instance.
	 */
	public CollectionClassInfo (String collectionName)
			throws Exception
	{
		// An empty shell has no element class or table, so elementClassInfo stays null and no
		// attribute tables are taken from an element.
		super ();
		this.collectionName  = collectionName;
		setCollectionType (COLLECTION_TYPE.VECTOR);
		setElementContainment (1);
		emptyShell = true;
	}

	/**
	 * Reports the collection name, not the element class name passed to the superclass.
	 */
	@Override
	public String getName () {return collectionName;}
	public int getCollectionType () {return collectionType;}
	public void setCollectionType (int collectionType) {this.collectionType = collectionType;}
	public int getElementContainment () {return elementContainment;}
	public void setElementContainment (int elementContainment) {this.elementContainment = elementContainment;}
	public ClassInfo getElementClassInfo () {return elementClassInfo;}
	public void setElementClassInfo (ClassInfo classInfo)
	{ 
		// classInfo must be non-null. Its attribute tables become this collection's, so attributes
		// resolve against the element class.
		this.elementClassInfo = classInfo; 
		
		// Share the attribute tables of the element class.
		setAttribsHashTable (elementClassInfo.getAttribsHashTable ());
		setImplictAttribsHashTable (elementClassInfo.getImplicitAttribsHashTable ());
	}

	/**
	 * Adds a named CollectionReferenceKeyInfo object to the list of reference keys for this class.
	 * @param keyName             the name by which the reference key is specified.
	 * @param sourceAttribsSpec   the names of the source attributes of the reference key.
	 * @param orderByAttribsSpec  the names of the attributes used to order the elements of the collection.
	 * @param orderByDesc         whether the ordering is descending.
	 * @exception Exception  thrown if the reference key cannot be set up.
	 */
	public void setCollectionReferenceKeyInfo (String keyName, String sourceAttribsSpec[], String orderByAttribsSpec[], boolean orderByDesc)
		throws Exception
	{
		// Order-by validation happens in the key's constructor, so a bad order-by name throws
		// before the key is added.
		super.AddReferenceKey (keyName, new CollectionReferenceKeyInfo (this, keyName, sourceAttribsSpec, orderByAttribsSpec, orderByDesc));
	}
	
	
	public boolean isEmptyShell () {return emptyShell;}

	/**
	 *Logs the CollectionClassInfo information in a readable form.
	 *Used for debug purposes.
	 */
	@Override
	public void Dump ()
	{
		// The collection type is logged as its numeric COLLECTION_TYPE code.
		JXUtilities.log ("\nCollection Class Name=" + collectionName + ", Collection Type=" + collectionType );
		JXUtilities.log ("Element class details follow:");
		super.Dump ();
	}
}
