/*
 * Kinds of chat attachment: a generic file or a picture.
 */
package com.norvanix.sfu.storage.yaml.chat.attachment;

/**
 * Attachment type
 */
public enum AttachmentType {
    file, picture
}
