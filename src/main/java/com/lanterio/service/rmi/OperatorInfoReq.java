/*
 * Carries the seven string values of one operator information request through a getter and setter
 * each, without checking them. Unlike AppCheckReq it holds no username, deviceId, deviceLang or
 * notificationToken.
 */
package com.lanterio.service.rmi;

/**
 * Operator information request of a device that is not activated yet. Every field starts as an
 * empty string. serviceName and operatorId only fill the URL.
 */
public class OperatorInfoReq
{
	private String deviceType="";
	private String model="";
	private String osVersion="";
	private String simInfo="";
	private String appVersion="";
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		// Name:value pairs joined by ';' in declaration order, e.g. deviceType:;model:; for a
		// fresh object.
		return "deviceType:"+deviceType + ";model:"+model + ";osVersion:"+osVersion + ";simInfo:"+simInfo + ";appVersion:"+appVersion + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}

	public String getDeviceType() {
		return deviceType;
	}
	/**
	 * A null stored by a setter stays null and prints as null.
	 */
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
