/*
 * Carries an array of contact entries. The setter stores the given array reference and the getter
 * returns that same reference.
 */
package com.lanterio.service.rmi;

public class CheckContactResp
{
	private ContactInfo[] contactInfoList;

	@Override
	public String toString() {
		// Logs only the entry count, e.g. contactInfoList:3, or contactInfoList:null when no array
		// is set.
		return "contactInfoList:"+(contactInfoList == null ? "null" : String.valueOf(contactInfoList.length));
	}

	/**
	 * @return the contactInfoList
	 */
	public ContactInfo[] getContactInfoList() {
		return contactInfoList;
	}

	/**
	 * @param contactInfoList the contactInfoList to set
	 */
	public void setContactInfoList(ContactInfo[] contactInfoList) {
		this.contactInfoList = contactInfoList;
	}

}
