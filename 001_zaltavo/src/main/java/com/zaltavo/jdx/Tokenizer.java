/*
 * Splits predicate text into Tokens and rewrites it as SQL through translatePredicate. Delimiters,
 * and words inside single quotes, pass through unchanged as type 14. Aggregate calls are
 * recognised by reading ahead, with one token of pushback shared through pushedBack. A dotted path
 * of three or more parts that starts with jdxObject becomes a subquery: buildSelect walks
 * reference keys across ClassInfos, links PathExpressionElements, and uses buildFromClause for the
 * FROM list. A bare attribute name becomes its column name.
 */
package com.zaltavo.jdx;

import java.io.IOException;
import java.util.StringTokenizer;

public class Tokenizer
{
	StringTokenizer tokenizer;
	
	String pushedBack;
	
	boolean inQuote; // Set while inside a single-quoted literal
	
	/**
	 * Delimiters are returned as tokens, so spaces, parentheses and quotes survive into the
	 * translated text.
	 */
	private final static String delimiters = "=<>()\t\n\r '%" ;
	
	public Tokenizer(String s)
	{
	    tokenizer = new StringTokenizer(s, delimiters, true);
		pushedBack = null;
		inQuote = false;
	}
	
	private String nextRawToken() throws IOException
	{
		String token;
		
		// Pushback is read first so the token read ahead after an aggregate name is not lost.
		if (pushedBack != null) {
			token = pushedBack;
			pushedBack = null;
		} else {
			if (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
			} else {
				token = null;
			}
		}
		
		return token;
	}
	
	public Token nextToken() throws Exception
	{
		try {
			String token = nextRawToken();
			
			if (token == null) {
				return null;
			}
			
			// Each delimiter arrives as a single character, and a quote toggles inQuote. In name =
			// 'a b', the words a and b come back as passthru tokens rather than variables.
			if (delimiters.indexOf(token, 0)  != -1) {
				if (token.equals("'")) { 
					if (!inQuote) {
						inQuote = true;
					} else {
						inQuote = false;
					}
				}
					return new Token(14, token);
			} else {
				if (inQuote) {
					return new Token(14, token);
				}
			}
			
			// Determine whether or not this is an aggregate function, e.g. sum(path_expression);
			int i;
			int aggregate = -1;
			
			// Matches sum, avg, count, max or min in any case and keeps its index.
			for (i=0; i<Token.aggregateNames.length; ++i) {
				if (token.equalsIgnoreCase(Token.aggregateNames[i])) {
					aggregate = i;
					break;
				}
			}
			
			if (aggregate >= 0) {
				// The form must be name, "(", target, ")" with no whitespace inside the
				// parentheses, since whitespace is itself a token and would be taken as the
				// target.
				String nextToken = nextRawToken();
				
				if (nextToken != null && nextToken.equals("(")) {
					String aggrTarget = nextRawToken();

					nextToken = nextRawToken();
					if (nextToken == null || !nextToken.equals(")")) {
						throw new Exception("Aggregate function argument not closed by ')'");
					}

					// E.g. sum(jdxObject.dept.salary);
					if (isPathExpression(aggrTarget)) {
						return (new Token(13, aggrTarget, aggregate));
					} else {
						return (new Token(12, aggrTarget, aggregate));
					}
				}
				// Here if the aggregate function name is not followed by '('
				pushedBack = nextToken;
				return (new Token(8, Token.aggregateNames[aggregate]));
			}
			
			if (isPathExpression(token)) {
				return new Token(11, token);
			} else {
                return new Token(8, token);
			}
		} catch (IOException ie) {
			throw (new Exception("Caught an I/O exception." + ie.getMessage()));
		}
	}
	
	private static boolean isPathExpression(String token)
	{
		// Needs more than two dot-separated parts and a leading jdxObject: "jdxObject.dept.name"
		// qualifies, "jdxObject.name" does not.
		StringTokenizer tk = new StringTokenizer(token, ".");
		
		if (tk.countTokens() > 2) {
			String str = tk.nextToken();
			
			if (str.equalsIgnoreCase("jdxObject")) {
				return true;
			}			
		}
		
		return false;
	}

