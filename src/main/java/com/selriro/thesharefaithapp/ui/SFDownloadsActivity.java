/*
 * Shows the list of downloaded sermons with a header for whatever is now playing, either a sermon
 * or a Bible chapter, plus a play button, seek bar and elapsed-time text. onCreate prepares the
 * window and a gesture detector, and onResume binds the views, loads the downloaded sermons into
 * the list, builds the navigation menu and restores the header and controls. Playback state is
 * shared through the SFApplication singleton, which holds the media player and flags such as
 * isSermonPlaying, isSermonPaused, isBiblePlaying and stopUpdateTicker; the two inner listener
 * classes and the mUpdateElapse ticker read and change it. Seek bar values and saved progress are
 * in seconds and player positions are in milliseconds, so values are divided or multiplied by 1000
 * wherever they cross.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.LimitedMapCache;
import com.selriro.thesharefaithapp.adapters.SFDownloadsAdapter;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFSermonModel;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Activity for the downloads screen; onPause finishes it, so every visit runs onCreate and
 * onResume again and views are looked up afresh each time.
 */
public class SFDownloadsActivity extends Activity {

    private ListView mSermonsListView;
    private SFSermonModel[] mSermons;
    private SFDownloadsAdapter mAdapter;
    private TextView mTitleView;
    private ImageView mImage;
    private TextView mDate;
    private TextView mTextView;
    private ImageView mImageView;
    private SeekBar mSeekBar;
    private SFApplication mApplication;
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
    private GestureDetector mDetector;
    private View.OnTouchListener mGestureListener;

    private SFSermonModel mCurrentSermon;

    private RelativeLayout slideRight;


    /**
     * Created with the activity, so it runs posted work on the thread that built the activity;
     * mUpdateElapse is scheduled on it.
     */
    private Handler mHandler = new Handler();

    private SFAppData mAppData;

    private SFConfig mConfig;
    private ImageView mRefreshButton;
    private ImageView mOpenSettingsButton;

    /**
     * Only assigned when setupPlayControls gets a non-null sermon; playOnListen depends on it.
     */
    private ListenButtonClickListener playListener;

    private ListenBibleButtonClickListener biblePlayListener;

    private BitmapFactory.Options mOptions;

