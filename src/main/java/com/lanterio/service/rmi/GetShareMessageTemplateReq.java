package com.lanterio.service.rmi;

/**
 * Carries only serviceName and operatorId. Both default to empty strings, so the getters return ""
 * rather than null when unset.
 */
public class GetShareMessageTemplateReq
{
	private String serviceName="";
	private String operatorId="";

	@Override
	public String toString() {
		return "serviceName:"+serviceName + ";operatorId:"+operatorId;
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
