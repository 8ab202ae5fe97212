/*
 * Holds the constants shared by the license manager components: feature names with versions and
 * two-character codes, flag bits and their labels, license type and upgrade markers, encoding
 * values, and the field layout of the application id. Each layout offset is derived from the end
 * of the field before it, so changing one length shifts every later field.
 */
package com.zaltavo.util;

/**
 * Constants shared between internal components of the JDX license manager. 
 */
public class JDXLMUtil
{
	/**
	 * Each version string is four characters, the same as productVersionLen.
	 */
	public static final String FEATURE_JDXACombo1 = "JDXACombo1";
	public static final String VERSION_JDXACombo1 = "01.0";

	public static final String FEATURE_JDXAClassic = "JDXAClassic";
	public static final String VERSION_JDXAClassic = "01.0";

	public static final String FEATURE_JDXALite = "JDXALite";
	public static final String VERSION_JDXALite = "01.0";

	public static final String FEATURE_JDXAEnterprise = "JDXAEnterprise";
	public static final String VERSION_JDXAEnterprise = "01.0";	

	/**
	 * Each code is two characters, matching productCodeLen, so it fills the product code field at
	 * offsets 7 and 8.
	 */
	public static final String FEATURE_JDXACombo1Code = "Cm";
	public static final String FEATURE_JDXAClassicCode = "cC";
	public static final String FEATURE_JDXALiteCode = "CL";
	public static final String FEATURE_JDXAEnterpriseCode = "cE";
	
	public static final String FEATURE_UNKNOWN = "UNKNOWN";

	//Package name used for evaluation licenses.
	public static final String JDXA_EVAL_PACKAGENAME = "JDXForAndroid.Evaluation.Package";


	/** 
	 * flag settings 
	 */
	public static final int FLAG_EVAL = 0x01;
	/**
	 * The flags are distinct powers of two, so they can be combined, for example FLAG_EVAL |
	 * FLAG_REVIEWER is 5, and each can be tested with a bitwise AND.
	 */
	public static final int FLAG_RESELLER = 0x02;
	public static final int FLAG_REVIEWER = 0x04;

	public static final String FLAG_BLANK_STR = "";
	public static final String FLAG_RESELLER_STR = "RESELLER";	
	public static final String FLAG_REVIEWER_STR = "REVIEWER";	

	/** 
	 * Numeric constant values 
	 */
	public static final int charAValue = Character.digit('A', 10);
	/**
	 * Character.digit returns -1 for 'A' in radix 10 and 1 for '1', so charAValue is -1 and
	 * char1Value is 1.
	 */
	public static final int char1Value = Character.digit('1', 10);

	/** 
	 * Internal byte values 
	 */
	public static final char EVAL_LIC='E';
	/**
	 * Each marker is one character, the width given by licTypeLen.
	 */
	public static final char NORMAL_LIC='N'; 
	public static final char SUBSCRIPTION_LIC='S'; 

	/**
	 * One of these fills the single character at upgradeByteOffset.
	 */
	public static final char UPGRADE_ALLOWED='a';
	public static final char UPGRADE_DISALLOWED='d';

	public static final char ENCODE_STYLE1='P';


	/** 
	 * Encoding variables. 
	 */
	public static final char xorChar='G';

	public static final int sanitySeed=71; 

	public static final char infoSeperator=';';
	public static final String filler = "JDXAnLY5p3bBZrPG5nST73aQQPR9Xf98G6sLPq2B7UVXZpwDA123456789ad763pwH";

	public static final String seq1 = "13579cmSPRNTaeiouAEIOUsprnt.z";
	public static final String seq2 = "UOIEAsprntSPRNTuoieacm13579z.";

	public static final String TRIAL_KEY = "trl";
	public static final String NUMCLASSES_KEY= "cls";
	public static final String CSTUMORNAME_KEY= "cst";

	public static final int HASH_VALUE= 569;

	/** 
	 * Key sizing constants: 
	 */
	public static final int licKeyLen=60;	
	public static final int numClassesUnlimited = 85; //Indicates an unlimited number of classes.

	/**
	 * Offset values: ALL offsets are measured within the applicationId.
	 */
	public static final int appIdLenOffset =0;
	/**
	 * The layout starts with one character each for the length at 0, the encode style at 1 and the
	 * sanity byte at 2.
	 */
	public static final int appIdLenLen=1;
	public static final int encodeStyleByteOffset=1;
	public static final int encodeStyleByteLen=1;
	public static final int sanityByteOffset=2; 
	public static final int sanityByteLen=1;
	/**
	 * The product version takes offsets 3 to 6 and ends at 7.
	 */
	public static final int productVersionOffset=sanityByteOffset + sanityByteLen;
	public static final int productVersionLen=4;
	public static final int productVersionEnd=productVersionOffset + productVersionLen;
	public static final int productCodeOffset=productVersionEnd;
	public static final int productCodeLen=2;
	public static final int productCodeEnd=productCodeOffset + productCodeLen;
	/*
	 * Begin component  A
	 */
	public static final int appIdPart1Offset =productCodeEnd;
	/**
	 * Part 1 takes offsets 9 to 11.
	 */
	public static final int appIdPart1Len=3;
	public static final int appIdPart1End=appIdPart1Offset + appIdPart1Len;
	/**
	 * The license type sits at offset 12 and the upgrade byte at 13.
	 */
	public static final int licTypeOffset=appIdPart1End;
	public static final int licTypeLen=1;	
	public static final int upgradeByteOffset=licTypeOffset + licTypeLen;
	public static final int upgradeByteLen=1;	

	/**
	 * The expiry date takes offsets 14 to 18 and ends at 19.
	 */
	public static final int expiryDateOffset=upgradeByteOffset + upgradeByteLen;
	public static final int expiryDateLen=5;
	public static final int expiryDateEnd=expiryDateOffset + expiryDateLen;

	/**
	 * The class count takes offsets 19 and 20 and ends at 21.
	 */
	public static final int maxClassesNumOffset=expiryDateEnd;
	public static final int maxClassesNumLen=2;
	public static final int maxClassesNumEnd=maxClassesNumOffset + maxClassesNumLen;	

	/*
	 *  Begin component  B
	 */
	public static final int appIdPart2Offset=maxClassesNumEnd;
	/**
	 * Part 2 takes offsets 21 to 56 and ends at 57.
	 */
	public static final int appIdPart2Len=36;
	public static final int appIdPart2End=appIdPart2Offset + appIdPart2Len;

	public static final int hashCodeOffset=appIdPart2End;
	public static final int hashCodeLen=3;
	/**
	 * The hash code takes offsets 57 to 59 and ends at 60, the same as licKeyLen.
	 */
	public static final int hashCodeEnd=hashCodeOffset + hashCodeLen;

	public static final int maxAppIdLen=39;

	/**
	 * This is 86,400,000, which fits in an int, so the multiplication does not overflow before it
	 * is widened to long.
	 */
	public static final long oneDayMS=(1000 * 60 * 60 * 24);
	public static final String perp1="10"; 
	public static final String perp2="olO";
	public static final String expireDatePrefix="12";
	public static final int expiryDateModulo= 1001;
	public static final int expiryDateMultiplier=3;
	public static final int maxNumClassesForLiteVersion=10;
} //class JDXLMUtil
