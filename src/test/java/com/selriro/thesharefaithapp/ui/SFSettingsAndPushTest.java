/*
 * Robolectric tests for the settings screen and for an app opened from a push notification, each
 * starting from the sample church with the class's test server running. The settings test
 * registers a browser first, then checks each button through the package manager's component
 * states or the intents it records. The push test rewrites the server's church data before the
 * main activity starts, so the message and post it adds are what the app downloads. It then
 * follows the main activity's forward to the inbox.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFPushHandler;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SFSettingsAndPushTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    private SFApplication mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = AppFlow.withSampleChurch();
    }

    /**
     * Reads the enabled state that the package manager records for one of the app's components,
     * named by the part after the package; the icon buttons switch the launcher icon by toggling
     * these components.
     */
    private int state(String alias) {
        return mApplication.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mApplication, "com.selriro.thesharefaithapp." + alias));
    }

    @Test
    public void settingsButtonsDoWhatTheySay() {
        // A browser to open the privacy policy with.
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
        // An implicit view intent reaches only activities whose filter also has the default
        // category, so the browser's filter needs the action, that category and the https scheme
        // for the privacy link to resolve to it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.browser", "Browser"), web);
        SFSettingsActivity settings = Robolectric.buildActivity(SFSettingsActivity.class).setup().get();

        // Choosing the church's icon must enable its component and disable the default one, and
        // the default button must do the reverse, so exactly one of the two is enabled after each
        // click.
        settings.findViewById(R.id.ibtnMyMinistryIcon).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SFIcon101"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SFIconDefault"));
        settings.findViewById(R.id.ibtnDefaultIcon).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SFIcon101"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SFIconDefault"));

        settings.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(settings.PRIVACY_POLICY_URL, shadowOf(settings).getNextStartedActivity().getDataString());
        // Changing church is expected to start the chooser activity, and closing is expected to
        // finish the settings screen.
        settings.findViewById(R.id.btnChangeMyChurch).performClick();
        assertEquals(SFChurchChooserActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.btnClose).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aPushOpensTheInboxWithTheNewMessageAndFetchesTheObjectItNames() throws Exception {
        // The served data is read from a file under the server's data folder, so editing it before
        // the app starts changes what the app downloads.
        Path church = SERVER.data().resolve("gc01a7f3e9/church.json");
        // Each replace inserts a new entry at the head of its array. It relies on the file
        // containing that exact text, with one space after the colon; if the text is absent,
        // nothing changes and the later checks fail. The message's externalid, 3005, names the
        // post added in the second replace.
        String data = new String(Files.readAllBytes(church), StandardCharsets.UTF_8)
                .replace("\"inbox\": [", "\"inbox\": [\n    {\"id\": 7005, \"content\": \"Read: Harvest Supper\", "
                        + "\"objecttype\": \"post\", \"payload\": \"\", \"postdate\": 1765950000, \"image\": \"\", \"externalid\": \"3005\"},")
                .replace("\"posts\": [", "\"posts\": [\n    {\"id\": 3005, \"title\": \"Harvest Supper\", \"content\": "
                        + "\"<p>Bring a friend.</p>\", \"date\": 1765950000, \"includedIn\": \"1001\", \"cats\": \"events\", \"wpId\": 505, \"image\": \"\"},");
        Files.write(church, data.getBytes(StandardCharsets.UTF_8));
        // The extras imitate the intent a push opens: channel 1 with object id 3005, the post
        // added above.
        Intent opened = new Intent(mApplication, SFMainActivity.class);
        opened.putExtra(SFPushHandler.EXTRA_CHANNEL, 1);
        opened.putExtra(SFPushHandler.EXTRA_OBJECT_ID, 3005);

        Robolectric.buildActivity(SFMainActivity.class, opened).setup();

        // The main activity is expected to forward straight to the inbox.
        Intent inbox = AppFlow.nextStartedActivity();
        assertEquals(SFInboxActivity.class.getName(), inbox.getComponent().getClassName());
        // The named post is fetched after the forward, so the test waits until a lookup by
        // external id 3005 gives a positive id, meaning the post is stored.
        AppFlow.waitUntil("the named post", () -> SFPostModel.objectFromExternalId(3005).mId > 0);
        SFInboxActivity messages = Robolectric.buildActivity(SFInboxActivity.class, inbox).setup().get();
        GridView grid = messages.findViewById(R.id.slide_right);
        // The new message is expected first in the grid, matching its place at the head of the
        // inbox array.
        assertEquals("Read: Harvest Supper", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.title_textView)).getText().toString());
    }
}
