/*
 * Shows one Bible chapter at a time in a web view, built from a locally stored HTML file plus
 * stylesheet links for device type, theme, font and text size, and lets the reader step between
 * chapters, switch version and book, and adjust reading settings. onResume rebuilds the version
 * and book models on the shared SFApplication, restores the saved position, then wires the views
 * in a fixed order: setupSettings reads the stored theme and font before setupStyles turns them
 * into CSS links, and loadWebView comes after both because it concatenates those links. The
 * reading position and the menu and overlay flags live on SFApplication, so the static showMenus
 * and hideMenus methods reach the screen through the application's current activity. Missing
 * chapters are requested through SFBibleDownloader, neighbouring chapters are fetched ahead on
 * background threads, and unzipBible unpacks a downloaded version archive into the bibles
 * directory.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.adapters.SFBibleBookAdapter;
import com.selriro.thesharefaithapp.adapters.SFBibleVersionAdapter;
import com.selriro.thesharefaithapp.adapters.SFNavMenuAdapter;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBibleDownloader;
import com.selriro.thesharefaithapp.base.SFBibleWebView;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFConstants;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFBibleModel;
import com.selriro.thesharefaithapp.models.SFBookModel;

import io.sentry.Sentry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class SFBibleActivity extends Activity {

	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	private SFBibleWebView mBibleWebView;
	private ImageView mLeftArrow, mRightArrow, mSettingsImage, mRefreshButton, mOpenSettingsButton;
	public ImageView mPlayButton;
	private RelativeLayout mListenButton;
	private TextView mSettingsButton, mDoneButton, mTopGradient, mBottomGradient, mFontFamily1, mFontFamily2, mFontFamily3, 
                     mTextSmall, mTextMedium, mTextLarge, mCurrentThemeUnderline, mCurrentFontUnderline, mCurrentTextSizeUnderline;
	private ListView mBooksList, mVersionList, mMainNavList;
	private ImageView mTheme1, mTheme2, mTheme3, mTheme4; 
	private RelativeLayout mSlideRight;
	private boolean mIsBibleVersionsOpen, mIsSettingsOpen;

	/**
	 * Debounce flag for the chapter arrows: a click takes it, and it is released 500 ms later, so
	 * taps inside that window are ignored.
	 */
	private Boolean mArrowButtonLocked = false;  
	/**
	 * Numeric selections, themes 1 to 4 and fonts 1 to 3; each number picks the matching
	 * stylesheet link and underline view in setupStyles and settingsListener.
	 */
	private int mFontFamily, mTheme;
	/**
	 * The three CSS strings are complete link tags prepended to the chapter HTML. The mPrevious
	 * fields remember the last logged version and book, so loadWebView logs a navigation event
	 * only when one of them changes.
	 */
	private String mFontFamilyCSS, mTextSizeCSS, mThemeCSS, mPreviousVersion, mPreviousBook, mPreviousChapter; 
	private SFBibleVersionAdapter mBiblesAdapter;
	private SFBibleBookAdapter mBooksAdapter;

	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;

	/**
	 * Static so the static showMenus and resetFooterHandler can schedule the auto-hide. Both are
	 * assigned only in onCreate and onResume, so those static methods depend on an instance having
	 * passed through both first.
	 */
	private static Handler mFooterHandler;
	private static Runnable mHideFooter;
	private Handler mAudioUpdateHandler;
	private Runnable mAudioDelay;

	/**
	* Set layout and initialize variables
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_bible);
		// Phones are locked to portrait; tablets keep whatever orientation the system gives them.
		if(!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
		mIsSettingsOpen = false;
		mDetector = new GestureDetector(this, new SFGestureListener()); 
		// Forwards every touch on the web view to the gesture detector and returns its verdict, so
		// a gesture the detector consumes is not passed on to the web view.
		mGestureListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event){
				return mDetector.onTouchEvent(event);
			}
		};

		// Both handlers are created here on the main thread, so the Runnables posted to them later
		// run on the UI thread and may touch views.
		mAudioUpdateHandler = new Handler();
		mFooterHandler = new Handler();
		mIsBibleVersionsOpen = false;

		SFUtil.logSiteEvent("Start Bible");
  	}

/**
* Create activity, set click listeners on all touch events, etc
*/
  @Override
  protected void onResume() {
    super.onResume();
    mApplication.logScreen("bible");
    mApplication.setCurrentActivity(this);
    mApplication.currentViewTag = "bible";
    // When currentBiblePosition is -2 the activity closes at once, before any models or views are
    // set up.
    if(mApplication.currentBiblePosition == -2) {
      this.finish();
      return;
    }
    // The Bible's list position becomes the current section, then is mapped to a section id and a
    // content id whose versions are listed.
    mApplication.currentSectionPosition = mApplication.currentBiblePosition; 
    mConfig = new SFConfig();
    int sectionId = mAppData.getSectionIdByPosition(mApplication.currentBiblePosition);
    int contentId = mAppData.getContentIdBySectionId(sectionId);
    String[] versions = mAppData.getBibleVersions(contentId);
    // With no versions there is nothing to index, so the problem is reported to Sentry and a full
    // sync is started; returning here leaves every listener below unwired.
    if(versions.length < 1) {
      Sentry.capture("Workaround onResume empty versions.");
      mApplication.forceSyncScreen();
      return;
    }
    // The version models are built before getBiblePosition, which searches them by abbreviation to
    // set bibleIndex.
    mApplication.bibleModels =  new SFBibleModel[versions.length];
    for(int i = 0; i < versions.length; i++) {
      mApplication.bibleModels[i] =  new SFBibleModel(versions[i]);
    }
    getBiblePosition();
    // Books are loaded for the version that getBiblePosition chose, so they are rebuilt each time
    // the activity resumes.
    ArrayList<HashMap<String, String>> booksHashMap = mAppData.getBooksData(mApplication.bibleModels[mApplication.bibleIndex].mId);
    mApplication.bookModels = new SFBookModel[booksHashMap.size()];
    for(int i = 0; i < booksHashMap.size(); i++) {
      HashMap<String, String> book = booksHashMap.get(i);
      mApplication.bookModels[i] = new SFBookModel(book);
    }

    // mConfig must already be assigned at this point, because loadInterface reads it to colour the
    // refresh and settings icons.
    setTitleBar();
    loadInterface();
    setupSettings();
    setListenButton();
    setupStyles();
    // The first chapter load happens only after setupStyles has filled the three CSS strings.
    loadWebView();

    mLeftArrow.setOnClickListener(arrowListener("leftarrow"));
    mPlayButton.setOnClickListener(arrowListener("play"));
    mRightArrow.setOnClickListener(arrowListener("rightarrow"));

    mListenButton.setOnClickListener(footerButtonListener("listen"));
    mSettingsButton.setOnClickListener(footerButtonListener("settings"));

    mDoneButton.setOnClickListener(settingsListener("done"));
    mTheme1.setOnClickListener(settingsListener("theme1"));
    mTheme2.setOnClickListener(settingsListener("theme2"));
    mTheme3.setOnClickListener(settingsListener("theme3"));
    mTheme4.setOnClickListener(settingsListener("theme4"));
    mFontFamily1.setOnClickListener(settingsListener("font1"));
    mFontFamily2.setOnClickListener(settingsListener("font2"));
    mFontFamily3.setOnClickListener(settingsListener("font3"));
    mTextSmall.setOnClickListener(settingsListener("size_small"));
    mTextMedium.setOnClickListener(settingsListener("size_medium"));
    mTextLarge.setOnClickListener(settingsListener("size_large"));

    mBibleWebView.setOnTouchListener(mGestureListener);
    // Returning true marks every long press as handled, so the web view gets no default long-press
    // behaviour.
    mBibleWebView.setOnLongClickListener(new View.OnLongClickListener() {
    public boolean onLongClick(View v) {
        return true;
    }
    }); 

    // Posted by showMenus and resetFooterHandler five seconds out; each of them removes any
    // pending copy before posting, so only the latest timer fires.
    mHideFooter = new Runnable() {
      public void run() {
        hideMenus();
      }
    };
    resetFooterHandler();
    // Also shows the menus when they are closed, which restarts the hide timer now that
    // mHideFooter is set.
    setAudioControls();
    mApplication.didResume(mConfig);
  }


  private void setTitleBar() {
    // The version adapter handles taps and long presses itself and gets this activity to call back
    // into it. The book list gets only its adapter here.
    mBiblesAdapter = new SFBibleVersionAdapter(mApplication.bibleModels);
    mVersionList = (ListView) findViewById(R.id.bible_version_listView);
    mVersionList.setAdapter(mBiblesAdapter);
    mVersionList.setOnItemClickListener(mBiblesAdapter.handleTap(this));
    mVersionList.setOnItemLongClickListener(mBiblesAdapter.handleLongPress(this));

    mBooksAdapter = new SFBibleBookAdapter(mApplication.bookModels);
    mBooksList = (ListView) findViewById(R.id.book_select_listView);
    mBooksList.setAdapter(mBooksAdapter);
  }

  private void setupSettings() {
    // A stored theme or font of 0 is replaced by 1 and saved back, so setupStyles always finds a
    // value in its handled range.
    mTheme = mAppData.getBibleTheme();
    if(mTheme == 0) {
      mTheme = 1;
      mAppData.setBibleTheme(mTheme);
    }

    mFontFamily = mAppData.getBibleFont();
    if(mFontFamily == 0) {
      mFontFamily = 1;
      mAppData.setBibleFont(mFontFamily);
    }

    mLeftArrow = (ImageView) findViewById(R.id.left_arrow);
    mPlayButton = (ImageView) findViewById(R.id.play_bible);
    mRightArrow = (ImageView) findViewById(R.id.right_arrow);
    mListenButton = (RelativeLayout) findViewById(R.id.listen_button);
    mSettingsButton = (TextView) findViewById(R.id.settings_textView);
    mSettingsImage =(ImageView) findViewById(R.id.setting_imageView);
    mDoneButton =(TextView) findViewById(R.id.done);
    mTheme1 = (ImageView) findViewById(R.id.theme_image1);
    mTheme2 = (ImageView) findViewById(R.id.theme_image2);
    mTheme3 = (ImageView) findViewById(R.id.theme_image3);
    mTheme4 = (ImageView) findViewById(R.id.theme_image4);
    mFontFamily1 = (TextView) findViewById(R.id.font_textView1);
    mFontFamily2 = (TextView) findViewById(R.id.font_textView2);
    mFontFamily3 = (TextView) findViewById(R.id.font_textView3);

    mTextSmall = (TextView) findViewById(R.id.size_small);
    mTextMedium = (TextView) findViewById(R.id.size_medium);
    mTextLarge = (TextView) findViewById(R.id.size_large);
    mTopGradient = (TextView) findViewById(R.id.top_gradient);
    mBottomGradient = (TextView) findViewById(R.id.bottom_gradiant);
    mSlideRight = (RelativeLayout) findViewById(R.id.slide_right);
    mBibleWebView = (SFBibleWebView) findViewById(R.id.bible_webview);
    // The gradients are shown again only after a page finishes loading; the theme branches of
    // settingsListener hide them before they reload the page with new styles.
    mBibleWebView.setWebViewClient(
      new WebViewClient(){
        // this will be called on page loading finished
        @Override
        public void onPageFinished(WebView view, String url){
          mTopGradient.setVisibility(View.VISIBLE);
          mBottomGradient.setVisibility(View.VISIBLE);
        }     
      }
    );
  }


  /**
   * Callable from anywhere. The slide-up runs only when the menu is closed and the bible screen is
   * current, but the hide timer is reset on every call. When the reader is at the bottom of a
   * chapter no hide is scheduled, so the footer stays visible there.
   */
  public static void showMenus() {
    SFApplication app = SFApplication.getInstance();
    if(!app.isBibleMenuOpen && app.currentViewTag.equals("bible")) {
      SFBibleActivity mObj = (SFBibleActivity)app.getCurrentActivity();
      LinearLayout mFooter = (LinearLayout) mObj.findViewById(R.id.footer);
      RelativeLayout mLeftRight = (RelativeLayout) mObj.findViewById(R.id.arrows_container);
      Animation menuUp = AnimationUtils.loadAnimation(app, R.anim.sf_menu_expand_up);
      mFooter.startAnimation(menuUp);
      mLeftRight.startAnimation(menuUp);
      mFooter.setVisibility(View.VISIBLE);
      mLeftRight.setVisibility(View.VISIBLE);
      app.isBibleMenuOpen = true;
    }
    mFooterHandler.removeCallbacks(mHideFooter);
    if(!app.isAtBottomOfChapter) {
      mFooterHandler.postDelayed(mHideFooter, 5000);
    }
  }

  /**
   * Unlike showMenus, this always schedules the five-second hide, even at the bottom of a chapter.
   */
  public static void resetFooterHandler() {
    mFooterHandler.removeCallbacks(mHideFooter);
    mFooterHandler.postDelayed(mHideFooter, 5000);
  }

  /**
   * The stored position is split on '/' and '.' into version abbreviation, book and chapter. For
   * example "xyz/book.3" gives bibleIndex for the version whose abbreviation is "xyz" (0 if none
   * matches, the last match if several do), bookIndex from getBookIndex("book"), and chapterIndex
   * 3 - 1 = 2. An empty string, or any exception such as fewer than three parts, resets all three
   * indexes to 0.
   */
  private void getBiblePosition() {
    String biblePosition = mAppData.getBiblePosition();
    if(biblePosition.equals("")) {
      mApplication.bibleIndex = 0;
      mApplication.bookIndex = 0;
      mApplication.chapterIndex = 0;
    } else {
      try {
        String[] splitBiblePositions = biblePosition.split("[/.]");
        mApplication.bibleIndex = 0;
        for(int i = 0; i < mApplication.bibleModels.length; i++) {
          if(mApplication.bibleModels[i].mAbreviation.equals(splitBiblePositions[0])) {
            mApplication.bibleIndex = i;
          }
        }
        mApplication.bookIndex = mAppData.getBookIndex(splitBiblePositions[1]); 
        mApplication.chapterIndex = AiSTr.denullifyInt(splitBiblePositions[2])-1; 
      } catch (Exception e) {
        mApplication.bibleIndex = 0;
        mApplication.bookIndex = 0;
        mApplication.chapterIndex = 0;
      }
    }
  }


  /**
   * Counterpart of showMenus, run by mHideFooter when the timer fires. It does nothing if the menu
   * is already closed or another screen is current, which keeps a late timer from touching a
   * screen that is gone.
   */
  public static void hideMenus() {
    SFApplication app = SFApplication.getInstance();
    if(app.isBibleMenuOpen && app.currentViewTag.equals("bible")) {
      SFBibleActivity mObj = (SFBibleActivity)app.getCurrentActivity();
      LinearLayout mFooter = (LinearLayout) mObj.findViewById(R.id.footer);
      RelativeLayout mLeftRight = (RelativeLayout) mObj.findViewById(R.id.arrows_container);
      Animation menuDown = AnimationUtils.loadAnimation(app, R.anim.sf_menu_collapse_down);
      mFooter.startAnimation(menuDown);
      mLeftRight.startAnimation(menuDown);
      mFooter.setVisibility(View.GONE);
      mLeftRight.setVisibility(View.GONE);
      app.isBibleMenuOpen = false;
    }
  }

  private void openSettings() {
    Animation menuUp = AnimationUtils.loadAnimation(mApplication, R.anim.sf_menu_expand_up);
    RelativeLayout settings = (RelativeLayout) findViewById(R.id.settings);
    settings.startAnimation(menuUp);
    settings.setVisibility(View.VISIBLE);
    mIsSettingsOpen = true;
  }

  private void closeSettings() {
    Animation menuDown = AnimationUtils.loadAnimation(mApplication, R.anim.sf_menu_collapse_down);
    RelativeLayout settings = (RelativeLayout) findViewById(R.id.settings);
    settings.startAnimation(menuDown);
    settings.setVisibility(View.GONE);
    mIsSettingsOpen = false;
  }

  /**
   * The open state is kept on SFApplication rather than in this activity, unlike
   * mIsBibleVersionsOpen.
   */
  public void toggleBookSelect() {
    if(mApplication.isBookSelectOpen) {
      mBooksList.setVisibility(View.GONE);
      mApplication.isBookSelectOpen = false;
    } else {
      mBooksList.setVisibility(View.VISIBLE);
      mApplication.isBookSelectOpen = true;
    }
  }

   // Arrow Listener
  private View.OnClickListener arrowListener(final String s) {
    return new View.OnClickListener() {
      public void onClick(View v) {
        if(!mArrowButtonLocked) {
          mArrowButtonLocked = true;
          
          if(s.equals("leftarrow")) {
            previousChapter();
            resetFooterHandler();
          }
          if(s.equals("rightarrow")) {
            nextChapter();
            resetFooterHandler();
          } 

          // A fresh Handler on the UI thread releases the lock; without it the arrows would stay
          // dead after the first tap.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              mArrowButtonLocked = false;
            }
          }, 500);
        }
      }
    };
  }
    /**
  * Listener for footer icons; only the settings button opens a panel
  */

  private View.OnClickListener footerButtonListener(final String s) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(s.equals("settings")) {
          openSettings();
        }
      }
    };
  }

  //Settings listeners
  private View.OnClickListener settingsListener(final String s) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(s.equals("done")) {
          showMenus();
          closeSettings();
          mAppData.setBibleFont(mFontFamily);
          mAppData.setBibleTheme(mTheme);
        } else {

          // All three underlines are hidden first, but each branch below replaces only the
          // underline of its own group. The other two fields still point at their earlier views,
          // so showing all three at the end restores them, and only the tapped group's mark moves.
          mCurrentThemeUnderline.setVisibility(View.INVISIBLE);
          mCurrentFontUnderline.setVisibility(View.INVISIBLE);
          mCurrentTextSizeUnderline.setVisibility(View.INVISIBLE);
          
          if(s.equals("theme1")){
            mTopGradient.setVisibility(View.INVISIBLE);
            mBottomGradient.setVisibility(View.INVISIBLE);
            mTheme = 1;
            mThemeCSS = "<LINK href=\"css/theme1.css\" type=\"text/css\" rel=\"stylesheet\">";
            mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme1);
            mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme1);
            mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline1);
            mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme1));
          }
          else if(s.equals("theme2")) {
            mTopGradient.setVisibility(View.INVISIBLE);
            mBottomGradient.setVisibility(View.INVISIBLE);
            mTheme = 2;
            mThemeCSS = "<LINK href=\"css/theme2.css\" type=\"text/css\" rel=\"stylesheet\">";
            mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme2);
            mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme2);
            mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline2);
            mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme2));
          }
          else if(s.equals("theme3")) {
            mTopGradient.setVisibility(View.INVISIBLE);
            mBottomGradient.setVisibility(View.INVISIBLE);
            mTheme = 3;
            mThemeCSS = "<LINK href=\"css/theme3.css\" type=\"text/css\" rel=\"stylesheet\">";
            mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme3);
            mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme3);
            mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline3);
            mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme3));
          }
          else if(s.equals("theme4")) {
            mTopGradient.setVisibility(View.INVISIBLE);
            mBottomGradient.setVisibility(View.INVISIBLE);
            mTheme = 4;
            mThemeCSS = "<LINK href=\"css/theme4.css\" type=\"text/css\" rel=\"stylesheet\">";
            mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme4);
            mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme4);
            mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline4);
            mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme4));
          }

          
          if(s.equals("font1")){
            mFontFamily = 1;
            mFontFamilyCSS = "<LINK href=\"css/font1.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline1);
          }
          else if(s.equals("font2")){
            mFontFamily = 2;
            mFontFamilyCSS = "<LINK href=\"css/font2.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline2);
          }
          else if(s.equals("font3")){
            mFontFamily = 3;
            mFontFamilyCSS = "<LINK href=\"css/font3.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline3);
          }

          if(s.equals("size_small")){
            mApplication.setFontSize("size_small");
            mTextSizeCSS = "<LINK href=\"css/size_small.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);
          }
          else if(s.equals("size_medium")){
            mApplication.setFontSize("size_medium");
            mTextSizeCSS = "<LINK href=\"css/size_medium.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);
          }
          else if(s.equals("size_large")){
            mApplication.setFontSize("size_large");
            mTextSizeCSS = "<LINK href=\"css/size_large.css\" type=\"text/css\" rel=\"stylesheet\">";
            mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline3);
          }

          // These fields are first set by setupStyles; a settings tap before that would find them
          // empty.
          mCurrentThemeUnderline.setVisibility(View.VISIBLE);
          mCurrentFontUnderline.setVisibility(View.VISIBLE);
          mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
          // The page is rebuilt with the updated CSS strings right away, so the new style shows
          // while the panel is still open.
          loadWebView();

        }
      }
    };
  }

