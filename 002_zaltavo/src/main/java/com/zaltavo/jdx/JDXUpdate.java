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

/**
 * This class updates the supplied persistent object based on the supplied
 * JDX plan (which determines the depth of navigation) and specified options.
 * An update deletes the objects referenced by value by the persistent copy of
 * the object and inserts the objects referenced by the object to be updated.
 * 
 */
public class JDXUpdate {
	ConnectionContext context;
	Connection connection;
	DatabaseInfo dbInfo; // Meta-info
	Hashtable visitedObjects; // Table of objects already visited while traversing the object graph
	JDXPlan plan;
	Integer visitedMarker = Integer.valueOf(1);
	
	long updateFlags = 0;
	
	List planList;

	// Join objects collected while querying the persistent copy
	Hashtable joinObjects = null;
	int debugLevel;

	/**
	 * @param context
	 * @param debugLevel
	 */
	public JDXUpdate(ConnectionContext context, int debugLevel) {
		this.context = context;
		this.connection = context.connection;
		this.dbInfo = context.databaseInfo;
		visitedObjects = new Hashtable();
		plan = new JDXPlan(dbInfo, debugLevel);
		joinObjects = new Hashtable();
		this.debugLevel = debugLevel;
	}

	public void setupPlan(long updateFlags, List planList) throws Exception {
		this.updateFlags = updateFlags;
		this.planList = planList;
		plan.setupPlan(updateFlags, planList);
	}
	
	public void update(Object obj) throws SQLException, Exception {
		// Null or already updated object
		if (obj == null)		return;
		if (visitedObjects.get(obj) != null) return;

		visitedObjects.put(obj, visitedMarker); // record updated object
		
		Class objectType;
		String className;
		ClassInfo ci = null;
		String mappedClassName;
		Method preUpdateMethod;

		objectType = obj.getClass();
		
		if (objectType.isArray()) {
			// Check for null array is done at entry to this method
			objectType = objectType.getComponentType();
			if (JXUtilities.isPrimitivePrime(objectType)) {
				throw new Exception("Can't update an array of primitive values");
			}

			for (int i = 0; i < Array.getLength(obj); i++) {
				update(Array.get(obj, i));
			}
			return;
		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				update(list.get(i));
			}
			return;
		}

		if (obj instanceof JDXVirtualClassImpl) {
			className = ((JDXVirtualClassImpl) obj).getName();
		} else {
			className = objectType.getName();
		}

		mappedClassName = plan.getMappedName(className);

		if ((ci = dbInfo.getClassInfo(mappedClassName)) == null) {
			throw new JDXException("Non-initialized class for JDX:" + mappedClassName + ".  Please add this class in the OR-Mapping specification.");
		}

		if (ci.getCacheMode() == JDXCache.CACHEMODE_READONLY) {
			throw new JDXException("Can't update objects for the class " + mappedClassName + " because it has a READONLY cache configured.");
		}

		// Call pre-update method if one is registered with the class
		if ((preUpdateMethod = ci.getPreUpdateMethod()) != null) {
			try {
				preUpdateMethod.invoke(obj, null);
			} catch (Exception e) {
				throw new Exception("Error from the method " + preUpdateMethod.getName() + " for class " + mappedClassName + ": " + e.toString());
			}
		}

		// Check if Protobuf based object, if so, need to update the builder
		if (ci instanceof ProtobufHandler) {
			obj = ((ProtobufHandler)ci).getBuilderFromInstance(obj);
		}

		boolean ignore = false;
		boolean roundTripDone = false;

		if (!ci.getByValueReferencedComplexAttribs().hasMoreElements() || plan.alwaysIgnore())
			ignore = true;

