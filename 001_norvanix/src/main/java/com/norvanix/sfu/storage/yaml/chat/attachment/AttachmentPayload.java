/*
 * Buffers an attachment's bytes in a fixed-capacity ByteBuffer. The size constructor allocates the
 * buffer, addData appends chunks in order, getData returns the whole backing array, and callers
 * set the ready flag themselves.
 */
package com.norvanix.sfu.storage.yaml.chat.attachment;

import java.nio.ByteBuffer;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Attachment payload data
 */
public class AttachmentPayload {

    public AttachmentPayload() {
    }

    public AttachmentPayload(int size) {
        this.size = size;
        this.buffer = ByteBuffer.allocate(size);
    }

    private int size;

    private ByteBuffer buffer;

    private boolean ready;

    public void addData(byte[] data) {
        buffer.put(data);
    }

    @JsonIgnore
    public byte[] getData() {
        return buffer.array();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
