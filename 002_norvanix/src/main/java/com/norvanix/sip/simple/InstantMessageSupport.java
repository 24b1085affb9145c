/*
 * Turns each instant message into an out-of-dialog SIP MESSAGE request and sends it on a new
 * client transaction. Headers come from the shared user agent: its CSeq counter, a new Call-ID,
 * and its Via and User-Agent headers. The request is logged once it has been sent. After close,
 * every send is refused before any request is built.
 */
package com.norvanix.sip.simple;

import com.norvanix.sdk.sip.request_params.MessageParams;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.exception.SipSoftphoneException;
import com.norvanix.util.SipMessageFormatter;

import java.io.Closeable;
import java.io.IOException;

import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends instant messages as SIP MESSAGE requests, until it is closed.
 */
public class InstantMessageSupport implements Closeable {
    private static final Logger log = LoggerFactory.getLogger("_" + InstantMessageSupport.class.getName());

    private final SipUserAgent sipUserAgent;
    /**
     * Volatile, so a close on one thread is seen by senders on other threads without locking.
     */
    private volatile boolean closed = false;

    public InstantMessageSupport(SipUserAgent sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void sendMessage(InstantMessage instantMessage) throws SipSoftphoneException {
        // Checked before anything is built, so nothing goes out after close; a send already past
        // this check still completes.
        if (closed) {
            throw new SipSoftphoneException("The softphone is shut down");
        }
        try {
            MessageParams params = new MessageParams();
            params.setSimpleMessage(instantMessage);
            // Draws from the agent's counter, which other requests that call nextCSeq also
            // advance.
            params.setCseq(sipUserAgent.nextCSeq());
            // A new Call-ID per message, so each MESSAGE stands alone and no two share a dialog.
            params.setCallIdHeader(sipUserAgent.getSipProvider().getNewCallId());
            params.setVia(sipUserAgent.getViaHeaders());
            params.setUserAgentHeader(sipUserAgent.getUserAgentHeader());
            Request request = sipUserAgent.getSipFactoryHelper().createMessageRequest(params);
            sipUserAgent.getSipProvider().getNewClientTransaction(request).sendRequest();
            // Reached only after sendRequest returns, so a failed send is never logged as sent.
            log.info(SipMessageFormatter.format(request, true));
        } catch (Exception e) {
            throw new SipSoftphoneException("Can not send MESSAGE to " + instantMessage.getTo(), e);
        }
    }

    @Override
    public void close() throws IOException {
        // Only sets the flag and never throws, so repeated calls are harmless.
        closed = true;
    }
}
