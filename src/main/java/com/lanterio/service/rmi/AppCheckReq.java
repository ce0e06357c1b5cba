/*
 * Holds the values of one app check request as plain string fields with a getter and setter each;
 * nothing here checks, trims or encodes them. toString joins every field into one line of text.
 */
package com.lanterio.service.rmi;

/**
 * App check request of an activated device. Every field starts as an empty string. serviceName and
 * operatorId only fill the URL and are not sent in the body.
 */
public class AppCheckReq
{
	/**
	 * No setter checks its input, so a null passed in replaces the empty-string default and stays
	 * null.
	 */
	private String username="";
	private String regMsisdn="";
	private String deviceType="";
	private String model="";
	private String osVersion="";
	private String deviceId="";
	private String simInfo="";
	private String appVersion="";
	private String deviceLang="";
	private String notificationToken="";
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		// Writes name:value pairs joined by ';' in declaration order, all twelve fields including
		// serviceName and operatorId; a fresh request prints as username:;regMsisdn:; and so on,
		// and a null field prints as null.
		return "username:"+username + ";regMsisdn:"+regMsisdn + ";deviceType:"+deviceType + ";model:"+model + ";osVersion:"+osVersion + ";deviceId:"+deviceId + ";simInfo:"+simInfo + ";appVersion:"+appVersion + ";deviceLang:"+deviceLang + ";notificationToken:"+notificationToken + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}

	/**
	 * Each getter returns the stored reference as it is, and each setter replaces it, so the last
	 * call wins.
	 */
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

	public String getNotificationToken() {
		return notificationToken;
	}
	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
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
}
