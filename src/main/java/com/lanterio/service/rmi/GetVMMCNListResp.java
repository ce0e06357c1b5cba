/*
 * Carries one page of VMMCNitem entries along with a hasMore flag and a lastMsgId string. Each
 * field is read and written on its own, with no checks tying them together.
 */
package com.lanterio.service.rmi;

public class GetVMMCNListResp
{
	private VMMCNitem[] msgList;
	private boolean hasMore;
	private String lastMsgId;

	@Override
	public String toString() {
		// Logs the item count instead of the items, e.g. VMMCN:5;hasMore:true, or VMMCN:null when
		// no array is set.
		return "VMMCN:"+(msgList == null ? "null" : String.valueOf(msgList.length)) + ";hasMore:"+hasMore + ";lastMsgId:"+lastMsgId;
	}
	
	public VMMCNitem[] getMsgList() {
		return msgList;
	}
	public void setMsgList(VMMCNitem[] msgList) {
		this.msgList = msgList;
	}
	public boolean isHasMore() {
		return hasMore;
	}
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	public String getLastMsgId() {
		return lastMsgId;
	}
	public void setLastMsgId(String lastMsgId) {
		this.lastMsgId = lastMsgId;
	}
}
