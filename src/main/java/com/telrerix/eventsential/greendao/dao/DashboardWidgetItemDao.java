/*
 * Maps DashboardWidgetItem objects to DASHBOARD_WIDGET_ITEM rows keyed by an autoincrementing _id
 * column. createTable, bindValues and both readEntity methods share the column order set out in
 * Properties, with _id first. On insert, a null id is left unbound so SQLite assigns one, and
 * updateKeyAfterInsert writes that row id back into the entity. getKey and readKey then expose the
 * same Long key to the base class for lookups, updates and deletes.
 */
package com.telrerix.eventsential.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telrerix.eventsential.greendao.DashboardWidgetItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DASHBOARD_WIDGET_ITEM.
 */
public class DashboardWidgetItemDao extends AbstractDao<DashboardWidgetItem, Long> {

    public static final String TABLENAME = "DASHBOARD_WIDGET_ITEM";

	/**
     * Properties of entity DashboardWidgetItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the primary-key flag set. Its column name, _id, differs in form from the
         * other upper-case names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WidgetId = new Property(1, Long.class, "widgetId", false, "WIDGET_ID");
        public final static Property ItemType = new Property(2, String.class, "itemType", false, "ITEM_TYPE");
        public final static Property ExtraData = new Property(3, String.class, "extraData", false, "EXTRA_DATA");
        public final static Property SortOrder = new Property(4, Integer.class, "sortOrder", false, "SORT_ORDER");
        public final static Property BadgeCount = new Property(5, Integer.class, "badgeCount", false, "BADGE_COUNT");
    }

    public DashboardWidgetItemDao(DaoConfig config) {
        super(config);
    }
    
    public DashboardWidgetItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    @SuppressWarnings("deprecation")
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids larger than any used before in this table, so
        // the id of a deleted row is not given out again. Unlike DashboardItemDao, no index is
        // created, so filtering on WIDGET_ID scans the table.
        db.execSQL("CREATE TABLE " + constraint + "\"DASHBOARD_WIDGET_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WIDGET_ID\" INTEGER," + // 1: widgetId
                "\"ITEM_TYPE\" TEXT," + // 2: itemType
                "\"EXTRA_DATA\" TEXT," + // 3: extraData
                "\"SORT_ORDER\" INTEGER," + // 4: sortOrder
                "\"BADGE_COUNT\" INTEGER);"); // 5: badgeCount
    }

    /** Drops the underlying database table. */
    @SuppressWarnings("deprecation")
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DASHBOARD_WIDGET_ITEM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DashboardWidgetItem entity) {
        // Clearing matters most for position 1. If a previous entity's id stayed bound, inserting
        // an entity with a null id would reuse that id instead of letting SQLite assign one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A non-null id is inserted as given. For example, an entity with id 12 creates row
            // 12, and a plain insert fails if row 12 already exists.
            stmt.bindLong(1, id);
        }
 
        Long widgetId = entity.getWidgetId();
        if (widgetId != null) {
            stmt.bindLong(2, widgetId);
        }
 
        String itemType = entity.getItemType();
        if (itemType != null) {
            stmt.bindString(3, itemType);
        }
 
        String extraData = entity.getExtraData();
        if (extraData != null) {
            stmt.bindString(4, extraData);
        }
 
        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(5, sortOrder);
        }
 
        Integer badgeCount = entity.getBadgeCount();
        if (badgeCount != null) {
            stmt.bindLong(6, badgeCount);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, so it is read at offset + 0.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }    

    /** @inheritdoc */
    @Override
    @SuppressWarnings(value = "unchecked")
	public DashboardWidgetItem readEntity(Cursor cursor, int offset) {
        // Column positions equal the Properties ordinals plus offset, so with offset 0 BADGE_COUNT
        // is read from column 5.
        DashboardWidgetItem entity = new DashboardWidgetItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // widgetId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // itemType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // extraData
            cursor.isNull(offset + 4) ? null : Integer.valueOf(cursor.getInt(offset + 4)), // sortOrder
            cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)) // badgeCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DashboardWidgetItem entity, int offset) {
        // Refreshes an existing object in place, including its id, from the same column positions.
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setWidgetId(cursor.isNull(offset + 1) ? null : Long.valueOf(cursor.getLong(offset + 1)));
        entity.setItemType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExtraData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSortOrder(cursor.isNull(offset + 4) ? null : Integer.valueOf(cursor.getInt(offset + 4)));
        entity.setBadgeCount(cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DashboardWidgetItem entity, long rowId) {
        // rowId is the id SQLite stored for the new row. For example, inserting with a null id
        // into a table whose highest id ever used is 41 gives the entity 42, and later updates and
        // deletes through this DAO find the row by that value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DashboardWidgetItem entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @return always true. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
