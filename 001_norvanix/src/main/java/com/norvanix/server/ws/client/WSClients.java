/*
 * Keeps a registry of WebSocket clients keyed by channel, plus a per-channel count of pings sent
 * since the last pong. startPing schedules ping on a daemon thread. Each round increments every
 * client's count and either sends a ping call or, if two earlier pings are still unanswered, drops
 * and closes the channel. handlePong resets the count. A channel is pinged only after addClient
 * has registered it.
 */
package com.norvanix.server.ws.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket clients by channel. Every ping interval each is sent a ping; a channel that has
 * not answered the two pings before is closed.
 */
public class WSClients {
    private static final Logger log = LoggerFactory.getLogger(WSClients.class);
    private static final WSClients instance = new WSClients();

    private final Map<Channel, WSClient> clients = new ConcurrentHashMap<>();
    private final Map<Channel, Integer> unanswered = new ConcurrentHashMap<>();

    public static WSClients getInstance() {
        return instance;
    }

    public void addClient(WSClient client) {
        clients.put(client.getChannel(), client);
        unanswered.put(client.getChannel(), 0);
    }

    public void removeClient(Channel channel) {
        clients.remove(channel);
        unanswered.remove(channel);
    }

    public void handlePong(Channel channel) {
        // replace only touches a channel that is still registered, so a late pong after removal
        // does not add it back.
        unanswered.replace(channel, 0);
    }

    void ping() {
        for (WSClient client : clients.values()) {
            // merge returns the incremented count, so subtracting one gives the pings unanswered
            // before this round. For example, a count going from 1 to 2 gives missed 1 and sends a
            // ping, while a count going from 2 to 3 gives missed 2 and closes the channel.
            int missed = unanswered.merge(client.getChannel(), 1, Integer::sum) - 1;
            if (missed >= 2) {
                log.info("Closing " + client + ", it does not answer pings");
                // The channel is removed before it is closed, so later rounds and pongs no longer
                // see it.
                removeClient(client.getChannel());
                client.getChannel().close();
            } else {
                client.call("ping", null);
            }
        }
    }

    public void startPing(int intervalSeconds) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "WS-PING");
            thread.setDaemon(true);
            return thread;
        });
        // The first round runs one full interval after start, not immediately.
        timer.scheduleAtFixedRate(this::ping, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }
}
