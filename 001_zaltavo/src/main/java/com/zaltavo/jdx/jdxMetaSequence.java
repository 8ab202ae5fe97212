/*
 * Serializable record of a named sequence's starting value, next value and maximum increment.
 */
package com.zaltavo.jdx;

import java.io.Serializable;

public class jdxMetaSequence implements Serializable {
    public String jdxORMId;
    public String seqName;
    public int startingValue;
    public int nextValue;
    public int maxIncrement;
}
