/*
 * Mutable bean for one calendar entry, with an empty constructor for bean-style loading and a full
 * constructor for use from code.
 */
package com.norvanix.sfu.storage.yaml.calendar;

/**
 * A calendar entry: id, title, description and its start and end times.
 */
public class Event {
    private String id;
    private String title;
    private String description;
    /**
     * Both times default to zero and are stored exactly as given, with no ordering enforced
     * between start and end.
     */
    private long startTime;
    private long endTime;

    public Event() {
    }

    public Event(String id, String title, String description, long startTime, long endTime) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
}
