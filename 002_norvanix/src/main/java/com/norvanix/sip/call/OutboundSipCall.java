/*
 * A SipCall made only from an id, through the constructor that sets no agent, media or registry
 * entry.
 */
package com.norvanix.sip.call;

/**
 * A call leg that carries no media of its own and is not shown to the client: ending it stops no
 * media and sends no FINISH.
 */
public class OutboundSipCall extends SipCall {
    public OutboundSipCall(String id) {
        // Uses the package-private SipCall constructor, so this call has no agent, no MediaSession
        // and is not in any registry.
        super(id);
    }
}