		// Replace the objects referenced by value: delete those of the
		// persistent copy, then insert those of the supplied object.
		if (!ignore) {
			// With OCC, update the object itself first
			if (ci.useOCC()) {
				updateShallow(obj, ci);
				roundTripDone = true;
			}
			updateFlags = updateFlags | JDXS.QFLAG_JOIN_OBJECTS_ONLY;
			Object persObj = null;
			try {
				persObj = getPersistentCopy(ci, obj, mappedClassName);
				if (ci instanceof ProtobufHandler) persObj = ((ProtobufHandler) ci).getBuilderFromInstance(persObj);
			} catch (Exception e) {
				throw new Exception("Error in retreiving the persistent copy of the object: " + e.getMessage());
			}
			try {
				deleteReferencedObjects(persObj, ci);
			} catch (Exception e) {
				throw new Exception("Error in deleting the persistent copy of the referenced objects: " + e.getMessage());
			}

			// Insert depedent objects
			insertReferencedObjects(obj, ci);
		} // end if ignore

		if (!roundTripDone) {
			long rowsAffected = updateShallow(obj, ci);
			if ((rowsAffected == 0) && (this.dbInfo.getDBType() != 23)) {
				throw new Exception("JDX update failed because qualified persistent copy of the " + mappedClassName + " object not found.");
			}
		}
	}

	private void deleteReferencedObjects(Object persObj, ClassInfo ci) throws SQLException, Exception {
		String className = ci.getName();
		ComplexAttribInfo attrib = null;

		long flags = (updateFlags & 3);
		JDXDelete deleter = new JDXDelete(context, debugLevel);

		deleter.setupPlan(flags, planList);
		// As delete2 does: the join objects read with the persistent copy, with QFLAG_JOIN_OBJECTS_ONLY to take them from there
		deleter.joinObjectsCollections = joinObjects;
		deleter.flags |= JDXS.QFLAG_JOIN_OBJECTS_ONLY;

		// Use class method for iterating over the attribs
		for (Enumeration en = ci.getByValueReferencedComplexAttribs(); en.hasMoreElements();) {
			attrib = (ComplexAttribInfo) en.nextElement();
			if (attrib.isInverseTarget())
				continue;

			Object v = null;

			if (attrib.joinCollection() && ((updateFlags & JDXS.QFLAG_JOIN_OBJECTS_ONLY) != 0)) {
				// Join objects collected while querying the persistent copy
				Hashtable joinElements = JDXQuery.getJoinObjectsHashtable(joinObjects, className, attrib, false);
				if (joinElements != null) {
					v = joinElements.get(persObj);
				}
			} else {
				v = attrib.getValue(persObj); // Get the value to be
				// deleted from the
				// persistent object
			}

			if ((v != null) && plan.follow(className, attrib.getName())) {
				if (attrib.joinCollection()) {
					// Join collection
					if ((updateFlags & JDXS.QFLAG_JOIN_OBJECTS_ONLY) == 0) {
						v = attrib.getJoinObjects(persObj);
					}
				} else {
					// Not a join collection
					attrib.updateImplicitTargetAttribs(persObj);

					if (attrib.getterImplementsIterator()) {
						v = JXUtilities.iteratorToArray((Iterator) v);
					} else if (attrib.isJavaCollection()) {
						// Simple java collection attribute
						v = attrib.getArrayFromCollection(v);
					}
				}

				deleter.delete(v); // now delete referenced objects
			}
		}
	}

	private void insertReferencedObjects(Object obj, ClassInfo ci) throws SQLException, Exception {
		Object v;
		String className = ci.getName();
		long flags = (updateFlags & 3);
		JDXInsert ins = new JDXInsert(context, debugLevel);

		ins.setupPlan(flags, planList);

		// Use class method for iterating over the attributes
		for (Enumeration en = ci.getByValueReferencedComplexAttribs(); en.hasMoreElements();) {
			ComplexAttribInfo attrib = (ComplexAttribInfo) en.nextElement();

			if (attrib.isInverseTarget())
				continue;

			v = attrib.getValue(obj); // Get the value to be inserted
			// If value to be inserted is not null and plan indicates then insert.
			if ((v != null) && plan.follow(className, attrib.getName())) {
				if (attrib.joinCollection()) {
					v = attrib.getJoinObjects(obj);
				} else {
					// Not a join collection
					attrib.updateImplicitTargetAttribs(obj);

					if (attrib.getterImplementsIterator()) {
						v = JXUtilities.iteratorToArray((Iterator) v);
					} else if (attrib.isJavaCollection()) {
						// Simple java collection attribute
						v = attrib.getArrayFromCollection(v);
					}
				}
				ins.insert(v, true);
			}
		}
	}

	/*
	 * Returns the persistent copy of the supplied object, queried by its
	 * primary key. The query collects join objects into joinObjects.
	 */
	private Object getPersistentCopy(ClassInfo ci, Object obj, String mappedClassName) throws Exception {
		String className = ci.getName();

		long flags = (updateFlags & 0x127);
		if ((flags & 2) != 0) {
			flags = flags - 2;
		}

		String predicate = JDXRTUtil.getPredicate(obj, ci.getPrimaryKeyAttribs(), null);

		Object persObj = null;
		List persObjs = null;
		JDXQuery qry = null;

		qry = new JDXQuery(context, debugLevel);

		qry.setupPlan(flags, planList);

		// Set the joinObjects hashtable before querying.
		qry.setJoinObjectsCollections(joinObjects);
		
		persObjs = qry.query(className, predicate, 1L);
		if (persObjs.size() > 0) {
			persObj = persObjs.get(0);
		}

		if (persObj == null) {
			throw new Exception("JDX update failed because qualified persistent copy of the " + mappedClassName + " object not found.");
		}

		return persObj;
	}

	private long updateShallow(Object obj, ClassInfo ci) throws SQLException, Exception {
		PreparedStatement upd_prep_stat;
		String className = ci.getName();
		long rowCount;
		boolean positionedUpdate = ((updateFlags & JDXS.UFLAG_POSITIONED) != 0);
		boolean shallowUpdate = ((updateFlags & 1) != 0);
		AttribInfo attribs[]; // Class attributes

		if (debugLevel <= 1) {
			JXUtilities.debugMessage(1, debugLevel, "in updateShallow, className = " + className + " tableName = " + ci.getTableName());
		}

		// Update implicit source attributes from the followed referenced objects.
		for (Enumeration en = ci.getReferencedComplexAttribs(); en.hasMoreElements();) {
			ComplexAttribInfo att = null;

			att = (ComplexAttribInfo) en.nextElement();
			if (plan.follow(className, att.getName())) {
				att.updateImplicitSourceAttribs(obj);

			}
		}

		for (Enumeration en = ci.getByValueReferencedComplexAttribs(); en.hasMoreElements();) {
			ComplexAttribInfo att = null;

			att = (ComplexAttribInfo) en.nextElement();
			if (plan.follow(className, att.getName())) {
				att.updateImplicitSourceAttribs(obj);
			}
		}
		
		String stat = null;
		if (shallowUpdate) {
			stat = ci.getParamterizedShallowUpdateStatement();
		} else {
			stat = ci.getParamterizedUpdateStatement();
		}

		if (stat == null) {
			if (ci.getNumReferencedAttribs() == 0) {
				throw new Exception(className + " class is not updateable because all attributes comprise the primary key !");
			} else {
				return 0;
			}
		}

		if (debugLevel <= 3) {
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + context.connectionId + ": "
					+ stat);
		}

		boolean isClosePrepStat = false; // flag indicating if upd_prep_stat needs to be closed
		String context_predicate = plan.getQualifyingPredicate(className);
		if (context_predicate != null) {
			stat = stat + " AND (" + JDXRTUtil.translatePredicate(ci, context_predicate) + ")";
			isClosePrepStat = true;
		}

		String cursorName = null;
		if (positionedUpdate) {
			// Update using cursor
			if ((cursorName = context.getCursorName(className)) == null) {
				throw new Exception(className + ": positioned update not possible because no cursor name saved!");
			}

			int index = stat.indexOf("WHERE");
			String sTemp = stat.substring(0, index - 1);
			sTemp = sTemp + " WHERE CURRENT OF " + cursorName;
			upd_prep_stat = connection.prepareStatement(sTemp);
			isClosePrepStat = true;
		} else if (isClosePrepStat) {
			// A statement with a qualifying predicate is not cached
			upd_prep_stat = connection.prepareStatement(stat);
		} else if ((upd_prep_stat = context.updateStatements.get(className)) == null) {
			JXUtilities.debugMessage(1, debugLevel, "in JDXUpdate, preparing an update statement for the class " + className);
			upd_prep_stat = connection.prepareStatement(stat);
			context.updateStatements.put(className, upd_prep_stat);
		}

		// First set variable part
		int pno = 1;
		try {
		
		for (Enumeration en = ci.getAttribs(); en.hasMoreElements();) {
			AttribInfo a = (AttribInfo) en.nextElement();
			if (ci.isPrimaryKeyAttrib(a)) {
				// Primary key attribs are part of the fixed part
				continue;
			}
			if (a.isValueRDBMSGenerated()) {
				continue;  // Generated values are not updated
			}
			a.setSQLValue(upd_prep_stat, pno, obj, debugLevel);
			pno++;
		}

		// Implicit attributes
		for (Enumeration en = ci.getImplicitAttribs(); en.hasMoreElements();) {
			AttribInfo a = (AttribInfo) en.nextElement();
			if (ci.isPrimaryKeyAttrib(a)) {
				// Primary key attribs are part of the fixed part
				continue;
			}
			if (a.isValueRDBMSGenerated()) {
				continue;  // Generated values are not updated
			}
			a.setSQLValue(upd_prep_stat, pno, obj, debugLevel);
			pno++;
		}

		// OCC attribute new values
		for (Enumeration en = ci.getOCCAttribs(); en.hasMoreElements();) {
			OCCAttribInfo a = (OCCAttribInfo) en.nextElement();
			if (a.isValueRDBMSGenerated()) {
				continue;  // Generated values are not updated
			}
			a.setSQLValue(upd_prep_stat, pno, obj, debugLevel);
			pno++;
		}
		
		//add embeded to prepare statement only for non-shallow update
		if (!shallowUpdate) {
			for (Enumeration en = ci.getEmbeddedComplexAttribs(); en.hasMoreElements();) {
				ComplexAttribInfo a = (ComplexAttribInfo) en.nextElement();
				Object embeddedObject;

				if (plan.follow(className, a.getName())) {
					embeddedObject = a.getValue(obj);
				} else {
					embeddedObject = null;
				}
				JDXRTUtil.putEmbeddedValue(upd_prep_stat, pno, a, embeddedObject, debugLevel);
				pno++;
			}// end for embedded attribs
		}

		if (!positionedUpdate) { // a positioned update has no primary key predicate
			// Now set fixed part (primary key values) as predicate context.

			attribs = ci.getPrimaryKeyAttribs();
			for (int i = 0; i < (attribs.length); i++) {
				attribs[i].setSQLValue(upd_prep_stat, pno, obj, debugLevel);
				pno++;
			}
			// Set fixed part (OCCAs old values) as predicate context.
			for (Enumeration en = ci.getOCCAttribs(); en.hasMoreElements();) {
				OCCAttribInfo a = (OCCAttribInfo) en.nextElement();
				a.setSQLOldValue(upd_prep_stat, pno, obj, debugLevel);
				pno++;
			}
		}

			rowCount = upd_prep_stat.executeUpdate();

			if (ci.useOCC()) {
				// rowCount of zero indicates OCC update where values in the database did not match the object's values
				if (rowCount == 0) {
					throw new JDXException("Update with optimisitic concurrency control failed for an object of class " + className + " with primaryKey=" + JDXRTUtil.getPrimaryKeyString(ci, obj));
				}
				// OCC update successful so set object's OCC old values to new values.
				for (Enumeration en = ci.getOCCAttribs(); en.hasMoreElements();) {
					OCCAttribInfo a = (OCCAttribInfo) en.nextElement();
					if (!a.isValueRDBMSGenerated()) {
						a.replaceWithNewValue(obj);
					}
				}
			}

			if (isClosePrepStat) {
				upd_prep_stat.close();
			}

			if (ci.getCacheMode() == JDXCache.CACHEMODE_READWRITE) {
				// Evict the updated object from the cache
				ci.evictFromCache(obj);
			}

			return rowCount;
		} catch (SQLException e) {
			JXUtilities.debugMessage(2, debugLevel, "JDXUpdate:update->exception");
			JDXUtil.printSQLException(e);

			if (isClosePrepStat) {
				upd_prep_stat.close();
			} else {
				upd_prep_stat.clearParameters();
			}

			throw e;
		} catch (Exception e) {
			if (isClosePrepStat) {
				upd_prep_stat.close();
			} else {
				upd_prep_stat.clearParameters();
			}

			throw e;
		}
	}

	/*
	 * Perform a set oriented, non-cached update based on the object's class
	 * name and a predicate string. Parameters
	 * className The class whose mapped table gets the supplied values.
	 * predicate The qualifying predicate to be used.
	 * values List containing a sequence of attribute names and their values.
	 * flags    The update processing parameters
	 */
	public long update2(String className, String predicate, List values, long flags) throws SQLException, Exception {
		if (JXUtilities.isNullOrEmpty(className)) {
			throw new JDXException("In update2, the className parameter cannot be null or empty");
		}
		ClassInfo ci;
		if ((ci = dbInfo.getClassInfo(className)) == null) {
			throw new JDXException("Non-initialized class for JDX: " + className);
		}

		if (ci.readOnlyCache()) {
			throw new JDXException("Can't update objects for the class " + className + " because it has a READONLY cache configured.");
		}

		String stat = "UPDATE " + ci.getTableName() + " SET ";

		int numValues = values.size() / 2;
		AttribInfo aInfo;

		for (int i = 0; i < numValues; i++) {
			String attName = (String) values.get(2 * i);
			if ((aInfo = ci.getAnyAttribInfo(attName)) == null) {
				throw new Exception("update: unknown attribute '" + attName + "'");
			}
			if (aInfo instanceof ComplexAttribInfo) {
				throw new Exception("update: attribute '" + attName + "' is not simple");
			}

			String temp;
			if (i > 0)
				stat = stat + ", ";

			temp = aInfo.getColumnName() + "=";
			temp = temp + JDXRTUtil.getValueForSQLStatement(values.get(2 * i + 1), aInfo);
			stat = stat + temp;
		}

		boolean positionedUpdate = ((flags & JDXS.UFLAG_POSITIONED) != 0);

		if ((predicate != null) && (predicate.trim().length() > 0)) {
			stat = stat + " WHERE ";
			stat = stat + JDXRTUtil.translatePredicate(ci, predicate);
		} else if (positionedUpdate) {
			// Update using cursor
			String cursorName = null;
			if ((cursorName = context.getCursorName(className)) == null) {
				throw new Exception(className + ": Positioned update not possible because no cursor name saved!");
			}
			stat = stat + " WHERE CURRENT OF " + cursorName;
		}

		if (debugLevel <= 3) {
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName() + ": ConnectionId=" + context.connectionId + ": "
					+ stat);
		}

		Statement update_stat = connection.createStatement();
		long rowCount;
		try {
			rowCount = update_stat.executeUpdate(stat);

			if ((rowCount > 0) && (ci.getCacheMode() == JDXCache.CACHEMODE_READWRITE)) {
				ci.clearCache();
			}
		} finally {
			update_stat.close();
		}

		return rowCount;
	}
}
