/*
 * Bundles one conversation's messages with the event or tenant they belong to, the other
 * participant's details held as flat strings, a messaging flag and paging values. The full
 * constructor or the setters fill it; every field is stored as given, with no checks and no
 * defaults beyond Java's nulls and false. Unlike Conversation, the other user is described field
 * by field rather than through a SocialProfileContainer.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.Message;

import java.util.List;

public class PackedConversation {
    /**
     * Stored by reference; getMessages returns the same list, so changes made through it alter
     * this object.
     */
    private List<Message> messages;
    /**
     * Both ids are boxed, so either can be null; nothing here requires one of them to be set.
     */
    private Long eventId;
    private Long tenantId;
    /**
     * The other participant's details follow as separate strings, each null until set.
     */
    private String otherUserId;
    private String otherUserGivenName;
    private String otherUserFamilyName;
    private String otherUserTitle;
    private String otherUserOrganization;
    private String otherUserPictureUrl;
    /**
     * Primitive, so it is false when unset and can never be null, unlike the Long fields below.
     */
    private boolean otherUserMessagingOption;
    /**
     * currentThrough, discontinuity and nextPageUrl are paging values, each null when not
     * supplied.
     */
    private Long currentThrough;
    private Long discontinuity;
    private String nextPageUrl;

    /**
     * Leaves every object field null and the flag false, for callers that fill it in through
     * setters.
     */
    public PackedConversation() {
    }

    /**
     * Takes thirteen arguments in field order; several neighbours are Strings, so two swapped
     * arguments still compile and are stored in the wrong fields.
     */
    public PackedConversation(List<Message> messages, Long eventId, Long tenantId, String otherUserId, String otherUserGivenName, String otherUserFamilyName, String otherUserTitle, String otherUserOrganization, String otherUserPictureUrl, boolean otherUserMessagingOption, Long currentThrough, Long discontinuity, String nextPageUrl) {
        this.messages = messages;
        this.eventId = eventId;
        this.tenantId = tenantId;
        this.otherUserId = otherUserId;
        this.otherUserGivenName = otherUserGivenName;
        this.otherUserFamilyName = otherUserFamilyName;
        this.otherUserTitle = otherUserTitle;
        this.otherUserOrganization = otherUserOrganization;
        this.otherUserPictureUrl = otherUserPictureUrl;
        this.otherUserMessagingOption = otherUserMessagingOption;
        this.currentThrough = currentThrough;
        this.discontinuity = discontinuity;
        this.nextPageUrl = nextPageUrl;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    public String getOtherUserGivenName() {
        return otherUserGivenName;
    }

    public void setOtherUserGivenName(String otherUserGivenName) {
        this.otherUserGivenName = otherUserGivenName;
    }

    public String getOtherUserFamilyName() {
        return otherUserFamilyName;
    }

    public void setOtherUserFamilyName(String otherUserFamilyName) {
        this.otherUserFamilyName = otherUserFamilyName;
    }

    public String getOtherUserTitle() {
        return otherUserTitle;
    }

    public void setOtherUserTitle(String otherUserTitle) {
        this.otherUserTitle = otherUserTitle;
    }

    public String getOtherUserOrganization() {
        return otherUserOrganization;
    }

    public void setOtherUserOrganization(String otherUserOrganization) {
        this.otherUserOrganization = otherUserOrganization;
    }

    public String getOtherUserPictureUrl() {
        return otherUserPictureUrl;
    }

    public void setOtherUserPictureUrl(String otherUserPictureUrl) {
        this.otherUserPictureUrl = otherUserPictureUrl;
    }

    /**
     * The getter name is built from the field name, which gives the "is...Option" form.
     */
    public boolean isOtherUserMessagingOption() {
        return otherUserMessagingOption;
    }

    public void setOtherUserMessagingOption(boolean otherUserMessagingOption) {
        this.otherUserMessagingOption = otherUserMessagingOption;
    }

    public Long getCurrentThrough() {
        return currentThrough;
    }

    public void setCurrentThrough(Long currentThrough) {
        this.currentThrough = currentThrough;
    }

    public Long getDiscontinuity() {
        return discontinuity;
    }

    public void setDiscontinuity(Long discontinuity) {
        this.discontinuity = discontinuity;
    }

    /**
     * Returns null when no URL was supplied.
     */
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }
}
