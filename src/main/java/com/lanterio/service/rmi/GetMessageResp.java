package com.lanterio.service.rmi;

/**
 * One page of messages, with hasMore and lastMsgId alongside. msgList stays null until set and is
 * stored without copying.
 */
public class GetMessageResp
{
	private MessageInfoItem[] msgList;
	private boolean hasMore;
	private String lastMsgId;

	@Override
	public String toString() {
		return "msgList:"+(msgList == null ? "null" : String.valueOf(msgList.length)) + ";hasMore:"+hasMore + ";lastMsgId:"+lastMsgId;
	}
	
	/**
	 * @return the msgList
	 */
	public MessageInfoItem[] getMsgList() {
		return msgList;
	}

	/**
	 * @param msgList the msgList to set
	 */
	public void setMsgList(MessageInfoItem[] msgList) {
		this.msgList = msgList;
	}

	/**
	 * @return the hasMore
	 */
	public boolean isHasMore() {
		return hasMore;
	}

	/**
	 * @param hasMore the hasMore to set
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/**
	 * @return the lastMsgId
	 */
	public String getLastMsgId() {
		return lastMsgId;
	}

	/**
	 * @param lastMsgId the lastMsgId to set
	 */
	public void setLastMsgId(String lastMsgId) {
		this.lastMsgId = lastMsgId;
	}


}
