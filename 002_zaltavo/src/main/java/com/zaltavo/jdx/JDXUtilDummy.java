package com.zaltavo.jdx;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A class with one public field of each Java type that JDX maps. JDXUtil hands out its fields as
 * the types of virtual and reverse-engineered attributes, and JDXMeta registers it as a dummy
 * class with primary key fieldInt.
 */
public class JDXUtilDummy {
	public char fieldChar;
	public boolean fieldBoolean;
	public byte fieldByte;
	public short fieldShort;
	public int fieldInt;
	public long fieldLong;
	public float fieldFloat;
	public double fieldDouble;
	public String fieldString;
	public Character fieldJavaLangCharacter;
	public Boolean fieldJavaLangBoolean;
	public Byte fieldJavaLangByte;
	public Short fieldJavaLangShort;
	public Integer fieldJavaLangInteger;
	public Long fieldJavaLangLong;
	public Float fieldJavaLangFloat;
	public Double fieldJavaLangDouble;
	public BigInteger fieldBigInteger;
	public BigDecimal fieldBigDecimal;
	public java.util.Date fieldDate;
	public java.sql.Date fieldSqlDate;
	public java.sql.Time fieldTime;
	public java.sql.Timestamp fieldTimestamp;
	public byte[] fieldByteArray;
	public Vector fieldVector;
	public Hashtable fieldHahstable;
	public ArrayList fieldArrayList;
	public List fieldList;
	public Object fieldObject;
}
