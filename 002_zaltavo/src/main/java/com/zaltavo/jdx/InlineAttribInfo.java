/*
 * Maps a column onto a field of an object that another attribute holds. Reads and writes go
 * through the holder attribute, then through the inner attribute.
 */
package com.zaltavo.jdx;

public class InlineAttribInfo extends AttribInfo
{
	ComplexAttribInfo holderAttribInfo = null;
	AttribInfo innerAttribInfo = null;

    public InlineAttribInfo(String name, ComplexAttribInfo holderAttribInfo, AttribInfo innerAttribInfo)
    {
        super(name, innerAttribInfo.getReflectionType());

        // The column name comes from the inline name, normalized and limited to 63, not from the
        // inner attribute.
        setColumnName(JDXUtil.getNormalizedDDLName(name, 63));
        this.holderAttribInfo = holderAttribInfo;
        this.innerAttribInfo = innerAttribInfo;
    }

    @Override
	public void setValue (Object objectWithAttrib, Object value) throws Exception
	{
		// When the holder attribute returns null, setValue does nothing and getValue returns null.
		Object holderObject = getHolderObject(objectWithAttrib);
		if (holderObject != null)
			innerAttribInfo.setValue (holderObject, value);
	}

	@Override
	public Object getValue (Object objectWithAttrib) throws Exception
	{
		Object holderObject = getHolderObject(objectWithAttrib);
		if (holderObject != null)
			return innerAttribInfo.getValue (holderObject);
		else
			return null;
	}

	protected Object getHolderObject (Object objectWithAttrib) throws Exception
	{
		return this.holderAttribInfo.getValue(objectWithAttrib);
	}
}
