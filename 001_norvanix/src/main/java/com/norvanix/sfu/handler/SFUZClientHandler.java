/*
 * Handles one signalling client of a conferencing server, from connection and authentication
 * through room work to disconnect. The connection method checks the WebSocket host against an
 * allow-list, reuses a registered WCSClient by auth token or creates one, authenticates the
 * credentials through AAA and stores the resulting user, then reports the connection to the
 * manager API and sends user data and version to the client. Room methods gate each request on an
 * AAA permission or on the caller's OWNER/ADMIN role in the room's waiting room. They report every
 * refusal as an OperationFailedEvent through the "sfuCallback" client method. The user field is
 * set by connection, and the inherited room and mediaSession fields are set by joins.
 * pendingOwnership links createRoom to the creator's later joinRoom. Disconnect closes the media
 * session and releases or unbinds the WCSClient, either inline or on a shared thread pool.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.DaemonExecutors;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.RtmfpSession;
import com.norvanix.server.rtmfp.session.RtmfpSessions;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.util.JsonPrinter;
import com.norvanix.sfu.ConnectedUsers;
import com.norvanix.sfu.LogFacility;
import com.norvanix.sfu.MessageDelivery;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.AAA;
import com.norvanix.sfu.aaa.exception.AuthenticationException;
import com.norvanix.sfu.aaa.exception.OperationNotPermittedException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.handler.data.RoomConfig;
import com.norvanix.sfu.handler.data.TrackInfo;
import com.norvanix.sfu.handler.data.WaitingRoomSubscribe;
import com.norvanix.sfu.peer.MediaPeer;
import com.norvanix.sfu.peer.Track;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.room.WaitingRoom;
import com.norvanix.sfu.room.WaitingRooms;
import com.norvanix.sfu.room.event.CreatedEvent;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.SFUMessageStatusEvent;
import com.norvanix.sfu.room.event.SFUUserListEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.SFUMessage;
import com.norvanix.sfu.room.event.data.SFUMessageStatus;
import com.norvanix.util.BeanMaps;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one client connection, so the user, the pending-ownership set and the
 * inherited room, media session and logger all belong to that client alone.
 */
public class SFUZClientHandler extends AbstractSFUHandler {

	/**
	 * Shared by every handler instance and used only when ASYNC_DISCONNECT is set, to run
	 * disconnectSync off the caller's thread.
	 */
	private final static ExecutorService disconnectExecutor = DaemonExecutors.newCachedThreadPool("DISCONNECT-CLIENT");

	/**
	 * Read once when the class loads, so changing the setting afterwards does not switch a running
	 * server between sync and async disconnect.
	 */
	private static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();
	/**
	 * Name of the client-side method that receives every status, list, creation and failure event
	 * this handler sends.
	 */
	public static final String SFU_CALLBACK_STRING = "sfuCallback";

	private static Logger mLog = LoggerFactory.getLogger("SFUZClientHandler");

	// names of rooms created by this client; the first join to such a room takes ownership
	private final Set<String> pendingOwnership = ConcurrentHashMap.newKeySet();
	/**
	 * Set by connection after authentication succeeds and null before that. Every room and message
	 * method passes it to AAA or reads its id, so they assume connection has already succeeded.
	 */
	private User user = null;

	/**
	 * The handler serves as its own invoker.
	 */
	@Override
	public Invoker getParent() {
		return this;
	}

	/**
	 * Returns an already-completed future holding false and does nothing with the client or its
	 * arguments.
	 */
	@Override
	public CompletableFuture<Boolean> connect(IClient client, CallArguments transferData) {
		return CompletableFuture.completedFuture(false);
	}

