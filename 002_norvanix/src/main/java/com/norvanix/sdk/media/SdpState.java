/*
 * The four SDP media directions, each written exactly as its attribute appears, so name() gives
 * the SDP text.
 */
package com.norvanix.sdk.media;

/**
 * The direction of a media section; its name is the SDP attribute.
 */
public enum SdpState {
    sendrecv,
    sendonly,
    recvonly,
    inactive
}
