/*
 * Plain holder for a conversation with another user: that user's profile, the time of the latest
 * message, an unread count and the messages themselves. Values come in through the full
 * constructor or the setters, and none is derived or checked here.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.Message;

import java.util.Date;
import java.util.List;

public class Conversation {

    /**
     * Leaves the object fields null and the count at 0, for callers that fill it in through
     * setters.
     */
    public Conversation() {
    }

    public Conversation(SocialProfileContainer otherUserProfile, Date latestMessageTimestamp, int unreadMessageCount, List<Message> messages) {
        this.otherUserProfile = otherUserProfile;
        this.latestMessageTimestamp = latestMessageTimestamp;
        this.unreadMessageCount = unreadMessageCount;
        // The list reference is stored as given, so later changes to that list are visible through
        // getMessages.
        this.messages = messages;
    }

    private SocialProfileContainer otherUserProfile;

    public SocialProfileContainer getOtherUserProfile() {
        return otherUserProfile;
    }

    public void setOtherUserProfile(SocialProfileContainer otherUserProfile) {
        this.otherUserProfile = otherUserProfile;
    }

    private Date latestMessageTimestamp;

    public Date getLatestMessageTimestamp() {
        return latestMessageTimestamp;
    }

    public void setLatestMessageTimestamp(Date latestMessageTimestamp) {
        this.latestMessageTimestamp = latestMessageTimestamp;
    }

    /**
     * An int here, while OrgConversationThread keeps its unread count as a long.
     */
    private int unreadMessageCount;

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
