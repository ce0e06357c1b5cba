package com.lanterio.service.rmi;

/**
 * Registration check with two network status booleans, both false until set. All strings start
 * empty.
 */
public class PostRegisterCheckReq
{
	private String username="";
	private String regMsisdn="";
	private boolean bWifiStatus=false;
	private boolean b3GStatus=false;
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		return "username:"+username + ";regMsisdn:"+regMsisdn + ";bWifiStatus:"+bWifiStatus + ";b3GStatus:"+b3GStatus+ ";serviceName:"+serviceName + ";operatorId:"+operatorId;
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
	 * @return the bWifiStatus
	 */
	public boolean isbWifiStatus() {
		// isbWifiStatus() yields the JavaBeans property bWifiStatus, since its first letter is
		// already lower case.
		return bWifiStatus;
	}

	/**
	 * @param bWifiStatus the bWifiStatus to set
	 */
	public void setbWifiStatus(boolean bWifiStatus) {
		this.bWifiStatus = bWifiStatus;
	}

	/**
	 * @return the b3GStatus
	 */
	public boolean isB3GStatus() {
		return b3GStatus;
	}

	/**
	 * @param b3gStatus the b3GStatus to set
	 */
	public void setB3GStatus(boolean b3gStatus) {
		// The parameter differs from the field only in case, so the bare name here is the field.
		// isB3GStatus() gives the property b3GStatus.
		b3GStatus = b3gStatus;
	}

}
