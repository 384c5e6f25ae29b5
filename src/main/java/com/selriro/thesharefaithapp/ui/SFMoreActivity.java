/*
 * Shows the "More" section as a grid of entries from the app data, inside the shared frame that
 * also holds the slide-out navigation menu, the refresh and settings buttons and the audio play
 * control. onCreate only prepares the application singleton, the data source and a gesture
 * detector. Every screen element is rebuilt in onResume: it reads the stored more position from
 * the application, builds one SFMoreModel per entry, attaches the grid adapter and then calls
 * loadInterface for the header and menu. A grid tap either opens a map or donate link, or hands
 * off to another section through SFSharedUIMethods, and during a full sync touches and the back
 * key are held off.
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
import com.selriro.thesharefaithapp.adapters.SFMoreAdapter;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFMoreModel;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;

public class SFMoreActivity extends Activity {
    private SFConfig mConfig;
    private SFApplication mApplication;
    private SFAppData mAppData;
    /**
     * Raw list whose entries are cast to HashMap when the models are built; mMoreModels holds one
     * model per entry at the same index.
     */
    private ArrayList mMoreData;
    private SFMoreModel[] mMoreModels;
    private ListAdapter mAdapter;
    private GridView mGridView;
    /**
     * Touch listener placed on the grid that hands every event to mDetector, so swipes on the grid
     * reach the same SFGestureListener as touches on the activity itself.
     */
    private View.OnTouchListener mGestureListener;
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
        // Comes before any content view is set, because Android refuses a window feature request
        // once content has been added.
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
        SFUtil.logSiteEvent("Opened More");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log the current screen
        mApplication.logScreen("more");

        // The application keeps a reference to the foreground activity and its tag; the nav
        // listener below uses getCurrentActivity as the Intent context.
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "more";

        // A stored more position of -2 closes the screen at once, and onResume returns before
        // touching the grid, the menu or the audio controls.
        if (mApplication.currentMorePosition == -2) {
            finish();
            return;
        }

        // The section position shared with the rest of the app is reset to this screen's own
        // position on every resume, because a tap on a grid item overwrites it.
        mApplication.currentSectionPosition = mApplication.currentMorePosition;
        // mConfig is assigned here, before loadInterface runs, because loadInterface reads mConfig
        // for the refresh and settings icon tint; calling it earlier would hit a null field.
        mConfig = new SFConfig();

        SFSharedUIMethods.setBaseView(this, mAppData.getLayout(mApplication.currentMorePosition));

        // Models and adapter are rebuilt on every resume from what getMoreData returns at that
        // moment; an empty list gives a zero-length array and an empty grid.
        mMoreData = mAppData.getMoreData();
        mMoreModels = new SFMoreModel[mMoreData.size()];
        for (int i = 0; i < mMoreData.size(); i++) {
            mMoreModels[i] = new SFMoreModel((HashMap) mMoreData.get(i));
        }

        mAdapter = new SFMoreAdapter(mMoreModels);
        mGridView = (GridView) findViewById(R.id.slide_right);

        // If the grid is missing from the current layout, the event is reported to Sentry and a
        // sync screen is forced; the rest of setup, including the nav menu and play button, is
        // skipped for this resume.
        if (mGridView == null) {
            Sentry.capture("Workaround onResume empty more gridView.");
            mApplication.forceSyncScreen();
            return;
        }

        if (mAdapter == null) {
            Sentry.capture("Workaround onResume empty more Adapter.");
            mApplication.forceSyncScreen();
            return;
        }

        mGridView.setAdapter(mAdapter);

        // Build the nav menu from our SF simple adapter
        loadInterface();

        mGridView.setOnTouchListener(mGestureListener);

        // The click position indexes mMoreModels directly, which works because the same array
        // backs SFMoreAdapter, so grid position 3 is model 3.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SFMoreModel model = mMoreModels[position];
                // Location and donate entries close the menu and open outside content, passing
                // along the model's position; any other type is used as a view tag, and the shared
                // section position moves to that model's position before the swap.
                if (model.mType.equals("location")) {
                    SFSharedUIMethods.closeMenu();
                    SFUtil.logSiteEvent("Opened Map");
                    SFSharedUIMethods.launchMap(model.mPosition);
                } else if (model.mType.equals("donate")) {
                    SFSharedUIMethods.closeMenu();
                    SFUtil.logSiteEvent("Opened Link");
                    SFSharedUIMethods.launchDonate(model.mPosition);
                } else {
                    mApplication.currentSectionPosition = model.mPosition;
                    SFSharedUIMethods.swapToViewWithTag(model.mType, model.mPosition);
                }
            }
        });

        // setup audio controls and the play button listener
        SFSharedUIMethods.setAudioControls();

        // Looked up after setAudioControls and given this activity's own listener, which toggles
        // playback.
        mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

        mApplication.didResume(mConfig);
    }

    /**
     * Back is refused with a toast during a full sync, then closes an open nav menu if there is
     * one, and only otherwise finishes with the slide-back animation that mirrors the slide-in
     * used when screens open.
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
     * Builds a click listener for a header button keyed by action string: "opennav" toggles the
     * nav menu based on isNavOpen, and "listennav" closes any open menu and opens
     * SFDownloadsActivity; any other string gives a listener that does nothing.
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
     * The media player's isPlaying result decides the direction: a tap while playing pauses and
     * shows the play icon, otherwise playback starts and the pause icon shows. Bible and sermon
     * pause flags are updated separately, so both change when both playing flags are set, and only
     * Bible audio logs an event.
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
     * Fills in the shared header and navigation menu: nav colour and title come from a fresh
     * SFConfig, the menu list uses the application's shared SFNavMenuAdapter for both items and
     * tap handling, and icons are tinted with the font colour chosen for the nav colour.
     */
    private void loadInterface() {
        SFConfig config = new SFConfig();

        LinearLayout navContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
        // Config colours are stored without the leading hash, so a value like 336699 becomes
        // #336699 here; Color.parseColor throws IllegalArgumentException for text it cannot parse.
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
        // A press longer than 5000 ms runs a full refresh and a shorter one a normal refresh:
        // pressing at 0 and releasing at 6000 ms gives fullrefresh, while releasing at 1200 ms
        // gives refresh. Returning true on ACTION_DOWN is what makes the view deliver the later
        // ACTION_UP to this listener.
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

        // If a sync is already running when the screen is built, the refresh icon starts animating
        // right away.
        if (mApplication.isSyncing) {
            SFSharedUIMethods.animateRefresh();
        }
    }

    /**
     * Sets the menu button's background image; loadInterface calls it after the button's click
     * listener is in place.
     */
    private void layoutSetup() {
        ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
        openNav.setBackgroundResource(R.drawable.openmenu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees touches that reach the activity itself, while super still gets the
        // event so default handling is kept.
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
        // While a full sync runs, every touch is reported as consumed here before any view
        // receives it, so the grid, menu and buttons do nothing until the sync ends.
        if (mApplication.isDoingFullSync) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

}
