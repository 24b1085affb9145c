package com.norvanix.sdk.softphone;

import com.norvanix.sdk.softphone.exception.SoftphoneException;

/**
 * A client's softphone.
 */
public interface ISoftphone {
    void hangupAll() throws SoftphoneException;
}
