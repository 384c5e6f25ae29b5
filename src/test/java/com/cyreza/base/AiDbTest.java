/*
 * Runs AiDb against the application's database under Robolectric. The tests cover parameter
 * binding and NULL round trips, the ids that insertBlank hands out, and importing from a second
 * SQLite file through queriesFromAttached.
 */
package com.cyreza.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.selriro.thesharefaithapp.base.SFApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AiDbTest {

    @Test
    public void firstOpenCreatesTheSchemaAndQueriesKeepNulls() {
        AiDb db = SFApplication.getInstance().getDb();
        // The apostrophe in the key and the null value should both round trip unchanged, which the
        // asserts below check.
        db.noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES (?, ?)", "k'ey", null);

        String[][] rows = db.query("SELECT lookup_key, lookup_value FROM config_lookup WHERE lookup_key = ?", "k'ey");

        assertEquals(1, rows.length);
        assertEquals("k'ey", rows[0][0]);
        assertNull(rows[0][1]);
    }

    @Test
    public void insertBlankReturnsEachNewRowsIdAndZeroOnFailure() {
        AiDb db = SFApplication.getInstance().getDb();

        int first = db.insertBlank("ObjectTemplate", "id");
        int second = db.insertBlank("ObjectTemplate", "id");

        assertTrue(first > 0);
        // Two inserts in a row get consecutive ids, and an unknown table gives 0 instead of
        // throwing.
        assertEquals(first + 1, second);
        assertEquals(0, db.insertBlank("no_such_table", "id"));
    }

    @Test
    public void queriesFromAttachedImportAndDetach() {
        // A separate database file holding two books serves as the import source.
        File file = new File(SFApplication.getInstance().getFilesDir(), "import.sqlite");
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(file, null);
        source.execSQL("CREATE TABLE bible_books (id INTEGER, abbreviation TEXT, full_name TEXT)");
        source.execSQL("INSERT INTO bible_books VALUES (1, 'GEN', 'Genesis'), (2, 'EXO', 'Exodus')");
        // Closing the source releases the file before AiDb attaches it.
        source.close();
        AiDb db = SFApplication.getInstance().getDb();

        // The statements reach the source under the alias attachedDb, and the local rows are
        // cleared first, so only the imported books remain.
        db.queriesFromAttached(new String[] {
                "DELETE FROM bible_books",
                "INSERT INTO bible_books (id, abbreviation, full_name) SELECT id, abbreviation, full_name FROM attachedDb.bible_books"
        }, file.getPath());

        String[][] rows = db.query("SELECT abbreviation FROM bible_books ORDER BY id");
        assertArrayEquals(new String[] { "GEN" }, rows[0]);
        assertArrayEquals(new String[] { "EXO" }, rows[1]);
        // No database named attachedDb remains afterwards, which shows the file was detached.
        assertEquals(0, db.query("SELECT name FROM pragma_database_list WHERE name = 'attachedDb'").length);
    }
}
