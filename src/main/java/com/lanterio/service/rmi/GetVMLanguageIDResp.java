package com.lanterio.service.rmi;

/**
 * Holds one language ID string, which reads as empty until set.
 */
public class GetVMLanguageIDResp
{
	private String vmLangId="";

	@Override
	public String toString() {
		return "vmLangId:"+vmLangId;
	}
	
	/**
	 * @return the vmLangId
	 */
	public String getVmLangId() {
		return vmLangId;
	}
	/**
	 * @param vmLangId the vmLangId to set
	 */
	public void setVmLangId(String vmLangId) {
		this.vmLangId = vmLangId;
	}
	
}
