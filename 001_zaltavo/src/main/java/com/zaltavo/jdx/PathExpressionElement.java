/*
 * Describes one step of a path expression (a table, a complex attribute or a simple attribute of a
 * class), linked to the following step through next. It renders SQL fragments: the alias or table
 * name, a table-qualified column for a simple attribute, and an equality join for a complex
 * attribute.
 */
package com.zaltavo.jdx;

// Describes an element in a path expression:
final class PathExpressionElement
{
  int kind = TABLE;
  static final int TABLE = 0;
  static final int COMPLEX_ATTRIB = 2;
  static final int SIMPLE_ATTRIB = 3;
    
  ClassInfo classInfo; 
  AttribInfo attrib = null;

  public PathExpressionElement( int kind, ClassInfo ci, AttribInfo ai) throws Exception { 
      // Only the complex-attribute kind is validated; the other kinds accept any attribute.
      if( kind == COMPLEX_ATTRIB) {
          if( !(ai instanceof ComplexAttribInfo)) {
              throw new Exception( ci.getName() + "." + ai.getName( ) + " must be a complex attribute to participate in a path expression");
          }
      }
      this.kind = kind;
      this.classInfo = ci; 
      this.attrib = ai; 
      this.next = null;
  }
  
  PathExpressionElement next = null; 
  String alias = null;
  
  // Get the alias, if any, or table name:
  public final String getAlias( ) {
      if( alias != null) return alias;
      String alias = classInfo.getTableName();
      return alias;
  }
  
  // Get the column reference:
  public final String getColumnRef( ) {
      String sql = "";
      if( this.kind == SIMPLE_ATTRIB) {
          sql += classInfo.getTableName();
          sql += ".";
          sql += this.attrib.getColumnName();
      }
      // Any kind other than SIMPLE_ATTRIB yields an empty string, not null.
      return sql;
  }
  
  // Get join condition:
  public final String getJoinCondition( ) throws Exception {
      if( this.kind != COMPLEX_ATTRIB) return null;
      
      String sql = "";
      String srcAlias = getAlias(); 

      AttribInfo[] srcAttribs = ((ComplexAttribInfo) this.attrib).getSourceAttribs();

      ReferenceKeyInfo rki = ((ComplexAttribInfo) this.attrib).getTargetKey();
      AttribInfo[] tgtAttribs = rki.getSourceAttribs();
      String tgtClass = rki.getClassInfo().getTableName();
     
      // Source and target key columns are paired by position. For example, sources A and B with
      // target columns X and Y on table T give (S.A=T.X) AND (S.B=T.Y), where S is the alias.
      for( int i = 0; i < srcAttribs.length; i++) {
          if( i > 0) sql += " AND ";
          sql += "(";
          sql += srcAlias + "." + srcAttribs[i].getColumnName();
          sql += "=";
          sql += tgtClass + "." + tgtAttribs[i].getColumnName();
          sql += ")";
      }
      return sql;
  }  
}
