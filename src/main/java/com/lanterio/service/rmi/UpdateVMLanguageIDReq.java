package com.lanterio.service.rmi;

/**
 * Request to change the voice-mail language of one account. languageId is one of VM_EN, VM_ZH_HK
 * or VM_ZH_CN. Every field starts as an empty string.
 */
public class UpdateVMLanguageIDReq
{
	private String username="";
	private String languageId="";
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		return "username:"+username + ";languageId:"+languageId + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getLanguageId() {
		return languageId;
	}
	public void setLanguageId(String languageId) {
		this.languageId = languageId;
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
