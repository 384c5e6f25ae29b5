/*
 * Runs a splash screen that decides where the app starts. onCreate sends the user to the church
 * chooser and finishes when no church is set. Otherwise it shows a connecting footer before any
 * sync has run, starts one app-wide background sync guarded by the application's isSyncing flag,
 * and deletes stale Bible chapter files on another thread. onResume registers this activity as the
 * current one, handles a pending push only once, and after a recorded sync either refreshes the
 * inbox or moves to the first section and finishes.
 */
package com.selriro.thesharefaithapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.selriro.thesharefaithapp.base.NotificationUtils;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBackgroundSync;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFConstants;
import com.selriro.thesharefaithapp.base.SFPushHandler;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.ui.SFChurchChooserActivity;
import com.selriro.thesharefaithapp.ui.SFSharedUIMethods;

import java.io.File;

public class SFMainActivity extends Activity {
	SFApplication mApplication = SFApplication.getInstance();
	SFConfig config = new SFConfig();
	String TAG = this.getClass().toString();
	private Tracker mTracker;
	private NotificationUtils mNotificationUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_splash_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mTracker = mApplication.getDefaultTracker();
		// A current church of "0" means none has been chosen yet.
		if (mApplication.getSfCurrentChurch().equalsIgnoreCase("0")) {
			// check if church chosen, if not jump to church screen
			Intent churchIntent = new Intent(this, SFChurchChooserActivity.class);
			// The flags are combined by addition, which gives the same result as OR because each
			// is a distinct bit. NO_HISTORY keeps the chooser out of the back stack.
			churchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NO_HISTORY
						+ Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(churchIntent);
			finish();
                	// overridePendingTransition applies only when called right after startActivity
                	// or finish.
                	overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		} else {
			// A sync value below 1 is taken to mean no sync has happened yet, so the footer tells
			// the user the app is connecting.
			if (config.mLastSync < 1) {
				RelativeLayout connectingFooter = (RelativeLayout) findViewById(R.id.connecting_footer);
				connectingFooter.setVisibility(View.VISIBLE);

			}
			//fire off background sync
			if (!mApplication.isSyncing && !mApplication.isAppRestarting) {
				// The flag is set on the UI thread before the thread starts, so a second onCreate
				// arriving meanwhile will not start another sync.
				mApplication.isSyncing = true;
				// The sync swaps screens through the current activity, which may finish before
				// onResume would set it.
				mApplication.setCurrentActivity(this);
				new Thread(new Runnable() {
					public void run() {
						// do actual background syncing here
						SFBackgroundSync bgSync = new SFBackgroundSync(mApplication);
						bgSync.doSync();
					}
				}).start();
			}

			// PURGE OLD BIBLE CHAPTERS
						new Thread(new Runnable() {
							public void run() {
								// Runs on every launch with a chosen church, whether or not a sync
								// was started.
								purgeOldBibleChapters();
							}
						}).start();
		}
		 mNotificationUtils = new NotificationUtils(this);
	}

	/**
	 * Names from getChaptersToPurge are file names under files/appfiles/bibles/. Missing files are
	 * skipped, and the result of delete is ignored.
	 */
	private void purgeOldBibleChapters() {
		SFAppData appData = new SFAppData();
		String chaptersToPurge[] = appData.getChaptersToPurge();
	    
		String filePath = mApplication.getFilesDir()+"/appfiles/bibles/";
		File chapterFileToPurge;
		for (int i=0; i< chaptersToPurge.length; i++) {
			chapterFileToPurge = new File(filePath + chaptersToPurge[i]);
			if (chapterFileToPurge.exists()) {
				chapterFileToPurge.delete();
			}
		}
	}
	
	@Override
	protected void onStart() {
		 
		super.onStart();
		SFUtil.logSiteEvent("Start Application");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mApplication.logScreen("main_screen");
		mApplication.logEvent("tracking", "trackuser", SFConstants.UAID_KEY);
		
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "main";
		mApplication.isInForground = true;
		mApplication.isNavOpen = false;
		SFPushHandler sfPush = new SFPushHandler(SFMainActivity.this).getPush();
		// A channel of -1 means no push is waiting. mHavePush stops the same push from being
		// handled again on a later resume.
		if (sfPush.mChannel > -1) {
			
			if (!mApplication.mHavePush ) {
				mApplication.mHavePush = true;
				mApplication.handlePush(sfPush);
			}
		} 
		// Only when mLastSync is above 1 does the screen move on: with a push it refreshes the
		// inbox and stays, and otherwise it opens the first section at position 0 and finishes.
		if (config.mLastSync > 1) {
		if (mApplication.mHavePush) {
			SFBackgroundSync bgSync = new SFBackgroundSync(mApplication);
			bgSync.updateInbox();
		} else {
			SFAppData appData = new SFAppData();
			String firstSection = appData.getFirstSectionTag();
			//send track event
			mApplication.logEvent("first_section",firstSection);
			mApplication.currentSectionPosition = 0;
			SFSharedUIMethods.swapToViewWithTag(firstSection, 0);
			finish();
			}		
			
		} 
	
	}
	  
	@Override
	public void onPause() {
		super.onPause();
		// Other code reads isInForground to know whether the app is visible.
		mApplication.isInForground = false;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mApplication.clearCaches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sfmain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
