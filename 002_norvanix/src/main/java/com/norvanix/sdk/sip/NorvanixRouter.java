/*
 * Routes every outgoing request for the SIP stack: one fixed outbound proxy, parsed once in the
 * constructor, or else the host of the request URI. getNextHop makes the choice and getNextHops
 * wraps that same single hop. The SipStack argument is accepted but not used.
 */
package com.norvanix.sdk.sip;

import gov.nist.javax.sip.stack.HopImpl;

import java.util.Collections;
import java.util.ListIterator;

import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.message.Request;

/**
 * The stack's router: every request goes to the outbound proxy (javax.sip.OUTBOUND_PROXY,
 * host:port[/transport]) when one is set, else to the host of its request URI.
 */
public class NorvanixRouter implements Router {
    private final Hop outboundProxy;

    public NorvanixRouter(SipStack sipStack, String proxy) {
        // A null or empty proxy leaves the field null, and then getNextHop falls back to the
        // request URI.
        outboundProxy = proxy == null || proxy.isEmpty() ? null : parse(proxy);
    }

    private static Hop parse(String proxy) {
        // Example: "host:5080/tcp" splits into "host:5080" and "tcp", giving host "host", port
        // 5080 and transport tcp; plain "host" gives port 5060 and udp.
        String[] hostTransport = proxy.split("/");
        int colon = hostTransport[0].lastIndexOf(':');
        String host = colon < 0 ? hostTransport[0] : hostTransport[0].substring(0, colon);
        // A port part that is not a number throws NumberFormatException out of the constructor.
        int port = colon < 0 ? 5060 : Integer.parseInt(hostTransport[0].substring(colon + 1));
        return new HopImpl(host, port, hostTransport.length > 1 ? hostTransport[1] : "udp");
    }

    @Override
    public Hop getOutboundProxy() {
        return outboundProxy;
    }

    @Override
    public Hop getNextHop(Request request) {
        if (outboundProxy != null) {
            return outboundProxy;
        }
        // Expects the request URI to be a SipURI.
        SipURI uri = (SipURI) request.getRequestURI();
        String transport = uri.getTransportParam();
        // getPort is not positive when the URI names no port, so 5060 is used; with no transport
        // parameter the transport is udp.
        return new HopImpl(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 5060, transport != null ? transport : "udp");
    }

    @Override
    public ListIterator getNextHops(Request request) {
        // Always a one-element list, holding the same hop that getNextHop picks.
        return Collections.singletonList(getNextHop(request)).listIterator();
    }
}
