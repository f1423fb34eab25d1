/*
 * Plain mutable record linking one exhibitor to a booth label on a map within an event, keyed by
 * its own id; every getter and setter reads or replaces one field, and fields not passed to a
 * constructor stay null.
 */
package com.telrerix.eventsential.greendao;

public class ExhibitorBooth {

    private Long id;
    private Long eventId;
    private Long exhibitorId;
    /**
     * The map reference is a String, unlike the Long ids beside it.
     */
    private String mapId;
    private String booth;

    public ExhibitorBooth() {
    }

    public ExhibitorBooth(Long id) {
        this.id = id;
    }

    public ExhibitorBooth(Long id, Long eventId, Long exhibitorId, String mapId, String booth) {
        this.id = id;
        this.eventId = eventId;
        this.exhibitorId = exhibitorId;
        this.mapId = mapId;
        this.booth = booth;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getExhibitorId() {
        return exhibitorId;
    }

    public void setExhibitorId(Long exhibitedId) {
        this.exhibitorId = exhibitedId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getBooth() {
        return booth;
    }

    public void setBooth(String booth) {
        this.booth = booth;
    }

}
