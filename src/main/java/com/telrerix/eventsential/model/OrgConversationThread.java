/*
 * Plain record for one organisation message thread as listed: its id, name, logo URL, branding
 * colour, a preview of the latest message with its date and direction, and an unread count. Values
 * arrive through the full constructor or the setters; nothing is derived or validated here.
 */
package com.telrerix.eventsential.model;

import java.util.Date;

public class OrgConversationThread {
    /**
     * Boxed Long, so it is null until set.
     */
    private Long threadId;
    private String threadName;
    private String logoUrl;
    /**
     * A primitive int, so it is 0 when never set.
     */
    private int brandingColor;
    private String latestMessageContent;
    private Date latestMessageDate;
    /**
     * Primitive, so false unless set.
     */
    private boolean latestMessageIsOutgoing;
    /**
     * A long here, while Conversation keeps its unread count as an int.
     */
    private long unreadMessageCount;

    /**
     * Sets the count to 0 explicitly, the same as the default for a long field; the other fields
     * stay null, 0 or false.
     */
    public OrgConversationThread() {
        unreadMessageCount = 0;
    }

    /**
     * Each value is stored as given; the Date is kept by reference, so later changes to that
     * object show through getLatestMessageDate.
     */
    public OrgConversationThread(Long threadId, String threadName, String logoUrl, int brandingColor, String latestMessageContent, Date latestMessageDate, boolean latestMessageIsOutgoing, long unreadMessageCount) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.logoUrl = logoUrl;
        this.brandingColor = brandingColor;
        this.latestMessageContent = latestMessageContent;
        this.latestMessageDate = latestMessageDate;
        this.latestMessageIsOutgoing = latestMessageIsOutgoing;
        this.unreadMessageCount = unreadMessageCount;
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getBrandingColor() {
        return brandingColor;
    }

    public void setBrandingColor(int brandingColor) {
        this.brandingColor = brandingColor;
    }

    public String getLatestMessageContent() {
        return latestMessageContent;
    }

    public void setLatestMessageContent(String latestMessageContent) {
        this.latestMessageContent = latestMessageContent;
    }

    public Date getLatestMessageDate() {
        return latestMessageDate;
    }

    public void setLatestMessageDate(Date latestMessageDate) {
        this.latestMessageDate = latestMessageDate;
    }

    /**
     * The getter name is built from the field name, hence the doubled "is".
     */
    public boolean isLatestMessageIsOutgoing() {
        return latestMessageIsOutgoing;
    }

    public void setLatestMessageIsOutgoing(boolean latestMessageIsOutgoing) {
        this.latestMessageIsOutgoing = latestMessageIsOutgoing;
    }

    public long getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(long unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
