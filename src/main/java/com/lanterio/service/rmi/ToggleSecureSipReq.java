/*
 * Holds a request to switch a flag named sSipStatus for one user, along with registered number,
 * SIM info, operator id and service name. toString joins every field as key:value pairs separated
 * by semicolons for logging.
 */
package com.lanterio.service.rmi;

public class ToggleSecureSipReq {
    private String username = "";
    private String regMsisdn = "";
    private String simInfo = "";
    private String operatorId = "";
    /**
     * Defaults to false, so a request built without setsSipStatus carries false. Every String
     * field starts empty rather than null.
     */
    private boolean sSipStatus = false;
    private String serviceName = "";

    public String toString()
    {
        String sRet = "";

        sRet += "username:" + username + ";";
        sRet += "regMsisdn:" + regMsisdn + ";";
        sRet += "simInfo:" + simInfo + ";";
        sRet += "operatorId:" + operatorId + ";";
        sRet += "sSipStatus:" + sSipStatus + ";";
        sRet += "serviceName:" + serviceName;

        return sRet;
    }

    public ToggleSecureSipReq() {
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

    /**
     * These accessors are named by putting is or set in front of the field name sSipStatus, which
     * is why a lower-case s follows the prefix.
     */
    public boolean issSipStatus(){
        return sSipStatus;
    }
    public void setsSipStatus(boolean sSipStatus){
        this.sSipStatus = sSipStatus;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRegMsisdn() {
        return regMsisdn;
    }

    public void setRegMsisdn(String regMsisdn) {
        this.regMsisdn = regMsisdn;
    }

    public String getSimInfo() {
        return simInfo;
    }

    public void setSimInfo(String simInfo) {
        this.simInfo = simInfo;
    }
}
