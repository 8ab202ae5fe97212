package com.zaltavo.jdx;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * An object attribute waiting for its referenced object or objects. Copies made for child classes
 * point back through parent.
 */
final class PendingRef implements Cloneable
{
	PendingRef
						parent				= null;/* if child, need parent instance */
	Object				referencingObject;			/* the class instance requiring reference
													 pending containing attributes */
	ComplexAttribInfo	attrib;						/* the attribute requiring reference pending */
	AttribInfo[]		sourceAttribs;				/* source attributes containing reference */
	ReferenceKeyInfo	refKey;						/* reference key of the attribute */
	ClassInfo			targetClass;				/* target class of the reference key */
	AttribInfo[]		targetAttribs;				/* mapped attributes of the target class */
	boolean				isCollection;				/* whether reference key points to a collection */
	boolean				processed;					/* consider it at least once during processing */
	boolean				done;						/* pending reference is totally resolved */
	boolean				skipped;
	boolean				joinedView;					/* The table name property is used in predicate */
													/* gen */
	boolean				useJoinView;				/* use the join view */
	String				tableName;					/* for join view processing, table name is needed */
	List				values;
	int					expectedCount;				/* expected number of values to fetch */
	int					fetchedCount;				/* actual number of values fetched */

	public
	PendingRef(Object ro, ComplexAttribInfo ai, boolean isUseJoinTable)
	{
		referencingObject	= ro;
		attrib				= ai;

		sourceAttribs		= attrib.getSourceAttribs();

		// Join collections take their key from the join-collection reference key. Other attributes
		// use the target key.
		if (attrib.joinCollection())
		{
			refKey			= attrib.getJoinCollectionReferenceKeyInfo();
		}
		else
		{
			refKey			= attrib.getTargetKey();
		}

		targetClass			= refKey.getClassInfo();
		targetAttribs		= refKey.getSourceAttribs();

		joinedView			= false;
		useJoinView			= false;
		tableName			= null;

		// For a join-collection key without isUseJoinTable, matching moves to the element view
		// class and its collection key attributes. tableName is recorded for predicate building.
		if(refKey instanceof JoinCollectionReferenceKeyInfo)
		{
			if(isUseJoinTable)
			{
				useJoinView	= true;
			}
			else
			{
				joinedView		= true;
				tableName		= targetClass.getTableName();
				targetAttribs	= ((JoinCollectionClassInfo)targetClass).getElementViewClassCollectionKeyAttribs();
				targetClass		= ((JoinCollectionClassInfo)targetClass).getElementViewClassInfo();
			}
		}

		isCollection	= attrib.isCollection();

		processed			= false;
		done				= false;
		skipped				= false;

		values			= new ArrayList();
		expectedCount	= 0;
		fetchedCount	= 0;
	}

	public final PendingRef
	copyForChild()
	throws CloneNotSupportedException
	{
		// clone is shallow, so the copy shares referencingObject, the attribute arrays and the
		// values list. Only parent and the state fields are reset.
		PendingRef pd	= (PendingRef)clone();
		pd.parent		= this;
		pd.processed	= false;
		pd.done			= false;
		pd.expectedCount= 0;
		pd.fetchedCount	= 0;

		return pd;
	}

	/**
	 * Marks this reference and all its ancestors done, so none of them is resolved again.
	 */
	public final void
	markDone()
	{
		PendingRef pd = this;

		while (true)
		{
			pd.done = true;

			if (pd.parent != null)
			{
				pd = pd.parent;

			}
			else
			{
				break;
			}
		}
	}

	public final String
	buildPredicate() throws Exception
	{

		return JDXRTUtil.getPredicate(tableName, referencingObject, sourceAttribs, targetAttribs);
				
	}

	/**
	 * True when every source value is null, and also when there are no source attributes.
	 */
	public final boolean
	allSourceNull() throws Exception
	{
		Object sourceValue;

		for (int i = 0; i < sourceAttribs.length; i++)
		{
			sourceValue = sourceAttribs[i].getValue(referencingObject);

			if (sourceValue != null)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks up the target in the class cache by the source key values. Collections and uncached
	 * classes return null and change nothing.
	 */
	public final Object
	fetchFromCache(boolean assignRef)
	throws Exception
	{
		if(isCollection)
		{
			return null;
		}

		if(!targetClass.cacheConfigured())
		{
			return null;
		}

		TreeMap s = new TreeMap();

		Object sourceValue;

		for (int i = 0; i < sourceAttribs.length; i++)
		{
			sourceValue = sourceAttribs[i].getValue(referencingObject);

			// The key maps each target attribute name to the source value at the same position, so
			// the two arrays must line up.
			s.put(targetAttribs[i].getName(), sourceValue);
		}

		ObjectId beId			= new ObjectId(targetClass.getName(), s);

		Object referencedObject	= targetClass.getFromCache(beId);

		// A cache hit finishes the reference even when assignRef is false, which leaves the
		// assignment to the caller.
		if(referencedObject != null)
		{
			// This pd is done
			done = true;
			if(assignRef) 
			{
				this.attrib.setValue(referencingObject, referencedObject);
			}
		}

		return referencedObject;
	}
}
