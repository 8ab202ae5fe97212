/*
 * Abstracts the reflective builder lifecycle of a Protobuf message: callers get a fresh builder,
 * derive one from an existing message, or build a message from a builder without knowing the
 * generated class.
 */
package com.zaltavo.jdx;

import java.lang.reflect.InvocationTargetException;

public interface ProtobufHandler {
    
	public Object getBuilder()
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	
	public Object getBuilderFromInstance(Object pojo)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	
	public Object getInstanceFromBuilder(Object builderObj)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	
	public Object getNewInstance()
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
}
