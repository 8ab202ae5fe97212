/*
 * A lexical token produced by Tokenizer, holding a type code plus string, double and long values,
 * of which only some are set for any given type. unparse turns a token back into predicate text,
 * and toString names the type through typeNames.
 */
package com.zaltavo.jdx;

public class Token
{
	protected Token()
	{
	}

	/**
	 * Array index equals the type code, e.g. 14 is "passthru", and toString relies on this.
	 */
	final static String typeNames[] = { "symbol", "constant", "long constant",
			"numeric constant string", "function", "keyword", "eol", "string",
			"variable", "boolean operator", "operator", "path expression", "aggr_variable", "aggr_path_expression", "passthru"};
	
	/**
	 * For aggregate tokens, the index into this array is kept in nValue.
	 */
	final static String aggregateNames[] = {"sum", "avg", "count", "max", "min"};
	
	protected int type;
	protected String sValue;
	protected double nValue;
	protected long lValue;

	public double numValue()
	{
		return (nValue);
	}

	public long longValue()
	{
		return (lValue);
	}

	public int typeNum()
	{
		return (type);
	}
	
	Token(int t, String s)
	{
		type = t;
		sValue = s;
	}
	
	/**
	 * The int n is widened to double in nValue; Tokenizer passes the aggregate index here.
	 */
	Token(int t, String s, int n)
	{
		type = t;
		sValue = s;
		nValue = n;
	}

	public String unparse()
	{
		switch ( type ) {
			case 7: // string
				return ("'" + sValue + "'");
			case 1: // constant
				return ("" + nValue);
			case 2: // long constant
				return ("" + lValue);
			case 3: // numeric constant string
				return (sValue);
			case 0: // symbol
				{
					// A symbol keeps its character code in nValue, e.g. 40.0 unparses to "(".
					char buf[] =
					{ (char) nValue };

					return (new String(buf));
				}
			case 14: // passthru
				return (sValue);
		}

		return (sValue);
	}

	public String toString()
	{
		return ("TOKEN: Type=" + typeNames[type] + ", Numeric Value = "
				+ nValue + ", Long Value = "
				+ lValue + ", String Value = '"
				+ sValue + "'");
	}

	/**
	 * True only for a symbol token whose stored code equals c.
	 */
	public final boolean isSymbol(char c)
	{
		if ( this != null && typeNum() == 0 && numValue() == c )
			return (true);
		else
			return (false);
	}


}
