package com.lanterio.im.data;

import java.util.Set;

/**
 * A chat room as the room server describes it: the owners' full JIDs, the room's display name
 * (already URL-decoded), its subject and the server's XML unchanged.
 */
public class XmppRoomObject {

    private Set<String> ownerList;
    private String rawXml;
    private String roomName;
    private String subject;

    public Set<String> getOwnerList() {
        return ownerList;
    }

    public void setOwnerList(Set<String> ownerList) {
        this.ownerList = ownerList;
    }

    public String getRawXml() {
        return rawXml;
    }

    public void setRawXml(String rawXml) {
        this.rawXml = rawXml;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
