/*
 * Runs the app's SFCustomDownload and SFBackgroundSync code against the local content server from
 * AppServe, then compares what they store with the server's sample data. One test checks a
 * downloaded file byte for byte. The other imports the sample data, rebuilds the local hashes, and
 * checks each one against the hash list that the server publishes as an SQLite file.
 */
package com.selriro.thesharefaithapp.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** The app's own download and import code against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppServeSyncTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * The sample data's id. The server's files for it sit under this directory, and its hash list
     * is served under this name.
     */
    private static final String UAID = "gc01a7f3e9";

    @Test
    public void customDownloadSavesTheServersFile() throws Exception {
        // downloadFile returns only the saved file's name. The file itself lands in SFConfig's
        // custom asset directory, which is where the comparison reads it.
        String name = new SFCustomDownload().downloadFile("http://127.0.0.1:8765/media/" + UAID + "/notes1.pdf");

        assertEquals("notes1.pdf", name);
        assertArrayEquals(Files.readAllBytes(SERVER.data().resolve(UAID + "/media/notes1.pdf")),
                Files.readAllBytes(new File(new SFConfig().mCustomAssetPath + name).toPath()));
    }

    @Test
    public void hashesBuiltFromTheImportMatchTheServersList() throws Exception {
        SFApplication app = SFApplication.getInstance();
        SFConstants.UAID_KEY = UAID;
        SFBackgroundSync sync = new SFBackgroundSync(app);
        assertTrue(sync.syncInitialAppData());
        sync.refreshAllLocalHashes();

        HashMap<String, String> server = new HashMap<>();
        String hashes = new SFCustomDownload().downloadFile("http://127.0.0.1:8765/hashes/" + UAID + ".sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new SFConfig().mCustomAssetPath + hashes, null,
                SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor cursor = db.rawQuery("SELECT syncObjectId, objectType, v2HashValue FROM SyncObjects", null);
        while (cursor.moveToNext()) {
            // Server rows are keyed by type followed by object id; for example, connect and 6001
            // give connect6001, the same shape that is built for local rows.
            server.put(cursor.getString(1) + cursor.getString(0), cursor.getString(2));
        }
        cursor.close();
        db.close();

        String[][] local = app.getDb().query("SELECT object_type, sync_object_id, hash_value FROM sync_objects "
                + "WHERE object_type <> 'image'");
        assertEquals(13, local.length);
        for (String[] row : local) {
            // Local theme, sections and inbox rows map to fixed server keys. Every other row uses
            // its type followed by its sync object id.
            String key = row[0].equals("theme") ? "theme2001" : row[0].equals("sections") ? "sections2002"
                    : row[0].equals("inbox") ? "inbox2003" : row[0] + row[1];
            // The key is passed as the failure message, so a mismatch names the object.
            assertEquals(key, server.get(key), row[2]);
        }
        SFAppData data = new SFAppData();
        // The md5 of the string the app builds for each record must equal the server's hash, which
        // ties record 1004 to connect6001, 1010 to location6002, and so on.
        assertEquals(server.get("connect6001"), SFUtil.md5(data.getConnectStringToHash(1004)));
        assertEquals(server.get("location6002"), SFUtil.md5(data.getLocationStringToHash(1010)));
        assertEquals(server.get("donate6003"), SFUtil.md5(data.getLinkStringToHash(1011)));
        assertEquals(server.get("stream6005"), SFUtil.md5(data.getStreamStringToHash(1008)));
    }
}
