package com.lanterio.service.rmi;

/**
 * Request for the voice-mail language of one account. Every field starts as an empty string.
 */
public class GetVMLanguageIDReq
{
	private String username="";
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		return "username:"+username + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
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
