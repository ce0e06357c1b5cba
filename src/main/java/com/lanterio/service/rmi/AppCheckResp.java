/*
 * Holds nineteen response values, fourteen strings and five ints, as a mutable bean whose getters
 * and setters only read and store fields. Several fields share names and types with the activation
 * response: server addresses, ports, feature class, allowed country list and the four transport
 * strings. Nothing in the code links the two objects or copies values between them. toString
 * writes every field, in declaration order, as name:value pairs separated by semicolons.
 */
package com.lanterio.service.rmi;

public class AppCheckResp
{
    private String operatorType = "";
    private String provType = "";
    /**
     * The version is stored as text, so nothing here parses or compares it; any comparison against
     * an installed version is left to the caller.
     */
    private String latestAppVersion = "";
    private String defaultSipServer1 = "";
    private String defaultSipServer2 = "";
    private int defaultSipPort = 0;
    private int localSipPort = 0;
    private String defaultApiServer1 = "";
    private String defaultApiServer2 = "";
    private int defaultApiPort = 0;
    /**
     * Although named like a list, this is a single int; toString prints it in decimal, so a value
     * of 5 shows as featureMaskList:5 rather than as separate entries.
     */
    private int featureMaskList = 0;
    private String defaultCountryCode = "";
    /**
     * debugFlag is text, not a boolean, so a caller decides its meaning by comparing strings, and
     * an unset object gives empty text.
     */
    private String debugFlag = "";
    private int featureClass = 0;
    /**
     * Initialized to empty text here, whereas the same-named field in the activation response
     * starts as null; code that handles both classes gets different defaults for the same name.
     */
    private String cfAllowedCountryCodeList = "";
    private String sipTransport ="";
    private String normalSipTransport ="";
    private String secureSipTransport ="";
    private String tunnelSipTransport ="";
    
    public String toString() 
    {
    	// With every field at its default, the text begins
    	// operatorType:;provType:;latestAppVersion:; and each numeric field shows 0, for example
    	// defaultSipPort:0.
    	return "operatorType:" + operatorType + ";provType:" + provType + ";latestAppVersion:" + latestAppVersion +
                ";defaultSipServer1:" + defaultSipServer1 + ";defaultSipServer2:" + defaultSipServer2 +
                ";defaultSipPort:" + defaultSipPort + ";localSipPort:" + localSipPort + ";defaultApiServer1:" + defaultApiServer1 +
                ";defaultApiServer2:" + defaultApiServer2 + ";defaultApiPort:" + defaultApiPort +
                ";featureMaskList:" + featureMaskList + ";defaultCountryCode:" + defaultCountryCode + ";debugFlag:" + debugFlag +
                ";featureClass:" + featureClass + ";cfAllowedCountryCodeList:" + cfAllowedCountryCodeList + ";sipTransport:" + sipTransport + ";normalSipTransport:" + normalSipTransport +
                ";secureSipTransport:" + secureSipTransport + ";tunnelSipTransport:" + tunnelSipTransport;
    }
    
    public String getTunnelSipTransport() {
		return tunnelSipTransport;
	}

	public void setTunnelSipTransport(String tunnelSipTransport) {
		this.tunnelSipTransport = tunnelSipTransport;
	}

	public String getOperatorType() {
		return operatorType;
	}
	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}
	public String getProvType() {
		return provType;
	}
	public void setProvType(String provType) {
		this.provType = provType;
	}
	public String getLatestAppVersion() {
		return latestAppVersion;
	}
	public void setLatestAppVersion(String latestAppVersion) {
		this.latestAppVersion = latestAppVersion;
	}
	public String getDefaultSipServer1() {
		return defaultSipServer1;
	}
	public void setDefaultSipServer1(String defaultSipServer1) {
		this.defaultSipServer1 = defaultSipServer1;
	}
	public String getDefaultSipServer2() {
		return defaultSipServer2;
	}
	public void setDefaultSipServer2(String defaultSipServer2) {
		this.defaultSipServer2 = defaultSipServer2;
	}
	public int getDefaultSipPort() {
		return defaultSipPort;
	}
	public void setDefaultSipPort(int defaultSipPort) {
		this.defaultSipPort = defaultSipPort;
	}
	public int getLocalSipPort() {
		return localSipPort;
	}
	public void setLocalSipPort(int localSipPort) {
		this.localSipPort = localSipPort;
	}
	public String getDefaultApiServer1() {
		return defaultApiServer1;
	}
	public void setDefaultApiServer1(String defaultApiServer1) {
		this.defaultApiServer1 = defaultApiServer1;
	}
	public String getDefaultApiServer2() {
		return defaultApiServer2;
	}
	public void setDefaultApiServer2(String defaultApiServer2) {
		this.defaultApiServer2 = defaultApiServer2;
	}
	public int getDefaultApiPort() {
		return defaultApiPort;
	}
	public void setDefaultApiPort(int defaultApiPort) {
		this.defaultApiPort = defaultApiPort;
	}
	public int getFeatureMaskList() {
		return featureMaskList;
	}
	public void setFeatureMaskList(int featureMaskList) {
		this.featureMaskList = featureMaskList;
	}
	public String getDefaultCountryCode() {
		return defaultCountryCode;
	}
	public void setDefaultCountryCode(String defaultCountryCode) {
		this.defaultCountryCode = defaultCountryCode;
	}
	public String getDebugFlag() {
		return debugFlag;
	}
	public void setDebugFlag(String debugFlag) {
		this.debugFlag = debugFlag;
	}
    public int getFeatureClass() {
        return featureClass;
    }

    public void setFeatureClass(int featureClass) {
        this.featureClass = featureClass;
    }

	public String getCfAllowedCountryCodeList() {
		return cfAllowedCountryCodeList;
	}

	public void setCfAllowedCountryCodeList(String cfAllowedCountryCodeList) {
		this.cfAllowedCountryCodeList = cfAllowedCountryCodeList;
	}
	
    public String getSipTransport() {
        return sipTransport;
    }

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
