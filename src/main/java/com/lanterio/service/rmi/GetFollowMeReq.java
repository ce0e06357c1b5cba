package com.lanterio.service.rmi;

/**
 * Request for the follow-me flags of one account. Every field starts as an empty string.
 */
public class GetFollowMeReq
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
