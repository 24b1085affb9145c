/*
 * Immutable delivery result for one message id; reason explains a failed delivery. The tests read
 * delivered as false when the recipient is unknown.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Whether a message was delivered, and why not.
 */
public class SFUMessageStatus {
    private final String id;
    private final boolean delivered;
    private final String reason;

    public SFUMessageStatus(String id, boolean delivered, String reason) {
        this.id = id;
        this.delivered = delivered;
        this.reason = reason;
    }

    public String getId() { return id; }
    public boolean isDelivered() { return delivered; }
    public String getReason() { return reason; }
}
