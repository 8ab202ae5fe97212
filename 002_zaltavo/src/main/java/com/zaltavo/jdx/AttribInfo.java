package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class stores java type information about an object-relational mapped attribute as well as values indicating how
 * it is mapped to SQL.
 */

public class AttribInfo {
	protected String name_; // name of attribute
	String mappedName; // mapped name of attribute
	Field javaField;
	protected short jdxJavaType_; // internal JDX type representing the (primitive version) of the Java type
	boolean primitive; // is java type primitive
	boolean array; // is java type an array
	Class<?> componentType;
	String columnName; // SQL column name
	protected ColumnInfo columnInfo_;
	String sqlType; // SQL type
	boolean sqlTypeExplicitlySet;
	boolean nullable; // Is underlying SQL column nullable?
	protected boolean RDBMSGenerated_; // Is attribute value RDBMS generated?
	boolean ignore;

	protected Method getterMethod_ = null; // e.g., getEmployeeID where the attribute is employeeID
	protected Method setterMethod_ = null; // e.g., setEmployeeID where the attribute is employeeID
	protected Method getterMethodGeneric_ = null; // e.g., getAttribute(String attribName)
	protected Method setterMethodGeneric_ = null; // e.g., setAttribute(String attribName, Object value)

	// Create an AttribInfo given its attribute name and java type in Java
	// format.
	public AttribInfo(String name, Field type) {
		this.name_ = name;
		this.mappedName = null;
		this.javaField = type;
		// getType() reads javaField, so javaField must be assigned before the JDX type is derived
		// from it.
		this.jdxJavaType_ = JDXUtil.getJDXJavaPrimitiveType(getType());
		this.primitive = JXUtilities.isPrimitivePrime(this.javaField.getType());
		this.array = (this.javaField.getType().isArray());
		if (this.array)
			this.componentType = this.javaField.getType().getComponentType();
		else
			this.componentType = null;
		this.columnName = this.name_; // can be changed later
		this.columnInfo_ = null;
		this.sqlType = null;
		this.sqlTypeExplicitlySet = false;
		this.nullable = false;
		this.RDBMSGenerated_ = false;
		this.ignore = false;
		// A generic accessor is looked up only when no specific one is found, so the constructor
		// leaves at most one of each getter and setter pair set.
		this.getterMethod_ = JDXUtil.findGetterMethod(type);
		this.setterMethod_ = JDXUtil.findSetterMethod(type);
		if (this.getterMethod_ == null) {
			this.getterMethodGeneric_ = JDXUtil.findGetterMethodGeneric(type);
		}
		if (this.setterMethod_ == null) {
			this.setterMethodGeneric_ = JDXUtil.findSetterMethodGeneric(type);
		}
		// This runs after the lookups, so an inaccessible method is dropped and access falls back
		// to the generic method or to the field.
		discardInaccessibleMembers();
	}

	// Update getter/setter method information as the method names themselves
	// may be specified explicitly rather than in a standard conventional form.
	public void setGetterSetter(Class<?> clazz, Field type) {
		// The attribute name and the given class are used here instead of the field's own
		// declaring class.
		this.getterMethod_ = JDXUtil.findGetterMethod2(name_, clazz);
		this.setterMethod_ = JDXUtil.findSetterMethod2(name_, type.getType(), clazz);
		if (this.getterMethod_ == null) {
			this.getterMethodGeneric_ = JDXUtil.findGetterMethodGeneric2(clazz);
		}
		if (this.setterMethod_ == null) {
			this.setterMethodGeneric_ = JDXUtil.findSetterMethodGeneric2(clazz);
		}
		discardInaccessibleMembers();
	}

	protected Method getGetterMethod() {
		return getterMethod_;
	}

	protected Method getSetterMethod() {
		return setterMethod_;
	}

	protected Method getGetterMethodGeneric() {
		return getterMethodGeneric_;
	}

	protected Method getSetterMethodGeneric() {
		return setterMethodGeneric_;
	}

