/*
 * Shows one sermon series as a header (title and/or image), a list of its sermons and a detail
 * panel that expands under the tapped sermon with its description and download, notes and watch
 * buttons. Nearly all setup runs in onResume, so it is redone each time the screen returns: sermon
 * models are built from the section's ids (the first 20 at once, the rest on a background thread),
 * then the header, nav bar, list taps and play control are wired. Open/closed panel state, nav
 * state, the current sermon and the playback flags are shared through the SFApplication singleton.
 * showSermonDetails and hideSermonDetails set and clear that panel flag and resize the list to
 * match.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.LimitedMapCache;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.adapters.SFSeriesListAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFProgressDownload;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;

import java.io.File;
import java.util.HashMap;

public class SFPlaylistActivity extends Activity {
    /**
     * One listener is shared by the list and the detail panel. It passes every event to mDetector
     * and swallows drags while the panel is open.
     */
    private View.OnTouchListener mGestureListener;
    private SFAppData mAppData;
    private SFConfig mConfig;
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
    private BitmapFactory.Options mOptions;
    private TextView mTitle;
    private ImageView mImage;
    private FrameLayout mPlaceholder;
    private SFSermonSeriesModel mPlaylist;
    /**
     * Content ids for the current section, filled in onResume. Its length fixes the size of
     * mSermons.
     */
    private Integer[] mSeriesSectionIds;
    /**
     * Indexed like mSeriesSectionIds and shared with the list adapter, so entries filled later by
     * loadSermons appear once the adapter is notified.
     */
    private SFSermonModel[] mSermons;
    private GestureDetector mDetector;
    private ImageView mPlaybutton;
    private SFApplication mApplication;
    private ImageView mRefreshButton;
    private ListView mMainNavList;
    private ListAdapter mAdapter;
    private RelativeLayout slideRight;
    private RelativeLayout mSermonDetails;
    private ListView mSermonsListView;
    private SFSermonModel mCurrentSermon;
    /**
     * List position of the last tapped sermon. setPlayButton uses it to find that row's view.
     */
    private int mCurrentPosition;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_playlist_single);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!SFConfig.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.mApplication = SFApplication.getInstance();
        this.mAppData = new SFAppData();
        this.mDetector = new GestureDetector(this, new SFGestureListener());
        this.mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                mDetector.onTouchEvent(event);
                // While the detail panel is open, move events are consumed so the shrunken list
                // and the panel do not scroll under the finger. Other events return false so
                // clicks still reach the list.
                if (event.getAction() == android.view.MotionEvent.ACTION_MOVE && mApplication.isSermonDetailsOpen) {
                    return true;
                } else {
                    return false;
                }

            }

        };
    }

    @Override
    protected void onResume(){
        super.onResume();
        mApplication.logScreen("sermons_in_series_list");
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "sermondetail";
        // A section position of -2 closes this screen at once. The return keeps the rest of
        // onResume from wiring views on a finishing activity. Any other value is reset to -1
        // below.
        if (mApplication.currentSectionPosition == -2){
            this.finish();
            return;
        }
        mApplication.currentSectionPosition = -1;
        this.mConfig = new SFConfig();
        this.mSermonsListView = (ListView)findViewById(R.id.sermons_ListView);
        this.mSeriesSectionIds = this.mAppData.getSermonSectionContentIDByPosition();
        // The array is sized for every id in the section. The adapter is given this same array, so
        // entries from index 20 on stay null, and a tap on their rows does nothing, until
        // loadSermons has built them and the adapter is told.
        this.mSermons = new SFSermonModel[mSeriesSectionIds.length];
        // Worked case with 45 ids: this loop builds indexes 0..19, then loadSermons(20) on the
        // thread builds 20..39 and recurses with 40 to build 40..44. With 20 or fewer ids,
        // everything is built here and no thread starts.
        final int defaultMax = 20;
        if (this.mSeriesSectionIds.length <= defaultMax){
            for (int j=0;j<this.mSeriesSectionIds.length; j++){
                this.mSermons[j] = new SFSermonModel(this.mSeriesSectionIds[j], this.mApplication.getSfCurrentPlaylist().mId);
            }
            this.mAdapter = new SFSeriesListAdapter(this.mApplication, this.mSermons);
            this.mSermonsListView.setAdapter((SFSeriesListAdapter)this.mAdapter);
        }
        else{ // more than 20
            for (int j=0;j<defaultMax; j++){
                this.mSermons[j] = new SFSermonModel(this.mSeriesSectionIds[j], this.mApplication.getSfCurrentPlaylist().mId);
            }
            this.mAdapter = new SFSeriesListAdapter(this.mApplication, this.mSermons);
            this.mSermonsListView.setAdapter((SFSeriesListAdapter)this.mAdapter);
            // The extra sermons are built off the main thread. Only the adapter notification is
            // sent back with runOnUiThread, because list adapters must be signalled on the UI
            // thread.
            Thread mThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        loadSermons(defaultMax);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((SFSeriesListAdapter) mAdapter).notifyDataSetChanged();
                            }
                        });
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
        }
        // Must be assigned before setHeader, which reads the playlist's thumbnail and title.
        this.mPlaylist = this.mApplication.getSfCurrentPlaylist();
        this.mTitle = (TextView)findViewById(R.id.title_textView);
        this.mImage = (ImageView) findViewById(R.id.header_imageView);
        // setHeader needs mTitle, mImage, mConfig and mPlaylist already set. For layout 0 it also
        // swaps mTitle to a different view.
        this.setHeader();
        this.slideRight = (RelativeLayout)findViewById(R.id.slide_right);
        // loadInterface reads mConfig for the refresh icon colour, so mConfig has to be created
        // first, as it is above.
        loadInterface();
        this.mSermonDetails = (RelativeLayout)findViewById(R.id.sermon_detals);
        this.mWebView = (WebView)findViewById(R.id. content_webView);
        this.mSermonDetails.setOnTouchListener(this.mGestureListener);
        this.mSermonsListView.setOnTouchListener(this.mGestureListener);
        // A tap on a closed panel opens details for that row. A tap while the panel is open only
        // closes it, though the tapped sermon has already been stored as current.
        this.mSermonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,final  View view, final int position, long id) {
                    // Null rows are sermons still being built by loadSermons, so a tap on them is
                    // ignored.
                    if (mSermons[position] == null) {
                        return;
                    }
                    mCurrentPosition = position;
                    mCurrentSermon = mSermons[position];
                    mApplication.setSfCurrentSermon(mCurrentSermon);
                    // Closed panel: fade the list out, then on animation end open the details,
                    // mark this row's play icon and date colour, expand the panel and fade the
                    // list back in.
                    if (!mApplication.isSermonDetailsOpen){
                        Animation anim = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation ani) {
                                // Animate it back in
                                showSermonDetails(position);
                                // Find the details for selected cell
                                ImageView imageView = (ImageView) view.findViewById(R.id.sermonPlayImageView);
                                imageView.setVisibility(View.VISIBLE);
                                TextView playDateTextview = (TextView)view.findViewById(R.id.sermonPlayDate);
                                playDateTextview.setTextColor(Color.parseColor("#"+(mConfig.mNavColor)));
                                // The row shows the stop icon only when this sermon is the one now
                                // playing and not paused. Otherwise it shows play.
                                if (mApplication.isSermonPlaying && mCurrentSermon.mId == mApplication.getNowPlayingSermon().mId && !mApplication.isSermonPaused ){
                                    imageView.setImageResource(R.drawable.audio_stop);
                                }
                                else{
                                    imageView.setImageResource(R.drawable.audio_play);
                                }
                                Animation anim = AnimationUtils.loadAnimation(mApplication, R.anim.sf_details_expand_up);
                                mSermonDetails.startAnimation(anim);
                                Animation anim2 = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
                                mSermonsListView.startAnimation(anim2);
                            }
                            public void onAnimationRepeat(Animation ani) {}
                            public void onAnimationStart(Animation ani) {}
                        });
                        mSermonsListView.startAnimation(anim);
                    }
                    else{
                        Animation anim = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation ani) {
                                mSermonsListView.setVisibility(View.INVISIBLE);
                            }
                            public void onAnimationRepeat(Animation ani) {}
                            public void onAnimationStart(Animation ani) {}
                        });
                        mSermonsListView.startAnimation(anim);
                        Animation anim2 = AnimationUtils.loadAnimation(mApplication, R.anim.sf_menu_collapse_up);
                        anim2.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation ani) {
                                // Animate it back in
                                hideSermonDetails();
                                mSermonsListView.setVisibility(View.VISIBLE);
                                Animation anim = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
                                mSermonsListView.startAnimation(anim);
                            }
                            public void onAnimationRepeat(Animation ani) {}
                            public void onAnimationStart(Animation ani) {}
                        });
                        mSermonDetails.startAnimation(anim2);
                    }
            }
        });
        // Refreshes the shared playback controls, then attaches this screen's own play/pause
        // handler to the play button.
        SFSharedUIMethods.setAudioControls();
        View.OnClickListener picturePlay = this.audioControlsListener("playbutton");
        this.mPlaybutton = (ImageView)findViewById(R.id.playcontrol_play_button);
        this.mPlaybutton.setOnClickListener(picturePlay);
        this.mApplication.didResume(this.mConfig);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The panel is closed on pause so the list is back at full height when the screen returns.
        // The flag is cleared here as well as inside hideSermonDetails.
        if (this.mApplication.isSermonDetailsOpen){
            this.hideSermonDetails();
            this.mApplication.isSermonDetailsOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in priority order: blocked while a full sync runs, then close
        // the nav menu, then close the detail panel, else leave the screen.
        if (mApplication.isDoingFullSync){
            SFApplication.makeToast("Please wait for sync to finish");
        }
        else if (mApplication.isNavOpen){
            SFSharedUIMethods.closeMenu();
        }
        else if(mApplication.isSermonDetailsOpen){
            this.hideSermonDetails();
        }
        else{
            this.finish();

            // Runs right after finish so the exit uses the slide-to-right pair instead of the
            // default transition.
            overridePendingTransition(R.anim.sf_activity_slidein_left,R.anim.sf_activity_slideout_right);
        }
    }

    /**
     * Marks the panel open and shrinks the list to one item's height so only the selected row sits
     * above the panel. Then it shows the download, notes and watch buttons that apply to the
     * sermon at pos. The description comes from mCurrentSermon, which the tap handler sets to the
     * same entry as mSermons[pos].
     */
    public void showSermonDetails(final int pos){
        mApplication.isSermonDetailsOpen = true;
        ViewGroup.LayoutParams slideRightParam = this.mSermonsListView.getLayoutParams();
        // The list height becomes one list-item height, so after setSelection below the chosen row
        // is the only one visible.
        slideRightParam.height = (int)this.mApplication.getResources().getDimension(R.dimen.sf_sermon_list_item_height);
        this.mSermonsListView.setLayoutParams(slideRightParam);
        final String content = this.mCurrentSermon.mDescription;
        final HashMap<String, String> envelope = SFUtil.htmlEnvelope();
        this.mWebView.setBackgroundColor(Color.BLACK);
        this.mWebView.setAlpha(1.0f);
        final SFSermonModel sermon = this.mSermons[pos];
        // Progress is compared with 100, so a download is offered only for downloadable sermons
        // whose audio has not fully arrived.
        if (sermon.mIsDownloadable && sermon.mAudioDownloadProgress != 100){
            Drawable drawable = this.mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            // Colours are built as "#" plus the config's hex value. Color.parseColor throws
            // IllegalArgumentException if the config holds a malformed value.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#"+(mConfig.customFontColorForNavColor())), PorterDuff.Mode.MULTIPLY));
            CircularProgressButton downloadButton = (CircularProgressButton)findViewById(R.id.download_button);
            // This changes the background img for the download button
            downloadButton.setBackgroundDrawable(drawable);
            downloadButton.setTextColor(Color.parseColor("#"+(mConfig.customFontColorForNavColor())));
            downloadButton.setText(this.getResources().getString(R.string.button_download));
            downloadButton.setSpinningBarColor(Color.parseColor("#"+(mConfig.customFontColorForNavColor())));
            downloadButton.setBackgroundColor(Color.TRANSPARENT);
            downloadButton.setVisibility(View.VISIBLE);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                // Each click replaces this with a new SFProgressDownload bound to the tapped
                // button, which spins until the download reports back.
                SFProgressDownload download;

                public void onClick(View v) {
                    mApplication.logEvent("series_action", "download");
                    SFUtil.logSiteEvent("Download audio");
                    download = new SFProgressDownload();
                    download.mProgressButton = (CircularProgressButton)v;
                    download.mProgressButton.startAnimation();
                    download.mDownloadType = "sermonaudio";
                    download.mSermon = sermon;
                    try {
                        download.downloadFile(sermon.mAudioUrl);
                    }
                    catch(Exception ex) {
                        download.mHadError = true;
                        SFApplication.makeToast(mApplication.getString(R.string.network_error) + ex.getLocalizedMessage());
                    }
                }
            });
        }
        // Notes
        if(sermon.mNotesUrl != null && !sermon.mNotesUrl.equals("")){
            Drawable drawable = this.mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#"+(mConfig.customFontColorForNavColor())), PorterDuff.Mode.MULTIPLY));
            CircularProgressButton notesButton = (CircularProgressButton)findViewById(R.id.notes_button);

            notesButton.setBackgroundDrawable(drawable);
            notesButton.setTextColor(Color.parseColor("#"+(mConfig.customFontColorForNavColor())));
            notesButton.setText(this.getResources().getString(R.string.button_notes));
            notesButton.setBackgroundColor(Color.TRANSPARENT);
            notesButton.setVisibility(View.VISIBLE);
            notesButton.setOnClickListener(new View.OnClickListener() {
                SFProgressDownload download;
                ProgressBar mProgressBar;

                public void onClick(View v) {
                    mApplication.logEvent("series_action", "notes");
                    SFUtil.logSiteEvent("Sermon notes");
                    mApplication.logScreen("notes");
                    // An empty local notes location means the file is not yet stored, so it is
                    // downloaded. Otherwise the stored file is opened from the custom asset path.
                    // mNotesLocation must not be null here.
                    if(sermon.mNotesLocation.length() < 1){
                        download = new SFProgressDownload();
                        download.mProgressButton = (CircularProgressButton)v;
                        download.mDownloadType = "sermonnotes";
                        download.mSermon = sermon;
                        try {
                            download.downloadFile(sermon.mNotesUrl);
                        }
                        catch(Exception ex) {
                            download.mHadError = true;
                            SFApplication.makeToast(mApplication.getString(R.string.network_error) + ex.getLocalizedMessage());
                        }
                    }
                    else{
                        mApplication.showNotesFile(mConfig.mCustomAssetPath + sermon.mNotesLocation);
                    }
                }
            });
        }
        // Watch
        if(sermon.mVideoUrl != null && !sermon.mVideoUrl.equals("")){
            Drawable drawable = this.mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#"+(mConfig.customFontColorForNavColor())), PorterDuff.Mode.MULTIPLY));
            CircularProgressButton watchButton = (CircularProgressButton)findViewById(R.id.watch_button);
            watchButton.setBackgroundDrawable(drawable);
            watchButton.setTextColor(Color.parseColor("#"+(mConfig.customFontColorForNavColor())));
            watchButton.setText(this.getResources().getString(R.string.button_watch));
            watchButton.setBackgroundColor(Color.TRANSPARENT);
            watchButton.setVisibility(View.VISIBLE);
            watchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mApplication.logEvent("series_action", "watch");
                    SFUtil.logSiteEvent("Watch sermon");
                    mApplication.logScreen("watch");
                    mApplication.launchVideo(sermon.mVideoUrl);
                }
            });
        }
        // Now animate in the text
        mSermonsListView.post(new Runnable() {
            public void run() {
                // Update content
                mWebView.loadDataWithBaseURL(null, envelope.get("head")+content+envelope.get("tail"), "text/html; charset=UTF-8", null, null);
                mSermonsListView.setSelection(pos);
                mSermonDetails.invalidate();
            }
        });
    }

    /**
     * Undoes showSermonDetails: the list height is set back to the slide_right container's current
     * height and the flag is cleared. It hides all three action buttons so the next sermon only
     * shows the buttons it needs. It also reverts the play icon and white date colour that the tap
     * handler set.
     */
    public void hideSermonDetails(){
        ViewGroup.LayoutParams slideRightParam = this.mSermonsListView.getLayoutParams();
        slideRightParam.height = this.slideRight.getHeight();
        this.mSermonsListView.setLayoutParams(slideRightParam);
        this.mApplication.isSermonDetailsOpen = false;
        this.mWebView.loadUrl("");
        CircularProgressButton butt = (CircularProgressButton)findViewById(R.id.download_button);
        butt.setVisibility(View.INVISIBLE);
        butt = (CircularProgressButton)findViewById(R.id.notes_button);
        butt.setVisibility(View.INVISIBLE);
        butt = (CircularProgressButton)findViewById(R.id.watch_button);
        butt.setVisibility(View.INVISIBLE);
        ImageView imageView = (ImageView) findViewById(R.id.sermonPlayImageView);
        imageView.setVisibility(View.INVISIBLE);
        TextView playlistCaptionTextview = (TextView)findViewById(R.id.sermonPlayDate);
        playlistCaptionTextview.setTextColor(Color.WHITE);

    }

    /**
     * "opennav" closes this screen with the slide-to-right transition. "listennav" closes the nav
     * menu if it is open, then opens SFDownloadsActivity sliding in from the right. Any other
     * action string does nothing.
     */
    private View.OnClickListener navItemListener(final String action){
        View.OnClickListener cl = new View.OnClickListener() {
            public void onClick(View v) {
                if (action.equals("opennav")){
                    finish();
                    overridePendingTransition(R.anim.sf_activity_slidein_left,R.anim.sf_activity_slideout_right);
                }
                else if (action.equals("listennav")) {
                    // Open Listen activity
                    if (mApplication.isNavOpen){
                        SFSharedUIMethods.closeMenu();
                    }
                    Intent myIntent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right,R.anim.sf_activity_slideout_left);
                }
            }
        };
        return cl;
    }

    /**
     * Toggles the shared media player. The button image shows the next available action (play
     * while paused, pause while playing). Bible and sermon pause flags are updated to match, Bible
     * audio events are logged, and for sermons the list row icon is refreshed.
     */
    private View.OnClickListener audioControlsListener(final String action) {
        View.OnClickListener pictureListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (action.equals("playbutton")) {
                    if (mApplication.getSfMediaPlayer().isPlaying()) {
                        mApplication.pauseMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_play);
                        if (mApplication.isBiblePlaying){
                            mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
                        }
                        if (mApplication.isSermonPlaying){
                            mApplication.isSermonPaused = true;
                            setPlayButton();
                        }
                    } else {
                        mApplication.startMediaPlayer();
                        mPlaybutton.setImageResource(R.drawable.audio_pause);
                        if (mApplication.isBiblePlaying){
                            mApplication.isBibleAudioPaused = false;
                            mApplication.logEvent("bible_audio", "play");

                        }
                        if (mApplication.isSermonPlaying){
                            mApplication.isSermonPaused = false;
                            setPlayButton();
                        }
                    }
                }
            }
        };
        return pictureListener;
    }

    /**
     * Only acts while the panel is open and the app's current sermon is the same object as the row
     * at mCurrentPosition. The row icon shows stop while that sermon plays unpaused, and play
     * otherwise.
     */
    public void setPlayButton(){
        if (mApplication.isSermonDetailsOpen){
            if (mApplication.getSfCurrentSermon() == mSermons[mCurrentPosition]){
                String fileName = "play";
                if (mApplication.isSermonPlaying && !mApplication.isSermonPaused){
                    fileName = "stop";
                }
                // ListView children cover only visible rows, so the child index is the position
                // minus the first visible position. For example, position 12 with row 10 at the
                // top gives child 2.
                View mCardsPlayerView = mSermonsListView.getChildAt(mCurrentPosition - mSermonsListView.getFirstVisiblePosition());
                String drawableName = "audio_"+fileName;
                // The drawable is looked up by name, either "audio_play" or "audio_stop", in this
                // app's package.
                int resId = this.mApplication.getResources().getIdentifier(drawableName, "drawable", this.mApplication.getPackageName());
                ImageView imageView = (ImageView) mCardsPlayerView.findViewById(R.id.sermonPlayImageView);
                imageView.setImageResource(resId);
                mCardsPlayerView.refreshDrawableState();
            }
        }
    }

    /**
     * Colours and titles the nav bar from a fresh SFConfig and wires the menu and listen buttons.
     * It attaches the shared nav menu adapter with a tap handler bound to this activity and sets
     * up the refresh control.
     */
    private void loadInterface(){

        SFConfig config = new SFConfig();
        LinearLayout menuTitleLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
        menuTitleLayout.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
        TextView navMenuTitle = (TextView)findViewById(R.id.navMenuTitle);
        navMenuTitle.setText(config.mAppTitle);
        ImageButton openMenuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        openMenuButton.setOnClickListener(this.navItemListener("opennav"));
        ImageButton openListenButton = (ImageButton)findViewById(R.id.openListenImageButton);
        openListenButton.setOnClickListener(this.navItemListener("listennav"));
        // Load main menu
        this.mMainNavList = (ListView) findViewById(R.id.mainNavListView);
        SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        AdapterView.OnItemClickListener clk =  navMenuAdapter.handleTap(this);
        this.mMainNavList.setOnItemClickListener(clk);
        this.mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
        // Turns the menu button into the close icon with vertical padding.
        this.layoutSetup();
        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);

        final int textOnColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(textOnColor, PorterDuff.Mode.MULTIPLY);
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            long then = 0L;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture,
                // so the matching ACTION_UP arrives.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    then = System.currentTimeMillis();
                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    long now = System.currentTimeMillis();
                    long diff = now - then;
                    // Holding longer than 5000 ms triggers a full refresh. For example, a press
                    // released 6200 ms after going down gives diff 6200, so fullrefresh runs,
                    // while a 300 ms tap runs a normal refresh.
                    if (diff > 5000) { // 5 seconds
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                }
                return false;
            }
        });
        // If a sync is already in progress when the screen is built, the refresh animation is
        // restarted to show it.
        if (this.mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }
    }

    private void layoutSetup(){
        ImageButton navButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        // getDP converts the 10 dp padding to pixels for this screen's density.
        navButton.setPadding(0, this.mApplication.getDP(10), 0, this.mApplication.getDP(10));
        navButton.setImageResource(R.drawable.sf_control_x_regular);

    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Receives touches that no child view consumed, so gestures are still seen outside the
        // list and panel.
        this.mDetector.onTouchEvent(me);
        return super.onTouchEvent(me);
    }

    /**
     * Reads the layout type and title flag for the current playlist position, then sizes the image
     * for that layout. It shows the title and the thumbnail image only when their conditions hold.
     */
    private void setHeader(){
        int layout = this.mAppData.getLayout(this.mApplication.currentPlaylistPosition);
        boolean isTitleEnabled = this.mAppData.getIsTitleEnabled(this.mApplication.currentPlaylistPosition);
        // Must run before the title is set: for layout 0 it hides the default title and swaps
        // mTitle for another view.
        this.setupHeaderImage(layout);
        File mHeaderFile = new File(this.mConfig.mCustomAssetPath + this.mPlaylist.mThumbnail);
        mOptions = SFUtil.commonImgOpt();
        if (this.mPlaylist != null){
            String title = SFUtil.stripHtml(this.mPlaylist.mShowSeriesTitle);
            if (this.mTitle != null){
                // The title is shown if it is non-empty and either titles are enabled, the layout
                // is 1, or the layout is 0 with no thumbnail. In every other case it is hidden.
                if (!title.equals("") && isTitleEnabled){
                    mTitle.setText(title);
                    this.mTitle.setVisibility(View.VISIBLE);
                }
                else if (!title.equals("") && layout == 1){
                    mTitle.setText(title);
                    this.mTitle.setVisibility(View.VISIBLE);
                }
                else if (layout == 0 && !title.equals("") && mPlaylist.mThumbnail.length() < 1){
                    mTitle.setText(title);
                    this.mTitle.setVisibility(View.VISIBLE);
                }
                else {
                    this.mTitle.setVisibility(View.GONE);
                }
            }
            // The image is shown only when a thumbnail name is set and that file exists under the
            // custom asset path. Otherwise the view is cleared and removed from layout.
            if (this.mPlaylist.mThumbnail.length() > 0 && mHeaderFile.exists()){
                Bitmap bmp = BitmapFactory.decodeFile(mHeaderFile.getAbsolutePath(), mOptions);
                mImage.setImageBitmap(bmp);
                mImage.setVisibility(View.VISIBLE);
            }
            else{
                this.mImage.setImageBitmap(null);
                this.mImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fills mSermons from index next to the end in chunks of 20, recursing one level per chunk.
     * For example, 45 ids with next 20 builds 20..39, recurses with 40 and builds the last 5. When
     * the remainder is 20 or fewer, such as 40 ids with next 20, everything is built in one pass.
     */
    private void loadSermons(int next){
        final int defaultMax = 20;
        if ((this.mSeriesSectionIds.length - next) > defaultMax ){
            int added = next;
            for (int j=next; j<next+defaultMax; j++){
                this.mSermons[j] = new SFSermonModel(this.mSeriesSectionIds[j], this.mApplication.getSfCurrentPlaylist().mId);
                // After the loop, added equals next plus 20, the start index for the recursive
                // call.
                ++added;
            }
            loadSermons(added);
        }
        else{
            for (int j=next; j<this.mSeriesSectionIds.length; j++){
                this.mSermons[j] = new SFSermonModel(this.mSeriesSectionIds[j], this.mApplication.getSfCurrentPlaylist().mId);
            }
        }
    }

    /**
     * Layout 0 moves the title to another view. Layout 1 makes the image square, and layout 2
     * makes it 1.33 times as wide as it is tall; both add 20 dp top and 10 dp bottom margins.
     * Other values change nothing, and the method always returns null.
     */
    private View setupHeaderImage(int layout){
        if (layout == 0){
            this.mTitle.setVisibility(View.GONE);
            this.mTitle = (TextView)findViewById(R.id.gamut_title);
        }
        else if (layout == 1){
            ViewGroup.LayoutParams params = this.mImage.getLayoutParams();
            params.width = params.height;
            this.mImage.setLayoutParams(params);
            // This casts the same params object fetched above, so the margins set on it are
            // applied by the following setLayoutParams. The cast requires the parent to supply
            // margin-capable layout params.
            ViewGroup.MarginLayoutParams tlp = (ViewGroup.MarginLayoutParams) this.mImage.getLayoutParams();
            tlp.topMargin = this.mApplication.getDP(20);
            tlp.bottomMargin = this.mApplication.getDP(10);
            this.mImage.setLayoutParams(params);
        }
        else if (layout == 2){
            ViewGroup.LayoutParams imageParam = this.mImage.getLayoutParams();
            // Width comes from the current height and is truncated. For example, height 150 gives
            // 199.5, stored as 199.
            imageParam.width = (int)((float)(1.33*(double)imageParam.height));
            this.mImage.setLayoutParams(imageParam);
            ViewGroup.MarginLayoutParams tlp = (ViewGroup.MarginLayoutParams) this.mImage.getLayoutParams();
            tlp.topMargin = this.mApplication.getDP(20);
            tlp.bottomMargin = this.mApplication.getDP(10);
            this.mImage.setLayoutParams(imageParam);
        }
        return null;
    }
}
