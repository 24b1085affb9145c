/*
 * Starts a Netty NIO server on the given port. Each connection's pipeline decodes HTTP, merges it
 * into whole requests, encodes responses and passes everything to a fresh WSServerHandler. After
 * binding, it starts the shared WSClients ping loop with the configured interval and logs the
 * bound address. main uses the ws_port setting, which defaults to 8080.
 */
package com.norvanix.server.ws;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ws.client.WSClients;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.slf4j.LoggerFactory;

/**
 * The SFU server: WebSocket clients on the ws_port setting, each with its own SFUZClientHandler.
 */
public class WSServer {
    public static void main(String[] args) {
        start(Settings.WS_PORT.getValue());
    }

    public static Channel start(int port) {
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast("decoder", new HttpRequestDecoder());
            // Request content is merged into one HttpRequest of up to 65536 bytes, so the handler
            // sees the handshake as a single message.
            pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
            pipeline.addLast("encoder", new HttpResponseEncoder());
            // A new handler is created for each channel because it keeps per-connection state: the
            // handshaker, the client and the connected flag.
            pipeline.addLast("handler", new WSServerHandler());
            return pipeline;
        });
        // Netty's bind throws ChannelException when the port cannot be bound, and in that case the
        // ping loop is never started.
        Channel channel = bootstrap.bind(new InetSocketAddress(port));
        WSClients.getInstance().startPing(Settings.WS_PING_INTERVAL.getValue());
        LoggerFactory.getLogger(WSServer.class).info("SFU server listening on " + channel.getLocalAddress());
        return channel;
    }
}
