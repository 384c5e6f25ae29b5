/*
 * Lists the items of one video-stream section in a grid and opens the one the user taps. Each
 * onResume reads the section's metadata from SFAppData using the application's
 * currentVideoStreamPosition and builds the screen. It then starts DownloadVideoDataTask, which
 * fetches the feed from the app server on a background thread, stores it in mStreamContent and
 * calls loadVideoData. loadVideoData parses the JSON array into SFVideoStreamModel items. On the
 * UI thread it binds them to the grid with a tap handler that either launches BoxCast content
 * through the application or passes the model to SFVideoPlayerActivity. Sync, navigation and audio
 * flags, the current activity and the chosen stream are shared through the SFApplication
 * singleton.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.adapters.SFVideoStreamAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFConstants;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFVideoStreamModel;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFVideoStreamActivity extends Activity {
    private SFAppData mAppData;
    private SFApplication mApplication;
    private GestureDetector mDetector;
    private OnTouchListener mGestureListener;
    private ImageView mPlaybutton;
    private ListView mMainNavList;
    private ImageView mRefreshButton;
    private ProgressBar mLoading;
    private GridView mGridView;
    private ImageView mOpenSettingsButton;
    /**
     * Keyed by the geoStrings names requested in onResume. loadVideoData reads "source" from it,
     * so it must be filled before the download task starts.
     */
    public HashMap<String,String> mStreamData;
    /**
     * Reset to "" on every resume. The download task overwrites it only after reading the whole
     * response, so a failed fetch leaves "".
     */
    public String mStreamContent;

    public String mStreamType;
    public String mStreamId;

    private ListAdapter mAdapter;
    /**
     * Indexed by grid position in the tap handler, so its order must match the order of the
     * adapter built from it.
     */
    private SFVideoStreamModel[] mVideoStreamModels;
    private SFConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait; tablets keep the default orientation.
        if(!SFConfig.isTablet()) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        mDetector = new GestureDetector(SFVideoStreamActivity.this, new SFGestureListener());
        // Sends grid touches to the same gesture detector. A true return value consumes the event,
        // so the grid does not handle that event itself.
        mGestureListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };

        SFUtil.logSiteEvent("Opened VideoStream");
    }
    @Override
    protected void onResume() {
        /* Basic screen setup */
        super.onResume();
        // These names become the keys of mStreamData returned by getMetaData.
        String[] geoStrings = {"source", "streamid", "content", "url"};
        mApplication.logScreen("video stream");
        mApplication.setCurrentActivity(SFVideoStreamActivity.this);
        mApplication.currentViewTag = "videoStream";
        // A position of -2 closes the screen before any section data is looked up.
        if (mApplication.currentVideoStreamPosition == -2) {
            this.finish();
            return;
        } else {
            // Copied so that the getMetaData lookup below reads the same section this screen
            // shows.
            mApplication.currentSectionPosition = mApplication.currentVideoStreamPosition;
        }

        // without app data, report it and resync the screen
        if(mAppData == null) {
            Sentry.capture("Workaround onResume empty mAppData.");
            mApplication.forceSyncScreen();
            return;
        }

        mStreamData = mAppData.getMetaData(mApplication.currentSectionPosition, geoStrings);
        // "Other" sections are plain links. The url is opened with launchDonate and this screen is
        // finished.
        if (mStreamData.get("source").equals("Other")) {
            SFUtil.logSiteEvent("Opened Link");
            SFSharedUIMethods.launchDonate(mStreamData.get("url"));
            this.finish();
        }
        // Cleared so a feed parsed on an earlier visit is not reused. If the fetch fails,
        // loadVideoData parses "" and hides the spinner.
        mStreamContent = "";
        mConfig = new SFConfig();
        // Inflates the section's layout. It has to come before loadInterface and every
        // findViewById below, which look up views in that layout.
        SFSharedUIMethods.setBaseView(SFVideoStreamActivity.this, mAppData.getLayout(mApplication.currentVideoStreamPosition));
        loadInterface();
        mLoading = findViewById(R.id.sf_loading_spinner);
        mLoading.setVisibility(View.VISIBLE);
        mStreamType = mStreamData.get("source");
        mStreamId = mStreamData.get("streamid");
        DownloadVideoDataTask task = new DownloadVideoDataTask(SFVideoStreamActivity.this);
        URL url = null;
        try {
            // Example: the appserve_url string followed by
            // "?action=getLiveFeedItems&type=YouTube&id=abc&i=" and the UAID key. A
            // MalformedURLException is raised only if the joined text is not a valid URL, and then
            // the task is not started.
            url = new URL(SFApplication.getInstance().getResources().getString(R.string.appserve_url)+"?action=getLiveFeedItems&type="+mStreamType+"&id="+mStreamId+"&i="+SFConstants.UAID_KEY);
            // doInBackground runs off the UI thread; the spinner shown above stays until
            // loadVideoData hides it.
            task.execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        /* Audio setup */
        SFSharedUIMethods.setAudioControls();
        mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
        // The same listener factory handles the play button; "playbutton" selects its toggle
        // branch.
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
    }

    /* methods */
    public void loadVideoData() {
        // Called on the task's background thread. Parsing happens here; only view work is posted
        // to the UI thread. Content must be a JSON array: empty or non-array text throws
        // JSONException, which is logged, and the spinner goes.
        Log.d("mtag", "videoStreamData: ");
        mApplication.longInfo("mtag",mStreamContent);
        try {
            JSONArray videoStreamData = new JSONArray(mStreamContent);
            mVideoStreamModels = new SFVideoStreamModel[videoStreamData.length()];
            for(int i=0;i<videoStreamData.length();i++) {
                // Each item gets the section's source, not a value from its own JSON, so every
                // model in one grid shares a source.
                mVideoStreamModels[i] = new SFVideoStreamModel(videoStreamData.getJSONObject(i), mStreamData.get("source"));
            }
            // The adapter is built on the background thread; only setAdapter and the other view
            // calls below run on the UI thread.
            mAdapter = new SFVideoStreamAdapter(mVideoStreamModels);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGridView = findViewById(R.id.slide_right);
                    mLoading.setVisibility(View.GONE);
                    mGridView.setAdapter(mAdapter);
                    // Lets swipes on the grid reach SFGestureListener, as the activity-level
                    // onTouchEvent does for touches elsewhere.
                    mGridView.setOnTouchListener(mGestureListener);
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if(mVideoStreamModels[position].mType.equals("upcoming")){
                                // upcoming streams are not playable yet
                            } else {
                                // BoxCast items hand their mContent to the application's
                                // launchVideo; no player activity is started.
                                if(mVideoStreamModels[position].mSource.equals("BoxCast")){
                                    mApplication.launchVideo(mVideoStreamModels[position].mContent);
                                } else {
                                    // SFVideoPlayerActivity reads this field in its onCreate, so
                                    // it is set before startActivity.
                                    mApplication.sfCurrentVideoStream = mVideoStreamModels[position];
                                    // The current activity is this screen, because onResume
                                    // registered it with setCurrentActivity.
                                    Intent intent = new Intent(mApplication.getCurrentActivity(), SFVideoPlayerActivity.class);
                                    mApplication.getCurrentActivity().startActivity(intent);
                                }

                            }
                        }
                    });
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoading.setVisibility(View.GONE);
                }
            });
        }
    }

    public void clearCache() {
    }

    /**
     * During a full sync every touch is swallowed. Otherwise touches are dispatched normally.
     */
    public boolean dispatchTouchEvent (MotionEvent ev) {
        if (mApplication.isDoingFullSync) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }

    }

    public void onLowMemory() {
        super.onLowMemory();
        clearCache();
    }

    public void onTrimMemory(int lvl) {
        super.onTrimMemory(lvl);
        clearCache();
    }

    @Override
    public void onBackPressed() {
        // During a full sync, back only shows a toast. With the menu open, it closes the menu.
        // Otherwise it finishes with a slide-out animation.
        if (mApplication.isDoingFullSync) {
            SFApplication.makeToast("Please wait for sync to finish");
        } else {
            if (mApplication.isNavOpen) {
                SFSharedUIMethods.closeMenu();
            } else {
                finish();
                overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
            }
        }
    }

    /**
     * The action string picks the behaviour. "opennav" toggles the slide menu. "listennav" closes
     * an open menu and opens SFDownloadsActivity. Any other string does nothing.
     */
    private OnClickListener navItemListener(final String action) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equals("opennav")) {
                    if(!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }

                if(action.equals("listennav")) {
                    if(mApplication.isNavOpen) {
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
     * Toggles the shared media player. The button image always shows the next action: play while
     * paused, pause while playing. The Bible and sermon pause flags follow the state only when
     * that kind of audio is the one playing.
     */
    private OnClickListener audioControlsListener(final String action) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equals("playbutton")) {
                    if (mApplication.getSfMediaPlayer().isPlaying()) {
                        mApplication.pauseMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_play);
                        if(mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
                        }

                        if(mApplication.isSermonPlaying) {
                            mApplication.isSermonPaused = true;
                        }
                    } else {
                        mApplication.startMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_pause);
                        if(mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = false;
                            mApplication.logEvent("bible_audio", "play");
                        }
                        if(mApplication.isSermonPlaying) {
                            mApplication.isSermonPaused = false;
                        }
                    }
                }
            }
        };
    }
    /* helpers */
    private void loadInterface() {
        // A fresh config is used for the nav bar, but the tint code further down reads mConfig.
        // That field is assigned in onResume just before loadInterface is called, so this method
        // must run after that assignment.
        SFConfig Config = new SFConfig();

        // Load navbar
        LinearLayout navBarContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
        // The config colour is stored without "#", so one is added. Color.parseColor throws
        // IllegalArgumentException on text that is not a valid colour.
        navBarContainer.setBackgroundColor(Color.parseColor("#" + Config.mNavColor));

        TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
        navMenuTitle.setText(Config.mAppTitle);

        // set navbar button and cog listeners
        ImageButton openMenuImageButton = (ImageButton) findViewById(R.id.openMenuImageButton);
        openMenuImageButton.setOnClickListener(navItemListener("opennav"));

        // set up listen controls listener
        ImageButton openListenImageButton = (ImageButton) findViewById(R.id.openListenImageButton);
        openListenImageButton.setOnClickListener(navItemListener("listennav"));

        // slide menu setup
        mMainNavList = (ListView) findViewById(R.id.mainNavListView);
        SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // handleTap gets this activity, so menu taps act from this screen.
        OnItemClickListener navItemClickListener = navMenuAdapter.handleTap(SFVideoStreamActivity.this);
        mMainNavList.setOnItemClickListener(navItemClickListener);
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        // slide/grid setup
        layoutSetup();
        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        // The refresh and settings icons are tinted with the font colour the config picks for the
        // nav colour. MULTIPLY darkens the icon pixels toward that colour.
        String str = "#"+ mConfig.customFontColorForNavColor();
        int filtercolor = Color.parseColor(str);
        mRefreshButton.setColorFilter(filtercolor, PorterDuff.Mode.MULTIPLY);
        mRefreshButton.setOnTouchListener(new View.OnTouchListener(){
            // Holds the time of the last ACTION_DOWN for this button, kept in the listener
            // instance between events.
            long then = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Returning true on ACTION_DOWN is what makes the view deliver the matching
                    // ACTION_UP to this listener.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a long press triggers a full refresh
                    if (System.currentTimeMillis() - then > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }

                    return false;
                }
                return false;
            }
        });

        // setup settings button and animation
        mOpenSettingsButton = (ImageView) findViewById(R.id.openSettingsButton);
        mOpenSettingsButton.setColorFilter(filtercolor, PorterDuff.Mode.MULTIPLY);
        mOpenSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFSharedUIMethods.closeMenu();
                Intent intent = new Intent(mApplication, SFSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            }
        });

        // if we're currently doing a sync, animate the refresh button
        if (mApplication.isSyncing) {
            // If a sync is already running when the screen is rebuilt, the refresh animation is
            // restarted to match.
            SFSharedUIMethods.animateRefresh();
        }
    }
    private void layoutSetup() {
        ((ImageButton)findViewById(R.id.openMenuImageButton)).setBackgroundResource(R.drawable.openmenu);
    }


    /* touch handling */
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every touch that reaches the activity, but its result is ignored; the
        // return value comes from super.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Fetches the feed on a background thread and passes control back to the activity through
     * mCaller.
     */
    private class DownloadVideoDataTask extends AsyncTask<URL, Integer, Long> {
        public SFVideoStreamActivity mCaller;
        public String mOutputString;

        public DownloadVideoDataTask(SFVideoStreamActivity caller) {
            super();

            this.mCaller = caller;
            this.mOutputString = "";
        }

        @Override
        protected Long doInBackground(URL... urls) {
            Log.d("mtag","url = "+urls[0]);
            // try-with-resources closes the reader and stream on both success and error. Lines are
            // joined without separators, which JSON parsing does not need.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urls[0].openStream()))) {
                String inputLine = "";

                while ((inputLine = in.readLine()) != null) {
                    // A "bye" line is logged but still appended to the output.
                    if (inputLine.equalsIgnoreCase("bye")) {
                        Log.e("SOCKET ERROR", "Socket said goodbye");
                    }

                    this.mOutputString += inputLine;
                }

                // Set only after the whole response is read; on an exception mStreamContent keeps
                // the "" set in onResume.
                mCaller.mStreamContent = mOutputString;

            } catch (Exception e) {
                // Shows the network_error text followed by the exception message.
                SFApplication.makeToast(mCaller.getString(R.string.network_error) + e.getLocalizedMessage());
            } finally {
                // Always runs. Data is stored only when the whole output parses as a JSON array,
                // the feed that loadVideoData reads.
                try {
                    // Re-parsing checks that the text is a JSON array. Non-array text, such as ""
                    // after a failed read, throws here, and nothing is stored.
                    JSONArray jsonCheck = new JSONArray(this.mOutputString);
                    mAppData.setStreamData(jsonCheck.toString());
                } catch(JSONException error) {
                    error.printStackTrace();
                }
                // Runs on this background thread in every outcome, so loadVideoData always runs
                // and can hide the spinner even when the fetch failed.
                mCaller.loadVideoData();
            }
            Log.d("mtag","finished second load");
            return 0L;
        }
    }
}
