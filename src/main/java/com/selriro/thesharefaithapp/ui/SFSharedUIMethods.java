/*
 * Static helpers that act on whichever activity SFApplication reports as current. They open maps
 * and web links in outside apps, switch between the app's section activities, slide the navigation
 * menu, size and fill the audio footer, run data syncs behind an overlay and a spinning refresh
 * icon, show alerts, and poll the media player's position. All shared state lives on the
 * SFApplication singleton: isNavOpen, isSyncing, isDoingFullSync, isElapseTimerRunning,
 * currentViewTag and the per-section positions. Because of this, a flag set while one activity is
 * showing still holds when the next activity calls in. Most navigation methods call closeMenu
 * before leaving a screen, so isNavOpen is false when the next activity starts.
 */
package com.selriro.thesharefaithapp.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBackgroundSync;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class SFSharedUIMethods {

    /**
     * Read once when the class is loaded, so SFApplication.getInstance() must already return the
     * live instance by then. Every method here reads and writes flags through this reference
     * instead of holding its own state.
     */
    static SFApplication mApplication = SFApplication.getInstance();
    private Handler mHandler = new Handler();

    /**
     * Fetches the address, city and state metadata of item i, URL-encodes each part and opens a
     * Google Maps query with ACTION_VIEW. If the metadata lookup returns null, the method returns
     * before anything is logged as leaving the app.
     */
    public static void launchMap(int i)
    {
        SFAppData mData = new SFAppData();
        final Activity mActivity = mApplication.getCurrentActivity();

        SFUtil.logSiteEvent("Launch map");

        HashMap<String, String> mAddress = mData.getMetaData(i, new String[]{"address", "city", "state"});

        if (mAddress == null)
            return;

        String mAddressLine1 = mAddress.get("address");
        String mCity = mAddress.get("city");
        String mState = mAddress.get("state");

        String urlString;

        // Encoding runs in order, so if one call throws, that part and any later parts stay
        // unencoded. The failure is only logged and the URL is still built.
        try {
            mAddressLine1 = URLEncoder.encode(mAddressLine1, "UTF-8");
            mCity = URLEncoder.encode(mCity, "UTF-8");
            mState = URLEncoder.encode(mState, "UTF-8");

        } catch(Exception e) {
            Log.d("Activity", "URL encoder caught: " + e.getLocalizedMessage());
        }

        urlString = "http://maps.google.com/maps?q=";
        // Each part is added only when it is non-empty. For example, address "1 Main St", city
        // "Springfield" and state "IL" encode to "1+Main+St", "Springfield" and "IL", giving
        // "...maps?q=1+Main+St,+Springfield+IL". With an empty address, the ",+" separator is left
        // out as well.
        if (mAddressLine1.length() > 0)
            urlString = urlString + mAddressLine1 + ",+";
        if (mCity.length() > 0)
            urlString = urlString + mCity + "+";
        if (mState.length() > 0)
            urlString = urlString + mState;

        // The leave_app event is logged before the launch, so it is recorded even when
        // startActivity throws. Such a throw, for instance when no app handles the URL, is caught
        // and logged.
        try {
            mApplication.logEvent("leave_app", "location");
            mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(urlString)));
        } catch(Exception e) {
            Log.d("MAP", "Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up the link URL of item i, stores it in currentLink, closes the menu and opens the URL
     * in an outside viewer. A null link returns before the menu is touched, and currentLink is
     * then left null.
     */
    public static void launchDonate(int i)
    {
        SFAppData mData = new SFAppData();
        final Activity mActivity = mApplication.getCurrentActivity();

        SFUtil.logSiteEvent("Launch donate");

        mApplication.currentLink = mData.getLinkURL(i);
        if (mApplication.currentLink == null) return;

        closeMenu();
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplication.currentLink));
        mApplication.logEvent("leave_app", "link");
        mActivity.startActivity(mIntent);

    }
    /**
     * Same flow as the item-based overload, but with a ready URL. A null url still overwrites
     * currentLink with null before the early return.
     */
    public static void launchDonate(String url) {
        final Activity mActivity = mApplication.getCurrentActivity();

        SFUtil.logSiteEvent("Launch donate");

        mApplication.currentLink = url;
        if (mApplication.currentLink == null) return;

        closeMenu();
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mApplication.logEvent("leave_app", "link");
        mActivity.startActivity(mIntent);
    }

    /**
     * Routes a section tag to its activity. Most branches copy currentSectionPosition into that
     * section's own position field, start the activity and play a slide-in-from-right transition.
     * Coming from "main" or "churchChooser" adds CLEAR_TOP and NEW_TASK, so the back stack above
     * the target is cleared. A tag matching no branch only logs the site event and stays on the
     * current screen.
     */
    public static void swapToViewWithTag(String viewTag, int position) {

        final Activity mActivity = mApplication.getCurrentActivity();
        SFUtil.logSiteEvent(viewTag);
        // "newsletter" and "posts" both open the blog base activity. Unlike the other branches,
        // the clearing flags are added here only when the current tag is "main", not
        // "churchChooser".
        if (viewTag.equals("newsletter") || viewTag.equals("posts")) {
            closeMenu();
            mApplication.currentPostPosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFBlogBaseActivity.class);
            if (mApplication.currentViewTag.equals("main"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("sermons")) {
            closeMenu();
            mApplication.currentPlaylistPosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFPlaylistBaseActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("contact")) {
            closeMenu();
            mApplication.currentConnectPosition = mApplication.currentSectionPosition;

            // When the contact screen is already showing, it is recreated rather than stacked a
            // second time, so it rebuilds using the currentConnectPosition just stored.
            if (mApplication.currentViewTag.equals("contact")) {
                mActivity.recreate();
                mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            } else {
                Intent mIntent = new Intent(mActivity, SFContactActivity.class);
                if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(mIntent);
                mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
            }
        }
      

        else if (viewTag.equals("postdetail")) {

            // The detail screens leave every section position field as it is; they open with
            // whatever the application currently holds.
            closeMenu();
            Intent mIntent = new Intent(mActivity, SFBlogActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("sermondetail")) {

            closeMenu();
            Intent mIntent = new Intent(mActivity, SFPlaylistActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("downloads")) {
            // Downloads is the one list section here that does not copy currentSectionPosition
            // into a field of its own.
            closeMenu();
            Intent mIntent = new Intent(mActivity, SFDownloadsActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("inbox")) {

            closeMenu();
            mApplication.currentInboxPosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFInboxActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("more")) {

            closeMenu();
            mApplication.currentMorePosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFMoreActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("bible")) {

            closeMenu();
            mApplication.currentBiblePosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFBibleActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("calendar")) {

            closeMenu();
            mApplication.currentCalendarPosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFCalendarActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
        else if (viewTag.equals("stream")) {

            closeMenu();
            mApplication.currentVideoStreamPosition = mApplication.currentSectionPosition;
            Intent mIntent = new Intent(mActivity, SFVideoStreamActivity.class);
            if (mApplication.currentViewTag.equals("main") || mApplication.currentViewTag.equals("churchChooser"))
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
        }
    }

    /**
     * Resets all eight section positions to the same value, -2, drops the cached navigation menu
     * adapter and sets isAppRestarting before starting SFMainActivity. The exit animation slides
     * right, unlike the slide-left exit used by forward navigation.
     */
    public static void restartApp() {
        mApplication.currentConnectPosition = -2;
        mApplication.currentBiblePosition = -2;
        mApplication.currentPostPosition = -2;
        mApplication.currentInboxPosition = -2;
        mApplication.currentMorePosition = -2;
        mApplication.currentPlaylistPosition = -2;
        mApplication.currentCalendarPosition = -2;
        mApplication.currentVideoStreamPosition = -2;

        mApplication.nullifyNavMenuAdapter();

        mApplication.isAppRestarting = true;

        final Activity mActivity = mApplication.getCurrentActivity();
        Intent mIntent = new Intent(mActivity, SFMainActivity.class);

        mActivity.startActivity(mIntent);
        mActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_right);
    }

    /**
     * Slides the slide_right view to the left_open_position offset over 250 ms. The audio footer
     * slides with it so both stay aligned, except on the downloads and bible screens, where the
     * footer is left in place. The isNavOpen guard makes repeated calls do nothing.
     */
    public static void openMenu() {
        final Activity mActivity = mApplication.getCurrentActivity();
        if (!mApplication.isNavOpen) {

            ObjectAnimator oa = ObjectAnimator.ofFloat(mActivity.findViewById(R.id.slide_right), "TranslationX",
                    mApplication.getResources().getDimension(R.dimen.left_open_position));
            oa.setInterpolator(new AccelerateDecelerateInterpolator());
            oa.setDuration(250);
            oa.start();

            if (!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible")) {
                ObjectAnimator oa2 = ObjectAnimator.ofFloat(mActivity.findViewById(R.id.audio_control_footer), "TranslationX",
                        mApplication.getResources().getDimension(R.dimen.left_open_position));
                oa2.setInterpolator(new AccelerateDecelerateInterpolator());
                oa2.setDuration(250);
                oa2.start();
            }

            mApplication.isNavOpen = true;
        }
    }

    /**
     * Mirror of openMenu. It animates both views back to a translation of 0 and clears isNavOpen.
     * When the menu is already closed nothing happens, which lets the navigation methods call this
     * without checking first.
     */
    public static void closeMenu() {
        final Activity mActivity = mApplication.getCurrentActivity();
        if (mApplication.isNavOpen) {

            ObjectAnimator oa = ObjectAnimator.ofFloat(mActivity.findViewById(R.id.slide_right), "TranslationX",
                    0);
            oa.setDuration(250);
            oa.start();

            // The skip list must match openMenu's list; otherwise the footer could be moved back
            // on a screen where it was never moved out.
            if (!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible")) {
                ObjectAnimator oa2 = ObjectAnimator.ofFloat(mActivity.findViewById(R.id.audio_control_footer), "TranslationX",
                        0);
                oa2.setDuration(250);
                oa2.start();
            }

            mApplication.isNavOpen = false;
        }
    }

    /**
     * Picks one of three base layouts by index and logs the layout name. Any index other than 0, 1
     * or 2 sets no content view, so later findViewById calls made by the other helpers have no
     * layout to search.
     */
    public static void setBaseView(Activity activity, int i) {

        //gamut
        if (i == 0) {
            mApplication.logEvent("layout", "gamut");
            activity.setContentView(R.layout.sf_gamut_base);
        }
        else if (i == 1) {
            mApplication.logEvent("layout", "nook");
            activity.setContentView(R.layout.sf_nook_base);
        }
        else if (i == 2) {
            mApplication.logEvent("layout", "reveal");
            activity.setContentView(R.layout.sf_reveal_base);
        }
    }

    /**
     * Shows the footer at its full dimension height while sermon or Bible audio is playing. If
     * both flags are set, the sermon branch wins. The footer collapses to height 0 only when it
     * was marked open and nothing plays; otherwise its height is left unchanged. The click
     * listener is attached on every call.
     */
    public static void setAudioControls() {

        final Activity mActivity = mApplication.getCurrentActivity();

        final int mAudioFooterHeight = (int)mApplication.getResources().getDimension(R.dimen.sf_audio_footer_height);

        RelativeLayout mAudioFooter = (RelativeLayout)mActivity.findViewById(R.id.audio_control_footer);

        if (mApplication.isSermonPlaying)
        {
            setFooterAudioControlsSermon();
            ViewGroup.LayoutParams lp = mAudioFooter.getLayoutParams();
            lp.height = mAudioFooterHeight;
            mAudioFooter.setLayoutParams(lp);
            // isMediaControlsFooterOpen records the shown state, so a later call with no audio
            // knows it has to collapse the footer.
            mApplication.isMediaControlsFooterOpen = true;
        }
        else if (mApplication.isBiblePlaying)
        {
            setFooterAudioControlsBible();
            ViewGroup.LayoutParams lp = mAudioFooter.getLayoutParams();
            lp.height = mAudioFooterHeight;
            mAudioFooter.setLayoutParams(lp);
            mApplication.isMediaControlsFooterOpen = true;
        }
        else if (mApplication.isMediaControlsFooterOpen)
        {
            ViewGroup.LayoutParams lp = mAudioFooter.getLayoutParams();
            lp.height = 0;
            mAudioFooter.setLayoutParams(lp);
            mApplication.isMediaControlsFooterOpen = false;
        }

        mAudioFooter.setOnClickListener(switchToDownloadsListener());
    }

    /**
     * Tapping the footer opens the downloads screen through the normal tag routing. The -1 passed
     * as the position has no effect on that branch.
     */
    private static View.OnClickListener switchToDownloadsListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                swapToViewWithTag("downloads",-1);

            }
        };
    }

    /**
     * Fills the footer for Bible audio. The icon shows play while paused; otherwise it shows pause
     * and starts the elapse loop if it is not already running. The title joins the book's full
     * name with the chapter number, using chapterIndex + 1 because the index counts from 0: index
     * 2 shows chapter 3. The second text line is hidden.
     */
    public static void setFooterAudioControlsBible()
    {
        final Activity mActivity = mApplication.getCurrentActivity();

        ImageView mPlayPause = (ImageView)mActivity.findViewById(R.id.playcontrol_play_button);
        TextView mPlayingTitle = (TextView)mActivity.findViewById(R.id.playcontrol_title_textView);
        TextView mPlayingText = (TextView)mActivity.findViewById(R.id.playcontrol_content_textView);
        TextView mElapseText = (TextView)mActivity.findViewById(R.id.elapse_textView);

        if (mApplication.isBibleAudioPaused)
            mPlayPause.setImageResource(R.drawable.audio_play);
        else {
            mPlayPause.setImageResource(R.drawable.audio_pause);

            if (!mApplication.isElapseTimerRunning)
                startElapseTimer();
        }

        mPlayingTitle.setText(mApplication.getCurrentBook().mFullname + " " + (mApplication.chapterIndex + 1));
        mPlayingTitle.setPadding(0, mApplication.getDP(6), 0, 0);

        mPlayingText.setVisibility(View.GONE);

        // The player reports its position in milliseconds and the integer division truncates it to
        // whole seconds, so 125900 ms is shown as 125 seconds.
        mElapseText.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));
    }

    /**
     * Fills the footer for a sermon. It returns at once on the downloads and bible screens, which
     * the footer-sliding code in openMenu and closeMenu also skips.
     */
    public static void setFooterAudioControlsSermon()
    {
        if (mApplication.currentViewTag.equals("downloads")
                || mApplication.currentViewTag.equals("bible"))
            return;

        final Activity mActivity = mApplication.getCurrentActivity();

        ImageView mPlayPause = (ImageView)mActivity.findViewById(R.id.playcontrol_play_button);
        TextView mPlayingTitle = (TextView)mActivity.findViewById(R.id.playcontrol_title_textView);
        TextView mPlayingText = (TextView)mActivity.findViewById(R.id.playcontrol_content_textView);
        TextView mElapseText = (TextView)mActivity.findViewById(R.id.elapse_textView);

        // Pause is shown only when a sermon is playing and not paused; every other state shows
        // play. The elapse loop starts only in the playing case.
        if (mApplication.isSermonPlaying && !mApplication.isSermonPaused) {

            mPlayPause.setImageResource(R.drawable.audio_pause);

            if (!mApplication.isElapseTimerRunning)
                startElapseTimer();
        }
        else
            mPlayPause.setImageResource(R.drawable.audio_play);


        try {
            // The stored title is URL-decoded, so "+" and percent escapes turn back into plain
            // text. The series line has its HTML stripped. If decoding throws, the stack trace is
            // printed and both texts keep their previous values.
            mPlayingTitle.setText(URLDecoder.decode(mApplication.getNowPlayingSermon().mTitle, "UTF-8"));
            mPlayingText.setText("Series: " + SFUtil.stripHtml(mApplication.getNowPlayingSermon().mSeriesTitle));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Top padding is 0 here, against 6 dp in the Bible variant, because here the title shares
        // the footer with the visible series line.
        mPlayingTitle.setPadding(0, 0, 0, 0);

        mPlayingText.setVisibility(View.VISIBLE);

        mElapseText.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));
    }

    /**
     * Starts a full resync. The event is logged before the guard, so even ignored repeat calls are
     * logged. The method shows the overlay, deletes all database data and the custom asset files,
     * drops the menu adapter and resets the saved sync time to 0. Nothing in this class clears
     * isDoingFullSync, so later calls return early until it is reset.
     */
    public static void fullrefresh() {
        mApplication.logEvent("app_action", "full_sync");
        if (mApplication.isDoingFullSync)
            return;

        mApplication.isDoingFullSync = true;

        syncingOverlay();

        SFAppData mData = new SFAppData();
        SFConfig mConfig = new SFConfig();

        mData.deleteAllDatabaseData();
        File mDir = new File(mConfig.mCustomAssetPath);
        mApplication.deleteFilesFromDir(mDir);

        mApplication.nullifyNavMenuAdapter();

        SFAppData.saveSyncTime(0);
        // isSyncing is cleared so that refresh's own guard cannot refuse the full sync when an
        // earlier sync is still flagged as running.
        mApplication.isSyncing = false;

        refresh();
    }

    /**
     * Sets up and shows the application's shared dialog as a modal overlay with no title and a
     * transparent background. requestWindowFeature has to come before setContentView, as Android
     * requires. Touches outside do not close it, so only dismissSyncingOverlay removes it.
     */
    public static void syncingOverlay() {

        Dialog mOverlay = mApplication.getSfDialog();
        mOverlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOverlay.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mOverlay.setContentView(R.layout.sf_sync_notification);
        mOverlay.setCanceledOnTouchOutside(false);
        mOverlay.show();
    }

    /**
     * Dismisses the shared dialog and then calls releaseSfDialog, in that order, so the dialog is
     * closed before its reference is handed back to the application.
     */
    public static void dismissSyncingOverlay() {
        Dialog mPopup = mApplication.getSfDialog();
        mPopup.dismiss();
        mApplication.releaseSfDialog();
    }

    /**
     * Runs SFBackgroundSync.doSync on a new thread, so the sync work does not block the calling
     * thread, and starts the refresh spin on the calling thread. The manual_sync event is skipped
     * when this run is part of a full sync. The isSyncing check-then-set lets only one sync start;
     * it is not cleared in this method.
     */
    public static void refresh() {

        if (!mApplication.isDoingFullSync)
            mApplication.logEvent("app_action", "manual_sync");

        if (mApplication.isSyncing)
            return;
        else
            mApplication.isSyncing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                SFBackgroundSync bgs = new SFBackgroundSync(mApplication);
                bgs.doSync();
            }
        }).start();

        animateRefresh();
    }

    /**
     * Spins the refresh arrows if the current layout has them. The null check lets screens without
     * that view call this with no effect.
     */
    public static void animateRefresh()
    {
        final Activity mActivity = mApplication.getCurrentActivity();
        ImageView mRefresh =
                (ImageView) mActivity.findViewById(R.id.refreshArrows);
        if (mRefresh != null) {
            Animation rotateAnimation = AnimationUtils.loadAnimation(mApplication, R.anim.sf_clockwise_spin);
            mRefresh.startAnimation(rotateAnimation);
        }
    }

    /**
     * Stops the spin by clearing the view's animation. As with animateRefresh, a screen without
     * the view is ignored.
     */
    public static void stopAnimateRefresh()
    {
        final Activity mActivity = mApplication.getCurrentActivity();
        ImageView mRefresh =
                (ImageView) mActivity.findViewById(R.id.refreshArrows);
        if (mRefresh != null) {
            mRefresh.clearAnimation();
        }
    }

    public static void notificationOverlay(String message, final String link) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mApplication.getCurrentActivity());
        if (link.equals("")) {
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(mApplication.getString(R.string.alert_close), null);
            alertBuilder.show();
        } else {
            alertBuilder.setMessage(message);

            alertBuilder.setNegativeButton(mApplication.getString(R.string.alert_close), null);
            alertBuilder.setPositiveButton(mApplication.getString(R.string.alert_go), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String url;

                        if (link.indexOf("http") != 0) {
                            url = "http://" + link;
                        } else
                            url = link;

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mApplication.getCurrentActivity().startActivity(i);
                    } catch (Exception e) {
                        Log.d("URI", "Exception: " + e.getLocalizedMessage());
                    }
                }
            });

            alertBuilder.show();
        }
    }

    /**
     * One tick of the elapse loop. It clears isElapseTimerRunning first so that the
     * startElapseTimer call below can post the next tick. On any screen except "bible" and "main"
     * it updates the elapse label, saves the sermon's progress in whole seconds and re-posts
     * itself. On those two screens the loop ends after this tick.
     */
    public static Runnable mUpdateElapse = new Runnable() {
        @Override
        public void run() {
            mApplication.isElapseTimerRunning = false;
            int mElapseTime = mApplication.getSfMediaPlayer().getCurrentPosition() / 1000;

            if (!mApplication.currentViewTag.equals("bible")
                    && !mApplication.currentViewTag.equals("main")) {
                TextView mElapse = (TextView) mApplication.getCurrentActivity().findViewById(R.id.elapse_textView);
                mElapse.setText(mApplication.secondsToElapseString(mElapseTime));

                if (mApplication.isSermonPlaying)
                    mApplication.getNowPlayingSermon().saveAudioPlayProgress(mElapseTime);

                startElapseTimer();
            }

            // On the downloads screen the seek bar also gets the elapsed seconds. Downloads is
            // also handled by the branch above, so the loop keeps running there.
            if (mApplication.currentViewTag.equals("downloads")) {
                SeekBar mSeekBar = (SeekBar) mApplication.getCurrentActivity().findViewById(R.id.seekBar);
                mSeekBar.setProgress(mElapseTime);
            }
        }
    };

    /**
     * Each call posts mUpdateElapse once, 500 ms ahead, and the runnable calls back here to post
     * the next tick, which makes a polling loop. The loop ends as soon as the player is no longer
     * playing. While a tick is pending, isElapseTimerRunning is set and further calls do nothing,
     * so there is only ever one loop. new Handler() binds to the calling thread's Looper, so this
     * must run on a thread that has one, normally the UI thread.
     */
    public static void startElapseTimer()
    {
        if (!mApplication.getSfMediaPlayer().isPlaying() || mApplication.isElapseTimerRunning)
            return;

        Handler mHandler = new Handler();
        mHandler.postDelayed(mUpdateElapse, 500);
        mApplication.isElapseTimerRunning = true;
    }
}
