/*
 * Shows the posts of the application's current section in a grid and wires up the shared
 * navigation, refresh, settings and audio controls around it. onCreate sets up the window and a
 * gesture detector. The layout, post list, adapter and all listeners are rebuilt on every onResume
 * from the section position held by the shared SFApplication singleton. Click handlers then write
 * the chosen post or playback flags back into that singleton. While a full sync runs, touches and
 * the back key are blocked.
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
import com.selriro.thesharefaithapp.adapters.SFPostAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFPostModel;

/* Base activity that presents the posts of the current section in a grid.
     */

public class SFBlogBaseActivity extends Activity {

	private GridView mGridView;
	private ListView mMainNavList;

   
    private ImageView mOpenSettingsButton;
    /**
     * Forwards touches on the grid to mDetector, so swipes over the grid reach the same
     * SFGestureListener as swipes elsewhere.
     */
    private View.OnTouchListener mGestureListener;
	private GestureDetector mDetector;
	private ImageView mPlaybutton;
	private ImageView mRefreshButton;

	/**
	 * Assigned anew in each onResume before loadInterface runs, because loadInterface reads it for
	 * the icon tint.
	 */
	private SFConfig mConfig;

	private SFApplication mApplication;

	private SFAppData mAppData;

	/**
	 * Built from the section's content IDs in the same order the adapter receives, so a grid
	 * position indexes straight into this array.
	 */
	private SFPostModel[] mPosts;

