/*
 * Room event of type SFU_CONTACT_UPDATE that holds one SFUUser contact, passed to the constructor
 * and changeable through its setter afterwards.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

public class SFUContactUpdateEvent extends AbstractRoomEvent {
    private SFUUser contact;

    public SFUContactUpdateEvent(SFUUser contact) {
        super(RoomEventType.SFU_CONTACT_UPDATE);
        this.contact = contact;
    }

    public SFUUser getContact() {
        return contact;
    }

    public void setContact(SFUUser contact) {
        this.contact = contact;
    }
}
