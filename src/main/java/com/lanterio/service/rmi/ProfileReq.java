package com.lanterio.service.rmi;

/**
 * Profile request. Every field, notificationToken included, defaults to an empty string, so the
 * getters return "" until set.
 */
public class ProfileReq
{
	private String username="";
	private String deviceId="";
	private String regMsisdn="";
	private String activationCode="";
	private String simInfo="";
	private String notificationToken="";
	
	private String serviceName="";
	private String operatorId="";

	public String getNotificationToken() {
		return notificationToken;
	}
	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}

	@Override
	public String toString() {
		// All eight fields are printed. notificationToken comes last, although it is declared
		// before serviceName.
		return "username:"+username + ";regMsisdn:"+regMsisdn + ";deviceId:"+deviceId + ";simInfo:"+simInfo+ ";activationCode:"+activationCode+ ";serviceName:"+serviceName + ";operatorId:"+operatorId+ ";notificationToken:"+notificationToken;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the regMsisdn
	 */
	public String getRegMsisdn() {
		return regMsisdn;
	}

	/**
	 * @param regMsisdn the regMsisdn to set
	 */
	public void setRegMsisdn(String regMsisdn) {
		this.regMsisdn = regMsisdn;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the simInfo
	 */
	public String getSimInfo() {
		return simInfo;
	}

	/**
	 * @param simInfo the simInfo to set
	 */
	public void setSimInfo(String simInfo) {
		this.simInfo = simInfo;
	}

	/**
	 * @return the activationCode
	 */
	public String getActivationCode() {
		return activationCode;
	}

	/**
	 * @param activationCode the activationCode to set
	 */
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * @return the operatorId
	 */
	public String getOperatorId() {
		return operatorId;
	}
	/**
	 * @param operatorId the operatorId to set
	 */
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}


}
