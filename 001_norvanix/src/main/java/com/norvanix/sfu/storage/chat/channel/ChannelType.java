package com.norvanix.sfu.storage.chat.channel;

/* Access policy for channel. */
public enum ChannelType {
    /**
     * Chat only stores this value, and its send checks never read it.
     */
    PRIVATE,
    PUBLIC
}
