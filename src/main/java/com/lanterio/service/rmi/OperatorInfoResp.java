package com.lanterio.service.rmi;

/**
 * Operator-level settings. All strings default to empty and featureMaskList to 0, so a field left
 * unset reads as "" or 0 rather than null, unless a setter is passed null.
 */
public class OperatorInfoResp
{
	private String provType="";
	private String operatorType="";
	private String defaultCountryCode="";
	private String debuglogFtpAddress="";
	private String latestAppVersion="";
	/**
	 * featureMaskList is a single int, not a collection, so the whole value fits in 32 bits.
	 */
	private int featureMaskList=0;
	private String defaultLangCode="";
	private String secondLangCode="";
	
	@Override
	public String toString() {
		// The print order differs from declaration order. operatorType comes first and
		// debuglogFtpAddress last.
		return "operatorType:"+operatorType + ";provType:"+provType + ";latestAppVersion:"+latestAppVersion +";featureMaskList:"+featureMaskList+";defaultCountryCode:"+defaultCountryCode +";defaultLangCode:"+defaultLangCode +";secondLangCode:"+secondLangCode +";debuglogFtpAddress:"+debuglogFtpAddress;
	}
	
	/**
	 * @return the operatorType
	 */
	public String getOperatorType() {
		return operatorType;
	}

	/**
	 * @param operatorType the operatorType to set
	 */
	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}

	/**
	 * @return the provType
	 */
	public String getProvType() {
		return provType;
	}

	/**
	 * @param provType the provType to set
	 */
	public void setProvType(String provType) {
		this.provType = provType;
	}

	/**
	 * @return the latestAppVersion
	 */
	public String getLatestAppVersion() {
		return latestAppVersion;
	}

	/**
	 * @param latestAppVersion the latestAppVersion to set
	 */
	public void setLatestAppVersion(String latestAppVersion) {
		this.latestAppVersion = latestAppVersion;
	}

	/**
	 * @return the featureMaskList
	 */
	public int getFeatureMaskList() {
		return featureMaskList;
	}

	/**
	 * @param featureMaskList the featureMaskList to set
	 */
	public void setFeatureMaskList(int featureMaskList) {
		this.featureMaskList = featureMaskList;
	}

	/**
	 * @return the defaultCountryCode
	 */
	public String getDefaultCountryCode() {
		return defaultCountryCode;
	}

	/**
	 * @param defaultCountryCode the defaultCountryCode to set
	 */
	public void setDefaultCountryCode(String defaultCountryCode) {
		this.defaultCountryCode = defaultCountryCode;
	}

	/**
	 * @return the defaultLangCode
	 */
	public String getDefaultLangCode() {
		return defaultLangCode;
	}

	/**
	 * @param defaultLangCode the defaultLangCode to set
	 */
	public void setDefaultLangCode(String defaultLangCode) {
		this.defaultLangCode = defaultLangCode;
	}

	/**
	 * @return the secondLangCode
	 */
	public String getSecondLangCode() {
		return secondLangCode;
	}

	/**
	 * @param secondLangCode the secondLangCode to set
	 */
	public void setSecondLangCode(String secondLangCode) {
		this.secondLangCode = secondLangCode;
	}
	/**
	 * @return the debuglogFtpAddress
	 */
	public String getDebuglogFtpAddress() {
		return debuglogFtpAddress;
	}
	/**
	 * @param debuglogFtpAddress the debuglogFtpAddress to set
	 */
	public void setDebuglogFtpAddress(String debuglogFtpAddress) {
		this.debuglogFtpAddress = debuglogFtpAddress;
	}

}
