/*
 * Room event of type SFU_WAITING_ROOM_UPDATE that carries a room id, an internal message id set
 * through the superclass setter, and a changeable enabled flag.
 */
package com.norvanix.sfu.room.event;

public class SFUWaitingRoomUpdateEvent extends AbstractRoomEvent {

	private boolean enabled;

	public SFUWaitingRoomUpdateEvent(String roomId, String internalMessageId, boolean enabled) {
		super(RoomEventType.SFU_WAITING_ROOM_UPDATE, roomId);
		setInternalMessageId(internalMessageId);
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
