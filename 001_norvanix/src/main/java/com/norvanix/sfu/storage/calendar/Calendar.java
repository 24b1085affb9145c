/*
 * Keeps meeting events in a map keyed by event id, so add, remove and lookup all go through that
 * id.
 */
package com.norvanix.sfu.storage.calendar;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents a calendar of the user
 */
public class Calendar {
    private Map<String, MeetingEvent> events = new HashMap<>();

    /**
     * An event whose id is already present replaces the earlier one.
     */
    public void addEvent(MeetingEvent event) {
        events.put(event.getId(), event);
    }

    public void removeEvent(MeetingEvent event) {
        events.remove(event.getId());
    }

    public MeetingEvent getEvent(String eventId) {
        return events.get(eventId);
    }

    /**
     * Returns the live map; edits made through it change this calendar.
     */
    public Map<String, MeetingEvent> getEvents() {
        return events;
    }

    public void setEvents(Map<String, MeetingEvent> events) {
        this.events = events;
    }
}
