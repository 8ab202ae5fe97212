package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;

/**
 * Attribute for an implicit primary or foreign key. When the class offers no declared field or
 * accessor for it, values are kept per object in a WeakIdentityMap instead of on the object.
 */
public class ImplicitAttribInfo extends AttribInfo
{
	/**
	 * Valid implicit types run from MIN to MAX: 0 for a foreign key and 1 for a primary key.
	 */
	public static final int IMPLICIT_ATTRIB_TYPE_MIN = 0;
	public static final int IMPLICIT_ATTRIB_TYPE_FOREIGN_KEY = 0;
	public static final int IMPLICIT_ATTRIB_TYPE_PRIMARY_KEY = IMPLICIT_ATTRIB_TYPE_FOREIGN_KEY+1;
	public static final int IMPLICIT_ATTRIB_TYPE_MAX = IMPLICIT_ATTRIB_TYPE_PRIMARY_KEY;

	boolean attribDeclared = false; // Is this attribute explicitly declared in a class by the developer?

	AttribInfo targetAttribInfo = null;	// Target attrib for this implicit attrib (primary key or foreign key)
	String explicitClassName = null;

	int implicitAttribType = IMPLICIT_ATTRIB_TYPE_FOREIGN_KEY; // Implicit foreign key or primary key

	// Storage for local properties maintained in-memory
	private WeakIdentityMap localAccessor = null;
	private boolean useLocalGetter = false;	// Do we have to maintain a local copy of getter?
	private boolean useLocalSetter = false;	// Do we have to maintain a local copy of setter?

	public ImplicitAttribInfo(String attribName, Field reflectionField, boolean isDeclared, ClassInfo attribOf)
	{
		super(attribName, reflectionField);

		this.attribDeclared = isDeclared;

		// Declared attributes keep the normal reflective access of AttribInfo.
		if (!isDeclared)
		{
			setGetterSetter (attribOf.getJavaClass(), reflectionField);

			// Without a getter/setter the value has to be stored locally
			useLocalGetter = ((getGetterMethod() == null && getGetterMethodGeneric() == null)
					|| (getSetterMethod() == null && getSetterMethodGeneric() == null)) ? true : false;
			useLocalSetter = useLocalGetter;

			// The map is created only when the getter or the setter is missing. Reads and writes then
			// both use the map.
			if (useLocalGetter || useLocalSetter)
				localAccessor = new WeakIdentityMap();
		}
	}

	public boolean isAttribDeclared()
	{
		return this.attribDeclared;
	}

	public void setTargetAttribInfo (AttribInfo targetAttribInfo)
	{
		this.targetAttribInfo = targetAttribInfo;
	}

	public void setImplicitAttribType(int attribType)
	{
		this.implicitAttribType = attribType;
	}
	public int getImplicitAttribType()
	{
		return this.implicitAttribType;
	}

	/**
	 * null is ignored, so an explicit name, once set, cannot be cleared.
	 */
	public void setTargetClassName(String explicitClassName)
	{
		if (explicitClassName != null)
			this.explicitClassName = explicitClassName;
	}

	/**
	 * The explicit name takes precedence over the target attribute's type name. Returns null if
	 * neither is set.
	 */
	public String getTargetClassName()
	{
		if (explicitClassName != null)
			return explicitClassName;
		else if (this.targetAttribInfo != null)
			return this.targetAttribInfo.getTypeName();

		return null;
	}

	//----------- override super class's getter/setter to add local storage -------//
	@Override
	public void setValue(Object reflectionObject, Object value) throws Exception
	{
		if (useLocalSetter)
		{	
			localAccessor.put(reflectionObject, value);
		}
		else
			super.setValue(reflectionObject, value);
	}

	@Override
	public Object getValue(Object reflectionObject) throws Exception
	{
		if (useLocalGetter)
			return localAccessor.get2(reflectionObject);
		else
		return super.getValue(reflectionObject);
	}

	/**
	 * Copies the target attribute's value from the referenced object, and a null reference stores
	 * null. A non-null reference requires targetAttribInfo to be set.
	 */
	public void setValueFromReference(Object reflectionObject, Object reference) throws Exception
	{
		Object value = null;
		if (reference != null)
		{
			value = this.targetAttribInfo.getValue(reference);
		}
		setValue(reflectionObject, value);
	}
	
	@Override
	public void Dump(int indLvl)
	{
		JXUtilities.log(" Implicit Attrib Name="+getName() + ", Explicitly Declared ="+this.isAttribDeclared());
		JXUtilities.log(" Use LocalStorage for getter ="+useLocalGetter);
		JXUtilities.log(" Use LocalStorage for setter ="+useLocalSetter);
		super.Dump(indLvl);
	}
}
