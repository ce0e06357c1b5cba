package com.lanterio.service.rmi;

/**
 * username, msgMode and prevMsgId have no default and stay null until set. serviceName and
 * operatorId start as empty strings, autoCheckedFlag as false and limit as 0.
 */
public class GetVMMCNListReq
{
	private String username;
	private String msgMode; 
	private String prevMsgId; 
	/**
	 * The boolean accessor is isAutoCheckedFlag(), so the JavaBeans property name is
	 * autoCheckedFlag.
	 */
	private boolean autoCheckedFlag; 
	private int limit;
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		return "username:"+username + ";msgMode:"+msgMode + ";prevMsgId:"+prevMsgId+ ";autoCheckedFlag:"+autoCheckedFlag +";limit:"+limit + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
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
	 * @return the msgMode
	 */
	public String getMsgMode() {
		return msgMode;
	}


	/**
	 * @param msgMode the msgMode to set
	 */
	public void setMsgMode(String msgMode) {
		this.msgMode = msgMode;
	}


	/**
	 * @return the prevMsgId
	 */
	public String getPrevMsgId() {
		return prevMsgId;
	}


	/**
	 * @param prevMsgId the prevMsgId to set
	 */
	public void setPrevMsgId(String prevMsgId) {
		this.prevMsgId = prevMsgId;
	}


	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}


	/**
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
	/**
	 * @return the autoCheckedFlag
	 */
	public boolean isAutoCheckedFlag() {
		return autoCheckedFlag;
	}
	
	/**
	 * @param autoCheckedFlag the autoCheckedFlag to set
	 */
	public void setAutoCheckedFlag(boolean autoCheckedFlag) {
		this.autoCheckedFlag = autoCheckedFlag;
	}
	
	
}
