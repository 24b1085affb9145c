/*
 * Mutable bean for a control message sent to the whole room. toString prints both fields, so the
 * full payload appears wherever the object is turned into text.
 */
package com.norvanix.sfu.room.event.data;

/**
 * A message to the other participants of the room; from is the sender's nickname.
 */
public class ControlMessage {
    private String from;
    private String payload;

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    @Override
    public String toString() {
        return "ControlMessage{from='" + from + "', payload='" + payload + "'}";
    }
}
