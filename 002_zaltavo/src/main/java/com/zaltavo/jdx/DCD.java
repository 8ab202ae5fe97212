/*
 * Validates a 60-character license key and turns it into license flags for runtime, basic tools,
 * server and studio, which the verify methods then test. init reads the key from the license file
 * when none is passed, cuts it at the first ';', and runs a fixed series of character-position
 * checks, each throwing a numbered error code. It then decodes an expiry and a user-name fragment
 * and sets the flags through setLicenseFlags, with extra server and studio flags for one product.
 * Expiry is kept as milliseconds since 1970, with -1 meaning none; isLicenseExpired compares it
 * with the clock and logs a warning when the end is near.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads and validates the JDX license key, including the expiry date
 * information it contains.
 */

public class DCD implements JDXLicMgr {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the multiplication fits in int, so it does not
	 * overflow.
	 */
	public static final long oneDayMS = 24 * 60 * 60 * 1000;
	/**
	 * isLicenseExpired logs its warning when fewer than this many days remain.
	 */
	public static final long warningDays = 10; // Number of days before which a
												// warning message is shown.

	public static final String JDX_INSTALL_RECORD_FILE = ".x4j7a";
	/**
	 * Static, so it is shared by every instance; init sets it before any check, so after the first
	 * call every later init returns at once, even if the first call threw.
	 */
	static boolean initialized = false;
	static String osName = System.getProperty("os.name");
	/**
	 * Decides the result of checkInstallFile when the install file is missing or cannot be read.
	 */
	static boolean isWindows = osName.startsWith("Windows");
	static int defaultLimit = 1000;
	boolean validFlag = false;
	boolean checkedFlag = false;
	boolean runTimeUpgradeAllowed = false;
	boolean basicToolsUpgradeAllowed = false;
	boolean serverUpgradeAllowed = false;
	boolean studioUpgradeAllowed = false;
	private String runTimeVersion = "05.0";
	private String basicToolsVersion = "05.0";
	private String serverVersion = "05.0";
	private String studioVersion = "05.0";
	boolean evalRunTimeLic = false;
	boolean evalBasicToolsLic = false;
	boolean evalServerLic = false;
	boolean evalStudioLic = false;
	boolean normalRunTimeLic = false;
	boolean normalBasicToolsLic = false;
	boolean normalServerLic = false;
	boolean normalStudioLic = false;
	boolean subscriptionRunTimeLic = false;
	boolean subscriptionBasicToolsLic = false;
	boolean subscriptionServerLic = false;
	boolean subscriptionStudioLic = false;
	int maxClassesLimit = 1000;
	/**
	 * Kept at 12 until init runs; init may set -1, meaning unlimited.
	 */
	int runTimeNumClassesAllowed = 12;
	int basicToolsNumClassesAllowed = 12;
	int serverNumClassesAllowed = 12;
	int studioNumClassesAllowed = 12;
	boolean liteVersion = false;

	/**
	 * Set by init or setExpiryDate; -1 stops isLicenseExpired from ever reporting expiry.
	 */
	private long expiryTime = -1; // Expiry date: in milliseconds
	private boolean expiryKnown = false;
	int licenseTypeCode = 0;
	String licensedUserName = "Eval";
	String companyName = "Company";
	String licenseFileName = null;
	int verbosity = 5;

	public static final String REMARK_KEY = "REM";
	public static final String COMMENT_KEY = "//";

	/**
	 * The BufferedReader b object must be ready to read. This method moves the
	 * reader to the next valid record.
	 */
	public static String getPastNoise(BufferedReader b) throws Exception {
		// Each line is trimmed, and empty lines and lines starting with REM or // are skipped. The
		// first other line is returned trimmed, or null at end of input. For example, "  // note",
		// "", " KEY " gives "KEY".
		String line;
		while ((line = b.readLine()) != null) {
			line = line.trim();
			if ((line.length() == 0) || line.startsWith(REMARK_KEY) || line.startsWith(COMMENT_KEY)) {
				continue; // Read the next record. Empty line or comment line.
			}
			return line;
		}
		return line;
	}

