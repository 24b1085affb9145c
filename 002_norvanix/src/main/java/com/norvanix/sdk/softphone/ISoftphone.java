/*
 * The softphone as its client controls it: access to its calls, a full release, and ending all
 * calls.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.call.CallRegistry;

/**
 * A client's softphone.
 */
public interface ISoftphone {
    /**
     * The calls; hangupAll(reason) ends every call with that reason.
     */
    CallRegistry getCalls();

    /**
     * Ends the calls, unregisters and frees the softphone's port.
     */
    void release(String reason) throws SoftphoneException;

    /**
     * In SipSoftphone this goes through CallRegistry.clearCalls, which hangs up every call with a
     * null reason and then empties the registry.
     */
    void hangupAll() throws SoftphoneException;
}
