/*
 * Finds the recipient's client in ConnectedUsers by the message's to field and sends it the
 * message, wrapped in an SFUMessageEvent, under the handler's callback name. Nothing is queued for
 * recipients who are not connected.
 */
package com.norvanix.sfu;

import com.norvanix.server.client.IWSClient;
import com.norvanix.sfu.handler.AbstractSFUHandler;
import com.norvanix.sfu.room.event.SFUMessageEvent;
import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * Delivers messages to their recipients' clients.
 */
public class MessageDelivery {
    private static final MessageDelivery instance = new MessageDelivery();

    public static MessageDelivery getInstance() {
        return instance;
    }

    /**
     * @return whether the recipient is connected and was sent the message
     */
    public boolean deliver(SFUMessage message) {
        // A null recipient id also finds no client, so the method returns false instead of
        // throwing.
        IWSClient client = ConnectedUsers.getInstance().getClient(message.getTo());
        if (client == null) {
            return false;
        }
        client.call(AbstractSFUHandler.SFU_CALLBACK_STRING, new SFUMessageEvent(message));
        return true;
    }
}
