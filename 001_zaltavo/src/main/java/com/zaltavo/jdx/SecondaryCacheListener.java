package com.zaltavo.jdx;

// Provides secondary cache-related callbacks. 
// An implementation of this interface provides such callbacks and is passed as an argument to the getCache method of the class SecondaryCacheFactory
public interface SecondaryCacheListener
{
	/**
	 * Insert and update callbacks get both the key and the object. Delete gets only the key.
	 */
	Object entryInserted(Object primaryKey, Object jdxObject);
	Object entryUpdated(Object primaryKey, Object jdxObject);
	Object entryDeleted(Object primaryKey);
}
