/*
 * Mutable chat message whose identity is its id alone. equals and hashCode ignore the body,
 * sender, date, attachments and status, so two objects with the same id and different text count
 * as one in sets and maps.
 */
package com.norvanix.sfu.storage.yaml.chat;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.yaml.chat.attachment.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A chat message. Messages are equal when their ids are.
 */
public class Message {
    private String id;
    private String from;
    private String body;
    private long date;
    /**
     * Starts as an empty list, but setAttachments can store null, and hasAttachments checks for
     * that case.
     */
    private List<Attachment> attachments = new ArrayList<>();
    /**
     * A new message starts in NO_DELIVERY_NO_READ until setStatus changes it.
     */
    private SFUMessageState status = SFUMessageState.NO_DELIVERY_NO_READ;

    public Message() {
    }

    public Message(String id) {
        this.id = id;
    }

    public Message(String id, String from, String body, long date) {
        this.id = id;
        this.from = from;
        this.body = body;
        this.date = date;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }

    public boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    public SFUMessageState getStatus() { return status; }
    public void setStatus(SFUMessageState status) { this.status = status; }

    @Override
    public boolean equals(Object o) {
        // Two messages with null ids are equal, because Objects.equals treats two nulls as equal.
        return o instanceof Message && Objects.equals(id, ((Message) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and a null id hashes to zero. Calling
        // setId after the message is stored in a hash set, or used as a map key, makes it
        // unfindable there.
        return Objects.hashCode(id);
    }
}