/**
* Apply the stored theme, font and text size styles
*/
  private void setupStyles() {
  
    // Each branch stores the link tag that loadWebView inserts and marks the current choice with
    // its underline. A theme also sets the gradient drawables and the background colour of the
    // slide_right layout.
    if(mTheme == 1) {

      mThemeCSS = "<LINK href=\"css/theme1.css\" type=\"text/css\" rel=\"stylesheet\">";
      mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme1);
      mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme1);
      mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline1);
      mCurrentThemeUnderline.setVisibility(View.VISIBLE);
      mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme1));

    } else if(mTheme == 2) {

      mThemeCSS = "<LINK href=\"css/theme2.css\" type=\"text/css\" rel=\"stylesheet\">";
      mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme2);
      mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme2);
      mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline2);
      mCurrentThemeUnderline.setVisibility(View.VISIBLE);
      mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme2));

    } else if(mTheme == 3) {

      mThemeCSS = "<LINK href=\"css/theme3.css\" type=\"text/css\" rel=\"stylesheet\">";
      mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme3);
      mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme3);
      mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline3);
      mCurrentThemeUnderline.setVisibility(View.VISIBLE);
      mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme3));

    } else if(mTheme == 4) {

      mThemeCSS = "<LINK href=\"css/theme4.css\" type=\"text/css\" rel=\"stylesheet\">";
      mTopGradient.setBackgroundResource(R.drawable.sf_border_fade_top_theme4);
      mBottomGradient.setBackgroundResource(R.drawable.sf_border_fade_bottom_theme4);
      mCurrentThemeUnderline = (TextView) findViewById(R.id.theme_underline4);
      mCurrentThemeUnderline.setVisibility(View.VISIBLE);
      mSlideRight.setBackgroundColor(mApplication.getResources().getColor(R.color.sf_theme4));
    }

    if(mFontFamily == 1) {
      mFontFamilyCSS = "<LINK href=\"css/font1.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline1);
      mCurrentFontUnderline.setVisibility(View.VISIBLE);
    } else  if(mFontFamily == 2) {
      mFontFamilyCSS = "<LINK href=\"css/font2.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline2);
      mCurrentFontUnderline.setVisibility(View.VISIBLE);
    } else if(mFontFamily == 3) {
      mFontFamilyCSS = "<LINK href=\"css/font3.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentFontUnderline = (TextView) findViewById(R.id.fonts_underline3);
      mCurrentFontUnderline.setVisibility(View.VISIBLE);
    }

    // Text size comes from SFApplication, not SFAppData, as in settingsListener, so both read and
    // write it in the same place.
    if(mApplication.getFontSize().equals("size_small")) {
      mTextSizeCSS = "<LINK href=\"css/size_small.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);
      mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
    } else if(mApplication.getFontSize().equals("size_medium")) {
      mTextSizeCSS = "<LINK href=\"css/size_medium.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);
      mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
    } else if(mApplication.getFontSize().equals("size_large")) {
      mTextSizeCSS = "<LINK href=\"css/size_large.css\" type=\"text/css\" rel=\"stylesheet\">";
      mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline3);
      mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
    }
  }

  
