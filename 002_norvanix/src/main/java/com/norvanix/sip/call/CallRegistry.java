/*
 * Keeps the calls of one softphone keyed by Call-ID, in a map that is safe for concurrent use. The
 * same registry is shared by SipSoftphone, the agent and ProviderRegistry. Lookups never return
 * null; bulk hangups go through each call's own hangup.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calls of one softphone by Call-ID.
 */
public class CallRegistry {
    private static final Logger log = LoggerFactory.getLogger("_" + CallRegistry.class.getName());

    /**
     * Concurrent because stack threads add and remove calls while the client reads or ends them.
     */
    private final Map<String, CallInterface> calls = new ConcurrentHashMap<>();

    public void addCall(CallInterface call) {
        // A second call with the same id replaces the first.
        calls.put(call.getId(), call);
    }

    /**
     * The call of this id, or a new call that is in no dialog and not in the registry.
     */
    public CallInterface getCall(String id) {
        CallInterface call = calls.get(id);
        // Never null: an unknown id gives a fresh SipCall with no agent and no dialog, so code
        // that needs to know whether a call exists checks contains first, as ProviderRegistry
        // does.
        return call != null ? call : new SipCall(id);
    }

    public boolean contains(String id) {
        return calls.containsKey(id);
    }

    public Set<String> getIds() {
        // A live view of the keys, not a copy; ProviderRegistry.getAllCalls copies it into its own
        // set.
        return calls.keySet();
    }

    public void removeCall(String id) {
        calls.remove(id);
    }

    /**
     * Ends every call; the first failure is thrown once all have been tried.
     */
    public void clearCalls() throws SoftphoneCallException {
        SoftphoneCallException failure = null;
        // Loops over a copy of the values, so hangups that remove calls do not change what is
        // visited.
        for (CallInterface call : new ArrayList<>(calls.values())) {
            try {
                call.hangup(null);
            } catch (SoftphoneCallException e) {
                // Only the first failure is kept; later ones are dropped.
                failure = failure == null ? e : failure;
            }
        }
        // Emptied even when some hangups failed.
        calls.clear();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Ends every call with this reason.
     */
    public void hangupAll(String reason) {
        // Unlike clearCalls, this leaves the map as it is; each failure is logged and the loop
        // goes on.
        for (CallInterface call : new ArrayList<>(calls.values())) {
            try {
                call.hangup(reason);
            } catch (SoftphoneCallException e) {
                log.error("Can not end call " + call.getId(), e);
            }
        }
    }
}