    private ListView mMainNavList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the next one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sf_downloaded_base);

        // Phones are locked to portrait, while tablets keep the orientation the system picks.
        if (!SFConfig.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        mDetector = new GestureDetector(this, new SFGestureListener());
        // One touch listener shared by the slide area and the list, so both feed the same gesture
        // detector; onResume attaches it.
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };

        SFUtil.logSiteEvent("Opened Downloads");
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApplication.logScreen("sermon_downloads");
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "downloads";
        mApplication.currentSectionPosition = -1;

        // mConfig is rebuilt on each resume and must be set before loadInterface, setupTitle and
        // setupPlayControls, which all read its colours and paths.
        mConfig = new SFConfig();

        mTitleView = (TextView) findViewById(R.id.title_textView);
        mImage = (ImageView) findViewById(R.id.imageView);
        mDate = (TextView) findViewById(R.id.date_textView);
        mSermonsListView = (ListView) findViewById(R.id.listView);

        mSermons = SFSermonModel.getDownloadedSermons(true);
        mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);

        // Clears the stop flag that mUpdateElapse checks and restarts the elapsed-time display
        // when a sermon was already playing on return to this screen.
        if(mApplication.isSermonPlaying){
            mApplication.stopUpdateTicker = false;
            SFSharedUIMethods.startElapseTimer();
        }

        slideRight = (RelativeLayout)findViewById(R.id.slide_right);

        loadInterface();

        slideRight.setOnTouchListener(mGestureListener);
        mSermonsListView.setOnTouchListener(mGestureListener);

        // A now-playing sermon takes precedence; only without one is Bible audio shown, and
        // passing null sends setupPlayControls into its Bible branch.
        if (mApplication.getNowPlayingSermon() != null) {
            mCurrentSermon = mApplication.getNowPlayingSermon();
            setupTitle();
            setupPlayControls(mCurrentSermon);
            mSermonsListView.invalidate();
        }
        else if(mApplication.isBiblePlaying){
            setupTitle();
            setupPlayControls(null);
        }

        mApplication.didResume(mConfig);
    }

    /**
     * Records the given row in OpenDownloadSermon and redraws the list only when it differs from
     * the stored row, so repeated taps on the same row cause no redraw.
     */
    public void changeSermon(int position){
        mCurrentSermon = mApplication.getSfCurrentSermon();
        if(position != mApplication.OpenDownloadSermon) {
            mApplication.OpenDownloadSermon = position;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches playback to the application's current sermon: saves the old sermon's progress,
     * releases the player, makes the current sermon the now-playing one, rebuilds the controls,
     * then reloads the list with row 0 marked in OpenDownloadSermon.
     */
    public void notifySermonChange(){
        mCurrentSermon = mApplication.getSfCurrentSermon();
        setupTitle();

        SFUtil.logSiteEvent("Pause audio");

        if(mApplication.isSermonPlaying) {
            // Progress is saved in whole seconds; for example 125400 ms becomes 125 after integer
            // division, so up to a second is dropped.
            int duration = mApplication.getSfMediaPlayer().getCurrentPosition();
            duration /= 1000; // milliseconds to seconds
            mApplication.getNowPlayingSermon().saveAudioPlayProgress(duration);

            // Setting the flag makes the next mUpdateElapse tick stop its loop before the player
            // is released.
            mApplication.stopUpdateTicker = true;
            mApplication.releaseMediaPlayer();
        }

        mApplication.setNowPlayingSermon(mCurrentSermon);
        setupPlayControls(mCurrentSermon);

        mSermons = SFSermonModel.getDownloadedSermons(true);
        mApplication.OpenDownloadSermon = 0;
        mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);
    }

    /**
     * Fills the header: for Bible audio, the book name and chapter; for a sermon, its title, shown
     * only when titles are enabled for its playlist, plus the series thumbnail.
     */
    public void setupTitle(){

        if (mApplication.isBiblePlaying) {
            // audioChapterIndex is zero-based, so index 2 of a book named John reads "John, 3".
            String currentString = mApplication.getCurrentBook().mFullname + ", " + (mApplication.audioChapterIndex+1);
            if(mTitleView != null) {
                mTitleView.setText(currentString);
            }
        }
        else {

            mCurrentSermon = mApplication.getSfCurrentSermon();

            Bitmap b;

            mOptions = SFUtil.commonImgOpt();

            if (mCurrentSermon != null) {
                File f = new File(mConfig.mCustomAssetPath + mCurrentSermon.mSeries.mThumbnail);
                if (mAppData.getTitlesEnabledByPlaylistId(mCurrentSermon.mSeries.mId)) {
                    String currentString = SFUtil.stripHtml(mCurrentSermon.mTitle).toString();
                    if (mTitleView != null) {
                        mTitleView.setText(currentString);
                        mTitleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTitleView.setVisibility(View.GONE);
                }

                // The thumbnail is decoded only when the series names one and that file exists
                // under the custom asset path; the date then becomes INVISIBLE, which keeps its
                // space in the layout.
                if (mCurrentSermon.mSeries.mThumbnail.length() > 0 && f.exists()) {
                    b = BitmapFactory.decodeFile(f.getAbsolutePath(), SFUtil.commonImgOpt());
                    mImage.setImageBitmap(b);
                    mDate.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Binds the play button, seek bar and elapsed text to a sermon, or to Bible audio when sermon
     * is null and Bible audio is playing; with neither, the button has no click listener and the
     * bar is reset to 0.
     */
    public void setupPlayControls(SFSermonModel sermon){
        mTextView = (TextView)findViewById(R.id.elapse_textView);

        mImageView = (ImageView)findViewById(R.id.sermonPlayImageView);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);

        Drawable playBg = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded);
        // The rounded background is tinted with the configured nav colour; MULTIPLY darkens the
        // drawable's pixels by that colour.
        playBg.setColorFilter(Color.parseColor("#" + mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);

        // Looks up View.setBackground by reflection; if the lookup or call throws, the catch picks
        // setBackground on API 16 and above and setBackgroundDrawable below it.
        try {
            Method method;
            method = View.class.getMethod("setBackground", Drawable.class);
            method.invoke(mImageView, playBg);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 16) {
                mImageView.setBackground(playBg);
            } else {
                mImageView.setBackgroundDrawable(playBg);
            }
        }

        // Clears any previous listener first so a stale sermon or Bible listener cannot stay
        // attached when the branches below change.
        mImageView.setOnClickListener(null);

        if(sermon != null) {
            playListener = new ListenButtonClickListener(sermon, mImageView);
            mImageView.setOnClickListener(playListener);

            // The stop icon shows only while a sermon plays unpaused; paused or stopped shows
            // play.
            if(mApplication.isSermonPlaying){
                if(mApplication.isSermonPaused){
                    mImageView.setImageResource(R.drawable.audio_play);
                }
                else {
                    mImageView.setImageResource(R.drawable.audio_stop);
                }
            }
            else {
                mImageView.setImageResource(R.drawable.audio_play);
            }

            // Bar units are seconds: a 3,600,000 ms track gives a max of 3600, and the sermon's
            // saved progress, also in seconds, becomes the thumb position.
            mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration() / 1000);
            mSeekBar.setProgress(sermon.mCurrentAudioProgress);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only user drags seek; programmatic setProgress calls also fire this
                        // callback but pass fromUser as false.
                        mApplication.getSfMediaPlayer().seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            mTextView.setText(mApplication.secondsToElapseString(sermon.mCurrentAudioProgress));
        }
        else if(mApplication.isBiblePlaying){
            biblePlayListener = new ListenBibleButtonClickListener(mImageView);
            mImageView.setOnClickListener(biblePlayListener);

            // Bible audio uses pause rather than stop as its active icon, since its listener
            // pauses and resumes instead of releasing the player.
            if(mApplication.isBibleAudioPaused){
                mImageView.setImageResource(R.drawable.audio_play);
            }
            else {
                mImageView.setImageResource(R.drawable.audio_pause);
            }

            mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration() / 1000);
            mSeekBar.setProgress(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mApplication.getSfMediaPlayer().seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            mTextView.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));
        }
        else {
            // Only the position is reset; the max and any earlier change listener stay as they
            // were.
            mSeekBar.setProgress(0);
        }
    }

    /**
     * Resyncs the bar with the prepared player's duration and the current sermon's saved progress;
     * it is called from onPrepared, once getDuration has a value.
     */
    public void refreshSeekbar(){
        mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration() / 1000);
        mSeekBar.setProgress(mApplication.getSfCurrentSermon().mCurrentAudioProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mApplication.getSfMediaPlayer().seekTo(progress*1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the activity whenever it leaves the foreground.
        finish();
    }

    /**
     * Back is handled in priority order: ignored with a toast during a full sync, closes the nav
     * menu if open, otherwise leaves with a slide-out-to-the-right animation.
     */
    @Override
    public void onBackPressed() {

        if (mApplication.isDoingFullSync) {
            SFApplication.makeToast("Please wait for sync to finish");
        }
        else if(mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
        }
        else {
            finish();
            overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /**
     * Builds a click listener for a nav action: "opennav" toggles the menu and "listennav" closes
     * it if open and leaves this screen; any other string gives a listener that does nothing.
     */
    private View.OnClickListener navItemListener(final String action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(action.equals("opennav")) {
                    if(!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }

                if(action.equals("listennav")) {
                    if(mApplication.isNavOpen){
                        SFSharedUIMethods.closeMenu();
                    }

                    finish();
                    overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
                }
            }
        };
    }

    /**
     * Builds the navigation chrome: colours and titles the menu header, wires the menu and listen
     * buttons, attaches the shared menu adapter, and sets up the refresh and settings buttons.
     */
    private void loadInterface() {

        SFConfig config = new SFConfig();

        LinearLayout navMenuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
        // The config holds colours as hex without the leading "#", which Color.parseColor
        // requires, so it is prepended here and for every other colour in this class.
        int currentColor = Color.parseColor("#" + config.mNavColor);
        navMenuContainer.setBackgroundColor(currentColor);

        TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
        navMenuTitle.setText(config.mAppTitle);

        View.OnClickListener themeItemListener = navItemListener("opennav");
        ImageButton openMenuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        openMenuButton.setOnClickListener(themeItemListener);

        View.OnClickListener listenItemListener = navItemListener("listennav");
        ImageButton openListenButton = (ImageButton)findViewById(R.id.openListenImageButton);
        openListenButton.setOnClickListener(listenItemListener);

        mMainNavList = (ListView)findViewById(R.id.mainNavListView);
        // The menu adapter is shared through the application; its tap handler is built for this
        // activity so taps act on this screen.
        SFNavMenuAdapter menuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        AdapterView.OnItemClickListener handleTap = menuAdapter.handleTap(this);
        mMainNavList.setOnItemClickListener(handleTap);
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        mRefreshButton = (ImageView)findViewById(R.id.refreshArrows);
        int mNavFontColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(mNavFontColor, PorterDuff.Mode.MULTIPLY);
        // a press held longer than five seconds triggers a full refresh
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            long then = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN claims the gesture so the matching ACTION_UP is
                // delivered here; release after 6200 ms gives a full refresh, after 800 ms a
                // normal one.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if((System.currentTimeMillis() - then) > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                    return false;
                }

                return false;
            }
        });

        mOpenSettingsButton = (ImageView)findViewById(R.id.openSettingsButton);
        mOpenSettingsButton.setColorFilter(mNavFontColor, PorterDuff.Mode.MULTIPLY);
        mOpenSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu is closed before the settings screen slides in from the right.
                SFSharedUIMethods.closeMenu();
                Intent in = new Intent(mApplication, SFSettingsActivity.class);
                startActivity(in);
                overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            }
        });


        //opened in sync mode
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }
    }

    /**
     * Sets the menu button's background to the open-menu drawable.
     */
    private void layoutSetup(){

        ImageButton menuButton = (ImageButton) findViewById(R.id.openMenuImageButton);

        menuButton.setBackgroundResource(R.drawable.openmenu);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Feeds touches that no child consumed to the gesture detector, then keeps the default
        // handling.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Precondition: setupPlayControls must already have run with a non-null sermon so that
     * playListener exists; the icon is switched to stop straight away, before preparation
     * finishes.
     */
    public void playOnListen(SFSermonModel sermon){
        playListener.startPlaying(sermon);
        playListener.setPlayButton("stop");
    }

    /**
     * Asks for confirmation first; the No button has no listener and just dismisses, and Yes
     * deletes the download at position.
     */
    public void deleteSermonOverlay (final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mApplication.getString(R.string.alert_confirm_delete_message));
        builder.setNegativeButton(mApplication.getString(R.string.alert_no), null);
        builder.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteSermon(position);
            }
        });
        builder.show();
    }

    /**
     * position indexes mSermons as the list showed it; after removal the list is reloaded from
     * storage and a new adapter is set, so row indices match the shortened array.
     */
    private void deleteSermon (int position) {
        mSermons[position].removeDownload();

        mSermons = SFSermonModel.getDownloadedSermons(true);
        mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);
    }

    /**
     * Click handler for a sermon's play button; it starts, resumes or stops playback depending on
     * whether this sermon is the now-playing one and on the application's play and pause flags.
     */
    public class ListenButtonClickListener implements View.OnClickListener {

        SFSermonModel mSermon;
        ImageView mTrigger;
        SFApplication mApplication;
        Handler mListenerHandler;
        SFConfig mConfig;
        /**
         * Set when an action fails, including inside startPlaying's own catch, so onClick keeps
         * the icon unchanged; every branch clears it again afterwards.
         */
        boolean mHadError;


        public ListenButtonClickListener(SFSermonModel sermon, ImageView image) {
            mApplication = SFApplication.getInstance();
            mListenerHandler = new Handler();
            mHadError = false;
            mSermon = sermon;
            mTrigger = image;
            mConfig = new SFConfig();
        }

        @Override
        public void onClick(View v) {

            // Tapping does nothing but show a toast until some sermon has been set as now playing.
            if (mApplication.getNowPlayingSermon() == null) {
                SFApplication.makeToast("Please select a sermon to play");
                return;
            }

            try {
                // current sermon
                if(mApplication.getNowPlayingSermon().mId == mSermon.mId) {

                    // needs to play
                    if(!mApplication.isSermonPlaying) {
                        startPlaying(mSermon);
                        if(!mHadError)
                            setPlayButton("stop");
                        mHadError = false;
                    }

                    // playing but needs to resume?
                    else if(mApplication.isSermonPaused) {
                        mApplication.isSermonPaused = false;
                        resumePlaying();
                        if(!mHadError)
                            setPlayButton("stop");
                        mHadError = false;
                    }

                    // playing so stop it
                    else {
                        // Stopping releases the player, so the next tap goes through startPlaying
                        // and resumes from the saved progress via refreshMembers and seekTo.
                        stopPlaying();
                        if(!mHadError)
                            setPlayButton("play");
                        mHadError = false;
                    }
                }

                // tapped a sermon that needs to play
                else if(!mApplication.isSermonPlaying) {
                    startPlaying(mSermon);
                    if(!mHadError)
                        setPlayButton("stop");
                    mHadError = false;
                }

                // tapped a sermon that needs to stop current and play instead
                else {
                    // After stopping, the now-playing id is read again and the tapped sermon
                    // starts only if it still differs from it.
                    stopPlaying();
                    if(mApplication.getNowPlayingSermon().mId != mSermon.mId) {
                        startPlaying(mSermon);
                        if(!mHadError)
                            setPlayButton("stop");
                        mHadError = false;
                    }
                }
            } catch (Exception exc) {
                mHadError = true;
                SFApplication.makeToast(mApplication.getString(R.string.file_error) + exc.getLocalizedMessage());

                // Playback is stopped only when a player exists.
                if(mApplication.getSfMediaPlayer() != null) {
                    stopPlaying();
                }
            }
        }

        // Methods

        public void startPlaying(SFSermonModel sermon) {
            startPlaying(sermon, false);
        }

        /**
         * Sets up and starts asynchronous playback; remote true forces the streaming URL, and the
         * result arrives later in onPrepared rather than on return.
         */
        public void startPlaying(final SFSermonModel sermon, boolean remote) {

            SFUtil.logSiteEvent("Play audio");

            mApplication.setNowPlayingSermon(sermon);

            // Bible audio shares the application's player, so its flags are cleared and the player
            // released before a sermon takes over.
            if (mApplication.isBiblePlaying){
                mApplication.isBiblePlaying = false;
                mApplication.isBibleAudioPaused = false;
                mApplication.releaseMediaPlayer();
            }

            // get audio focus
            if (!mApplication.haveAudioFocus) {
                // Focus is requested only once; haveAudioFocus is set only when the request is
                // granted, so a denied request is retried on the next play.
                int audioFocusResult = mApplication.getSfAudioManager().requestAudioFocus(
                        mApplication.getSfOnAudioFocusChangeListener(),
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    mApplication.haveAudioFocus = true;
            }

            // reload sermon to get latest current audio progress
            sermon.refreshMembers();

            // default to the remote url unless the audio is downloaded
            String mediaUrl = sermon.mAudioUrl;

            boolean isLocal = false;
            // The downloaded file wins unless remote is set; its path is the media asset directory
            // followed by the stored audio location.
            if(sermon.mAudioLocation.length() > 0 && !remote) {
                mediaUrl = mConfig.mMediaAssetPath + sermon.mAudioLocation;
                isLocal = true;
            }

            // media player
            if (mApplication.getSfMediaPlayer() == null) {
                mApplication.getSfMediaPlayer();
                final ListenButtonClickListener listener = this;

                // On completion the saved progress is reset to 0 so the next play starts from the
                // beginning, then the icon shows play and the player is released.
                mApplication.getSfMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
                        mApplication.getNowPlayingSermon().refreshMembers();

                        listener.setPlayButton("play");
                        listener.stopPlaying();
                    }
                });
            }

            try {
                sermon.setNowPlaying();

                mApplication.setNowPlayingSermon(sermon);

                mApplication.getSfMediaPlayer().setDataSource(mediaUrl);
                mApplication.getSfMediaPlayer().prepareAsync();

                final boolean mediaIsLocalFinal = isLocal;
                mApplication.getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer player) {

                        mApplication.isAudioPreped = true;

                        // Streams can report no duration before data arrives, so totalDuration is
                        // updated only for local files or positive values.
                        if (mediaIsLocalFinal || mApplication.getSfMediaPlayer().getDuration() > 0) {
                            mApplication.totalDuration = mApplication.getSfMediaPlayer().getDuration();
                        }

                        // Jump to audio marker if applicable
                        mApplication.getSfMediaPlayer().seekTo(mApplication.getNowPlayingSermon().mCurrentAudioProgress * 1000);

                        // Start audio, update status, and UI
                        mApplication.startMediaPlayer();
                        mApplication.isSermonPlaying = true;
                        mApplication.isSermonPaused = false;

                        SFSharedUIMethods.startElapseTimer();

                        // The bar is refreshed here, once the duration is known, rather than when
                        // playback is requested.
                        refreshSeekbar();
                    }
                });

            } catch (Exception exc) {
                // local file failed, retry from the remote url
                if(isLocal && !remote) {
                    // The retry passes remote as true, which skips the local branch, so it uses
                    // mAudioUrl and, if that fails too, lands in the else branch instead of
                    // retrying again.
                    startPlaying(sermon, true);
                }
                else {
                    mHadError = true;
                    SFApplication.makeToast(mApplication.getString(R.string.file_error) + exc.getLocalizedMessage());

                    stopPlaying();
                }
            }
        }

        /**
         * Releases the shared player; the sermon play and pause flags are not changed here.
         */
        public void stopPlaying() {

            // release media player instance
            SFUtil.logSiteEvent("Pause audio");
            mApplication.releaseMediaPlayer();

        }

        /**
         * Logs the event and pauses the shared player through the application.
         */
        public void pausePlaying() {
            SFUtil.logSiteEvent("Pause audio");
            mApplication.pauseMediaPlayer();
        }

        /**
         * Restarts the player and reloads the now-playing sermon's stored fields.
         */
        public void resumePlaying() {
            mApplication.startMediaPlayer();
            mApplication.getNowPlayingSermon().refreshMembers();
        }

        /**
         * Resolves the drawable named "audio_" plus the given word at runtime, so "stop" loads
         * audio_stop, and sets it on the activity's play image.
         */
        public void setPlayButton(String name) {
            String imageName = "audio_" + name;
            Resources resources = mApplication.getResources();
            final int resourceId = resources.getIdentifier(imageName, "drawable", mApplication.getPackageName());
            mImageView.setImageResource(resourceId);
        }

        /**
         * Expects textView's parent to be a RelativeLayout containing sermonPlayImageView; hiding
         * uses INVISIBLE, so the button keeps its space.
         */
        public void hidePlayButton(TextView textView) {
            RelativeLayout layout = (RelativeLayout) textView.getParent();
            ImageView imgView = (ImageView) layout.findViewById(R.id.sermonPlayImageView);
            imgView.setVisibility(View.INVISIBLE);
        }

        /**
         * Fills in totalDuration from the remote source when it is below 1, restarts the timer and
         * schedules mUpdateElapse after one second; the application's current activity must be an
         * SFDownloadsActivity for the cast.
         */
        public void updateProgressBar() {

            if(mApplication.totalDuration < 1) {
                mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
            }

            SFSharedUIMethods.startElapseTimer();

            SFDownloadsActivity activity = (SFDownloadsActivity)mApplication.getCurrentActivity();
            mApplication.stopUpdateTicker = false;
            activity.mHandler.postDelayed(mUpdateElapse, 1000);
        }
    }


    /**
     * Click handler for the play button while Bible audio is loaded; it toggles pause and resume
     * and does nothing when Bible audio is not playing.
     */
    public class ListenBibleButtonClickListener implements View.OnClickListener {

        ImageView mTrigger;
        SFApplication mApplication;
        Handler mListenerHandler;
        SFConfig mConfig;
        boolean mHadError;


        public ListenBibleButtonClickListener(ImageView image) {
            mApplication = SFApplication.getInstance();
            mListenerHandler = new Handler();
            mHadError = false;
            mTrigger = image;
            mConfig = new SFConfig();
        }

        @Override
        public void onClick(View v) {

            try {
                // currently listening to bible audio
                if (mApplication.isBiblePlaying) {

                    // already listening to bible audio, so resume if needed
                    if(mApplication.isBiblePlaying && mApplication.isBibleAudioPaused) {

                        mApplication.logEvent("bible_audio", "play");

                        resumePlaying();

                        if (!mHadError)
                            setPlayButton("pause");
                        mHadError = false;
                    }

                    // currently listening to audio, but need to pause current audio
                    else if (mApplication.isBiblePlaying && !mApplication.isBibleAudioPaused) {

                        mApplication.logEvent("bible_audio", "pause");

                        pausePlaying();

                        if (!mHadError)
                            setPlayButton("play");
                        mHadError = false;
                    }
                }

            } catch (Exception exc) {
                mHadError = true;
                SFApplication.makeToast(mApplication.getString(R.string.file_error) + exc.getLocalizedMessage());

                if(mApplication.getSfMediaPlayer() != null) {
                    stopPlaying();
                }
            }
        }

        // Methods

        public void stopPlaying() {

            // release media player instance
            SFUtil.logSiteEvent("Pause audio");
            mApplication.isBiblePlaying = false;
            mApplication.isBibleAudioPaused = false;
            mApplication.releaseMediaPlayer();

        }

        public void pausePlaying() {
            SFUtil.logSiteEvent("Pause audio");
            // The pause flag is set before pausing, so onClick's next tap sees paused and resumes.
            mApplication.isBibleAudioPaused = true;
            mApplication.pauseMediaPlayer();
        }

        /**
         * Clears the pause flag and restarts the shared player, which keeps its position.
         */
        public void resumePlaying() {
            mApplication.isBibleAudioPaused = false;
            mApplication.startMediaPlayer();
        }

        public void setPlayButton(String name) {
            String imageName = "audio_" + name;
            Resources resources = mApplication.getResources();
            final int resourceId = resources.getIdentifier(imageName, "drawable", mApplication.getPackageName());
            mImageView.setImageResource(resourceId);
        }

        /**
         * Same as the sermon listener's version: duration comes from the now-playing sermon when
         * missing, and the current activity must be an SFDownloadsActivity.
         */
        public void updateProgressBar() {

            if(mApplication.totalDuration < 1) {
                mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
            }

            SFSharedUIMethods.startElapseTimer();
            SFDownloadsActivity activity = (SFDownloadsActivity)mApplication.getCurrentActivity();
            mApplication.stopUpdateTicker = false;
            activity.mHandler.postDelayed(mUpdateElapse, 1000);
        }
    }


    /**
     * Elapsed-time ticker: while stopUpdateTicker is false and the view tag is "downloads" it
     * shows the position and reposts itself every 500 ms; otherwise it resets the flag to false
     * and removes pending posts, so setting the flag true stops exactly one running loop.
     */
    public Runnable mUpdateElapse = new Runnable() {
        public void run() {

            // The position is read on every run, even a run that only ends the loop.
            int elapse = mApplication.getSfMediaPlayer().getCurrentPosition();

            if (!mApplication.stopUpdateTicker && mApplication.currentViewTag == "downloads") {
                // For example 125400 ms is shown as 125 seconds.
                elapse /= 1000; // ms to secs
                mTextView.setText(mApplication.secondsToElapseString(elapse));

                mHandler.postDelayed(this, 500);
            } else {
                mApplication.stopUpdateTicker = false;
                mHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During a full sync every touch is consumed here, so no view on the screen receives
        // input, matching the back-press toast.
        if(mApplication.isDoingFullSync) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }


}