	private ListAdapter mAdapter;
	
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//if we're on phone we want to make sure we're in portait. on a tablet we don't:
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Phones are locked to portrait, while tablets keep whatever orientation the system
		// chooses.
		if(!SFConfig.isTablet()) {
	       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
        this.mDetector = new GestureDetector(this, new SFGestureListener());
        // The detector is created first so the listener's lookup of mDetector at touch time finds
        // an object.
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };


	}

    @Override
    protected void onResume() {
        super.onResume();
        //Log screen
        mApplication.logScreen("post_list");
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "posts";
        // A position of -2 makes this screen close itself at once without building anything, so
        // nothing else in this branch runs.
        if (mApplication.currentPostPosition == -2) {
            finish();
        } else {
            mApplication.currentSectionPosition = mApplication.currentPostPosition;
            //config used to get system color scheme
            mConfig = new SFConfig();
            // The section position picks the layout, and it must be set before any findViewById
            // below, since every view looked up comes from it.
            int layout = mAppData.getLayout(mApplication.currentPostPosition);
            SFSharedUIMethods.setBaseView(this, layout);
            Integer[] contentIDs = mAppData.getPostSectionContentIDByPosition(mApplication.currentPostPosition);
            mPosts = new SFPostModel[contentIDs.length];
            // Each resume makes fresh post models, one per content ID, so an empty ID array yields
            // an empty grid.
            for (int i = 0; i < contentIDs.length; i++) {
                SFPostModel post = new SFPostModel(contentIDs[i]);
                mPosts[i] = post;
            }
            mAdapter = new SFPostAdapter(mApplication, mPosts);
            mGridView = (GridView) findViewById(R.id.slide_right);
            mGridView.setAdapter(mAdapter);
            // Must follow setBaseView, because loadInterface looks up the navigation and button
            // views in the layout just set.
            loadInterface();
            mGridView.setOnTouchListener(mGestureListener);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The tapped post is stored on the application before the view swap, so the
                    // detail view can read it, and its index is passed along.
                    mApplication.setSfCurrentPost(mPosts[i]);
                    SFSharedUIMethods.swapToViewWithTag("postdetail", i);
                }
            });
            SFSharedUIMethods.setAudioControls();
            mPlaybutton = (ImageView) this.findViewById(R.id.playcontrol_play_button);
            // The play control is found only after setAudioControls runs, and its click toggles
            // playback through the application's media player.
            mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
            mApplication.didResume(mConfig);
        }
    }

	@Override
	public void onBackPressed() {
        // The checks run in priority order: a running full sync blocks leaving, an open menu is
        // closed instead of leaving, and only otherwise does the activity finish with a slide to
        // the right.
        if(mApplication.isDoingFullSync){
            SFApplication.makeToast("Please wait for sync to finish");
        }else if (mApplication.isNavOpen){
            SFSharedUIMethods.closeMenu();
        } else {
            this.finish();
            //make sure we go back to the right activity.
           overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /**
     * Builds a click handler for one of two action strings. Any other string gives a handler that
     * does nothing.
     */
    private View.OnClickListener navItemListener(final String action){
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(action.equals("opennav")){
                    if (!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    }else{
                        SFSharedUIMethods.closeMenu();
                    }
                }
                // The open menu is closed before the downloads screen is started, so it is not
                // left open underneath.
                if(action.equals("listennav")){

                    if (mApplication.isNavOpen) {
                        SFSharedUIMethods.closeMenu();
                    }
                    Intent intent = new Intent(mApplication.getCurrentActivity(),
                            SFDownloadsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);

                }
            }


        };

        return listener;
    }
	
	private View.OnClickListener audioControlsListener(final String action) {
	   return new View.OnClickListener(){
			public void onClick(View inputView) {
				// The tap flips the state. If audio is playing it pauses and shows the play icon,
				// otherwise it starts and shows the pause icon, so the icon always offers the
				// opposite action. The Bible and sermon paused flags only change when their
				// playing flag is set.
				if(action.equals("playbutton")){
					//if we're playing:
					if(mApplication.getSfMediaPlayer().isPlaying()){
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);
                        if(mApplication.isBiblePlaying){
                            mApplication.isBibleAudioPaused=true;
                            mApplication.logEvent("bible_audio", "pause");
                        }
                        if(mApplication.isSermonPlaying){
                            mApplication.isSermonPaused=true;
                        }
					}else{
						mApplication.startMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_pause);
                        if(mApplication.isBiblePlaying){
                            mApplication.isBibleAudioPaused=false;
                            mApplication.logEvent("bible_audio", "play");
                        }
                        if(mApplication.isSermonPlaying){
                            mApplication.isSermonPaused=false;
                        }
					}
				}
			}
	    };
	}

   
    private void loadInterface(){
        SFConfig config = new SFConfig();
        LinearLayout mainNavTitleContainer = (LinearLayout)this.findViewById(R.id.navMenuContainer);
        // The configured colors are stored without a leading '#', so one is added before parsing.
        mainNavTitleContainer.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
        TextView mainNavTitle =(TextView)this.findViewById(R.id.navMenuTitle);
        mainNavTitle.setText(config.mAppTitle);
        ImageButton openNavButton = (ImageButton)this.findViewById(R.id.openMenuImageButton);
        openNavButton.setOnClickListener(navItemListener("opennav"));
        ImageButton openListenButton = (ImageButton)this.findViewById(R.id.openListenImageButton);
        openListenButton.setOnClickListener(navItemListener("listennav"));
        mMainNavList =(ListView)this.findViewById(R.id.mainNavListView);
        SFNavMenuAdapter sfNavAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // The tap handler comes from the application's shared navigation adapter, the same adapter
        // then set on the list.
        mMainNavList.setOnItemClickListener(sfNavAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
        this.layoutSetup();
        //add refresh action buttons.
        mRefreshButton =(ImageView)this.findViewById(R.id.refreshArrows);
        // The text color chosen for the navigation background also tints the refresh and settings
        // icons through MULTIPLY.
        String colorString =mConfig.customFontColorForNavColor();
        int color = Color.parseColor("#"+colorString);
        mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        //holding the button longer than five seconds triggers a full refresh
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            // Press time of the current gesture, kept per listener and reset on each ACTION_DOWN.
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Returning true on ACTION_DOWN claims the gesture, which is what lets the
                    // matching ACTION_UP reach this listener.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    long timeElapsed = now - then;
                    // Held 6200 ms gives 6200 > 5000, so a full refresh runs. Held 1200 ms gives
                    // an ordinary refresh. Exactly 5000 ms also counts as ordinary.
                    if (timeElapsed > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                }
                return false;
            }
        });

        mOpenSettingsButton =(ImageView)this.findViewById(R.id.openSettingsButton);
        mOpenSettingsButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mOpenSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is closed before the settings screen is started.
                SFSharedUIMethods.closeMenu();
                Intent intent = new Intent(mApplication, SFSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            }
        });

        // If a sync is already running when the screen is built, the refresh arrows start
        // animating right away.
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();

        }
    }

    private void layoutSetup() {
        // The menu button gets its icon here, after its click listener was attached in
        // loadInterface.
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.openMenuImageButton);
        imageButton.setBackgroundResource(R.drawable.openmenu);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The detector sees every touch that no child consumed, but the return value is still the
		// default one from super.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		// Both low memory and every trim level clear the post adapter's cache, whatever the level.
		this.clearCache();
	}
	
	@Override
	public void onTrimMemory(int level){
		super.onTrimMemory(level);
		this.clearCache();
	}
	
	//clear the cache:
	public void clearCache(){
		// There is no adapter before onResume, nor when onResume finished the activity at once.
		if (mAdapter != null) {
			((SFPostAdapter)mAdapter).clearCache();
		}
	}

    //swallow all touches while a full sync is running
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Returning true marks the event as handled before any child view sees it, so the grid,
        // buttons and menu are all unresponsive until the full sync ends.
        if(mApplication.isDoingFullSync){
            return true;
        }else{
        // Otherwise the event is dispatched normally and its result reported.
        return super.dispatchTouchEvent(ev);
        }

    }

}
