/*
 * Serves one client's room commands: creating and destroying rooms through RoomManager, joining,
 * renegotiating SDP, muting, changing quality and leaving. A handler keeps its client's
 * ParticipantSession and Room in fields, and most commands check those first, reporting failures
 * back as an OperationFailedEvent over the sfuCallback method instead of throwing. joinRoom wires
 * the session so that outgoing messages and SDP offers or answers reach the client, while the
 * session's close callback clears both fields and removes the peer from the room's waiting list.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.DaemonExecutors;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.sfu.LogFacility;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.handler.data.RoomConfig;
import com.norvanix.sfu.handler.data.SdpInfo;
import com.norvanix.sfu.handler.data.TrackInfo;
import com.norvanix.sfu.peer.ClientChannel;
import com.norvanix.sfu.peer.ClientMessageListener;
import com.norvanix.sfu.peer.MediaPeer;
import com.norvanix.sfu.peer.MediaPeerListener;
import com.norvanix.sfu.peer.NegotiationEvent;
import com.norvanix.sfu.peer.ParticipantSession;
import com.norvanix.sfu.peer.Track;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.WaitingRoom;
import com.norvanix.sfu.room.WaitingRooms;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.RemoteSdpEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSFUHandler implements Invoker {

    /**
     * Shared by all handlers; both the pool and the async flag are fixed when the class loads.
     */
    public static final ExecutorService disconnectExecutor = DaemonExecutors.newCachedThreadPool("DISCONNECT-CLIENT");
    public static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

    /**
     * Name of the client-side method that receives every event this handler pushes.
     */
    public static final String SFU_CALLBACK_STRING = "sfuCallback";

    /**
     * Static logger, used alongside the per-instance log when a join fails.
     */
    private static Logger mLog = LoggerFactory.getLogger("AbstractSFUHandler");

    protected Logger log;
    protected LogFacility logFacility;

    protected ParticipantSession mediaSession = null;
    protected Room room;

    public Room createRoom(final IClient client, final RoomConfig config) {
        log.info("Create room " + config);
        // Name already taken: the client gets a ROOM_CREATE failure and the caller receives null
        // instead of a room.
        if (RoomManager.getInstance().getRoom(config.getName()) != null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to create room - already exists");
            }
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_CREATE, "Room already exists", null, null);
            return null;
        }
        return RoomManager.getInstance().createRoom(config.getName(), config.getPin());
    }


    /**
     * joins to room
     *
     * @param client Client
     * @param config Room config
     */
    public void joinRoom(final IClient client, final RoomConfig config) {
        log.info("joinRoom " + config);
        // A second join while a session exists is ignored, so a client holds at most one session
        // at a time.
        if (mediaSession != null) {
            return;
        }
        try {
            mediaSession = new ParticipantSession(new ClientChannel() {
                public void send(Object o) {
                    client.call(SFU_CALLBACK_STRING, o);
                }

                // Incoming messages are not routed through this channel; it only sends.
                public void setListener(ClientMessageListener messageListener) {
                }
            }, config.getNickname(), logFacility);

            mediaSession.addListener(new MediaPeerListener() {
                public void onAddRemoteTracks(MediaPeer peer, List<Track> tracks) {
                }

                public void onRemoveRemoteTracks(MediaPeer peer, List<Track> tracks) {
                }

                public void onNegotiationNeeded(MediaPeer peer, NegotiationEvent event) {
                    log.info("Negotiation needed " + event + " " + peer.getNickname() + " tracks " + peer.getTracks().size());
                    String sdp = peer.getLocalSdp();
                    // Locally created offers or answers go to the client tagged offer or answer; a
                    // received offer triggers an answer; reaching stable starts a fresh offer, and
                    // a peer that fails to create one is closed.
                    switch (event) {
                        case OFFER_CREATED:
                            client.call(SFU_CALLBACK_STRING, new RemoteSdpEvent(config.getName(), new SdpInfo(sdp, "offer")));
                            break;

                        case ANSWER_CREATED:
                            client.call(SFU_CALLBACK_STRING, new RemoteSdpEvent(config.getName(), new SdpInfo(sdp, "answer")));
                            break;

                        case OFFER_RECEIVED:
                            try {
                                mediaSession.createAnswer();
                            } catch (Exception e) {
                                log.error("Failed to create answer", e);
                            }
                            break;

                        case STABLE:
                            try {
                                peer.createOffer();
                            } catch (Exception e) {
                                log.error("Failed to create offer", e);
                                peer.close();
                            }
                            break;
                    }
                }

                public void onStable(MediaPeer peer) {
                }

                public void onClose(MediaPeer peer) {
                    // Clearing both fields after leaving the waiting list lets a later joinRoom
                    // build a new session on the same handler.
                    if (room != null) {
                        WaitingRoom list = WaitingRooms.getInstance().get(room.getName());
                        if (list != null) {
                            list.remove(peer);
                        }
                    }
                    room = null;
                    mediaSession = null;
                }
            });
        } catch (Exception e) {
            // The instance log is checked for null before use, while mLog always records the
            // error.
            if (log != null) {
                log.error("Failed to process client's offer", e);
            }
            mLog.error("Failed to process client's offer", e);
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, e.getMessage(), null, config.getInternalMessageId());

            // After the failure is reported, the client is disconnected with status 1000 and the
            // exception message as reason.
            client.disconnect(1000, e.getMessage());
        }
    }


    /**
     * updates room state
     *
     * @param config room config
     * @return true if updating succeed
     */
    public boolean updateRoomState(IClient client, RoomConfig config) {
        log.info("updateRoomState " + config);
        // Needs both a session and a room; the config's SDP is applied to the session, and on
        // failure the config travels back in the event as info.
        if (mediaSession != null && room != null) {
            try {
                mediaSession.setRemoteSdp(config.getSdp());
                return true;
            } catch (Exception e) {
                log.warn("Failed to set remote sdp, " + e.getMessage());
                notifyOperationFailed(client, config.getName(), OperationType.ROOM_UPDATE, e.getMessage(), config, config.getInternalMessageId());
                return false;
            }
        } else {
            log.warn("Failed to update room state, mediaSession==" + mediaSession + " room==" + room);
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_UPDATE, "Bad state", config, null);
            return false;
        }
    }


    /**
     * Mutes or unmutes track
     */
    public boolean muteTrack(IClient client, TrackInfo info) {
        log.info("muteTrack " + info + " room " + room);
        // Only a room is required here; the mute flag from the info is applied to the track with
        // the given id.
        if (room != null) {
            room.muteTrack(mediaSession, info.getId(), info.getMute());
            return true;
        }
        return false;
    }

    /**
     * Changes video quality
     */
    public boolean changeQuality(IClient client, TrackInfo info) {
        if (room != null && mediaSession != null) {
            // Returns whatever the room reports for the quality and tid change; false only when
            // session or room is missing.
            return room.changeQuality(mediaSession, info.getId(), info.getQuality(), info.getTid());
        }
        return false;
    }

    /**
     * Destroys room
     *
     * @param config Room config
     * @return true if succeeded
     */
    public boolean destroyRoom(IClient client, RoomConfig config) {
        log.info("destroyRoom " + config);
        // Requires that this handler has a room, then destroys the room registered under the
        // config's name.
        if (room == null) {
            log.warn("Can't destroy room that is null");
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_DESTROY, "Room is not available", config, null);
            return false;
        }
        RoomManager.getInstance().destroyRoom(config.getName());
        return true;
    }

    /**
     * Leaves room
     *
     * @param config room config
     * @return true if succeeded
     */
    public boolean leaveRoom(IClient client, RoomConfig config) {
        log.info("leaveRoom " + config);
        // Both fields must be set; the internal message id is handed to the room along with the
        // session.
        if (room != null && mediaSession != null) {
            room.leave(mediaSession, config.getInternalMessageId());
            return true;
        }
        return false;
    }

    /**
     * Builds the failure event, attaches the info and internal message id, either of which may be
     * null, and sends it to the client.
     */
    protected void notifyOperationFailed(IClient client, String name, OperationType operationType, String message, Object info, String internalMessageId) {
        OperationFailedEvent event = new OperationFailedEvent(name, operationType, message);
        event.setInfo(info);
        event.setInternalMessageId(internalMessageId);
        client.call(SFU_CALLBACK_STRING, event);
    }

}
