/*
 * Robolectric tests of the side navigation menu on the sample church's posts screen. setUp opens
 * the first posts section and keeps its menu ListView. tap clicks a row and returns the intent
 * that the screen started. The tests cover opening and closing by button and by fling, the bar's
 * downloads and settings buttons, the screen behind each top-level section, and the link and
 * location entries.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFNavMenuTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    private SFApplication mApplication;
    /**
     * Rebuilt by setUp for each test. The link test replaces it with a fresh screen before its
     * second tap.
     */
    private SFBlogBaseActivity mPosts;
    private ListView mMenu;

    @Before
    public void setUp() throws Exception {
        mApplication = AppFlow.withSampleChurch();
        mApplication.currentPostPosition = 0;
        mPosts = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        mMenu = mPosts.findViewById(R.id.mainNavListView);
    }

    /**
     * Returns the next started intent, or null if the tap started none, in which case the caller
     * fails on getComponent.
     */
    private Intent tap(int row) {
        mMenu.performItemClick(null, row, 0);
        return shadowOf(mPosts).getNextStartedActivity();
    }

    @Test
    public void theMenuOpensAndClosesByButtonAndByFlingAndTheBarOpensDownloadsAndSettings() {
        mPosts.findViewById(R.id.openMenuImageButton).performClick();
        // The open flag is kept on the application rather than on the screen.
        assertTrue(mApplication.isNavOpen);
        mPosts.findViewById(R.id.openMenuImageButton).performClick();
        assertFalse(mApplication.isNavOpen);

        // A new listener changes the same application flag, so the menu state is shared rather
        // than held per listener.
        SFGestureListener gestures = new SFGestureListener();
        // A fling of 4500 to the right opens the menu and reports the event as consumed. A fling
        // of 3000 is not consumed, so the threshold lies above 3000, and -4500 closes the menu
        // again.
        assertTrue(gestures.onFling(null, null, 4500, 0));
        assertTrue(mApplication.isNavOpen);
        assertFalse(gestures.onFling(null, null, 3000, 0));
        assertTrue(gestures.onFling(null, null, -4500, 0));
        assertFalse(mApplication.isNavOpen);

        mPosts.findViewById(R.id.openListenImageButton).performClick();
        assertEquals(SFDownloadsActivity.class.getName(), shadowOf(mPosts).getNextStartedActivity().getComponent().getClassName());
        mPosts.findViewById(R.id.openSettingsButton).performClick();
        assertEquals(SFSettingsActivity.class.getName(), shadowOf(mPosts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuListsTheTopLevelSectionsInOrderAndEachOpensItsScreen() {
        // Both "News" and "Newsletter" open the posts screen; only the row position tells them
        // apart.
        String[] labels = { "News", "Sermons", "Newsletter", "Contact Us", "Inbox", "Bible", "Events", "Live", "More" };
        Class<?>[] screens = { SFBlogBaseActivity.class, SFPlaylistBaseActivity.class, SFBlogBaseActivity.class,
                SFContactActivity.class, SFInboxActivity.class, SFBibleActivity.class, SFCalendarActivity.class,
                SFVideoStreamActivity.class, SFMoreActivity.class };
        SFNavMenuAdapter adapter = (SFNavMenuAdapter) mMenu.getAdapter();
        // The 11 rows are the nine sections checked here plus the link and location entries at
        // rows 9 and 10.
        assertEquals(11, adapter.getCount());
        for (int row = 0; row < labels.length; row++) {
            assertEquals(labels[row], ((SFNavMenuModel) adapter.getItem(row)).mDisplayLabel);
            Intent next = tap(row);
            assertEquals(labels[row], screens[row].getName(), next.getComponent().getClassName());
            // Each tap records its row as currentSectionPosition.
            assertEquals(row, mApplication.currentSectionPosition);
        }
    }

    @Test
    public void aLinkEntryLeavesThroughTheMessageScreenAndALocationEntryOpensTheMap() {
        // Row 9 is a link entry, which leads through the message screen; only that screen's
        // continue button opens the link.
        Intent message = tap(9);
        assertEquals(SFMessageActivity.class.getName(), message.getComponent().getClassName());
        Activity leaving = Robolectric.buildActivity(SFMessageActivity.class, message).setup().get();
        leaving.findViewById(R.id.continue_button).performClick();
        Intent link = shadowOf(leaving).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://gracechapel.example", link.getDataString());

        // A fresh posts screen and menu are taken for the second tap.
        mPosts = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        mMenu = mPosts.findViewById(R.id.mainNavListView);
        // Row 10 is a location entry, which opens the map directly without a message screen.
        Intent map = tap(10);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=40+Oak+Ave,+Springfield+IL", map.getDataString());
    }
}
