/*
 * Room event of type SFU_CONTACT_REMOVED that carries the removed contact as an SFUUser; the
 * contact is set at construction and may be replaced.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

public class SFUContactRemovedEvent extends AbstractRoomEvent {
    private SFUUser contact;

    public SFUContactRemovedEvent(SFUUser contact) {
        super(RoomEventType.SFU_CONTACT_REMOVED);
        this.contact = contact;
    }

    public SFUUser getContact() { return contact; }
    public void setContact(SFUUser contact) { this.contact = contact; }
}
