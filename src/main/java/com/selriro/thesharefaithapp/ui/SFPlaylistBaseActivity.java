/*
 * Shows the sermon series playlists of the current section as a grid, inside the shared frame with
 * the slide-out navigation menu, the refresh and settings buttons and the audio play control.
 * onCreate only sets up the application singleton, the data source and a gesture detector.
 * onResume reads the stored playlist position, looks up the playlist IDs for that section, builds
 * one SFSermonSeriesModel per ID and binds them through SFSermonAdapter, and then loadInterface
 * sets up the header and menu. Tapping a playlist stores it on the application as the current
 * playlist and swaps to the sermon detail view, and during a full sync touches and the back key
 * are held off.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.adapters.SFSermonAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;

import io.sentry.Sentry;

/**
 * A screen that displays a list of sermon series playlists.
 */
public class SFPlaylistBaseActivity extends Activity {
    private SFConfig mConfig;
    private SFApplication mApplication;
    private SFAppData mAppData;
    /**
     * One model per playlist ID, in the order the IDs were returned; the grid adapter and the
     * click handler both index this array.
     */
    private SFSermonSeriesModel mPlaylist[];
    private ListAdapter mAdapter;
    private GridView mGridView;
    /**
     * Forwards grid touches to mDetector so swipes on the grid also reach SFGestureListener.
     */
    View.OnTouchListener mGestureListener;
    private GestureDetector mDetector;
    private ListView mMainNavList;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView mOpenSettingsButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView mPlaybutton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView mRefreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any layout is set, since Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Phones are locked to portrait; tablets may rotate.
        if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        mDetector = new GestureDetector(this, new SFGestureListener());
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };
        SFUtil.logSiteEvent("Opened List of Playlists");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log the current screen
        mApplication.logScreen("sermon_series_list");

        // The application records this activity as current before the -2 check, so even a screen
        // that closes at once is briefly registered.
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "sermons";

        // A stored playlist position of -2 closes the screen immediately and skips all setup.
        if (mApplication.currentPlaylistPosition == -2) {
            finish();
            return;
        }
        mApplication.currentSectionPosition = mApplication.currentPlaylistPosition;
        // Must be assigned before loadInterface, which reads mConfig for the icon tint colour.
        mConfig = new SFConfig();

        SFSharedUIMethods.setBaseView(this, mAppData.getLayout(mApplication.currentPlaylistPosition));

        // The current section holds the IDs of the playlists to display.
        // Fetch them and build the playlists shown on this screen.
        Integer[] playlistIDs = mAppData.getPlaylistSectionContentIDByPosition(mApplication.currentPlaylistPosition);

        // Three IDs, for example, give a three-element model array in the same order, while no IDs
        // give an empty grid.
        mPlaylist = new SFSermonSeriesModel[playlistIDs.length];

        for (int i = 0; i < playlistIDs.length; i++) {
            mPlaylist[i] = new SFSermonSeriesModel(playlistIDs[i]);
        }

        mAdapter = new SFSermonAdapter(mApplication, mPlaylist);
        mGridView = (GridView) findViewById(R.id.slide_right);

        if (mGridView == null) {
            // With no grid in the current layout, the failure goes to Sentry and a sync screen is
            // forced; the nav menu, click handling and play button setup are all skipped on this
            // resume.
            Sentry.capture("Workaround onResume empty gridView.");
            mApplication.forceSyncScreen();
            return;
        }

        mGridView.setAdapter(mAdapter);

        // Build the nav menu from our SF simple adapter
        loadInterface();

        mGridView.setOnTouchListener(mGestureListener);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped model is stored on the application before the swap, and the grid
                // position is passed as the view position; grid position 2 stores mPlaylist[2],
                // since the same array feeds SFSermonAdapter.
                mApplication.setSfCurrentPlaylist(mPlaylist[position]);
                SFSharedUIMethods.swapToViewWithTag("sermondetail", position);
            }
        });

        // setup audio controls and the play button listener
        SFSharedUIMethods.setAudioControls();

        // Looked up after setAudioControls and given this screen's toggle listener.
        mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

        mApplication.didResume(mConfig);
    }

    /**
     * Order matters: a running full sync blocks back entirely with a toast, an open nav menu is
     * closed instead of leaving, and only then does the screen finish with the reverse slide
     * animation.
     */
    public void onBackPressed() {
        if (mApplication.isDoingFullSync) {
            SFApplication.makeToast("Please wait for sync to finish");
        } else if (mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
        } else {
            finish();
            overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /**
     * Returns a header-button listener chosen by action string: "opennav" toggles the menu on
     * isNavOpen, and "listennav" closes an open menu and starts SFDownloadsActivity from the
     * application's current activity.
     */
    private View.OnClickListener navItemListener(final String action) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (action.equals("opennav")) {
                    if (!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }

                if (action.equals("listennav")) {
                    if (mApplication.isNavOpen) {
                        SFSharedUIMethods.closeMenu();
                    }
                    Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                }
            }
        };
    }

    /**
     * The player's isPlaying result picks the direction of the toggle and the icon shown
     * afterwards: play once paused, pause once started. Bible and sermon pause flags follow the
     * toggle only when their own playing flag is set, and only the Bible path logs an analytics
     * event.
     */
    private View.OnClickListener audioControlsListener(final String action) {
        return new View.OnClickListener() {
            public void onClick(View v) {

                if (action.equals("playbutton")) {
                    if (mApplication.getSfMediaPlayer().isPlaying()) {
                        mApplication.pauseMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_play);
                        if (mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
                        }
                        if (mApplication.isSermonPlaying) {
                            mApplication.isSermonPaused = true;
                        }
                    } else {
                        mApplication.startMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_pause);
                        if (mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = false;
                            mApplication.logEvent("bible_audio", "play");
                        }
                        if (mApplication.isSermonPlaying) {
                            mApplication.isSermonPaused = false;
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the header and nav menu on each resume: colour and title from a new SFConfig, the
     * shared SFNavMenuAdapter for list items and taps, then refresh and settings icons tinted with
     * the font colour matched to the nav colour.
     */
    private void loadInterface() {
        SFConfig config = new SFConfig();

        LinearLayout navContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
        // The stored colour has no hash, so "#" is prefixed before parsing; an unparsable value
        // makes Color.parseColor throw IllegalArgumentException.
        int navColor = Color.parseColor("#" + config.mNavColor);
        navContainer.setBackgroundColor(navColor);

        TextView tv = (TextView) findViewById(R.id.navMenuTitle);
        tv.setText(config.mAppTitle);

        ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
        openNav.setOnClickListener(navItemListener("opennav"));

        ImageButton openListen = (ImageButton) findViewById(R.id.openListenImageButton);
        openListen.setOnClickListener(navItemListener("listennav"));

        mMainNavList = (ListView) findViewById(R.id.mainNavListView);

        // Menu items and tap handling come from the shared SFNavMenuAdapter
        SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        int fontColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        // Held over 5000 ms, for example down at 0 and up at 5200 ms, the refresh button runs a
        // full refresh; anything shorter, such as 800 ms, runs a normal refresh. ACTION_DOWN must
        // return true, or the view would not send this listener the matching ACTION_UP.
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            long then = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // We want to check for a long tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - then > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                }
                return false;
            }
        });

        mOpenSettingsButton = (ImageView) findViewById(R.id.openSettingsButton);
        mOpenSettingsButton.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        mOpenSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SFSharedUIMethods.closeMenu();
                Intent intent = new Intent(mApplication, SFSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            }
        });

        // Starts the refresh animation when a sync was already under way as the screen was built.
        if (mApplication.isSyncing) {
            SFSharedUIMethods.animateRefresh();
        }
    }

    private void layoutSetup() {
        ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
        openNav.setBackgroundResource(R.drawable.openmenu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches landing on the activity itself feed the detector, while super keeps the default
        // behaviour.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        clearCache();
    }

    public void clearCache() {
        // any adapter of imageviews that fetch their data from the interwebz should clear its cache here
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallows every touch while a full sync runs, before any child view sees it, so nothing
        // on the screen reacts until the sync ends.
        if (mApplication.isDoingFullSync) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }
}
