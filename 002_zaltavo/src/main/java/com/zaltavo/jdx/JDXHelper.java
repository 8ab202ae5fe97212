package com.zaltavo.jdx;

import com.zaltavo.jx.JXResource;

import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;

/** This class implements some helper methods around the main JDX interface.
 * Each method checks out a JX resource, gets its JDX handle, executes the
 * corresponding JDX method and then releases the JX resource again, also
 * when the JDX method fails.
 */

public class JDXHelper {
	/**
	 * Source of JX resources. Every instance method checks one out per call and checks it back in
	 * before returning.
	 */
	JDXSetup setup;
	
	public JDXHelper(JDXSetup setup) {
		this.setup = setup;
	}

	/**
	 * Repeatedly closes the database connections of the JDX handle until none
	 * are left open, giving up after twice the initial number of attempts.
	 * Errors are printed and not rethrown.
	 */
	public static void closeExistingDBConnections(JDXSetup setup) {
		// resource stays null if checkout throws, and the finally block then passes null to
		// checkinJXResource.
		JXResource resource = null;

		// Every exception is caught and printed here, so callers never see a failure from this
		// method. This includes a null from getValue(3) failing the Integer unboxing and an
		// interrupted sleep.
		try {
			resource = setup.checkoutJXResource();
			JDXS jdx = resource.getJDXHandle();
			// value 3 holds the number of open database connections
			int count = (Integer) jdx.getValue(3);

			int rounds = 0;
			// The retry budget is twice the initial count. With 3 open connections, at most 6
			// close calls and 6 pauses of 100 ms (600 ms) are made before giving up. With 0 open
			// connections the loop body never runs.
			int max = 2 * count;
			
			while (count>0) {
				if (rounds>=max) break;
				jdx.closeDBConnection();
				count = (Integer) jdx.getValue(3);
				if (count > 0) {
					// Give some time for things to settle
					Thread.sleep(100);
					// rounds counts only closes that left connections open. A close that brings
					// the count to zero ends the loop without sleeping.
					rounds++; 
				}
			}
		} catch (Exception jdxEx) {
			jdxEx.printStackTrace();
		} finally {
			// This runs after an exception too, so the resource is returned whether or not the
			// connections were closed.
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Get list of objects from the database which satisfy a given criteria.
	 * 
	 * @param className
	 *            Name of persistent class to query.
	 * @param predicateStr
	 *            Condition to be applied for objects to be picked up from the
	 *            database.
	 * @param max
	 *            Maximum number of objects to be returned
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed as objects are instantiated.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return List of objects which satisfy the given criteria.
	 * @throws Exception
	 */
	public List getObjects(String className, String predicateStr, long max,
			boolean follow, List parameterObjects) throws Exception {
		// Option value 2 asks JDX to follow references and 1 not to. Every boolean follow overload
		// in this class uses the same mapping.
		long options = 2L; // follow references
		if (!follow)
			options = 1L; // do not follow references
		// The resource handling and the null check on className are done by the overload taking
		// long options.
		return getObjects(className, predicateStr, max, options, parameterObjects);
	}

	/**
	 * Get all objects of a given class which satisfy a given criteria,
	 * following object references.
	 * 
	 * @param className
	 *            Name of persistent class to query.
	 * @param predicateStr
	 *            Condition to be applied for objects to be picked up from the
	 *            database.
	 * @return List of objects which satisfy the given criteria.
	 * @throws Exception
	 */
	public List getObjects(String className, String predicateStr) throws Exception {
		// Passes -1 as the maximum and no parameter objects, with references followed.
		return getObjects(className, predicateStr, -1L, true, null);
	}

	/**
	 * Access the objects referenced by a given attribute of an object.
	 * 
	 * @param object
	 *            the object whose attribute is to be accessed
	 * @param attribName
	 *            name of the attribute
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed as objects are instantiated.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return List of objects returned by JDX
	 * @throws Exception
	 */
	public List access(Object object, String attribName, boolean follow,
			List parameterObjects) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		long options = 2L;
		if (!follow)
			options = 1L;

		// The catch blocks in this class only rethrow. The release of the resource is done by
		// finally, whether the JDX call returns or throws.
		try {
			// -1 is passed as the maximum, as in the two-argument getObjects.
			return jdx.access(object, attribName, -1L, options, parameterObjects);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Get list of objects from the database which satisfy a given criteria.
	 * 
	 * @param className
	 *            Name of persistent class to query. If null, no query is
	 *            performed and null is returned.
	 * @param predicateStr
	 *            Condition to be applied for objects to be picked up from the
	 *            database.
	 * @param options
	 *            Determines how the query criteria is to be interpreted, 
	 *            whether to follow references while instantiating objects etc.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return List of objects which satisfy the given criteria.
	 * @throws Exception
	 */
	public List getObjects(String className, String predicateStr, long max,
			long options, List parameterObjects) throws Exception {

		// The resource is checked out and returned even when className is null and no query runs.
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		List objList = null; // Return List of objects satisfying the given
								// criteria.

		try {

			// A null className skips the query, so the method returns null rather than a list.
			if (className != null)
				objList = jdx.query(className, predicateStr, max,
						options, parameterObjects);

		} catch (Exception jdxEx) {
			throw jdxEx;

		}

		finally {
			setup.checkinJXResource(resource);
		}

		return objList;
	}

	/**
	 * Executes a given named query on the database.
	 * 
	 * @param queryName
	 *            name of the query. If null, no query is executed and null
	 *            is returned.
	 * @param namedQueryParams
	 * 				List of parameters to be plugged in the named query (if any)
	 * @param max
	 *            Maximum number of objects to be returned
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed as objects are instantiated.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return List of objects which satisfy the given query.
	 * @throws Exception
	 */
	public List getObjectsByNamedQuery(String className, String queryName, List namedQueryParams,
			long max, boolean follow, List parameterObjects) throws Exception {

		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		long options = 2L;
		if (!follow)
			options = 1L;

		List objList = null; // Return List of objects returned by executing
								// named query.

		try {

			// Only queryName is checked for null. className is passed to JDX unchanged.
			if (queryName != null)
				objList = jdx.executeNamedQuery(queryName, className, 
						namedQueryParams, max, options, parameterObjects);

		} catch (Exception jdxEx) {
			throw jdxEx;

		}

		finally {
			setup.checkinJXResource(resource);
		}

		return objList;
	}

	/**
	 * Executes a given named query on the database without following
	 * object references.
	 * 
	 * @param queryName
	 *            name of the query. If null, no query is executed and null
	 *            is returned.
	 * @param namedQueryParams
	 * 				List of parameters to be plugged in the named query (if any)
	 * @return List of objects which satisfy the given query.
	 * @throws Exception
	 */
	public List getObjectsByNamedQuery(String className, String queryName, List namedQueryParams,
			long max) throws Exception {

		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		List objList = null; // Return List of objects returned by executing
								// named query.

		try {

			// This overload always passes option 1 (references not followed) and no parameter
			// objects.
			if (queryName != null)
				objList = jdx.executeNamedQuery(queryName, className, 
						namedQueryParams, max, 
						1L, null);

		} catch (Exception jdxEx) {
			throw jdxEx;

		}

		finally {
			setup.checkinJXResource(resource);
		}

		return objList;
	}

	/**
	 * Get an object from the database given its primary key value (as a string).
	 * 
	 * @param className
	 *            class name of persistent class
	 * @param objectKeyStr
	 *            A string specifying the primary key value.
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed as objects are instantiated.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return the object of type className with primary key as specified by objectKeyStr
	 *     
	 * @throws Exception
	 */
	public Object getObjectById(String className, String objectKeyStr,
			boolean follow, List parameterObjects) throws Exception {
		Object resultObject = null;
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		long options = 2L;
		if (!follow)
			options = 1L;

		try {
			// The id string is className, a semicolon and the key, e.g. "Dept" and "10" give
			// "Dept;10".
			resultObject = jdx.getObjectById(
					ObjectId.createObjectId(className + ";" + objectKeyStr),
					true, options, parameterObjects);
		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}

		return resultObject;
	}

	/**
	 * Execute aggregate function over some attributes of objects belonging to a
	 * class subject to an optional query criteria.
	 * 
	 * @param className
	 *            name of the class to do a query over. If null, nothing is
	 *            computed and null is returned.
	 * @param predicateStr
	 *            the query criteria
	 * @param function
	 *            the aggregate function to compute
	 * @param attribName
	 *            name of the attribute over which the aggregate function is to
	 *            be calculated and applied
	 * @param options
	 *            Determines how the query criteria is to be interpreted, 
	 *            whether to follow references while instantiating objects etc.
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return Results of aggregate computation e.g., an Integer.
	 * @throws Exception
	 */
	public Object getAggregate(String className, String predicateStr,
			int function, String attribName, long options, List parameterObjects)
			throws Exception {

		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		Object aggrValue = null; // Return value obtained by evaluating
									// aggregate function

		try {

			// A null className skips the aggregate and returns null.
			if (className != null)
				aggrValue = jdx.getAggregate(className, attribName,
						function, predicateStr, options, parameterObjects);

		} catch (Exception jdxEx) {
			throw jdxEx;

		}

		finally {
			setup.checkinJXResource(resource);
		}

		return aggrValue;
	}

	/**
	 * Execute a count of objects given a class name and an optional query
	 * criteria.
	 * 
	 * @param className
	 *            name of the class to do a query over
	 * @param predicateStr
	 *            the query criteria
	 * @param attribName
	 *            name of the attribute over which the count is computed
	 * @return Results of count
	 * @throws Exception
	 */
	public int getObjectCount(String className, String predicateStr,
			String attribName) throws Exception {
		// aggregate function 1 is the count
		return ((Integer) getAggregate(className, predicateStr,
				1, attribName, 0, null)).intValue();
	}

	/**
	 * Refresh a given object {@link JDXS#refresh(Object, long, List)}
	 * 
	 * @param object
	 *            Object whose state is to be refreshed. If null, nothing is
	 *            refreshed and null is returned.
	 * @param options
	 *            options for the refresh
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @return the object returned by JDX for the refresh
	 * @throws Exception
	 */
	public Object refresh(Object object, long options, List parameterObjects) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		Object returnedObject = null;

		try {

			// A null object is not passed to JDX, and null is returned instead.
			if (object != null) {
				returnedObject = jdx.refresh(object, options, parameterObjects);
			}
		} catch (Exception jdxEx) {
			throw jdxEx;

		}

		finally {
			setup.checkinJXResource(resource);
		}

		return returnedObject;
	}

	/**
	 * Insert a given java object in the database {@link JDXS#insert(Object, long, List)}
	 * 
	 * @param javaObject
	 *            Object to be inserted.
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed if needed.
	 * @throws Exception
	 */
	public void insert(Object javaObject, boolean follow) throws Exception {
		long options = 2L;
		if (!follow) {
			options = 1L;
		}
		insert(javaObject, options, null);
	}

	/**
	 * Insert a given java object in the database {@link JDXS#insert(Object, long, List)}
	 * 
	 * @param javaObject
	 *            Object to be inserted.
	 * @param options
	 *            options for the insert
	 * @param parameterObjects
	 *            values of query parameters, if any
	 * @throws Exception
	 */
	public void insert(Object javaObject, long options, List parameterObjects) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.insert(javaObject, options, parameterObjects);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Overloaded version of insert method without parameter objects
	 * - see the more general method above. {@link JDXS#insert(Object, long, List)}
	 * 
	 * @param javaObject
	 *            Object to be inserted.
	 * @throws Exception
	 */
	public void insert(Object javaObject, long options) throws Exception {
		insert(javaObject, options, null);
	}

	/**
	 * Update the database state of the input persistent object or array of objects {@link JDXS#update(Object, long, List)}
	 * 
	 * 
	 * @param object
	 *            An object which may be an array of persistent Java objects
	 *            whose state in the database is to be updated.
	 * @param options
	 *            options for the update
	 * @param parameterObjects
	 *            A List of objects which will be used to supply values of parameterized query parameters (if any)
	 * @throws Exception
	 */
	public void update(Object object, long options, List parameterObjects) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.update(object, options, parameterObjects);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Update the database state of the input persistent object or array of objects. This is
	 * shorthand for calling update(object, options, null)
	 * 
	 * @param object
	 *            An object which may be an array of persistent objects whose
	 *            state in the database is to be updated.
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed if needed.
	 * @throws Exception
	 */
	public void update(Object object, boolean follow) throws Exception {
		long options = 2L;
		if (!follow) {
			options = 1L;
		}
		update(object, options, null);
	}

	/**
	 * Update the database state of the input persistent object or array of objects. This is
	 * shorthand for calling update(javaObjects, options, null)
	 * 
	 * @param javaObjects
	 *            An object which may be an array of persistent objects whose
	 *            state in the database is to be updated.
	 * @param options
	 *            options for the update
	 * @throws Exception
	 */
	public void update(Object javaObjects, long options) throws Exception {
		update(javaObjects, options, null);
	}

	/**
	 * Update one or more object in the database based on a given criteria.
	 * {@link JDXS#update2(String, String, List, long)}
	 * 
	 * @param className
	 *            name of the persistent class whose objects are to be updated.
	 * @param predicateStr
	 *            the update criteria
	 * @param parameterObjects
	 *            A List of objects which will be used to supply values of parameterized query parameters (if any)
	 * @param options
	 *    	      options for the update
	 * @return the value returned by JDX for the update
	 * @throws Exception
	 */
	public long update2(String className, String predicateStr, List parameterObjects, long options)
			throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			return jdx.update2(className, predicateStr, parameterObjects, options);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Delete the database rows corresponding to a Java object or array of objects {@link JDXS#delete(Object, long, List)}
	 * 
	 * @param javaObjects
	 *            An object which may be an array of persistent objects whose
	 *            state in the database is to be deleted.
	 * @param follow
	 *            flag indicating whether following of object references should
	 *            be performed if needed.
	 * @throws Exception
	 */
	public void delete(Object javaObjects, boolean follow) throws Exception {
		long options = 2L;
		if (!follow) {
			options = 1L;
		}
		delete(javaObjects, options, null);
	}

	/**
	 * Delete the database rows corresponding to Java object(s) {@link JDXS#delete(Object, long, List)}
	 * 
	 * @param javaObjects
	 *            An object which may be an array of persistent objects whose
	 *            state in the database is to be deleted.
	 * @param options
	 *            options for the delete
	 * @param parameterObjects
	 *            A List of objects which will be used to supply values of query parameters (if any)
	 * @throws Exception
	 */
	public void delete(Object javaObjects, long options, List parameterObjects) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.delete(javaObjects, options, parameterObjects);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Delete one or more object from the database based on a given criteria.
	 * {@link JDXS#delete2(String, String, long)}
	 * 
	 * @param className
	 *            name of the persistent class whose objects are to be deleted.
	 * @param predicateStr
	 *            the delete criteria
	 * @param options
	 *            options for the delete
	 * @return the value returned by JDX for the delete
	 * @throws Exception
	 */
	public long delete2(String className, String predicateStr, long options)
			throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			return jdx.delete2(className, predicateStr, options);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Delete one or more object from the database based on a given criteria.
	 * This is shorthand for delete2(className, predicateStr, 0)
	 * {@link #delete2(String, String, long)}
	 * 
	 * @param className
	 *            name of the persistent class whose objects are to be deleted.
	 * @param predicateStr
	 *            the delete criteria
	 * @return the value returned by JDX for the delete
	 * @throws Exception
	 */
	public long delete2(String className, String predicateStr)
			throws Exception {
		return delete2(className, predicateStr, 0);
	}

	/**
	 * Get the next value for a given sequence
	 * 
	 * @param sequenceName
	 *            Name of the sequence
	 * @param increment
	 *            increment over which the next value for above sequence is to
	 *            be returned
	 * @return next value for the given sequence as a long.
	 * @throws Exception
	 */
	public synchronized long getNextSeq(String sequenceName, long increment) throws Exception {
		
		// synchronized holds this helper's lock for the whole call, so concurrent getNextSeq calls
		// on the same JDXHelper run one at a time. Calls through other JDXHelper instances are not
		// serialized by it.
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {

			return jdx.getNextSequence(sequenceName, increment);

		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Execute SQL query through JDX.
	 * 
	 * @param queryStr
	 *            normal SQL query
	 * @param max
	 *            Maximum number of rows to process
	 * @param options
	 *            options for the query
	 * @return List returned by JDX for the query
	 * @throws Exception
	 */
	public List SQLQuery(String queryStr, long max, long options)
			throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {

			return jdx.SQLQuery(queryStr, max, options);

		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Execute a SQL statement using the underlying connections managed by JDX.
	 * 
	 * @param statement
	 *            normal SQL statement
	 * @param options
	 *            options for the statement
	 * @return the value returned by JDX for the statement
	 * @throws Exception
	 */
	public long SQLStatement(String statement, long options) throws Exception {

		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			return jdx.SQLStatement(statement, options);

		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Evict an object from in-memory cache
	 * 
	 * @param obj
	 *            object to be evicted.
	 * @throws Exception
	 */
	public void evict(Object obj) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.evict(obj);

		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Evict objects from in-memory cache
	 * 
	 * @param objs
	 *            a collection of java objects to be evicted
	 * @throws Exception
	 */
	public void evict(Collection objs) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.evict(objs);

		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/**
	 * Evict all objects of a given persistent class
	 * 
	 * @param className
	 *            name of the class
	 * @throws Exception
	 */
	public void evictAll(String className) throws Exception {

		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			jdx.evictAll(className);
		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Evict all objects from in-memory cache
	 * 
	 * @throws Exception
	 */
	public void evictAll() throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();
		try {
			jdx.evictAll();
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Set logging to a given file. The file is created (or truncated) first.
	 * 
	 * @param logFileName
	 *            file to write messages to
	 * @throws Exception
	 */
	public void setJDXLogging(String logFileName) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			// Opening the stream creates the file or truncates it to zero length. It throws if the
			// path cannot be opened for writing, and then setValue(6, ...) is never reached and
			// this call leaves the logging setting as it was.
			FileOutputStream fos = new FileOutputStream(logFileName);
			fos.close();
			jdx.setValue(6, logFileName);
		} catch (Exception jdxEx) {
			throw jdxEx;

		} finally {
			setup.checkinJXResource(resource);
		}
	}

	/**
	 * Reset JDX logging
	 * 
	 * @throws Exception
	 */
	public void resetJDXLogging() throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();

		try {
			// Reset uses value key 7 with a null argument, not the key 6 used by setJDXLogging.
			jdx.setValue(7, null);
		} catch (Exception jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}

	/** Get cache hit ratio for the cache associated with a 
	 * region of objects.
	 * 
	 * @param regionName name of the cache region
	 * @return cache hit ratio as returned by JDX
	 */
	public Double  getCacheHitRatio(String regionName) throws Exception {
		JXResource resource = setup.checkoutJXResource();
		JDXS jdx = resource.getJDXHandle();
		// Only JDXException is named, but any other exception also propagates unchanged. The
		// finally block returns the resource in both cases.
		try {
			return jdx.getCacheHitRatio(regionName);
		} catch (JDXException jdxEx) {
			throw jdxEx;
		} finally {
			setup.checkinJXResource(resource);
		}

	}
	
}
