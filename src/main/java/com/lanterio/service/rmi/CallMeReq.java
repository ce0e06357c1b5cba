/*
 * Holds seventeen request values, fifteen strings and two booleans, in a mutable bean with one
 * getter and one setter per field and no other logic. Its fields match the activation request's
 * except countryCode and activationIccid. The two classes share no type, and nothing here converts
 * one into the other. Strings default to empty text and booleans to false, and toString writes all
 * seventeen fields as semicolon-separated name:value pairs.
 */
package com.lanterio.service.rmi;

public class CallMeReq
{
	/**
	 * Empty-text defaults mean an unset field prints as, for example, username: followed directly
	 * by the next semicolon.
	 */
	private String osVersion = "";
	private String username = "";
	private String deviceId = "";
	private String regMsisdn = "";
	private String simInfo = "";
	private String deviceType = "";
	private String model = "";
	private String deviceLang = "";
	private String cardTypeName = "";
	private String activationPinKey = "";
	private String appVersion = "";
	private boolean bWifiStatus = false;
	private boolean b3GStatus = false;
    private String serviceName = "";
    private String operatorId = "";
    private String promoCode = "";
    private String notificationToken = "";

    public String toString() 
    {
        // The order differs from declaration order and from the activation request, which places
        // notificationToken before cardTypeName. Here the output ends with notificationToken and
        // has no trailing semicolon.
        return "username:" + this.username + ";regMsisdn:" + this.regMsisdn + ";deviceType:" + this.deviceType + ";model:" + this.model +
                ";osVersion:" + this.osVersion + ";deviceId:" + this.deviceId + ";simInfo:" + this.simInfo + ";deviceLang:" + this.deviceLang + ";bWifiStatus:" + this.bWifiStatus +
                ";b3GStatus:" + this.b3GStatus + ";appVersion:" + this.appVersion + ";serviceName:" + this.serviceName + ";operatorId:" + this.operatorId +
                ";cardTypeName:" + this.cardTypeName + ";activationPinKey:" + this.activationPinKey + ";promoCode:" + this.promoCode + ";notificationToken:" + this.notificationToken;
    }
    
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getRegMsisdn() {
		return regMsisdn;
	}
	public void setRegMsisdn(String regMsisdn) {
		this.regMsisdn = regMsisdn;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getSimInfo() {
		return simInfo;
	}
	public void setSimInfo(String simInfo) {
		this.simInfo = simInfo;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getDeviceLang() {
		return deviceLang;
	}
	public void setDeviceLang(String deviceLang) {
		this.deviceLang = deviceLang;
	}

    public boolean isbWifiStatus() {
        return bWifiStatus;
    }

    public void setbWifiStatus(boolean bWifiStatus) {
        this.bWifiStatus = bWifiStatus;
    }

    public boolean isB3GStatus() {
        return b3GStatus;
    }

    /**
     * The parameter's lower-case g keeps it distinct from the field b3GStatus, so the unqualified
     * name on the left is the field; matching the two spellings would turn this line into a
     * self-assignment of the parameter.
     */
    public void setB3GStatus(boolean b3gStatus) {
        b3GStatus = b3gStatus;
    }

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getCardTypeName() {
		return cardTypeName;
	}

	public void setCardTypeName(String cardTypeName) {
		this.cardTypeName = cardTypeName;
	}

	public String getActivationPinKey() {
		return activationPinKey;
	}

	public void setActivationPinKey(String activationPinKey) {
		this.activationPinKey = activationPinKey;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}
}
