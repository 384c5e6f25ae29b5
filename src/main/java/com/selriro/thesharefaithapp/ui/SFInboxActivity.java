/*
 * Shows the app's inbox as a grid and opens whatever each tapped item points to. Every resume
 * rebuilds the layout from SFInboxItemModel.getAll(), wraps each HashMap row in an
 * SFInboxItemModel and binds the array to the grid. Taps are routed by the item's object type to
 * an overlay, a post or a sermon. Most state lives on the SFApplication singleton: current
 * activity, positions, nav-open and sync flags. onCreate must run before onResume, because
 * onResume uses mApplication and mDetector, which are only set in onCreate.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFInboxAdapter;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFInboxItemModel;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inbox screen; the nav bar, audio bar and the touch blocking during a full sync are set up
 * alongside the grid.
 */
public class SFInboxActivity extends Activity {
	/* Local Instances */
	private SFApplication mApplication;
	private SFConfig mConfig;

	/* Controller Properties */
	private ArrayList inboxItemsData;

	/* View References */
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ImageView mOpenSettingsButton;
	private GridView mGridView;
	private ListAdapter mAdapter;

	/**
	 * Indexed by the grid's click position, so it must stay in the same order as the adapter built
	 * from it.
	 */
	private SFInboxItemModel[] mItems;
	/**
	 * Fed both by the grid's touch listener and by the activity's own onTouchEvent.
	 */
	private GestureDetector mDetector;
	private OnTouchListener mGestureListener;

	/* View References - Audio Controls */
	private ImageView mPlaybutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Phones are locked to portrait; tablets keep free rotation.
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/* initialize vars */
		mApplication = SFApplication.getInstance();

