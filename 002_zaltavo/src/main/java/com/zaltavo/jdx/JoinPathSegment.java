/*
 * Describes one step of a path expression over mapped classes and turns it into SQL text. Kind 3
 * gives a table-qualified column, and kind 2 gives an AND-joined equality condition between source
 * and target key columns.
 */
package com.zaltavo.jdx;

final class JoinPathSegment 
{
	// The path segments are chained through 'next'.
	// Kind 2 joins over a complex (reference) attribute;
	// kind 3 yields a qualified table column name.
	int                  kind;
	
	ClassInfo	 		classInfo;
	AttribInfo	 		attribInfo;
	JoinPathSegment     next = null;

	// replaces the table name when set
	String				alias = null;
	

	public JoinPathSegment(int aKind, ClassInfo ci, AttribInfo ai) throws Exception 
	{
		kind = 0;
		
		// Only a complex attribute carries the source attributes and target key that
		// getJoinCondition casts to and reads.
		if (aKind == 2 && !(ai instanceof ComplexAttribInfo))
		{
			throw new Exception(ci.getName() + "." + ai.getName() + " must be a complex attribute to participate in a path expression");
		}
		
		kind = aKind;;
		classInfo = ci;
		attribInfo = ai;

		next = null;
	}
	
	
	public final String getAliasOrTableName()
	{
		if (alias != null)
		{
			return alias;
		}
		else
		{
			return classInfo.getTableName();
		}
	}
	
	
	public final String getTableColumnName()
	{
		String tableColumn = "";
		
		// Any other kind yields an empty string, not null.
		if (kind == 3)
		{
			tableColumn += classInfo.getTableName();
			tableColumn += ".";
			tableColumn += attribInfo.getColumnName();
		}
		
		return tableColumn;
	}
	
	
	public final String getJoinCondition() throws Exception
	{
		if (kind != 2)
		{
			return null;
		}
		
		String cond = "";

		String alias = getAliasOrTableName();

		// Columns pair by position, srcAttribs[i] with tgtAttribs[i]: two key columns give
		// (A.x=T.x) AND (A.y=T.y). Only the source side can use the alias; the target side always
		// uses its table name.
		AttribInfo[] srcAttribs = ((ComplexAttribInfo)attribInfo).getSourceAttribs();
		ReferenceKeyInfo rkInfo = ((ComplexAttribInfo)attribInfo).getTargetKey();
		
		AttribInfo[] tgtAttribs = rkInfo.getSourceAttribs();
		String tgtclass = rkInfo.getClassInfo().getTableName();
		
		for (int i = 0; i < srcAttribs.length; i++)
		{
			if (i > 0)
			{
				cond += " AND ";
			}
			cond += "(";
			cond += (alias + "." + srcAttribs[i].getColumnName());
			cond += "=";
			cond += (tgtclass + "." + tgtAttribs[i].getColumnName());
			cond += ")";
		}
		
		return cond;
	}
}
