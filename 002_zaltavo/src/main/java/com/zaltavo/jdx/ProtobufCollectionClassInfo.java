/*
 * Describes a collection whose elements are Protobuf messages. The parent collection metadata is
 * built around the element's generated Builder class, while the message class is loaded separately
 * and its newBuilder and build methods are looked up once by reflection. New elements come from
 * calling newBuilder and then build, and an existing message can be turned back into a builder
 * through the one-argument newBuilder.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProtobufCollectionClassInfo extends CollectionClassInfo implements ProtobufHandler {
	
	private String protoElementClassName;					//Name of the element Protobuf class of a collection Protobuf class
	
	private Class  elementClass;						//Element class of a Protobuf collection

	private String builderClassName;		//Name of the Builder class of the Protobuf class
	private Class  builderClass;						//Builder class of the Protobuf class

	protected Method newBuilderMethod_ = null;                               //Static method newBuilder() of protobuf class
	protected Method newBuilderFromInstanceMethod_ = null;                   //Method newBuilder(Object pojo) of protobuf class
	protected Method newInstanceFromBuilderMethod_ = null;                   //Regular method build() of Builder class

	public ProtobufCollectionClassInfo(DatabaseInfo databaseInfo, String className, int collectionType, String elementClassName,
			int elementContainment, TableInfo tableInfo) 
	throws ClassNotFoundException, Exception, IllegalAccessException, InstantiationException {
	
		// The superclass receives the element's Builder class name (element name plus "$Builder"),
		// so super.getName() and super.getJavaClass() below refer to the builder, not the message.
		super(databaseInfo, className, collectionType, ProtobufClassInfo.getBuilderClassName(elementClassName),
				elementContainment, tableInfo, false);

		this.protoElementClassName				= elementClassName;
		builderClassName				= super.getName();
		builderClass					= super.getJavaClass();
		
		elementClass					= JXUtilities.loadClass(this.protoElementClassName, databaseInfo.getClassLoader());

		// getDeclaredMethod throws NoSuchMethodException when the loaded class has no method with
		// this exact signature, which aborts construction.
		newBuilderMethod_               = elementClass.getDeclaredMethod(ProtobufClassInfo.NEWBUILDER_METHOD_NAME, (Class[])null);
		
		// The one-argument newBuilder is matched on the message class itself as its parameter
		// type.
		Class[] clarr = new Class[1];
		clarr[0] = elementClass;
		newBuilderFromInstanceMethod_   = elementClass.getDeclaredMethod(ProtobufClassInfo.NEWBUILDER_METHOD_NAME, clarr);
		
		newInstanceFromBuilderMethod_   = builderClass.getDeclaredMethod(ProtobufClassInfo.BUILD_METHOD_NAME, (Class[])null);

		// setup() runs only after every reflective handle above has been assigned.
		setup();
	}
	
	public String getElementClassName() {
		return protoElementClassName;
	}
	
	/**
	 * Returns the element message class name, the same value as getElementClassName(), not the
	 * builder name held by the superclass.
	 */
	public String getName() {
		return protoElementClassName;
	}

	public Object getBuilder()
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		Object builder = 
				newBuilderMethod_.invoke(elementClass, (Object[])null); //Static method, no arguments
		return builder;
	}
	
	public Object getBuilderFromInstance(Object protoObj)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		Object builder = 
				newBuilderFromInstanceMethod_.invoke(elementClass, new Object[]{protoObj});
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
		
		return getInstanceFromBuilder(getBuilder());
	}

}
