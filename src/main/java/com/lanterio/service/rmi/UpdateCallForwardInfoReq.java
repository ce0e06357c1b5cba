/*
 * Carries a call-forward update for a user: a flag and a forwarding number, both held as Strings,
 * with service name and operator id. toString joins the five fields as key:value pairs separated
 * by semicolons.
 */
package com.lanterio.service.rmi;

public class UpdateCallForwardInfoReq {

    /**
     * All five fields start as empty strings, so unset fields come out as blanks rather than null.
     * The flag is a free String, and nothing here checks its value.
     */
    private String callForwardFlag = "";
    private String callForwardNum = "";
    private String username = "";
    private String serviceName = "";

    private String operatorId = "";

    public String toString()
    {
        String sRet = "";

        sRet += "callForwardFlag:" + callForwardFlag + ";";
        sRet += "callForwardNum:" + callForwardNum + ";";
        sRet += "username:" + username + ";";
        sRet += "serviceName:" + serviceName + ";";
        sRet += "operatorId:" + operatorId;

        return sRet;
    }

    public UpdateCallForwardInfoReq() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCallForwardFlag() {
        return callForwardFlag;
    }

    public void setCallForwardFlag(String callForwardFlag) {
        this.callForwardFlag = callForwardFlag;
    }

    public String getCallForwardNum() {
        return callForwardNum;
    }

    public void setCallForwardNum(String callForwardNum) {
        this.callForwardNum = callForwardNum;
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
}
