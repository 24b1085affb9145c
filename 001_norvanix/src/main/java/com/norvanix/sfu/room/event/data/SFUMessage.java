/*
 * Mutable bean for a direct message between users. The tests show that a client's from value is
 * replaced by the real sender before delivery.
 */
package com.norvanix.sfu.room.event.data;

/**
 * A message from one user to another, by user id.
 */
public class SFUMessage {
    private String id;
    private String from;
    private String to;
    private String body;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    @Override
    public String toString() {
        // Leaves the body out, so printing a message shows who sent it to whom but not its text.
        return "SFUMessage{id='" + id + "', from='" + from + "', to='" + to + "'}";
    }
}
