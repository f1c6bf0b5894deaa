/*
 * Runs the read-mark and settings data-access objects against the writable database that
 * DatabaseOpenHelper opens for the test application. Each test builds its DAO on the database that
 * openDatabase opened. The read-mark tests check three things: marks are kept per kind, entity id
 * and subscriber; a repeated mark counts once; and the two deletions clear marks either by
 * subscriber or by entity. The settings test covers insert, update and delete, and the empty
 * strings returned for keys that hold no value.
 */
package com.nordenia.stencil.lib.core.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadMarksAndSettingsTest {

    private SQLiteDatabase db;

    /**
     * Runs before every test, so each test's DAO gets a writable database from the app's helper.
     */
    @Before
    public void openDatabase() {
        db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void markingReadIsCountedOncePerSubscriberAndKind() {
        ReadedDAO readed = new ReadedDAOImpl(db);

        readed.markAsReaded(ReadedTableInfo.MESSAGE, "m1", "ann");
        // Repeating ann's mark on m1 must not add a count, so ann ends with 2 (m1 and m2), not 3.
        readed.markAsReaded(ReadedTableInfo.MESSAGE, "m1", "ann");
        readed.markAsReaded(ReadedTableInfo.MESSAGE, "m2", "ann");
        readed.markAsReaded(ReadedTableInfo.MESSAGE, "m1", "bob");

        assertEquals(2, readed.countReadedEntities(ReadedTableInfo.MESSAGE, "ann"));
        assertEquals(1, readed.countReadedEntities(ReadedTableInfo.MESSAGE, "bob"));
        // Counts are kept apart per kind, so ann's MESSAGE marks give 0 under POLL.
        assertEquals(0, readed.countReadedEntities(ReadedTableInfo.POLL, "ann"));
        assertTrue(readed.isReaded(ReadedTableInfo.MESSAGE, "m2", "ann"));
        assertFalse(readed.isReaded(ReadedTableInfo.MESSAGE, "m2", "bob"));
        assertFalse(readed.isReaded(ReadedTableInfo.DOCUMENT_AND_VIDEO, "m2", "ann"));
    }

    @Test
    public void poisonPillClearsOnlyThatSubscribersMarksAndRemovingAnEntityClearsItForAll() {
        ReadedDAO readed = new ReadedDAOImpl(db);
        readed.markAsReaded(ReadedTableInfo.DOCUMENT, "d1", "ann");
        readed.markAsReaded(ReadedTableInfo.DOCUMENT, "d2", "ann");
        readed.markAsReaded(ReadedTableInfo.DOCUMENT, "d1", "bob");
        readed.markAsReaded(ReadedTableInfo.DOCUMENT, "d2", "bob");

        // The subscriber purge runs first and then d1 is removed for everyone, so bob is left with
        // only d2.
        readed.deleteByPoissonPill(ReadedTableInfo.DOCUMENT, "ann");
        readed.removeEntity(ReadedTableInfo.DOCUMENT, "d1");

        assertEquals(0, readed.countReadedEntities(ReadedTableInfo.DOCUMENT, "ann"));
        assertFalse(readed.isReaded(ReadedTableInfo.DOCUMENT, "d1", "bob"));
        assertTrue(readed.isReaded(ReadedTableInfo.DOCUMENT, "d2", "bob"));
    }

    @Test
    public void settingsAreStoredUpdatedAndReadBack() {
        SettingsDAO settings = new SettingsDAOImp(db);

        settings.insert("clearances", "Sales|1;");
        settings.update("clearances", "Sales|2;HR|1;");
        // This key was never inserted, so the update stores nothing: getValue gives an empty
        // string and getValues a pair of empty strings.
        settings.update("currentversion", "ignored");

        assertEquals("Sales|2;HR|1;", settings.getValue("clearances"));
        assertArrayEquals(new String[] {"clearances", "Sales|2;HR|1;"}, settings.getValues("clearances"));
        assertEquals("", settings.getValue("currentversion"));
        assertArrayEquals(new String[] {"", ""}, settings.getValues("currentversion"));
        settings.delete("clearances");
        assertEquals("", settings.getValue("clearances"));
    }
}
