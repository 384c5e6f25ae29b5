/*
 * Lists downloaded sermons as rows, each built fresh in getView with a title and three action
 * buttons whose titles, action keys and views share the indexes 0 listen, 1 watch and 2 notes. The
 * row at mApplication.OpenDownloadSermon is drawn taller and is the only one whose buttons
 * setButtonState shows, while row taps and long presses are passed to the current
 * SFDownloadsActivity. Each button gets a SermonButtonClickListener that plays the sermon,
 * launches its video, or downloads or opens its notes, and its finish() restores the notes button
 * and opens the file. getView must fill the shared mButtons field before setButtonState reads it.
 */
package com.selriro.thesharefaithapp.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFProgressDownload;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.ui.SFDownloadsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SFDownloadsAdapter extends BaseAdapter {

    public SFSermonModel[] mItems;
    public Context mContext;
    public SFApplication mApplication;
    public SFConfig mConfig;

    /**
     * Button labels, indexed in step with mButtonActions and mButtons.
     */
    public String[] mButtonTitles;
    /**
     * Action keys that SermonButtonClickListener.onClick and finish compare against; index i pairs
     * with mButtonTitles[i].
     */
    public String[] mButtonActions;
    /**
     * Buttons of the row most recently built by getView; overwritten on every getView call and
     * read by setButtonState.
     */
    public Button[] mButtons;

    public SFDownloadsAdapter(Context context, SFSermonModel[] items) {
        super();
        this.mItems = items;
        this.mContext = context;
        mApplication = SFApplication.getInstance();
        mConfig = new SFConfig();

        mButtonTitles = new String[3];
        mButtonTitles[0] = mApplication.getString(R.string.button_listen);
        mButtonTitles[1] = mApplication.getString(R.string.button_watch);
        mButtonTitles[2] = mApplication.getString(R.string.button_notes);

        mButtonActions = new String[3];
        mButtonActions[0] = "listen";
        mButtonActions[1] = "watch";
        mButtonActions[2] = "notes";
    }

    /**
     * Carries one button's action key and sermon so a single listener type can serve every button.
     */
    public class SermonButtonClickListener implements View.OnClickListener {
        String mAction;
        SFSermonModel mSermon;
        /**
         * Set only when a notes download is started, so it stays null for the other actions.
         */
        SFProgressDownload mDownload;
        Button mButton;
        ProgressBar mProgressBar;
        SFConfig mConfig;
        SFDownloadsAdapter mDownloadsAdapter;

        /**
         * The progress bar may be null; getView passes null for the listen and watch buttons.
         */
        public SermonButtonClickListener(String action, SFSermonModel sermon, Button button, ProgressBar progressBar) {
            mAction = action;
            mSermon = sermon;
            mButton = button;
            mConfig = new SFConfig();
            mProgressBar = progressBar;
        }

        public SermonButtonClickListener(String action, SFSermonModel sermon, Button button, ProgressBar progressBar, SFDownloadsAdapter adapter) {
            this(action, sermon, button,progressBar);
            mDownloadsAdapter = adapter;
        }

        /**
         * Leaves mAction null, so onClick and finish would throw NullPointerException on this
         * instance.
         */
        public SermonButtonClickListener() {}

        @Override
        public void onClick(View v) {
            if(mAction.equals("listen")) {
                mApplication.logEvent("playlist_action", "play");
                SFUtil.logSiteEvent("listen audio");
                // Compared by reference, so tapping listen on the sermon already current does
                // nothing.
                if(mSermon != mApplication.getSfCurrentSermon()) {
                    mApplication.setSfCurrentSermon(mSermon);
                    // The cast assumes the foreground activity is an SFDownloadsActivity and fails
                    // with ClassCastException otherwise.
                    SFDownloadsActivity activity = (SFDownloadsActivity)mApplication.getCurrentActivity();
                    activity.notifySermonChange();
                    activity.playOnListen(mSermon);
                }
            } else if(mAction.equals("watch")) {
                mApplication.logEvent("playlist_action", "watch");
                SFUtil.logSiteEvent("Watch sermon");
                mApplication.logScreen("watch");
                mApplication.launchVideo(mSermon.mVideoUrl);
            } else if(mAction.equals("notes")) {
                SFUtil.logSiteEvent("Sermon notes");
                mApplication.logEvent("playlist_action", "notes");
                mApplication.logScreen("notes");
                // An empty local location means the notes are not on disk yet, so they are fetched
                // from mNotesUrl instead of opened.
                if(mSermon.mNotesLocation.length() < 1) {
                    mDownload = new SFProgressDownload();
                    mDownload.mDownloadType = "sermonnotes";
                    mDownload.mSermon = mSermon;
                    try {
                        mDownload.downloadFile(mSermon.mNotesUrl);
                    } catch(Exception ex) {
                        mDownload.mHadError = true;
                        String msg = mApplication.getString(R.string.network_error) + ex.getLocalizedMessage();
                        SFApplication.makeToast(msg);
                    }
                } else {
                    // Local notes path is the configured asset directory joined to the sermon's
                    // stored location.
                    mApplication.showNotesFile(mConfig.mCustomAssetPath + mSermon.mNotesLocation);
                }
            }
        }

        /**
         * Opens a local file in an external viewer through a FileProvider content URI, typed by
         * its MIME type.
         */
        public void showNotesFile(String path) {
            Intent showIntent;
            try {
                String extension = SFApplication.getMimeType(path);
                // With no known MIME type the intent type becomes the empty string.
                if(extension == null) {
                    extension = "";
                }
                PackageManager packageManager = mApplication.getPackageManager();
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                List<IntentFilter> filters = new ArrayList<>();
                filters.add(filter);
                List<ComponentName> comps = new ArrayList<>();
                packageManager.getPreferredActivities(filters, comps, null);

                File file = new File(path);
                // The authority must match a FileProvider declared for the app, and the file must
                // be under one of its configured paths, or this throws IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(mApplication, "com.selriro.thesharefaithapp.fileprovider", file);

                Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                targetIntent.setDataAndType(contentUri, extension);
                // Read access is granted to every app that can view this file, and the intent
                // carries the grant too, so whichever viewer is chosen can open the content URI.
                List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(targetIntent, 0);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mApplication.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                showIntent = new Intent(Intent.ACTION_VIEW);
                showIntent.setDataAndType(contentUri, extension);
                showIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mApplication.getCurrentActivity().startActivity(showIntent);
            } catch(ActivityNotFoundException ex) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(path);

                String msg = mApplication.getString(R.string.no_viewer_preamble) + " " + ext.toUpperCase() + " " + mApplication.getString(R.string.no_viewer_postamble);
                SFApplication.makeToast(msg);
            }

        }


        /**
         * For notes it hides the progress bar, shows the button at full opacity, re-reads the
         * sermon, installs a new listener without a progress bar and opens the file at the path
         * built from mNotesLocation.
         */
        public void finish() {
            if(mAction.equals("download")) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mButton.setText(mApplication.getString(R.string.button_download).toUpperCase());
                mButton.setVisibility(View.INVISIBLE);
                mSermon.refreshMembers();
            }
            if(mAction.equals("notes")) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mButton.setText(mApplication.getString(R.string.button_notes).toUpperCase());
                mButton.setVisibility(View.VISIBLE);
                mButton.setAlpha(1.0f);
                mSermon.refreshMembers();
                mButton.setOnClickListener(new SermonButtonClickListener("notes",mSermon,mButton, null));
                showNotesFile(mConfig.mCustomAssetPath + mSermon.mNotesLocation);
            }
        }

    }

    /**
     * Must run after getView has filled mButtons for this same row, because the buttons are read
     * from that field.
     */
    public void setButtonState(SFSermonModel sermon, int position, ProgressBar progressBars[]) {

        if(position != mApplication.OpenDownloadSermon) {
            for(int i =0; i < mButtons.length;i++) {
                // GONE on closed rows so the hidden buttons take no space in the shorter row.
                mButtons[i].setVisibility(View.GONE);
            }
        } else {
            // In the open row listen is always shown; INVISIBLE keeps a slot in place, so a sermon
            // with a notes URL but no video shows listen, a blank gap and notes.
            for (int j = 0; j < mButtons.length; j++) {
                if(j == 0) {
                    mButtons[j].setVisibility(View.VISIBLE);
                    mButtons[j].setAlpha(1.0f);
                    continue;
                }
                if(j == 1){
                    if(sermon.mVideoUrl.length() > 0) {
                        mButtons[j].setVisibility(View.VISIBLE);
                        mButtons[j].setAlpha(1.0f);
                    } else {
                        mButtons[j].setVisibility(View.INVISIBLE);
                    }
                    continue;
                }
                if(j == 2) {
                    // Notes count as available when they are either on disk or downloadable.
                    if( sermon.mNotesLocation.length() > 0 || sermon.mNotesUrl.length() > 0) {
                        mButtons[j].setVisibility(View.VISIBLE);
                        mButtons[j].setAlpha(1.0f);
                    } else {
                        mButtons[j].setVisibility(View.INVISIBLE);
                    }
                    continue;
                }

            }
        }
    }


    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so listeners and
        // layout are rebuilt each time.
        View convertview = LayoutInflater.from(mContext).inflate(R.layout.sf_downloads_item, null);

        convertview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean deleteOverlay = true;
                // Long press opens the delete overlay only when nothing is playing, or when the
                // row is neither the playing sermon (matched by title) nor row 0.
                if(mApplication.getNowPlayingSermon() != null && (mItems[position].mTitle.equals(mApplication.getNowPlayingSermon().mTitle) || position == 0)) {
                    deleteOverlay = false;
                }
                if(deleteOverlay) {
                    SFDownloadsActivity activity = (SFDownloadsActivity)mApplication.getCurrentActivity();
                    activity.deleteSermonOverlay(position);
                }
                return true;
            }
        });
        convertview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View _view) {
                final SFDownloadsActivity activity = (SFDownloadsActivity)mApplication.getCurrentActivity();
                activity.changeSermon(position);
            }
        });

        SFSermonModel item = mItems[position];
        String titleStr = "";

        if (item != null) {
            TextView title;
            title = (TextView) convertview.findViewById(R.id.downloadedItemTextView);
            if(title != null) {
                titleStr = item.mTitle;
                titleStr = SFUtil.stripHtml(titleStr).toString();

                // set height from dimensions
                int rowHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_default);
                if(position == mApplication.OpenDownloadSermon) {
                    rowHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_open);
                }
                convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) SFUtil.dp2px(rowHeight)));
                RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) SFUtil.dp2px(26));
                parameters.addRule(RelativeLayout.RIGHT_OF, R.id.sermonPlayDate);
                int marginBottom = 10;
                // The open row gets a 50dp bottom margin under the title instead of 10dp.
                if(position == mApplication.OpenDownloadSermon) {
                    marginBottom = 50;
                }
                parameters.setMargins((int)SFUtil.dp2px(15),(int) SFUtil.dp2px(10), (int) SFUtil.dp2px(15), (int) SFUtil.dp2px(marginBottom));
                title.setLayoutParams(parameters);

                title.setText(titleStr);
            }
            mButtons = new Button[3];
            mButtons[0] = (Button)convertview.findViewById(R.id.downloadsListenButton);
            mButtons[1] = (Button)convertview.findViewById(R.id.downloadsWatchButton);
            mButtons[2] = (Button)convertview.findViewById(R.id.downloadsNotesButton);
            ProgressBar progressBars[] = new ProgressBar[3];
            for (int i = 0; i < mButtons.length; i++) {
                mButtons[i].setTextColor(Color.parseColor("#"+ mConfig.customFontColorForNavColor()));
                mButtons[i].setText(mButtonTitles[i].toUpperCase());
                // The ff prefix sets the alpha byte of a #AARRGGBB string, so the tint is fully
                // opaque.
                int color = Color.parseColor("#ff" + mConfig.mNavColor);
                final Drawable buttonImage = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
                buttonImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                // setBackground needs API 16, so older devices keep the default button background.
                if (Build.VERSION.SDK_INT >= 16) {
                    mButtons[i].setBackground(buttonImage);
                }

                // Only the notes button (index 2) gets a progress bar; the others get null.
                if(i == 2) {
                    progressBars[i] = (ProgressBar) convertview.findViewById(R.id.notesDownloadProgressBar);
                    Resources resources = mApplication.getResources();
                    // The old drawable's bounds are copied to the replacement so it draws at the
                    // bar's existing size.
                    Rect bounds= progressBars[i].getProgressDrawable().getBounds();
                    progressBars[i].setProgressDrawable(resources.getDrawable(R.drawable.download_progress_drawable));
                    progressBars[i].getProgressDrawable().setBounds(bounds);
                    // The cast requires download_progress_drawable to be a layer list, or it
                    // throws ClassCastException.
                    LayerDrawable layerDrawable = (LayerDrawable) progressBars[i].getProgressDrawable();
                    if (layerDrawable != null) {
                        layerDrawable.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    progressBars[i] = null;
                }
                SermonButtonClickListener listener = new SermonButtonClickListener(mButtonActions[i], item, mButtons[i],progressBars[i]);
                mButtons[i].setOnClickListener(listener);
            }
            setButtonState(item, position, progressBars);
        }
        return convertview;
    }

}
