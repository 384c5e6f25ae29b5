/*
 * Shows one "connect" entry of the app's content: its HTML body in a WebView, plus four contact
 * buttons (facebook, twitter, email, phone) that are enabled only when the entry supplies a
 * target. onCreate builds the gesture detector and shared touch listener once. onResume runs on
 * every return to the screen: it looks up the entry at SFApplication's currentConnectPosition,
 * wires the nav drawer, refresh and settings controls, the text-size picker and the play button,
 * then renders the entry. Taps on the contact or logo views go through simpleTapHandler, which
 * maps the view id to an action name and launches an outside intent. While the application reports
 * a full sync, touches are swallowed and back only shows a toast.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;

import io.sentry.Sentry;

import java.util.HashMap;

public class SFContactActivity extends Activity {
	private WebView mWebView;
	/**
	 * Read by the keys "content", "facebook", "twitter", "email" and "phone"; it is replaced on
	 * each onResume.
	 */
	private HashMap<String, String> mConnectMeta;

	private ListView mMainNavList;
	private SFConfig mConfig;
	private RelativeLayout mSlideRight;
	private SFApplication mApplication;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
	
	private ImageView mPlaybutton;
	private ImageView mRefreshButton;
	private ImageView mOpenSettingsButton;
	/**
	 * True while the text-size picker is showing, so onBackPressed can close the picker instead of
	 * leaving the screen.
	 */
	private boolean mIsSizePickerOpen;
	private RelativeLayout mTextSizeContainer;
	private TextView mTextLarge;
	private TextView mTextSmall;
	private TextView mTextMedium;
	private TextView mCurrentTextSizeUnderline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setup view stuff
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_contact_base);
		// Phones are locked to portrait, while tablets may rotate.
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mApplication = SFApplication.getInstance();

		// One detector is shared by the window, the slide_right strip and the WebView, so a fling
		// on any of them reaches SFGestureListener.
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};
		mIsSizePickerOpen = false;
		SFUtil.logSiteEvent("Opened Connect");
	}
	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("connect");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "contact";
		// A position of -2 closes the activity before any metadata lookup is attempted.
		if (mApplication.currentConnectPosition == -2) {
			finish();
			return;
		}
		mApplication.currentSectionPosition = mApplication.currentConnectPosition;
		mConfig = new SFConfig();
		
		// An out-of-range position forces a sync instead of rendering, and the return skips all
		// view setup below.
		try {
			mConnectMeta = mApplication.getSFConnectContentMeta(mApplication.currentConnectPosition);
		} catch (ArrayIndexOutOfBoundsException e) {
			Sentry.capture("Workaround onResume ContactActivity Invalid Array");
			mApplication.forceSyncScreen();
			return;
		}
		loadInterface();
		mSlideRight = (RelativeLayout) findViewById(R.id.slide_right);
		mSlideRight.setOnTouchListener(mGestureListener);
		mWebView = (WebView) findViewById(R.id.connect_webView);
		// Returning false leaves the long press unconsumed, so WebView's own long-press handling
		// can still run after the picker opens.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// mTextSizeContainer is only assigned later in onResume, but this runs on a user
				// long press after onResume has finished, so it is set by then.
				mTextSizeContainer.setVisibility(View.VISIBLE);
				mIsSizePickerOpen = true;
				return false;
			}
		});
		mTextSmall = (TextView) findViewById(R.id.size_small);
		mTextMedium = (TextView) findViewById(R.id.size_medium);
		mTextLarge = (TextView) findViewById(R.id.size_large);
		mTextSmall.setOnClickListener(settingsListener("size_small"));
		mTextMedium.setOnClickListener(settingsListener("size_medium"));
		mTextLarge.setOnClickListener(settingsListener("size_large"));
		// setContent needs both mWebView and mConnectMeta, which are assigned above.
		setContent();
		setupButtons();
		mTextSizeContainer = (RelativeLayout) findViewById(R.id.size_container);
		setTextSizeUnderline();
		
		SFSharedUIMethods.setAudioControls();
		mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
		
		setContent();
		mApplication.didResume(mConfig);
	}
	
	/**
	 * Shows the underline under the stored font size; any value other than small or large falls
	 * through to the medium underline. The visible underline is kept in mCurrentTextSizeUnderline
	 * so settingsListener can hide it later.
	 */
	private void setTextSizeUnderline() {
		if (mApplication.getFontSize().equals("size_small")){
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		} else if (mApplication.getFontSize().equals("size_large")){
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline3);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		} else {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The returned listener hides the old underline, stores the chosen size and re-renders the
	 * content. An unrecognised action leaves the underline reference unchanged and simply shows it
	 * again.
	 */
	private OnClickListener settingsListener(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v){
				mCurrentTextSizeUnderline.setVisibility(View.INVISIBLE);
				if (action.equals("size_small")) {
					mApplication.setFontSize("size_small");
					mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);
				}else if (action.equals("size_medium")) {
					mApplication.setFontSize("size_medium");
					mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);
				} else if (action.equals("size_large")) {
					mApplication.setFontSize("size_large");
					mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline3);
				}
				mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
				setContent();
				mTextSizeContainer.setVisibility(View.GONE);
				mIsSizePickerOpen = false;
			}
		};
	}
	
	/**
	 * Toggles the player according to its current state and keeps the button icon and the
	 * bible/sermon paused flags in step with it; only bible audio logs an event.
	 */
	private OnClickListener audioControlsListener (final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				if (action.equals("playbutton")) {
					if(mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					}else {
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
	
	
	@Override
	public void onBackPressed() {
		// Back is handled in a fixed order: it is blocked during a full sync, then closes the nav
		// drawer, then the size picker, and finishes only when none of these apply.
		if (mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
			return;
		}
		if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
			return;
		}
		if (mIsSizePickerOpen) {
			mTextSizeContainer.setVisibility(View.GONE);
			mIsSizePickerOpen = false;
			return;
		}
		finish();
		// The slide animation runs opposite to the slidein_right/slideout_left transition used
		// when this file opens other screens.
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}
	
	
	private OnClickListener navItemListener(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// "opennav" toggles the drawer, while "listennav" closes it if open and then opens
				// downloads.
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
						// getCurrentActivity returns this activity, because onResume registers it
						// before loadInterface wires this listener.
						Intent dListen = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
						startActivity(dListen);
						overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				 }
			}
		 };
	}
	
	
	private void loadInterface() {
		 SFConfig config = new SFConfig();
		 LinearLayout navMenuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
		 // The configured colour is stored without "#", so it is prepended; Color.parseColor
		 // throws IllegalArgumentException if the result is not a valid colour string.
		 navMenuContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
		 TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
		 navMenuTitle.setText(config.mAppTitle);
		 //Nav menu button logic
		 ImageButton openMenuImageButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		 openMenuImageButton.setOnClickListener(navItemListener("opennav"));
		 ImageButton listenImageButton = (ImageButton) findViewById(R.id.openListenImageButton);
		 listenImageButton.setOnClickListener(navItemListener("listennav"));
		 // Nav Container Onclick Listener
		 mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		 SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		 // The adapter's tap handler is bound to this activity so that nav selections start from
		 // here.
		 mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
		 mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		layoutSetup();
		
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		// This reads mConfig, which onResume assigns before calling loadInterface; reversing that
		// order would throw a NullPointerException.
		int refreshArrowsColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(refreshArrowsColor, PorterDuff.Mode.MULTIPLY);
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Holds the press start time for this listener instance; returning true on ACTION_DOWN
			// is what makes the matching ACTION_UP arrive.
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// holding for more than five seconds forces a full refresh
					long duration = System.currentTimeMillis() - then;
					// For example, a 6000 ms hold gives a full refresh, while exactly 5000 ms
					// still gives a normal refresh.
					if(duration > 5000){
						SFSharedUIMethods.fullrefresh();
					}else{
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});
		
		mOpenSettingsButton = (ImageView) findViewById(R.id.openSettingsButton);
		mOpenSettingsButton.setColorFilter(refreshArrowsColor, PorterDuff.Mode.MULTIPLY);
		mOpenSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SFSharedUIMethods.closeMenu();
				Intent settingsActivity = new Intent(mApplication, SFSettingsActivity.class);
				startActivity(settingsActivity);
				overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				
			}
		});
		// If a sync is already running when the screen is rebuilt, the refresh animation is
		// restarted to show it.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}
	
	private void layoutSetup() {
		 ImageButton openMenuImageButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		 openMenuImageButton.setBackgroundResource(R.drawable.openmenu);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev){
        // Feeds the detector with touches no child view consumed, then applies the default
        // handling.
        this.mDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
	/**
	 * A missing "content" key renders an empty body between the envelope's head and tail.
	 */
	private void setContent() {
		String content = "";
		if (mConnectMeta.containsKey("content")){
			content = mConnectMeta.get("content");
		}
		HashMap<String, String> envelope = SFUtil.htmlEnvelope();
		mWebView.loadDataWithBaseURL(null, envelope.get("head") + content + envelope.get("tail"), "text/html; charset=UTF-8", null, null);
		mWebView.setAlpha(1);
		mWebView.setOnTouchListener(mGestureListener);
	}
	
	private void setupButtons() {
		int clickColor = Color.parseColor("#ff" + new SFConfig().mNavColor);
		
		ImageView[] buttons = {
			(ImageView) findViewById(R.id.sfFacebookImageView),
			(ImageView) findViewById(R.id.sfTwitterImageView),
			(ImageView) findViewById(R.id.sfEmailImageView),
			(ImageView) findViewById(R.id.sfPhoneImageView)
		};
		// Keys missing from mConnectMeta turn these entries into null, which the loop below treats
		// the same as an empty string.
		String[] targets = {"", "", "", ""};
		try {
			targets[0] = mConnectMeta.get("facebook");
			targets[1] = mConnectMeta.get("twitter");
			targets[2] = mConnectMeta.get("email");
			targets[3] = mConnectMeta.get("phone");
		} catch (Exception e2) {
		    e2.printStackTrace();
		}
		
		for(int i = 0; i < 4; i++) {
			ImageView button = buttons[i];
			button.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
			// For example, an absent or empty email dims that button to 0.3 alpha and makes it
			// unclickable.
			if (targets[i] == null || targets[i].length() < 1){
				button.setAlpha(0.3f);
				button.setClickable(false);
			}
			else{
				button.setAlpha(1f);
				button.setClickable(true);
			}
		}
		
		
    }
	
	/**
	 * Ids not in the map become "unknown" and reach the metadata lookup below, which returns early
	 * when there is no value.
	 */
	public void simpleTapHandler(View view) {
		Integer id = view.getId();
		String action = simpleTagsForViews().get(id);
		if (action == null) {
			action = "unknown";
		}
		// == compares references; the map values and these literals are identical compile-time
		// constants, which Java interns to the same String objects.
		if (action == "sfImage" || action == "sfFrame") {
			mApplication.logEvent("leave_app", "vnedor");
			SFUtil.logSiteEvent("Launch Vendor");

			String url = "http://www.vendor.example/category/church-websites.html";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (action == "sfAppImage" || action == "sfAppFrame") {
			mApplication.logEvent("leave_app", "vendor");
			SFUtil.logSiteEvent("Launch Vendor App");

			String url = "http://www.vendor.example/category/church-app.html";

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			// The action name doubles as the metadata key, so a tap does nothing when the entry
			// has no value for that channel.
			String value = mConnectMeta.get(action);
			if (value == null){
				return;
			}
			if (action == "facebook"){
				mApplication.logEvent("leave_app", "facebook");
				SFUtil.logSiteEvent("Launch " + action);
				// The Facebook value goes through SFUtil's intent builder, while the Twitter value
				// is parsed directly as a full URI.
				startActivity(SFUtil.getFacebookIntent(value.trim(), this));
			} else if (action == "twitter") {
				mApplication.logEvent("leave_app", "twitter");
				SFUtil.logSiteEvent("Launch " + action);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value.trim())));
			} else if (action == "email") {
				mApplication.logEvent("leave_app", "email");
				SFUtil.logSiteEvent("Launch email");
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value.toString()));
				startActivity(Intent.createChooser(intent, getString(R.string.send_email).toUpperCase().toUpperCase()));
			} else if (action == "phone") {
				mApplication.logEvent("leave_app", "phone");
				SFUtil.logSiteEvent("Launch phone");
				// The value is trimmed before use, so " 123 " dials "tel:123"; the email address
				// is used untrimmed.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value.trim())));
			}
		}
	}

	/**
	 * Builds a fresh id-to-action map on each call; the names must match both the comparisons in
	 * simpleTapHandler and the mConnectMeta keys.
	 */
	private static HashMap<Integer, String> simpleTagsForViews() {
		HashMap<Integer, String> val = new HashMap<Integer, String>();
		val.put(R.id.sfFacebookImageView, "facebook");
		val.put(R.id.sfTwitterImageView, "twitter");
		val.put(R.id.sfEmailImageView, "email");
		val.put(R.id.sfPhoneImageView, "phone");
		val.put(R.id.sfLogoFrame, "sfFrame");
		val.put(R.id.sfLogoFrame, "sfFrame");
		val.put(R.id.sfButtonRelativeLayout, "sfAppFrame");
		val.put(R.id.sfLogoImageView, "sfAppImage");
		return val;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Consuming the event here means no view in this window receives any touch while a full
		// sync runs.
		if (mApplication.isDoingFullSync) {
			// Eat the event
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
}
