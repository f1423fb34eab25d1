/*
 * Opens the app's SQLite database at schema version 26 and brings older files up to that version.
 * A new file gets all of its tables from DaoMaster in a single call. An older file goes through
 * onUpgrade, a chain of independent if-blocks that applies each version step in order, from the
 * stored version up to 26. The steps mix hand-written ALTER TABLE statements with greenDAO
 * drop-and-recreate calls. Later steps depend on tables built by earlier ones, so guards compare
 * the stored version with the version in which a table first appeared. If any step fails, every
 * table is dropped and the current schema is rebuilt from scratch.
 */
package com.telrerix.eventsential.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.BeaconDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.DashboardWidgetItemDao;
import com.telrerix.eventsential.greendao.dao.EventItemLikeDao;
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao;
import com.telrerix.eventsential.greendao.dao.EventPushPreferencesDao;
import com.telrerix.eventsential.greendao.dao.EventTerminologyDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.ExternalIdentityProviderDao;
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.MutedUserDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.QueuedRequestDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.SpeakerTagDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao;
import com.telrerix.eventsential.greendao.dao.TenantPushPreferencesDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;
import com.telrerix.eventsential.greendao.dao.UserProfileDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.greendao.dao.WidgetDao;

/**
 * SQLiteOpenHelper calls onCreate when the stored version is 0 and onUpgrade when it is below the
 * version passed to super. It runs both inside a transaction it opens and records the new version
 * only after the callback returns, so both callbacks here still see the old version number.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * First stored version that already holds TENANT_NAV_MENU_ITEM from before the upgrade,
     * because the step producing version 21 creates it. At 21 or later the table has the older
     * definition and needs ALTERs; an older file has just received the current definition.
     */
    private static final int BOLOGNA_INTRODUCED = 21;
    /**
     * First stored version in which the tables built by the step producing version 15 exist, such
     * as MESSAGE, SELECTED_TENANT and SOCIAL_PROFILE. Example: at oldVersion 14 that step creates
     * them fresh, so 14 >= 15 is false and later ALTERs on them are skipped.
     */
    private static final int SOCIAL_FEATURES_INTRODUCED = 15;
    /**
     * First stored version holding CUSTOM_LIST_ITEM; for anything older, the step producing
     * version 25 creates it.
     */
    private static final int CUSTOM_LISTS_INTRODUCED = 25;

    /**
     * The target version is fixed at 26 here. It must match the log text in onCreate and the last
     * step in onUpgrade, the block for oldVersion <= 25. Raising it means appending an oldVersion
     * <= 26 block after that one.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, 26);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating tables for schema version 26");
        // Builds every table from its current generated definition. The false flag omits IF NOT
        // EXISTS, so this only succeeds on a database without these tables. That holds for a new
        // file and for the reset path after dropAllTables.
        DaoMaster.createAllTables(db, false);
    }

    /**
     * Each if-block is independent and tests with <=, so a file at version k runs every block from
     * the one for k through the one for 25, top to bottom. Example: oldVersion 22 runs the blocks
     * producing 23, 24, 25 and 26 and skips the rest. Order matters because later blocks alter
     * tables that earlier blocks create or change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database schema from version " + oldVersion + " to version " + newVersion);

        // One try spans the whole chain: the first failing statement skips all remaining steps and
        // jumps to the reset in the catch block.
        try {
            // Using == covers the same case as <= would. SQLiteOpenHelper calls onCreate rather
            // than onUpgrade when the stored version is 0, so the smallest oldVersion seen here is
            // 1.
            if(oldVersion == 1) {
                Log.i(TAG, "Applying schema changes from version 2...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'PREVIEW_CODE' TEXT");
                // The dropTable/createTable pairs pass true for IF EXISTS and IF NOT EXISTS, so
                // they work whether or not the table is present. Recreating always discards the
                // table's rows and gives it its current definition, including columns that later
                // steps add. That is why later ALTERs on such tables are guarded by oldVersion.
                AppointmentDao.dropTable(db, true);
                AppointmentDao.createTable(db, true);
            }
            if(oldVersion <= 2) {
                Log.i(TAG, "Applying schema changes from version 3...");
                HandoutDao.dropTable(db, true);
                HandoutDao.createTable(db, true);
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'MEMBER_CENTRIC_TENANT_CODE' TEXT");
            }
            if(oldVersion <= 3) {
                Log.i(TAG, "Applying schema changes from version 4...");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'EVENT_ID' INTEGER");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'NAME' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'VERSION' TEXT");
                // ADD COLUMN with a DEFAULT gives existing rows that value, so every speaker here
                // reads as active. Columns added without a default read as null on old rows.
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'IS_ACTIVE' INTEGER DEFAULT 1");
                // Clears LAST_VERSION on every EVENT row, since nothing filters the update.
                db.execSQL("UPDATE 'EVENT' SET 'LAST_VERSION' = NULL");
            }
            if(oldVersion <= 4) {
                Log.i(TAG, "Applying schema changes from version 5...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_SELECTED' INTEGER");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'MEMBER_CENTRIC_APP_NAME' TEXT");
            }
            if(oldVersion <= 5) {
                Log.i(TAG, "Applying schema changes from version 6...");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'BOOTH_NUMBER' INTEGER");
                // A plain CREATE INDEX, without IF NOT EXISTS, throws if the index is already
                // present. Like any failed statement here, that sends the whole upgrade to the
                // reset.
                db.execSQL("CREATE INDEX IDX_EXHIBITOR_BOOTH_NUMBER ON EXHIBITOR (BOOTH_NUMBER);");
            }
            if(oldVersion <= 6) {
                Log.i(TAG, "Applying schema changes from version 7...");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'EMAIL' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'PHONE' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'TWITTER' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'WEBSITE_URL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_SPEAKER_AREA' INTEGER");
                InformationDao.dropTable(db, true);
                InformationDao.createTable(db, true);
            }
            if(oldVersion <= 7) {
                Log.i(TAG, "Applying schema changes from version 8...");

                // SESSION_SPEAKER is rebuilt rather than altered, and its new definition is
                // written here by hand. The UNIQUE pair of SESSION_ID and SPEAKER_ID with ON
                // CONFLICT REPLACE makes a duplicate pair replace the earlier row instead of
                // failing the insert.
                db.execSQL("CREATE TABLE 'SESSION_SPEAKER_TEMP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT , 'SESSION_ID' INTEGER, 'SPEAKER_ID' INTEGER,'SORT_ORDER' INTEGER, UNIQUE('SESSION_ID','SPEAKER_ID') ON CONFLICT REPLACE);");
                // Only three columns are copied, so each row gets a new _id from AUTOINCREMENT. If
                // the old table holds the same session and speaker twice, only one row survives,
                // carrying the SORT_ORDER that was inserted last.
                db.execSQL("INSERT INTO 'SESSION_SPEAKER_TEMP' (SESSION_ID, SPEAKER_ID, SORT_ORDER) SELECT SESSION_ID, SPEAKER_ID, SORT_ORDER FROM SESSION_SPEAKER");
                // The drop must come after the copy above; otherwise the rows would be lost.
                SessionSpeakerDao.dropTable(db, true);
                // The rename has to follow the drop, because the name SESSION_SPEAKER stays taken
                // until then.
                db.execSQL("ALTER TABLE 'SESSION_SPEAKER_TEMP' RENAME TO 'SESSION_SPEAKER'");

                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'NEED_TO_DOWNLOAD' INTEGER");
            }
            if(oldVersion <= 8) {
                Log.i(TAG, "Applying schema changes from version 9...");
                NavMenuItemDao.dropTable(db, true);
                NavMenuItemDao.createTable(db, true);
            }
            if(oldVersion <= 9) {
                Log.i(TAG, "Applying schema changes from version 10...");

                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'MAP_ID' TEXT");
                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'DYNAMIC_MAP_PROVIDER' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'DEFAULT_MAP' TEXT");

                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CATCH_UP_FROM' INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CAUGHT_UP_THROUGH' TEXT");

                ExhibitorBoothDao.dropTable(db, true);
                ExhibitorBoothDao.createTable(db, true);
            }
            if(oldVersion <= 10) {
                Log.i(TAG, "Applying schema changes from version 11...");

                // Below version 9, the version-9 step above has just created NAV_MENU_ITEM with
                // its current definition.
                if(oldVersion >= 9) {
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'IS_ENTRY' INTEGER DEFAULT 0");
                }
                // Creates the tag-group, tag and three tag-link tables with their current
                // definitions, with SORT_LABEL already on TAG. This is why the version-15 step
                // adds that column only when oldVersion is at least 11.
                TagGroupDao.dropTable(db, true);
                TagGroupDao.createTable(db, true);
                TagDao.dropTable(db, true);
                TagDao.createTable(db, true);
                SessionTagDao.dropTable(db, true);
                SessionTagDao.createTable(db, true);
                ExhibitorTagDao.dropTable(db, true);
                ExhibitorTagDao.createTable(db, true);
                SpeakerTagDao.dropTable(db, true);
                SpeakerTagDao.createTable(db, true);
            }
            if(oldVersion <= 11) {
                Log.i(TAG, "Applying schema changes from version 12...");

                BeaconDao.dropTable(db, true);
                BeaconDao.createTable(db, true);
                BeaconMessageDao.dropTable(db, true);
                BeaconMessageDao.createTable(db, true);
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_BEACONS' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_LATITUDE' INTEGER");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_LONGITUDE' INTEGER");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_REGION_RADIUS' INTEGER");
                db.execSQL("ALTER TABLE 'ALERT' ADD COLUMN 'IS_ACTIVE' INTEGER DEFAULT 1");
            }
            if(oldVersion <= 12) {
                Log.i(TAG, "Applying schema changes from version 13...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'AUTHENTICATION' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'AUTH_INSTRUCTIONS' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXTERNAL_AUTH_LOGIN_URL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXTERNAL_AUTH_SUCCESS_URL' TEXT");
            }
            if(oldVersion <= 13) {
                Log.i(TAG, "Applying schema changes from version 14...");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'ICON_URL' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'SEARCH_KEYWORDS' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SEARCH_KEYWORDS' TEXT");
            }
            if(oldVersion <= 14) {
                Log.i(TAG, "Applying schema changes from version 15...");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'IS_PREVIEW' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_SOCIAL' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_DEFAULT' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_MESSAGING_DEFAULT' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_CUSTOM1_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_CUSTOM2_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_SELECTED_IN_API' INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_TYPE' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_KEYWORD' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_RESULTS_TYPE' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_REPLIES' INTEGER");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_RETWEETS' INTEGER");

                // Below version 11, the version-11 step above has just created TAG with its
                // current definition.
                if(oldVersion >= 11) {
                    db.execSQL("ALTER TABLE 'TAG' ADD COLUMN 'SORT_LABEL' TEXT");
                    db.execSQL("CREATE INDEX IDX_TAG_SORT_LABEL ON TAG (SORT_LABEL);");
                }

                // Builds these tables with their current definitions. For oldVersion 14 or lower
                // they start empty and complete. The SOCIAL_FEATURES_INTRODUCED guards in later
                // steps rely on this: those steps alter these tables, or rewrite their rows, only
                // when the tables existed before this upgrade.
                UserProfileDao.dropTable(db, true);
                UserProfileDao.createTable(db, true);
                SocialProfileDao.dropTable(db, true);
                SocialProfileDao.createTable(db, true);
                ExternalIdentityProviderDao.dropTable(db, true);
                ExternalIdentityProviderDao.createTable(db, true);
                UserExternalIdentityDao.dropTable(db, true);
                UserExternalIdentityDao.createTable(db, true);
                SocialExternalIdentityDao.dropTable(db, true);
                SocialExternalIdentityDao.createTable(db, true);
                SocialParticipationDao.dropTable(db, true);
                SocialParticipationDao.createTable(db, true);
                MutedUserDao.dropTable(db, true);
                MutedUserDao.createTable(db, true);
                FavoritePersonDao.dropTable(db, true);
                FavoritePersonDao.createTable(db, true);
                SelectedTenantDao.dropTable(db, true);
                SelectedTenantDao.createTable(db, true);
                TimelinePostDao.dropTable(db, true);
                TimelinePostDao.createTable(db, true);
                TimelineCommentDao.dropTable(db, true);
                TimelineCommentDao.createTable(db, true);
                TimelineLikeDao.dropTable(db, true);
                TimelineLikeDao.createTable(db, true);
                EventItemLikeDao.dropTable(db, true);
                EventItemLikeDao.createTable(db, true);
                MessageDao.dropTable(db, true);
                MessageDao.createTable(db, true);
            }
            if(oldVersion <= 15) {
                Log.i(TAG, "Applying schema changes from version 16...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_PREVIEW' INTEGER");
            }
            if(oldVersion <= 16) {
                Log.i(TAG, "Applying schema changes from version 17...");

                // Runs only for stored versions 15 and 16. Example: at oldVersion 12 the step
                // above has just built these tables with IS_REMOVED, HIDE_EMAIL and SHOW_EMAIL in
                // place, so adding the columns again would throw and trigger the reset.
                if(oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'TIMELINE_POST' ADD COLUMN 'IS_REMOVED' INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE 'TIMELINE_COMMENT' ADD COLUMN 'IS_REMOVED' INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE 'SOCIAL_PROFILE' ADD COLUMN 'HIDE_EMAIL' INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE 'SOCIAL_PARTICIPATION' ADD COLUMN 'SHOW_EMAIL' INTEGER DEFAULT 0");
                    // Lowercases email addresses stored in tables that predate this upgrade.
                    // LOWER(NULL) is NULL, so missing addresses stay missing.
                    db.execSQL("UPDATE SOCIAL_PROFILE SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)");
                    db.execSQL("UPDATE USER_PROFILE SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)");
                    db.execSQL("UPDATE FAVORITE_PERSON SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)");
                }

                // Sits outside the guard because the code treats EVENT as present in every older
                // file, as the many unguarded EVENT ALTERs show.
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_SHOW_EMAIL_DEFAULT' INTEGER DEFAULT 0");

                DashboardItemDao.dropTable(db, true);
                DashboardItemDao.createTable(db, true);
            }
            if(oldVersion <= 17) {
                Log.i(TAG, "Applying schema changes from version 18...");

                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_CUSTOM1_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_CUSTOM2_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_CUSTOM1_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_CUSTOM2_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_CUSTOM1_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_CUSTOM2_LABEL' TEXT");

                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'CUSTOM1' TEXT");
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'CUSTOM2' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'CUSTOM1' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'CUSTOM2' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'CUSTOM1' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'CUSTOM2' TEXT");

                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'ADDRESS' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'FAX' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'FACEBOOK_URL' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'LINKEDIN_URL' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'TWITTER_URL' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'YOUTUBE_URL' TEXT");

                db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'EXHIBITOR_ID' INTEGER");
                db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'SPEAKER_ID' INTEGER");
                db.execSQL("CREATE INDEX IDX_HANDOUT_EXHIBITOR_ID ON HANDOUT (EXHIBITOR_ID);");
                db.execSQL("CREATE INDEX IDX_HANDOUT_SPEAKER_ID ON HANDOUT (SPEAKER_ID);");

                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'NOTES' TEXT");

                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_TIMELINE_PAGE_SIZE' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_TIMELINE_CURSOR' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LAST_SOCIAL_TIMELINE_DISCONTINUITY' INTEGER");

                // Recreates the three timeline tables whatever the old version, discarding any
                // stored posts, comments and likes. For files below 15 this replaces the empty
                // tables the version-15 step just built.
                TimelinePostDao.dropTable(db, true);
                TimelinePostDao.createTable(db, true);
                TimelineCommentDao.dropTable(db, true);
                TimelineCommentDao.createTable(db, true);
                TimelineLikeDao.dropTable(db, true);
                TimelineLikeDao.createTable(db, true);

                // First creation of the four snapshot tables; the next step recreates two of them
                // again.
                TimelineSnapshotDao.dropTable(db, true);
                TimelineSnapshotDao.createTable(db, true);
                TimelineSnapshotPostDao.dropTable(db, true);
                TimelineSnapshotPostDao.createTable(db, true);
                TimelineSnapshotCommentDao.dropTable(db, true);
                TimelineSnapshotCommentDao.createTable(db, true);
                TimelineSnapshotLikeDao.dropTable(db, true);
                TimelineSnapshotLikeDao.createTable(db, true);
            }
            if(oldVersion <= 18) {
                Log.i(TAG, "Applying schema changes from version 19...");
                // For oldVersion 17 or lower, the step above created these tables moments ago, so
                // this only replaces empty tables. At oldVersion 18 it discards their stored rows.
                TimelineSnapshotPostDao.dropTable(db, true);
                TimelineSnapshotPostDao.createTable(db, true);
                TimelineSnapshotCommentDao.dropTable(db, true);
                TimelineSnapshotCommentDao.createTable(db, true);
            }
            if(oldVersion <= 19) {
                Log.i(TAG, "Applying schema changes from version 20...");
                // At version 1, the version-2 step above has just created APPOINTMENT with its
                // current definition.
                if(oldVersion >= 2) {
                    db.execSQL("ALTER TABLE 'APPOINTMENT' ADD COLUMN 'IS_READ_ONLY' INTEGER DEFAULT 0");
                }
            }
            if(oldVersion <= 20) {
                Log.i(TAG, "Applying schema changes from version 21...");
                // The flag columns on TENANT default to 0 for existing tenants. LAST_UPDATED and
                // the text columns read as null until written.
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'LAST_UPDATED' INTEGER");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'PREVIEW_CODE' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_BOLOGNA' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_ADVERTISING' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_TWITTER' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_TYPE' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_KEYWORD' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_RESULTS_TYPE' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_REPLIES' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_RETWEETS' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_MEMBER_CENTRIC' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_APP_NAME' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_PACKAGE_ID' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_TENANT_CODE' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_LABEL' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_ICON_URL' TEXT");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_PLAY_STORE_URL' TEXT");

                // Below version 7, the version-7 step above has just created INFORMATION with its
                // current definition.
                if(oldVersion >= 7) {
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'INFORMATION_TYPE' TEXT");
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'CUSTOM1' TEXT");
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'CUSTOM2' TEXT");
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'EXTRACTED_CONTENT' TEXT");
                }

                // A file below 21 gets TENANT_NAV_MENU_ITEM here in its current form, already
                // holding VISIBILITY and ACCESS_REQUIREMENTS. The BOLOGNA_INTRODUCED guard in the
                // next step accounts for this.
                TenantNavMenuItemDao.dropTable(db, true);
                TenantNavMenuItemDao.createTable(db, true);
                TenantNavMenuItemGroupDao.dropTable(db, true);
                TenantNavMenuItemGroupDao.createTable(db, true);
                EventPushPreferencesDao.dropTable(db, true);
                EventPushPreferencesDao.createTable(db, true);

                // Recreated empty, so any queued requests stored by an older file are dropped.
                QueuedRequestDao.dropTable(db, true);
                QueuedRequestDao.createTable(db, true);
            }
            if(oldVersion <= 21) {
                Log.i(TAG, "Applying schema changes from version 22...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LOCKED_MENU_INSTRUCTIONS' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_RESOURCE_REQUIREMENT_ID' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_RESOURCE_REQUIREMENT_ID' TEXT");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_RESOURCE_REQUIREMENT_ID' TEXT");
                // Below version 9, the version-9 step above has just created NAV_MENU_ITEM with
                // its current definition.
                if(oldVersion >= 9) {
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'VISIBILITY' TEXT");
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT");
                }
                UserRoleDao.dropTable(db, true);
                UserRoleDao.createTable(db, true);

                // True only for stored version 21. That is the one version that holds
                // TENANT_NAV_MENU_ITEM from before this upgrade but lacks these two columns; files
                // at 22 or later never reach this block.
                if(oldVersion >= BOLOGNA_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'VISIBILITY' TEXT");
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT");
                }

                // Below version 15, the version-15 step above has just created MESSAGE with its
                // current definition.
                if(oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    // Example: a file at 18 has had MESSAGE since its version-15 step, so
                    // TENANT_ID is added. A file at 10 built MESSAGE during this run with
                    // TENANT_ID already present.
                    db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'TENANT_ID' INTEGER");
                }

                TenantSocialProfileDao.dropTable(db, true);
                TenantSocialProfileDao.createTable(db, true);

                // TENANT is altered without a guard in several steps, so the code takes it to
                // exist in every older file.
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'ALERTS_LATEST_VERSION' TEXT");
                TenantAlertDao.dropTable(db, true);
                TenantAlertDao.createTable(db, true);

                TenantPushPreferencesDao.dropTable(db, true);
                TenantPushPreferencesDao.createTable(db, true);
            }
            if(oldVersion <= 22) {
                Log.i(TAG, "Applying schema changes from version 23...");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'IS_BRANDED' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'APP_ICON_IDENTIFIER' TEXT");
                // Below version 15, the version-15 step above has just created SELECTED_TENANT
                // with its current definition.
                if(oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'SELECTED_TENANT' ADD COLUMN 'HAS_SHOWN_WIDGET_ONBOARDING' INTEGER DEFAULT 0");
                }
                // Every file at 22 or below gets the widget and dashboard-widget tables empty.
                WidgetDao.dropTable(db, true);
                WidgetDao.createTable(db, true);

                DashboardWidgetItemDao.dropTable(db, true);
                DashboardWidgetItemDao.createTable(db, true);
            }
            if(oldVersion <= 23) {
                Log.i(TAG, "Applying schema changes from version 24...");
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CHILD_SESSIONS_LABEL' TEXT");
                // Existing sessions get PARENT_SESSION_ID 0, not null.
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'PARENT_SESSION_ID' INTEGER DEFAULT 0");
            }
            if(oldVersion <= 24) {
                Log.i(TAG, "Applying schema changes from version 25...");

                // Creates the custom list tables in current form, so CUSTOM_LIST_ITEM already has
                // SEARCH_KEYWORDS for any file below 25.
                CustomListDefinitionDao.dropTable(db, true);
                CustomListDefinitionDao.createTable(db, true);
                CustomListItemDao.dropTable(db, true);
                CustomListItemDao.createTable(db, true);
                CustomListItemTagDao.dropTable(db, true);
                CustomListItemTagDao.createTable(db, true);

                EventItemTypeDao.dropTable(db, true);
                EventItemTypeDao.createTable(db, true);

                // Below version 9, the version-9 step above has just created NAV_MENU_ITEM with
                // its current definition.
                if(oldVersion >= 9) {
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'LIST_DEFINITION_ID' TEXT");
                }
                // These three ALTERs are unguarded, so SESSION, EXHIBITOR and SPEAKER must already
                // exist in the file being upgraded.
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT");
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT");
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT");
            }
            if(oldVersion <= 25) {
                Log.i(TAG, "Applying schema changes from version 26...");

                EventTerminologyDao.dropTable(db, true);
                EventTerminologyDao.createTable(db, true);
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'PROFILE_ACCESS_ROLE_ID' TEXT");

                // True only for oldVersion 25, where CUSTOM_LIST_ITEM predates this upgrade. At 24
                // or lower, the step above has just created it with the column already present.
                if(oldVersion >= CUSTOM_LISTS_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_ITEM' ADD COLUMN 'SEARCH_KEYWORDS' TEXT");
                }
            }

            // Reached only when every applicable step has succeeded.
            Log.i(TAG, "Schema upgrade completed successfully!");

        } catch(Exception e) {
            // Any exception from any step lands here. This includes an SQLiteException from a
            // statement that finds a column, index or table already present, or missing.
            Log.e(TAG, "Exception caught while attempting to perform schema upgrade: " + e.getMessage());
            // The stack trace is printed only when there is no message, since the log line above
            // would then end in null.
            if(e.getMessage() == null) {
                e.printStackTrace();
            }

            // Because the exception is caught, onUpgrade returns normally. SQLiteOpenHelper then
            // commits its transaction, partial steps included, and records version 26. Dropping
            // everything here keeps the file from being stamped 26 while holding a half-upgraded
            // schema.
            Log.w(TAG, "Resetting database schema (dropping all tables)...");
            // Passes true for IF EXISTS, so tables the failed chain never created, or had already
            // dropped, do not cause a second failure. All locally stored rows in these tables are
            // lost.
            DaoMaster.dropAllTables(db, true);
            // Rebuilds from the current definitions. createAllTables runs without IF NOT EXISTS,
            // and that works here only because the drop just removed those tables.
            onCreate(db);
        }
    }
}
