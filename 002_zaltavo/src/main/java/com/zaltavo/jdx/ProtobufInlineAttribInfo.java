package com.zaltavo.jdx;

public class ProtobufInlineAttribInfo extends InlineAttribInfo {
	ProtobufHandler handler; //Inversion of Control for getting the builder of the Protobuf of the referenced object(inner object)
	
	public ProtobufInlineAttribInfo( String name, ComplexAttribInfo hai, AttribInfo iai, ProtobufHandler handler) {

		super(name, hai, iai);

		this.handler = handler;
	}

	/**
	 * Returns a Builder for the holder message rather than the message itself, so inner values can
	 * be set through it. A null holder stays null.
	 */
	protected Object getHolderObject(Object ownerObject) throws Exception {
		Object holderObject;
		if ((holderObject = super.getHolderObject(ownerObject)) != null) return handler.getBuilderFromInstance(holderObject);
		return null;
	}
}
