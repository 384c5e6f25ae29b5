package com.selriro.thesharefaithapp.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cyreza.base.AiDb;
import com.google.android.gms.analytics.Tracker;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.models.SFBibleModel;
import com.selriro.thesharefaithapp.models.SFBookModel;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;
import com.selriro.thesharefaithapp.models.SFVideoStreamModel;

import java.io.File;
import java.util.HashMap;

/**
 * The application: one instance holds the database, the screen that shows, the app-wide flags and
 * positions, the media player and the analytics tracker.
 */
public class SFApplication extends Application {

    private static SFApplication sInstance;

    private AiDb mDb;
    private Activity mCurrentActivity;
    private Tracker mTracker;
    private Dialog mSfDialog;
    private SFNavMenuAdapter mSfNavMenuAdapter;
    private SFPostModel mSfCurrentPost;

    // Screen and section state
    public String currentViewTag = "";
    public String currentLink;
    public int currentSectionPosition, currentPostPosition, currentPlaylistPosition, currentConnectPosition,
            currentInboxPosition, currentMorePosition, currentBiblePosition, currentCalendarPosition,
            currentVideoStreamPosition, currentSettingsPosition;

    // App-wide flags
    public boolean isSyncing, isDoingFullSync, isAppRestarting, isHashTableEmpty, isInForground, isNavOpen,
            mHavePush;
    public boolean isSermonPlaying, isSermonPaused, isBiblePlaying, isBibleAudioPaused, isListeningBible,
            isAudioPreped, isAudioLoading, haveAudioFocus, wasStoppedInBackground, stopUpdateTicker,
            isElapseTimerRunning, isMediaControlsFooterOpen, isSermonDetailsOpen;
    public int totalDuration;
    public int OpenDownloadSermon;

    // Bible state
    public SFBibleModel[] bibleModels;
    public SFBookModel[] bookModels;
    public int bibleIndex, bookIndex, chapterIndex, audioChapterIndex;
    public boolean isBibleMenuOpen, isBookSelectOpen, isDownloadingBible, isAtBottomOfChapter;

    // Calendar state
    public int activeDayIndex, activeMonthIndex, activeYearIndex, currentDayIndex;
    public int minMonthIndex, minYearIndex, maxMonthIndex, maxYearIndex;

    public SFVideoStreamModel sfCurrentVideoStream;

    public static SFApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SFConstants.UAID_KEY = getPrefs().getString(SFConstants.PREF_UAID, "");
        SFConfig config = new SFConfig();
        new File(config.mCustomAssetPath).mkdirs();
        new File(config.mMediaAssetPath).mkdirs();
        new File(getFilesDir() + config.mDbUpdatesPath).mkdirs();
        new File(getFilesDir() + "/" + getString(com.selriro.thesharefaithapp.R.string.sf_bibles_path)).mkdirs();
    }

    public synchronized AiDb getDb() {
        if (mDb == null) {
            mDb = new AiDb(this);
        }
        return mDb;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SFConstants.PREFS_NAME, MODE_PRIVATE);
    }

    /** The chosen church's id, or "0" when none has been chosen. */
    public String getSfCurrentChurch() {
        return getPrefs().getString(SFConstants.PREF_CHURCH, "0");
    }

    /** Keeps the chosen church and its app id outside the database, so a reset leaves them. */
    public void saveSfCurrentChurch(String churchId, String uaid) {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sInstance, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker(SFConstants.UAID_KEY);
        }
        return mTracker;
    }

    public void logScreen(String screenName) {
        Tracker tracker = getDefaultTracker();
        tracker.setScreenName(screenName);
        HashMap<String, String> hit = new HashMap<>();
        hit.put("type", "screenview");
        tracker.send(hit);
    }

    public void logEvent(String category, String action) {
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
        for (int start = 0; start < message.length(); start += 4000) {
            Log.i(tag, message.substring(start, Math.min(message.length(), start + 4000)));
        }
    }

    /** Sends the user back to the splash screen, which syncs and then opens the first section. */
    public void forceSyncScreen() {
        isSyncing = false;
        Intent intent = new Intent(this, SFMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public int getDP(int dp) {
        return (int) SFUtil.dp2px(dp);
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on. */
    public String secondsToElapseString(int seconds) {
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
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesFromDir(file);
            }
            file.delete();
        }
    }

    public Integer[] parseIncludedIn(String includedIn) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    // Navigation shell
    public void didResume(SFConfig config) {
        // A restart is over once a section screen shows again.
        isAppRestarting = false;
        isInForground = true;
    }

    public SFNavMenuAdapter getSfNavMenuAdapter() {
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
        nullifyNavMenuAdapter();
    }

    // Sermons and audio
    public MediaPlayer getSfMediaPlayer() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public AudioManager getSfAudioManager() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public AudioManager.OnAudioFocusChangeListener getSfOnAudioFocusChangeListener() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void startMediaPlayer() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void pauseMediaPlayer() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void releaseMediaPlayer() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public SFSermonModel getNowPlayingSermon() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void setNowPlayingSermon(SFSermonModel sermon) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public SFSermonModel getSfCurrentSermon() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void setSfCurrentSermon(SFSermonModel sermon) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public SFSermonSeriesModel getSfCurrentPlaylist() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void setSfCurrentPlaylist(SFSermonSeriesModel playlist) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public int durationFromRemote(SFSermonModel sermon) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void showNotesFile(String path) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public static String getMimeType(String path) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public void launchVideo(String url) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    // Contact
    public HashMap<String, String> getSFConnectContentMeta(int position) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public String getFontSize() {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public void setFontSize(String size) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    // Bible
    public SFBibleModel getSfCurrentBible() {
        throw new UnsupportedOperationException("Bible");
    }

    public SFBookModel getCurrentBook() {
        throw new UnsupportedOperationException("Bible");
    }

    public SFBookModel getBook(int index) {
        throw new UnsupportedOperationException("Bible");
    }

    public SFBookModel[] getBooks() {
        throw new UnsupportedOperationException("Bible");
    }

    // Calendar
    public void setCurrentCalendar() {
        throw new UnsupportedOperationException("Calendar");
    }

    // Settings and push
    public void setAppIcon(String icon) {
        throw new UnsupportedOperationException("Settings, launcher icon and push");
    }

    public void handlePush(SFPushHandler push) {
        throw new UnsupportedOperationException("Settings, launcher icon and push");
    }
}
