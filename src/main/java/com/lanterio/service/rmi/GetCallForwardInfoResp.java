package com.lanterio.service.rmi;

/**
 * Call forwarding details. Every field starts as an empty string, so an unset value reads as ""
 * rather than null.
 */
public class GetCallForwardInfoResp
{
	private String callForwardFlag="";
	private String callForwardNum="";
	private String username="";
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		// Every field is printed. With nothing set, each label is followed by nothing, e.g.
		// callForwardFlag:;callForwardNum:.
		return "callForwardFlag:"+callForwardFlag + ";callForwardNum:"+callForwardNum + ";username:"+username + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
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
	 * @return the callForwardFlag
	 */
	public String getCallForwardFlag() {
		return callForwardFlag;
	}

	/**
	 * @param callForwardFlag the callForwardFlag to set
	 */
	public void setCallForwardFlag(String callForwardFlag) {
		this.callForwardFlag = callForwardFlag;
	}

	/**
	 * @return the callForwardNum
	 */
	public String getCallForwardNum() {
		return callForwardNum;
	}

	/**
	 * @param callForwardNum the callForwardNum to set
	 */
	public void setCallForwardNum(String callForwardNum) {
		this.callForwardNum = callForwardNum;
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