	protected void setSetterMethodGeneric_(Method setterMethodGeneric) {
		this.setterMethodGeneric_ = setterMethodGeneric;
	}

	// JDX can access public as well as non-public attribute values through
	// either methods or fields, but methods (if present) take precedence.
	// Verify that the appropriate methods and/or field is accessible.
	private void discardInaccessibleMembers() {
		// The generic getter is checked only when there is no specific getter. The same rule
		// applies to setters below.
		if (this.getterMethod_ != null) {
			if (!JXUtilities.isAccessible(this.getterMethod_))
				this.getterMethod_ = null;
		} else if (this.getterMethodGeneric_ != null) {
			if (!JXUtilities.isAccessible(this.getterMethodGeneric_))
				this.getterMethodGeneric_ = null;
		}
		if (this.setterMethod_ != null) {
			if (!JXUtilities.isAccessible(this.setterMethod_))
				this.setterMethod_ = null;
		} else if (this.setterMethodGeneric_ != null) {
			if (!JXUtilities.isAccessible(this.setterMethodGeneric_))
				this.setterMethodGeneric_ = null;
		}

		// The field matters only when a read or write side has no usable method, because only then
		// do getValue or setValue touch javaField.
		if ((this.getterMethod_ == null && this.getterMethodGeneric_ == null)
				|| (this.setterMethod_ == null && this.setterMethodGeneric_ == null)) {
			JXUtilities.isAccessible(this.javaField);
		}
	}

	// Create an AttribInfo given its column information and a JDX specified
	// java type suggestion.
	public AttribInfo(ColumnInfo colInfo) throws Exception {
		// No getter or setter is looked up here, so getValue and setValue go straight to
		// javaField. RDBMSGenerated_ keeps its default of false.
		this.name_ = colInfo.getName();
		this.mappedName = null;
		this.javaField = JDXUtil.getDefaultJavaType(colInfo.getType(),
				colInfo.getPrecision(), colInfo.getScale(), colInfo.getIsNullable());
		this.jdxJavaType_ = JDXUtil.getJDXJavaPrimitiveType(getType());
		this.primitive = JXUtilities.isPrimitivePrime(this.javaField.getType());
		this.array = (this.javaField.getType().isArray());
		if (this.array)
			this.componentType = this.javaField.getType().getComponentType();
		else
			this.componentType = null;
		this.columnName = this.name_;
		this.columnInfo_ = colInfo;
		this.sqlType = colInfo.getTypeName();
		this.sqlTypeExplicitlySet = false;
		this.nullable = colInfo.getIsNullable();
		this.ignore = false;
	}

	// To be used when attribute information cannot be determined
	// either from the Java type or from column information.
	public AttribInfo(String name) throws Exception {
		this.name_ = name;
		this.mappedName = null;
		// The fixed type arguments give a default field. The attribute is marked nullable because
		// nothing is known about its column.
		this.javaField = JDXUtil.getDefaultJavaType(1002, 0,
				0, true);
		this.jdxJavaType_ = JDXUtil.getJDXJavaPrimitiveType(getType());
		this.primitive = false;
		this.array = false;
		this.componentType = null;
		this.columnName = this.name_;
		this.columnInfo_ = null;
		this.sqlType = null;
		this.sqlTypeExplicitlySet = false;
		this.nullable = true;
		this.ignore = false;
	}

