/*
 * Send policies stored on a channel and copied into members' chat info.
 */
package com.norvanix.sfu.storage.yaml.chat.channel;

public enum ChannelSendPolicy {
    EVERYONE,
    ADMIN,
    ADMIN_AND_LIST
}
