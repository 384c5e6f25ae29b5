/*
 * Holds process-wide state in one Application instance that other code reaches through a static
 * getter. It creates the database, analytics tracker, media player, audio focus listener, nav menu
 * adapter and dialog on first use, and screens read and write many public fields on it directly.
 * onCreate must run first, because it sets the static instance and loads the saved app id into
 * SFConstants, which the tracker reads when it is first made. Preferences keep the church, the app
 * id and the font size. The focus listener and releaseMediaPlayer keep the audio flags in step,
 * setCurrentCalendar works out month bounds from event data, and handlePush hands its sync work to
 * a new thread.
 */
package com.selriro.thesharefaithapp.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.google.android.gms.analytics.Tracker;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.models.SFBibleModel;
import com.selriro.thesharefaithapp.models.SFBookModel;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;
import com.selriro.thesharefaithapp.models.SFVideoStreamModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The application: one instance holds the database, the screen that shows, the app-wide flags and
 * positions, the media player and the analytics tracker.
 */
public class SFApplication extends Application {

    /**
     * Set in onCreate; static helpers such as makeToast read it, so they need onCreate to have
     * run.
     */
    private static SFApplication sInstance;

    /**
     * Created on the first getDb call and then kept for the life of the process.
     */
    private AiDb mDb;
    /**
     * Screens set this through setCurrentActivity; showNotesFile, launchVideo and getSfDialog
     * start from or build on whichever activity is stored here.
     */
    private Activity mCurrentActivity;
    private Tracker mTracker;
    /**
     * Built against the activity that is current at the first call; releaseSfDialog drops it so
     * the next call builds one for the activity current then.
     */
    private Dialog mSfDialog;
    private SFNavMenuAdapter mSfNavMenuAdapter;
    private SFPostModel mSfCurrentPost;
    private MediaPlayer mMediaPlayer;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * Two separate slots, each with its own getter and setter; setting one leaves the other
     * unchanged.
     */
    private SFSermonModel mNowPlayingSermon, mSfCurrentSermon;
    private SFSermonSeriesModel mSfCurrentPlaylist;

    /**
     * Preference key for the font size; getFontSize falls back to "size_medium" when nothing is
     * stored under it.
     */
    private static final String PREF_FONT_SIZE = "font_size";

    /**
     * Must equal the authority the FileProvider is declared with, or getUriForFile in
     * showNotesFile throws IllegalArgumentException.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.selriro.thesharefaithapp.fileprovider";

    // Screen and section state
    public String currentViewTag = "";
    public String currentLink;
    /**
     * Plain int fields that screens set and read; nothing in this class checks their ranges.
     */
    public int currentSectionPosition, currentPostPosition, currentPlaylistPosition, currentConnectPosition,
            currentInboxPosition, currentMorePosition, currentBiblePosition, currentCalendarPosition,
            currentVideoStreamPosition, currentSettingsPosition;

    // App-wide flags
    public boolean isSyncing, isDoingFullSync, isAppRestarting, isHashTableEmpty, isInForground, isNavOpen,
            mHavePush;
    /**
     * Screens read and write these audio flags; the focus listener and releaseMediaPlayer also
     * change some of them.
     */
    public boolean isSermonPlaying, isSermonPaused, isBiblePlaying, isBibleAudioPaused, isListeningBible,
            isAudioPreped, isAudioLoading, haveAudioFocus, wasStoppedInBackground, stopUpdateTicker,
            isElapseTimerRunning, isMediaControlsFooterOpen, isSermonDetailsOpen;
    public int totalDuration;
    public int OpenDownloadSermon;

    // Bible state
    public SFBibleModel[] bibleModels;
    public SFBookModel[] bookModels;
    /**
     * bibleIndex indexes bibleModels and bookIndex indexes bookModels in the getters below.
     */
    public int bibleIndex, bookIndex, chapterIndex, audioChapterIndex;
    public boolean isBibleMenuOpen, isBookSelectOpen, isDownloadingBible, isAtBottomOfChapter;

    // Calendar state
    public int activeDayIndex, activeMonthIndex, activeYearIndex, currentDayIndex;
    /**
     * Set by setCurrentCalendar; months are 0-based, as in Calendar.MONTH.
     */
    public int minMonthIndex, minYearIndex, maxMonthIndex, maxYearIndex;

    public SFVideoStreamModel sfCurrentVideoStream;

