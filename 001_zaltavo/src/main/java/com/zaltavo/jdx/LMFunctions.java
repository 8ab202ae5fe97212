/*
 * Static helpers over name strings: a reversible character substitution, a check letter and a
 * numeric code derived from the characters, and a two-way table between four product names and
 * two-letter codes. Each works only on its argument and keeps no state.
 */
package com.zaltavo.jdx;

public class LMFunctions {

	public static String decodeString(String encodedName) {
		StringBuffer decodedName = new StringBuffer();

		for (int i = 0; i < encodedName.length(); i++) {
			char theChar = encodedName.charAt(i);
			// The two lookup strings hold the same characters in different order, none repeated,
			// so encodeString undoes this, and characters outside them pass through unchanged.
			int index = "UOIEAsprntSPRNTuoieacm13579z.".indexOf(theChar);
			if (index != -1) {
				decodedName.append("13579cmSPRNTaeiouAEIOUsprnt.z".substring(
						index, index + 1));
			} else {
				decodedName.append(theChar);
			}
		}

		return decodedName.toString();
	}

	public static String encodeString(String decodedName) {
		StringBuffer encodedName = new StringBuffer();

		for (int i = 0; i < decodedName.length(); i++) {
			char theChar = decodedName.charAt(i);
			int index = "13579cmSPRNTaeiouAEIOUsprnt.z".indexOf(theChar);
			if (index != -1) {
				encodedName.append("UOIEAsprntSPRNTuoieacm13579z.".substring(
						index, index + 1));
			} else {
				encodedName.append(theChar);
			}
		}

		return encodedName.toString();
	}

	/*
	 * Based on char values of the user name. Returns a sanity code in the range
	 * "A" to "Y" (both inclusive)
	 */
	public static char getSanityCode(String userName) {
		// Needs at least 57 characters or substring throws; only characters 7 to 56 count. The XOR
		// stays non-negative, so the remainder is 0 to 24, e.g. 30 gives 5 and the letter F.
		char[] chars = (userName.substring(7, 57)).toCharArray();
		int runningXor = 71;
		for (int i = 0; i < chars.length; i++) {
			runningXor ^= (int) chars[i];
		}

		runningXor = runningXor % 25; // range: 0 to 24
		return (char) ('A' + runningXor);
	}

	/*
	 * Based on the character values of the first 57 characters of the name.
	 */
	public static String getHash(String limitedName) {
		int hash = 0;
		// E.g. 57 characters of value 97 sum to 5529, and 5529 % 569 = 408, giving "408"; a
		// remainder of 50 would become 150.
		for (int i = 0; i < 57; i++) {
			hash += limitedName.charAt(i);
		}
		hash = hash % 569; // range: 0 to 568

		if (hash < 100) {
			hash += 100; // range: 100 to 568
		}

		return (new Integer(hash)).toString();
	}

	public static String getProductCode(String productName) throws Exception {
		if (productName.equals("JDXACombo1")) {
			return "Cm";
		}

		if (productName.equals("JDXAClassic")) {
			return "cC";
		}

		if (productName.equals("JDXALite")) {
			return "CL";
		}

		if (productName.equals("JDXAEnterprise")) {
			return "cE";
		}

		// Unknown names throw here, while getProductName returns the text UNKNOWN for unknown
		// codes instead.
		throw new Exception("UNKNOWN product name " + productName);
	}

	public static String getProductName(String productCode) throws Exception {
		if (productCode.equals("Cm")) {
			return "JDXACombo1";
		}

		if (productCode.equals("cC")) {
			return "JDXAClassic";
		}

		if (productCode.equals("CL")) {
			return "JDXALite";
		}

		if (productCode.equals("cE")) {
			return "JDXAEnterprise";
		}

		return "UNKNOWN";
	}

} // LMFunctions
