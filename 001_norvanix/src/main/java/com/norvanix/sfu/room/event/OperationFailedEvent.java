/*
 * Reports a failed client operation as an OPERATION_FAILED event. The operation kind and the error
 * text are fixed when the event is built.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.aaa.model.OperationType;

/**
 * An operation of the client that failed, why, and the request it concerned.
 */
public class OperationFailedEvent extends AbstractRoomEvent {
    private final OperationType operation;
    private final String error;
    /**
     * Optional extra detail, and the only mutable field apart from the inherited request id; it
     * stays null unless setInfo is called.
     */
    private Object info;

    public OperationFailedEvent(String roomName, OperationType operation, String error) {
        super(RoomEventType.OPERATION_FAILED, roomName);
        this.operation = operation;
        this.error = error;
    }

    public OperationType getOperation() { return operation; }
    public String getError() { return error; }

    public Object getInfo() { return info; }
    public void setInfo(Object info) { this.info = info; }
}