/**
* Function to set intial state of listen button (hidden)
*/
  public void setListenButton() {
    mListenButton.setVisibility(View.GONE);
  }

    /**
  * Function to set audio controls status
  */
  
  private void setAudioControls() {
    // Ensures the footer is up, which also restarts its hide timer, and leaves playback marked as
    // stopped with the play button hidden.
    if (!mApplication.isBibleMenuOpen) {
      showMenus();
    }
    mApplication.isListeningBible = false;
    mPlayButton.setVisibility(View.GONE);
  }

  /**
  * Reloads the chapter and resets the listen button
  */
  public void refreshView() {
    loadWebView();
    setListenButton();
  }


/**
* Function to load webview with proper css, import textsize and formatted strings
*/
  public void loadWebView() {
    loadWebView(0);
  }

  public void loadWebView(int retrycount) {
    // Cleared before each load so that showMenus at the end of this method schedules the hide
    // timer for the new chapter.
    mApplication.isAtBottomOfChapter = false;
    try {
      String bible_path = mApplication.getFilesDir() +"/" + mApplication.getString(R.string.sf_bibles_path);
      bible_path += mApplication.bibleModels[mApplication.bibleIndex].mAbreviation + "/"+ mApplication.getCurrentBook().mAbbreviation + "/" + Integer.toString(mApplication.chapterIndex + 1) + ".html"; 
      File file = new File(bible_path);
      if(!file.exists()){
        SFBibleDownloader bibleDownloader = new SFBibleDownloader();
        // The book abbreviation is followed directly by the chapter number with no separator, so
        // book "book" chapter 3 ends the URL with "book3". The downloader gets the 0-based book
        // index and the 1-based chapter.
        String url = mApplication.getString(R.string.sf_appbible_url) + SFConstants.UAID_KEY + "/chapter/" + mApplication.getSfCurrentBible().mAbreviation + "/" + mApplication.getCurrentBook().mAbbreviation + (mApplication.chapterIndex + 1);
        bibleDownloader.downloadChapter(url, mApplication.bookIndex, mApplication.chapterIndex+1);
        prepNextWebviews();
        prepPrevWebviews();
      }
      // If the download has not produced the file yet, opening it throws, and the catch below
      // schedules another attempt.
      FileInputStream inputStream = new FileInputStream(file);
      // available() is used as the whole file length, so the buffer is sized for a single read of
      // the local file.
      int size = inputStream.available();
      byte[] buffer = new byte[size];
      inputStream.read(buffer);
      inputStream.close();
      String chapter = new String(buffer);
      String copyright =  "<div>"
                      + "<p class='copyright'> " + mApplication.getSfCurrentBible().mCopyright + "</p>"
                      + "</div>";
      String all;
      if(SFConfig.isTablet()){
        all = "<LINK href=\"css/tablet.css\" type=\"text/css\" rel=\"stylesheet\">";
      } else {
        all = "<LINK href=\"css/phone.css\" type=\"text/css\" rel=\"stylesheet\">";
      }
      all += mThemeCSS + mFontFamilyCSS + mTextSizeCSS + chapter + copyright;
      mBibleWebView.loadDataWithBaseURL("file:///android_asset/", all, "text/html",  "utf-8", null);
      setBookChapterText();
      // The position is saved after every successful load, which is what getBiblePosition restores
      // on the next resume.
      mAppData.setBiblePosition();

      // On the first load both version and book are logged; after that each is logged only when it
      // differs from the last one logged. The chapter is logged every time.
      if(mPreviousVersion == null) {
        mPreviousVersion=mApplication.getSfCurrentBible().mAbreviation;
        mApplication.logEvent("bible_nav", "version", mPreviousVersion);
        mPreviousBook=mApplication.getCurrentBook().mAbbreviation;
        mApplication.logEvent("bible_nav", "book", mPreviousBook);
      } else {
        if(!mPreviousVersion.equals(mApplication.getSfCurrentBible().mAbreviation)) {
          mPreviousVersion=mApplication.getSfCurrentBible().mAbreviation;
          mApplication.logEvent("bible_nav", "version", mPreviousVersion);
        } 
        if(!mPreviousBook.equals(mApplication.getCurrentBook().mAbbreviation)) {
          mPreviousBook=mApplication.getCurrentBook().mAbbreviation;
          mApplication.logEvent("bible_nav", "book", mPreviousBook);
        }
      }
      mApplication.logEvent("bible_nav", "chapter", Integer.toString(mApplication.chapterIndex + 1));
    } catch (Exception e) {
      e.printStackTrace();
      // Up to five retries, each waiting one second longer than the one before: retrycount 0
      // fails, so loadWebView(1) runs after 1000 ms, and so on until loadWebView(5) runs after
      // 5000 ms. A failure at count 5 schedules nothing more.
      if(retrycount < 5){
        final int mycount = retrycount+1;
        new android.os.Handler().postDelayed(
          new Runnable() {
            public void run() {
              loadWebView(mycount);
            }
          }, 1000 * mycount);
      }
    }
    // Runs after every attempt, failed or not, so the footer comes up or its timer restarts even
    // while a retry is pending.
    if(mApplication.isBibleMenuOpen) {
      resetFooterHandler();
    } else {
      showMenus();
      mApplication.isBibleMenuOpen = true;
    }
    SFUtil.logSiteEvent("Loaded Chapter");
  }

  /**
   * Nothing to prefetch past the last chapter of the last book. Otherwise a background thread
   * picks the next chapter: in a 5-chapter book, chapterIndex 2 gives chapter 2 + 2 = 4 of the
   * same book, while chapterIndex 4 gives chapter 1 of the next book.
   */
  public void prepNextWebviews() {
    if (mApplication.bookIndex + 1 == mApplication.getBooks().length && mApplication.chapterIndex + 1 == mApplication.getCurrentBook().mNumChapters) {
      return;
    }
    Thread thread = new Thread (new Runnable() {
      @Override
      public void run() {
        SFBookModel book;
        int index;
        // The thread reads chapterIndex and bookIndex from SFApplication when it runs, so it uses
        // whatever position is current at that moment.
        if(mApplication.chapterIndex + 1 != mApplication.getCurrentBook().mNumChapters) {
          book = mApplication.getCurrentBook();
          index = mApplication.chapterIndex + 2;
        } else {
          book = mApplication.getBook(mApplication.bookIndex + 1);
          index = 1;
        }
        try {
          String bible_path = mApplication.getFilesDir() +"/" + mApplication.getString(R.string.sf_bibles_path);
          bible_path += mApplication.getSfCurrentBible().mAbreviation + "/"+ book.mAbbreviation + "/" + Integer.toString(index) + ".html"; 
          File file = new File(bible_path);
          if(!file.exists()){
            SFBibleDownloader bibleDownloader = new SFBibleDownloader();
            String url = mApplication.getString(R.string.sf_appbible_url) + SFConstants.UAID_KEY + "/chapter/" + mApplication.getSfCurrentBible().mAbreviation + "/" + book.mAbbreviation + index;
            // mPriority - 1 serves as the book's 0-based index for the downloader, since the
            // target book may not be the current one.
            bibleDownloader.downloadChapter(url,  book.mPriority-1, index);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    thread.start(); 
  }

  /**
   * Nothing lies before the first chapter of the first book. Within a book, chapterIndex itself is
   * the 1-based number of the previous chapter: at chapterIndex 3 (chapter 4) it fetches "3.html".
   * At chapterIndex 0 it takes the last chapter of the previous book.
   */
  public void prepPrevWebviews() {
    if (mApplication.bookIndex == 0 && mApplication.chapterIndex == 0) {
      return;
    }
    Thread thread = new Thread (new Runnable() {
      @Override
      public void run() {
        SFBookModel book;
        int index;
        if(mApplication.chapterIndex != 0) {
          book = mApplication.getCurrentBook();
          index = mApplication.chapterIndex;
        } else {
          book = mApplication.getBook(mApplication.bookIndex -1);
          index = book.mNumChapters;
        }
        try {
          String bible_path = mApplication.getFilesDir() +"/" + mApplication.getString(R.string.sf_bibles_path);
          
          bible_path += mApplication.getSfCurrentBible().mAbreviation + "/"+ book.mAbbreviation + "/" + Integer.toString(index) + ".html"; 
          File file = new File(bible_path);
          if(!file.exists()){
            SFBibleDownloader bibleDownloader = new SFBibleDownloader();
            String url = mApplication.getString(R.string.sf_appbible_url) + SFConstants.UAID_KEY + "/chapter/" + mApplication.getSfCurrentBible().mAbreviation + "/" + book.mAbbreviation + index;
            bibleDownloader.downloadChapter(url,  book.mPriority-1, index);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    thread.start(); 
  }

  /**
   * The indexes change before the fade-out starts, and the page is reloaded only when the fade
   * ends, so the old chapter fades out and the new one slides in from the right, followed by a
   * prefetch of the chapter after it.
   */
  public void nextChapter() {
    if (mApplication.bookIndex + 1 == mApplication.getBooks().length && mApplication.chapterIndex + 1 == mApplication.getCurrentBook().mNumChapters) {
      return;
    }

    // Within a book the chapter is incremented; at its last chapter the move goes to chapter 0 of
    // the next book. The guard above rules out moving past the final book.
    if (mApplication.getCurrentBook().mNumChapters > mApplication.chapterIndex + 1) {
      mApplication.chapterIndex++;
    } else {
      mApplication.bookIndex++;
      mApplication.chapterIndex = 0;
    }
    Animation animOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
    animOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        loadWebView();
        Animation fadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_activity_slidein_right);   
        mBibleWebView.startAnimation(fadeIn);
        prepNextWebviews();
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationStart(Animation animation) {
      }
    });
    mBibleWebView.startAnimation(animOut);

    // Audio that is playing or paused belongs to the chapter being left, so the player is released
    // and the button goes back to its play icon with its padding.
    if(mApplication.getSfMediaPlayer().isPlaying() || mApplication.isBibleAudioPaused) {
      mApplication.releaseMediaPlayer();
      mPlayButton.setImageResource(R.drawable.audio_play);
      mPlayButton.setPadding(mApplication.getDP(20),mApplication.getDP(18),mApplication.getDP(16),mApplication.getDP(18));
    }
  }

  public void previousChapter() {
    if (mApplication.bookIndex == 0 && mApplication.chapterIndex == 0) {
      return;
    }

    // At chapter 0 the book is decremented first, so mNumChapters is read from getCurrentBook
    // after the change. Given that getCurrentBook follows bookIndex, this lands on the last
    // chapter of the previous book: a 12-chapter book gives chapterIndex 11.
    if (mApplication.chapterIndex != 0) {
      mApplication.chapterIndex--;
    } else {
      mApplication.bookIndex--;
      mApplication.chapterIndex = mApplication.getCurrentBook().mNumChapters -1;
    }
    Animation animOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
    animOut.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        loadWebView();
        Animation fadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_activity_slidein_left);   
        mBibleWebView.startAnimation(fadeIn);
        prepPrevWebviews();
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationStart(Animation animation) {
      }
    });
    mBibleWebView.startAnimation(animOut);

    if(mApplication.getSfMediaPlayer().isPlaying() || mApplication.isBibleAudioPaused) {
      mApplication.releaseMediaPlayer();
      mPlayButton.setImageResource(R.drawable.audio_play);
      mPlayButton.setPadding(mApplication.getDP(20),mApplication.getDP(18),mApplication.getDP(16),mApplication.getDP(18));
    }
  }


  /**
   * Shows or hides the version list and keeps mIsBibleVersionsOpen in step, which onBackPressed
   * and onPause check.
   */
  public void toggleBibleVersion() {
    if(mIsBibleVersionsOpen) {
      mVersionList.setVisibility(View.GONE);
      mIsBibleVersionsOpen = false;
    } else {
      mVersionList.setVisibility(View.VISIBLE);
      mIsBibleVersionsOpen = true;
    }
  }


  /**
   * Runs on a background thread. Decompresses "<version>.tar.bz2" into "<version>.tar", replaces
   * the version's directory with the archive contents, and then deletes both archives. An archive
   * that can't be decompressed leaves the installed version as it is.
   */
  public static void unzipBible() {
    Thread thread = new Thread (new Runnable() {
      @Override
      public void run() {
        try { 
          SFApplication mApplication = SFApplication.getInstance(); 
          File inputfile = null;
          String bible_path = mApplication.getFilesDir() +"/" + mApplication.getString(R.string.sf_bibles_path);
          // The archive name is the current version's abbreviation plus ".tar.bz2" in the bibles
          // directory, so the version being unpacked is whichever is current when the thread runs.
          inputfile = new File(bible_path + mApplication.getSfCurrentBible().mAbreviation + ".tar.bz2");
          // A failed decompression goes to the catch at the end, before the installed version is
          // deleted.
          try (FileInputStream fin = new FileInputStream(inputfile);
               FileOutputStream out = new FileOutputStream(mApplication.getFilesDir() + "/"+mApplication.getResources().getString(R.string.sf_bibles_path)+mApplication.getSfCurrentBible().mAbreviation+".tar");
               BZip2CompressorInputStream bZip2Input = new BZip2CompressorInputStream(fin)) {
            // Decompression is streamed in 2 KB chunks into the intermediate .tar file.
            byte[] buffer = new byte[2*1024];
            int count;
            while (-1 != (count = bZip2Input.read(buffer))) {
              out.write(buffer, 0, count);
            }
          }
          String inputFile = mApplication.getFilesDir() + "/"+mApplication.getString(R.string.sf_bibles_path)+mApplication.getSfCurrentBible().mAbreviation+".tar";
          String destinationDirectory = mApplication.getFilesDir() + "/"+mApplication.getString(R.string.sf_bibles_path);
          // Delete if directory already exists
          SFBibleActivity.deleteBibleDir(new File(destinationDirectory+mApplication.getSfCurrentBible().mAbreviation));
          // Extract
          try (TarInputStream tis = new TarInputStream(
            new BufferedInputStream(new FileInputStream(inputFile)))) {
            TarEntry tarEntry = null;
            while((tarEntry = tis.getNextEntry()) != null) {
              int BUFFER_SIZE = 2048;
              int count;
              byte data[] = new byte[BUFFER_SIZE];
              File entryFile = new File(destinationDirectory + "/" + tarEntry.getName());
              // Canonical paths are compared, so an entry whose name climbs out with ".." lands
              // outside the bibles directory and is skipped without being written.
              if (!isInsideDirectory(new File(destinationDirectory), entryFile)) {
                continue;
              }
              // Directory entries are only created. For file entries the parent folders are made
              // first, because an archive may list a file before its folder or not list the folder
              // at all.
              if (tarEntry.isDirectory()) {
                new File(destinationDirectory + "/" + tarEntry.getName()).mkdirs();
                continue;
              } else {
                int di = tarEntry.getName().lastIndexOf('/');
                if (di != -1) {
                  String destPath = destinationDirectory + "/" + tarEntry.getName().substring(0, di);
                  new File(destPath).mkdirs();
                }
              }
              try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destinationDirectory + "/" + tarEntry.getName()))) {
                while ((count = tis.read(data)) != -1) {
                  dest.write(data, 0, count);
                }
              }
            }
          } catch(IOException e) {
            e.printStackTrace();
          }
          if(inputfile != null && inputfile.exists()){
            inputfile.delete();
          }
          File file = new File(inputFile);
          if (file.exists()){
            file.delete();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Runs after both try blocks, so the downloading flag clears on success and on failure
        // alike.
        SFApplication mApplication = SFApplication.getInstance(); 
        mApplication.isDownloadingBible = false;
      }
    });
    thread.start();
  }

    /**
  * Asks the user to confirm deleting a downloaded bible version, then deletes it and refreshes the version list.
  */
  public void deleteBibleOverlay(final File version, final int position) {
    final AlertDialog.Builder builder = new 
    AlertDialog.Builder(mApplication.getCurrentActivity());
    final SFAppData mAppData = new SFAppData();
    builder.setMessage(mApplication.getString(R.string.alert_confirm_delete_bible_version));
    builder.setNegativeButton(mApplication.getString(R.string.alert_no), null);
    builder.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        deleteBibleDir(version); 
        toggleIsDownloaded(position);
        mAppData.setDataForVersionDelete(mApplication.bibleModels[position].mAbreviation);
        mBiblesAdapter.notifyDataSetChanged();
      }
    });
    builder.show();
  }

  /**
   * Depth-first: a directory's contents are removed before the directory itself. A plain file goes
   * straight to delete.
   */
  public static void deleteBibleDir(File dir) {
    if (dir.isDirectory()) {
      for (File file : dir.listFiles()) {
        deleteBibleDir(file);
      }
    }
    dir.delete();
  }

  /**
   * Appending the separator keeps a sibling with a longer name from passing: with base
   * "/d/bibles", "/d/bibles2/x" fails while "/d/bibles/x" and the base itself pass.
   */
  private static boolean isInsideDirectory(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    String path = target.getCanonicalPath();
    return path.equals(base) || path.startsWith(base + File.separator);
  }

  /**
   * Flips the downloaded flag of the model at that index in bibleModels, so the index must be a
   * valid position in that array.
   */
  public void toggleIsDownloaded(int index) {  
    SFBibleModel bibleModel = mApplication.bibleModels[index];
    if (bibleModel.mIsDownloaded){
      bibleModel.mIsDownloaded= false;
    } else {
      bibleModel.mIsDownloaded = true;
    }
  }

  @Override
  public void onBackPressed() {
    // While a full sync runs, back only shows a toast; dispatchTouchEvent likewise swallows every
    // touch during that time.
    if(mApplication.isDoingFullSync) {
      SFApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
		return;
    }

    // Each open overlay closes on this press and blocks leaving. An open book list is closed
    // instead of finishing even when nothing else was open, so the screen is left only when none
    // of the four is open.
    boolean goBack = true;

    if (mApplication.isNavOpen) {
      SFSharedUIMethods.closeMenu();
      goBack = false;
    }

    if (mIsSettingsOpen) {
      closeSettings();
      goBack = false;
    }

    if (mIsBibleVersionsOpen) {
      toggleBibleVersion();
      goBack = false;
    }

    if(mApplication.isBookSelectOpen) {
      toggleBookSelect();
    } else if(goBack == true) {
      finish();
      overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }
  }

  @Override
  public void onPause() {
    // All overlays are closed before pausing, so returning to this screen starts with none of them
    // open.
    if(mApplication.isNavOpen) {
      SFSharedUIMethods.closeMenu();
    } 

    if(mIsSettingsOpen) {
      closeSettings();
    }

    if(mIsBibleVersionsOpen) {
      toggleBibleVersion();
    }

    if(mApplication.isBookSelectOpen) {
      toggleBookSelect();
    }
    super.onPause();
  }

  /**
   * "opennav" toggles the side menu. "chapternav" and "listennav" first close that menu, then
   * toggle the book list or the version list.
   */
  private View.OnClickListener navItemListener(final String s) {
    return new View.OnClickListener() {
      public void onClick(View v) {

        if(s.equals("opennav")) {
          if (!mApplication.isNavOpen) {
            SFSharedUIMethods.openMenu();
          } else {
            SFSharedUIMethods.closeMenu();
          }
        }

        if(s.equals("chapternav")) {
          if (mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
          }
          SFBibleActivity.this.toggleBookSelect();
        }

        if(s.equals("listennav")) {
          if (mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
          }
          SFBibleActivity.this.toggleBibleVersion();
          
        }

      }
    };
  }

