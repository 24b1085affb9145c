package com.norvanix.sfu.E;

import com.norvanix.server.client.IWSClient;
import com.norvanix.sfu.handler.AbstractSFUHandler;
import com.norvanix.sfu.room.event.SFUMessageEvent;
import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * Delivers messages to their recipients' clients.
 */
public class C_2 {
    private static final C_2 instance = new C_2();

    public static C_2 A() {
        return instance;
    }

    /**
     * @return whether the recipient is connected and was sent the message
     */
    public boolean A(SFUMessage message) {
        IWSClient client = com.norvanix.sfu.A.A_2.A().C(message.getTo());
        if (client == null) {
            return false;
        }
        client.call(AbstractSFUHandler.SFU_CALLBACK_STRING, new SFUMessageEvent(message));
        return true;
    }
}
