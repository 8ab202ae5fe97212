/*
 * Describes an attribute the mapper tracks even when the Java class may not declare it, typed as a
 * foreign key or a primary key. For an undeclared attribute whose accessors are missing, values
 * are kept in localStorage keyed by the owning object instead of in the object.
 * setValueFromReference copies the value from targetAttribInfo of a referenced object.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;

public class ImplicitAttribInfo extends AttribInfo {
	/**
	 * MIN and MAX mark the range 0 to 1 for the two types; setImplicitAttribType stores any int it
	 * is given.
	 */
	static public final int IMPLICIT_ATTRIB_TYPE_MIN = 0;
	static public final int IMPLICIT_ATTRIB_TYPE_FOREIGN_KEY = 0;
	static public final int IMPLICIT_ATTRIB_TYPE_PRIMARY_KEY = 1;
	static public final int IMPLICIT_ATTRIB_TYPE_MAX = 1;

	boolean attribDeclared = false;

	AttribInfo targetAttribInfo = null;
	String targetClassName = null;
	int implicitAttribType = IMPLICIT_ATTRIB_TYPE_FOREIGN_KEY;

	private WeakIdentityCache  localStorage = null;
	private boolean useLocalGetter = false;
	private boolean useLocalSetter = false;
	
	/**
	 * For an undeclared attribute, accessors are looked up. If neither a specific nor a generic
	 * getter, or setter, exists, both sides use localStorage instead, so that reads see the writes.
	 * The storage is created only when it is needed.
	 */
	public ImplicitAttribInfo(String name, Field field, boolean attribDeclared, ClassInfo cInfo)
	{
		super(name, field);
		this.attribDeclared = attribDeclared;
		if (!attribDeclared) {
			setGetterSetter(cInfo.getJavaClass(), field);
	        // && binds tighter than ||, so local storage is chosen when either the getter pair or
	        // the setter pair is entirely missing; a class with a getter but no setter of either
	        // kind therefore reads and writes through localStorage. Both flags always hold the
	        // same value.
	        useLocalGetter = (getGetterMethod() == null) && (getGetterMethodGeneric() == null)
	        		|| (getSetterMethod() == null) && (getSetterMethodGeneric() == null);
	        useLocalSetter = useLocalGetter;
		
	        if (useLocalGetter || useLocalSetter)
	        	localStorage = new WeakIdentityCache();
		}

	}
	
	public boolean isAttribDeclared() { return attribDeclared; }
	
	public void setTargetAttribInfo(AttribInfo targetAttribInfo)
	{
		this.targetAttribInfo = targetAttribInfo;
	}
	public void setImplicitAttribType(int t)
	{
		this.implicitAttribType = t;
	}
	
	public int getImplicitAttribType() { return this.implicitAttribType;} 
	
	/**
	 * A null argument is ignored, so once set, the name cannot be cleared through this method.
	 */
	public void setTargetClassName(String targetClassName)
	{
		if (targetClassName != null) this.targetClassName = targetClassName;
	}
	/**
	 * An explicitly set class name wins over the target attribute's type name; it returns null if
	 * neither is available.
	 */
	public String getTargetClassName() 
	{ 
		String tn = null;
		if (this.targetClassName != null) tn = this.targetClassName;
		else if (this.targetAttribInfo != null) tn = this.targetAttribInfo.getTypeName();
		return tn;
	}
	
	public void setValue(Object object, Object value) throws Exception {

		// With local storage, the value is kept in localStorage keyed by the object and never
		// written into the object itself.
		if (useLocalSetter) {
			localStorage.put(object, value);
			return;
		}
		super.setValue(object, value);
	}

	public Object getValue(Object object) throws Exception {
		if (useLocalGetter)
		return localStorage.get2(object);
		
		return super.getValue(object);
	}
	
    // Sets this attrib's value from the target attrib of the referenced object.
    //
	public void setValueFromReference(Object object, Object subObject) throws Exception {
		Object value = null;
		// A null referenced object sets the value to null; otherwise targetAttribInfo must already
		// have been set through setTargetAttribInfo.
		if (subObject != null) value = this.targetAttribInfo.getValue(subObject); 
		setValue(object, value);
	}

	// For Class Dumps:

	public void Dump(int level)
	{
		
		JXUtilities.log(" Implicit Attrib Name="+ getName() + ", Explicitly Declared ="+ isAttribDeclared());
		JXUtilities.log(" Use LocalStorage for getter ="+ useLocalGetter);
		JXUtilities.log(" Use LocalStorage for setter ="+ useLocalSetter);

		super.Dump(level);
	}

}
