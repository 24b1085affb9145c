/*
 * Wraps one meeting event together with the inherited internal message id; the event stays null
 * until set.
 */
package com.norvanix.sfu.handler.data;

import com.norvanix.sfu.storage.yaml.calendar.MeetingEvent;

public class MeetingEventMessage extends AbstractMessage {
    private MeetingEvent event;

    public MeetingEvent getEvent() { return event; }
    public void setEvent(MeetingEvent event) { this.event = event; }
}
