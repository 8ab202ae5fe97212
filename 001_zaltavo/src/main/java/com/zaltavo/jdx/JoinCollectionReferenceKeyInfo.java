/*
 * Builds the key that links a join collection class to its element view class. The constructor
 * finds the view class's reference key by name and pairs its attributes, index by index, with the
 * owner's join key attributes. It then renders those pairs as an SQL equality condition and moves
 * the ORDER BY setup onto the view class. Every field is filled once in the constructor, and the
 * getters only hand those values back.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

// Reference key of a join collection. Holds the join key attributes of the
// collection class, the reference key attributes of the element view class
// and the JDBC join clause built from their columns.

public class JoinCollectionReferenceKeyInfo extends CollectionReferenceKeyInfo {
    String joinClause = null;
    String joinReferenceKeyName = null;
    AttribInfo[] joinKeySourceAttribs = null;
    AttribInfo[] refKeyAttribs = null;

    public JoinCollectionReferenceKeyInfo(ClassInfo ownerClassInfo,
	    String name, String[] sourceAttribNames, String[] joinAttribNames,
	    String dbJoinReferenceKeyName, ClassInfo elementViewClassInfo,
	    String[] orderByAttribNames, boolean orderByDesc) throws Exception {
	super(ownerClassInfo, name, sourceAttribNames);

	// The ORDER BY string is computed against the view class and read here, before
	// setupOrderByString(null) runs below, so the view class receives it first.
	super.setupOrderByInfo(elementViewClassInfo, name, orderByAttribNames,
		orderByDesc);

	// The ORDER BY clause goes to the element view class
	elementViewClassInfo.setOrderbyClause(this.getOrderByString());

	super.setupOrderByString(null);

	// Construct the JDBC JOIN clause
	String contextDescription = " for JOIN_COLLECTION_CLASS "
		+ getClassInfo().getName() + ", Join Class "
		+ ((CollectionClassInfo) ownerClassInfo).getElementClassInfo().getName();

	ReferenceKeyInfo refKeyInfo = elementViewClassInfo
		.getReferenceKeyInfo(dbJoinReferenceKeyName);

	if (refKeyInfo == null) {
	    throw new Exception("JOIN_REFERENCE_KEY " + dbJoinReferenceKeyName
		    + " not found " + contextDescription);
	}

	joinReferenceKeyName = dbJoinReferenceKeyName;

	refKeyAttribs = refKeyInfo.getSourceAttribs();

	// A null result from getSourceAttribs is treated as a join attribute name that the owner class
	// does not define.
	joinKeySourceAttribs = ownerClassInfo.getSourceAttribs(joinAttribNames);

	if (joinKeySourceAttribs == null) {
	    throw new JDXException("A Join Attribute ("
		    + JXUtilities.concatStrings(joinAttribNames, " ")
		    + ") not found " + contextDescription);
	}

	// The clause pairs attributes by position, so the counts must match; two join attributes
	// against one reference key attribute would otherwise overrun refKeyAttribs.
	if (refKeyAttribs.length != joinKeySourceAttribs.length) {
	    throw new JDXException("Number of attributes in"
		    + " JOIN_REFERENCE_KEY " + dbJoinReferenceKeyName + "("
		    + refKeyAttribs.length + ") is not the same as "
		    + "those specified in JOIN_KEY("
		    + joinKeySourceAttribs.length + ")"
		    + contextDescription);
	}

	StringBuffer joinClauseBuffer = new StringBuffer();

	String collectionTableName = ownerClassInfo.getTableInfo().getName();
	String elementTableName = elementViewClassInfo.getTableInfo().getName();
	AttribInfo refAtt;
	// E.g. collection table C with join columns X, Y and element table E with reference columns P,
	// Q gives (C.X=E.P) AND (C.Y=E.Q), which JoinCollectionClassInfo appends after WHERE.
	for (int i = 0; i < joinKeySourceAttribs.length; i++) {

	    if (i > 0) {
		joinClauseBuffer.append(" AND ");
	    }

	    refAtt = joinKeySourceAttribs[i];
	    joinClauseBuffer.append("(");
	    joinClauseBuffer.append(collectionTableName + "."
		    + refAtt.getColumnName() + "=");

	    joinClauseBuffer.append(elementTableName + "."
		    + refKeyAttribs[i].getColumnName());

	    joinClauseBuffer.append(")");
	}
	joinClause = new String(joinClauseBuffer);
    }

    public String getjoinReferenceKeyName() {
	return joinReferenceKeyName;
    }

    public String getJoinClause() {
	return joinClause;
    }

    public AttribInfo[] getJoinKeySourceAttribsInfo() {
	return joinKeySourceAttribs;
    }

    /* Mapped names of the join key attributes, separated by spaces */
    public String getJoinKeySourceAttribNames() {
	// An empty join key yields the empty string, and no separator is added before the first name.
	String name = "";
	for (int i = 0; i < joinKeySourceAttribs.length; i++) {
	    if (i > 0) {
		name += " ";
	    }
	    name += joinKeySourceAttribs[i].getMappedName();
	}
	return name;
    }

    public AttribInfo[] getRefKeyAttribsInfo() {
	return refKeyAttribs;
    }

} // JoinCollectionReferenceKeyInfo
