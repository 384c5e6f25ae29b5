/*
 * Robolectric tests that drive the sermons section of the app against the test server held by the
 * class rule. Each test starts from the sample church, opens a series from the section's grid, and
 * then works through a sermon's details, its playback, the elapsed-time label or the downloads
 * screen by real clicks. Setup tells Robolectric's media player about the audio before any player
 * exists, so durations and positions are defined. The two helpers must run in order, openSeries
 * before openDetails, because openDetails reads the list that openSeries stores. Asynchronous work
 * is awaited through AppFlow.waitUntil on flags of the shared application object.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SFSermonsTest {

    /**
     * A class rule, so one instance wraps all tests of the class rather than each test separately.
     */
    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * The audio the app is expected to stream for the sermon at row 1 of the first series; the
     * duration below is registered for exactly this string, so it must match the source the app
     * gives the player.
     */
    private static final String AUDIO = "http://127.0.0.1:8765/media/gc01a7f3e9/sermon1.wav";

    private SFApplication mApplication;
    private SFPlaylistActivity mSeries;
    private ListView mSermons;

    @Before
    public void setUp() throws Exception {
        // The field is kept because the application's flags are how these tests observe playback
        // and the details screen.
        mApplication = AppFlow.withSampleChurch();
        // Robolectric's player plays what it is told about: a one-minute track, ready at once.
        ShadowMediaPlayer.MediaInfo oneMinute = new ShadowMediaPlayer.MediaInfo(60000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), oneMinute);
        // The same one-minute info is registered for the downloaded copy's path, so a sermon
        // played from the file after download also reports 60000 ms; the downloads test relies on
        // this for its seek bar maximum of 60.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new SFConfig().mMediaAssetPath + "sermon1.wav"), oneMinute);
        // A player that has no media yet reports a zero duration, as a device's does.
        DataSource nothing = DataSource.toDataSource("nothing");
        ShadowMediaPlayer.addMediaInfo(nothing, new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(nothing));
        // Every test therefore begins on the first series' sermon list, with mSeries and mSermons
        // set.
        openSeries(0);
    }

    /** Opens a series of the sermons section from its grid. */
    private void openSeries(int position) {
        // Position 1 selects the section the grid shows; the assertions below expect two series,
        // the first titled Psalms of Hope, so a change to the sample data breaks every test in the
        // class.
        mApplication.currentPlaylistPosition = 1;
        SFPlaylistBaseActivity grid = Robolectric.buildActivity(SFPlaylistBaseActivity.class).setup().get();
        GridView series = grid.findViewById(R.id.slide_right);
        assertEquals(2, series.getAdapter().getCount());
        assertEquals("Psalms of Hope", ((TextView) series.getAdapter().getView(0, null, series)
                .findViewById(R.id.title_textView)).getText().toString());
        // A click with no view is enough for the grid's listener; the started intent is read back
        // from the grid's shadow and builds the series activity, so that activity sees exactly
        // what the grid sent.
        series.performItemClick(null, position, 0);
        Intent next = shadowOf(grid).getNextStartedActivity();
        mSeries = Robolectric.buildActivity(SFPlaylistActivity.class, next).setup().get();
        mSermons = mSeries.findViewById(R.id.sermons_ListView);
    }

    /** Taps a sermon of the series and waits for its details to open; returns its row. */
    private View openDetails(int position) throws InterruptedException {
        // The row is made fresh from the adapter rather than taken from the list on screen; it is
        // returned so that callers can tap views on it, such as the date badge, after the details
        // open.
        View row = mSermons.getAdapter().getView(position, null, mSermons);
        mSermons.performItemClick(row, position, 0);
        // The details are not open yet when the click returns, so the helper waits on the
        // application's flag instead of asserting at once.
        AppFlow.waitUntil("the sermon's details", () -> mApplication.isSermonDetailsOpen);
        return row;
    }

    @Test
    public void aSeriesListsItsSermonsAndTheDetailsOfferTheirButtons() throws Exception {
        // The first series holds two sermons, and row 1 is the one the later tests open.
        assertEquals(2, mSermons.getAdapter().getCount());
        assertEquals("A Song of Ascents", ((TextView) mSermons.getAdapter().getView(0, null, mSermons)
                .findViewById(R.id.sermonTitleTextView)).getText().toString());

        openDetails(1);

        // The details page is loaded as HTML data into the web view, and its text must contain the
        // passage Psalm 23.
        assertTrue(shadowOf((android.webkit.WebView) mSeries.findViewById(R.id.content_webView))
                .getLastLoadDataWithBaseURL().data.contains("Psalm 23."));
        View download = mSeries.findViewById(R.id.download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        mSeries.findViewById(R.id.watch_button).performClick();
        Intent watch = shadowOf(mSeries).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaaa3", watch.getDataString());

        // Notes are expected to open as a content Uri under the app's file provider authority;
        // because the FileProvider stub puts the file's absolute path into the Uri, the Uri's path
        // can be checked as a file on disk.
        mSeries.findViewById(R.id.notes_button).performClick();
        Intent notes = AppFlow.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notes.getAction());
        assertEquals("content", notes.getData().getScheme());
        assertEquals(SFApplication.FILE_PROVIDER_AUTHORITY, notes.getData().getAuthority());
        assertTrue(new File(notes.getData().getPath()).exists());
    }

    @Test
    public void theDateBadgeAndTheFooterPlayPauseAndStopAndThePositionIsResumed() throws Exception {
        View row = openDetails(1);
        View badge = row.findViewById(R.id.sermonPlayDate);

        // The date badge on the list row starts playback, which begins only after the click
        // returns, hence the wait.
        badge.performClick();
        AppFlow.waitUntil("the sermon to play", () -> mApplication.isSermonPlaying);
        assertTrue(mApplication.getSfMediaPlayer().isPlaying());
        // Five seconds of simulated time on the main looper let the app save progress. A model
        // loaded fresh from the sermon's id is then expected to read 4, so progress is stored in
        // whole seconds while the sermon plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, new SFSermonModel(mApplication.getNowPlayingSermon().mId).mCurrentAudioProgress);

        // The footer's play button pauses playback. The badge, tapped next, resumes it, and a
        // further tap on the badge stops it outright.
        mSeries.findViewById(R.id.playcontrol_play_button).performClick();
        assertTrue(mApplication.isSermonPaused);
        assertFalse(mApplication.getSfMediaPlayer().isPlaying());
        badge.performClick();
        assertFalse(mApplication.isSermonPaused);
        assertTrue(mApplication.getSfMediaPlayer().isPlaying());
        badge.performClick();
        assertFalse(mApplication.isSermonPlaying);

        // Starting again must seek to the stored progress: the 4 seconds saved above mean a
        // position of at least 4000 ms.
        badge.performClick();
        AppFlow.waitUntil("the sermon to play again", () -> mApplication.isSermonPlaying);
        assertTrue(mApplication.getSfMediaPlayer().getCurrentPosition() >= 4000);
    }

    @Test
    public void theElapsedTimeRunsOnOneLoopHoweverManyScreensOpenWhileItPlays() throws Exception {
        // Playback starts before the extra screens are made, so each of them is built while a
        // sermon is playing.
        openDetails(1).findViewById(R.id.sermonPlayDate).performClick();
        AppFlow.waitUntil("the sermon to play", () -> mApplication.isSermonPlaying);
        SFPlaylistBaseActivity grid = null;
        // Three grid screens are built in turn and only the last is kept; each may set up its own
        // elapsed-time updates, which the count below would expose.
        for (int screen = 0; screen < 3; screen++) {
            grid = Robolectric.buildActivity(SFPlaylistBaseActivity.class).setup().get();
        }
        int[] ticks = new int[1];
        ((TextView) grid.findViewById(R.id.elapse_textView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ticks[0]++;
            }
        });

        // Five seconds at one tick per half second give 10 ticks. The assertion allows 9 to 11 for
        // where the first tick falls, while a second loop driving the same label would roughly
        // double the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A tick each half second.
        assertTrue(Integer.toString(ticks[0]), ticks[0] >= 9 && ticks[0] <= 11);
    }

    @Test
    public void aDownloadedSermonIsListedInDownloadsAndALongPressDeletesIt() throws Exception {
        openDetails(1);
        // The test waits on the count of downloaded sermons rather than on the button, since the
        // copy finishes only after the click returns.
        mSeries.findViewById(R.id.download_button).performClick();
        // The downloaded audio is expected in the media asset folder, under the same file name as
        // on the server.
        File audio = new File(new SFConfig().mMediaAssetPath + "sermon1.wav");
        AppFlow.waitUntil("the audio download", () -> SFSermonModel.getDownloadedSermons(true).length == 1);
        assertTrue(audio.exists());

        SFDownloadsActivity downloads = Robolectric.buildActivity(SFDownloadsActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals("The Lord Is My Shepherd",
                ((TextView) entry.findViewById(R.id.downloadedItemTextView)).getText().toString());

        // A long press asks for confirmation; the latest dialog shown is taken to be that prompt,
        // and its positive button confirms the delete.
        entry.performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the confirmation posted before the checks. The same
        // adapter must then show zero rows, so the list updates in place without rebuilding the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, SFSermonModel.getDownloadedSermons(true).length);
        assertFalse(audio.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void afterOneSermonsDownloadTheNextSermonsDownloadWorksToo() throws Exception {
        // Reopens the grid and picks the second series, replacing the series and list that setUp
        // opened.
        openSeries(1);
        openDetails(0);
        mSeries.findViewById(R.id.download_button).performClick();
        AppFlow.waitUntil("the first download", () -> SFSermonModel.getDownloadedSermons(true).length == 1);
        // The test goes back from the details, so the next row is opened from the list as a user
        // would open it.
        mSeries.onBackPressed();

        openDetails(1);
        View download = mSeries.findViewById(R.id.download_button);
        // The second sermon's button must be enabled, not left disabled by the first download.
        assertTrue(download.isEnabled());
        download.performClick();
        AppFlow.waitUntil("the second download", () -> SFSermonModel.getDownloadedSermons(true).length == 2);
        assertTrue(new File(new SFConfig().mMediaAssetPath + "sermon2.wav").exists());
        SFDownloadsActivity downloads = Robolectric.buildActivity(SFDownloadsActivity.class).setup().get();
        assertEquals(2, ((ListView) downloads.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void downloadsListenPlaysTheSelectedSermonAndItsButtonStopsIt() throws Exception {
        openDetails(1);
        mSeries.findViewById(R.id.download_button).performClick();
        AppFlow.waitUntil("the audio download", () -> SFSermonModel.getDownloadedSermons(true).length == 1);
        SFDownloadsActivity downloads = Robolectric.buildActivity(SFDownloadsActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        View entry = list.getAdapter().getView(0, null, list);

        // The listen button on a downloaded entry plays the sermon from the downloads screen
        // itself.
        entry.findViewById(R.id.downloadsListenButton).performClick();

        AppFlow.waitUntil("the downloaded sermon to play", () -> mApplication.isSermonPlaying);
        // The seek bar's maximum is the duration in seconds: the one-minute info registered in
        // setUp gives 60000 ms, so the maximum is 60.
        assertEquals(60, ((android.widget.SeekBar) downloads.findViewById(R.id.seekBar)).getMax());
        assertEquals("The Lord Is My Shepherd", ((TextView) downloads.findViewById(R.id.title_textView)).getText().toString());
        // Tapping the play image while the sermon plays stops playback.
        downloads.findViewById(R.id.sermonPlayImageView).performClick();
        assertFalse(mApplication.isSermonPlaying);
    }
}
