/*
 * Tests the Bible screen end to end against the local content server. Each test starts from a
 * freshly imported sample church with the position set to 5, opens the screen, and waits until its
 * web view has been loaded with chapter HTML. Tests then navigate by arrows and by fling, change
 * settings and reopen the screen, switch versions, download and delete a whole version, feed a
 * broken archive to the unpacker, and age a cached chapter so the next launch purges it. Chapter
 * files are checked on disk under the app's files directory.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBibleWebView;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SFBibleActivityTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    private SFApplication mApplication;
    private SFBibleActivity mBible;

    @Before
    public void setUp() throws Exception {
        // withSampleChurch repoints SFSharedUIMethods at this test's application before importing,
        // which is needed because every test gets a new application.
        mApplication = AppFlow.withSampleChurch();
        // The first test shows that position 5 opens on Genesis 1 in the KJV.
        mApplication.currentBiblePosition = 5;
        mBible = open();
    }

    private SFBibleActivity open() throws InterruptedException {
        SFBibleActivity bible = Robolectric.buildActivity(SFBibleActivity.class).setup().get();
        // The chapter is loaded only while the looper runs, so the screen is not ready until the
        // page holds a closing p tag.
        waitForPage(bible, "</p>");
        return bible;
    }

    private static String page(SFBibleActivity bible) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((SFBibleWebView) bible.findViewById(R.id.bible_webview))
                .getLastLoadDataWithBaseURL();
        // Before any load the shadow has no record, so the page reads as empty and waitForPage
        // keeps waiting.
        return page == null ? "" : page.data;
    }

    private static void waitForPage(SFBibleActivity bible, String text) throws InterruptedException {
        AppFlow.waitUntil("a chapter showing " + text, () -> page(bible).contains(text));
    }

    private String title() {
        return ((TextView) mBible.findViewById(R.id.navMenuTitle)).getText().toString();
    }

    private File chapter(String path) {
        // Chapters are cached by version, book and chapter under the bibles directory; for
        // example, kjv/GEN/1.html is the first chapter of Genesis.
        return new File(mApplication.getFilesDir() + "/appfiles/bibles/" + path);
    }

    @Test
    public void theFirstChapterShowsInTheChosenThemeFontAndSize() {
        String page = page(mBible);
        assertTrue(page.contains("In the beginning God created the heaven and the earth."));
        // The page links one stylesheet each for theme, font and size, so a settings change shows
        // up as different css file names.
        assertTrue(page.contains("css/theme1.css") && page.contains("css/font1.css") && page.contains("css/size_medium.css"));
        assertEquals("Genesis 1", title());
        assertEquals("KJV", ((TextView) mBible.findViewById(R.id.bible_version)).getText().toString());
        assertTrue(chapter("kjv/GEN/1.html").exists());
    }

    @Test
    public void arrowsAndSwipesMoveAcrossTheBookBoundary() throws Exception {
        for (int step = 0; step < 3; step++) {
            mBible.findViewById(R.id.right_arrow).performClick();
            // The looper clock is advanced after each tap, so delayed work from one tap runs
            // before the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Three steps from Genesis 1 land on Psalms 1, crossing the book boundary in the sample
        // data.
        waitForPage(mBible, "Blessed is the man");
        assertEquals("Psalms 1", title());

        // A new listener handles the fling even with null events. A positive x velocity steps back
        // one chapter, from Psalms 1 to Genesis 3.
        assertTrue(new SFGestureListener().onFling(null, null, 6000, 0));
        waitForPage(mBible, "serpent");
        assertEquals("Genesis 3", title());
    }

    @Test
    public void settingsAndThePositionPersistAcrossARestart() throws Exception {
        mBible.findViewById(R.id.right_arrow).performClick();
        waitForPage(mBible, "make man");
        // Opens settings, picks theme 4 and font 3, then presses done; the reopened screen must
        // show both styles and stay on Genesis 2.
        mBible.findViewById(R.id.settings_textView).performClick();
        mBible.findViewById(R.id.theme_image4).performClick();
        mBible.findViewById(R.id.font_textView3).performClick();
        mBible.findViewById(R.id.done).performClick();

        // A second activity built from scratch must restore the saved position and settings.
        SFBibleActivity again = open();

        String page = page(again);
        assertTrue(page.contains("make man") && page.contains("css/theme4.css") && page.contains("css/font3.css"));
        assertEquals("Genesis 2", ((TextView) again.findViewById(R.id.navMenuTitle)).getText().toString());
    }

    @Test
    public void anotherVersionCanBeRead() throws Exception {
        mBible.findViewById(R.id.bible_version).performClick();
        ListView versions = mBible.findViewById(R.id.bible_version_listView);
        assertEquals(2, versions.getCount());

        // Clicking position 1 with id 2 picks the second version, WEB; null is passed as the view.
        versions.performItemClick(null, 1, 2);

        waitForPage(mBible, "the heavens and the earth");
        assertEquals("WEB", ((TextView) mBible.findViewById(R.id.bible_version)).getText().toString());
    }

    @Test
    public void aWholeVersionDownloadsUnpacksAndCanBeDeleted() throws Exception {
        ListView versions = mBible.findViewById(R.id.bible_version_listView);
        // A long press on the second version downloads and unpacks it whole. The wait ends once
        // isDownloadingBible clears and a WEB chapter exists on disk.
        versions.getOnItemLongClickListener().onItemLongClick(versions, null, 1, 2);
        AppFlow.waitUntil("the version to unpack", () -> !mApplication.isDownloadingBible && chapter("web/JHN/2.html").exists());
        assertEquals("1", mApplication.getDb().query("SELECT is_downloaded FROM bible_versions WHERE abbreviation = 'web'")[0][0]);
        assertTrue(mApplication.bibleModels[1].mIsDownloaded);
        // After unpacking, the archive is deleted and only version directories remain in the
        // bibles directory.
        assertFalse(chapter("web.tar.bz2").exists());
        for (File entry : chapter("").listFiles()) {
            assertTrue(entry.getName(), entry.isDirectory());
        }

        // A second long press on the now-downloaded version asks to delete it. Pressing the
        // positive button removes its chapters and resets is_downloaded to 0.
        versions.getOnItemLongClickListener().onItemLongClick(versions, null, 1, 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(chapter("web/JHN/2.html").exists());
        assertEquals("0", mApplication.getDb().query("SELECT is_downloaded FROM bible_versions WHERE abbreviation = 'web'")[0][0]);
    }

    @Test
    public void aBrokenVersionArchiveLeavesTheChaptersAlreadyThere() throws Exception {
        // A truncated file replaces the kjv archive. isDownloadingBible is set as it would be
        // during a real download, because the wait relies on unzipBible clearing it.
        Files.write(chapter("kjv.tar.bz2").toPath(), "cut short".getBytes(StandardCharsets.UTF_8));
        mApplication.isDownloadingBible = true;

        SFBibleActivity.unzipBible();

        AppFlow.waitUntil("the unpacking to end", () -> !mApplication.isDownloadingBible);
        // The failed unpack must leave the already cached chapter in place.
        assertTrue(chapter("kjv/GEN/1.html").exists());
    }

    @Test
    public void chaptersPastTheirKeepTimeArePurgedAtTheNextLaunch() throws Exception {
        // Opening Genesis 1 also fetches Genesis 2, so its file appears without navigating to it.
        AppFlow.waitUntil("the next chapter's download", () -> chapter("kjv/GEN/2.html").exists());
        // Backdating the access time by CHAPTER_KEEP_SECONDS plus a minute puts only this chapter
        // past its keep time. Genesis 1 keeps its recent record and must survive.
        int longAgo = SFUtil.currentTimestamp() - SFAppData.CHAPTER_KEEP_SECONDS - 60;
        mApplication.getDb().noReturnQuery("UPDATE bible_access_history SET access_time = ? WHERE path = 'kjv/GEN/2.html'", longAgo);

        // Launching the entry activity runs the purge of chapters past their keep time.
        Robolectric.buildActivity(SFMainActivity.class).setup();

        AppFlow.waitUntil("the old chapter to go", () -> !chapter("kjv/GEN/2.html").exists());
        assertTrue(chapter("kjv/GEN/1.html").exists());
    }
}
