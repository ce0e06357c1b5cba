package com.lanterio.service.rmi;

/**
 * Single message entry with no toString override, so printing it gives Object's
 * class-name-and-hash form, unlike the other types here.
 */
public class MessageInfoItem
{
	private String id;
	private String msgType;
	private String srcMsisdn;
	private String destMsisdn;
	private String msgContent;
	/**
	 * msgDateTime is a long defaulting to 0. This class does not fix its unit.
	 */
	private long msgDateTime;
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the msgType
	 */
	public String getMsgType() {
		return msgType;
	}
	/**
	 * @param msgType the msgType to set
	 */
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	/**
	 * @return the srcMsisdn
	 */
	public String getSrcMsisdn() {
		return srcMsisdn;
	}
	/**
	 * @param srcMsisdn the srcMsisdn to set
	 */
	public void setSrcMsisdn(String srcMsisdn) {
		this.srcMsisdn = srcMsisdn;
	}
	/**
	 * @return the destMsisdn
	 */
	public String getDestMsisdn() {
		return destMsisdn;
	}
	/**
	 * @param destMsisdn the destMsisdn to set
	 */
	public void setDestMsisdn(String destMsisdn) {
		this.destMsisdn = destMsisdn;
	}
	/**
	 * @return the msgContent
	 */
	public String getMsgContent() {
		return msgContent;
	}
	/**
	 * @param msgContent the msgContent to set
	 */
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	/**
	 * @return the msgDateTime
	 */
	public long getMsgDateTime() {
		return msgDateTime;
	}
	/**
	 * @param msgDateTime the msgDateTime to set
	 */
	public void setMsgDateTime(long msgDateTime) {
		this.msgDateTime = msgDateTime;
	}

}
