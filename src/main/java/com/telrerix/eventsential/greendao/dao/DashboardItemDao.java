/*
 * Maps DashboardItem objects to rows of a DASHBOARD_ITEM table that has no primary key, only an
 * index on EVENT_ID. Properties gives the column order that createTable, bindValues and both
 * readEntity methods follow: property n sits at cursor column offset + n and at bind position n +
 * 1. Because the key type is Void, readKey, getKey and updateKeyAfterInsert all return null, so
 * rows can be written and queried but not addressed by a key.
 */
package com.telrerix.eventsential.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telrerix.eventsential.greendao.DashboardItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DASHBOARD_ITEM.
 */
public class DashboardItemDao extends AbstractDao<DashboardItem, Void> {

    public static final String TABLENAME = "DASHBOARD_ITEM";

	/**
     * Properties of entity DashboardItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary-key flag is false for every property, and createTable declares no UNIQUE
         * constraint, so duplicate or null values in ID are accepted.
         */
        public final static Property EventId = new Property(0, Long.class, "eventId", false, "EVENT_ID");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property SortOrder = new Property(2, Integer.class, "sortOrder", false, "SORT_ORDER");
        public final static Property GroupNumber = new Property(3, Integer.class, "groupNumber", false, "GROUP_NUMBER");
        public final static Property ContentJson = new Property(4, String.class, "contentJson", false, "CONTENT_JSON");
    }

    public DashboardItemDao(DaoConfig config) {
        super(config);
    }
    
    public DashboardItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    @SuppressWarnings("deprecation")
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix also guards the CREATE INDEX below, so a call with true on an existing
        // table and index changes nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DASHBOARD_ITEM\" (" + //
                "\"EVENT_ID\" INTEGER," + // 0: eventId
                "\"ID\" TEXT," + // 1: id
                "\"SORT_ORDER\" INTEGER," + // 2: sortOrder
                "\"GROUP_NUMBER\" INTEGER," + // 3: groupNumber
                "\"CONTENT_JSON\" TEXT);"); // 4: contentJson
        // The index on EVENT_ID serves queries filtered to one event, and it disappears together
        // with the table in dropTable.
        db.execSQL("CREATE INDEX " + constraint + "IDX_DASHBOARD_ITEM_EVENT_ID ON DASHBOARD_ITEM" +
                " (\"EVENT_ID\");");
    }

    /** Drops the underlying database table. */
    @SuppressWarnings("deprecation")
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DASHBOARD_ITEM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DashboardItem entity) {
        // The compiled statement is reused for many entities. Clearing first makes each null field
        // below insert as NULL instead of keeping the previous entity's value at that position.
        stmt.clearBindings();
 
        Long eventId = entity.getEventId();
        if (eventId != null) {
            // Bind positions are one-based while property ordinals are zero-based. EventId is
            // ordinal 0 and binds at 1, and ContentJson is ordinal 4 and binds at 5.
            stmt.bindLong(1, eventId);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
 
        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            // Integer fields are bound with bindLong, which widens the value without changing it.
            stmt.bindLong(3, sortOrder);
        }
 
        Integer groupNumber = entity.getGroupNumber();
        if (groupNumber != null) {
            stmt.bindLong(4, groupNumber);
        }
 
        String contentJson = entity.getContentJson();
        if (contentJson != null) {
            stmt.bindString(5, contentJson);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no primary key there is no column to read, so every row yields a null key.
        return null;
    }    

    /** @inheritdoc */
    @Override
    @SuppressWarnings(value = "unchecked")
	public DashboardItem readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so with offset 3 the five
        // fields come from columns 3 to 7. Each NULL cell becomes a null field rather than 0.
        DashboardItem entity = new DashboardItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // eventId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // sortOrder
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // groupNumber
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // contentJson
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DashboardItem entity, int offset) {
        // Refills an existing object in place from the same column positions, overwriting every
        // field, including with null where the cursor holds NULL.
        entity.setEventId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSortOrder(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroupNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setContentJson(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(DashboardItem entity, long rowId) {
        // This entity has no primary key
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(DashboardItem entity) {
        return null;
    }

    /** @return always true. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
