/*
 * Shows a month calendar grid built from stored event data, with an event list panel and an event
 * details panel layered over it, plus the shared navigation menu, refresh, settings and audio
 * controls. onCreate only sets up the window and the gesture detector. Each onResume re-reads the
 * event data, rebinds every view, resets the calendar to the current month and wires the menu
 * through loadCalendar and loadInterface. The month arrows shift mCalendar and rebuild the model
 * and adapter. Two flags track the open panels, and the back button unwinds the menu, then
 * details, then list, before finishing.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFEventAdapter;
import com.selriro.thesharefaithapp.adapters.SFMonthAdapter;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFCalendarEventModel;
import com.selriro.thesharefaithapp.models.SFMonthModel;

import java.util.Calendar;
import java.util.Locale;

public class SFCalendarActivity extends Activity {

	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ImageView mOpenSettingsButton;
	
	private GridView mGridviewCalendar;
	private ListView mEventList;
	/**
	 * Public, like the adapters and panel flags below, so other classes can read or change them.
	 */
	public RelativeLayout mEventListContainer;
	private ImageView mCloseEventList;
	private RelativeLayout mEventDetailsContainer;
	private ImageView mCloseEventDetails;
	private TextView mEventDetailsTitle;
	private TextView mEventDetailsDate;
	private TextView mEventDetailsDescription;
	private TextView mEventDetailsLocation;
	private TextView mTextViewMonth;
	private ImageView mPrevMonth;
	private ImageView mNextMonth;
	
	/**
	 * The month on display; it is reset to the current date on every resume and then moved one
	 * month at a time by the arrows.
	 */
	private Calendar mCalendar;
	/**
	 * Raw event data from SFAppData, passed unchanged into every SFMonthModel; it stays empty
	 * until the first onResume loads it.
	 */
	private String mEventData;
	private SFMonthModel mMonthModel;
	public SFMonthAdapter mMonthAdapter;
	public SFEventAdapter mEventAdapter;

	/**
	 * Read by onBackPressed to decide which panel to close first; set by the populate methods and
	 * cleared by the close methods.
	 */
	public boolean mIsEventListOpen;
	public boolean mIsEventDetailsOpen;
	
	private GestureDetector mDetector;
	private OnTouchListener mGestureListener;
	
	private ImageView mPlaybutton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_calendar_base);
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!SFConfig.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
		
		mDetector = new GestureDetector(this, new SFGestureListener());
	    // Forwards touches on any view this listener is attached to into the same detector that
	    // onTouchEvent feeds.
	    mGestureListener = new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return mDetector.onTouchEvent(event);
	        }
	    };
	    
	    mEventData = "";
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mApplication.logScreen("calendar");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "calendar";
		
		// A stored position of -2 closes the screen at once, before any view is bound or listener
		// attached.
		if (mApplication.currentCalendarPosition == -2) { finish(); return; }
		
		mApplication.currentSectionPosition = mApplication.currentCalendarPosition;
		
		mConfig = new SFConfig();
		
		// Reloaded on each resume, so returning to this screen shows fresh event data and jumps
		// back to the current month.
		mEventData = mAppData.getEventData();
		mCalendar = Calendar.getInstance();
		mApplication.setCurrentCalendar();
		
		// Views are looked up and their listeners attached here rather than in onCreate, so every
		// resume redoes the binding.
		mTextViewMonth = (TextView) findViewById(R.id.textView_month_name);
		mNextMonth = (ImageView) findViewById(R.id.imageView_nextMonth);
		mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));
		mPrevMonth = (ImageView) findViewById(R.id.imageView_prevMonth);
		mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));
		mGridviewCalendar = (GridView) findViewById(R.id.gridview_calendar);
		
		mEventListContainer = (RelativeLayout) findViewById(R.id.calendar_events);
		mEventList = (ListView) findViewById(R.id.event_list);
		mCloseEventList = (ImageView) findViewById(R.id.imageView_close_list);
		mCloseEventList.setOnClickListener(closeEventPanel("list"));
		mEventDetailsContainer = (RelativeLayout) findViewById(R.id.event_details);
		mCloseEventDetails = (ImageView) findViewById(R.id.imageView_close_details);
		mCloseEventDetails.setOnClickListener(closeEventPanel("details"));
		mEventDetailsTitle = (TextView) findViewById(R.id.textView_title_details);
		mEventDetailsDate = (TextView) findViewById(R.id.textView_date_details);
		mEventDetailsDescription = (TextView) findViewById(R.id.textView_description_details);
		mEventDetailsLocation = (TextView) findViewById(R.id.textView_location_details);
		
		mIsEventListOpen = false;
		mIsEventDetailsOpen = false;
		
		// The year index is reset before the grid is built; populateEventDetails later uses it as
		// the year of the date line.
		mApplication.activeYearIndex = 0;
		loadCalendar();
		loadInterface();
		// Must follow loadCalendar, which creates mMonthAdapter and mMonthModel. The day index is
		// passed minus one, so day 15 becomes 14, along with the model's mPreMonthDays count.
		mMonthAdapter.setActiveDay(mApplication.currentDayIndex - 1, mMonthModel.mPreMonthDays);
		
		SFSharedUIMethods.setAudioControls();
		mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
		mApplication.didResume(mConfig);
	}
	
	/**
	 * Sets the header to the localized month name, two spaces, then the year. It then builds a new
	 * model and a new adapter for the grid on every call, and finishes by letting checkMinMaxMonth
	 * bring back the arrows that changeMonthListener hid.
	 */
	public void loadCalendar()
	{
		mTextViewMonth.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + mCalendar.get(Calendar.YEAR));
		mMonthModel = new SFMonthModel(mCalendar, mEventData);
		mMonthAdapter = new SFMonthAdapter(mMonthModel.mDayModels);
	    mGridviewCalendar.setAdapter(mMonthAdapter);
	    mMonthAdapter.notifyDataSetChanged();
	    mGridviewCalendar.invalidate();
	    checkMinMaxMonth();
	    
	}

	/**
	 * Calendar.MONTH is zero-based (January is 0), so minMonthIndex and maxMonthIndex must use the
	 * same range. This is the only place that re-attaches the arrow listeners after a tap clears
	 * them, and an arrow stays hidden while the shown month equals its limit.
	 */
	private void checkMinMaxMonth()
	{
		if (mCalendar.get(Calendar.MONTH) == mApplication.minMonthIndex && mCalendar.get(Calendar.YEAR) == mApplication.minYearIndex)
		{
			mPrevMonth.setVisibility(ImageView.GONE);
		}
		else
		{
			mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));
			mPrevMonth.setVisibility(ImageView.VISIBLE);
		}
		
		if (mCalendar.get(Calendar.MONTH) == mApplication.maxMonthIndex && mCalendar.get(Calendar.YEAR) == mApplication.maxYearIndex)
		{
			mNextMonth.setVisibility(ImageView.GONE);
		}
		else
		{
			mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));
			mNextMonth.setVisibility(ImageView.VISIBLE);
		}
	}
	
	private OnClickListener changeMonthListener(final String action)
	{
		return new OnClickListener()
		{
			public void onClick(View v) {
				// Both arrows lose their listeners and are hidden before the month changes, so a
				// second tap cannot act until loadCalendar ends and checkMinMaxMonth restores
				// them.
				mNextMonth.setOnClickListener(null);
				mPrevMonth.setOnClickListener(null);
				mNextMonth.setVisibility(ImageView.GONE);
				mPrevMonth.setVisibility(ImageView.GONE);
				if (action.equals("nextMonth"))
				{
					nextMonth();
				}
				if (action.equals("prevMonth"))
				{
					prevMonth();
				}
			}};
	}
	
	/**
	 * Any action other than list or details makes the returned listener do nothing.
	 */
	private OnClickListener closeEventPanel(final String action)
	{
		return new OnClickListener()
		{
			public void onClick(View v) {
				if (action.equals("list"))
				{
					closeEventList();
				}
				if (action.equals("details"))
				{
					closeEventDetails();
				}
			}};
	}

	private void nextMonth()
	{
		// Calendar.add rolls the year over, so adding one month to December gives January of the
		// next year.
		mCalendar.add(Calendar.MONTH, 1);
		loadCalendar();
	}
	private void prevMonth()
	{
		mCalendar.add(Calendar.MONTH, -1);
		loadCalendar();
	}
	
	/**
	 * Fills the details panel and opens it. The date line comes from the application's active
	 * year, month and day indices rather than from the event, with eventModel.mDate appended
	 * directly after the year with no separator.
	 */
	public void populateEventDetails(final SFCalendarEventModel eventModel)
	{
		mEventDetailsTitle.setText(eventModel.mTitle);
		mEventDetailsDescription.setText(eventModel.mDescription);
		
		final String location = eventModel.mLocation;
		mEventDetailsLocation.setText(location);
		
		// Tapping the location opens a map search for the encoded location text in whatever app
		// handles the view intent.
		mEventDetailsLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try
				{
					mApplication.logEvent("leave_app", "location");
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(location)));
					// Started from the application's current activity, which onResume set to this
					// screen; any exception thrown here is only logged under tag MAP.
					mApplication.getCurrentActivity().startActivity(intent);
				}
				catch (Exception e)
				{
					Log.d("MAP", "Exception: " + e.getLocalizedMessage());
				}
			}
		});
		
		// MONTH is zero-based here too, so an activeMonthIndex of 2 yields the short name for
		// March.
		Calendar calendarForEvent = Calendar.getInstance();
		calendarForEvent.set(Calendar.YEAR, mApplication.activeYearIndex);
		calendarForEvent.set(Calendar.MONTH, mApplication.activeMonthIndex);
		calendarForEvent.set(Calendar.DATE, mApplication.activeDayIndex);
		mEventDetailsDate.setText(calendarForEvent.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + ", " +
				calendarForEvent.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " +
				calendarForEvent.get(Calendar.DATE) + ", " +
				calendarForEvent.get(Calendar.YEAR) + eventModel.mDate);
		mEventDetailsContainer.setVisibility(RelativeLayout.VISIBLE);
		// A tap on the panel background closes it, and the flag makes the back button close it
		// before the list.
		mEventDetailsContainer.setOnClickListener(closeEventPanel("details"));
		mIsEventDetailsOpen = true;
	}
	
	/**
	 * An empty array changes nothing: the previous adapter, visibility and flag stay as they were.
	 * With showList false, the adapter and flag are still set, but the container's visibility is
	 * left untouched.
	 */
	public void populateEventList(SFCalendarEventModel[] eventArray, boolean showList)
	{
		mEventAdapter = new SFEventAdapter(eventArray);
		if (mEventAdapter != null && mEventAdapter.getCount() > 0)
		{
			mEventList.setAdapter(mEventAdapter);
			mEventAdapter.notifyDataSetChanged();
			if (showList)
			{
				mEventListContainer.setVisibility(RelativeLayout.VISIBLE);
			}
			mEventListContainer.setOnClickListener(closeEventPanel("list"));
			mIsEventListOpen = true;
		}
	}
	
	private void closeEventList()
	{
		mEventListContainer.setVisibility(RelativeLayout.GONE);
		mIsEventListOpen = false;
	}
	/**
	 * Closing the details also makes the list container visible again; mIsEventListOpen is not
	 * changed.
	 */
	private void closeEventDetails()
	{
		mEventListContainer.setVisibility(RelativeLayout.VISIBLE);
		mEventDetailsContainer.setVisibility(RelativeLayout.GONE);
		mIsEventDetailsOpen = false;
	}
	
	@Override
	public void onBackPressed()
	{
		// While a full sync runs, back only shows a toast and the screen stays open.
		if (mApplication.isDoingFullSync) { SFApplication.makeToast("Please wait for sync to finish"); return; }
		if (mApplication.isNavOpen)
		{
			SFSharedUIMethods.closeMenu();
		}
		else if (mIsEventDetailsOpen)
		{
			closeEventDetails();
		}
		else if (mIsEventListOpen)
		{
			closeEventList();
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}
	
	/**
	 * The opennav action toggles the menu. The listennav action closes an open menu, then opens
	 * SFDownloadsActivity with a slide to the left.
	 */
	private OnClickListener navItemListener(final String navItem)
	{
		return new OnClickListener()
		{
			public void onClick(View v) {
				if (navItem.equals("opennav"))
				{
					if (!mApplication.isNavOpen)
					{
						SFSharedUIMethods.openMenu();
					}
					else
					{
						SFSharedUIMethods.closeMenu();
					}
				}
				if (navItem.equals("listennav"))
				{
					if (mApplication.isNavOpen) { SFSharedUIMethods.closeMenu(); }
					Intent intent = new Intent(mApplication.getCurrentActivity(),
							SFDownloadsActivity.class);
					SFCalendarActivity.this.startActivity(intent);
					SFCalendarActivity.this.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}};
	}
	
	/**
	 * Decides between pause and play from the player's current state and swaps the icon to match.
	 * The Bible and sermon paused flags mirror the change, but only Bible audio logs an event.
	 */
	private OnClickListener audioControlsListener(final String action)
	{
		return new OnClickListener()
		{
			public void onClick(View v)
			{
				if (action.equals("playbutton"))
				{
					if (mApplication.getSfMediaPlayer().isPlaying())
					{
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) { mApplication.isBibleAudioPaused = true; mApplication.logEvent("bible_audio", "pause"); }
						if (mApplication.isSermonPlaying) { mApplication.isSermonPaused = true; }
					}
					else
					{
						mApplication.startMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_pause);
						if (mApplication.isBiblePlaying) { mApplication.isBibleAudioPaused = false; mApplication.logEvent("bible_audio", "play"); }
						if (mApplication.isSermonPlaying) { mApplication.isSermonPaused = false; }
					}
				}
			}
		};
	}
	
	private void loadInterface()
	{
		//finds the values for the nav menu layout
		SFConfig config = new SFConfig();
		((LinearLayout) findViewById(R.id.navMenuContainer)).setBackgroundColor(Color.parseColor("#" + config.mNavColor));
		((TextView) findViewById(R.id.navMenuTitle)).setText(config.mAppTitle);
		((ImageButton) findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener("opennav"));
		((ImageButton) findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener("listennav"));
		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
        SFNavMenuAdapter listAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // The item click handler and the adapter both come from the application's shared nav menu
        // adapter, and this activity is passed to handleTap.
        mMainNavList.setOnItemClickListener(listAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
        layoutSetup();
		
		mRefreshButton = (ImageView)findViewById(R.id.refreshArrows);
        // Both icons are tinted by multiplying with the font color chosen for the nav color.
        int color = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // a press held longer than five seconds triggers a full refresh
        mRefreshButton.setOnTouchListener(new OnTouchListener()
        {
        	// Holds the down time for this listener instance. A press held for 6000 ms runs
        	// fullrefresh, while one held for 800 ms runs refresh; exactly 5000 ms still counts as
        	// short.
        	long then = 0;
        	public boolean onTouch(View view, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			then = System.currentTimeMillis();
        			// Returning true on ACTION_DOWN is what makes Android deliver the matching
        			// ACTION_UP to this listener.
        			return true;
        		}
        		if (event.getAction() == MotionEvent.ACTION_UP)
        		{
        			long now = System.currentTimeMillis();
        			if (now - then > 5000)
        			{
        				SFSharedUIMethods.fullrefresh();
        			}
        			else
            		{
        				SFSharedUIMethods.refresh();
            		}
        		}
        		return false;
        	}
        });
        
        mOpenSettingsButton = (ImageView)findViewById(R.id.openSettingsButton);
        mOpenSettingsButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mOpenSettingsButton.setOnClickListener(new OnClickListener()
        {
			public void onClick(View view) {
				// The menu is closed before leaving, so it is not left open when the user comes
				// back.
				SFSharedUIMethods.closeMenu();
				Intent intent = new Intent(mApplication, SFSettingsActivity.class);
		    	SFCalendarActivity.this.startActivity(intent);
		    	SFCalendarActivity.this.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			}
        });
        // If a sync is already running when the screen is built, the refresh animation is started
        // again.
        if (mApplication.isSyncing) { SFSharedUIMethods.animateRefresh(); }
	}
	
	private void layoutSetup()
	{
		((ImageButton)findViewById(R.id.openMenuImageButton)).setBackgroundResource(R.drawable.openmenu);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {                     
		// The detector sees every touch that reaches the activity, and the default handling still
		// runs afterward.
		this.mDetector.onTouchEvent(event);
		// Be sure to call the superclass implementation
		return super.onTouchEvent(event);
	}
	
	public void clearCache() {
		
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
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// During a full sync every touch is consumed here before any view gets it, so the back key
		// is the only input still handled.
		if (mApplication.isDoingFullSync) { return true; }
		return super.dispatchTouchEvent(event);
	}
}
