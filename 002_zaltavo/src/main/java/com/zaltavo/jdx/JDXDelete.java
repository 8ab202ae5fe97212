/*
 * Deletes mapped objects from the database, either by walking an object graph or by class name and
 * predicate. delete() recurses through arrays, lists and followed by-value relationships, records
 * each object in visited so that shared or cyclic references are deleted once, and then binds
 * primary key and OCC values into a per-class DELETE statement cached on the ConnectionContext.
 * delete2() either runs one set-based DELETE for standalone classes or queries the matching
 * objects and passes each one to delete(). setupPlan supplies the flags and plan data that both
 * paths read.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class JDXDelete {
    ConnectionContext connContext;
    Connection        connection;
    DatabaseInfo      databaseInfo;

    // Hashtable collection of objects on which delete() has been called.
    // Key = Object, element = visitMark.
    Hashtable<Object, Integer> visited;

    JDXPlan      plan;
    /**
     * Bit flags from setupPlan; delete() tests QFLAG_JOIN_OBJECTS_ONLY and DFLAG_POSITIONED, and
     * delete2 also derives the query flags from them.
     */
    long         flags = 0;
    List         planData = null;
    /**
     * Shared with the JDXQuery built in delete2 through setJoinObjectsCollections, so that in
     * join-objects-only mode delete() can read the join objects that query collected.
     */
    Hashtable    joinObjectsCollections = null;
    
    /**
     * Value stored for every visited object; only the presence of a key matters to the check in
     * delete().
     */
    Integer visitMark = 1;
    
    int debugLevel;

    public JDXDelete(ConnectionContext connContext, int debugLevel) {
        this.connContext = connContext;
        this.connection  = connContext.connection;
        this.databaseInfo = connContext.databaseInfo;

        visited = new Hashtable<Object, Integer>();

        plan = new JDXPlan(databaseInfo, debugLevel);

        joinObjectsCollections = new Hashtable();
        
        this.debugLevel = debugLevel;
    }
    
    public void setupPlan(long flags, List planData) throws Exception {
        this.flags   = flags;
        this.planData = planData;
        plan.setupPlan(this.flags, planData);
    }

    /**
     *  Delete an object from the database
     */
    public void delete(Object obj) throws SQLException, Exception {
        // Check for null and prevent possible infinite recursion
        if (obj == null)
            return;
        // Skip objects that have already been visited
        if (visited.get(obj) != null)
            return;
        // The object is marked before any recursion, so a cycle that leads back to it returns at
        // the visited check. Nothing in this class removes entries, so an object is deleted at
        // most once for the life of this instance.
        visited.put(obj, this.visitMark);

        // Sanity checks for an object
        Class c = obj.getClass();
        // Arrays and lists are only containers: each element is deleted in turn, and the container
        // itself maps to no row.
        if (c.isArray()) {
            if (JXUtilities.isPrimitivePrime(c.getComponentType())) {
                // This is an array of primitive values
                throw new JDXException("Can't delete an array of primitive values");
            }
            int size = Array.getLength(obj);
            for (int i = 0; i < size; i++)
                delete(Array.get(obj, i));
            return;
        }
        else if (obj instanceof List) {
            List list = (List)obj;
            for (int i = 0; i < list.size(); i++)
                delete(list.get(i));
            return;
        }

        // Get the class name 
        String className;
        // Virtual class instances report their mapped name themselves; every other object uses its
        // Java class name.
        if (obj instanceof JDXVirtualClassImpl)
            className = ((JDXVirtualClassImpl)obj).getName();
        else
            className = obj.getClass().getName(); 

		String classAlias = className;

		// Use mappedName to search for ClassInfo
		String mappedName = plan.getMappedName(classAlias);

        // ClassInfo is keyed by the name the plan maps to, not by the raw class name.
        ClassInfo classInfo = databaseInfo.getClassInfo(mappedName);
        if (classInfo == null)
            throw new JDXException("Non-initialized class for JDX:" + mappedName + ".  Please add this class in the OR-Mapping specification.");
            
		if (classInfo.getCacheMode() == JDXCache.CACHEMODE_READONLY) {
			throw new JDXException("Can't delete objects for the class " + mappedName + " because it has a READONLY cache configured.");
		}	
		
        if (debugLevel <= 1)
            JXUtilities.debugMessage(1, debugLevel, "in JDXDelete, className = " + mappedName +
                          " tableName = " + classInfo.getTableName());

		// Call preDelete method if configured
		Method preDeleteMethod = classInfo.getPreDeleteMethod();
		if (preDeleteMethod != null) {  
			try {
				// The hook runs before any child or row is deleted, so a failure here aborts the
				// delete before any SQL is issued.
				preDeleteMethod.invoke(obj, (Object[])null);
			} catch (Exception ex) {
				throw new JDXException("Error from the method " + preDeleteMethod.getName() + " for class " + mappedName + ": " + ex.toString());
			}
		}

		if (classInfo instanceof ProtobufHandler) {
			// From here on, attribute reads and key binding use the builder in place of the
			// instance.
			obj = ((ProtobufHandler)classInfo).getBuilderFromInstance(obj);
		}
		
        // See if any of the by-value relationship attribs should also be deleted
        for (Enumeration e1 = classInfo.getByValueReferencedComplexAttribs();
             e1.hasMoreElements();) {
            ComplexAttribInfo compAttribInfo = (ComplexAttribInfo)e1.nextElement();
            // Inverse-target relationships are skipped, so only the owning side cascades.
            if (compAttribInfo.isInverseTarget())
                continue;
            Object attribValue = null;
            // In join-objects-only mode, the related value comes from the hashtable the query
            // filled, keyed by this object, and not from the getter.
            if (compAttribInfo.joinCollection() && ((flags & JDXS.QFLAG_JOIN_OBJECTS_ONLY) != 0)) {
                Hashtable joinObjectsHashtable = JDXQuery.getJoinObjectsHashtable(joinObjectsCollections, mappedName, compAttribInfo, false);
                if (joinObjectsHashtable != null)
                    attribValue = joinObjectsHashtable.get(obj);
            } else
                attribValue = compAttribInfo.getValue(obj);
            if (attribValue == null)
                continue; 
            if (!this.plan.follow(mappedName, compAttribInfo.getName()))
                continue;
            if (compAttribInfo.joinCollection()) {
                if ((flags & JDXS.QFLAG_JOIN_OBJECTS_ONLY) == 0) {
                    attribValue = compAttribInfo.getJoinObjects(obj);
                }
            }
            else {
				// Iterators and Java collections are turned into arrays, so the recursive delete()
				// below handles them through its array branch. Children are deleted before this
				// object's own row.
				compAttribInfo.updateImplicitTargetAttribs(obj);
                if (compAttribInfo.getterImplementsIterator())
                    attribValue = JXUtilities.iteratorToArray((Iterator)attribValue);
                else if (compAttribInfo.isJavaCollection()) { 
                    attribValue = compAttribInfo.getArrayFromCollection(attribValue);
                }
            }
            delete(attribValue);
        }

		boolean isCursorOperation = ((flags & JDXS.DFLAG_POSITIONED) != 0);
		
        String paramStmntSql = classInfo.getParamterizedDeleteStatement();
        // Prepared DELETE statement not found
        if (paramStmntSql == null) {
            throw new JDXException("Prepared DELETE statement not found for class " + mappedName);
        }
        boolean isVolatileStmnt = false;
        // A qualifying predicate makes the SQL differ from the cached text, so a fresh statement
        // is prepared and marked volatile to be closed after use.
        String qualifyingPredicate = plan.getQualifyingPredicate(mappedName);
		
		PreparedStatement stmnt = null;
		if (qualifyingPredicate != null) {
			paramStmntSql += " AND (" + JDXRTUtil.translatePredicate(classInfo, qualifyingPredicate) + ")";
			isVolatileStmnt = true;
			stmnt = connection.prepareStatement(paramStmntSql);
		} 
        
		if (debugLevel <= 3)
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + connContext.connectionId + ": " + paramStmntSql);
		int startColIndex = 1;
		
		if (isCursorOperation) {
			String cursorName = connContext.getCursorName(mappedName);
			if (cursorName == null)
				throw new Exception(mappedName + ": positioned delete not possible because no cursor name saved!");
			// This keeps the text up to the space before "WHERE" and swaps in a cursor clause,
			// e.g. "DELETE FROM T WHERE ID=?" with cursor C1 becomes "DELETE FROM T WHERE CURRENT
			// OF C1".
			String positionedSql = paramStmntSql.substring(0, paramStmntSql.indexOf("WHERE") - 1);
			positionedSql += " WHERE CURRENT OF " + cursorName;
			if (stmnt != null)
				stmnt.close();
			stmnt = connection.prepareStatement(positionedSql);	
			isVolatileStmnt = true;
		}
		else if (stmnt == null && (stmnt = connContext.deleteStatements.get(mappedName)) == null) {
			JXUtilities.debugMessage(1, debugLevel, "in JDXDelete, preparing a delete statement for the class " + mappedName);
			// Create statement
			stmnt = connection.prepareStatement(paramStmntSql);
			connContext.deleteStatements.put(mappedName, stmnt);
		}

		// A positioned delete takes no parameters
		if (!isCursorOperation) {
			// Set the paramterized attribute values
			// Set up the primary key values
			AttribInfo[] pkAttribs = classInfo.getPrimaryKeyAttribs();  
			// Parameters are bound in a fixed order: primary keys first, then the old OCC values.
			// With two key attributes and one OCC attribute they take indexes 1, 2 and 3.
			for (int i=0; i < pkAttribs.length; i++) {
				pkAttribs[i].setSQLValue(stmnt, startColIndex, obj, debugLevel);  
				startColIndex++;
			}
			// Set up the OCC attribute values
			for (Enumeration e = classInfo.getOCCAttribs(); e.hasMoreElements();) {
				OCCAttribInfo occAttribInfo = (OCCAttribInfo)e.nextElement();
				occAttribInfo.setSQLOldValue(stmnt, startColIndex, obj, debugLevel);  
				startColIndex++;
			}
		}
        try {
            long numAffectedRows = stmnt.executeUpdate();
            // Under OCC, zero affected rows means the row no longer matches its old values, which
            // is an error. Without OCC, zero rows passes silently.
            if (classInfo.useOCC() && (numAffectedRows == 0)) {
                if (isVolatileStmnt)
                    stmnt.close();
                throw new JDXException("Delete with optimisitic concurrency control failed for an object of class " + mappedName + " with primaryKey=" + JDXRTUtil.getPrimaryKeyString(classInfo, obj));
            }	
            // Close the volatile statement
            if (isVolatileStmnt)
                stmnt.close();
                
			// Only a read-write cache holds entries to evict.
			if (classInfo.getCacheMode() == JDXCache.CACHEMODE_READWRITE) {
				// Remove the deleted object from the cache
				classInfo.evictFromCache(obj);
			} 
				
            return;
        } catch (SQLException e) {
            JXUtilities.debugMessage(2, debugLevel, "JDXDelete:delete->exception");
            JDXUtil.printSQLException(e);
            // Clear/close the statement and rethrow the exception
            if (isVolatileStmnt)
                stmnt.close();
            else
                stmnt.clearParameters();
            throw e;
        }
    }
    
    /**
     * Returns the number of top-level objects deleted; rows removed by cascading into related
     * objects are not counted.
     */
    public long delete2(String className, String predicate) throws SQLException, Exception {
		if (JXUtilities.isNullOrEmpty(className))
			throw new JDXException("In delete2: the className parameter cannot be null or empty");
		
		ClassInfo classInfo = databaseInfo.getClassInfo(className);
		if (classInfo == null) {
			throw new JDXException("Non-initialized class for JDX: " + className);
		}

		if (classInfo.isStandalone()) {
			// Standalone classes take a single set-based DELETE. The deleted objects are not known
			// individually, so the whole cache is cleared rather than evicted one entry at a time.
			long numDeleted = deleteStandaloneClassObjects(classInfo, predicate);
			// Clear cache (if configured) if there were deletes 
			if (numDeleted > 0) {
				int cacheMode = classInfo.getCacheMode();
				if ((cacheMode == JDXCache.CACHEMODE_READWRITE)
					 || (classInfo.readOnlyCache())) {
					classInfo.clearCache();
				}
			}
			return numDeleted;
		}
		
		if (classInfo.readOnlyCache()) {
			throw new JDXException("Can't delete objects for the class " + className + " because it has relationships and has a READONLY cache configured.");
		}	

		// Adds QFLAG_JOIN_OBJECTS_ONLY so delete() takes join objects from the query's collections.
		flags += JDXS.QFLAG_JOIN_OBJECTS_ONLY;
		
		JDXQuery query = new JDXQuery(connContext, debugLevel);
		// The query flags keep only the bits in the mask 0x107, add 32 and 2048, and clear the bit
		// 2 if it was set. For example, flags 3 give 3 + 32 + 2048 = 2083, then 2081.
		long queryFlags = (flags & 0x107L) + 32L + 2048L;
		if ((queryFlags & 2L) != 0)
			queryFlags -= 2L;
		
		query.setupPlan(queryFlags, planData);
		query.setJoinObjectsCollections(joinObjectsCollections);
		// The same joinObjectsCollections table is given to the query first, so each delete()
		// below can find that query's join objects.
		List rsltList = query.query(className, predicate, -1);
		// Nothing to delete
		if ((rsltList == null) || (rsltList.size() == 0))
			return 0;
			
		long size = rsltList.size();
		for (int i = 0; i < size; i++)
			delete(rsltList.get(i));
		
		return size;
    }
    
    public long deleteStandaloneClassObjects(ClassInfo classInfo, String predicate) throws SQLException, Exception {
		// Aggregated classes share a table with other classes, so their discriminating clause is
		// always prefixed to restrict the rows.
		if (classInfo.isAggregated()) {
			String discrimClause = classInfo.getDiscriminatingClause();
			if (predicate != null)
				predicate = discrimClause + "AND (" + predicate + ")";
			else
				predicate = discrimClause;
		}
			
		return executeDeleteWhere(classInfo.getName(), predicate);
    }
	
	/**
	 * Builds and runs an unprepared DELETE. For example, predicate "id > 5" with qualifying
	 * predicate "region = 'A'" gives "DELETE FROM T  WHERE id > 5 AND (region = 'A')" before
	 * translation. A null or blank predicate with no qualifying predicate gives no WHERE clause,
	 * so every row of the table is removed.
	 */
	private long executeDeleteWhere(String className, String predicate) throws SQLException, Exception {
		ClassInfo classInfo = databaseInfo.getClassInfo(className);
		if (classInfo == null) {
			throw new Exception("Non-initialized class for JDX: " + className);
		}

		Statement stmnt = null;

		String deleteStr = "DELETE FROM "; 
		deleteStr += classInfo.getTableName();
		deleteStr += " ";

		String qualifyingPredicate = plan.getQualifyingPredicate(className);
		if (qualifyingPredicate != null) {
			boolean predicateIsNullOrBlank = ((predicate == null) || ((predicate = predicate.trim()).length() <= 0));
			if (!predicateIsNullOrBlank)
				predicate += " AND (" + qualifyingPredicate + ")";
			else	
				predicate = qualifyingPredicate;
		}
			
		if ((predicate != null) && (predicate.trim().length() > 0)) {
			deleteStr += " WHERE ";
			deleteStr += JDXRTUtil.translatePredicate(classInfo, predicate);
		}

		if (debugLevel <= 3)
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + connContext.connectionId + ": " + deleteStr);
		stmnt = connection.createStatement();
		long numDeleted;
		try {
			numDeleted = stmnt.executeUpdate(deleteStr);
		} catch (SQLException e) {
			JXUtilities.debugMessage(2, debugLevel, "JDXDelete:delete->exception");
			JDXUtil.printSQLException(e);
			stmnt.close();
			throw e;
		}
		stmnt.close();
		return numDeleted;
	}
}
