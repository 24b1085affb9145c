/*
 * A message with no payload beyond the inherited internal message id.
 */
package com.norvanix.sfu.handler.data;

public class EmptyMessage extends AbstractMessage {
    public EmptyMessage() { }
}
