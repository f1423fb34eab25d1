/*
 * Builds and tears down the whole SQLite schema for the app's greenDAO entities and hands out DAO
 * sessions. createAllTables and dropAllTables call each DAO's static createTable or dropTable in
 * turn. OpenHelper runs createAllTables when Android first creates the database file, and
 * DevOpenHelper answers a version change by dropping and recreating everything. A DaoMaster must
 * be built on an open SQLiteDatabase. Its constructor registers every DAO class into the inherited
 * config map, and newSession passes that map and the same database to each DaoSession it creates.
 */
package com.telrerix.eventsential.greendao.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * <p>
 * Registers all of the DAOs of this schema and creates {@code DaoSession}s.
 * The {@code DaoMaster.createAllTables(SQLiteDatabase, boolean)} can be used
 * within {@code onCreate}.
 * </p>
 */
public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Given both to SQLiteOpenHelper and to AbstractDaoMaster. When a device holds a database
	 * written under a lower number, for example 25, opening it through an OpenHelper triggers
	 * onUpgrade(db, 25, 26). With DevOpenHelper that wipes all stored rows, so raising this number
	 * discards local data.
	 */
	public static final int SCHEMA_VERSION = 26;

    /**
     * Creates all of the database tables of this schema.
     * 
     * @param db
     *            {@code SQLiteDatabase} to create the tables in
     * @param ifNotExists
     *            use {@code "CREATE TABLE IF NOT EXISTS"}?
     */
    @SuppressWarnings("deprecation")
	public static void createAllTables (SQLiteDatabase db, boolean ifNotExists){
        // Each DAO issues its own CREATE TABLE and, where it defines one, CREATE INDEX, and the
        // same ifNotExists flag reaches both. This list, the drop list below and the registration
        // list in the constructor name the same DAOs. A new entity needs an entry in all three, or
        // its table, its drop or its session DAO will be missing. With a false flag, the first
        // table that already exists makes this method throw.
        TenantDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        SessionDao.createTable(db, ifNotExists);
        AppointmentDao.createTable(db, ifNotExists);
        ExhibitorDao.createTable(db, ifNotExists);
        SpeakerDao.createTable(db, ifNotExists);
        SessionSpeakerDao.createTable(db, ifNotExists);
        AlertDao.createTable(db, ifNotExists);
        TenantAlertDao.createTable(db, ifNotExists);
        BeaconDao.createTable(db, ifNotExists);
        BeaconMessageDao.createTable(db, ifNotExists);
        HandoutDao.createTable(db, ifNotExists);
        FloorplanDao.createTable(db, ifNotExists);
        InformationDao.createTable(db, ifNotExists);
        NavMenuItemDao.createTable(db, ifNotExists);
        ExhibitorBoothDao.createTable(db, ifNotExists);
        TagGroupDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        SessionTagDao.createTable(db, ifNotExists);
        ExhibitorTagDao.createTable(db, ifNotExists);
        SpeakerTagDao.createTable(db, ifNotExists);
        UserProfileDao.createTable(db, ifNotExists);
        SocialProfileDao.createTable(db, ifNotExists);
        TenantSocialProfileDao.createTable(db, ifNotExists);
        ExternalIdentityProviderDao.createTable(db, ifNotExists);
        UserExternalIdentityDao.createTable(db, ifNotExists);
        SocialExternalIdentityDao.createTable(db, ifNotExists);
        SocialParticipationDao.createTable(db, ifNotExists);
        MutedUserDao.createTable(db, ifNotExists);
        FavoritePersonDao.createTable(db, ifNotExists);
        SelectedTenantDao.createTable(db, ifNotExists);
        TimelinePostDao.createTable(db, ifNotExists);
        TimelineCommentDao.createTable(db, ifNotExists);
        TimelineLikeDao.createTable(db, ifNotExists);
        TimelineSnapshotDao.createTable(db, ifNotExists);
        TimelineSnapshotPostDao.createTable(db, ifNotExists);
        TimelineSnapshotCommentDao.createTable(db, ifNotExists);
        TimelineSnapshotLikeDao.createTable(db, ifNotExists);
        EventItemLikeDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        DashboardItemDao.createTable(db, ifNotExists);
        TenantNavMenuItemDao.createTable(db, ifNotExists);
        TenantNavMenuItemGroupDao.createTable(db, ifNotExists);
        EventPushPreferencesDao.createTable(db, ifNotExists);
        TenantPushPreferencesDao.createTable(db, ifNotExists);
        QueuedRequestDao.createTable(db, ifNotExists);
        UserRoleDao.createTable(db, ifNotExists);
        WidgetDao.createTable(db, ifNotExists);
        DashboardWidgetItemDao.createTable(db, ifNotExists);
        CustomListDefinitionDao.createTable(db, ifNotExists);
        CustomListItemDao.createTable(db, ifNotExists);
        CustomListItemTagDao.createTable(db, ifNotExists);
        EventItemTypeDao.createTable(db, ifNotExists);
        EventTerminologyDao.createTable(db, ifNotExists);
    }
    
    /**
     * Drops all of the database tables of this schema.
     * 
     * @param db
     *            {@code SQLiteDatabase} to drop the tables from
     * @param ifExists
     *            add {@code "IF EXISTS"} to {@code "DROP TABLE"} statement?
     */
    @SuppressWarnings("deprecation")
	public static void dropAllTables (SQLiteDatabase db, boolean ifExists){
        // Dropping a table in SQLite also drops its indexes, so the indexes made by createTable
        // need no separate step. With ifExists false, the first missing table raises an error and
        // the remaining calls are not reached.
        TenantDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        SessionDao.dropTable(db, ifExists);
        AppointmentDao.dropTable(db, ifExists);
        ExhibitorDao.dropTable(db, ifExists);
        SpeakerDao.dropTable(db, ifExists);
        SessionSpeakerDao.dropTable(db, ifExists);
        AlertDao.dropTable(db, ifExists);
        TenantAlertDao.dropTable(db, ifExists);
        BeaconDao.dropTable(db, ifExists);
        BeaconMessageDao.dropTable(db, ifExists);
        HandoutDao.dropTable(db, ifExists);
        FloorplanDao.dropTable(db, ifExists);
        InformationDao.dropTable(db, ifExists);
        NavMenuItemDao.dropTable(db, ifExists);
        ExhibitorBoothDao.dropTable(db, ifExists);
        TagGroupDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        SessionTagDao.dropTable(db, ifExists);
        ExhibitorTagDao.dropTable(db, ifExists);
        SpeakerTagDao.dropTable(db, ifExists);
        UserProfileDao.dropTable(db, ifExists);
        SocialProfileDao.dropTable(db, ifExists);
        TenantSocialProfileDao.dropTable(db, ifExists);
        ExternalIdentityProviderDao.dropTable(db, ifExists);
        UserExternalIdentityDao.dropTable(db, ifExists);
        SocialExternalIdentityDao.dropTable(db, ifExists);
        SocialParticipationDao.dropTable(db, ifExists);
        MutedUserDao.dropTable(db, ifExists);
        FavoritePersonDao.dropTable(db, ifExists);
        SelectedTenantDao.dropTable(db, ifExists);
        TimelinePostDao.dropTable(db, ifExists);
        TimelineCommentDao.dropTable(db, ifExists);
        TimelineLikeDao.dropTable(db, ifExists);
        TimelineSnapshotDao.dropTable(db, ifExists);
        TimelineSnapshotPostDao.dropTable(db, ifExists);
        TimelineSnapshotCommentDao.dropTable(db, ifExists);
        TimelineSnapshotLikeDao.dropTable(db, ifExists);
        EventItemLikeDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        DashboardItemDao.dropTable(db, ifExists);
        TenantNavMenuItemDao.dropTable(db, ifExists);
        TenantNavMenuItemGroupDao.dropTable(db, ifExists);
        EventPushPreferencesDao.dropTable(db, ifExists);
        TenantPushPreferencesDao.dropTable(db, ifExists);
        QueuedRequestDao.dropTable(db, ifExists);
        UserRoleDao.dropTable(db, ifExists);
        WidgetDao.dropTable(db, ifExists);
        DashboardWidgetItemDao.dropTable(db, ifExists);
        CustomListDefinitionDao.dropTable(db, ifExists);
        CustomListItemDao.dropTable(db, ifExists);
        CustomListItemTagDao.dropTable(db, ifExists);
        EventItemTypeDao.dropTable(db, ifExists);
        EventTerminologyDao.dropTable(db, ifExists);
    }
    
    /**
     * WARNING: Drops all tables on upgrade! <p> An
     * OpenHelper that drops and recreates all the database tables of
     * this schema on upgrades (`onUpgrade`).
     */
    @SuppressWarnings("deprecation")
	public static class DevOpenHelper extends OpenHelper {

        /**
         * Only forwards to OpenHelper, which fixes the version at SCHEMA_VERSION.
         */
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * SQLiteOpenHelper calls this when the stored version is lower than SCHEMA_VERSION.
         * oldVersion is used only in the log message, so every upgrade, whether from 25 or from 1,
         * ends in the same empty schema.
         */
        @Override
        @SuppressWarnings("deprecation")
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing on tables that an older schema version never
            // had.
            dropAllTables(db, true);
            // Recreation can go through onCreate with ifNotExists false because every table, and
            // with it every index, has just been dropped.
            onCreate(db);
        }
    }
    
    /**
     * A {@link SQLiteOpenHelper} for the current schema version that creates
     * all of the tables of this schema in {@code onCreate}.
     */
    @SuppressWarnings("deprecation")
	public static abstract class OpenHelper extends SQLiteOpenHelper {

        /**
         * Left abstract because it implements only onCreate, so a subclass such as DevOpenHelper
         * must supply onUpgrade.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // The version is not a parameter. Every helper of this class reports SCHEMA_VERSION,
            // and that number decides whether Android calls onCreate or onUpgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database has no version yet, that is on first
         * creation. Tables are not expected to exist, so ifNotExists is false and an existing
         * table would surface as an error.
         */
        @Override
        @SuppressWarnings("deprecation")
		public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /**
     * Registers all of the DAO classes of this schema.
     * @param db
     */
    public DaoMaster(SQLiteDatabase db) {
        // The base class keeps db and SCHEMA_VERSION, and db is the handle that every session
        // created later shares.
        super(db, SCHEMA_VERSION);
        // registerDaoClass builds a DaoConfig for each class and stores it in daoConfigMap. A DAO
        // left out here is absent from the map handed to every DaoSession.
        registerDaoClass(TenantDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(SessionDao.class);
        registerDaoClass(AppointmentDao.class);
        registerDaoClass(ExhibitorDao.class);
        registerDaoClass(SpeakerDao.class);
        registerDaoClass(SessionSpeakerDao.class);
        registerDaoClass(AlertDao.class);
        registerDaoClass(TenantAlertDao.class);
        registerDaoClass(BeaconDao.class);
        registerDaoClass(BeaconMessageDao.class);
        registerDaoClass(HandoutDao.class);
        registerDaoClass(FloorplanDao.class);
        registerDaoClass(InformationDao.class);
        registerDaoClass(NavMenuItemDao.class);
        registerDaoClass(ExhibitorBoothDao.class);
        registerDaoClass(TagGroupDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(SessionTagDao.class);
        registerDaoClass(ExhibitorTagDao.class);
        registerDaoClass(SpeakerTagDao.class);
        registerDaoClass(UserProfileDao.class);
        registerDaoClass(SocialProfileDao.class);
        registerDaoClass(TenantSocialProfileDao.class);
        registerDaoClass(ExternalIdentityProviderDao.class);
        registerDaoClass(UserExternalIdentityDao.class);
        registerDaoClass(SocialExternalIdentityDao.class);
        registerDaoClass(SocialParticipationDao.class);
        registerDaoClass(MutedUserDao.class);
        registerDaoClass(FavoritePersonDao.class);
        registerDaoClass(SelectedTenantDao.class);
        registerDaoClass(TimelinePostDao.class);
        registerDaoClass(TimelineCommentDao.class);
        registerDaoClass(TimelineLikeDao.class);
        registerDaoClass(TimelineSnapshotDao.class);
        registerDaoClass(TimelineSnapshotPostDao.class);
        registerDaoClass(TimelineSnapshotCommentDao.class);
        registerDaoClass(TimelineSnapshotLikeDao.class);
        registerDaoClass(EventItemLikeDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(DashboardItemDao.class);
        registerDaoClass(TenantNavMenuItemDao.class);
        registerDaoClass(TenantNavMenuItemGroupDao.class);
        registerDaoClass(EventPushPreferencesDao.class);
        registerDaoClass(TenantPushPreferencesDao.class);
        registerDaoClass(QueuedRequestDao.class);
        registerDaoClass(UserRoleDao.class);
        registerDaoClass(WidgetDao.class);
        registerDaoClass(DashboardWidgetItemDao.class);
        registerDaoClass(CustomListDefinitionDao.class);
        registerDaoClass(CustomListItemDao.class);
        registerDaoClass(CustomListItemTagDao.class);
        registerDaoClass(EventItemTypeDao.class);
        registerDaoClass(EventTerminologyDao.class);
    }
    
    /**
     * Creates a new session using the
     * {@link IdentityScopeType#Session IdentityScopeType#Session} identity scope.
     * @return newly created {@code DaoSession}
     */
    @Override
    public DaoSession newSession() {
        // Each call creates a new session on the shared database and config map, using
        // session-scoped identity tracking by default.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    /** {@inheritDoc} 
     * @return newly created {@code DaoSession} */
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Same as the no-argument version, but with a scope chosen by the caller, for example
        // IdentityScopeType.None.
        return new DaoSession(db, type, daoConfigMap);
    }
}
