/*
 * Settings screen where the user changes church, wipes local data, switches the launcher icon,
 * opens a privacy policy page or leaves. onCreate sets up the window, orientation and gesture
 * detector once, while onResume binds the six controls again each time the screen returns. All
 * clicks go through one string-keyed listener factory. Shared state lives on the SFApplication
 * singleton: its settings position, sync flags and nav-menu flag decide whether the screen closes
 * itself on resume, blocks touches, or shows a toast instead of leaving.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.SFMainActivity;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;

import java.io.File;

public class SFSettingsActivity extends Activity
{
	private Button mChangeMyChurch;
	private Button mResetAppData;
	private Button mClose;
	private Button mPrivacyBtn;
	private ImageView mDefaultIcon;
	private ImageView mMyMinistryIcon;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
	private SFAppData mAppData;
	private SFApplication mApplication;
	private String logTag = "Settings_Screen";
	private SFConfig mConfig;
	public final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacyPolicy/view.do";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_settings);

		if (!SFConfig.isTablet())
		{ //If the screen is NOT a tablet, set the orientation to portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
		// This detector is fed from onTouchEvent below.
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener()
		{
		    public boolean onTouch(View view, MotionEvent event)
		    {
		        return mDetector.onTouchEvent(event);
		    }
		};

        SFUtil.logSiteEvent("Opened Settings");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mApplication.logScreen("settings");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "settings";

		// A settings position of -2 makes the screen finish before any view lookup happens; any
		// other value is copied into currentSectionPosition.
		if (mApplication.currentSettingsPosition == -2)
		{ //If the settings position is still -2, close the activity
			finish();
			return;
		}
		else
		{
			mApplication.currentSectionPosition = mApplication.currentSettingsPosition;
		}

		mConfig = new SFConfig();
		mChangeMyChurch = (Button) findViewById(R.id.btnChangeMyChurch);
		mResetAppData = (Button) findViewById(R.id.btnResetAppData);
		mClose = (Button) findViewById(R.id.btnClose);
		mDefaultIcon = (ImageView) findViewById(R.id.ibtnDefaultIcon);
		mMyMinistryIcon = (ImageView) findViewById(R.id.ibtnMyMinistryIcon);
		// The drawable is found by name, "sf" plus the current church, so church "abc" looks for
		// drawable "sfabc"; getIdentifier returns 0 when no such resource exists.
		mMyMinistryIcon.setImageResource(getResources().getIdentifier("sf" + mApplication.getSfCurrentChurch(), "drawable", getPackageName()));
		mPrivacyBtn = (Button) findViewById(R.id.btnPrivacy);
		
		mChangeMyChurch.setOnClickListener(settingsControlsListener("change_my_church"));
		mResetAppData.setOnClickListener(settingsControlsListener("reset_my_app_data"));
		mClose.setOnClickListener(settingsControlsListener("close"));
		mDefaultIcon.setOnClickListener(settingsControlsListener("switch_icon_to_default"));
		mMyMinistryIcon.setOnClickListener(settingsControlsListener("switch_icon_to_my_ministry"));
		mPrivacyBtn.setOnClickListener(settingsControlsListener("privacyPolicy"));
	}

	/**
	 * Each returned listener captures its action string, and onClick switches on it at click time;
	 * a string with no matching case only logs an error.
	 */
	private View.OnClickListener settingsControlsListener(final String action)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switch (action)
				{
					case "change_my_church":
						changeMyChurch();
						break;
					case "reset_my_app_data":
						resetMyAppData();
						break;
					case "close":
						closeSettingsScreen();
						break;
					case "switch_icon_to_default":
						mApplication.setAppIcon("default");
						break;
					case "switch_icon_to_my_ministry":
						mApplication.setAppIcon(mApplication.getSfCurrentChurch());
						break;
					case "privacyPolicy":
						Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
						// resolveActivity returns null when no installed app can view the URI, so
						// the check avoids the ActivityNotFoundException that startActivity would
						// throw.
						if(privacyIntent.resolveActivity(getPackageManager()) != null)
							startActivity(privacyIntent);
						break;
					default:
						Log.e(logTag, "You have assigned a action that does not exist! Doing nothing now! Action passed to be called = {" + action + "}");
						break;
				}
			}
		};
	}

	private void changeMyChurch()
	{
		SFSharedUIMethods.closeMenu();
		startActivity(new Intent(mApplication, SFChurchChooserActivity.class));
		overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
	}

	private void resetMyAppData()
	{
		SFAppData appData = new SFAppData();
		SFConfig config = new SFConfig();

		// Steps run in order: clear the database, delete the files under the custom asset path,
		// drop the nav menu adapter, save a sync time of 0 and clear isSyncing, then start the
		// main activity.
		appData.deleteAllDatabaseData();
		mApplication.deleteFilesFromDir(new File(config.mCustomAssetPath));
		mApplication.nullifyNavMenuAdapter();
		SFAppData.saveSyncTime(0);
		mApplication.isSyncing = false;

		startActivity(new Intent(mApplication, SFMainActivity.class));
		overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
	}

	private void closeSettingsScreen()
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// During a full sync, back only shows a toast; otherwise an open nav menu is closed first,
		// and only a second back finishes the screen.
		if (mApplication.isDoingFullSync)
		{
			SFApplication.makeToast("Please wait for sync to finish");
		}
		else
		{
			if (mApplication.isNavOpen)
			{
				SFSharedUIMethods.closeMenu();
			}
			else
			{
				finish();
				// The slide directions are the mirror of the ones used when opening the next
				// screen.
				overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning true consumes every touch, so no view on this screen gets input while a full
		// sync runs.
		if (mApplication.isDoingFullSync)
		{
			return true;
		}
		else
		{
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector only sees events that no child view consumed; its result is ignored and the
		// superclass decides the return value.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		clearCache();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		clearCache();
	}

	public void clearCache()
	{

	}
}
