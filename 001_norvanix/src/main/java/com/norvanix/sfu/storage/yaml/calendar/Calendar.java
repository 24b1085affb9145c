/*
 * Holds meeting events in a HashMap keyed by event id. Adding an event with an existing id
 * replaces the old one, removal uses only the id, and getEvents returns the live map rather than a
 * copy.
 */
package com.norvanix.sfu.storage.yaml.calendar;

import java.util.HashMap;
import java.util.Map;

public class Calendar {
    private Map<String, MeetingEvent> events;

    public Calendar() {
        events = new HashMap<>();
    }

    public void addEvent(MeetingEvent event) {
        events.put(event.getId(), event);
    }

    public void removeEvent(MeetingEvent event) {
        events.remove(event.getId());
    }

    public MeetingEvent getEvent(String id) {
        return events.get(id);
    }

    public Map<String, MeetingEvent> getEvents() {
        return events;
    }

    public void setEvents(Map<String, MeetingEvent> events) {
        this.events = events;
    }
}
