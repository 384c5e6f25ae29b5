/*
 * Checks the SFConfig values read from the config table and the stored sync time, the font colour
 * it picks for the navigation bar, and SFApplication's elapsed-time format.
 */
package com.selriro.thesharefaithapp.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFConfigTest {

    @Test
    public void readsTheChurchSettingsAndTheSyncTime() {
        SFApplication app = SFApplication.getInstance();
        // A fresh database has no saved sync time, which reads as 0.
        assertEquals(0, new SFConfig().mLastSync);
        app.getDb().noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('nav_color', '#F0F0F0'), ('app_title', 'Grace Chapel')");

        SFAppData.saveSyncTime(1700000000);
        SFConfig config = new SFConfig();

        assertEquals(1700000000, config.mLastSync);
        // The leading # of the stored colour is dropped.
        assertEquals("F0F0F0", config.mNavColor);
        assertEquals("Grace Chapel", config.mAppTitle);
        assertEquals(app.getFilesDir() + "/appfiles/custom/", config.mCustomAssetPath);
    }

    @Test
    public void navFontColourContrastsWithTheNavColour() {
        SFConfig config = new SFConfig();

        config.mNavColor = "F0F0F0";
        // A light navigation colour gets black text, and a dark one gets white.
        assertEquals("000000", config.customFontColorForNavColor());
        config.mNavColor = "203040";
        assertEquals("FFFFFF", config.customFontColorForNavColor());
    }

    @Test
    public void elapseStringsShowHoursOnlyFromAnHourOn() {
        SFApplication app = SFApplication.getInstance();

        // Under an hour the minutes are unpadded and the seconds take two digits, so 65 gives
        // 1:05. 3661 is one hour, one minute and one second.
        assertEquals("1:05", app.secondsToElapseString(65));
        assertEquals("1:01:01", app.secondsToElapseString(3661));
    }
}
