/*
 * Drives one WebSocket connection through Netty. The first HTTP request completes the handshake
 * and registers a WSClient. Later text frames are parsed as JSON and dispatched by name, through
 * reflection, to this connection's own SFUZClientHandler. "connection" goes straight to
 * handler.connection, and its result sets the connected flag, which blocks every other call except
 * "pong". When the channel closes, the client is unregistered and handler.disconnect runs if the
 * client had connected.
 */
package com.norvanix.server.ws;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sfu.handler.SFUZClientHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One WebSocket connection: the handshake, then each text frame {"message":name,"data":[arg]}
 * calls the handler's public method name(IClient, arg) with arg converted to its type. The first
 * call must be "connection"; a refused one closes the connection.
 */
public class WSServerHandler extends SimpleChannelUpstreamHandler {
    private static final Logger log = LoggerFactory.getLogger(WSServerHandler.class);
    /**
     * A single mapper is shared by all connections and ignores unknown JSON fields, so extra
     * properties in a frame do not fail deserialization.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Each connection gets its own handler instance, so handler state is not shared between
     * clients.
     */
    private final SFUZClientHandler handler = new SFUZClientHandler();
    private WebSocketServerHandshaker handshaker;
    private WSClient client;
    private volatile boolean connected = false;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Object message = e.getMessage();
        if (message instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) message;
            // The URL is rebuilt from the Host header and the request path. It serves as the
            // handshake location and is also handed to the new WSClient.
            String url = "ws://" + request.headers().get(HttpHeaders.Names.HOST) + request.getUri();
            // No subprotocols are offered and extensions are not allowed.
            WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(url, null, false);
            handshaker = factory.newHandshaker(request);
            // A null handshaker means the request asked for a WebSocket version the factory does
            // not support; the client is told so and is never registered.
            if (handshaker == null) {
                factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
                return;
            }
            handshaker.handshake(ctx.getChannel(), request);
            client = new WSClient(ctx.getChannel(), url);
            WSClients.getInstance().addClient(client);
        } else if (message instanceof CloseWebSocketFrame) {
            handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) message);
        } else if (message instanceof PingWebSocketFrame) {
            // Pings are answered here with the same payload and never reach the handler.
            ctx.getChannel().write(new PongWebSocketFrame(((PingWebSocketFrame) message).getBinaryData()));
        } else if (message instanceof TextWebSocketFrame) {
            invoke(((TextWebSocketFrame) message).getText());
        }
    }

    private void invoke(String text) throws Exception {
        JsonNode frame = mapper.readTree(text);
        String name = frame.path("message").asText();
        JsonNode data = frame.path("data");
        // Only the first element of data is used. A missing or empty array, or a null first
        // element as in {"message":"x","data":[null]}, gives no argument.
        JsonNode argument = data.size() > 0 && !data.get(0).isNull() ? data.get(0) : null;
        if ("connection".equals(name)) {
            Connection params = argument == null ? null : mapper.readValue(argument, Connection.class);
            try {
                // Any exception from the handler counts as a refusal, so a failing connect still
                // ends in the disconnect below.
                connected = handler.connection(client, params);
            } catch (Exception e) {
                log.error("Connection of " + client + " failed", e);
                connected = false;
            }
            if (!connected) {
                client.disconnect(1000, "Connection refused");
            }
            // "connection" never goes through reflective dispatch, which is why it can run before
            // the client is connected.
            return;
        }
        Method method = method(name);
        // Unknown names are logged and dropped, and until a connection succeeds only "pong" gets
        // through.
        if (method == null || (!connected && !"pong".equals(name))) {
            log.warn("Ignored " + name + " from " + client + (connected ? "" : ": not connected"));
            return;
        }
        // Index 1 exists because method() only returns methods with exactly two parameters.
        Class<?> type = method.getParameterTypes()[1];
        // A present argument is deserialized into the parameter type. With no argument, a
        // CallArguments parameter gets an empty map and any other type gets null: {"message":"x"}
        // sent to a method taking CallArguments delivers an empty CallArguments.
        Object value = argument != null ? mapper.readValue(argument, type) : type == CallArguments.class ? new CallArguments() : null;
        // Method.invoke wraps handler exceptions in InvocationTargetException, which propagates
        // out of messageReceived to exceptionCaught and closes the channel.
        method.invoke(handler, client, value);
    }

    /** the handler's public method of this name that takes (IClient, argument), but Invoker's */
    private Method method(String name) {
        // getMethods lists public methods, inherited ones included, in no specified order, and the
        // first match wins, so among overloads with different argument types any one may be
        // chosen.
        for (Method method : handler.getClass().getMethods()) {
            // The first parameter is compared by identity, so it must be declared exactly as
            // IClient and not as a subtype.
            if (method.getName().equals(name) && method.getParameterCount() == 2 && Modifier.isPublic(method.getModifiers())
                    && method.getParameterTypes()[0] == IClient.class && method.getDeclaringClass() != Object.class
                    && !isInvokerMethod(method)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Matching is by name only, so a handler method that shares a name with an Invoker method is
     * excluded whatever its parameter types.
     */
    private static boolean isInvokerMethod(Method method) {
        for (Method invoker : Invoker.class.getMethods()) {
            if (invoker.getName().equals(method.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The client is always unregistered, even when it never connected.
        WSClients.getInstance().removeClient(ctx.getChannel());
        // The flag is cleared first, so handler.disconnect runs only for a client that passed
        // "connection", and at most once.
        if (connected) {
            connected = false;
            handler.disconnect(client, "Connection closed");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Every exception, including JSON parse errors from invoke, is logged and closes the
        // channel, which in turn triggers channelClosed.
        log.error("Error on " + client, e.getCause());
        ctx.getChannel().close();
    }
}
