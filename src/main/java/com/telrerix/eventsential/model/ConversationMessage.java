/*
 * Pairs a stored Message with a mutable send status, so a single row object can carry a message
 * through pending, sent or failed.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.Message;

/**
 * One row of a conversation: a message and the state of its sending.
 */
public class ConversationMessage {

    /**
     * The send state of a message; a message that is already stored is treated as SUCCESSFUL.
     */
    public enum Status {
        PENDING,
        SUCCESSFUL,
        FAILED
    }

    private Message message;
    private Status status;

    /**
     * For a message that is already stored, so it counts as sent.
     */
    public ConversationMessage(Message message) {
        this(message, Status.SUCCESSFUL);
    }

    public ConversationMessage(Message message, Status status) {
        this.message = message;
        this.status = status;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The status and the message can both be replaced after construction, so the same row object
     * can change state.
     */
    public void setStatus(Status status) {
        this.status = status;
    }
}
