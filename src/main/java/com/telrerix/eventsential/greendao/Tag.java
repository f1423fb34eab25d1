package com.telrerix.eventsential.greendao;

import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SpeakerTagDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Tag entity in a TagGroup via groupId. Its four to-many getters return join rows linking the tag
 * to sessions, exhibitors, speakers and custom list items.
 */
public class Tag {

    private Long id;
    private Long groupId;
    private String name;
    private String sortLabel;

    /**
     * Not serialized. After deserialization every relation getter and delete, update and refresh
     * throw until __setDaoSession runs again.
     */
    private transient DaoSession daoSession;
    private transient TagDao myDao;

    private TagGroup tagGroup;
    /**
     * Holds the groupId the cached tagGroup was loaded for, so a changed groupId forces a reload.
     */
    private Long tagGroup__resolvedKey;

    private List<SessionTag> sessionsWithTag;
    private List<ExhibitorTag> exhibitorsWithTag;
    private List<SpeakerTag> speakersWithTag;
    private List<CustomListItemTag> customListItemsWithTag;

    public Tag() {
    }

    public Tag(Long id) {
        this.id = id;
    }

    public Tag(Long id, Long groupId, String name, String sortLabel) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.sortLabel = sortLabel;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao as well, leaving the entity detached.
        myDao = daoSession != null ? daoSession.getTagDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLabel() {
        return sortLabel;
    }

    public void setSortLabel(String sortLabel) {
        this.sortLabel = sortLabel;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public TagGroup getTagGroup() {
        Long __key = this.groupId;
        // A null groupId leaves the resolved key null, so each call queries again rather than
        // caching.
        if (tagGroup__resolvedKey == null || !tagGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagGroupDao targetDao = daoSession.getTagGroupDao();
            TagGroup tagGroupNew = targetDao.load(__key);
            // The load happens before the lock. Concurrent callers may each query, and the last
            // assignment is kept.
            synchronized (this) {
                tagGroup = tagGroupNew;
                tagGroup__resolvedKey = __key;
            }
        }
        return tagGroup;
    }

    public void setTagGroup(TagGroup tagGroup) {
        synchronized (this) {
            this.tagGroup = tagGroup;
            // Writing the object also writes groupId and the resolved key together, so getTagGroup
            // returns it without touching the database.
            groupId = tagGroup == null ? null : tagGroup.getId();
            tagGroup__resolvedKey = groupId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<SessionTag> getSessionsWithTag() {
        // Cached until resetSessionsWithTag. Later changes to SessionTag rows are not reflected
        // before that.
        if (sessionsWithTag == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SessionTagDao targetDao = daoSession.getSessionTagDao();
            // The list holds SessionTag join rows for this tag's id, not Session objects.
            List<SessionTag> sessionsWithTagNew = targetDao._queryTag_SessionsWithTag(id);
            synchronized (this) {
                // The second null check keeps whichever list was stored first if two threads
                // loaded at once.
                if (sessionsWithTag == null) {
                    sessionsWithTag = sessionsWithTagNew;
                }
            }
        }
        return sessionsWithTag;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSessionsWithTag() {
        sessionsWithTag = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ExhibitorTag> getExhibitorsWithTag() {
        if (exhibitorsWithTag == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ExhibitorTagDao targetDao = daoSession.getExhibitorTagDao();
            // Same caching and reset rule as getSessionsWithTag, using ExhibitorTag join rows.
            List<ExhibitorTag> exhibitorsWithTagNew = targetDao._queryTag_ExhibitorsWithTag(id);
            synchronized (this) {
                if (exhibitorsWithTag == null) {
                    exhibitorsWithTag = exhibitorsWithTagNew;
                }
            }
        }
        return exhibitorsWithTag;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetExhibitorsWithTag() {
        exhibitorsWithTag = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<SpeakerTag> getSpeakersWithTag() {
        if (speakersWithTag == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SpeakerTagDao targetDao = daoSession.getSpeakerTagDao();
            // Same caching and reset rule, using SpeakerTag join rows.
            List<SpeakerTag> speakersWithTagNew = targetDao._queryTag_SpeakersWithTag(id);
            synchronized (this) {
                if (speakersWithTag == null) {
                    speakersWithTag = speakersWithTagNew;
                }
            }
        }
        return speakersWithTag;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSpeakersWithTag() {
        speakersWithTag = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<CustomListItemTag> getCustomListItemsWithTag() {
        if (customListItemsWithTag == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CustomListItemTagDao targetDao = daoSession.getCustomListItemTagDao();
            // Same caching and reset rule, using CustomListItemTag join rows.
            List<CustomListItemTag> customListItemsWithTagNew = targetDao._queryTag_CustomListItemsWithTag(id);
            synchronized (this) {
                if (customListItemsWithTag == null) {
                    customListItemsWithTag = customListItemsWithTagNew;
                }
            }
        }
        return customListItemsWithTag;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetCustomListItemsWithTag() {
        customListItemsWithTag = null;
    }

    /**
     * Convenient call for {@link TagDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Deleting does not clear the cached lists or tagGroup held by this object.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link TagDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link TagDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
