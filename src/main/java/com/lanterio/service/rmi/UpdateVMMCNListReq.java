/*
 * Carries, for one user, two String arrays named missCallList and voiceMailList, together with
 * service name and operator id.
 */
package com.lanterio.service.rmi;

public class UpdateVMMCNListReq {

    private String username = "";
    /**
     * Unlike the String fields, both arrays start as null. The setters store the caller's array
     * reference as given and the getters return that same reference, so later changes to the array
     * show through.
     */
    private String[] missCallList;
    private String[] voiceMailList;
    private String serviceName = "";
    private String operatorId = "";

    /**
     * Logs only the lengths of the two lists, not their entries; for example, three missed-call
     * entries print as missCallList:3.
     */
    public String toString()
    {
        String sRet = "";

        sRet += "username" + username + ";";
        sRet += "missCallList" + ":" + missCallList.length + ";";
        sRet += "voiceMailList:" + voiceMailList.length   + ";";
        sRet += "serviceName:" + serviceName + ";";
        sRet += "operatorId:" + operatorId;

        return sRet;
    }

    public UpdateVMMCNListReq() {
    }

    public String getServiceName()
    {
        return serviceName;
    }
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String[] getMissCallList() {
        return missCallList;
    }

    public void setMissCallList(String[] missCallList) {
        this.missCallList = missCallList;
    }

    public String[] getVoiceMailList() {
        return voiceMailList;
    }

    public void setVoiceMailList(String[] voiceMailList) {
        this.voiceMailList = voiceMailList;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
