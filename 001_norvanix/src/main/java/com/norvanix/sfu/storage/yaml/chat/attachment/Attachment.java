/*
 * Mutable bean that describes one attachment by name, type and payload, with an empty constructor
 * for bean-style loading.
 */
package com.norvanix.sfu.storage.yaml.chat.attachment;

/**
 * A file sent with a message; its payload is written to disk, not to the storage file.
 */
public class Attachment {
    private String name;
    private AttachmentType type;
    private AttachmentPayload payload;

    public Attachment() {
    }

    /**
     * Stores the three values as given without checking any of them for null; the payload is kept
     * by reference.
     */
    public Attachment(String name, AttachmentType type, AttachmentPayload payload) {
        this.name = name;
        this.type = type;
        this.payload = payload;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public AttachmentType getType() { return type; }
    public void setType(AttachmentType type) { this.type = type; }

    public AttachmentPayload getPayload() { return payload; }
    public void setPayload(AttachmentPayload payload) { this.payload = payload; }
}
