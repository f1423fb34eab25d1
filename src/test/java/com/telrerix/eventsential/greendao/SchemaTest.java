/*
 * Checks that the greenDAO schema keeps an event with its tenant, a session with one speaker link
 * and one tag link, and a user profile, and that all of them read back through the entity
 * relations. An in-memory SQLite database gets every table from DaoMaster, and one DaoSession does
 * all the writes and reads. The session, its speaker, its tag and both links are written twice, as
 * two update pages would write them. The asserts of one link and one tag therefore need a link
 * repeated with no id to leave a single row.
 */
package com.telrerix.eventsential.greendao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchemaTest {

    @Test
    public void eventSessionsWithSpeakersAndTagsAndProfileReadBack() {
        // A null cursor factory gives a memory-backed database, so each run starts empty and
        // nothing is kept between tests.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The false asks for plain CREATE TABLE statements, which cannot clash on this fresh
        // database.
        DaoMaster.createAllTables(db, false);
        DaoSession daoSession = new DaoMaster(db).newSession();

        Event event = new Event(7L);
        event.setTenantId(3L);
        daoSession.getEventDao().insertOrReplace(event);
        // The tenant row is written after the event that names tenant 3; the getTenant assert
        // below shows the event still finds it by that id.
        daoSession.getTenantDao().insertOrReplace(new Tenant(3L, "Org", null, null, 0, null, true, true, false, null, new Date(), false,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, null));

        // Written the way ApplicationManager.parseEventUpdateData writes one "items" page; the
        // links carry no id and are stored again when the same session comes in a later page.
        Session session = new Session(11L, 7L, "Keynote", null, "Hall A", null, "1", new Date(), new Date(), null, null, 0, null, null, true, 0, null, false, 0L, null);
        Speaker speaker = new Speaker(21L, "Ada", "Lovelace", null, "Analytical", null, null, null, null, null, null, null, null, 7L, "Ada Lovelace", "1", true, null);
        // Two rounds stand for two pages: insertOrReplace on ids 11, 21 and 31 replaces the rows,
        // while the links have null ids.
        for (int page = 0; page < 2; page++) {
            daoSession.getSessionDao().insertOrReplaceInTx(Arrays.asList(session));
            daoSession.getSessionSpeakerDao().insertOrReplaceInTx(Arrays.asList(new SessionSpeaker(null, 11L, 21L, 0)));
            daoSession.getSpeakerDao().insertOrReplaceInTx(Arrays.asList(speaker));
            daoSession.getTagDao().insertOrReplaceInTx(Arrays.asList(new Tag(31L, 41L, "AI", "ai")));
            daoSession.getSessionTagDao().insertOrReplaceInTx(Arrays.asList(new SessionTag(null, 11L, 31L)));
        }
        daoSession.getUserProfileDao().insertOrReplace(new UserProfile("u-1", "ada@example.org", "Ada", "Lovelace", "Ada Lovelace",
                null, null, null, null, null, null, null, "1"));

        // Clearing the session's identity scope makes the loads below read the database instead of
        // returning the cached objects written above.
        daoSession.clear();

        Event stored = daoSession.getEventDao().load(7L);
        assertEquals("Org", stored.getTenant().getName());
        List<Session> sessions = stored.getSessions();
        // One session, not two, because the second round replaced session 11 in place.
        assertEquals(1, sessions.size());
        List<SessionSpeaker> links = daoSession.getSessionSpeakerDao().queryBuilder()
                .where(SessionSpeakerDao.Properties.SessionId.eq(sessions.get(0).getId())).list();
        // The links are queried by session id 11; exactly one row must survive the two inserts of
        // link 11→21.
        assertEquals(1, links.size());
        assertEquals("Lovelace", daoSession.getSpeakerDao().load(links.get(0).getSpeakerId()).getLastName());
        List<SessionTag> tags = sessions.get(0).getTags();
        assertEquals(1, tags.size());
        // The tag link points at tag 31, whose name was stored as "AI".
        assertEquals("AI", daoSession.getTagDao().load(tags.get(0).getTagId()).getName());
        assertEquals("ada@example.org", daoSession.getUserProfileDao().load("u-1").getEmailAddress());
    }
}
