/*
 * Holds one event's push notification switches, keyed by eventId, as four Boolean flags:
 * announcements, privateMessages, timelineActivity and upcomingSessions. It only stores values and
 * has no defaults, so after the no-argument or eventId-only constructor every flag is null rather
 * than false.
 */
package com.telrerix.eventsential.greendao;

public class EventPushPreferences {

    private Long eventId;
    private Boolean announcements;
    private Boolean privateMessages;
    private Boolean timelineActivity;
    private Boolean upcomingSessions;

    public EventPushPreferences() {
    }

    public EventPushPreferences(Long eventId) {
        this.eventId = eventId;
    }

    public EventPushPreferences(Long eventId, Boolean announcements, Boolean privateMessages, Boolean timelineActivity, Boolean upcomingSessions) {
        this.eventId = eventId;
        this.announcements = announcements;
        this.privateMessages = privateMessages;
        this.timelineActivity = timelineActivity;
        this.upcomingSessions = upcomingSessions;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * A null result means the flag was never set. Unboxing it, as in an if test, throws
     * NullPointerException, and the same holds for the other three flag getters.
     */
    public Boolean getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(Boolean announcements) {
        this.announcements = announcements;
    }

    public Boolean getPrivateMessages() {
        return privateMessages;
    }

    public void setPrivateMessages(Boolean privateMessages) {
        this.privateMessages = privateMessages;
    }

    public Boolean getTimelineActivity() {
        return timelineActivity;
    }

    public void setTimelineActivity(Boolean timelineActivity) {
        this.timelineActivity = timelineActivity;
    }

    public Boolean getUpcomingSessions() {
        return upcomingSessions;
    }

    public void setUpcomingSessions(Boolean upcomingSessions) {
        this.upcomingSessions = upcomingSessions;
    }

}
