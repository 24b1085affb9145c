/*
 * Base for handler messages, holding the internal message id that each subclass inherits with its
 * accessors.
 */
package com.norvanix.sfu.handler.data;

public abstract class AbstractMessage {
    protected String internalMessageId;

    public String getInternalMessageId() { return internalMessageId; }
    public void setInternalMessageId(String internalMessageId) { this.internalMessageId = internalMessageId; }
}
