/*
 * Robolectric tests of the post list screen for the sample church, with one local content server
 * shared by the whole class. Each test sets the application's currentPostPosition before building
 * SFBlogBaseActivity, because the screen reads that field during setup. One test follows a tap
 * from the grid into the post detail screen and out again. Another calls onTrimMemory on a screen
 * that has already finished, and a third lists a different section's own items.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

@RunWith(RobolectricTestRunner.class)
public class SFBlogBaseActivityTest {

    /**
     * One server runs for the whole class, so every test reads the same served sample data.
     */
    @ClassRule
    public static final AppServe SERVER = new AppServe();

    @Before
    public void setUp() throws Exception {
        // Repeated before each test so each one starts from the sample church state rather than
        // from whatever the previous test left behind.
        AppFlow.withSampleChurch();
    }

    @Test
    public void postsShowNewestFirstAndATapOpensThePostsDetail() {
        // Position 0 selects the first posts section. The expected order, "Youth Camp Signup"
        // before "Welcome Sunday", is what shows the newest post comes first.
        SFApplication.getInstance().currentPostPosition = 0;
        SFBlogBaseActivity posts = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        GridView grid = posts.findViewById(R.id.slide_right);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, grid);
        assertEquals("Youth Camp Signup", ((TextView) first.findViewById(R.id.title_textView)).getText().toString());
        // A non-null drawable shows the row's thumbnail was bound, not only its title.
        assertNotNull(((ImageView) first.findViewById(R.id.imageView)).getDrawable());
        assertEquals("Welcome Sunday",
                ((TextView) adapter.getView(1, null, grid).findViewById(R.id.title_textView)).getText().toString());

        // Position 0 with id 0 goes through the grid's item click listener the same way a user tap
        // would.
        grid.performItemClick(first, 0, 0);

        // Robolectric does not launch the next activity itself, so the test builds the detail
        // screen from the captured intent; that intent must carry whatever identifies the tapped
        // post.
        Intent next = shadowOf(posts).getNextStartedActivity();
        assertEquals(SFBlogActivity.class.getName(), next.getComponent().getClassName());
        SFBlogActivity detail = Robolectric.buildActivity(SFBlogActivity.class, next).setup().get();
        assertEquals("Youth Camp Signup", ((TextView) detail.findViewById(R.id.title_textView)).getText().toString());
        WebView body = detail.findViewById(R.id.content_webView);
        // Robolectric renders no HTML, so the body is checked through the data last passed to
        // loadDataWithBaseURL.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Youth camp registration is open"));
        detail.findViewById(R.id.btnClose).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aMemoryTrimAfterTheScreenClosedAtOnceIsHarmless() {
        // A position of -2 makes the screen finish during setup, which the next assertion
        // confirms.
        SFApplication.getInstance().currentPostPosition = -2;
        SFBlogBaseActivity posts = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        assertTrue(posts.isFinishing());

        // There is no assertion here: the test passes if trimming memory on an already finishing
        // screen throws nothing.
        posts.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    @Test
    public void aNewsletterSectionShowsItsOwnItems() {
        // Position 2 selects the newsletter section, which has its own two items with "April
        // Newsletter" listed first.
        SFApplication.getInstance().currentPostPosition = 2;
        SFBlogBaseActivity newsletter = Robolectric.buildActivity(SFBlogBaseActivity.class).setup().get();
        GridView grid = newsletter.findViewById(R.id.slide_right);

        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("April Newsletter", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.title_textView)).getText().toString());
    }
}