	public void setMappedName(String mappedName) {
		this.mappedName = mappedName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * A null argument is ignored and the earlier column info and column name are kept. Otherwise
	 * the column name is replaced by the column's name.
	 */
	public void setColumnInfo(ColumnInfo columnInfo) {
		if (columnInfo != null) {
			columnInfo_ = columnInfo;
			setColumnName(columnInfo.getName());
		}
	}

	/**
	 * A null sqlType keeps the current type and the explicit flag. The nullable flag is
	 * overwritten in every case.
	 */
	public void setSQLType(String sqlType, boolean nullable) {
		if (sqlType != null) {
			this.sqlType = sqlType;
			this.sqlTypeExplicitlySet = true;
		}
		this.nullable = nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setRDBMSGenerated(boolean RDBMSGenerated) {
		RDBMSGenerated_ = RDBMSGenerated;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public String getName() {
		return name_;
	}

	public Field getReflectionType() {
		return javaField;
	}

	public Class<?> getType() {
		return javaField.getType();
	}

	public String getTypeName() {
		return getType().getName();
	}

	public short getJDXJavaType() {
		return jdxJavaType_;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	/**
	 * Only arrays count as collections here.
	 */
	public boolean isCollection() {
		return array;
	}

	public boolean isArray() {
		return array;
	}

	public Class<?> getComponentType() {
		return componentType;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo_;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isSQLTypeExplicitlySet() {
		return sqlTypeExplicitlySet;
	}

	public String getSQLType() {
		return sqlType;
	}

	/**
	 * A stored SQL type, whether set explicitly or taken from column info, wins over the derived
	 * default. A lookup failure is logged and returns "Unknown" rather than throwing.
	 */
	public String getSQLType(int databaseCode, Properties substTable) {
		if (sqlType != null)
			return sqlType;
		try {
			return JDXUtil.getDefaultSQLType(getType(), databaseCode, substTable);
		} catch (Exception e) {
			JXUtilities.log("Error " + e);
			return "Unknown";
		}
	}

	public String getMappedName() {
		if (mappedName != null)
			return mappedName;
		else
			return name_;
	}

	public boolean getNullable() {
		return nullable;
	}

	public boolean isValueRDBMSGenerated() {
		return RDBMSGenerated_;
	}

	public boolean getIgnore() {
		return ignore;
	}

	// Set the appropriate value in the given object.
	// Uses the setter method or the generic setter method if available
	// instead of using field access.
	public void setValue(Object obj, Object objVal) throws Exception {
		// The order is specific setter, then generic setter (given name_ first), then direct field
		// set. A failure is rethrown with only the cause's text, not the cause itself.
		if (this.setterMethod_ != null) {
			Object[] eventArguments = { objVal };
			try {
				this.setterMethod_.invoke(obj, eventArguments);
			} catch (Exception e) {
				throw new Exception(
						"Error from the setter method " + this.setterMethod_.getName() + " for class/attribute("
								+ this.setterMethod_.getDeclaringClass().getName() + "/" + getMappedName() + "): " + e.toString());
			}
		} else if (this.setterMethodGeneric_ != null) {
			Object[] eventArguments = { this.name_, objVal };
			try {
				this.setterMethodGeneric_.invoke(obj, eventArguments);
			} catch (Exception e) {
				throw new Exception(
						"Error from the setter method " + this.setterMethodGeneric_.getName() + " for class/attribute("
								+ this.setterMethodGeneric_.getDeclaringClass().getName() + "/" + getMappedName() + "): "
								+ e.toString());
			}
		} else {
			this.javaField.set(obj, objVal);
		}
	}

	// Retrieve/Return the appropriate value in the given object.
	// Uses the getter method or the generic getter method if available
	// instead of using field access.
	public Object getValue(Object obj) throws Exception {
		if (this.getterMethod_ != null) {
			// Method.invoke accepts a null argument array for a no-argument getter.
			Object[] op = null;
			try {
				return this.getterMethod_.invoke(obj, op);
			} catch (Exception e) {
				throw new Exception(
						"Error from the getter method " + this.getterMethod_.getName() + " for class/attribute("
								+ this.getterMethod_.getDeclaringClass().getName() + "/" + getMappedName() + "): " + e.toString());
			}
		} else if (this.getterMethodGeneric_ != null) {
			Object[] eventArguments = { this.name_ };
			try {
				return this.getterMethodGeneric_.invoke(obj, eventArguments);
			} catch (Exception e) {
				throw new Exception(
						"Error from the getter method " + this.getterMethodGeneric_.getName() + " for class/attribute("
								+ this.getterMethodGeneric_.getDeclaringClass().getName() + "/" + getMappedName() + "): "
								+ e.toString());
			}
		} else {
			return javaField.get(obj);
		}
	}

	// Set the proper JDBC parameter value in the given PreparedStatement.
	public void setSQLValue(PreparedStatement stmt, int paramIndex, Object obj, int debugLevel)
			throws SQLException, Exception {
		Object attribValue = getValue(obj);
		// The message is built and sent only when debugLevel is exactly 0.
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "in AttribInfo:setSQLValue, attribName = " + this.name_ + ", Attrib type = "
					+ getTypeName() + " columnName = " + getColumnName() + ", attribValue = " + attribValue);
		JDXRTUtil.setSQLValue(stmt, paramIndex, attribValue, jdxJavaType_, columnInfo_, debugLevel);
	}

	// Get the proper SQL field value from the given ResultSet.
	// The attribValue is retrieved into the provided obj.
	public void getSQLValue(ResultSet rs, int colIndex, Object obj, int debugLevel)
			throws SQLException, Exception {
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel, "in AttribInfo:getSQLValue, attribName = " + this.name_ + ", Attrib type = "
					+ getTypeName() + " columnName = " + getColumnName());
		Object colValue = JDXRTUtil.getSQLValue(rs, colIndex, jdxJavaType_, columnInfo_, debugLevel);

		// wasNull() is only meaningful after the value is read. On SQL NULL the object is not
		// touched, so the attribute keeps its current value, including a primitive.
		if (!rs.wasNull()) {
			setValue(obj, colValue);
		}
	}

	// Get the proper SQL field value from the given ResultSet.
	// The attribValue is returned, or null if the column value is SQL NULL.
	public Object getStandaloneSQLValue(ResultSet rs, int colIndex, int debugLevel)
			throws SQLException, Exception {
		if (debugLevel == 0)
			JXUtilities.debugMessage(0, debugLevel,
					"in AttribInfo:getStandaloneSQLValue, attribName = " + this.name_ + ", Attrib type = " + getTypeName()
					+ " columnName = " + getColumnName());
		Object colValue = JDXRTUtil.getSQLValue(rs, colIndex, jdxJavaType_, columnInfo_, debugLevel);
		// SQL NULL is returned as null even for a primitive attribute type.
		if (!rs.wasNull()) {
			return colValue;
		}
		return null;
	}

	/**
	 * The first problem found is returned, with the setter side checked before the getter side.
	 * Null means both sides are reachable.
	 */
	public String anyAccessibiltyIssue() {
		if (this.setterMethod_ == null && this.setterMethodGeneric_ == null) {
			if (!JXUtilities.isAccessible(this.javaField)) // field itself has to be used
				return "The value of the attribute " + getName() + " cannot be changed directly or through a setter method";
		}
		if (this.getterMethod_ == null && this.getterMethodGeneric_ == null) {
			if (!JXUtilities.isAccessible(this.javaField)) // field itself has to be used
				return "The value of the attribute " + getName() + " cannot be retrieved directly or through a getter method";
		}
		return null;
	}

	public void Dump(int databaseCode) {
		JXUtilities
				.log("   AttribName=" + getName() + ", Type=" + getTypeName() + ", Primitive=" + isPrimitive() + ", getter method="
						+ (getterMethod_ != null ? "Yes" : "No") + ", setter method=" + (setterMethod_ != null ? "Yes" : "No")
						+ ", generic getter method=" + (getterMethodGeneric_ != null ? "Yes" : "No")
						+ ", generic setter method=" + (setterMethodGeneric_ != null ? "Yes" : "No"));
		String s = "";
		if (getNullable())
			s = " nullable";
		// A null substitution table is passed, so only the default SQL type mapping applies.
		JXUtilities
				.log("       Possible Attrib SQL type=" + getSQLType(databaseCode, null) + s + ((isValueRDBMSGenerated()) ? " RDBMS Generated" : ""));
		if (columnInfo_ != null)
			columnInfo_.Dump();
	}

}
