/*
 * Channel visibility; getPublicChannels lists only channels marked PUBLIC.
 */
package com.norvanix.sfu.storage.yaml.chat.channel;

public enum ChannelType {
    PRIVATE,
    PUBLIC
}
