/*
 * Runs the SFU server in-process on a free port and drives it through real WebSocket clients. The
 * helpers connect a user, make an owner create and join a room, and admit a second user through
 * the waiting list, so that each test starts from a settled room. The tests cover connecting and
 * reconnecting, a REST backend, refused logins, room creation, the waiting list, roles, messages,
 * leaving and idle clients. Several tests reuse the same users, so the server's state carries over
 * between them.
 */
package com.norvanix.server.ws;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SFU server started as its main does, and its clients over real WebSocket connections.
 */
class SFUServerTest {
    /**
     * Static so the helpers can use it without an instance; AsyncDisconnectTest sets it for its
     * own server.
     */
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Asking for port 0 gives a free port; the socket is closed before WSServer.start binds
        // that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WSServer.start(port);
    }

    /**
     * Builds a minimal send-only offer with one Opus audio section and one VP8 video section; the
     * msid lines name the stream after who and the tracks who-audio and who-video, which later
     * tests use as track ids.
     */
    private static String offer(String who) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:" + who + " " + who + "-audio\r\na=rtpmap:111 opus/48000/2\r\na=sendonly\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=msid:" + who + " " + who + "-video\r\na=rtpmap:96 VP8/90000\r\na=sendonly\r\n";
    }

    /**
     * A bare answer with no media sections, sent back for every offer the server makes.
     */
    private static final String ANSWER = "v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";

    static WsTestClient connected(String user) throws Exception {
        WsTestClient client = WsTestClient.connect(port, user, user + "-pass", false);
        // Waiting for getVersion ensures the connection is established before the caller sends
        // anything.
        client.await("getVersion");
        return client;
    }

    /** the owner creates the room and joins it, and gets the answer to its offer */
    static WsTestClient owner(String room) throws Exception {
        WsTestClient alice = connected("alice");
        // The room must exist before anyone joins it; the owner gets an answer at once, while
        // other users go through the waiting list.
        alice.send("createRoom", Map.of("name", room));
        alice.event("CREATED");
        alice.send("joinRoom", Map.of("name", room, "sdp", offer("alice")));
        assertEquals("answer", alice.event("REMOTE_SDP").path("info").path("type").asText());
        return alice;
    }

    /** the user asks to join, the owner admits it, and both take the offers of each other's tracks */
    static WsTestClient admitted(WsTestClient owner, String room, String user) throws Exception {
        WsTestClient client = connected(user);
        client.send("joinRoom", Map.of("name", room, "sdp", offer(user)));
        // The owner hears WAITING, with the user's id in info, before anything is admitted.
        assertEquals(user, owner.event("WAITING").path("info").asText());
        owner.send("authorizeWaitingList", Map.of("name", room, "userId", user, "authorized", true));
        // After admission, both sides are offered the other's tracks. REMOTE_SDP events are
        // skipped until one of them carries an offer, and each offer is answered so the room
        // settles.
        for (WsTestClient side : new WsTestClient[]{client, owner}) {
            JsonNode offer;
            // Empty body: each check reads the next REMOTE_SDP event.
            while (!(offer = side.event("REMOTE_SDP").path("info")).path("type").asText().equals("offer")) {
            }
            assertTrue(offer.path("sdp").asText().contains("a=sendonly"));
            side.send("updateRoomState", Map.of("name", room, "sdp", ANSWER));
        }
        return client;
    }

    @Test
    void connectsWithTheUsersFileAndReconnectsWithItsToken() throws Exception {
        // Connecting with true lets the test read getUserData, then getVersion, then
        // connectionStatus, in that order.
        WsTestClient alice = WsTestClient.connect(port, "alice", "alice-pass", true);
        JsonNode userData = alice.await("getUserData");
        assertEquals("alice", userData.path("sipLogin").asText());
        assertEquals("Alice", userData.path("sipVisibleName").asText());
        assertEquals("ESTABLISHED", userData.path("status").asText());
        assertEquals("1.0", alice.await("getVersion").asText());
        assertEquals("ESTABLISHED", alice.await("connectionStatus").asText());
        alice.close();
        // Gives the server time to handle the close before the token is reused.
        Thread.sleep(300);

        WsTestClient again = WsTestClient.open("127.0.0.1", port);
        // Reconnecting with the token alone must restore the same login and return the same token.
        again.send("connection", Map.of("authToken", userData.path("authToken").asText()));
        JsonNode restored = again.await("getUserData");
        assertEquals("alice", restored.path("sipLogin").asText());
        assertEquals(userData.path("authToken").asText(), restored.path("authToken").asText());
    }

    @Test
    void theRestBackendHearsConnectionsAndMayChangeThem() throws Exception {
        java.util.concurrent.BlockingQueue<String> posts = new java.util.concurrent.LinkedBlockingQueue<>();
        // A local HTTP server on a free port acts as the REST backend. It records each request's
        // path and body and echoes the body with appKey changed, which shows whether the backend's
        // answer is used.
        com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            posts.add(exchange.getRequestURI().getPath() + " " + body);
            byte[] answer = body.replace("\"appKey\":\"sfu\"", "\"appKey\":\"backend\"").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        backend.start();
        try {
            WsTestClient bob = WsTestClient.open("127.0.0.1", port);
            // The backend URL and the credentials travel in the connection message itself.
            bob.send("connection", Map.of("restClientConfig", Map.of("url", "http://127.0.0.1:" + backend.getAddress().getPort() + "/api"),
                    "custom", Map.of("custom", Map.of("username", "bob", "password", "bob-pass"))));
            // The client receives the appKey rewritten by the backend, not the server's own value.
            assertEquals("backend", bob.await("getUserData").path("appKey").asText());
            String established = posts.poll(5, TimeUnit.SECONDS);
            // The first post is the ESTABLISHED status event, and the client's restClientConfig is
            // not forwarded to the backend.
            assertTrue(established.startsWith("/api/ConnectionStatusEvent ") && established.contains("ESTABLISHED"), established);
            assertFalse(established.contains("restClientConfig"), established);
            bob.await("connectionStatus");
            bob.close();
            String disconnected = posts.poll(5, TimeUnit.SECONDS);
            // Closing the client makes the server post a DISCONNECTED status.
            assertTrue(disconnected.contains("\"status\":\"DISCONNECTED\""), disconnected);
        } finally {
            backend.stop(0);
        }
    }

    @Test
    void refusesWrongPasswordsMissingDataUnknownTokensAndOtherHosts() throws Exception {
        WsTestClient wrong = WsTestClient.connect(port, "alice", "wrong", false);
        // Each refusal shows up as the close status followed by the reason text.
        assertEquals("1000 Authentication failed for alice", wrong.closed.get(5, TimeUnit.SECONDS));
        WsTestClient nothing = WsTestClient.open("127.0.0.1", port);
        // Sent raw, because the helper cannot build a connection message whose data is an empty
        // array.
        nothing.socket.sendText("{\"message\":\"connection\",\"data\":[]}", true).get(5, TimeUnit.SECONDS);
        assertEquals("1000 Connection refused", nothing.closed.get(5, TimeUnit.SECONDS));
        WsTestClient token = WsTestClient.open("127.0.0.1", port);
        token.send("connection", Map.of("authToken", "no-such-token"));
        assertEquals("1000 Connection refused", token.closed.get(5, TimeUnit.SECONDS));
        WsTestClient elsewhere = WsTestClient.open("127.0.0.2", port);
        elsewhere.send("connection", Map.of("custom", Map.of("custom", Map.of("username", "alice", "password", "alice-pass"))));
        assertEquals("1000 Connection refused", elsewhere.closed.get(5, TimeUnit.SECONDS));
        WsTestClient longer = WsTestClient.open("127.0.0.10", port);
        longer.send("connection", Map.of("custom", Map.of("custom", Map.of("username", "alice", "password", "alice-pass"))));
        assertEquals("1000 Connection refused", longer.closed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void createRoomNeedsThePermissionAndAFreeName() throws Exception {
        // carol lacks the permission to create rooms, so the failure names the ROOM_CREATE
        // operation.
        WsTestClient carol = connected("carol");
        carol.send("createRoom", Map.of("name", "created"));
        JsonNode refused = carol.event("OPERATION_FAILED");
        assertEquals("ROOM_CREATE", refused.path("operation").asText());
        WsTestClient alice = connected("alice");
        alice.send("createRoom", Map.of("name", "created"));
        assertTrue(alice.event("CREATED").path("invite").asText().startsWith("/zclient-invite/"));
        // The same name a second time fails, even for the creator.
        alice.send("createRoom", Map.of("name", "created"));
        assertEquals("Room already exists", alice.event("OPERATION_FAILED").path("error").asText());
        carol.send("joinRoom", Map.of("name", "no-such-room", "sdp", offer("carol")));
        assertEquals("Room does not exist", carol.event("OPERATION_FAILED").path("error").asText());
    }

    @Test
    void othersWaitUntilTheOwnerAdmitsOrRejectsThem() throws Exception {
        WsTestClient alice = owner("waiting");
        WsTestClient carol = connected("carol");
        carol.send("joinRoom", Map.of("name", "waiting", "sdp", offer("carol")));
        // A waiting user still gets an SDP answer for its own offer while the owner decides.
        assertEquals("answer", carol.event("REMOTE_SDP").path("info").path("type").asText());
        JsonNode waiting = alice.event("WAITING");
        assertEquals("Carol", waiting.path("nickname").asText());

        // The owner can preview a waiting user's tracks by nickname; the offer carries carol's
        // msid, and unsubscribing produces an offer without it.
        alice.send("subscribeToWaitingParticipant", Map.of("roomName", "waiting", "nickname", "Carol"));
        assertTrue(alice.event("REMOTE_SDP").path("info").path("sdp").asText().contains("a=msid:Carol carol-audio"));
        alice.send("updateRoomState", Map.of("name", "waiting", "sdp", ANSWER));
        alice.send("unsubscribeFromWaitingParticipant", Map.of("roomName", "waiting", "nickname", "Carol"));
        assertFalse(alice.event("REMOTE_SDP").path("info").path("sdp").asText().contains("Carol"));
        alice.send("updateRoomState", Map.of("name", "waiting", "sdp", ANSWER));

        // carol first tries to admit herself, then the owner rejects her, and carol receives
        // Authorization failed by owner.
        carol.send("authorizeWaitingList", Map.of("name", "waiting", "userId", "carol", "authorized", true));
        alice.send("authorizeWaitingList", Map.of("name", "waiting", "userId", "carol", "authorized", false));
        assertEquals("Authorization failed by owner", carol.event("OPERATION_FAILED").path("error").asText());

        // An admitted user is announced to the owner with JOINED and their nickname.
        WsTestClient bob = admitted(alice, "waiting", "bob");
        assertEquals("Bob", alice.event("JOINED").path("nickname").asText());
        // An ordinary participant may not preview waiting users.
        bob.send("subscribeToWaitingParticipant", Map.of("roomName", "waiting", "nickname", "Carol"));
        assertEquals("Restricted access", bob.event("OPERATION_FAILED").path("error").asText());
    }

    @Test
    void rolesDecideWhoMutesAndMessagesReachTheirRecipients() throws Exception {
        WsTestClient alice = owner("talk");
        WsTestClient bob = admitted(alice, "talk", "bob");
        // An ordinary participant may neither mute another's track nor promote itself.
        bob.send("muteTrack", Map.of("roomName", "talk", "id", "alice-audio", "mute", true));
        assertEquals("Restricted access", bob.event("OPERATION_FAILED").path("error").asText());
        bob.send("assignRole", Map.of("roomName", "talk", "nickname", "Bob", "role", "ADMIN"));
        assertEquals("Restricted access", bob.event("OPERATION_FAILED").path("error").asText());
        // A role for a nickname that is not in the room is refused.
        alice.send("assignRole", Map.of("roomName", "talk", "nickname", "Nobody", "role", "ADMIN"));
        assertEquals("Participant not found", alice.event("OPERATION_FAILED").path("error").asText());
        alice.send("assignRole", Map.of("roomName", "talk", "nickname", "Bob", "role", "ADMIN"));
        // Waiting for this reply makes sure the role change has been handled before bob tries to
        // mute again.
        alice.send("getUserList", Map.of());
        alice.event("USER_LIST");
        bob.send("muteTrack", Map.of("roomName", "talk", "id", "alice-audio", "mute", true));
        JsonNode muted = alice.event("MUTE_TRACKS");
        // MUTE_TRACKS carries a list of entries holding a track id and the mute flag.
        assertEquals("alice-audio", muted.path("info").get(0).path("id").asText());
        assertTrue(muted.path("info").get(0).path("mute").asBoolean());
        // Sent without waiting for a reply.
        alice.send("changeQuality", Map.of("roomName", "talk", "id", "bob-video", "quality", "low", "tid", "0"));

        // The control message names no room and reaches bob with alice's nickname as from.
        alice.send("sendControlMessage", Map.of("payload", "hello room"));
        JsonNode control = bob.event("CONTROL_MESSAGE");
        assertEquals("Alice", control.path("info").path("from").asText());
        assertEquals("hello room", control.path("info").path("payload").asText());

        // The forged from is replaced by the real sender's login.
        alice.send("sendMessage", Map.of("id", "m1", "to", "bob", "from", "forged", "body", "hi bob"));
        JsonNode message = bob.event("MESSAGE").path("message");
        assertEquals("alice", message.path("from").asText());
        assertEquals("hi bob", message.path("body").asText());
        assertTrue(alice.event("MESSAGE_STATUS").path("status").path("delivered").asBoolean());
        // An unknown recipient gives a status with delivered false.
        alice.send("sendMessage", Map.of("id", "m2", "to", "nobody", "body", "hi"));
        assertFalse(alice.event("MESSAGE_STATUS").path("status").path("delivered").asBoolean());

        bob.send("getUserList", Map.of());
        String list = bob.event("USER_LIST").path("list").toString();
        // carol is not in this room, so the list is not limited to the room's members.
        assertTrue(list.contains("\"alice\"") && list.contains("\"bob\"") && list.contains("\"carol\""), list);
    }

    @Test
    void leavingDestroyingAndVacantRooms() throws Exception {
        WsTestClient alice = owner("leave");
        WsTestClient bob = admitted(alice, "leave", "bob");
        // Only the owner may destroy the room.
        bob.send("destroyRoom", Map.of("name", "leave"));
        assertEquals("Restricted access", bob.event("OPERATION_FAILED").path("error").asText());
        bob.send("leaveRoom", Map.of("name", "leave", "internalMessageId", "bye-1"));
        // ACK echoes the internalMessageId sent with leaveRoom.
        assertEquals("bye-1", bob.event("ACK").path("internalMessageId").asText());
        assertEquals("Bob", alice.event("LEFT").path("nickname").asText());
        bob.send("updateRoomState", Map.of("name", "leave", "sdp", ANSWER));
        // A user who has left the room can no longer update its state.
        assertEquals("Bad state", bob.event("OPERATION_FAILED").path("error").asText());

        alice.send("destroyRoom", Map.of("name", "leave"));
        alice.event("ROOM_DESTROYED");
        bob.send("joinRoom", Map.of("name", "leave", "sdp", offer("bob")));
        // Once a room is destroyed its name is gone, so joining it fails.
        assertEquals("Room does not exist", bob.event("OPERATION_FAILED").path("error").asText());

        WsTestClient carol = owner("vacant");
        // After the only participant leaves, the name is free again and createRoom succeeds.
        carol.send("leaveRoom", Map.of("name", "vacant"));
        carol.event("ACK");
        carol.send("createRoom", Map.of("name", "vacant"));
        carol.event("CREATED");
    }

    @Test
    void disconnectingLeavesTheRoomAndSilentClientsAreClosed() throws Exception {
        WsTestClient alice = owner("gone");
        WsTestClient bob = admitted(alice, "gone", "bob");
        // Closing bob's connection takes him out of the room, and the owner hears LEFT.
        bob.close();
        assertEquals("Bob", alice.event("LEFT").path("nickname").asText());
        bob = connected("bob");
        bob.send("joinRoom", Map.of("name", "gone", "sdp", offer("bob")));
        // After reconnecting, bob has to wait to be admitted again instead of rejoining directly.
        assertEquals("bob", alice.event("WAITING").path("info").asText());

        WsTestClient silent = connected("carol");
        // A client that stops answering pings is closed by the server within the ten seconds
        // allowed.
        silent.answerPings = false;
        assertNotNull(silent.closed.get(10, TimeUnit.SECONDS));
    }
}
