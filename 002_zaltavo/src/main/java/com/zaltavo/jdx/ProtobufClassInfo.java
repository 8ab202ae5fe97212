package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The ClassInfo is built on the generated Builder class, while getName reports the protobuf
 * message class name.
 */
public class ProtobufClassInfo extends ClassInfo implements ProtobufHandler {

	public static String BUILDER_CLASSNAME_EXTENSION = "$Builder";
	//Methods of the Protobuf / Builder classes

	public static String NEWBUILDER_METHOD_NAME	= "newBuilder";
	public static String BUILD_METHOD_NAME		= "build";
		
	private String protoClassName;						//Name of the Protobuf class which this class represents

	private Class  protoClass;							//Protobuf class represented by this ClassInfo

	private String builderClassName;					//Name of the Builder class of the Protobuf class
	private Class  builderClass;						//Builder class of the Protobuf class

	protected Method newBuilderMethod_ = null;                               //Static method newBuilder() of protobuf class
	protected Method newBuilderFromInstanceMethod_ = null;                   //Method newBuilder(Object pojo) of protobuf class
	protected Method newInstanceFromBuilderMethod_ = null;                   //Regular method build() of Builder class

	// Create a ClassInfo instance for the Protobuf class and initialize its attributes
	public ProtobufClassInfo(DatabaseInfo databaseInfo, String protoClassName, TableInfo tableInfo) 
	throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {
		
		// The superclass is given the Builder class name, so "a.Msg" becomes "a.Msg$Builder".
		super(databaseInfo, getBuilderClassName(protoClassName), tableInfo, false);
		
		this.protoClassName				= protoClassName;
		
		// These are read through super because getName is overridden to return the message class
		// name.
		builderClassName				= super.getName();
		builderClass					= super.getJavaClass();
		
		protoClass						= JXUtilities.loadClass(this.protoClassName, databaseInfo.getClassLoader());
			
		// getDeclaredMethod throws NoSuchMethodException if newBuilder() or newBuilder(message) is
		// absent, which fails construction.
		newBuilderMethod_               = protoClass.getDeclaredMethod(NEWBUILDER_METHOD_NAME, (Class[])null);
		
		Class[] clarr = new Class[1];
		clarr[0] = protoClass;
		newBuilderFromInstanceMethod_   = protoClass.getDeclaredMethod(NEWBUILDER_METHOD_NAME, clarr);
		
		newInstanceFromBuilderMethod_   = builderClass.getDeclaredMethod(BUILD_METHOD_NAME, (Class[])null);
	}
	
	public String getName() {
		return protoClassName;
	}

	public Object getBuilder()
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		// The receiver is ignored because newBuilder is static.
		Object builder = 
				newBuilderMethod_.invoke(protoClass, (Object[])null); //Static method, no arguments
		
		return builder;
	}
	
	public Object getBuilderFromInstance(Object protoObj)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		// This copies an existing message into a new Builder. The static call ignores protoClass
		// as receiver.
		Object builder = 
				newBuilderFromInstanceMethod_.invoke(protoClass, new Object[]{protoObj});
		
		return builder;
	}
	
	public Object getInstanceFromBuilder(Object builderObj)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		Object instance = 
				newInstanceFromBuilderMethod_.invoke(builderObj, (Object[])null);
		return instance;
	}

	public Object getNewInstance()
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		// The result is a message built from an empty Builder.
		return getInstanceFromBuilder(getBuilder());
	}

	/**
	 * "$Builder" is appended to form the nested class's binary name.
	 */
	public static String getBuilderClassName(String protoClassName) {
		return protoClassName + BUILDER_CLASSNAME_EXTENSION;
	}
	
}
