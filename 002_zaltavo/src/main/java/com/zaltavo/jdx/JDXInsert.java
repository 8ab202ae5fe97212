package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Class implementing all aspects of inserting a given Java object and following
 * outbound references, if so desired.
 */
public class JDXInsert {
	ConnectionContext connectionContext;
	Connection connection;
	DatabaseInfo databaseInfo;

	/**
	 * Keeps track of objects which have been inserted. The same object can
	 * be reached more than once through different paths, and it needs to be
	 * inserted only once. This also deals with cycles in the input graph.
	 */
	Hashtable insertedObjects; 
	long options = 0L;
	
	Integer marker = 1;

	/**
	 * Level of the debugging messages to be generated.
	 */
	int debugLevel;

	/**
	 * Plan used by the insert algorithm to determine whether or not to
	 * follow a reference.
	 */
	JDXPlan plan;

	/**
	 * Constructor parameterized by a connection context.
	 * 
	 * @param connectionContext
	 *            Contains a database connection and prepared statements to
	 *            execute for the insert operation.
	 */
	public JDXInsert(ConnectionContext connectionContext, int debugLevel) {
		this.connectionContext = connectionContext;
		this.connection = connectionContext.connection;
		this.databaseInfo = connectionContext.databaseInfo;
		insertedObjects = new Hashtable();
		plan = new JDXPlan(databaseInfo, debugLevel);

		this.debugLevel = debugLevel;

	}

	public void setupPlan(long options, List parameterObjects) throws Exception {
		this.options = options;
		plan.setupPlan(options, parameterObjects);
	}