	/**
	 * Only stores the settings; the file is not read until init needs a key from it.
	 */
	public DCD(String licenseFileName, int verbosity) throws Exception {
		if (licenseFileName == null) {
			throw new Exception("License file name is null or invalid");
		}
		this.licenseFileName = licenseFileName;
		// For debugging and testing
		this.verbosity = verbosity;
	}

	/**
	 * Validates the license key and sets the license flags accordingly. If
	 * verbosity = 0, the resulting flags are dumped.
	 */
	@Override
	public void init(String licenseKey, String companyPlusLicensedUser) throws Exception {
		String expiryText;
		int pos;
		String companyAndUser;
		String licKey;

		if (initialized) {
			return;
		}

		initialized = true;
		// The key becomes the first non-comment line of the file; a file with only comments gives
		// null and the exception below.
		if (licenseKey == null) {
			licenseKey = loadLicenseKeyFromLicenseFile(licenseFileName);
			if (licenseKey == null) {
				throw new Exception("No license key specified for JDX in the license file " + licenseFileName);
			}
		}

		licKey = licenseKey;
		companyAndUser = companyPlusLicensedUser;
		// Check for validity of license key and set flags appropriately.
		DCD licMgr = this;

		String licenseKeyStr = licKey;

		boolean eval = false, subscription = false;
		String licenseType = "";
		if (licenseKeyStr == null) {
			throw new JDXException("Invalid License Key (null).  Error code 0. ");
		}

		// Ignore anything after a ';'.
		if ((pos = licenseKeyStr.indexOf(';')) != -1) {
			licenseKeyStr = licenseKeyStr.substring(0, pos);
		}

		if (licenseKeyStr.length() != 60) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 1. ");
		}
		JXUtilities.log("License key: " + licenseKeyStr);
		char licType;
		// Index 1 must be 'P', and index 2 must equal the code that LMFunctions.getSanityCode
		// derives from the key.
		if (licenseKeyStr.charAt(1) != 'P') {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 2. ");
		}
		char sanityCode = LMFunctions.getSanityCode(licenseKeyStr);
		if (licenseKeyStr.charAt(2) != sanityCode) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 3. ");
		}
		// Index 12 picks the license kind; exactly one of eval and subscription ends up true, or
		// neither for 'N'.
		if ((licType = licenseKeyStr.charAt(12)) == 'N') {
			eval = false;
			subscription = false;
			licenseType = "Normal License";
		} else if (licType == 'S') {
			eval = false;
			subscription = true;
			licenseType = "Subscription License";
		} else if (licType == 'E') {
			eval = true;
			subscription = false;
			licenseType = "Eval License";
		} else {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 4. ");
		}
		// Expiration date processing
		if (!licenseKeyStr.substring(57, 60).equals(LMFunctions.getHash(licenseKeyStr))) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 5. ");
		}

		// Characters 14 to 18 are decoded. One fixed decoded text means no expiry; anything else
		// must parse as a whole number of days since 1970. For example, 20000 gives
		// 1,728,000,000,000 ms.
		expiryText = LMFunctions.decodeString(licenseKeyStr.substring(14, 19));
		if (expiryText.equals("10olO")) {
			licMgr.expiryTime = -1; // The license never expires.
		} else {
			try {
				licMgr.expiryTime = Long.parseLong(expiryText) * oneDayMS; // Expiry date in days since 1970.
			} catch (Exception ex) {
				throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 6. ");
			}
		}
		licMgr.expiryKnown = true;

		// For example, 'K' at index 0 gives 10.
		int copyCount = licenseKeyStr.charAt(0) - 'A';
		// Here, we check for the min length.

		int minLength = Math.min(companyAndUser.length(), 39);
		// For non-eval keys the count must equal the argument's length capped at 39. For example,
		// a 25-character argument needs 'Z' at index 0.
		if (!eval && copyCount != minLength) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 7. ");
		}

		StringBuffer userBuffer = new StringBuffer();
		// The fragment takes up to three characters at 9 to 11 and the rest from index 21. For
		// example, count 10 gives 9 to 11 plus 21 to 27; count 2 gives 9 to 10; count 39 gives 9
		// to 11 plus 21 to 56, which stops just before the hash.
		pos = copyCount - 3;
		if (pos <= 0) {
			userBuffer.append(licenseKeyStr.substring(9, 9 + copyCount));
		} else {
			userBuffer.append(licenseKeyStr.substring(9, 12));
			userBuffer.append(licenseKeyStr.substring(21, 21 + pos));
		}
		String userNameTmp = LMFunctions.decodeString(userBuffer.toString());

		// For non-eval keys, the decoded fragment must match the start of companyAndUser.
		if (!eval && !userNameTmp.regionMatches(0, companyAndUser, 0, userNameTmp.length())) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 8. ");
		}
		// Characters 7 and 8 give the product code and characters 3 to 6 the version text.
		String productCode = licenseKeyStr.substring(7, 9);
		String verStr = licenseKeyStr.substring(3, 7);
		String productName = LMFunctions.getProductName(productCode);
		if (productName.equals("UNKNOWN")) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 9. ");
		}

		if (productName.equals("JDXLite")) {
			licenseType += " (Lite)";
		}
		// Characters 19 and 20 are read as a decimal number: up to 84 is a limit, 85 becomes -1
		// for unlimited, and higher values are rejected. Non-digits throw NumberFormatException
		// instead of a JDXException.
		String numFlagsString = licenseKeyStr.substring(19, 21);
		int numClasses = Integer.valueOf(numFlagsString).intValue();
		if (numClasses > 85) {
			throw new JDXException("Invalid License Key (" + licenseKeyStr + ")  Error code 10. ");
		}

		if (numClasses == 85) {
			numClasses = -1; // Unlimited number of classes allowed.
		}
		boolean upgrade = false;
		// Upgrade flags are only ever set to true here and in setLicenseFlags, never cleared.
		if (licenseKeyStr.charAt(13) == 'a') {
			upgrade = true;
		}
		// JDXCombo1 also sets the server and studio flags. The other three products set only the
		// runtime and tools flags, and JDXLite also marks liteVersion; a product name matching
		// none of these sets no flags.
		if (productName.equals("JDXCombo1")) {

			licMgr.setLicenseFlags(verStr, eval, subscription, upgrade, numClasses);

			if (eval) {
				licMgr.evalServerLic = true;
				licMgr.subscriptionServerLic = false;
				licMgr.normalServerLic = false;
			} else if (subscription) {
				licMgr.subscriptionServerLic = true;
				licMgr.evalServerLic = false;
				licMgr.normalServerLic = false;
			} else {
				licMgr.normalServerLic = true;
				licMgr.evalServerLic = false;
				licMgr.subscriptionServerLic = false;
			}
			if (upgrade) {
				licMgr.serverUpgradeAllowed = true;
			}
			licMgr.serverVersion = verStr;
			licMgr.serverNumClassesAllowed = numClasses;

			if (eval) {
				licMgr.evalStudioLic = true;
				licMgr.subscriptionStudioLic = false;
				licMgr.normalStudioLic = false;
			} else if (subscription) {
				licMgr.subscriptionStudioLic = true;
				licMgr.evalStudioLic = false;
				licMgr.normalStudioLic = false;
			} else {
				licMgr.normalStudioLic = true;
				licMgr.evalStudioLic = false;
				licMgr.subscriptionStudioLic = false;
			}
			if (upgrade) {
				licMgr.studioUpgradeAllowed = true;
			}
			licMgr.studioVersion = verStr;
			licMgr.studioNumClassesAllowed = numClasses;

		} else if (productName.equals("JDXProfessional")) {
			licMgr.setLicenseFlags(verStr, eval, subscription, upgrade, numClasses);
		} else if (productName.equals("JDXLite")) {
			licMgr.setLicenseFlags(verStr, eval, subscription, upgrade, numClasses);
			licMgr.liteVersion = true;
		} else if (productName.equals("JDXEnterprise")) {
			licMgr.setLicenseFlags(verStr, eval, subscription, upgrade, numClasses);
		}
		// End check for validity of license key.
		if (verbosity == 0) {
			licMgr.dump();
		}
	}

	/**
	 * Returns the first non-comment line, or null when there is none. Any failure is logged and
	 * rethrown as a plain Exception carrying the original message, and the reader is closed in
	 * every case.
	 */
	public static String loadLicenseKeyFromLicenseFile(String licenseFileName) throws Exception {
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = JXUtilities.getBufferedReader(licenseFileName);
			String firstNonLicenseRecord = getPastNoise(bufferedReader);
			return firstNonLicenseRecord;
		} catch (Exception ex) {
			String msg = "JDX license file  Error: " + ex.getMessage();
			JXUtilities.log(msg);
			throw new Exception(msg);
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
	}

	/**
	 * Exactly one of eval, subscription or normal is set for runtime and for tools, with eval
	 * taking precedence over subscription.
	 */
	private void setLicenseFlags(String verStr, boolean eval, boolean subscription, boolean upgrade, int numClasses) {
		if (eval) {
			evalRunTimeLic = true;
			evalBasicToolsLic = true;
			subscriptionRunTimeLic = false;
			subscriptionBasicToolsLic = false;
			normalRunTimeLic = false;
			normalBasicToolsLic = false;
		} else if (subscription) {
			subscriptionRunTimeLic = true;
			subscriptionBasicToolsLic = true;
			evalRunTimeLic = false;
			evalBasicToolsLic = false;
			normalRunTimeLic = false;
			normalBasicToolsLic = false;
		} else {
			normalRunTimeLic = true;
			normalBasicToolsLic = true;
			evalRunTimeLic = false;
			evalBasicToolsLic = false;
			subscriptionRunTimeLic = false;
			subscriptionBasicToolsLic = false;
		}
		if (upgrade) {
			runTimeUpgradeAllowed = true;
			basicToolsUpgradeAllowed = true;
		}
		runTimeVersion = verStr;
		basicToolsVersion = verStr;
		runTimeNumClassesAllowed = numClasses;
		basicToolsNumClassesAllowed = numClasses;
	}

	/**
	 * Drops the first two characters and parses the rest as a long. For example, "XX3003" passes
	 * 3003 to setExpiryDate.
	 */
	public void processExpirationDate(String expire) throws Exception {
		setExpiryDate(Long.valueOf(expire.substring(2)));
	}

	/**
	 * For example, 3003 % 1001 == 0, so expiryTime becomes 3003 / 3 = 1001. A value that is not a
	 * multiple of 1001 throws and leaves the previous expiry in place.
	 */
	@Override
	public void setExpiryDate(long expiryInfo) throws Exception {
		// The value must be a multiple of 1001; the expiry time is a third of
		// it.

		if (expiryInfo % 1001L != 0) {
			throw new Exception("JDX License Manager Exception: invalid expiry date ");
		}

		expiryTime = expiryInfo / 3;
		expiryKnown = true;
	}

	/**
	 * The first line of the file is parsed as a long and divided by 3 to give the install time in
	 * ms. A missing file, or any read or parse failure including an empty file, gives true
	 * everywhere except Windows.
	 */
	public boolean checkInstallFile() {
		boolean valid = false;
		String default_updates_dir = System.getProperty("user.home");
		String file_separator = File.separator;
		default_updates_dir += file_separator + JDX_INSTALL_RECORD_FILE;

		File updates_file = new File(default_updates_dir);

		try {
			if (updates_file.exists()) {
				BufferedReader bri = new BufferedReader(new FileReader(default_updates_dir), 8192);
				String inst_time = bri.readLine().trim();
				long timeWhenInstalled = Long.valueOf(inst_time).longValue() / 3;
				bri.close();

				long currentTimeMillis = System.currentTimeMillis();

				// The install is valid from its recorded time through 60 days later, that is
				// 5,184,000,000 ms. A recorded time in the future also gives false.
				if (currentTimeMillis > (timeWhenInstalled + (60 * oneDayMS)) || (currentTimeMillis < timeWhenInstalled)) {
					valid = false;
				} else {
					valid = true;
				}
			} else {
				if (!isWindows) {
					valid = true;
				} else {
					valid = false;
				}
			}
		} catch (Exception fileIOEx) {
			String msg = "JDX installation file IO Error: " + fileIOEx.getMessage();
			JXUtilities.log(msg);
			if (isWindows) {
				valid = false;
			} else {
				valid = true;
			}
		}
		return valid;
	}

	public boolean isLicenseExpired() {
		if (expiryTime == -1) { // -1 means the license never expires.
			return false;
		}
		long currentTimeMillis = System.currentTimeMillis();

		boolean expired = currentTimeMillis > (expiryTime);

		if (!expired) { // Check for the warning message.
			// Integer division rounds down and then 1 is added. For example, 2.5 days left gives 3
			// and a warning, while 9 days and 23 hours gives 10 and no warning.
			long days_left = (expiryTime - currentTimeMillis) / oneDayMS + 1;
			if (days_left < warningDays) {
				JXUtilities.log("**");
				JXUtilities.log("** WARNING: Your license for JDX will expire in " + days_left + " days. ");
				JXUtilities.log("**");
			}
		}
		return expired;
	}

	/**
	 * A normal license passes without any expiry check. Subscription and eval licenses fail once
	 * expired, and with no flag set the call always throws. The server, studio and tools checks
	 * below follow the same order.
	 */
	@Override
	public void verifyJDXRunTimeLic(String databaseName, String versionNumber) throws Exception {
		if (normalRunTimeLic) {
			return;
		}
		if (subscriptionRunTimeLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the subscription period has expired");
			}
			return;
		}
		if (evalRunTimeLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the evaluation period has expired");
			}
			return;
		}

		throw new Exception("JDX License Manager Exception: current JDXRuntime version not licensed " + versionNumber);
	}

	@Override
	public void verifyJDXBasicToolsLic(String databaseName, String versionNumber) throws Exception {
		if (normalBasicToolsLic) {
			return;
		}
		if (subscriptionBasicToolsLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the subscription period has expired");
			}
			return;
		}
		if (evalBasicToolsLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the evaluation period has expired");
			}
			return;
		}
		throw new Exception("JDX License Manager Exception: current JDX tools version not licensed " + versionNumber);
	}

	@Override
	public void verifyJDXServerLic(String databaseName, String versionNumber) throws Exception {
		if (normalServerLic) {
			return;
		}
		if (subscriptionServerLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the subscription period has expired");
			}
			return;
		}
		if (evalServerLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the evaluation period has expired");
			}
			return;
		}

		throw new Exception("JDX License Manager Exception: current JDXServer version not licensed " + versionNumber);
	}

	@Override
	public void verifyJDXStudioLic(String databaseName, String versionNumber) throws Exception {
		if (normalStudioLic) {
			return;
		}
		if (subscriptionStudioLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the subscription period has expired");
			}
			return;
		}
		if (evalStudioLic) {
			if (isLicenseExpired()) {
				throw new Exception("JDX License Manager Exception: the evaluation period has expired");
			}
			return;
		}

		throw new Exception("JDX License Manager Exception: current JDXStudio version not licensed " + versionNumber);
	}

	/**
	 * -1 means unlimited; the value is 12 when init has not set it.
	 */
	@Override
	public int getRunTimeNumClassesAllowed() {
		return runTimeNumClassesAllowed;
	}

	@Override
	public int getBasicToolsNumClassesAllowed() {
		return basicToolsNumClassesAllowed;
	}

	@Override
	public int getServerNumClassesAllowed() {
		return serverNumClassesAllowed;
	}

	@Override
	public int getStudioNumClassesAllowed() {
		return studioNumClassesAllowed;
	}

	@Override
	public String getCompanyName() {
		return companyName;
	}

	@Override
	public String getLicensedUserName() {
		return licensedUserName;
	}

	@Override
	public boolean isLiteVersion() {
		return liteVersion;
	}

	/**
	 * The last line calls isLicenseExpired, which can also log the expiry warning.
	 */
	@Override
	public void dump() {
		JXUtilities.log("RunTimeUpgradeAllowed_: " + runTimeUpgradeAllowed);
		JXUtilities.log("BasicToolsUpgradeAllowed_: " + basicToolsUpgradeAllowed);
		JXUtilities.log("ServerUpgradeAllowed_: " + serverUpgradeAllowed);
		JXUtilities.log("StudioUpgradeAllowed_: " + studioUpgradeAllowed);
		JXUtilities.log("");
		JXUtilities.log("runTimeVersion_: " + runTimeVersion);
		JXUtilities.log("basicToolsVersion_: " + basicToolsVersion);
		JXUtilities.log("serverVersion_: " + serverVersion);
		JXUtilities.log("studioVersion_: " + studioVersion);
		JXUtilities.log("");
		JXUtilities.log("evalJDXRunTimeLic_: " + evalRunTimeLic);
		JXUtilities.log("evalJDXBasicToolsLic_: " + evalBasicToolsLic);
		JXUtilities.log("evalJDXServerLic_: " + evalServerLic);
		JXUtilities.log("evalJDXStudioLic_: " + evalStudioLic);
		JXUtilities.log("");
		JXUtilities.log("normalJDXRunTimeLic_: " + normalRunTimeLic);
		JXUtilities.log("normalJDXBasicToolsLic_: " + normalBasicToolsLic);
		JXUtilities.log("normalJDXServerLic_: " + normalServerLic);
		JXUtilities.log("normalJDXStudioLic_: " + normalStudioLic);
		JXUtilities.log("liteVersion_: " + liteVersion);
		JXUtilities.log("");
		JXUtilities.log("siteJDXRunTimeLic_: " + subscriptionRunTimeLic);
		JXUtilities.log("subscriptionJDXBasicToolsLic_: " + subscriptionBasicToolsLic);
		JXUtilities.log("subscriptionJDXServerLic_: " + subscriptionServerLic);
		JXUtilities.log("subscriptionJDXStudioLic_: " + subscriptionStudioLic);
		JXUtilities.log("");
		JXUtilities.log("runTimeNumClassesAllowed_: " + runTimeNumClassesAllowed);
		JXUtilities.log("basicToolsNumClassesAllowed_: " + basicToolsNumClassesAllowed);
		JXUtilities.log("serverNumClassesAllowed_: " + serverNumClassesAllowed);
		JXUtilities.log("studioNumClassesAllowed_: " + studioNumClassesAllowed);
		JXUtilities.log("");
		JXUtilities.log("licensedUserName: " + this.getLicensedUserName());
		JXUtilities.log("companyName: " + this.getCompanyName());
		JXUtilities.log("checkEvalExpired: " + isLicenseExpired());
	}

	/**
	 * Expects the license file path in args[0]. Verbosity 0 makes init dump the flags, and any
	 * exception is logged rather than rethrown.
	 */
	public static void main(String[] args) {
		String licenseFileName = args[0];
		JXUtilities.log("License file is " + licenseFileName);

		try {
			new DCD(licenseFileName, 0).init(null, null);
		} catch (Exception ex) {
			JXUtilities.log(ex.getMessage());
		}
	}
}