    /**
     * Returns null until onCreate has run.
     */
    public static SFApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so code reached from here on can use getInstance.
        sInstance = this;
        // The saved app id goes into SFConstants before any tracker exists, because
        // getDefaultTracker reads it; the value is an empty string when none has been saved.
        SFConstants.UAID_KEY = getPrefs().getString(SFConstants.PREF_UAID, "");
        SFConfig config = new SFConfig();
        // mkdirs creates missing parent folders and returns false, without throwing, when the
        // folder already exists.
        new File(config.mCustomAssetPath).mkdirs();
        new File(config.mMediaAssetPath).mkdirs();
        // Database updates and bibles live under the app's private files folder, while the two
        // asset paths are used exactly as SFConfig gives them.
        new File(getFilesDir() + config.mDbUpdatesPath).mkdirs();
        new File(getFilesDir() + "/" + getString(R.string.sf_bibles_path)).mkdirs();
    }

    /**
     * synchronized so that two threads calling at once share one AiDb instead of each making its
     * own.
     */
    public synchronized AiDb getDb() {
        if (mDb == null) {
            mDb = new AiDb(this);
        }
        return mDb;
    }

    /** Settings that live outside the database, so that a sync or a reset leaves them. */
    public SharedPreferences getPrefs() {
        return getSharedPreferences(SFConstants.PREFS_NAME, MODE_PRIVATE);
    }

    /** The chosen church's id, or "0" when none has been chosen. */
    public String getSfCurrentChurch() {
        return getPrefs().getString(SFConstants.PREF_CHURCH, "0");
    }

    /** Keeps the chosen church and its app id outside the database, so a reset leaves them. */
    public void saveSfCurrentChurch(String churchId, String uaid) {
        // commit writes synchronously, so both values are on disk when this returns. Trackers made
        // later use the new key, but a tracker that already exists keeps the key it was made with.
        getPrefs().edit().putString(SFConstants.PREF_CHURCH, churchId).putString(SFConstants.PREF_UAID, uaid).commit();
        SFConstants.UAID_KEY = uaid;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /** Shows a toast from any thread. */
    public static void makeToast(final String message) {
        // Toasts must be shown on the main thread; posting to the main looper lets background
        // threads call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application as the context, so the toast does not depend on any
                // activity being open.
                Toast.makeText(sInstance, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Made once, with the value UAID_KEY has at the first call; later changes to that key do not
     * reach it.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker(SFConstants.UAID_KEY);
        }
        return mTracker;
    }

    public void logScreen(String screenName) {
        Tracker tracker = getDefaultTracker();
        tracker.setScreenName(screenName);
        // The hit is a plain map with a "type" entry; the screen name is set on the tracker
        // beforehand rather than put in the map.
        HashMap<String, String> hit = new HashMap<>();
        hit.put("type", "screenview");
        tracker.send(hit);
    }

    public void logEvent(String category, String action) {
        // Passes an empty label rather than null.
        logEvent(category, action, "");
    }

    public void logEvent(String category, String action, String label) {
        HashMap<String, String> hit = new HashMap<>();
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        getDefaultTracker().send(hit);
    }

    /** Logs a message longer than one log line in pieces. */
    public void longInfo(String tag, String message) {
        // Steps through the message 4000 characters at a time: a 9500-character message logs
        // 0–4000, 4000–8000 and 8000–9500, and an empty message logs nothing.
        for (int start = 0; start < message.length(); start += 4000) {
            Log.i(tag, message.substring(start, Math.min(message.length(), start + 4000)));
        }
    }

    /** Sends the user back to the splash screen, which syncs and then opens the first section. */
    public void forceSyncScreen() {
        // Clears the flag so the splash screen can start a new sync.
        isSyncing = false;
        Intent intent = new Intent(this, SFMainActivity.class);
        // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
        // closes any screens above an existing SFMainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public int getDP(int dp) {
        return (int) SFUtil.dp2px(dp);
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on. */
    public String secondsToElapseString(int seconds) {
        // Worked example: 3725 gives hours 1, minutes 2 and rest 5, so "1:02:05"; 125 gives
        // "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int rest = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format("%d:%02d", minutes, rest);
    }

    /** Deletes every file and folder inside dir, leaving dir itself. */
    public void deleteFilesFromDir(File dir) {
        // listFiles returns null when dir is not a readable directory, and in that case nothing is
        // deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A folder is emptied first because File.delete does not remove a directory that
                // still holds files.
                deleteFilesFromDir(file);
            }
            file.delete();
        }
    }

    /**
     * Splits on commas and keeps each part that is all digits after trimming: "3, x,12,-4" gives
     * [3, 12]. A run of digits too large for an int makes Integer.valueOf throw
     * NumberFormatException.
     */
    public Integer[] parseIncludedIn(String includedIn) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String part : AiSTr.denullifyString(includedIn).split(",")) {
            if (part.trim().matches("\\d+")) {
                ids.add(Integer.valueOf(part.trim()));
            }
        }
        return ids.toArray(new Integer[0]);
    }

    // Navigation shell
    public void didResume(SFConfig config) {
        // A restart is over once a section screen shows again.
        isAppRestarting = false;
        // Marks the app as in the foreground each time a screen resumes.
        isInForground = true;
    }

    public SFNavMenuAdapter getSfNavMenuAdapter() {
        // Built from the top-level menu on the first call; nullifyNavMenuAdapter makes the next
        // call build a new one.
        if (mSfNavMenuAdapter == null) {
            mSfNavMenuAdapter = new SFNavMenuAdapter(SFNavMenuModel.getTopLevel());
        }
        return mSfNavMenuAdapter;
    }

    public void nullifyNavMenuAdapter() {
        mSfNavMenuAdapter = null;
    }

    public Dialog getSfDialog() {
        if (mSfDialog == null) {
            mSfDialog = new Dialog(mCurrentActivity);
        }
        return mSfDialog;
    }

    public void releaseSfDialog() {
        mSfDialog = null;
    }

    public void setSfCurrentPost(SFPostModel post) {
        mSfCurrentPost = post;
    }

    public SFPostModel getSfCurrentPost() {
        return mSfCurrentPost;
    }

    public void clearCaches() {
        // Only the nav menu adapter is dropped here.
        nullifyNavMenuAdapter();
    }

    // Sermons and audio
    public MediaPlayer getSfMediaPlayer() {
        // A new player is created after releaseMediaPlayer has set the field to null.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        return mMediaPlayer;
    }

    public AudioManager getSfAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Kept as one instance so that every caller gets the same listener object.
     */
    public AudioManager.OnAudioFocusChangeListener getSfOnAudioFocusChangeListener() {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Regaining focus only sets the flag and does not restart playback. Focus
                    // changes other than gain, loss and transient loss, such as ducking, change
                    // nothing.
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        haveAudioFocus = true;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Another app plays now: pause, so the user can resume from the controls.
                        haveAudioFocus = false;
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            // Marks as paused whichever kind of audio was playing: if a sermon
                            // played, isSermonPaused becomes true and isBibleAudioPaused false,
                            // and the reverse for Bible audio.
                            isSermonPaused = isSermonPlaying;
                            isBibleAudioPaused = isBiblePlaying;
                        }
                    }
                }
            };
        }
        return mAudioFocusListener;
    }

    public void startMediaPlayer() {
        // Creates a player first if none exists.
        getSfMediaPlayer().start();
    }

    public void pauseMediaPlayer() {
        // Does nothing when there is no player or it is not playing, so callers need no checks
        // first.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // A released player cannot be used again, so the field is cleared for getSfMediaPlayer
            // to replace.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Nothing plays once the player is gone; the next start makes a new one.
        isSermonPlaying = false;
        // The Bible audio flags are left as they are here.
        isSermonPaused = false;
        isAudioPreped = false;
        isAudioLoading = false;
    }

    public SFSermonModel getNowPlayingSermon() {
        return mNowPlayingSermon;
    }

    public void setNowPlayingSermon(SFSermonModel sermon) {
        mNowPlayingSermon = sermon;
    }

    public SFSermonModel getSfCurrentSermon() {
        return mSfCurrentSermon;
    }

    public void setSfCurrentSermon(SFSermonModel sermon) {
        mSfCurrentSermon = sermon;
    }

    public SFSermonSeriesModel getSfCurrentPlaylist() {
        return mSfCurrentPlaylist;
    }

    public void setSfCurrentPlaylist(SFSermonSeriesModel playlist) {
        mSfCurrentPlaylist = playlist;
    }

    /**
     * Reads the duration metadata, in milliseconds, from the remote audio URL; setDataSource
     * fetches over the network and blocks the calling thread. A RuntimeException from the
     * retriever gives 0.
     */
    public int durationFromRemote(SFSermonModel sermon) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sermon.mAudioUrl, new HashMap<String, String>());
            return AiSTr.stringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Released in finally so the retriever is freed whether the read succeeded or
                // failed.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    public void showNotesFile(String path) {
        // A content URI from the FileProvider lets the viewing app read the private file;
        // FLAG_GRANT_READ_URI_PERMISSION gives it that access.
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getCurrentActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The message puts the uppercased extension between two strings, for example "PDF" for
            // "notes.pdf".
            makeToast(getString(R.string.no_viewer_preamble) + " "
                    + MimeTypeMap.getFileExtensionFromUrl(path).toUpperCase() + " " + getString(R.string.no_viewer_postamble));
        }
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // Lowercased because the extension lookup is case-sensitive; an unknown extension gives a
        // null type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public void launchVideo(String url) {
        try {
            getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            makeToast(getString(R.string.network_error) + e.getLocalizedMessage());
        }
    }

    // Contact
    public HashMap<String, String> getSFConnectContentMeta(int position) {
        // Asks the app data for these five fields of the section at this position.
        HashMap<String, String> meta = new SFAppData().getMetaData(position,
                new String[] { "email", "phone", "facebook", "twitter", "content" });
        if (meta == null) {
            // No section stands at this position.
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return meta;
    }

    public String getFontSize() {
        return getPrefs().getString(PREF_FONT_SIZE, "size_medium");
    }

    public void setFontSize(String size) {
        getPrefs().edit().putString(PREF_FONT_SIZE, size).commit();
    }

    // Bible
    public SFBibleModel getSfCurrentBible() {
        // The index is not checked, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return bibleModels[bibleIndex];
    }

    public SFBookModel getCurrentBook() {
        return bookModels[bookIndex];
    }

    public SFBookModel getBook(int index) {
        return bookModels[index];
    }

    public SFBookModel[] getBooks() {
        return bookModels;
    }

    // Calendar
    public void setCurrentCalendar() {
        // Today, and the first and last months (0-based) that hold events; no events keep both at today.
        Calendar today = Calendar.getInstance();
        currentDayIndex = today.get(Calendar.DAY_OF_MONTH);
        activeDayIndex = currentDayIndex;
        activeMonthIndex = today.get(Calendar.MONTH);
        activeYearIndex = today.get(Calendar.YEAR);
        // Counts months as year * 12 + month so one number can be compared: March 2024 is 2024 *
        // 12 + 2 = 24290.
        int first = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);
        int last = first;
        try {
            JSONObject events = new JSONObject(new SFAppData().getEventData()).getJSONObject("ordereditems");
            Iterator<String> days = events.keys();
            boolean any = false;
            while (days.hasNext()) {
                String day = days.next();
                // Each key is read as a date with the year in characters 0–3 and the month in 5–6,
                // so "2024-03-15" gives 2024 * 12 + 3 - 1 = 24290.
                int month = Integer.parseInt(day.substring(0, 4)) * 12 + Integer.parseInt(day.substring(5, 7)) - 1;
                // The first key sets both bounds and later keys widen them, so with events present
                // the range need not include today.
                first = any ? Math.min(first, month) : month;
                last = any ? Math.max(last, month) : month;
                any = true;
            }
        } catch (JSONException | RuntimeException e) {
            // No calendar, or none that reads: the current month is the only one.
        }
        // Splits each count back into year and month: 24290 gives year 2024 and month 2. If a key
        // fails to parse, the bounds found before it are kept.
        minYearIndex = first / 12;
        minMonthIndex = first % 12;
        maxYearIndex = last / 12;
        maxMonthIndex = last % 12;
    }

    // Settings and push
    public void setAppIcon(String icon) {
        // Each icon is a launcher alias of the splash screen: the chosen one is enabled, the others not.
        PackageManager packageManager = getPackageManager();
        String prefix = getPackageName() + ".SFIcon";
        // "default" maps to the alias suffix "Default"; any other value is appended as given, so
        // "Blue" gives the prefix plus "Blue".
        String chosen = prefix + (icon.equals("default") ? "Default" : icon);
        ArrayList<String> aliases = new ArrayList<>();
        try {
            // MATCH_DISABLED_COMPONENTS includes aliases that are switched off, which would
            // otherwise be missed.
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
                if (activity.name.startsWith(prefix)) {
                    aliases.add(activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // An unknown choice leaves every alias as it was.
        if (!aliases.contains(chosen)) {
            makeToast(getString(R.string.icon_unavailable));
            return;
        }
        for (String alias : aliases) {
            // DONT_KILL_APP keeps the process running while the launcher entry changes.
            packageManager.setComponentEnabledSetting(new ComponentName(this, alias), alias.equals(chosen)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public void handlePush(SFPushHandler push) {
        // Every opened push is logged with its channel as the label, even when it carries no
        // object.
        logEvent("push", "opened", Integer.toString(push.mChannel));
        // Only positive object ids start a sync.
        if (push.mObjectId > 0) {
            final int objectId = push.mObjectId;
            // processNotification runs on a new thread, not on the caller's; the id is copied into
            // a final local for the inner class.
            new Thread(new Runnable() {
                public void run() {
                    new SFBackgroundSync(SFApplication.this).processNotification(objectId);
                }
            }).start();
        }
    }
}
