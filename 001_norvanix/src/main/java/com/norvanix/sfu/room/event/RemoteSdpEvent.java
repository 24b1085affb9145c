/*
 * Wraps SDP for one room in an event whose type is always REMOTE_SDP; clients tell an answer from
 * an offer by the type inside info.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.handler.data.SdpInfo;

/**
 * The server's SDP for the client: an answer to its offer, or an offer of the others' tracks.
 */
public class RemoteSdpEvent extends AbstractRoomEvent {
    private final SdpInfo info;

    public RemoteSdpEvent(String roomName, SdpInfo info) {
        super(RoomEventType.REMOTE_SDP, roomName);
        this.info = info;
    }

    public SdpInfo getInfo() { return info; }
}
