/*
 * Inserts an object graph into the database one row per mapped object. Arrays and Lists are
 * treated as containers whose elements are inserted in turn. For each other object, insert looks
 * up class metadata under the plan-mapped class name and takes a parameterized insert statement
 * cached on the connection context, preparing and caching it on first use. It then runs the
 * pre-insert hook, binds the attribute values and executes the statement. Afterwards it recurses
 * into the by-value referenced attributes that the JDXPlan allows it to follow. The visited table
 * is shared across these recursive calls and across later calls on the same instance.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class JDXInsert {

	ConnectionContext connectionContext;
	Connection connection;
	DatabaseInfo databaseInfo;
	/**
	 * Objects already handled by this instance, looked up through equals/hashCode as Hashtable
	 * does; entries are never removed here, so an object reaching insert() again is skipped.
	 */
	Hashtable visited;
	long planId = 0;
	Integer markerValue = new Integer(1);
	JDXPlan plan;
	int debugLevel;

	public JDXInsert(ConnectionContext connectionContext, int debugLevel) {
		this.connectionContext = connectionContext;
		this.connection = connectionContext.getConnection();
		this.databaseInfo = connectionContext.getDatabaseInfo();
		this.visited = new Hashtable();
		this.plan = new JDXPlan(databaseInfo, debugLevel);
		this.debugLevel = debugLevel;
	}

	/**
	 * Until this is called the plan keeps its initial state, in which follow() returns true for
	 * every attribute.
	 */
	public void setupPlan(long plan_id, List attribs) throws Exception {
		planId = plan_id;
		plan.setupPlan(plan_id, attribs);
	}

	public void insert(Object rootObject, boolean shallow) throws SQLException,
		Exception {
		
		if (rootObject == null) {
			return;
		}
		
		Object o = visited.get(rootObject);
	
		if (o != null) {
			return; // Already inserted
		}
	
		// Marked before any recursion so that a reference cycle back to this object stops at the
		// check above instead of recursing forever.
		visited.put(rootObject, markerValue);
		
		Class cls = rootObject.getClass();
	
		// Null elements return at once from the recursive call, so they are skipped.
		if (cls.isArray()) {
			Class componentType = cls.getComponentType();
			if (JXUtilities.isPrimitivePrime(componentType)) {
				throw new Exception("Can't insert an array of primitive values");
			} else {
				int arrayLength = Array.getLength(rootObject);
				for (int i = 0; i < arrayLength; i++) {
					Object obj = Array.get(rootObject, i);
					insert(obj, shallow);
				}
			}
	
			return;
		}
		
		if (rootObject instanceof List) {
			List objects = (List) rootObject;
			int size = objects.size();
	
			for (int i = 0; i < size; i++) {
				Object obj = objects.get(i);
				insert(obj, shallow);
			}
			
			return;
		}
	
		/* Root objects could be of a virtual class type */
		String className;
	
		if (rootObject instanceof JDXVirtualClassImpl) {
			className = ((JDXVirtualClassImpl) rootObject).getName();
		} else {
			className = cls.getName();
		}
	
		// The class-name mapping applies to virtual and real class names alike, and the mapped
		// name is the one that must be registered in databaseInfo.
		className = plan.getMappedName(className);
	
		PreparedStatement insertQuery = null;
		// Step 1: get the class info and the insert statement
		ClassInfo classInfo = databaseInfo.getClassInfo(className);
		if (classInfo == null) {
			throw new JDXException(
				"Non-initialized class for JDX:" + className +
				".  Please add this class in the OR-Mapping specification.");
		}
	
		if (debugLevel <= 1)
		{
			JXUtilities.debugMessage(1, debugLevel,
				"in JDXInsert, className = " + className + " tableName = " +
				classInfo.getTableName());
		}
		if (debugLevel <= 3)
		{
			JXUtilities.debugMessage(3, debugLevel,
					"Current threadId=" + Thread.currentThread().getName() +
				": ConnectionId=" + connectionContext.getId() + ": " + 
				classInfo.getParamterizedInsertStatement());
		}
		// Statements are cached per class name on the connection context, so a class is prepared
		// once per context and later inserts only rebind parameters.
		insertQuery = connectionContext.getInsertQuery(className);
		if (insertQuery == null) {
			JXUtilities.debugMessage(1, debugLevel,
				"in JDXInsert, preparing an insert statement for the class " +
				className);
			String statement = classInfo.getParamterizedInsertStatement();
			insertQuery = connection.prepareStatement(statement);
			connectionContext.putInsertQuery(className, insertQuery);
		}
	
		// Step2: Get pre-insert method
		Method preDBOp = classInfo.getPreInsertMethod();
	
		// Step3: Call before insert
		if (preDBOp != null) {
			try {
				// The hook runs before any value is read, so its changes to the object are what
				// gets bound; its failure is rethrown carrying only the message text.
				preDBOp.invoke(rootObject, null);
			} catch (Exception ex) {
				throw new Exception("Error from the method " +
					preDBOp.getName() + " for class " + className + ": " +
					ex.toString());
			}
		}
	
		// Step4: copy attribute values
		Enumeration complexAttribs = classInfo.getReferencedComplexAttribs();
	
		while (complexAttribs.hasMoreElements()) {
			ComplexAttribInfo attrib = (ComplexAttribInfo)
				complexAttribs.nextElement();
			// Must run before the binding loops so that whatever it sets on rootObject is in place
			// when values are bound.
			attrib.updateImplicitSourceAttribs(rootObject);
		}
	
		complexAttribs = classInfo.getByValueReferencedComplexAttribs();
	
		while (complexAttribs.hasMoreElements()) {
			ComplexAttribInfo attrib = (ComplexAttribInfo)
				complexAttribs.nextElement();
			attrib.updateImplicitSourceAttribs(rootObject);
		}
	
		Enumeration bindAttribs;
		// JDBC parameter indexes start at 1, and the loops below fill them in a fixed order
		// (plain, implicit, concurrency, embedded). That order has to match the placeholders of
		// the parameterized statement. Example: two plain attributes with one database-generated,
		// then one implicit and one OCC attribute, bind to positions 1, 2 and 3.
		int nAtt = 1;
		
		bindAttribs = classInfo.getAttribs();
	
		while (bindAttribs.hasMoreElements()) {
			AttribInfo atri = (AttribInfo) bindAttribs.nextElement();
	
			// Database-generated columns get no placeholder and do not advance nAtt.
			if (atri.isValueRDBMSGenerated()) {
				continue;
			}
			atri.setSQLValue(insertQuery, nAtt, rootObject, debugLevel);
			nAtt++;
		}
	
		bindAttribs = classInfo.getImplicitAttribs();
	
		while (bindAttribs.hasMoreElements()) {
			ImplicitAttribInfo atri = (ImplicitAttribInfo) bindAttribs.nextElement();
	
			if (atri.isValueRDBMSGenerated()) {
				continue;
			}
			atri.setSQLValue(insertQuery, nAtt, rootObject, debugLevel);
			nAtt++;
		}
	
		bindAttribs = classInfo.getOCCAttribs();
	
		while (bindAttribs.hasMoreElements()) {
			OCCAttribInfo info = (OCCAttribInfo) bindAttribs.nextElement();
	
			if (info.isValueRDBMSGenerated()) {
				continue;
			}
			info.setSQLValue(insertQuery, nAtt, rootObject, debugLevel);
			nAtt++;
		}
	
		Enumeration compAttrs = classInfo.getEmbeddedComplexAttribs();
	
		while (compAttrs.hasMoreElements()) {
			ComplexAttribInfo atri = (ComplexAttribInfo) compAttrs.nextElement();
			Object tempObject = null;
	
			if (plan.follow(className, atri.getName())) {
				tempObject = atri.getValue(rootObject);
			}
	
			// Null is bound when the plan does not follow this attribute, and nAtt still advances
			// so later positions stay aligned.
			JDXRTUtil.putEmbeddedValue(insertQuery, nAtt, atri, tempObject, debugLevel);
			nAtt++;
		}
	
		// Step5: run the query
		try {
			insertQuery.executeUpdate();
			// Concurrency attributes get their new values only after a successful execute, so a
			// failed insert leaves them unchanged on the object.
			Enumeration ccs = classInfo.getOCCAttribs();
	
			while (ccs.hasMoreElements()) {
				OCCAttribInfo info = (OCCAttribInfo) ccs.nextElement();
	
				if (info.isValueRDBMSGenerated()) {
					continue;
				}
				info.replaceWithNewValue(rootObject);
			}
		} catch (SQLException sqlex) {
			// Step6: Print exception
			JXUtilities.debugMessage(2, this.debugLevel,
				"JDXInsert:insert->exception");
			JDXUtil.printSQLException(sqlex);
			// Clears bindings on the cached statement before rethrowing, so the next insert of
			// this class starts from empty parameters.
			insertQuery.clearParameters();
			throw sqlex;
		}
	
		// Step7: handle collections and use recursion
		complexAttribs = classInfo.getByValueReferencedComplexAttribs();
	
		while (complexAttribs.hasMoreElements()) {
			ComplexAttribInfo att = (ComplexAttribInfo)
				complexAttribs.nextElement();
	
			if (att.isInverseTarget()) {
				continue;
			}
	
			// Referenced values are inserted after this object's row exists; iterators and Java
			// collections are converted first, and the recursive call expands arrays and Lists
			// element by element.
			Object attribVal = att.getValue(rootObject);
			if (attribVal != null) {
				if (plan.follow(className, att.getName())) {
					if (att.joinCollection()) {
						attribVal = att.getJoinObjects(rootObject);
					} else {
						att.updateImplicitTargetAttribs(rootObject);
	
						if (att.getterImplementsIterator()) {
							attribVal =
								JXUtilities.iteratorToArray((Iterator) attribVal);
						} else if (att.isJavaCollection()) {
							attribVal = att.getArrayFromCollection(attribVal);
						}
					}
					insert(attribVal, false);
				}
			}
		}
	}
}
