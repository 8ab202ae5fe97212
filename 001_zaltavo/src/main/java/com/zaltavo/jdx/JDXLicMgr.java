package com.zaltavo.jdx;

/**
 * License checks for the runtime, basic tools, server and studio. Each verify method reports a
 * failed check by throwing, and each product has a matching count of classes allowed.
 */
public interface JDXLicMgr {
	
	/**
	 * Takes the locations of the license file and its activation file, and reports a failure by
	 * throwing.
	 */
	public void init(String jdxLicFileLocation, String jdxLicActivationFileLocation) throws Exception;
	
	/** Make sure that the license key file is valid */
	public void verifyJDXRunTimeLic(String productName, String version) throws Exception;

	/** Make sure that the license key file is valid */
	public void verifyJDXBasicToolsLic(String productName, String version) throws Exception;

	/** Make sure that the license key file is valid */
	public void verifyJDXServerLic(String productName, String version) throws Exception;
	
	/** Make sure that the license key file is valid */
	public void verifyJDXStudioLic(String productName, String version) throws Exception;
	
	/** Get number of classes allowed to be persisted */
	public int getRunTimeNumClassesAllowed ();

	/** Get number of classes allowed to be persisted */
	public int getBasicToolsNumClassesAllowed ();

	/** Get number of classes allowed to be persisted */
	public int getServerNumClassesAllowed ();
	
	/** Get number of classes allowed to be persisted */
	public int getStudioNumClassesAllowed ();

	/** Get a user name from the Jdx license file */
	public String getLicensedUserName ();
	
	/** Returns true if JDX lite version is enabled */
	public boolean isLiteVersion();
	
	/** Returns name of the company which is licensed for JDX */
	public String getCompanyName();
	
	/** Set the license expiry date for this JDX license */
	public void setExpiryDate(long licExpDate) throws Exception;

	/** Print different attributes in the license file to stdout */
	public void dump();
}