	// Process a predicate: path expressions starting with jdxObject become sub-selects,
	// and unqualified attribute names become column names.
	public static final String translatePredicate(ClassInfo rootClassInfo, String predicate) throws Exception
	{
		if (predicate == null)
			return null;
		
		String resultStr = "";
		Tokenizer tk = new Tokenizer(predicate);
		Token t;
		int tt;
		
		while ((t = tk.nextToken()) != null) {
			tt = t.typeNum();
			// The argument is emitted as written, e.g. sum(salary) becomes " sum(salary) ".
			if (tt == 12) { // E.g. sum(salary)
				resultStr += " " + Token.aggregateNames[(int)t.numValue()];
				resultStr += "(";
				resultStr += t.unparse();
				resultStr += ") ";
			} else if (tt == 11) {
				resultStr += " (";
				// The path expression is replaced by its parenthesized subquery.
				resultStr += buildSelect(rootClassInfo, t.unparse(), null);
				resultStr += ") ";
			} else if (tt == 13) {
				resultStr += " (";
				resultStr += buildSelect(rootClassInfo, t.unparse(), Token.aggregateNames[(int)t.numValue()]);
				resultStr += ") ";
			} else if (tt == 8) { // This is a single (unqualified) attribute name
					String attribName = t.unparse();
					// A known attribute is replaced by its column name; an unknown word is copied
					// as typed.
					AttribInfo regularAttribInfo = rootClassInfo.getRegularOrImplicitAttribInfo(attribName);
					
					if (regularAttribInfo == null) {
						resultStr += attribName;
					} else {
						resultStr += " " + regularAttribInfo.getColumnName();
					}
			} else if (tt == 0 || tt == 14) {
				resultStr += t.unparse();
			} else {
				resultStr += t.unparse();
			}
		}

		return resultStr;
	}

	/**
	 * Walks the dotted path from the root class. Each part except the last must have a target
	 * reference key, and the walk moves to that key's class, or to its element class for
	 * collections. For jdxObject.dept.name the result is SELECT name's column reference FROM the
	 * alias of the name element WHERE the dept element's join condition.
	 */
	private static String buildSelect(ClassInfo rootClassInfo, String predicate, String aggregate) throws Exception
	{
		ClassInfo classInfo = rootClassInfo;
		String className = classInfo.getName();
		StringTokenizer st = new StringTokenizer(predicate, ".");
		String token = st.nextToken();
		AttribInfo attribInfo = null;
		String attribName;
		boolean lastReached = false;
		
		if (!token.equalsIgnoreCase("jdxObject")) {
			throw (new Exception("First part of the path expression must be jdxObject"));
		}
		
		PathExpressionElement firstElement = null, currentElement, prevElement=null, lastElement = null;
		
		while (!lastReached) {
			attribName = st.nextToken(); 
			if ((attribInfo = classInfo.getAnyAttribInfo(attribName)) == null) {
				throw (new Exception("Attribute " + attribName + " not found in the class " + className)); 
			}
			
			if (st.hasMoreTokens()) {
				currentElement = new PathExpressionElement(2, classInfo, attribInfo);
				// Every attribute before the last in the path must be a ComplexAttribInfo, or this
				// cast fails.
				ReferenceKeyInfo targetReferenceKey = ((ComplexAttribInfo)attribInfo).getTargetKey();
				
				if (targetReferenceKey == null) {
					throw (new Exception("Attribute " + className + "." + attribName + " does not have a reference key defined"));
				}
				
				classInfo = targetReferenceKey.getClassInfo();
				if (classInfo instanceof CollectionClassInfo) { // A collection; use its element class
					classInfo = ((CollectionClassInfo)classInfo).getElementClassInfo();
				}
				className = classInfo.getName();
			} else {
				// Get last element of the path expression
				currentElement = new PathExpressionElement(3, classInfo, attribInfo);
				lastReached = true;
			}
			
			if (firstElement == null) {
				firstElement = currentElement;
				// The first element is aliased jdxObject, which links the subquery to the outer
				// query row.
				firstElement.alias = "jdxObject";
			}

			lastElement = currentElement;
			
			if (prevElement != null) {
				prevElement.next = currentElement;
			}
			
			prevElement = currentElement;
		}
		
		String sqlStr = "";
		
		sqlStr += "SELECT ";
		
		if (aggregate != null) {
			sqlStr += aggregate + "(" + lastElement.getColumnRef() + ")";
		} else {
			sqlStr += lastElement.getColumnRef();
		}
		
		sqlStr += " FROM " + buildFromClause(firstElement.next) + " WHERE ";
		
		// Now build the where clause
		currentElement = firstElement;
		// Stops before the last element, so it contributes only the selected column and no join
		// condition.
		while (currentElement != lastElement) {
			if (currentElement  != firstElement) {
				sqlStr += " AND ";
			}
			sqlStr += currentElement.getJoinCondition();
			
			currentElement = currentElement.next;
		}
		
		return sqlStr;
	}

	/**
	 * Lists the aliases from the given element to the end, comma separated; buildSelect starts
	 * from the second element, so the jdxObject alias is left out.
	 */
	private static String buildFromClause(PathExpressionElement firstElement)
	{
		PathExpressionElement currentElement = firstElement;
		String fromClause = "";
		int i = 0;
		
		while (currentElement != null) {
			if (i > 0) {
				fromClause += ", ";
			}
			fromClause += currentElement.getAlias();
			currentElement = currentElement.next;
			++i;
		}
		
		return fromClause;
	}
}
