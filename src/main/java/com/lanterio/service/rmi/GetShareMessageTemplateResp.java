/*
 * Carries a list of share-message template strings as one array reference, which the setter stores
 * and the getter hands back unchanged.
 */
package com.lanterio.service.rmi;

public class GetShareMessageTemplateResp
{
	private String[] shareMessageTemplateList;

	@Override
	public String toString() {
		// Prints the array length rather than the templates, so two templates log as
		// shareMessageTemplateList:2 and an empty array as shareMessageTemplateList:0.
		return "shareMessageTemplateList:"+(shareMessageTemplateList == null ? "null" : String.valueOf(shareMessageTemplateList.length));
	}
	
	/**
	 * @return the shareMessageTemplateList
	 */
	public String[] getShareMessageTemplateList() {
		return shareMessageTemplateList;
	}

	/**
	 * @param shareMessageTemplateList the shareMessageTemplateList to set
	 */
	public void setShareMessageTemplateList(String[] shareMessageTemplateList) {
		this.shareMessageTemplateList = shareMessageTemplateList;
	}
}
