package com.lanterio.service.rmi;

/**
 * One voice-mail or missed-call entry. msgType is "VM", "MCN" or "CFMCN". voiceMailUrl and
 * voiceMailDuration are set only for entries that carry a voice mail, so they stay null and 0
 * otherwise.
 */
public class VMMCNitem
{
	private String msgType;
	private String msgId;
	private String callingPartyNum;
	private String calledPartyNum;
	/**
	 * Seconds since the epoch, as the server sends it.
	 */
	private long msgUTCTimestamp;
	/**
	 * Length of the voice mail in seconds.
	 */
	private int voiceMailDuration;
	private String voiceMailUrl;

	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getCallingPartyNum() {
		return callingPartyNum;
	}
	public void setCallingPartyNum(String callingPartyNum) {
		this.callingPartyNum = callingPartyNum;
	}
	public void setCalledPartyNum(String calledPartyNum) {
		this.calledPartyNum = calledPartyNum;
	}
	public long getMsgUTCTimestamp() {
		return msgUTCTimestamp;
	}
	public void setMsgUTCTimestamp(long msgUTCTimestamp) {
		this.msgUTCTimestamp = msgUTCTimestamp;
	}
	public int getVoiceMailDuration() {
		return voiceMailDuration;
	}
	public void setVoiceMailDuration(int voiceMailDuration) {
		this.voiceMailDuration = voiceMailDuration;
	}
	public String getVoiceMailUrl() {
		return voiceMailUrl;
	}
	public void setVoiceMailUrl(String voiceMailUrl) {
		this.voiceMailUrl = voiceMailUrl;
	}
}
