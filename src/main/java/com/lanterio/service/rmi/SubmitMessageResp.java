/*
 * Carries the message id returned for a submitted message; toString gives "msgId:" and the id, or
 * "null" when unset.
 */
package com.lanterio.service.rmi;

public class SubmitMessageResp {
    private String msgId;

    public String toString()
    {
        String sRet = "";

        sRet += "msgId:" + msgId;

        return sRet;
    }

    public SubmitMessageResp() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