	/**
	 * 
	 * @param javaObject
	 *            Object to be saved in the database. An INSERT statement is
	 *            executed for the object, and referenced objects are followed
	 *            and saved depending on the plan in force for this traversal.
	 * @throws SQLException
	 * @throws Exception
	 */
	public void insert(Object javaObject, boolean follow) throws SQLException,
			Exception {

		// Null objects are skipped, which also covers null elements of arrays and lists.
		if (javaObject == null)
			return; // Do nothing
		/*
		 * Keep track of inserted/processed objects. If an object has already
		 * been processed for insertion, do not process it again.
		 */
		if (insertedObjects.get(javaObject) != null) {
			return; // This object has already been handled.
		}
		// The object is recorded before its references are followed, so a cycle back to it stops
		// at the check above instead of recursing forever. Hashtable compares keys with equals and
		// hashCode, so two distinct but equal objects are inserted once.
		insertedObjects.put(javaObject, marker); 

		Class objectClass = javaObject.getClass();

		// Arrays and Lists are not rows themselves. Each element is inserted in order, and the
		// container is also recorded in insertedObjects.
		if (objectClass.isArray()) {
			Class componentClass = objectClass.getComponentType();
			if (JXUtilities.isPrimitivePrime(componentClass)) {
				throw new Exception("Can't insert an array of primitive values");
			}
			for (int i = 0; i < Array.getLength(javaObject); i++) {
				insert(Array.get(javaObject, i), follow);
			}
			return;
		} else if (javaObject instanceof List) {
			List vec = (List) javaObject;
			for (int i = 0; i < vec.size(); i++) {
				insert(vec.get(i), follow);
			}
			return;
		}

		String className;

		if (javaObject instanceof JDXVirtualClassImpl) {
			className = ((JDXVirtualClassImpl) javaObject).getName();
		} else {
			className = objectClass.getName();
		}

		className = plan.getMappedName(className);

		ClassInfo classInfo = databaseInfo.getClassInfo(className);

		if (classInfo == null) {
			throw new JDXException("Non-initialized class for JDX:"
					+ className
					+ ".  Please add this class in the OR-Mapping specification.");
		}

		if (debugLevel <= 1) {
			JXUtilities.debugMessage(1, debugLevel,
				"in JDXInsert, className = " + className
					+ " tableName = " + classInfo.getTableName());
		}

		// Get the prepared statement to insert this object in the database. If
		// none, prepare
		// and cache this statement.
		
		AttribInfo rdbmsAttribInfo = classInfo.getRDBMSGeneratedPrimaryKeyAttribInfo();
		boolean withGeneratedKeyOption = false;
		boolean withGeneratedKey = false;
		// IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE selects the insert statement that includes the
		// RDBMS-generated primary key column, with its own statement cache.
		// IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE asks for the generated key to be read back, but
		// only when the first is not set and the class has an RDBMS-generated key attribute.
		if ((options & JDXS.IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE) != 0)
		{
			withGeneratedKeyOption = true;
		}
		if (!withGeneratedKeyOption && (options & JDXS.IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE) != 0 && rdbmsAttribInfo != null)
		{
			withGeneratedKey = true;
		}
		
		PreparedStatement ps = null;
		if (withGeneratedKeyOption) {
			ps = connectionContext.insertWithGeneratedKeyStatements
				.get(className);
		} else {
			ps = connectionContext.insertStatements
				.get(className);
		}

		// Statements are cached per class name in the connection context, so later inserts of the
		// same class reuse this prepared statement.
		if (ps == null) {
			JXUtilities.debugMessage(1, debugLevel,
				"in JDXInsert, preparing an insert statement for the class "
					+ className);
			String sql = null;
			if (withGeneratedKeyOption) {
				sql = classInfo.getParameterizedInsertStatementWithRDBMSGeneratedPKColumn();
			} else {
				sql = classInfo.getParamterizedInsertStatement();
			}
			if (!withGeneratedKeyOption && rdbmsAttribInfo != null) {
				ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				ps = connection.prepareStatement(sql);
			}
			if (withGeneratedKeyOption) {
				connectionContext.insertWithGeneratedKeyStatements.put(className, ps);
			} else {
				connectionContext.insertStatements.put(className, ps);
			}
		}

		if (debugLevel <= 3) {
			JXUtilities.debugMessage(
					3,
					debugLevel,
					"Current threadId="
							+ Thread.currentThread().getName()
							+ ": ConnectionId="
							+ connectionContext.connectionId
							+ ": "
							+ (withGeneratedKeyOption ? classInfo
									.getParameterizedInsertStatementWithRDBMSGeneratedPKColumn()
									: classInfo.getParamterizedInsertStatement()));

		}

		// Now set the parameter values in this prepared statement

		Method preInsertMethod = classInfo.getPreInsertMethod();
		if (preInsertMethod != null) {
			// The pre-insert method runs before the Protobuf conversion and before any attribute
			// is read, so values it sets are the ones written. A failure is rethrown as a new
			// Exception that keeps only e.toString() in its message.
			try {
				// Invoke the preinsert method if any
				preInsertMethod.invoke(javaObject, null);
			} catch (Exception e) {
				javaObject = new Exception("Error from the method "
						+ preInsertMethod.getName() + " for class " + className
						+ ": " + e.toString());
				throw (Exception) javaObject;
			}
		}

		if (classInfo instanceof ProtobufHandler) {
			// From here on javaObject is the builder, so parameters, the generated key, OCC values
			// and children are all read from or written to it.
			javaObject = ((ProtobufHandler)classInfo).getBuilderFromInstance(javaObject);
		}

		// Update implicit attributes from their source attribs
		Enumeration complexAttribs = classInfo.getReferencedComplexAttribs(); 
		while (complexAttribs.hasMoreElements()) {
			ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) complexAttribs
					.nextElement();
			complexAttribInfo.updateImplicitSourceAttribs(javaObject);
		}
		
