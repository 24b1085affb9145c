/*
 * Two attachment kinds, declared in lowercase: file and picture.
 */
package com.norvanix.sfu.storage.chat.attachment;

public enum AttachmentType {
    file,
    picture
}
