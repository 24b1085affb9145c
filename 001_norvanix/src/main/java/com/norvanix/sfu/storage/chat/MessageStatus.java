package com.norvanix.sfu.storage.chat;

/* State of message's delivery to particular channel member or chat participant.
* Stored by server for any chat type */
public enum MessageStatus {
    /**
     * Chat.calculateState counts READ as delivered as well.
     */
    PENDING,
    DELIVERED,
    READ;
}