		// Update the complex attributes that are by value and are used to construct
		// attributes in Parent class's table.
		Enumeration byValueAttribs = classInfo.getByValueReferencedComplexAttribs();
		while (byValueAttribs.hasMoreElements()) {
			ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) byValueAttribs
					.nextElement();
			complexAttribInfo.updateImplicitSourceAttribs(javaObject);
		}


		AttribInfo attribInfo;
		Enumeration attribs;
		// JDBC parameter indexes start at 1. The four loops below bind attribs, implicit attribs,
		// OCC attribs and embedded attribs in that order, which must match the column order of the
		// SQL chosen above. Excluded attributes and RDBMS-generated OCC values do not take an
		// index.
		int matchIndex = 1;

		// Set values for actual attributes
		attribs = classInfo.getAttribs();
		while (attribs.hasMoreElements()) {
			attribInfo = (AttribInfo) attribs.nextElement();
			if (!classInfo.includeAttribInInsertStatement(
					attribInfo, withGeneratedKeyOption)) {
				continue;
			}
			attribInfo.setSQLValue(ps, matchIndex++, javaObject, debugLevel);
		}

		// Setup values coming from implicit source attributes of ComplexAttribInfo's
		attribs = classInfo.getImplicitAttribs();
		while (attribs.hasMoreElements()) {
			ImplicitAttribInfo implicitAttribInfo = (ImplicitAttribInfo) attribs.nextElement();
			if (!classInfo.includeAttribInInsertStatement(
					implicitAttribInfo, withGeneratedKeyOption)) {
				continue;
			}
			implicitAttribInfo.setSQLValue(ps, matchIndex++, javaObject,
					debugLevel);
		}

		// Setup values coming from OCC attributes
		attribs = classInfo.getOCCAttribs();
		while (attribs.hasMoreElements()) {
			OCCAttribInfo attrib = (OCCAttribInfo) attribs.nextElement();
			if (attrib.isValueRDBMSGenerated()) continue;
			attrib.setSQLValue(ps, matchIndex++, javaObject, debugLevel);
		}

		// Setup values coming from embedded complex atttributes
		attribs = classInfo.getEmbeddedComplexAttribs();
		while (attribs.hasMoreElements()) {
			ComplexAttribInfo embeddedCAttrib = (ComplexAttribInfo) attribs
					.nextElement();
			Object embeddedValue = null;
			// When the plan does not follow the embedded attribute, a null value is bound in its
			// place.
			if (plan.follow(className, embeddedCAttrib.getName())) {
				embeddedValue = embeddedCAttrib.getValue(javaObject);
			}
			JDXRTUtil.putEmbeddedValue(ps, matchIndex++, embeddedCAttrib,
					embeddedValue, debugLevel);
		}
		// Do the insert
		try {
			if (withGeneratedKey) {
				ps.executeUpdate();
				
				ResultSet rs = ps.getGeneratedKeys();
				// No key is set when the driver returns no result set or an empty one.
				if (rs != null && rs.next()) {
					long long_genid = rs.getLong(1);
					// The key is narrowed to int, so 2147483648 becomes -2147483648.
					int genid = (int) long_genid;
					JXUtilities.debugMessage(3, debugLevel, "JDXInsert: generated row id = " + genid);
					rdbmsAttribInfo.setValue(javaObject, genid);
				}
				
		    } else {
		    	ps.executeUpdate();
		    }
			
			// Assign OCC attribs after insert
			Enumeration occAttribs = classInfo.getOCCAttribs();
			// OCC values are replaced only after executeUpdate succeeds, so a failed insert leaves
			// them unchanged.
			while (occAttribs.hasMoreElements()) {
				OCCAttribInfo attrib = (OCCAttribInfo) occAttribs.nextElement();
				if (attrib.isValueRDBMSGenerated()) continue;
				attrib.replaceWithNewValue(javaObject);
			}

		} catch (SQLException se) {
			JXUtilities.debugMessage(2, debugLevel,
					"JDXInsert:insert->exception");
			JDXUtil.printSQLException(se);
			// Parameters are cleared because the statement stays cached for the next insert of
			// this class.
			ps.clearParameters();

			throw se;
		}

		// Now insert the objects referenced by value through complexAttribInfo's,
		// after the current object has been inserted.
		Enumeration cAttribs = classInfo.getByValueReferencedComplexAttribs();
		// By-value children are inserted only after the parent row exists. Inverse targets, null
		// values and attributes the plan does not follow are skipped.
		while (cAttribs.hasMoreElements()) {
			ComplexAttribInfo complexAttrib = (ComplexAttribInfo) cAttribs
					.nextElement();
			/*
			 * Check if we have to follow this complexAttrib.
			 */
			if (complexAttrib.isInverseTarget())
				continue;
			Object childObject = complexAttrib.getValue(javaObject);
			if (childObject == null || !plan.follow(className, complexAttrib.getName())) {
				continue;
			}
			if (complexAttrib.joinCollection()) {
				childObject = complexAttrib.getJoinObjects(javaObject);
			} else {
				complexAttrib.updateImplicitTargetAttribs(javaObject);
				if (complexAttrib.getterImplementsIterator()) {
					// Iterators and collections become arrays so the recursive call handles them
					// element by element.
					childObject = JXUtilities.iteratorToArray((Iterator) childObject);
				} else if (complexAttrib.isJavaCollection()) {
					childObject = complexAttrib.getArrayFromCollection(childObject);
				}
			}
			insert(childObject, false);

		} // Ends loop over all complexAttribs

	}

};