private void loadInterface() {
    SFConfig config = new SFConfig();
    LinearLayout layout = (LinearLayout) findViewById(R.id.navMenuContainer);
    // The navigation colour is stored without a leading '#', so one is prepended for parseColor.
    layout.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
    TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
    navMenuTitle.setText(mApplication.getCurrentBook().mFullname + " " + (mApplication.chapterIndex + 1));
    // View.setBackground exists only from API 16, so older devices keep the title's default
    // background.
    if (Build.VERSION.SDK_INT >= 16) {
      navMenuTitle.setBackground(mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo));
    } 
    navMenuTitle.setOnClickListener( navItemListener("chapternav"));
      
    ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
    openMenuButton.setOnClickListener(navItemListener("opennav"));
    openMenuButton.setBackgroundResource(R.drawable.openmenu);
    ImageButton openListenButton = (ImageButton) findViewById(R.id.openListenImageButton);
    openListenButton.setVisibility(View.GONE);
    TextView bible_version = (TextView) findViewById(R.id.bible_version);
    bible_version.setText(mApplication.getSfCurrentBible().mAbreviation.toUpperCase());
    bible_version.setVisibility(View.VISIBLE);
    bible_version.setOnClickListener(navItemListener("listennav"));
    mMainNavList = (ListView) findViewById(R.id.mainNavListView);
    SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
    mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
    mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
    mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
    int color = Color.parseColor("#" + mConfig.customFontColorForNavColor() );
    mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    // A press held longer than five seconds triggers a full refresh
    mRefreshButton.setOnTouchListener( new View.OnTouchListener() {
      // Time of the last press on the refresh icon, kept in the listener instance between the down
      // and up events.
      long then = 0;
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          then = System.currentTimeMillis();
          // Consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP. For
          // example, holding for 6000 ms is more than 5000, which calls fullrefresh; a short tap
          // calls refresh.
          return true;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
          if((System.currentTimeMillis() - then) > 5000) {
            SFSharedUIMethods.fullrefresh();
          } else {
             SFSharedUIMethods.refresh();
          }
        }
        return false;
      }
    });

    mOpenSettingsButton = (ImageView) findViewById(R.id.openSettingsButton); 
    mOpenSettingsButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    mOpenSettingsButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View i) { 
          SFSharedUIMethods.closeMenu();
          Intent intent = new Intent(mApplication, SFSettingsActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left); 
        }
      }
    );

    // A sync already under way when the screen is built gets its refresh animation right away.
    if (mApplication.isSyncing) {
      SFSharedUIMethods.animateRefresh();
    }
}

  public void setVersionText() {
    TextView textView = (TextView) findViewById(R.id.bible_version);
    textView.setText(mApplication.getSfCurrentBible().mAbreviation.toUpperCase());
  }

  /**
   * Shows the book's full name with the 1-based chapter: chapterIndex 2 of a book gives "<full
   * name> 3".
   */
  public void setBookChapterText() {
    TextView textView = (TextView) findViewById(R.id.navMenuTitle);
    textView.setText(mApplication.getCurrentBook().mFullname + " " + (mApplication.chapterIndex + 1));
  }

@Override 
public boolean onTouchEvent( MotionEvent event){ 
    // Touches that reach the activity itself also go through the gesture detector, in addition to
    // those on the web view, and then keep their default handling.
    this.mDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
}

@Override
public void onLowMemory(){
    super.onLowMemory();
    clearCache();
}

@Override
public void onTrimMemory(int level){
    super.onTrimMemory(level);
    clearCache();
}

public void clearCache(){
}

@Override
public boolean dispatchTouchEvent(MotionEvent ev) {
    // Returning true consumes every touch during a full sync, so no view on this screen reacts
    // until it ends.
    if(mApplication.isDoingFullSync){
		return true;
	}
    return super.dispatchTouchEvent(ev);
}

}