	/**
	 * Returns true only after all of these succeed in order: the domain check, token or new-client
	 * resolution, authentication, the manager API status call and the client notifications. Every
	 * failure returns false.
	 */
	@Override
	public boolean connection(IClient client, Connection params) {
		mLog.info("onConnect client: " + client + "; params: " + params);
		IWSClient wsClient = (IWSClient)client;

		// Check that client's domain is allowed
		String location = client.getInternalUrl();
		String allowDomains = Settings.ALLOW_DOMAINS.getValue();
		if (allowDomains != null && !"".equals(allowDomains)) {
			String[] domains = allowDomains.split(",");
			boolean found = false;
			String host = java.net.URI.create(location).getHost();
			// found only ever goes from false to true, so the loop checks every entry and the
			// result is the same as stopping at the first match.
			for (String domain: domains) {
				// The domain must be the whole host of the WebSocket Url
				if (domain.equalsIgnoreCase(host)) found = true;
			}
			if (!found) {
				mLog.info("THIS DOMAIN IS NOT ALLOWED!!!");
				return false;
			}
		}

		WCSClient wcsClient;
		String authToken;

		// Without connection data nothing can be authenticated, so the client is refused.
		if (params == null) {
			mLog.info("Connect's transferData are NULL");
			return false;
		} else if (params.getAuthToken() != null) {
			authToken = params.getAuthToken();
			String clientId = WCSClients.getInstance().getClientIdByToken(authToken);

			// An unknown token refuses the client without any log entry or disconnect call.
			if (Strings.isNullOrEmpty(clientId)) {
				return false;
			}

			// The registry entry is moved from the old client id to this client's id while keeping
			// the same token, so a later lookup by that token finds this connection.
			wcsClient = WCSClients.getInstance().remove(clientId);
			params = wcsClient.getConnection();
			// add the client and link it to existing token
			WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
		} else {
			// For a new client, its own client id doubles as the auth token stored in the params
			// below.
			authToken = client.getClientId();
			wcsClient = Util.createNewWCSClient(client, params, authToken);
		}
		// These fields are overwritten on both paths, so a reused connection is marked ESTABLISHED
		// under the token that located it.
		params.setAppMainClass(null);
		params.setAppCallbackClass(null);
		params.setAuthToken(authToken);
		params.setStatus(ConnectionStatus.ESTABLISHED.toString());

		// authenticate
		Map<String, String> custom = params.getCustom() == null ? null : (Map)params.getCustom().get("custom");
		if (custom == null) {
			mLog.info("Connect's credentials are NULL");
			return false;
		}
		try {
			// The user field is assigned only if authenticate returns. On AuthenticationException
			// the client is closed with code 1000 and the exception message as the reason.
			user = AAA.getInstance().authenticate(custom.get("username"), custom.get("nickname"), custom.get("password"));
			ConnectedUsers.getInstance().add(wsClient, user);
		} catch (AuthenticationException e) {
			mLog.error("Failed to authenticate", e);
			client.disconnect(1000, e.getMessage());
			return false;
		}

		// The per-user log facility exists only from this point. Failures above can only be logged
		// through the static mLog, and disconnectSync closes this facility.
		logFacility = LogFacility.create(user.getId(), user.getNickName());
		log = logFacility.getLogger(SFUZClientHandler.class);

		// set the UserData
		try {
			if (params.getRestClientConfig() != null) {
				mLog.info("RestClientConfig for client " + params.getSessionId() + ":\n" +
						JsonPrinter.getInstance().toPrettyJson(params.getRestClientConfig()));
			}
			// The REST client config is logged and then stripped, and "urlServer" is removed from
			// custom, before the params are injected into the client and sent to the manager API.
			params.setRestClientConfig(null);
			params.removeCustom("urlServer");
			wsClient.injectRestContext(params);
			// The manager API result replaces params, so the SIP login and visible name are
			// written onto the returned object before it is sent as getUserData.
			params = ManagerApiConnection.instance().getApiMethodResult(
					wsClient.getRestClientConfig(), "ConnectionStatusEvent", params, true);
			params.setSipLogin(user.getId());
			params.setSipVisibleName(user.getNickName());
			client.call("getUserData", BeanMaps.toMap(params));
		} catch (RestResponseException | RemoteFilterException e) {
			mLog.error("Connection status of " + params.getSessionId() + " failed", e);
			ConnectedUsers.getInstance().remove(user.getId());
			return false;
		}

		if (mLog.isDebugEnabled()) {
			mLog.info("Version - " + Config.getInstance().getVersion());
		}
		client.call("getVersion", Config.getInstance().getVersion());

		// Binds this IClient to the WCSClient. disconnectSync passes null here to unbind
		// keep-alive clients.
		wcsClient.setClientAndSendNotification(client);
		if (mLog.isDebugEnabled()) {
			mLog.info("getRtmpClients " + WCSClients.getInstance());
		}
		mLog.info("Connected client: " + wcsClient.getClientConfig());
		return true;
	}

