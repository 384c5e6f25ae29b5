/*
 * Backs a list of sermons in one series: each row shows the sermon title and a tinted date badge,
 * and tapping the badge plays or stops that sermon. Playback runs through the single player and
 * flags held on SFApplication, such as the now-playing sermon, isSermonPlaying, isSermonPaused,
 * isAudioLoading and isAudioPreped, which every row listener reads and writes. A tap picks start,
 * resume or stop from those flags. startPlaying prepares the audio asynchronously and, if setup
 * throws, retries once from the remote URL when a local file was tried. When the audio is
 * prepared, onPrepared seeks to the saved position, starts playback and begins a loop that saves
 * progress every two seconds until playback ends.
 */
package com.selriro.thesharefaithapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.ui.SFDownloadsActivity;
import com.selriro.thesharefaithapp.ui.SFSharedUIMethods;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SFSeriesListAdapter extends BaseAdapter  {
    /**
     * Rows are indexed straight into this array, and getCount is its length; a null entry leaves
     * the row's views as they were, so a recycled row keeps its earlier content.
     */
    private SFSermonModel[] mItems = null;
    private SFApplication mApplication;
    public SFConfig mConfig;
    public Context mContext;
    private static Typeface myFont;


    /**
     * The context is used only to inflate rows in getView.
     */
    public SFSeriesListAdapter( Context c, SFSermonModel[] items) {
        mApplication = SFApplication.getInstance();
        this.mItems = items;
        mContext = c;
        mConfig = new SFConfig();
    }

    public SFSeriesListAdapter() {

    }

    /**
     * Caches one row's sub-views; rectangle is that row's own badge background, tinted once when
     * the row is inflated.
     */
    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        ImageView playImageView;
        Drawable rectangle;
    }

    /**
     * This is the important part of the adapter. It is responsible for each row displayed in the
     * list and each row is built from a … well, a view == row definition.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        mConfig = new SFConfig();

        // We'll save our list item's sub-views to make scrolling smoother
        // during fast scrolling. The convertView is really just an old view we can reuse
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.sf_sermon_item, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.sermonTitleTextView);

                // The tint is applied only at inflate time, so a recycled row keeps the nav color
                // it was created with; parseColor expects mNavColor to be bare hex digits, so
                // "3366CC" becomes "#3366CC", and it throws IllegalArgumentException on anything
                // else.
                holder.rectangle = convertView.getResources().getDrawable(R.drawable.borderbox_rounded);
                holder.rectangle.setColorFilter(Color.parseColor("#" + mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);
                holder.dateView = (TextView) convertView.findViewById(R.id.sermonPlayDate);
                holder.playImageView = (ImageView) convertView.findViewById(R.id.sermonPlayImageView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

        SFSermonModel item = mItems[position];

        // We should get a sermon object for this position each time.
        if (item != null) {
            String label = SFUtil.stripHtml(item.mTitle).toString();

            if (holder.titleView != null)
                holder.titleView.setText(label);

            if (holder.dateView != null) {
                try {
                    // Tries setBackground through reflection; if the method is absent or the call
                    // throws, the catch picks setBackground or setBackgroundDrawable by SDK level.
                    Method m = View.class.getMethod("setBackground", new Class[]{Drawable.class});
                    m.invoke(holder.dateView, holder.rectangle); // API >= 16
                } catch(Exception e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.dateView.setBackground(holder.rectangle); // API >= 16
                    } else {
                        holder.dateView.setBackgroundDrawable(holder.rectangle); // API < 16
                    }
                }

                // mSermonDate is in seconds, so 1,000 seconds becomes 1,000,000 milliseconds.
                Date date = new Date(item.mSermonDate *1000L); // *1000 is to convert seconds to milliseconds
                // Puts the month above the day number, so a date shows as "Mar" then "5" on the
                // next line, uppercased below to "MAR"; the month name follows the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM\nd"); // the format of your date
                // A fresh listener bound to this row's sermon replaces the old one, so a recycled
                // badge always plays the sermon the row now shows.
                holder.dateView.setOnClickListener(null);
                final ListenButtonClickListener listener = new ListenButtonClickListener(item, holder.dateView);
                holder.dateView.setOnClickListener(listener);
                holder.playImageView.setBackgroundResource(0);
                // A recycled row may show another sermon's icon: the stop icon is only for the
                // sermon that plays now.
                boolean isPlaying = mApplication.isSermonPlaying && !mApplication.isSermonPaused
                        && mApplication.getNowPlayingSermon() != null && mApplication.getNowPlayingSermon().mId == item.mId;
                holder.playImageView.setImageResource(isPlaying ? R.drawable.audio_stop : R.drawable.audio_play);
                holder.playImageView.setTag(position);
                holder.dateView.setText(sdf.format(date).toUpperCase());
            }
        }
        // The background-stop flag is cleared on every row render, so it lasts only until the next
        // getView call.
        if (mApplication.wasStoppedInBackground){
            mApplication.wasStoppedInBackground = false;
        }
        return convertView;
    }

    public int getCount() {
        return mItems.length;
    }


    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    /**
     * Drives playback for one sermon row; mHadError is set by the catch blocks, read after each
     * start or resume to decide whether to switch the icon to stop, and reset after each action.
     */
    public class ListenButtonClickListener implements View.OnClickListener {
        boolean mHadError = false;
        SFSermonModel mSermon;
        TextView mTrigger;
        SFApplication mApplication = SFApplication.getInstance();
        SFConfig mConfig;

        public ListenButtonClickListener(final SFSermonModel sermon, final TextView trigger) {
            this.mSermon = sermon;
            this.mTrigger = trigger;
            mConfig = new SFConfig();
        }

        public void onClick(View view) {
            // Taps do nothing unless the sermon details screen is open, and they are ignored while
            // audio is loading, which is from startPlaying until onPrepared clears isAudioLoading.
            if (mApplication.isSermonDetailsOpen) {

                if(mApplication.isAudioLoading)
                    return;

                try {
                    // If another sermon is the current one, start this one
                    if (mApplication.getNowPlayingSermon() != null && mApplication.getNowPlayingSermon().mId != mSermon.mId) {
                        // If not playing, just start the new one
                        if (!mApplication.isSermonPlaying) {
                            startPlaying(mSermon);
                            if (!mHadError) {
                                setPlayButton(mTrigger, "stop");
                            }
                            mHadError = false;
                        } else {
                            stopPlaying();
                            if (mApplication.getNowPlayingSermon().mId != mSermon.mId) {
                                mApplication.isSermonPaused = false;
                                startPlaying(mSermon);
                                if (!mHadError) {
                                    setPlayButton(mTrigger, "stop");
                                }
                                mHadError = false;
                            }
                        }
                        // If we're not currently playing, start audio
                    } else if (!mApplication.isSermonPlaying) {
                        startPlaying(mSermon);
                        if (!mHadError) {
                            setPlayButton(mTrigger, "stop");
                        }
                        mHadError = false;
                    } else if (mApplication.isSermonPaused) { // If currently paused, resume
                        mApplication.isSermonPaused = false;
                        resumePlaying();
                        if (!mHadError) {
                            setPlayButton(mTrigger, "stop");
                        }
                        mHadError = false;
                        // Else, if we're currently playing stop
                    } else {
                        // Must not be paused
                        if (mApplication.isAudioPreped) { // If audio is loaded, stop
                            mApplication.isSermonPlaying = false;
                            mApplication.isSermonPaused = false;
                            stopPlaying();
                            if (!mHadError) {
                                setPlayButton(mTrigger, "play");
                            }
                            mHadError = false;
                        }
                    }
                } catch (Exception e) {
                    // Play error occurred in main block
                    mHadError = true;
                    // Report an error and reset the UI
                    SFApplication.makeToast(mApplication.getString(R.string.file_error) + e.getLocalizedMessage());

                    // Any exception from the branches above is reported with the localized
                    // message, and an existing player is released so the flags and the player do
                    // not disagree.
                    if (mApplication.getSfMediaPlayer() != null) {
                        stopPlaying();
                    }
                }
                // The shared audio controls and footer are refreshed after every tap, including
                // failed ones.
                SFSharedUIMethods.setAudioControls();
                SFSharedUIMethods.setFooterAudioControlsSermon();
            }
        }

        public void startPlaying(SFSermonModel sermon) {
            startPlaying(sermon, false);
        }

        /**
         * isRemote skips the downloaded file; it is true only on the retry made from this method's
         * own catch block.
         */
        public void startPlaying(SFSermonModel sermon, boolean isRemote) {
            SFUtil.logSiteEvent("Play audio");
            // Both flags are set before loading so that onClick rejects taps and the stop branch
            // does nothing until onPrepared runs.
            mApplication.isAudioPreped = false; // isSermonPlaying is still false at this point so play stop button disabled
            mApplication.isAudioLoading = true;

            // Set early so other screens can show this sermon while it loads.
            mApplication.setNowPlayingSermon(sermon); /** So the footer view can show the sermon series when loading the sermon details activity */
            // Bible audio uses the same shared player, so it is stopped and its flags cleared
            // before the sermon loads.
            if(mApplication.isBiblePlaying){
                mApplication.isBiblePlaying = false;
                mApplication.isBibleAudioPaused = false;
                mApplication.releaseMediaPlayer();
            }
            // Check if we need to request audio focus
            if(!mApplication.haveAudioFocus) {
                int result = mApplication.getSfAudioManager().requestAudioFocus(mApplication.getSfOnAudioFocusChangeListener(),
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mApplication.haveAudioFocus = true;
                }
            }

            // Refreshes the listener's own sermon; onClick always passes that same object, so the
            // path below is read after the refresh.
            mSermon.refreshMembers();
            String mediaPath = sermon.mAudioUrl;
            boolean isLocal = false;

            // Prefer the downloaded file unless a remote retry was requested
            if (sermon.mAudioLocation.length() > 0 && !isRemote) {
                mediaPath = mConfig.mMediaAssetPath + sermon.mAudioLocation;
                isLocal = true;
            }

            // The completion listener is attached only when the player getter first reports null;
            // on completion it resets saved progress to 0, so the next play starts from the
            // beginning, then restores the play icon and releases the player.
            if(mApplication.getSfMediaPlayer() == null){
                mApplication.getSfMediaPlayer();
                // In case we have multiple players, or a finished one.
                final ListenButtonClickListener listener = this;
                mApplication.getSfMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
                        mApplication.getNowPlayingSermon().refreshMembers();
                        listener.setPlayButton(mTrigger, "play");
                        listener.stopPlaying();
                    }
                });
            }
            try {
                mSermon.setNowPlaying();
                mApplication.setNowPlayingSermon(mSermon);
                // prepareAsync returns at once; playback starts later in onPrepared.
                mApplication.getSfMediaPlayer().setDataSource(mediaPath);
                mApplication.getSfMediaPlayer().prepareAsync();
                final boolean mediaIsLocal = isLocal;
                mApplication.getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        mApplication.isAudioPreped = true;
                        mApplication.isAudioLoading = false;
                        // A local file's duration is always taken, but a remote stream's only when
                        // it is positive; otherwise updateProgressBar asks durationFromRemote when
                        // totalDuration is below 1.
                        if (mediaIsLocal || mApplication.getSfMediaPlayer().getDuration() > 0 ) {
                            mApplication.totalDuration = mApplication.getSfMediaPlayer().getDuration();
                        }
                        // Saved progress is in seconds, so 90 seconds seeks to 90,000
                        // milliseconds.
                        mApplication.getSfMediaPlayer().seekTo(mApplication.getNowPlayingSermon().mCurrentAudioProgress * 1000);
                        mApplication.startMediaPlayer();
                        mApplication.isSermonPlaying = true; mApplication.isSermonPaused = false;
                        updateProgressBar();

                        /** Update UI appropriately, before or after user clicks list item */
                        if(!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible") ) {
                            SFSharedUIMethods.setFooterAudioControlsSermon();
                            SFSharedUIMethods.setAudioControls();
                        } else {
                            if (mApplication.currentViewTag.equals("downloads")) {
                                ((SFDownloadsActivity)mApplication.getCurrentActivity()).setupPlayControls(mSermon);
                            }
                        }
                    }
                });

            } catch (Exception e) {
                // A failed local attempt retries once with isRemote true; that call skips the
                // local path, so a second failure lands in the else branch and cannot recurse
                // again.
                if (isLocal && !isRemote) {
                    // Attempt to play the remote file, since local file may be bad
                    startPlaying(sermon, true);
                } else {
                    mHadError = true;
                    SFApplication.makeToast(mApplication.getString(R.string.file_error) + e.getLocalizedMessage());
                    // Try to stop playback
                    stopPlaying();
                }
            }
        }

        /**
         * Stopping releases the shared player rather than pausing it.
         */
        public void stopPlaying() {
            SFUtil.logSiteEvent("Pause audio");
            // User is currently playing this sermon, stop playback.
            mApplication.releaseMediaPlayer();
        }

        public void pausePlaying() {
            SFUtil.logSiteEvent("Pause audio");
            mApplication.pauseMediaPlayer();
        }

        /**
         * Restarts the existing player and reloads the now-playing sermon's stored members.
         */
        public void resumePlaying() {
            mApplication.startMediaPlayer();
            mApplication.getNowPlayingSermon().refreshMembers();

        }

        /**
         * Resolves the drawable named "audio_" plus the state, so "stop" gives audio_stop; the
         * trigger's parent must be a RelativeLayout that holds the row's play icon.
         */
        public void setPlayButton(TextView itemView, String playState) {
            RelativeLayout sermonItem = (RelativeLayout) itemView.getParent();
            int resId = mApplication.getResources().getIdentifier(
                    "audio_" + playState, "drawable", mApplication.getPackageName());
            ImageView ico = (ImageView) sermonItem.findViewById(R.id.sermonPlayImageView);
            ico.setImageResource(resId);
        }

        /**
         * INVISIBLE hides the icon but keeps its space in the row layout.
         */
        public void hidePlayButton(TextView itemView) {
            RelativeLayout sermonItem = (RelativeLayout) itemView.getParent();
            ImageView ico = (ImageView) sermonItem.findViewById(R.id.sermonPlayImageView);
            ico.setVisibility(View.INVISIBLE);
        }

        /** Starts saving the playback progress after a 2 second delay */
        public void updateProgressBar() {
            // A duration below 1 means none was read from the player, so it falls back to
            // durationFromRemote for the now-playing sermon.
            if(mApplication.totalDuration < 1){
                mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
            }
            // Running this task after 2 seconds
            mHandler.postDelayed(mUpdateTimeTask, 2000);
        }

        // Handler for the progress task. Controlled by isSermonPlaying flag
        private Handler mHandler = new Handler();

        // Saves the playback progress every 2 seconds while a sermon is playing
        private Runnable mUpdateTimeTask = new Runnable() {
            // Stops rescheduling itself once the player is gone or isSermonPlaying is false;
            // otherwise it saves the position in whole seconds, so 125,400 milliseconds is saved
            // as 125.
            public void run() {
             if (mApplication.getSfMediaPlayer() == null) {
                    // This stopped playing
                    mHandler.removeCallbacks(this);
                 return;
                }

                if (!mApplication.isSermonPlaying) {
                    // This stopped playing
                    mHandler.removeCallbacks(this);
                    return;
                }

                int currentPosition = mApplication.getSfMediaPlayer().getCurrentPosition() / 1000;
                mApplication.getNowPlayingSermon().saveAudioPlayProgress(currentPosition);
                // Running this task again after 2 seconds
                mHandler.postDelayed(this, 2000);
            }
        };

    }
}
