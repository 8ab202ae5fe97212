package com.zaltavo.jdx;

/**
 *  Captures the details of a collection class's reference key - a set of attributes that uniquely identify an instance's particular collection. 
 *  It can be used to relate a collection class with the associated instances of its analogous table.
 *  A CollectionReferenceKeyInfo instance consists of a key name and a list of attribute names from the source user object's class.
 *  The list of attributes beyond the corresponding attributes for a normal reference key include the attributes to
 *  specify the ordering of elements in the collection field. 
 *  
 *
 */
public class CollectionReferenceKeyInfo extends ReferenceKeyInfo
{

	/**
	 * A null value means the key has no ordering, and getOrderByString then returns null.
	 */
	AttribInfo[] orderByAttribs = null;
	String orderByString = null;
	boolean orderByDesc = false;
	
	/**
	 * Constructs a CollectionReferenceKeyInfo instance with ordering information.
	 */
	public CollectionReferenceKeyInfo (ClassInfo classInfo, String keyName, String sourceAttribNames [], String orderByNames[], boolean orderByDesc)
		throws Exception
	{
		super (classInfo, keyName, sourceAttribNames);
		setupOrderByInfo (classInfo,  keyName, orderByNames, orderByDesc);
	}
	
	/**
	 * Builds a key without ordering, so getOrderByString returns null unless setupOrderByString is
	 * called later.
	 */
	public CollectionReferenceKeyInfo (ClassInfo classInfo, String keyName, String sourceAttribNames [])
		throws Exception
	{
		super (classInfo, keyName, sourceAttribNames);
	}

	public void setupOrderByInfo (ClassInfo classInfo, String keyName, String[] orderByNames, boolean orderByDesc)
		throws Exception
	{
		// A null list silently means no ordering, while an empty list is rejected below.
		if (orderByNames == null) return;
		if (orderByNames.length > 0) {
			orderByAttribs = classInfo.getSourceAttribs (orderByNames);
			if (orderByAttribs == null) throw new Exception ("An orderBy attribute not found for the class " + classInfo.getName ());  
			// For example, attributes mapped to columns A and B give " ORDER BY A, B". The leading
			// space lets it be appended to a query.
			orderByString = " ORDER BY " + orderByAttribs[0].getColumnName();
			// This assumes getSourceAttribs returned one attribute for each name.
			for (int i =1; i < orderByNames.length; i++)
				orderByString += ", " + orderByAttribs[i].getColumnName();
			this.setOrderByDesc (orderByDesc);
		}
		else throw new Exception ("No orderBy attributes specified for the collection reference key " + keyName + " in the class " + classInfo.getName ());
	}
	
	
	public void setupOrderByString (String orderByStr)
	{
		// Replaces the whole clause, and getOrderByString still appends " DESC" when orderByDesc
		// is set.
		orderByString = orderByStr;
	}
	
	public void setOrderByDesc (boolean isDesc) {orderByDesc = isDesc; }

	public boolean getOrderByDesc () {return orderByDesc; }
	
	public AttribInfo[] getOrderByAttribs() {return orderByAttribs;}
	
	public String getOrderByString ()
	{
		if (orderByString == null) return null;
		String oString = orderByString + ((orderByDesc) ? " DESC" : "");
		return oString;
	}
}
