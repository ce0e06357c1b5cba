/*
 * Holds a follow-me update for one user: separate String flags for SMS and voice, plus operator id
 * and service name, with getters, setters and a logging toString.
 */
package com.lanterio.service.rmi;

public class UpdateFollowMeReq {

    private String username = "";
    private String operatorId = "";
    private String serviceName = "";
    /**
     * The two flags are independent Strings that start empty. Nothing here checks their values, so
     * an unset flag reaches the caller as an empty string.
     */
    private String followMeSmsFlag = "";
    private String followMeVoiceFlag = "";

    /**
     * Output order is username, operatorId, serviceName, then the SMS flag and the voice flag,
     * separated by semicolons with none after the last.
     */
    public String toString()
    {
        String sRet = "";

        sRet += "username:" + username + ";";
        sRet += "operatorId:" + operatorId + ";";
        sRet += "serviceName:" + serviceName + ";";
        sRet += "followMeSmsFlag:" + followMeSmsFlag + ";";
        sRet += "followMeVoiceFlag:" + followMeVoiceFlag;

        return sRet;
    }

    public UpdateFollowMeReq() {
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFollowMeSmsFlag()
    {
        return followMeSmsFlag;
    }
    public void setFollowMeSmsFlag(String followMeSmsFlag)
    {
        this.followMeSmsFlag = followMeSmsFlag;
    }

    public String getFollowMeVoiceFlag()
    {
        return followMeVoiceFlag;
    }
    public void setFollowMeVoiceFlag(String followMeVoiceFlag)
    {
        this.followMeVoiceFlag = followMeVoiceFlag;
    }
}
