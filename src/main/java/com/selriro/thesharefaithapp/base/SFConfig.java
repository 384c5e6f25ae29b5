/*
 * Builds the church's settings and asset folders for each new instance. Fields get defaults first,
 * then rows of config_lookup overlay them by key, and keys it does not know are skipped. Because
 * every construction queries the database, the downloaders that make a fresh SFConfig per call see
 * the latest stored values.
 */
package com.selriro.thesharefaithapp.base;

import android.content.res.Configuration;
import android.graphics.Color;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;

/**
 * The church's settings, read from config_lookup each time an SFConfig is made, and the folders
 * the app keeps its files in.
 */
public class SFConfig {

    public static final String KEY_APP_TITLE = "app_title";
    public static final String KEY_NAV_COLOR = "nav_color";
    public static final String KEY_THEME = "theme";
    public static final String KEY_LAST_SYNC = "last_sync";
    public static final String KEY_DEMO_IDS_REARRANGED = "demo_ids_rearranged";

    /** The nav colour until the church's own arrives with the first sync. */
    public static final String DEFAULT_NAV_COLOR = "336699";

    public String mAppTitle;
    public String mNavColor;
    public String mTheme;
    public int mLastSync;
    public boolean demoIdsRearranged;

    /**
     * Both asset paths end in "/", so callers append a bare file name.
     */
    public String mCustomAssetPath;
    public String mMediaAssetPath;
    /** Relative to filesDir. */
    public String mDbUpdatesPath = "/appfiles/dbupdates/";

    public SFConfig() {
        SFApplication app = SFApplication.getInstance();
        mCustomAssetPath = app.getFilesDir() + "/appfiles/custom/";
        mMediaAssetPath = app.getFilesDir() + "/appfiles/media/";

        mAppTitle = app.getString(R.string.app_name);
        mNavColor = DEFAULT_NAV_COLOR;
        mTheme = "";
        mLastSync = 0;
        demoIdsRearranged = false;

        AiDb db = app.getDb();
        String[][] rows = db.query("SELECT lookup_key, lookup_value FROM config_lookup");
        for (String[] row : rows) {
            String key = AiSTr.denullifyString(row[0]);
            String value = AiSTr.denullifyString(row[1]);
            // An empty title or nav colour keeps its default, while theme accepts an empty value;
            // when a key appears twice, the later row wins.
            if (key.equals(KEY_APP_TITLE) && value.length() > 0) {
                mAppTitle = value;
            } else if (key.equals(KEY_NAV_COLOR) && value.length() > 0) {
                // Stored as "#336699" or "336699" alike; customFontColorForNavColor puts the "#"
                // back.
                mNavColor = value.replace("#", "");
            } else if (key.equals(KEY_THEME)) {
                mTheme = value;
            } else if (key.equals(KEY_LAST_SYNC)) {
                mLastSync = AiSTr.stringToInt(value);
            } else if (key.equals(KEY_DEMO_IDS_REARRANGED)) {
                demoIdsRearranged = AiSTr.stringToInt(value) == 1;
            }
        }
    }

    /** White text on a dark nav colour, black on a light one, as six hex digits. */
    public String customFontColorForNavColor() {
        // Color.parseColor throws IllegalArgumentException when mNavColor is not a valid colour.
        int color = Color.parseColor("#" + mNavColor);
        // For 336699, 0.299*51 + 0.587*102 + 0.114*153 = 92.565, which is not above 160, so the
        // result is "FFFFFF".
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 160 ? "000000" : "FFFFFF";
    }

    public static boolean isTablet() {
        Configuration configuration = SFApplication.getInstance().getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so a device is classed the same way
        // in portrait and landscape.
        return configuration.smallestScreenWidthDp >= 600;
    }
}
