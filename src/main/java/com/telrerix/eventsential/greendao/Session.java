/*
 * Represents one session row of an event and links it to its event, an optional parent session,
 * its child sessions and its tags through a greenDAO DaoSession. __setDaoSession attaches the
 * object and must run before any relation getter or delete, update or refresh, each of which
 * throws DaoException while detached. To-one links are loaded on first access and reloaded
 * whenever their foreign key field has changed since. To-many lists are queried once by this
 * session's id and kept until the matching reset method clears them. toString builds lowercase,
 * pipe-separated text from the main text fields.
 */
package com.telrerix.eventsential.greendao;

import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Session {

    private Long id;

    private Long eventId;
    private String name;
    private String aboutContent;
    private String location;
    private String hashtag;
    private String version;
    private Date startTime;
    private Date endTime;
    private String custom1;
    private String custom2;
    private Integer assetCount;
    private String speakerNames;
    private String notes;
    private Boolean isActive;
    private Integer interestLevel;
    private Date lastModified;
    private Boolean isModified;
    private Long parentSessionId;
    private String relatedCustomItemIds;

    /**
     * Buffer reused by toString across calls instead of allocating a new one each time.
     */
    private StringBuilder sb = null;

    /**
     * transient keeps the DAO references out of Java serialization; both stay null until
     * __setDaoSession is called with a non-null session.
     */
    private transient DaoSession daoSession;
    private transient SessionDao myDao;

    private Event event;
    /**
     * Value of eventId that event was last loaded or set for; getEvent compares it with the
     * current eventId to decide whether the cached event is stale.
     */
    private Long event__resolvedKey;

    private Session parent;
    private Long parent__resolvedKey;

    private List<Session> activeChildSessions;
    /**
     * Cached to-many results; null means not loaded yet or reset, and the getters query again in
     * that case.
     */
    private List<Session> childSessions;
    private List<SessionTag> tags;

    public Session() {
    }

    public Session(Long id) {
        this.id = id;
    }

    public Session(Long id, Long eventId, String name, String aboutContent, String location, String hashtag, String version, Date startTime, Date endTime, String custom1, String custom2, Integer assetCount, String speakerNames, String notes, Boolean isActive, Integer interestLevel, Date lastModified, Boolean isModified, Long parentSessionId, String relatedCustomItemIds) {
        this.id = id;
        this.eventId = eventId;
        this.name = name;
        this.aboutContent = aboutContent;
        this.location = location;
        this.hashtag = hashtag;
        this.version = version;
        this.startTime = startTime;
        this.endTime = endTime;
        this.custom1 = custom1;
        this.custom2 = custom2;
        this.assetCount = assetCount;
        this.speakerNames = speakerNames;
        this.notes = notes;
        this.isActive = isActive;
        this.interestLevel = interestLevel;
        this.lastModified = lastModified;
        this.isModified = isModified;
        this.parentSessionId = parentSessionId;
        this.relatedCustomItemIds = relatedCustomItemIds;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao is taken from the same session, so passing null detaches both, and later delete,
        // update and refresh calls throw.
        myDao = daoSession != null ? daoSession.getSessionDao() : null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAboutContent() {
        return aboutContent;
    }

    public void setAboutContent(String aboutContent) {
        this.aboutContent = aboutContent;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public Integer getAssetCount() {
        return assetCount;
    }

    public void setAssetCount(Integer assetCount) {
        this.assetCount = assetCount;
    }

    public String getSpeakerNames() {
        return speakerNames;
    }

    public void setSpeakerNames(String speakerNames) {
        this.speakerNames = speakerNames;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getInterestLevel() {
        return interestLevel;
    }

    public void setInterestLevel(Integer interestLevel) {
        this.interestLevel = interestLevel;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Boolean getIsModified() {
        return isModified;
    }

    public void setIsModified(Boolean isModified) {
        this.isModified = isModified;
    }

    public Long getParentSessionId() {
        return parentSessionId;
    }

    public void setParentSessionId(Long parentSessionId) {
        this.parentSessionId = parentSessionId;
    }

    public String getRelatedCustomItemIds() {
        return relatedCustomItemIds;
    }

    public void setRelatedCustomItemIds(String relatedCustomItemIds) {
        this.relatedCustomItemIds = relatedCustomItemIds;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Event getEvent() {
        Long __key = this.eventId;
        // Reloads when nothing has been resolved yet or eventId has changed since. Example:
        // resolved with eventId 5, then setEventId(7); the key 5 differs from 7, so this call
        // loads event 7. While eventId is null the resolved key stays null too, so every call goes
        // back to the DAO.
        if (event__resolvedKey == null || !event__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            // The load runs outside the lock, so two threads may both load; only the paired
            // assignment below is atomic, which keeps event and its key consistent.
            Event eventNew = targetDao.load(__key);
            synchronized (this) {
                event = eventNew;
                event__resolvedKey = __key;
            }
        }
        return event;
    }

    public void setEvent(Event event) {
        synchronized (this) {
            this.event = event;
            // Updates eventId and the resolved key together so the next getEvent returns this
            // object without a reload; a null event, or one whose id is still null, leaves the key
            // null, so the next getEvent queries again.
            eventId = event == null ? null : event.getId();
            event__resolvedKey = eventId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Session getParent() {
        Long __key = this.parentSessionId;
        // Same staleness test as getEvent, keyed on parentSessionId; a session whose
        // parentSessionId is null is looked up again on every call.
        if (parent__resolvedKey == null || !parent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SessionDao targetDao = daoSession.getSessionDao();
            Session parentNew = targetDao.load(__key);
            synchronized (this) {
                parent = parentNew;
                parent__resolvedKey = __key;
            }
        }
        return parent;
    }

    public void setParent(Session parent) {
        synchronized (this) {
            this.parent = parent;
            // Only this object's fields change; nothing is written to storage here.
            parentSessionId = parent == null ? null : parent.getId();
            parent__resolvedKey = parentSessionId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Session> getChildSessions() {
        if (childSessions == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SessionDao targetDao = daoSession.getSessionDao();
            // The query uses the id as it is now; the result stays fixed until resetChildSessions,
            // so child rows added later are not seen.
            List<Session> childSessionsNew = targetDao._querySession_ChildSessions(id);
            synchronized (this) {
                // Second null check under the lock: if another thread stored a list first, that
                // list is kept and this result is dropped, so all callers share one list object.
                if (childSessions == null) {
                    childSessions = childSessionsNew;
                }
            }
        }
        return childSessions;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetChildSessions() {
        // Setting the field to null is what makes the next getChildSessions query again; call it
        // after children are added, removed or moved to another parent.
        childSessions = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<SessionTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SessionTagDao targetDao = daoSession.getSessionTagDao();
            // Returns SessionTag link rows for this session's id, not Tag objects; like the child
            // list, it stays cached until resetTags.
            List<SessionTag> tagsNew = targetDao._querySession_Tags(id);
            synchronized (this) {
                if (tags == null) {
                    tags = tagsNew;
                }
            }
        }
        return tags;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetTags() {
        tags = null;
    }

    /**
     * Convenient call for {@link SessionDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link SessionDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link SessionDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public String toString() {
        // The buffer is created empty on first use and truncated on later calls, so each result
        // holds only this call's text.
        if (sb == null) {
            sb = new StringBuilder(0);
        } else {
            sb.setLength(0);
        }

        // Null fields are appended as the text null. Example: name "Keynote" with every other
        // field null gives keynote|null|null|null|null|null|null.
        sb.append(name).append("|").append(aboutContent).append("|").append(location).append("|").append(hashtag).append("|").append(speakerNames).append("|").append(custom1).append("|").append(custom2);
        // Lowercasing uses the default locale, so the same data can yield different text under
        // different locales.
        return sb.toString().toLowerCase(Locale.getDefault());
    }

}
