package com.lanterio.service.rmi;

/**
 * Message page request. previousLastMsgId has no default and stays null until set, and limit
 * starts at 0.
 */
public class GetMessageReq
{
	private String previousLastMsgId;
	private int limit;
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		// A null previousLastMsgId prints as the text null. serviceName and operatorId print empty
		// when unset.
		return "previousLastMsgId:"+previousLastMsgId + ";limit:"+limit + ";serviceName:"+serviceName + ";operatorId:"+operatorId;
	}
	
	/**
	 * @return the previousLastMsgId
	 */
	public String getPreviousLastMsgId() {
		return previousLastMsgId;
	}

	/**
	 * @param previousLastMsgId the previousLastMsgId to set
	 */
	public void setPreviousLastMsgId(String previousLastMsgId) {
		this.previousLastMsgId = previousLastMsgId;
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
