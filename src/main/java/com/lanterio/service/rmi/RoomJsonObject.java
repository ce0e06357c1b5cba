package com.lanterio.service.rmi;

/**
 * JSON kept in the subject of a group chat room, read with Gson. Only the creation date is used.
 */
public class RoomJsonObject
{
	private String createdDate;

	public String getCreatedDate() {
		return createdDate;
	}
}
