/*
 * Every event type a client can receive. The tests match these names as strings, so renaming a
 * constant changes what clients see.
 */
package com.norvanix.sfu.room.event;

/**
 * The type of an event sent to a client in the sfuCallback.
 */
public enum RoomEventType {
    ACK,
    SFU_CONTACT_REMOVED,
    SFU_CONTACT_UPDATE,
    SFU_PUBLIC_CHANNELS,
    SFU_CHAT_DELETED,
    SFU_USER_CHATS,
    SFU_NEW_CHAT,
    SFU_UPDATE_CHAT,
    SFU_WAITING_ROOM_UPDATE,
    OPERATION_FAILED,
    CREATED,
    REMOTE_SDP,
    MESSAGE,
    MESSAGE_STATUS,
    USER_LIST,
    JOINED,
    LEFT,
    WAITING,
    ADD_TRACKS,
    REMOVE_TRACKS,
    MUTE_TRACKS,
    CONTROL_MESSAGE,
    ROOM_DESTROYED
}
