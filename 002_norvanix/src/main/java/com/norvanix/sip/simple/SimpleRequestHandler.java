/*
 * Takes the request's server transaction, or creates one when the event has none, then picks the
 * response by method. MESSAGE, NOTIFY, INFO and OPTIONS get the agent's 200. Call methods get 481
 * and everything else 405. Only after the response is sent does the client see the request, and
 * any failure is logged and swallowed.
 */
package com.norvanix.sip.simple;

import com.norvanix.sip.SipUserAgent;

import java.util.Set;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The requests of an agent that belong to no call: MESSAGE, INFO, OPTIONS and the NOTIFY of one of
 * the agent's subscriptions are answered 200 and handed to the client (OPTIONS only answered); a
 * NOTIFY outside any subscription the stack answers 481 itself and never hands here. A call's
 * request for an unknown call gets 481, any other method 405.
 */
public class SimpleRequestHandler {
    private static final Logger log = LoggerFactory.getLogger("_" + SimpleRequestHandler.class.getName());
    /**
     * Methods answered with the agent's 200; all but OPTIONS are also passed on to the client.
     */
    private static final Set<String> HANDLED = Set.of(Request.MESSAGE, Request.NOTIFY, Request.INFO, Request.OPTIONS);
    /**
     * Methods that belong inside a call; here they get 481, so BYE is answered 481 while SUBSCRIBE
     * falls through to 405.
     */
    private static final Set<String> CALL_METHODS = Set.of(Request.BYE, Request.CANCEL, Request.REFER, Request.PRACK, Request.UPDATE);

    private final SipUserAgent sipUserAgent;

    public SimpleRequestHandler(SipUserAgent sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        // ACK never gets a response in SIP, so it is dropped before any transaction is created.
        if (Request.ACK.equals(method)) {
            return;
        }
        try {
            // A request that arrived without a transaction gets one here, so the response below is
            // always sent through a transaction.
            ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                    : sipUserAgent.getSipProvider().getNewServerTransaction(request);
            Response response;
            if (HANDLED.contains(method)) {
                response = sipUserAgent.createOkResponse(event);
            } else {
                int status = CALL_METHODS.contains(method) ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.METHOD_NOT_ALLOWED;
                response = sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(status, request);
            }
            transaction.sendResponse(response);
            // Placed after sendResponse, so a slow client never delays the answer, and a failed
            // send skips the client entirely because control jumps to the catch.
            if (HANDLED.contains(method) && !Request.OPTIONS.equals(method)) {
                sipUserAgent.getRtmpClient().notifyRequest(event);
            }
        } catch (Exception e) {
            log.error("Can not answer " + method, e);
        }
    }
}
