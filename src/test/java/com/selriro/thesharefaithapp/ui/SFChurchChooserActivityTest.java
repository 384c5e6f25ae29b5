/*
 * Robolectric tests of choosing a church: from the chooser list, from settings, and from the
 * splash screen for a church that was saved but never synced. They check what the first sync
 * writes to the database, the config and the asset folder, and which screen opens next. The church
 * list and the sync finish asynchronously, so the tests poll with AppFlow.waitUntil. The static
 * helpers count table rows through the application's database and pick a list row once both sample
 * churches have loaded.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cyreza.base.AiDb;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFConstants;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFChurchChooserActivityTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    @Before
    public void setUp() throws Exception {
        // The chooser tests start from the application alone, because they make the choice of
        // church themselves.
        AppFlow.useThisTestsApplication();
    }

    private static int count(String table) {
        // The table name is concatenated into the SQL, so a caller can append a WHERE clause, as
        // the wait for hashes does. The count is read from the first cell of the first row.
        return Integer.parseInt(SFApplication.getInstance().getDb().query("SELECT COUNT(*) FROM " + table)[0][0]);
    }

    /** Waits for the chooser's list of the two sample churches and picks one row. */
    private static ListView pick(SFChurchChooserActivity chooser, int row) throws InterruptedException {
        ListView list = chooser.findViewById(R.id.church_listView);
        // The list fills asynchronously, so the row is clicked only once both served churches
        // appear; the label names what is being awaited.
        AppFlow.waitUntil("the church list", () -> list.getCount() == 2);
        // A null view is enough because the click reaches the list's item click listener with only
        // the position.
        list.performItemClick(null, row, 0);
        return list;
    }

    @Test
    public void pickingAChurchRunsTheFirstSyncAndOpensItsFirstSection() throws Exception {
        SFChurchChooserActivity chooser = Robolectric.buildActivity(SFChurchChooserActivity.class).setup().get();
        ListView list = pick(chooser, 0);
        assertEquals("Grace Chapel", list.getAdapter().getItem(0));

        Intent next = AppFlow.nextStartedActivity();
        assertEquals(SFBlogBaseActivity.class.getName(), next.getComponent().getClassName());
        // The chooser finishes itself after starting the first section, which is the posts screen.
        assertTrue(chooser.isFinishing());
        SFApplication app = SFApplication.getInstance();
        // Picking a row saves that church's id as the current church and sets UAID_KEY to the same
        // key that names the church's folder in the server data used by the other tests.
        assertEquals("101", app.getSfCurrentChurch());
        assertEquals("gc01a7f3e9", SFConstants.UAID_KEY);
        // The sample church serves 15 sections, 15 content rows and 2 Bible versions. Exact counts
        // catch rows that the first sync misses or writes twice.
        assertEquals(15, count("ondevice_sections"));
        assertEquals(15, count("section_content"));
        assertEquals(2, count("bible_versions"));
        assertEquals("Grace Chapel", new SFConfig().mAppTitle);
        String custom = new SFConfig().mCustomAssetPath;
        // Each image named in the sample data must exist under the custom asset path. The file
        // name is appended to that path directly, with no separator added.
        for (String file : new String[] { "logo.png", "welcome.png", "john.png", "find-us.png" }) {
            assertTrue(file, new File(custom + file).exists());
        }
        // Finds the content row whose externalid meta is 3001 and checks that its thumbnail meta
        // holds the bare file name.
        assertEquals("welcome.png", app.getDb().query("SELECT meta_value FROM section_content_meta WHERE meta_key = "
                + "'thumbnail' AND section_content_id = (SELECT section_content_id FROM section_content_meta "
                + "WHERE meta_key = 'externalid' AND meta_value = '3001')")[0][0]);
        // Hash rows for non-image objects may still be written after the posts screen has opened,
        // so the test waits for at least 12 of them instead of counting once.
        AppFlow.waitUntil("the local hashes", () -> count("sync_objects WHERE object_type <> 'image'") >= 12);

        // Once a church is chosen and synced, a fresh splash screen goes straight to the posts
        // screen rather than to the chooser.
        SFMainActivity again = Robolectric.buildActivity(SFMainActivity.class).setup().get();
        assertEquals(SFBlogBaseActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingTheChurchInSettingsGivesTheMenuOfTheNewChurch() throws Exception {
        // First choose the first church and open its posts screen, whose menu starts with "News".
        pick(Robolectric.buildActivity(SFChurchChooserActivity.class).setup().get(), 0);
        SFBlogBaseActivity grace = Robolectric.buildActivity(SFBlogBaseActivity.class, AppFlow.nextStartedActivity()).setup().get();
        ListView graceMenu = grace.findViewById(R.id.mainNavListView);
        assertEquals("News", ((SFNavMenuModel) graceMenu.getAdapter().getItem(0)).mDisplayLabel);
        // The first sync must end before the second church is chosen, so that the two syncs do not
        // overlap.
        AppFlow.waitUntil("the first sync to end", () -> !SFApplication.getInstance().isSyncing);

        SFSettingsActivity settings = Robolectric.buildActivity(SFSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnChangeMyChurch).performClick();
        // The settings button starts the chooser; building the chooser from that intent and
        // picking row 1 chooses the second church.
        pick(Robolectric.buildActivity(SFChurchChooserActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get(), 1);

        SFBlogBaseActivity hillside = Robolectric.buildActivity(SFBlogBaseActivity.class, AppFlow.nextStartedActivity()).setup().get();
        ListView menu = hillside.findViewById(R.id.mainNavListView);
        List<String> labels = new ArrayList<>();
        for (int row = 0; row < menu.getAdapter().getCount(); row++) {
            labels.add(((SFNavMenuModel) menu.getAdapter().getItem(row)).mDisplayLabel);
        }
        // The menu holds only the new church's two sections, so no entry from the first church
        // remains after the switch.
        assertEquals(List.of("Updates", "Contact"), labels);
        // Row 1 is "Contact", whose page must name the new church.
        menu.performItemClick(null, 1, 0);
        SFContactActivity contact = Robolectric.buildActivity(SFContactActivity.class, shadowOf(hillside).getNextStartedActivity()).setup().get();
        WebView page = contact.findViewById(R.id.connect_webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Hillside Fellowship"));
    }

    @Test
    public void aChosenChurchNeverSyncedSyncsFromTheSplashScreenWithTheServersCurrentContent() throws Exception {
        // The served data is edited on disk before any sync, so stale content can be told apart
        // from a fresh fetch.
        Path church = SERVER.data().resolve("gc01a7f3e9/church.json");
        String content = new String(Files.readAllBytes(church), StandardCharsets.UTF_8);
        Files.write(church, content.replace("\"Welcome Sunday\"", "\"Welcome Back Sunday\"").getBytes(StandardCharsets.UTF_8));
        // Saving the church without syncing sets up the state that the splash screen has to
        // complete.
        SFApplication.getInstance().saveSfCurrentChurch("101", "gc01a7f3e9");

        SFMainActivity splash = Robolectric.buildActivity(SFMainActivity.class).setup().get();

        // The connecting footer is visible while the splash screen runs the first sync.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.connecting_footer).getVisibility());
        assertEquals(SFBlogBaseActivity.class.getName(), AppFlow.nextStartedActivity().getComponent().getClassName());
        AiDb db = SFApplication.getInstance().getDb();
        // Exactly one title row holds the edited text, which shows the sync used the server's
        // current data.
        assertEquals(1, db.query("SELECT 1 FROM section_content_meta WHERE meta_key = 'title' AND meta_value = ?",
                "Welcome Back Sunday").length);
    }
}
