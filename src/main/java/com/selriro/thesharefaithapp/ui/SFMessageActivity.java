/*
 * Interstitial shown before the app hands a link to an outside viewer. Each resume registers this
 * screen as current, clears the section position and rebuilds the nav bar and continue button in
 * the nav color. Continue reads mApplication.currentLink, logs the event, launches ACTION_VIEW and
 * closes. If the launch throws, the error is logged and the screen stays open. Here the menu
 * button is drawn as an X and simply closes the screen.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;

public class SFMessageActivity extends Activity {
	private SFApplication mApplication;
	private SFConfig mConfig;
	private SFAppData mAppData;
	private TextView mContinueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* set the view */
		setContentView(R.layout.sf_leaving_app);
		if(!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/* initialize vars */
		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("link");
		mApplication.setCurrentActivity(SFMessageActivity.this);
		mApplication.currentViewTag = "leavingapp";
		// -1 tells shared navigation code that no section is current while this screen shows.
		mApplication.currentSectionPosition = -1;
		mConfig = new SFConfig();
		loadInterface();
		mContinueButton = (TextView) findViewById(R.id.continue_button);
		mContinueButton.setBackgroundColor(Color.parseColor("#" + mConfig.mNavColor));
		mContinueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The link is read at tap time, so whatever value the application holds then
					// is the one opened.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplication.currentLink));
					mApplication.logEvent("leave_app", "link");
					startActivity(i);
					// Closing happens only after a successful launch; when startActivity throws,
					// the user stays on this screen.
					finish();
				}  catch (Exception e) {
					Log.d("URI", "Exception: " + e.getLocalizedMessage());
				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}

	/* Click Listeners */
	private OnClickListener navItemListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				// On this screen "opennav" closes it, with the same slide-back animation as the
				// back key.
				if (action.equals("opennav")) {
					finish();
					overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
				}

				if (action.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}

					Intent i = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	/* Local Methods */
	private void loadInterface() {
		SFConfig mConfig = new SFConfig();
		/* Nav Menu Bar */
		LinearLayout navMenuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
		/* set nav bar color */
		navMenuContainer.setBackgroundColor(Color.parseColor("#" + mConfig.mNavColor));

		TextView title = (TextView) findViewById(R.id.navMenuTitle);
		/* set nav bar title */
		title.setText(mConfig.mAppTitle);

		/* Main Nav Open */
		ImageButton openMainMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMainMenuButton.setOnClickListener(navItemListener("opennav"));

		/* Listen Nav Open */
		ImageButton openListenMenuButton = (ImageButton) findViewById(R.id.openListenImageButton);
		openListenMenuButton.setOnClickListener(navItemListener("listennav"));

		layoutSetup();
	}

	private void layoutSetup() {
		ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		// Ten dp of vertical padding keeps the X icon away from the bar's edges.
		openMenuButton.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
		openMenuButton.setImageResource(R.drawable.sf_control_x_regular);
	}

}
