/*
 * Extends Event with the settings of a scheduled meeting: recurrence, access code, waiting room,
 * PMI use and whether owner and participant video are on. Id, title, description and times go to
 * the parent; the flags stay here.
 */
package com.norvanix.sfu.storage.calendar;

public class MeetingEvent extends Event {
    private boolean recurring;
    private String accessCode;
    private boolean waitingRoom;
    private boolean usePMI;
    private boolean ownerVideo;
    private boolean participantVideo;


    /**
     * Leaves every flag false and the access code null until the setters fill them in.
     */
    public MeetingEvent() {
        super();
    }
    /**
     * Hands id, title, describtion and both times to Event and stores the other six arguments
     * unchanged, in the order they are declared.
     */
    public MeetingEvent(String id, String title, String describtion,
                        long startTime, long endTime, boolean recurring, String accessCode,
                        boolean waitingRoom, boolean usePMI, boolean ownerVideo, boolean participantVideo) {
        super(id, title, describtion, startTime, endTime);
        this.recurring = recurring;
        this.accessCode = accessCode;
        this.waitingRoom = waitingRoom;
        this.usePMI = usePMI;
        this.ownerVideo = ownerVideo;
        this.participantVideo = participantVideo;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public boolean isWaitingRoom() {
        return waitingRoom;
    }

    public void setWaitingRoom(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public boolean isUsePMI() {
        return usePMI;
    }

    public void setUsePMI(boolean usePMI) {
        this.usePMI = usePMI;
    }

    public boolean isOwnerVideo() {
        return ownerVideo;
    }

    public void setOwnerVideo(boolean ownerVideo) {
        this.ownerVideo = ownerVideo;
    }

    public boolean isParticipantVideo() {
        return participantVideo;
    }

    public void setParticipantVideo(boolean participantVideo) {
        this.participantVideo = participantVideo;
    }
}
