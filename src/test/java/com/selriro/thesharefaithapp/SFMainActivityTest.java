/*
 * Builds the app's entry activity and one content screen under Robolectric, then inspects the
 * intents they start without following them. With no church chosen, the launcher opens the church
 * chooser, finishes itself and has already created the notification channel. A bible screen opened
 * before any church data is imported sends the user back to SFMainActivity and logs its screen
 * view under the Tracker tag.
 */
package com.selriro.thesharefaithapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.selriro.thesharefaithapp.base.NotificationUtils;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.ui.SFBibleActivity;
import com.selriro.thesharefaithapp.ui.SFChurchChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SFMainActivityTest {

    @Test
    public void launcherWithNoChurchChosenOpensTheChooser() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName(RuntimeEnvironment.getApplication(), SFMainActivity.class.getName());

        // Only create runs here, so the redirect and the notification channel both come from
        // onCreate.
        SFMainActivity splash = Robolectric.buildActivity(SFMainActivity.class, launcher).create().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SFChurchChooserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        NotificationManager notifications = splash.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(NotificationUtils.CHANNEL_ID));
    }

    @Test
    public void aScreenWithoutItsDataIsLoggedAndSendsTheUserToSync() {
        // A bible position is set, but no church has been imported in this test.
        SFApplication.getInstance().currentBiblePosition = 5;

        SFBibleActivity bible = Robolectric.buildActivity(SFBibleActivity.class).setup().get();

        Intent next = shadowOf(bible).getNextStartedActivity();
        assertEquals(SFMainActivity.class.getName(), next.getComponent().getClassName());
        boolean logged = false;
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
            // Any Tracker message containing screen=bible counts, and the |= keeps the flag true
            // once set.
            logged |= hit.msg.contains("screen=bible");
        }
        assertTrue(logged);
    }
}
