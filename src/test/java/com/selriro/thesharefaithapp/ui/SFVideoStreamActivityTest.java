/*
 * Robolectric tests for the video stream screen, which shows the feed selected by the
 * application's current video stream position. The helper sets that position, builds the screen
 * and waits until the grid's adapter holds the expected number of items, since the feed arrives
 * from the class's test server after setup. The tests cover a YouTube feed's badges and player, a
 * failed load with the server stopped, an item that opens its own address, and a source that opens
 * an outside address at once.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SFVideoStreamActivityTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    private SFApplication mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = AppFlow.withSampleChurch();
    }

    /**
     * Position and count pair up with the sample data: position 7 gives three items and position
     * 13 gives two. The wait needs exactly that count, not at least that many.
     */
    private SFVideoStreamActivity open(int position, int items) throws InterruptedException {
        mApplication.currentVideoStreamPosition = position;
        SFVideoStreamActivity stream = Robolectric.buildActivity(SFVideoStreamActivity.class).setup().get();
        GridView grid = stream.findViewById(R.id.slide_right);
        AppFlow.waitUntil("the feed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == items);
        return stream;
    }

    @Test
    public void aYouTubeFeedShowsItsBadgesAndPlaysItsItemsButNotUpcomingOnes() throws Exception {
        SFVideoStreamActivity stream = open(7, 3);
        GridView grid = stream.findViewById(R.id.slide_right);
        // Once the feed is in, the loading spinner must be hidden.
        assertEquals(View.GONE, stream.findViewById(R.id.sf_loading_spinner).getVisibility());
        // The three items cover the status badge cases: a live item, an upcoming one, and one with
        // no status whose badge is hidden.
        View live = grid.getAdapter().getView(0, null, grid);
        assertEquals("LIVE", ((TextView) live.findViewById(R.id.sf_textview_status)).getText().toString());
        assertEquals("UPCOMING", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.sf_textview_status))
                .getText().toString());
        assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.sf_textview_status).getVisibility());
        ImageView image = live.findViewById(R.id.imageView);
        // Images load separately from the feed, so the first item's picture is awaited on its own.
        AppFlow.waitUntil("the item's image", () -> image.getDrawable() != null);

        // Tapping the upcoming item must start nothing, so the shadow has no started activity to
        // return.
        grid.performItemClick(null, 1, 1);
        assertNull(shadowOf(stream).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        Intent player = shadowOf(stream).getNextStartedActivity();
        assertEquals(SFVideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        ActivityController<SFVideoPlayerActivity> video = Robolectric.buildActivity(SFVideoPlayerActivity.class, player).setup();
        ShadowWebView page = shadowOf((WebView) video.get().findViewById(R.id.sf_video_webView));
        // The player builds its page as HTML data whose embed address carries the tapped item's
        // video id.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("https://www.youtube.com/embed/ytlive00001"));
        // Pausing and resuming the player activity must pass the resume on to its web view.
        video.pause().resume();
        assertTrue(page.wasOnResumeCalled());
    }

    @Test
    public void withTheServerDownTheFeedSaysSoAndStopsLoading() throws Exception {
        // after() and before() are the rule's own hooks, called here to take the server down for
        // this test only; the finally block brings it back for the rest of the class.
        SERVER.after();
        try {
            mApplication.currentVideoStreamPosition = 7;
            SFVideoStreamActivity stream = Robolectric.buildActivity(SFVideoStreamActivity.class).setup().get();
            View spinner = stream.findViewById(R.id.sf_loading_spinner);
            // The spinner is expected to go even on failure, with a toast that begins with Network
            // error; the toast's text doubles as the assertion's failure message.
            AppFlow.waitUntil("the spinner to go", () -> spinner.getVisibility() == View.GONE);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Network error"));
        } finally {
            SERVER.before();
        }
    }

    @Test
    public void aBoxCastItemOpensItsAddress() throws Exception {
        // Feed 13 has two items, and its first is expected to open its own address in a view
        // intent rather than in the app's player.
        SFVideoStreamActivity stream = open(13, 2);

        ((GridView) stream.findViewById(R.id.slide_right)).performItemClick(null, 0, 0);

        Intent watch = shadowOf(stream).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://boxcast.example/watch/bc1", watch.getDataString());
    }

    @Test
    public void anOtherSourceOpensItsAddressAndCloses() {
        // Source 14 needs no feed: setup alone starts the view intent and finishes the screen, so
        // there is nothing to wait for.
        mApplication.currentVideoStreamPosition = 14;
        SFVideoStreamActivity stream = Robolectric.buildActivity(SFVideoStreamActivity.class).setup().get();

        assertEquals("https://video.example/gracechapel", shadowOf(stream).getNextStartedActivity().getDataString());
        assertTrue(stream.isFinishing());
    }
}
