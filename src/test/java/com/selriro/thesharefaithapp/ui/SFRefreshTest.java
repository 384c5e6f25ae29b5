/*
 * Robolectric tests of refreshing content. Tapping the refresh arrows runs an incremental sync,
 * holding them for 5100 ms wipes the data and syncs from scratch, and settings can reset app data.
 * setUp runs one refresh after the sample church sync, records the row counts of each table and
 * drains the server's request log, so every test starts from a settled state. The tests compare
 * later counts against that baseline and parse the logged requests to find which object groups
 * were fetched.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFRefreshTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * These tables together fingerprint the database: a wipe followed by a resync must bring each
     * one back to the same row count.
     */
    private static final String[] TABLES = { "config_lookup", "ondevice_sections", "section_content",
            "section_content_meta", "bible_books", "bible_version_to_book", "bible_versions", "playlist_to_section",
            "post_to_section", "sermon_to_playlist", "ondevice_section_meta", "sync_objects" };

    private SFApplication mApplication;
    private SFBlogBaseActivity mPosts;
    /**
     * Row counts after the refresh in setUp, used as the baseline for later comparisons.
     */
    private String mSyncedContent;

    @Before
    public void setUp() throws Exception {
        mApplication = AppFlow.withSampleChurch();
        mApplication.currentPostPosition = 0;
        mPosts = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        // The first sync ends with a pass like a refresh, which fetches what the import lacks.
        tapRefresh(0);
        mSyncedContent = content();
        // Draining the log here means fetchedObjects sees only requests made by the test itself.
        SERVER.takeRequests();
    }

    /**
     * Presses the arrows and releases them holdMillis later; a value of 0 gives a plain tap. It
     * then waits until neither the incremental nor the full sync flag is set, so later assertions
     * see a finished state.
     */
    private void tapRefresh(long holdMillis) throws InterruptedException {
        View arrows = mPosts.findViewById(R.id.refreshArrows);
        long now = SystemClock.uptimeMillis();
        arrows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The sleep runs on the test thread between the down and up events, which is what makes
        // the press a hold.
        Thread.sleep(holdMillis);
        arrows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AppFlow.waitUntil("the sync to finish", () -> !mApplication.isSyncing && !mApplication.isDoingFullSync);
    }

    /** How many rows each table holds. */
    private String content() {
        StringBuilder counts = new StringBuilder();
        for (String table : TABLES) {
            // Appends the table name and its count, for example "section_content=15 ", so a
            // mismatch in the joined string shows which table differs.
            counts.append(table).append('=').append(mApplication.getDb().query("SELECT COUNT(*) FROM " + table)[0][0]).append(' ');
        }
        return counts.toString();
    }

    /** The object ids of every object group the app asked for. */
    private static List<String> fetchedObjects() throws Exception {
        List<String> fetched = new ArrayList<>();
        for (String request : SERVER.takeRequests()) {
            // Only getObjectGroup requests name fetched objects, and every other request is
            // skipped.
            int oid = request.indexOf("action=getObjectGroup");
            if (oid >= 0) {
                // Takes everything after "&oid=" up to the end of the request and URL-decodes it,
                // so this parser depends on oid being the last parameter.
                String ids = URLDecoder.decode(request.substring(request.indexOf("&oid=") + 5), "UTF-8");
                // Strips brackets and double quotes and then splits on commas, so ["3001","theme"]
                // becomes 3001 and theme.
                for (String id : ids.replaceAll("[\\[\\]\"]", "").split(",")) {
                    fetched.add(id);
                }
            }
        }
        return fetched;
    }

    @Test
    public void aRefreshRightAfterASyncFetchesNothing() throws Exception {
        tapRefresh(0);

        // Nothing changed since setUp, so nothing is fetched and every count stays the same.
        assertEquals(new ArrayList<String>(), fetchedObjects());
        assertEquals(mSyncedContent, content());
    }

    @Test
    public void aRefreshFetchesExactlyTheChangedObjectsAndRestartsForNewSections() throws Exception {
        Path church = SERVER.data().resolve("gc01a7f3e9/church.json");
        String original = new String(Files.readAllBytes(church), StandardCharsets.UTF_8);
        // Five edits to the served data: a post title, the theme's nav color, deactivating series
        // 4002, a new sermon 5005 in playlist 4001, and a new posts section 1016 labelled
        // "Prayer". Each insertion goes in front of an existing entry and ends with a comma, so
        // the JSON stays valid.
        String data = original
                .replace("\"Welcome Sunday\"", "\"Welcome Back Sunday\"")
                .replace("\"nav_color\": \"2E5E8C\"", "\"nav_color\": \"8B0000\"")
                .replace("{\"id\": 4002,", "{\"id\": 4002, \"active\": false,")
                .replace("{\"id\": 5001,", "{\"id\": 5005, \"playlist\": 4001, \"title\": \"Grace Upon Grace\", \"description\": "
                        + "\"<p>John 1:16.</p>\", \"date\": 1765800000, \"audio\": \"sermon2.wav\", \"notes\": \"\", \"video\": \"\"},\n"
                        + "    {\"id\": 5001,")
                .replace("{\"id\": 1009,", "{\"id\": 1016, \"tag\": \"posts\", \"label\": \"Prayer\", \"layout\": 0, \"titles\": 1},\n"
                        + "    {\"id\": 1009,");
        Files.write(church, data.getBytes(StandardCharsets.UTF_8));
        try {
            tapRefresh(0);
        } finally {
            // The server data is shared by the whole class through the class rule, so the original
            // is written back even if the refresh throws.
            Files.write(church, original.getBytes(StandardCharsets.UTF_8));
        }

        List<String> fetched = fetchedObjects();
        // Sorting with a null comparator uses natural order, which makes the assertion independent
        // of the order of fetches.
        fetched.sort(null);
        // Only the changed objects are fetched: post 3001, the new sermon 5005, the sections and
        // the theme. The deactivated series 4002 is not fetched by its id, yet afterwards its
        // model reports id 0.
        assertEquals(List.of("3001", "5005", "sections", "theme"), fetched);
        assertEquals("Welcome Back Sunday", SFPostModel.objectFromExternalId(3001).mTitle);
        assertEquals(1, mApplication.getDb().query("SELECT 1 FROM section_content WHERE content = 'Grace Upon Grace'").length);
        assertEquals(0, SFSermonSeriesModel.objectFromExternalId(4002).mId);
        assertEquals("8B0000", new SFConfig().mNavColor);
        // A new section makes the refresh restart the app from the splash screen, and the stored
        // top-level list then includes "Prayer".
        Intent restart = AppFlow.nextStartedActivity();
        assertEquals(SFMainActivity.class.getName(), restart.getComponent().getClassName());
        List<String> labels = new ArrayList<>();
        for (SFNavMenuModel section : SFNavMenuModel.getTopLevel()) {
            labels.add(section.mDisplayLabel);
        }
        assertTrue(labels.toString(), labels.contains("Prayer"));
    }

    @Test
    public void aRefreshWithTheServerDownStopsWithItsErrorAndTheNextOneSyncs() throws Exception {
        // The test uses the rule's after() to take the server down partway through the class and
        // before() to start it again.
        SERVER.after();
        tapRefresh(0);
        // Idling the main looper lets the error toast posted there appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Sync error"));
        // The arrows' animation is cleared once the sync stops with an error.
        assertEquals(null, mPosts.findViewById(R.id.refreshArrows).getAnimation());

        SERVER.before();
        Path church = SERVER.data().resolve("gc01a7f3e9/church.json");
        String data = new String(Files.readAllBytes(church), StandardCharsets.UTF_8);
        // A changed title shows that the next refresh fetched fresh data after the server came
        // back.
        Files.write(church, data.replace("\"Welcome Sunday\"", "\"Welcome Back Sunday\"").getBytes(StandardCharsets.UTF_8));
        tapRefresh(0);
        assertEquals("Welcome Back Sunday", SFPostModel.objectFromExternalId(3001).mTitle);
    }

    @Test
    public void holdingTheArrowsWipesAndSyncsAgainBehindTheOverlay() throws Exception {
        View arrows = mPosts.findViewById(R.id.refreshArrows);
        long now = SystemClock.uptimeMillis();
        arrows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Holding for 5100 ms instead of tapping makes the release start a full wipe and resync.
        Thread.sleep(5100);
        arrows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        assertTrue(mApplication.isDoingFullSync);
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // While the overlay is showing, the screen consumes touches and returns true.
        assertTrue(mPosts.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(SFBlogBaseActivity.class.getName(), AppFlow.nextStartedActivity().getComponent().getClassName());
        // Once the full sync ends, the overlay is dismissed and the counts match the baseline, so
        // the wipe restored everything.
        AppFlow.waitUntil("the full sync to finish", () -> !mApplication.isDoingFullSync && !mApplication.isSyncing);
        assertFalse(overlay.isShowing());
        assertEquals(mSyncedContent, content());
    }

    @Test
    public void resetAppDataInSettingsWipesAndSyncsAgain() throws Exception {
        SFSettingsActivity settings = Robolectric.buildActivity(SFSettingsActivity.class).setup().get();

        settings.findViewById(R.id.btnResetAppData).performClick();

        // The reset empties the content at once, before the splash screen is even started.
        assertEquals("0", mApplication.getDb().query("SELECT COUNT(*) FROM section_content")[0][0]);
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(SFMainActivity.class.getName(), splash.getComponent().getClassName());
        // Building the splash screen from that intent runs the resync, which ends on the posts
        // screen with the same row counts as the baseline.
        Robolectric.buildActivity(SFMainActivity.class, splash).setup();
        assertEquals(SFBlogBaseActivity.class.getName(), AppFlow.nextStartedActivity().getComponent().getClassName());
        AppFlow.waitUntil("the sync to finish", () -> !mApplication.isSyncing);
        assertEquals(mSyncedContent, content());
    }
}
