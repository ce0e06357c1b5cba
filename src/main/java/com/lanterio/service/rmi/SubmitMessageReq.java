/*
 * Holds the fields of a message-submit request (destination number, content, service name and
 * operator id), with accessors and a semicolon-separated toString for logging.
 */
package com.lanterio.service.rmi;

public class SubmitMessageReq {

    private String destNum;

    private String msgContent;
    private String serviceName = "";
    private String operatorId = "";

    /**
     * Builds key:value pairs joined by semicolons. destNum and msgContent start as null and print
     * as "null" until set. serviceName and operatorId start empty and print as blanks.
     */
    public String toString()
    {
	String sRet = "";

	sRet += "msgContent:" + msgContent + ";";
	sRet += "destNum:" + destNum + ";";
	sRet += "serviceName:" + serviceName + ";";
	sRet += "operatorId:" + operatorId;

	return sRet;
    }

    public SubmitMessageReq() {
    }

    public String getDestNum() {
        return destNum;
    }

    public void setDestNum(String destNum) {
        this.destNum = destNum;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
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
