/*
 * Holds an array of contact entries plus two strings, with plain accessors and a toString that
 * reports only the array's size.
 */
package com.lanterio.service.rmi;

public class CheckContactReq
{
    private ContactInfo[] contactInfoList;
	private String serviceName = "";
    private String operatorId = "";

	public String toString() 
    {
    	// Prints a count instead of the entries: contactInfoList:3 for three elements,
    	// contactInfoList:0 for an empty array, and contactInfoList:null before any array is set.
    	return "contactInfoList:" + (contactInfoList == null ? "null" : String.valueOf(contactInfoList.length)) ;
    }

    public ContactInfo[] getContactInfoList() {
        return contactInfoList;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array's elements show
     * through this object.
     */
    public void setContactInfoList(ContactInfo[] contactInfoList) {
        this.contactInfoList = contactInfoList;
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
