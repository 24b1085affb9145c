/*
 * Starts the server on a free port, using a copied configuration with handler_async_disconnect
 * appended. It then checks that a client who disconnects while waiting loses its session token.
 * The setup must run before the server or the settings read the configuration.
 */
package com.norvanix.server.ws;

import com.norvanix.sdk.setting.Settings;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SFU server with handler_async_disconnect on, in a test JVM of its own (pom.xml runs it with
 * norvanix.home at target/home-async, which this test fills before anything reads it).
 */
class AsyncDisconnectTest {

    @BeforeAll
    static void start() throws Exception {
        // Copies the shared test configuration into this JVM's home, so the appended line affects
        // only this run.
        Path conf = Paths.get(System.getProperty("norvanix.home"), "conf");
        Files.createDirectories(conf);
        for (String file : new String[]{"norvanix.properties", "users.yml"}) {
            Files.copy(Paths.get("target/home/conf", file), conf.resolve(file), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The leading newline keeps the added property on a line of its own even if the copied
        // file has no final newline.
        Files.writeString(conf.resolve("norvanix.properties"), "\nhandler_async_disconnect=true\n", StandardOpenOption.APPEND);
        // Binding port 0 picks a free port, which is released before the server binds it. The
        // number goes into SFUServerTest.port so that class's helpers connect to this server.
        try (ServerSocket socket = new ServerSocket(0)) {
            SFUServerTest.port = socket.getLocalPort();
        }
        WSServer.start(SFUServerTest.port);
    }

    @Test
    void aDisconnectedClientIsReleasedOnItsOwnThread() throws Exception {
        assertTrue(Settings.HANDLER_ASYNC_DISCONNECT.getValue());
        WsTestClient alice = SFUServerTest.owner("async");
        WsTestClient bob = WsTestClient.connect(SFUServerTest.port, "bob", "bob-pass", false);
        String token = bob.await("getUserData").path("authToken").asText();
        bob.send("joinRoom", Map.of("name", "async", "sdp", "v=0\r\n"));
        alice.event("WAITING");
        bob.close();
        // Gives the disconnect, handled on its own thread, time to finish before the token is
        // reused.
        Thread.sleep(500);
        WsTestClient again = WsTestClient.open("127.0.0.1", SFUServerTest.port);
        again.send("connection", Map.of("authToken", token));
        // The token of a client that disconnected while waiting no longer opens a session.
        assertEquals("1000 Connection refused", again.closed.get(5, TimeUnit.SECONDS));
    }
}
