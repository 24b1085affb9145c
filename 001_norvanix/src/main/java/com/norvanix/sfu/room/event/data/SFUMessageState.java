/*
 * Delivery and read progress of a message, from nothing delivered to fully read.
 */
package com.norvanix.sfu.room.event.data;

public enum SFUMessageState {
    NO_DELIVERY_NO_READ,
    PARTIAL_DELIVERY_NO_READ,
    PARTIAL_DELIVERY_PARTIAL_READ,
    FULL_DELIVERY_NO_READ,
    FULL_DELIVERY_PARTIAL_READ,
    FULL_DELIVERY_FULL_READ
}