		// Built once here and reused by the listener that each resume attaches to the new grid.
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};

		SFUtil.logSiteEvent("Opened Inbox");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("inbox");
		mApplication.setCurrentActivity(SFInboxActivity.this);
		mApplication.currentViewTag = "inbox";

		// A position of -2 makes the screen close at once without building any layout.
		if (mApplication.currentInboxPosition == -2) {
			/* just exit out */
			finish();
		} else {
			// The inbox position is copied into the section position so shared navigation code
			// sees the inbox as the current section.
			mApplication.currentSectionPosition = mApplication.currentInboxPosition;
			mConfig = new SFConfig();
			// The content view is set on every resume, so the view tree, adapter and listeners are
			// rebuilt each time and pick up fresh inbox data.
			setContentView(R.layout.sf_inbox_base);

			mGridView = (GridView) findViewById(R.id.slide_right);
			inboxItemsData = SFInboxItemModel.getAll();

			// The array matches the list size; three rows give mItems[0..2], and an empty list
			// gives an empty grid.
			mItems = new SFInboxItemModel[inboxItemsData.size()];
			for (int i = 0; i < mItems.length; i++) {
				// Each element is assumed to be a HashMap<String, String>; any other element type
				// throws ClassCastException here.
				@SuppressWarnings("unchecked")
				HashMap<String, String> data = (HashMap<String, String>) inboxItemsData.get(i);
				mItems[i] = new SFInboxItemModel(data);
			}

			mAdapter = new SFInboxAdapter(mItems);
			mGridView.setAdapter(mAdapter);

			/* load this interface */
			loadInterface();
			// The listener returns the detector's result, so any event the detector reports as
			// consumed never reaches the grid.
			mGridView.setOnTouchListener(mGestureListener);
			mGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					SFInboxItemModel item = mItems[position];
					// Types are matched as exact strings; any other type makes the tap do nothing.
					if (item.mObjectType.equals("simple")) {
						SFSharedUIMethods.notificationOverlay(item.mContent, item.mPayload);
					} else if (item.mObjectType.equals("post")) {
						openPost(item.mExternalId);
					} else if (item.mObjectType.equals("sermon")) {
						openSermon(item.mExternalId);
					}
				}
			});

			/* set up audio listeners */
			SFSharedUIMethods.setAudioControls();
			// Looked up only after setAudioControls has run; its click toggles playback.
			mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
			mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

			// Receives the config created earlier in this same resume.
			mApplication.didResume(mConfig);
		}
	}

	/**
	 * Failures such as no app able to handle the URL are logged instead of crashing the screen.
	 */
	public void openLink(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			Log.d("URI", "Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Two lookups each return -1 for "not found": external id to post section id, then section id
	 * to parent position. If the section exists but has no parent, the post is still set as
	 * current, but nothing opens and no message is shown.
	 */
	public void openPost(String externalId) {
		SFAppData dataManager = new SFAppData();
		int sectionId = dataManager.getPostSectionIdByExternalId(AiSTr.denullifyInt(externalId));

		if (sectionId != -1) {
			SFPostModel post = new SFPostModel(sectionId);
			mApplication.setSfCurrentPost(post);
			mApplication.currentPostPosition = dataManager.getParentPositionForPostSectionId(sectionId);

			if (mApplication.currentPostPosition != -1) {
				SFSharedUIMethods.swapToViewWithTag("postdetail", mApplication.currentPostPosition);
			}
		} else {
			/* no content to open */
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}

	/**
	 * Same two-step lookup as openPost, using playlist sections; sermonId to playlist section,
	 * then to its parent position.
	 */
	public void openSermon(String externalId) {
		SFAppData dataManager = new SFAppData();
		int sectionId = dataManager.getPlaylistSectionIdBySermonExternalId(AiSTr.denullifyInt(externalId));

		if (sectionId != -1) {
			SFSermonSeriesModel playlist = new SFSermonSeriesModel(sectionId);
			mApplication.setSfCurrentPlaylist(playlist);
			mApplication.currentPlaylistPosition = dataManager.getParentPositionForPlaylistSectionId(sectionId);

			if (mApplication.currentPlaylistPosition != -1) {
				SFSharedUIMethods.swapToViewWithTag("sermondetail", mApplication.currentPlaylistPosition);
			}
		} else {
			/* no content to open */
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}

	@Override
	public void onBackPressed() {
		// Checked in order: a full sync blocks leaving, an open nav menu is closed, and only
		// otherwise does the screen finish with the slide-back animation.
		if (mApplication.isDoingFullSync) {
			SFApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}

	/* Click Listeners */
	private OnClickListener navItemListener(final String action) {
		// Both action strings are tested independently; any unknown action does nothing.
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (action.equals("opennav")) {
					if (!mApplication.isNavOpen) {
						/* set to open */
						SFSharedUIMethods.openMenu();

					} else {
						/* set to closed */
						SFSharedUIMethods.closeMenu();
					}
				}

				if (action.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}

					// getCurrentActivity is this screen while it is resumed, since onResume
					// registers it.
					Intent i = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	private OnClickListener audioControlsListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action.equals("playbutton")) {
					// The toggle follows the media player's real state, not the icon. The pause
					// flags change only for whichever of the Bible or sermon flags is set.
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

	/* Local Methods */
	private void loadInterface() {
		// This local config supplies the nav color and title; the icon tint further down reads the
		// field set in onResume.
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

		/* set up nav menu */
		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		SFNavMenuAdapter customAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		// The nav adapter is shared across the app; only the tap handler is bound to this screen.
		mMainNavList.setOnItemClickListener(customAdapter.handleTap(SFInboxActivity.this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

		layoutSetup();

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		int iconTintString = Color.parseColor("#" + this.mConfig.customFontColorForNavColor());
		// MULTIPLY blends the nav-contrast color into the icon so it stays readable on the nav
		// bar.
		mRefreshButton.setColorFilter(iconTintString, PorterDuff.Mode.MULTIPLY);

		/* a long press of more than five seconds triggers a full refresh */
		mRefreshButton.setOnTouchListener(new OnTouchListener() {
			// Press time stored in the listener itself, between the DOWN and UP events.
			long then = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Consuming DOWN is what makes the later UP event reach this listener.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					long diff = System.currentTimeMillis() - then;
					// Strictly greater: a 6000 ms hold starts a full refresh, while exactly 5000
					// ms gives a normal refresh.
					if (diff > 1000 * 5) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}

				return false;
			}
		});

		mOpenSettingsButton = (ImageView) findViewById(R.id.openSettingsButton);
		mOpenSettingsButton.setColorFilter(iconTintString, PorterDuff.Mode.MULTIPLY);
		mOpenSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SFSharedUIMethods.closeMenu();

				Intent i = new Intent(mApplication, SFSettingsActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			}
		});

		// Resuming in the middle of a sync restarts the spinning indicator so it matches the app's
		// state.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	private void layoutSetup() {
		ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMenuButton.setBackgroundResource(R.drawable.openmenu);
	}

	/**
	 * The detector's result is ignored here, so the default activity handling still runs for every
	 * event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public void onLowMemory() {
		super.onLowMemory();
		clearCache();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Both low-memory callbacks route to clearCache.
		clearCache();
	}

	public void clearCache() {
	}

	/* block all touches while a full sync is running */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Consuming the event at dispatch stops it reaching any view until the flag clears; the
		// back key is handled separately in onBackPressed.
		if (mApplication.isDoingFullSync) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
}
