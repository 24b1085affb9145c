/*
 * Sends every event from the SIP stack to the SipUserAgent registered for the provider that raised
 * it. Inside an agent, the Call-ID decides which SipCall gets a request or response, and an INVITE
 * with an unknown Call-ID creates that call. Agents must be added with put before their traffic
 * arrives; events from an unknown provider are dropped. Failures during handling are logged and
 * not passed back to the stack.
 */
package com.norvanix.sip;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallProcessor;
import com.norvanix.sip.call.SipCallRequestProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stack's one SipListener: each request and response goes to the agent of the provider it
 * came through, and within the agent to the call of its Call-ID.
 */
public class ProviderRegistry implements SipListener {
    private static final Logger logger = LoggerFactory.getLogger("_" + ProviderRegistry.class.getName());
    /**
     * Only these methods go to a call's request processor; any other method, even with a known
     * Call-ID, goes to the agent's general listener.
     */
    private static final Set<String> CALL_METHODS = Set.of(Request.INVITE, Request.ACK, Request.BYE, Request.CANCEL,
            Request.REFER, Request.NOTIFY, Request.INFO);

    /**
     * Concurrent because stack threads read this map while agents are added or removed.
     */
    private final Map<SipProvider, SipUserAgent> agents = new ConcurrentHashMap<>();

    public void put(SipProvider provider, SipUserAgent agent) {
        agents.put(provider, agent);
    }

    public void remove(SipProvider provider) {
        // The null guard matters because ConcurrentHashMap.remove throws NullPointerException for
        // a null key.
        if (provider != null) {
            agents.remove(provider);
        }
    }

    /**
     * The Call-IDs of every agent's calls.
     */
    public Set<String> getAllCalls() {
        // A new set, filled from every agent, so later changes to the registries do not show in
        // the result.
        Set<String> ids = new HashSet<>();
        for (SipUserAgent agent : agents.values()) {
            ids.addAll(agent.getCallRegistry().getIds());
        }
        return ids;
    }

    private static String callId(Message message) {
        // Assumes the message has a Call-ID header.
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /**
     * An INVITE of an unknown Call-ID makes a new incoming call; the requests of a call go to its
     * SipCallRequestProcessor; all others to the agent's SimpleRequestHandler.
     */
    @Override
    public void processRequest(RequestEvent event) {
        SipUserAgent agent = agents.get((SipProvider) event.getSource());
        if (agent == null) {
            // No agent for this provider: the request is dropped and no response is sent.
            return;
        }
        Request request = event.getRequest();
        String callId = callId(request);
        try {
            boolean known = agent.getCallRegistry().contains(callId);
            if (!known && Request.INVITE.equals(request.getMethod())) {
                // The SipCall constructor adds the call to the agent's registry, which is why
                // known can be set without another lookup; video is offered only when
                // video_enabled is on.
                new SipCall(callId, agent, SdpState.sendrecv, Config.VIDEO_ENABLED ? SdpState.sendrecv : null, null);
                known = true;
            }
            // Example: a new INVITE or a BYE of a known call goes to the call's processor; a
            // MESSAGE, or an INFO with an unknown Call-ID, goes to the agent's listener.
            if (known && CALL_METHODS.contains(request.getMethod())) {
                new SipCallRequestProcessor((SipCall) agent.getCall(callId), event).process();
            } else {
                agent.getSipListener().processRequest(event);
            }
        } catch (Exception e) {
            // Only logged; no error response is sent from here.
            logger.error("Can not process " + request.getMethod() + " " + callId, e);
        }
    }

    /**
     * 401 and 407 answer the challenge; a REGISTER 200 sets the agent registered; the responses to
     * an INVITE drive its call; a final response to a BYE ends its call.
     */
    @Override
    public void processResponse(ResponseEvent event) {
        SipUserAgent agent = agents.get((SipProvider) event.getSource());
        Response response = event.getResponse();
        // Responses with no client transaction are ignored.
        if (agent == null || event.getClientTransaction() == null) {
            return;
        }
        int status = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            // Checked first, so a challenge to any request, REGISTER or INVITE, goes to the
            // agent's authentication handling.
            if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
                agent.handleAuthChallenge(event);
            } else if (Request.REGISTER.equals(method) && status == Response.OK) {
                // The agent counts as registered when the REGISTER it sent had an Expires above
                // zero; a 200 to a REGISTER with Expires 0 marks it unregistered.
                agent.setRegistered(event.getClientTransaction().getRequest().getExpires().getExpires() > 0);
            } else if (Request.INVITE.equals(method) && agent.getCallRegistry().contains(callId(response))) {
                ((SipCall) agent.getCall(callId(response))).processResponse(event);
            } else if (Request.BYE.equals(method) && status >= Response.OK && agent.getCallRegistry().contains(callId(response))) {
                // Any final answer to a BYE, 200 or a failure, ends the call.
                new SipCallProcessor((SipCall) agent.getCall(callId(response))).terminate();
            }
        } catch (Exception e) {
            // Logged only, so a failing response leaves the call in whatever state it reached.
            logger.error("Can not process response " + status + " to " + method, e);
        }
    }

    /**
     * An INVITE that the far end never answers ends its call.
     */
    @Override
    public void processTimeout(TimeoutEvent event) {
        SipUserAgent agent = agents.get((SipProvider) event.getSource());
        ClientTransaction transaction = event.getClientTransaction();
        // Only INVITE timeouts matter here; other transactions that time out are ignored.
        if (agent != null && transaction != null && Request.INVITE.equals(transaction.getRequest().getMethod())) {
            String callId = callId(transaction.getRequest());
            if (agent.getCallRegistry().contains(callId)) {
                new SipCallProcessor((SipCall) agent.getCall(callId)).terminate();
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // Only logged; no call is ended because of it.
        logger.warn("IO error towards " + event.getHost() + ":" + event.getPort() + "/" + event.getTransport());
    }

    /**
     * No work here; calls end through responses, timeouts and dialog termination.
     */
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    /**
     * A call whose dialog ends without the call itself ending it (the BYE after a transfer) ends
     * too.
     */
    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        SipUserAgent agent = agents.get((SipProvider) event.getSource());
        String callId = event.getDialog().getCallId().getCallId();
        if (agent != null && agent.getCallRegistry().contains(callId)) {
            SipCall call = (SipCall) agent.getCall(callId);
            // Identity check: an ended dialog that shares the Call-ID but is not the call's
            // current dialog leaves the call alone.
            if (call.getDialog() == event.getDialog()) {
                new SipCallProcessor(call).terminate();
            }
        }
    }
}