	/**
	 * Sends a message and reports the delivery status to the client.
	 */
	public void sendMessage(IClient client, SFUMessage message) {
		log.info("sendMessage " + message);
		message.setFrom(user.getId());
		try {
			AAA.getInstance().authorize(user, OperationType.SEND_MESSAGE);
		} catch (OperationNotPermittedException e) {
			client.call(SFU_CALLBACK_STRING,
					new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), false, e.getMessage())));
			return;
		}
		boolean sent = MessageDelivery.getInstance().deliver(message);
		client.call(SFU_CALLBACK_STRING,
				new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), sent, "")));
	}

	/**
	 * {@link ControlMessage}
	 * Control message
	 *
	 *      {@link com.norvanix.sfu.room.event.data.ControlMessage}
	 */
	public void sendControlMessage(IClient client, ControlMessage message) {
		log.info("send control message " + message);
		if (room == null || mediaSession == null) {
			log.warn("Failed to send control message, bad state");
			return;
		}
		message.setFrom(mediaSession.getDisplayName());
		// send to room
		room.sendControlMessage(mediaSession, message);
	}

	/**
	 * {@link com.norvanix.sfu.room.event.SFUUserListEvent}
	 * Send user list
	 */
	public void getUserList(IClient client, CallArguments data) {
		log.info("getUserList");
		try {
			AAA.getInstance().authorize(user, OperationType.USER_LIST);
		} catch (OperationNotPermittedException e) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent("", OperationType.USER_LIST, e.getMessage()));
			return;
		}
		List<String> registered =  AAA.getInstance().getUserIds();
		List<String> inRooms = ConnectedUsers.getInstance().getUserIds();

		Set<String> users = new HashSet<>();
		users.addAll(inRooms);
		users.addAll(registered);

		ArrayList<String> list = new ArrayList<String>(users.size());
		list.addAll(users);

		client.call(SFU_CALLBACK_STRING, new SFUUserListEvent(list));
	}

	/**
	 * {@link CreatedEvent}
	 * Callback for creating room
	 */
	@Override
	public Room createRoom(IClient client, RoomConfig config) {
		// check if the user can create rooms
		try {
			AAA.getInstance().authorize(user, OperationType.ROOM_CREATE);
		} catch (OperationNotPermittedException e) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent(config.getName(), OperationType.ROOM_CREATE, e.getMessage()));
			return null;
		}

		if (RoomManager.getInstance().getRoom(config.getName()) != null) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent(config.getName(), OperationType.ROOM_CREATE, "Room already exists"));
			return null;
		}
			Room room = super.createRoom(client, config);
			WaitingRoom wl = WaitingRooms.getInstance().create(room);
			// the join check will succeed only for the client that created the room
			pendingOwnership.add(room.getName());
			// The invite path is built from the waiting room's invite.
			client.call(SFU_CALLBACK_STRING, new CreatedEvent(config.getName(), "/zclient-invite/" + wl.getInvite()));
			return room;
	}


	/**
	 * Joins the client to the room. The creator of the room becomes its owner,
	 * other participants wait in the waiting room for authorization.
	 */
	@Override
	public void joinRoom(IClient client, RoomConfig config) {
		log.info("joinRoom " + config);
		// check if the user can join rooms
		try {
			AAA.getInstance().authorize(user, OperationType.ROOM_JOIN);
		} catch (OperationNotPermittedException e) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent(config.getName(), OperationType.ROOM_JOIN, e.getMessage()));
			return;
		}
		if (RoomManager.getInstance().getRoom(config.getName()) == null) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent(config.getName(), OperationType.ROOM_JOIN, "Room does not exist"));
			return;
		}
		// override user's username set in client with nickname
		config.setNickname(user.getNickName());
		super.joinRoom(client, config);

		if (mediaSession != null) {
			mediaSession.setUserId(user.getId());
			try {
				// the creator joins its own room
				if (pendingOwnership.remove(config.getName())) {
					room = RoomManager.getInstance().joinRoom(mediaSession, config.getName(), config.getPin());
					room.addListener(new RoomListener() {
						@Override
						public void joined(MediaPeer participant) {

						}

						@Override
						public void left(MediaPeer participant) {
							// The room is looked up by name at event time. If another listener has
							// already destroyed it, the lookup returns null and this listener does
							// nothing. Each joined participant adds such a listener, so whichever
							// sees the room empty cleans it up.
							Room r = RoomManager.getInstance().getRoom(config.getName());
							if (r != null) {
								mLog.info("Room " + r.getName() + " number of occupants " +
										r.getParticipantCount());
								// When the room is empty, logged as vacant, its waiting room is
								// removed first and then the room itself.
								if (r.isEmpty()) {
									mLog.info("Destroy room because it's vacant " + r.getName());
									WaitingRooms.getInstance().remove(r.getName());
									RoomManager.getInstance().destroyRoom(r.getName());
								}
							}
						}

						@Override
						public void addTracks(MediaPeer participant, List<Track> tracks) {
						}

						@Override
						public void removeTracks(MediaPeer participant, List<Track> tracks) {

						}
					});
					// the one who makes the room is the owner
					WaitingRooms.getInstance().get(room.getName()).setRole(mediaSession, Role.OWNER);
					mediaSession.setRemoteSdp(config.getSdp());
				} else {
					// other participants go through the waiting room
					WaitingRoom waitingRoom = WaitingRooms.getInstance().get(config.getName());
					if (waitingRoom != null) {
						// the owner's decision arrives in this callback
						waitingRoom.addWaiting(mediaSession, (authorized, rm) -> {
							if (authorized) {
								try {
									// this.room is set only on admission. Until then the
									// room-scoped methods below answer "Room is not available" for
									// a waiting client.
									this.room = RoomManager.getInstance().joinRoom(this.mediaSession, config.getName(), config.getPin());
									// The listener is added to rm, the room handed to the
									// callback, rather than to the room returned by joinRoom.
									rm.addListener(new RoomListener() {
										@Override
										public void joined(MediaPeer participant) {

										}

										@Override
										public void left(MediaPeer participant) {
											Room r = RoomManager.getInstance().getRoom(config.getName());
											if (r != null) {
												mLog.info("Room " + r.getName() + " number of occupants " +
														r.getParticipantCount());
												if (r.isEmpty()) {
													mLog.info("Destroy room because it's vacant " + r.getName());
													WaitingRooms.getInstance().remove(r.getName());
													RoomManager.getInstance().destroyRoom(r.getName());
												}
											}
										}

										@Override
										public void addTracks(MediaPeer participant, List<Track> tracks) {
										}

										@Override
										public void removeTracks(MediaPeer participant, List<Track> tracks) {

										}
									});
								} catch (Exception e) {
									if (this.log != null) {
										this.log.error("Failed to process client's offer", e);
									}
									mLog.error("Failed to process client's offer", e);
									OperationFailedEvent errEvent = new OperationFailedEvent(rm.getName(), OperationType.ROOM_JOIN, "Failed to process client's offer");
									errEvent.setInfo(e.getMessage());
									client.call(SFU_CALLBACK_STRING, errEvent);
								}
							} else {
								// reject request
								OperationFailedEvent errEvent = new OperationFailedEvent(rm.getName(), OperationType.ROOM_JOIN, "Authorization failed by owner");
								client.call(SFU_CALLBACK_STRING, errEvent);
								// release the media session
								this.mediaSession.close();
							}
						});
						// The remote SDP is applied as soon as the client is queued, before any
						// admission decision.
						mediaSession.setRemoteSdp(config.getSdp());
					} else {
						// Without a waiting room the join is refused by callback while the media
						// session from the superclass join stays open.
						client.call(SFU_CALLBACK_STRING,
								new OperationFailedEvent(config.getName(), OperationType.ROOM_JOIN, "Waiting room isn't available"));
					}
				}
			} catch (Exception e) {
				if (this.log != null) {
					this.log.error("Failed to process client's offer", e);
				}
				mLog.error("Failed to process client's offer", e);
				client.call(SFU_CALLBACK_STRING,
						new OperationFailedEvent(config.getName(), OperationType.ROOM_JOIN, e.getMessage()));
				client.disconnect(1000, e.getMessage());
			}
		}
	}

	/**
	 * {@link IClient}
	 * Do authorization on waiting list
	 * This is a waiting room update. We update it to approve getting into the room or not
	 *
	 *      {@link WaitingRoomUpdate}
	 */
	public void authorizeWaitingList(IClient client, WaitingRoomUpdate wlu) {
		log.info("authorizeWaitingList " + wlu);

		// check if we could send the authorization update
		WaitingRoom wl = WaitingRooms.getInstance().get(wlu.getName());
		if (wl != null && (Role.OWNER.equals(wl.getRole(mediaSession)) || Role.ADMIN.equals(wl.getRole(mediaSession)))) {
			if (wlu.getAuthorized()) {
				wl.admit(wlu.getUserId());
			} else {
				wl.reject(wlu.getUserId());
			}
		}
	}

	/**
	 * {@link IClient}
	 * Subscribe to waiting participant
	 *
	 *      {@link WaitingRoomSubscribe}
	 */
	public void subscribeToWaitingParticipant(IClient client, WaitingRoomSubscribe wrs) {
		log.info("subscribeToWaitingParticipant " + wrs);

		if (room == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(wrs.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Room is not available");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		WaitingRoom wl = WaitingRooms.getInstance().get(room.getName());
		if (wl == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Waiting room is not available");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		if (!Role.OWNER.equals(wl.getRole(mediaSession)) && !Role.ADMIN.equals(wl.getRole(mediaSession))) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Restricted access");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}
		wl.subscribe(mediaSession, wrs.getNickname());
	}

	/**
	 * {@link IClient}
	 * Unsubscribe from waiting participant
	 *
	 *      {@link WaitingRoomSubscribe}
	 */
	public void unsubscribeFromWaitingParticipant(IClient client, WaitingRoomSubscribe wrs) {
		log.info("unsubscribeFromWaitingParticipant " + wrs);

		if (room == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(wrs.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Room is not available");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		WaitingRoom wl = WaitingRooms.getInstance().get(room.getName());
		if (wl == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Waiting room is not available");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		if (!Role.OWNER.equals(wl.getRole(mediaSession)) && !Role.ADMIN.equals(wl.getRole(mediaSession))) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Restricted access");
			ofe.setInfo(wrs);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}
		wl.unsubscribe(mediaSession, wrs.getNickname());
	}

	@Override
	public boolean muteTrack(IClient client, TrackInfo mti) {
		log.info("muteTrack " + mti);

		if (room == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(mti.getRoomName(), OperationType.MUTE_TRACKS, "Room is not available");
			ofe.setInfo(mti);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		WaitingRoom wl = WaitingRooms.getInstance().get(room.getName());
		if (wl == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.MUTE_TRACKS, "Waiting room is not available");
			ofe.setInfo(mti);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		// only admins and the owner can mute tracks
		if (!Role.OWNER.equals(wl.getRole(mediaSession)) && !Role.ADMIN.equals(wl.getRole(mediaSession))) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.MUTE_TRACKS, "Restricted access");
			ofe.setInfo(mti);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		// continue calling super
		return super.muteTrack(client, mti);
	}

	/**
	 * {@link IClient}
	 * Assign the role to the participant
	 *
	 *      {@link RoleInfo}
	 */
	public void assignRole(IClient client, RoleInfo ri) {
		log.info("assignRole " + ri);

		if (room == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(ri.getRoomName(), OperationType.ASSIGN_ROLE, "Room is not available");
			ofe.setInfo(ri);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		WaitingRoom wl = WaitingRooms.getInstance().get(room.getName());
		if (wl == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.ASSIGN_ROLE, "Waiting room is not available");
			ofe.setInfo(ri);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		if (!Role.OWNER.equals(wl.getRole(mediaSession)) && !Role.ADMIN.equals(wl.getRole(mediaSession))) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.ASSIGN_ROLE, "Restricted access");
			ofe.setInfo(ri);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		MediaPeer participant = room.getParticipant(ri.getNickname());
		if (participant == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.ASSIGN_ROLE, "Participant not found");
			ofe.setInfo(ri);
			client.call(SFU_CALLBACK_STRING, ofe);
			return;
		}

		wl.setRole(participant, ri.getRole());
	}

	/**
	 * {@link IClient}
	 * Destroy the room.
	 *
	 *      {@link RoomConfig}
	 */
	@Override
	public boolean destroyRoom(IClient client, RoomConfig config) {
		log.info("destroyRoom " + config);
		// check if destroying room is allowed
		try {
			AAA.getInstance().authorize(user, OperationType.ROOM_DESTROY);
		} catch (OperationNotPermittedException e) {
			client.call(SFU_CALLBACK_STRING,
					new OperationFailedEvent(config.getName(), OperationType.ROOM_DESTROY, e.getMessage()));
			return false;
		}

		if (room == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(config.getName(), OperationType.ROOM_DESTROY, "Room is not available");
			ofe.setInfo(config);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		WaitingRoom wl = WaitingRooms.getInstance().get(room.getName());
		if (wl == null) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.ROOM_DESTROY, "Waiting room is not available");
			ofe.setInfo(config);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		if (!Role.OWNER.equals(wl.getRole(mediaSession)) && !Role.ADMIN.equals(wl.getRole(mediaSession))) {
			OperationFailedEvent ofe = new OperationFailedEvent(room.getName(), OperationType.ROOM_DESTROY, "Restricted access");
			ofe.setInfo(config);
			client.call(SFU_CALLBACK_STRING, ofe);
			return false;
		}

		// everything is fine, destroy the room
		return super.destroyRoom(client, config);
	}

	@Override
	public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
		// The connected-user entry is removed even when no WCSClient is found below.
		if (user != null) {
			ConnectedUsers.getInstance().remove(user.getId());
		}

		// The media session is closed and then cleared, so any handler method that runs later sees
		// no session.
		if (mediaSession != null) {
			mediaSession.close();
			mediaSession = null;
		}

		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		if (wcsClient != null) {
			if (ASYNC_DISCONNECT) {
				return disconnectAsync(wcsClient, reason);
			}
			return disconnectSync(wcsClient, reason);
		}
		// No registered WCSClient for this client id completes with false.
		return CompletableFuture.completedFuture(false);
	}

	private CompletableFuture<Boolean> disconnectAsync(WCSClient wcsClient, String reason) {
		// disconnectSync always returns an already-completed future, so get() does not block. Any
		// exception is wrapped so the returned future completes exceptionally instead of being
		// lost on the pool thread.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return disconnectSync(wcsClient, reason).get();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, disconnectExecutor);
	}

	/**
	 * Returns true for any non-null client. The DISCONNECTED status is sent to the manager API
	 * whatever the client type, and keepAlive then decides whether the WCSClient is unbound or
	 * released.
	 */
	private CompletableFuture<Boolean> disconnectSync(WCSClient client, String reason) {
		mLog.info("Disconnect client: " + client);
		// The per-user log facility is closed first, so anything after this logs only through
		// mLog.
		if (this.logFacility != null) {
			this.logFacility.close();
		}

		if (client != null) {
			// A media client is always removed from the registry and closed. The keep-alive branch
			// below can still apply to it.
			if (client instanceof MediaWCSClient) {
				WCSClients.getInstance().remove(client.getClient().getClientId());
				((MediaWCSClient)client).close();
			} else if (client instanceof MainWCSClient) {
				if (mLog.isDebugEnabled()) {
					mLog.info("Shutdown FlashClient: " + client.getClientConfig().getLogin());
				}
				ISoftphone softphone = client.getSoftphone();
				// A keep-alive main client stays registered and only has its calls hung up.
				// Otherwise it is removed, and its softphone is released with failures only logged
				// so the disconnect can continue.
				if (client.getClientConfig().isKeepAlive()) {
					if (softphone != null) {
						softphone.getCalls().hangupAll(reason);
					}
				} else {
					if (mLog.isDebugEnabled()) {
						mLog.info("Shutdown MainWCSClient: " + client.getClientConfig().getLogin());
					}
					WCSClients.getInstance().remove(client.getClient().getClientId());
					if (softphone != null) {
						try {
							softphone.release(reason);
						} catch (Exception e) {
							mLog.error("Can not release softphone! Possible leak", e);
						}
					}
					if (mLog.isDebugEnabled()) {
						mLog.info("Release sip account in pool: " + client.getClientConfig().getLogin());
					}
				}
			}

			IClient _client = client.getClient();
			Status status = new Status();
			status.setAppKey(_client.getAppKey());
			status.setSessionId(_client.getClientId());
			status.setStatus(ConnectionStatus.DISCONNECTED.toString());
			ManagerApiConnection.instance().notifyApiAsync(
					_client.getRestClientConfig(), "ConnectionStatusEvent", status, false);
			// Keep-alive clients drop their WebSocket channel and are unbound from this IClient
			// rather than released. A non-keep-alive client is released instead.
			if (client.getClientConfig().isKeepAlive()) {
				if (_client instanceof WSClient) {
					WSClients.getInstance().removeClient(((WSClient)_client).getChannel());
				}
				client.setClientAndSendNotification(null);
			} else {
				client.release();
			}
			return CompletableFuture.completedFuture(true);
		}
		return CompletableFuture.completedFuture(false);
	}

	/**
	 * WebSocket pongs are passed to the WS registry by channel, and RTMFP pongs clear the
	 * awaiting-pong flag on the session with the matching id. A missing RTMFP session is only
	 * logged, and any other client type is ignored.
	 */
	public void pong(IClient client, CallArguments transferData) {
		// check is this pong from WS or RTMFP client
		if (client instanceof WSClient) {
			WSClients.getInstance().handlePong(((WSClient)client).getChannel());
		} else if (client instanceof RtmfpClient) {
			int id = ((RtmfpClient)client).getSessionId();
			RtmfpSession conn =
					RtmfpSessions.getInstance().getSession(id);
			if (conn != null) {
				conn.setAwaitingPong(false);
			} else {
				mLog.warn("Session not found with id " +
						id + " for pong");
			}
		}
	}
}
