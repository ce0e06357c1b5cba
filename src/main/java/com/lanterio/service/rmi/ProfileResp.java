package com.lanterio.service.rmi;

/**
 * Connection settings returned for a profile. Strings start empty, and the ports and featureClass
 * start at 0, so an unset value reads as "" or 0.
 */
public class ProfileResp
{
	/**
	 * Four transport strings are held side by side. This class never derives one from another, so
	 * each must be set on its own.
	 */
	private String sipTransport="";
	private String normalSipTransport="";
	private String secureSipTransport="";
	private String tunnelSipTransport="";
	
	private String defaultSipServer1="";
	private String defaultSipServer2="";
	/**
	 * Each server pair has one port field. localSipPort is kept apart from defaultSipPort, and
	 * both read 0 until set.
	 */
	private int defaultSipPort=0;
	
	private int localSipPort=0;
	private String defaultApiServer1="";
	private String defaultApiServer2="";
	private int defaultApiPort=0;
	private String sipUsername="";
	private String sipPassword="";
	private String accessToken="";
	
	private int featureClass=0;
	
	//CF allow country code list
	private String cfAllowedCountryCodeList;
	
	public String getTunnelSipTransport() {
		return tunnelSipTransport;
	}
	public void setTunnelSipTransport(String tunnelSipTransport) {
		this.tunnelSipTransport = tunnelSipTransport;
	}

	@Override
	public String toString() {
		// sipPassword is the one field left out of this output. cfAllowedCountryCodeList has no
		// default, so it prints as null until set.
		return "defaultSipServer1:"+defaultSipServer1 + ";defaultSipServer2:"+defaultSipServer2 + ";defaultSipPort:"+defaultSipPort + ";localSipPort:"+localSipPort
		+ ";defaultApiServer1:"+defaultApiServer1
		+ ";defaultApiServer2:"+defaultApiServer2
		+ ";defaultApiPort:"+defaultApiPort
		+ ";sipUsername:"+sipUsername
		+ ";featureClass:"+featureClass
		+ ";cfAllowedCountryCodeList:"+cfAllowedCountryCodeList
		+ ";accessToken:"+accessToken
		+ ";sipTransport:"+sipTransport
		+ ";normalSipTransport:"+normalSipTransport
		+ ";secureSipTransport:"+secureSipTransport
		+ ";tunnelSipTransport:"+tunnelSipTransport
		
		;
		
	}
	
	/**
	 * @return the defaultSipServer1
	 */
	public String getDefaultSipServer1() {
		return defaultSipServer1;
	}

	/**
	 * @param defaultSipServer1 the defaultSipServer1 to set
	 */
	public void setDefaultSipServer1(String defaultSipServer1) {
		this.defaultSipServer1 = defaultSipServer1;
	}

	/**
	 * @return the defaultSipServer2
	 */
	public String getDefaultSipServer2() {
		return defaultSipServer2;
	}

	/**
	 * @param defaultSipServer2 the defaultSipServer2 to set
	 */
	public void setDefaultSipServer2(String defaultSipServer2) {
		this.defaultSipServer2 = defaultSipServer2;
	}

	/**
	 * @return the defaultSipPort
	 */
	public int getDefaultSipPort() {
		return defaultSipPort;
	}

	/**
	 * @param defaultSipPort the defaultSipPort to set
	 */
	public void setDefaultSipPort(int defaultSipPort) {
		this.defaultSipPort = defaultSipPort;
	}
	/**
	 * @return the localSipPort
	 */
	public int getLocalSipPort() {
		return localSipPort;
	}
	/**
	 * @param localSipPort the localSipPort to set
	 */
	public void setLocalSipPort(int localSipPort) {
		this.localSipPort = localSipPort;
	}
	/**
	 * @return the defaultApiServer1
	 */
	public String getDefaultApiServer1() {
		return defaultApiServer1;
	}
	/**
	 * @param defaultApiServer1 the defaultApiServer1 to set
	 */
	public void setDefaultApiServer1(String defaultApiServer1) {
		this.defaultApiServer1 = defaultApiServer1;
	}
	/**
	 * @return the defaultApiServer2
	 */
	public String getDefaultApiServer2() {
		return defaultApiServer2;
	}
	/**
	 * @param defaultApiServer2 the defaultApiServer2 to set
	 */
	public void setDefaultApiServer2(String defaultApiServer2) {
		this.defaultApiServer2 = defaultApiServer2;
	}
	/**
	 * @return the defaultApiPort
	 */
	public int getDefaultApiPort() {
		return defaultApiPort;
	}
	/**
	 * @param defaultApiPort the defaultApiPort to set
	 */
	public void setDefaultApiPort(int defaultApiPort) {
		this.defaultApiPort = defaultApiPort;
	}
	/**
	 * @return the sipUsername
	 */
	public String getSipUsername() {
		return sipUsername;
	}
	/**
	 * @param sipUsername the sipUsername to set
	 */
	public void setSipUsername(String sipUsername) {
		this.sipUsername = sipUsername;
	}
	/**
	 * @return the sipPassword
	 */
	public String getSipPassword() {
		return sipPassword;
	}
	/**
	 * @param sipPassword the sipPassword to set
	 */
	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}
	/**
	 * @return the featureClass
	 */
	public int getFeatureClass() {
		return featureClass;
	}
	/**
	 * @param featureClass the featureClass to set
	 */
	public void setFeatureClass(int featureClass) {
		this.featureClass = featureClass;
	}
	/**
	 * @return the cfAllowedCountryCodeList
	 */
	public String getCfAllowedCountryCodeList() {
		// Returns null, not an empty string, when never set, unlike every other string field in
		// this class.
		return cfAllowedCountryCodeList;
	}
	/**
	 * @param cfAllowedCountryCodeList the cfAllowedCountryCodeList to set
	 */
	public void setCfAllowedCountryCodeList(String cfAllowedCountryCodeList) {
		this.cfAllowedCountryCodeList = cfAllowedCountryCodeList;
	}
	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}
	/**
	 * @param accessToken the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	/**
	 * @return the sipTransport
	 */
	public String getSipTransport() {
		return sipTransport;
	}
	/**
	 * @param sipTransport the sipTransport to set
	 */
	public void setSipTransport(String sipTransport) {
		this.sipTransport = sipTransport;
	}
	public String getNormalSipTransport() {
		return normalSipTransport;
	}
	public void setNormalSipTransport(String normalSipTransport) {
		this.normalSipTransport = normalSipTransport;
	}
	public String getSecureSipTransport() {
		return secureSipTransport;
	}
	public void setSecureSipTransport(String secureSipTransport) {
		this.secureSipTransport = secureSipTransport;
	}

}
