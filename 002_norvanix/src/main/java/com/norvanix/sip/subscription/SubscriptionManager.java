/*
 * Keeps one dialog per event package and decides how each SUBSCRIBE goes out. If the stored dialog
 * for the event is confirmed, the request is sent inside it. Otherwise a new initial SUBSCRIBE is
 * built with a fresh CSeq, Call-ID and Via, and the dialog its transaction creates replaces the
 * stored one. The caller's params object is filled in along the way, and any failure is wrapped
 * with the event name.
 */
package com.norvanix.sip.subscription;

import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sip.SipFactoryHelper;
import com.norvanix.sip.SipUserAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.SipProvider;
import javax.sip.message.Request;

/**
 * SUBSCRIBEs of an agent to its own address, one subscription an event package: the first opens a
 * dialog, a later one for the same event refreshes it in that dialog.
 */
public class SubscriptionManager {
    private final SipUserAgent sipUserAgent;
    /**
     * Keyed by event name; an entry is added only when the initial transaction reports a dialog.
     */
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();

    public SubscriptionManager(SipUserAgent sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void subscribe(SubscribeParams params) throws SubscribeException {
        try {
            SipFactoryHelper helper = sipUserAgent.getSipFactoryHelper();
            SipProvider provider = sipUserAgent.getSipProvider();
            // Set before the branch, so both the in-dialog and the initial request carry the
            // User-Agent header.
            params.setUserAgentHeader(sipUserAgent.getUserAgentHeader());
            Dialog dialog = dialogs.get(params.getEvent());
            // Example: a dialog that is still early or already terminated fails this test, so a
            // new initial SUBSCRIBE is sent instead of a refresh.
            if (dialog != null && DialogState.CONFIRMED.equals(dialog.getState())) {
                Request request = helper.createDialogSubscribeRequest(params, dialog);
                dialog.sendRequest(provider.getNewClientTransaction(request));
            } else {
                // These fields are filled only for the initial request; the in-dialog one takes
                // them from the dialog.
                params.setCseq(sipUserAgent.nextCSeq());
                params.setCallIdHeader(provider.getNewCallId());
                params.setVia(sipUserAgent.getViaHeaders());
                ClientTransaction transaction = provider.getNewClientTransaction(helper.createSubscribeRequest(params));
                transaction.sendRequest();
                // Stored after sendRequest; if the transaction has no dialog, nothing is stored
                // and the next call for this event sends another initial SUBSCRIBE.
                if (transaction.getDialog() != null) {
                    dialogs.put(params.getEvent(), transaction.getDialog());
                }
            }
        } catch (Exception e) {
            throw new SubscribeException("Can not subscribe to " + params.getEvent(), e);
        }
    }
}
