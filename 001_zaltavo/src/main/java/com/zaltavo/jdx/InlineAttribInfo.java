/*
 * Maps a field of an embedded object onto a column of its owner: every get and set first reads the
 * parent attribute to reach the embedded value, then applies the inline attribute to it. The
 * column name comes from the attribute name through JDXUtil.getNormalizedDDLName with 30.
 */
package com.zaltavo.jdx;

public class InlineAttribInfo extends AttribInfo {

	ComplexAttribInfo		parentAttribInfo = null;
	AttribInfo			inlineAttribInfo = null;
	
	public InlineAttribInfo(String name, ComplexAttribInfo parentAttrib, AttribInfo inlineAttrib)
	{
		super(name, inlineAttrib.getReflectionType());
		String inlineColumnName = JDXUtil.getNormalizedDDLName(name, 30);
		setColumnName(inlineColumnName);
		
		this.parentAttribInfo = parentAttrib;
		this.inlineAttribInfo = inlineAttrib;
	}
	
  	public void setValue(Object object, Object value) throws Exception {

  		Object parentValue = parentAttribInfo.getValue(object);
  		// When the embedded object is null, the set is dropped without error and no embedded
  		// object is created; getValue returns null in the same case.
  		if (parentValue != null) {
  			inlineAttribInfo.setValue(parentValue, value);
  		}
    }
  	
  	public Object getValue(Object object) throws Exception {

  		Object parentValue = parentAttribInfo.getValue(object);
  		if (parentValue != null) {
  			return inlineAttribInfo.getValue(parentValue);
  		}
  		return null;
    }
}
