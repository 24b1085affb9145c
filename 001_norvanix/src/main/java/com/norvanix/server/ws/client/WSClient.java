/*
 * Wraps one Netty WebSocket channel as a server-side client. Each instance gets a random UUID as
 * its client id, and injectRestContext stamps that id onto connections as the session id. Outgoing
 * calls are serialized by one shared Jackson mapper and written as text frames. disconnect sends a
 * close frame and closes the channel once that write completes. The REST config stays null until
 * something sets it.
 */
package com.norvanix.server.ws.client;

import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.RestClientConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * A client on a WebSocket channel; calls go to it as {"message":method,"data":[object]} text
 * frames.
 */
public class WSClient implements IWSClient {
    /**
     * Shared by every client and configured once in the static block below, before any call can
     * use it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Null bean properties are left out of every frame, so payload objects carry only the
        // fields that are set.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * Fixed for the life of the client; injectRestContext uses it as the session id and toString
     * prints it.
     */
    private final String clientId = UUID.randomUUID().toString();
    private final Channel channel;
    private final String internalUrl;
    private RestClientConfig restClientConfig;

    public WSClient(Channel channel, String internalUrl) {
        this.channel = channel;
        this.internalUrl = internalUrl;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String getClientId() { return clientId; }

    @Override
    public String getAppKey() { return "sfu"; }

    @Override
    public String getInternalUrl() { return internalUrl; }

    @Override
    public RestClientConfig getRestClientConfig() { return restClientConfig; }

    public void setRestClientConfig(RestClientConfig restClientConfig) { this.restClientConfig = restClientConfig; }

    @Override
    public void injectRestContext(Connection connection) {
        connection.setSessionId(clientId);
        connection.setAppKey(getAppKey());
    }

    @Override
    public void call(String method, Object object) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("message", method);
        // singletonList also wraps a null object, so a call with null data still sends a
        // one-element list.
        message.put("data", Collections.singletonList(object));
        try {
            channel.write(new TextWebSocketFrame(mapper.writeValueAsString(message)));
        } catch (IOException e) {
            // A serialization failure surfaces as an unchecked exception naming the method, so
            // callers of call need no IOException handling.
            throw new IllegalArgumentException("Can not write " + method, e);
        }
    }

    @Override
    public void disconnect(int code, String reason) {
        // An already closed channel is not sent a close frame.
        if (channel.isOpen()) {
            // The CLOSE listener closes the channel only after the close frame's write finishes,
            // so the code and reason are written first.
            channel.write(new CloseWebSocketFrame(code, reason)).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public String toString() {
        return "WSClient{" + clientId + ", " + internalUrl + "}";
    }
}
