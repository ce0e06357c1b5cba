/*
 * Holds eighteen response values, thirteen strings, four ints and one boolean, as a mutable bean
 * with one getter and one setter per field and no logic of its own. Setters store arguments
 * unchanged, so whatever fills the object decides what each value means and whether it is valid.
 * toString writes seventeen of the fields as semicolon-separated name:value pairs and leaves out
 * sipPassword.
 */
package com.lanterio.service.rmi;

public class ActivationResp
{
	/**
	 * Unlike every other string in this class, this field has no initializer and so starts as
	 * null; toString then prints cfAllowedCountryCodeList:null, and a caller reading it before it
	 * is set gets null rather than empty text.
	 */
	private String cfAllowedCountryCodeList;
	/**
	 * Numeric fields start at 0, so an unset port or feature class cannot be told apart from one
	 * explicitly set to 0.
	 */
	private int featureClass = 0;
	private int localSipPort = 0;   
	private String defaultSipServer1 = "";
	private String defaultSipServer2 = "";
	private int defaultSipPort = 0;
	private String defaultApiServer1 = "";
	private String defaultApiServer2 = "";
	private int defaultApiPort = 0;
	private String sipUsername = "";
	private String sipPassword = "";
	private String accessToken = "";
	private String accountId = "";
	private boolean smsVerificationFlag = false;
	/**
	 * Four transport strings sit side by side with no rule in this class tying sipTransport to the
	 * normal, secure or tunnel values; any choice among them is made by the code that reads them.
	 */
	private String sipTransport ="";
    private String normalSipTransport ="";
    private String secureSipTransport ="";
    private String tunnelSipTransport ="";
	
    public String toString() 
    {
    	// Pairs run in a fixed order that differs from declaration order. sipPassword is the only
    	// field not written, while accessToken and sipUsername are included exactly as stored.
    	return "defaultSipServer1:" + defaultSipServer1 + ";defaultSipServer2:" + defaultSipServer2 +
                ";defaultSipPort:" + defaultSipPort + ";localSipPort:" + localSipPort + ";defaultApiServer1:" + defaultApiServer1 +
                ";defaultApiServer2:" + defaultApiServer2 + ";defaultApiPort:" + defaultApiPort + ";sipUsername:" + sipUsername + ";featureClass:" + featureClass +
                ";cfAllowedCountryCodeList:" + cfAllowedCountryCodeList + ";accessToken:" + accessToken + ";accountId:" + accountId +
                ";smsVerificationFlag:" + smsVerificationFlag + ";sipTransport:" + sipTransport + ";normalSipTransport:" + normalSipTransport 
                + ";secureSipTransport:" + secureSipTransport + ";tunnelSipTransport:" + tunnelSipTransport;

    }
    
    public String getTunnelSipTransport() {
		return tunnelSipTransport;
	}

	public void setTunnelSipTransport(String tunnelSipTransport) {
		this.tunnelSipTransport = tunnelSipTransport;
	}

	public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * This boolean getter uses the get prefix rather than is, unlike the status getters in the
     * request classes, so code that finds accessors by name must look for getSmsVerificationFlag.
     */
    public boolean getSmsVerificationFlag() {
        return smsVerificationFlag;
    }

    public void setSmsVerificationFlag(boolean smsVerificationFlag) {
        this.smsVerificationFlag = smsVerificationFlag;
    }
    
	public int getFeatureClass() {
		return featureClass;
	}
	public void setFeatureClass(int featureClass) {
		this.featureClass = featureClass;
	}
	public int getLocalSipPort() {
		return localSipPort;
	}
	public void setLocalSipPort(int localSipPort) {
		this.localSipPort = localSipPort;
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
	public String getSipUsername() {
		return sipUsername;
	}
	public void setSipUsername(String sipUsername) {
		this.sipUsername = sipUsername;
	}
	public String getSipPassword() {
		return sipPassword;
	}
	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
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
