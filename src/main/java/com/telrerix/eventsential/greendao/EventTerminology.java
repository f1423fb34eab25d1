/*
 * Holds, for one event identified by eventId, the singular and collective wording for sessions,
 * speakers and exhibitors, a collective word for sub-sessions and resources, and labels for a
 * speaker's organization and an exhibitor's booth. It is a plain mutable holder: each field is
 * read and written only through its own getter and setter, and nothing is checked or derived. No
 * state is shared with other objects. Fields left out by the chosen constructor stay null until a
 * setter fills them.
 */
package com.telrerix.eventsential.greendao;

/**
 * Used to store the different terminology names for an event.
 */
public class EventTerminology {

    /**
     * Key tying this set of terms to one event; boxed, so it is null after the no-argument
     * constructor.
     */
    private Long eventId;
    /**
     * Each noun comes as a singular form and a collective form in separate fields, because the
     * class derives neither form from the other.
     */
    private String sessionNameSingular;
    private String sessionNameCollective;
    /**
     * Sub-sessions have only a collective form here; there is no singular counterpart field.
     */
    private String subSessionNameCollective;
    private String speakerNameSingular;
    private String speakerNameCollective;
    /**
     * The property fields hold a label for one attribute of a speaker or an exhibitor, not a name
     * for the item itself.
     */
    private String speakerPropertyOrganization;
    private String exhibitorNameSingular;
    private String exhibitorNameCollective;
    private String exhibitorPropertyBooth;
    private String resourceNameSingular;
    private String resourceNameCollective;

    /**
     * Leaves every field null, including eventId.
     */
    public EventTerminology() {
    }

    /**
     * Sets only the key; all eleven term fields stay null.
     */
    public EventTerminology(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Arguments are stored as given, with no null or empty check; the eleven String parameters
     * share one type, so passing two of them in the wrong order still compiles and stores the
     * wrong wording.
     */
    public EventTerminology(Long eventId, String sessionNameSingular, String sessionNameCollective, String subSessionNameCollective, String speakerNameSingular, String speakerNameCollective, String speakerPropertyOrganization, String exhibitorNameSingular, String exhibitorNameCollective, String exhibitorPropertyBooth, String resourceNameSingular, String resourceNameCollective) {
        this.eventId = eventId;
        this.sessionNameSingular = sessionNameSingular;
        this.sessionNameCollective = sessionNameCollective;
        this.subSessionNameCollective = subSessionNameCollective;
        this.speakerNameSingular = speakerNameSingular;
        this.speakerNameCollective = speakerNameCollective;
        this.speakerPropertyOrganization = speakerPropertyOrganization;
        this.exhibitorNameSingular = exhibitorNameSingular;
        this.exhibitorNameCollective = exhibitorNameCollective;
        this.exhibitorPropertyBooth = exhibitorPropertyBooth;
        this.resourceNameSingular = resourceNameSingular;
        this.resourceNameCollective = resourceNameCollective;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getSessionNameSingular() {
        return sessionNameSingular;
    }

    public void setSessionNameSingular(String sessionNameSingular) {
        this.sessionNameSingular = sessionNameSingular;
    }

    public String getSessionNameCollective() {
        return sessionNameCollective;
    }

    public void setSessionNameCollective(String sessionNameCollective) {
        this.sessionNameCollective = sessionNameCollective;
    }

    public String getSubSessionNameCollective() {
        return subSessionNameCollective;
    }

    public void setSubSessionNameCollective(String subSessionNameCollective) {
        this.subSessionNameCollective = subSessionNameCollective;
    }

    public String getSpeakerNameSingular() {
        return speakerNameSingular;
    }

    public void setSpeakerNameSingular(String speakerNameSingular) {
        this.speakerNameSingular = speakerNameSingular;
    }

    public String getSpeakerNameCollective() {
        return speakerNameCollective;
    }

    public void setSpeakerNameCollective(String speakerNameCollective) {
        this.speakerNameCollective = speakerNameCollective;
    }

    public String getSpeakerPropertyOrganization() {
        return speakerPropertyOrganization;
    }

    public void setSpeakerPropertyOrganization(String speakerPropertyOrganization) {
        this.speakerPropertyOrganization = speakerPropertyOrganization;
    }

    public String getExhibitorNameSingular() {
        return exhibitorNameSingular;
    }

    public void setExhibitorNameSingular(String exhibitorNameSingular) {
        this.exhibitorNameSingular = exhibitorNameSingular;
    }

    public String getExhibitorNameCollective() {
        return exhibitorNameCollective;
    }

    public void setExhibitorNameCollective(String exhibitorNameCollective) {
        this.exhibitorNameCollective = exhibitorNameCollective;
    }

    public String getExhibitorPropertyBooth() {
        return exhibitorPropertyBooth;
    }

    public void setExhibitorPropertyBooth(String exhibitorPropertyBooth) {
        this.exhibitorPropertyBooth = exhibitorPropertyBooth;
    }

    public String getResourceNameSingular() {
        return resourceNameSingular;
    }

    public void setResourceNameSingular(String resourceNameSingular) {
        this.resourceNameSingular = resourceNameSingular;
    }

    public String getResourceNameCollective() {
        return resourceNameCollective;
    }

    /**
     * As with every setter here, the value replaces the old one without validation, so null or an
     * empty string is stored as is.
     */
    public void setResourceNameCollective(String resourceNameCollective) {
        this.resourceNameCollective = resourceNameCollective;
    }

}
