/*
 * Robolectric tests of three sample-church screens: contact, inbox and the "more" list. Each test
 * sets the matching position field on the application before building its activity, because the
 * screen reads that field at creation. The contact test checks the link buttons, the dimming of
 * empty ones, and a text size that is kept across screens. The inbox test opens each kind of
 * message, including one whose post has been removed, and the more test opens each child entry.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SFContactInboxMoreTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * Kept from setUp so tests can set section positions and read the current post or playlist.
     */
    private SFApplication mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = AppFlow.withSampleChurch();
    }

    private static String page(WebView webView) {
        // Robolectric keeps the HTML last passed to loadDataWithBaseURL, which lets the tests read
        // both the page content and its font size.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void contactShowsThePageDimsEmptyButtonsAndKeepsTheChosenSize() {
        // Position 3 selects the contact section.
        mApplication.currentConnectPosition = 3;
        SFContactActivity contact = Robolectric.buildActivity(SFContactActivity.class).setup().get();
        WebView page = contact.findViewById(R.id.connect_webView);
        assertTrue(page(page).contains("We meet every Sunday at 10am."));
        // An alpha of 0.3 marks a button with no value behind it, while buttons with a value, such
        // as phone, stay fully opaque.
        assertEquals(0.3f, contact.findViewById(R.id.sfTwitterImageView).getAlpha(), 0.001);
        assertEquals(1f, contact.findViewById(R.id.sfPhoneImageView).getAlpha(), 0.001);

        contact.findViewById(R.id.sfFacebookImageView).performClick();
        assertEquals("https://facebook.example/gracechapel", shadowOf(contact).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.sfEmailImageView).performClick();
        // The email tap starts a wrapping intent whose EXTRA_INTENT holds the SENDTO intent with a
        // mailto URI.
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:office@gracechapel.example", email.getDataString());
        contact.findViewById(R.id.sfPhoneImageView).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        // The phone button opens the dialer with a tel URI instead of placing a call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        // The long press is triggered through the listener kept by the shadow, because Robolectric
        // does not time presses; it reveals the size picker.
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.size_container).getVisibility());
        contact.findViewById(R.id.size_large).performClick();
        // The large size renders the page with a 21px font.
        assertTrue(page(page).contains("font-size:21px"));
        // A newly built contact screen underlines the third size and renders at 21px, so the
        // choice persists beyond a single activity.
        SFContactActivity again = Robolectric.buildActivity(SFContactActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.size_underline3).getVisibility());
        assertTrue(page(again.findViewById(R.id.connect_webView)).contains("font-size:21px"));
    }

    @Test
    public void inboxListsNewestFirstAndOpensEachKindOfMessage() {
        // Position 4 selects the inbox section, which holds four messages listed newest first.
        mApplication.currentInboxPosition = 4;
        SFInboxActivity inbox = Robolectric.buildActivity(SFInboxActivity.class).setup().get();
        GridView grid = inbox.findViewById(R.id.slide_right);
        assertEquals(4, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Listen: Living Water", ((TextView) first.findViewById(R.id.title_textView)).getText().toString());
        // Each row shows the message title and its summary text.
        assertEquals("John 4 at the well.", ((TextView) first.findViewById(R.id.content_textView)).getText().toString());

        // Row 0 is an audio message: it makes "Book of John" the current playlist and opens the
        // playlist screen.
        grid.performItemClick(null, 0, 0);
        assertEquals(SFPlaylistActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Book of John", mApplication.getSfCurrentPlaylist().mTitle);

        // Row 1 points at a post, which is set as the current post before the post screen opens.
        grid.performItemClick(null, 1, 0);
        assertEquals(SFBlogActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Welcome Sunday", mApplication.getSfCurrentPost().mTitle);

        // Row 2 asks first in a dialog. Idling the main looper lets the positive button's handler
        // run before the started intent is read.
        grid.performItemClick(null, 2, 0);
        AlertDialog simple = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        simple.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://give.example/gracechapel", shadowOf(inbox).getNextStartedActivity().getDataString());

        // Removing post 3001 leaves row 1 pointing at missing content, so the tap shows the
        // no-content alert instead of opening a screen.
        SFPostModel.objectFromExternalId(3001).remove();
        grid.performItemClick(null, 1, 0);
        assertEquals(mApplication.getString(R.string.alert_no_content),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void moreShowsItsChildrenAndOpensEach() {
        // Position 8 selects the more section, which has four children.
        mApplication.currentMorePosition = 8;
        SFMoreActivity more = Robolectric.buildActivity(SFMoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.slide_right);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Find Us", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title_textView))
                .getText().toString());

        grid.performItemClick(null, 0, 0);
        // A location child opens a map URI with spaces in the address written as plus signs.
        assertEquals("http://maps.google.com/maps?q=12+Main+St,+Springfield+IL",
                shadowOf(more).getNextStartedActivity().getDataString());
        grid.performItemClick(null, 1, 0);
        assertEquals("https://give.example/gracechapel", shadowOf(more).getNextStartedActivity().getDataString());
        grid.performItemClick(null, 2, 0);
        // A live-stream child opens the video stream screen and copies the current section
        // position into currentVideoStreamPosition.
        assertEquals(SFVideoStreamActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertEquals(mApplication.currentVideoStreamPosition, mApplication.currentSectionPosition);
    }
}
