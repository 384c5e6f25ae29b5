/*
 * Downloads a sermon's audio or notes on a new thread. The caller sets mDownloadType, mSermon and,
 * optionally, mProgressButton before calling downloadFile. The worker runs save, which streams the
 * file and writes a percentage into the sermon as bytes arrive. It then records the file name on
 * the sermon and posts the UI step to the main thread. An IOException sets mHadError, shows a
 * toast and stops the spinner.
 */
package com.selriro.thesharefaithapp.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.models.SFSermonModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

/**
 * Downloads a sermon's audio ("sermonaudio", into mMediaAssetPath) or notes ("sermonnotes", into
 * mCustomAssetPath) in the background, then records it on the sermon: the audio's button goes away,
 * the notes open in a viewer. mProgressButton, when set, spins meanwhile.
 */
public class SFProgressDownload {

    public CircularProgressButton mProgressButton;
    public String mDownloadType;
    public SFSermonModel mSermon;
    public boolean mHadError;

    public void downloadFile(final String url) {
        // Any type other than "sermonaudio", including null, is handled as notes.
        final boolean isAudio = "sermonaudio".equals(mDownloadType);
        SFConfig config = new SFConfig();
        // The folder is chosen on the calling thread, from config values read at this moment.
        final String folder = isAudio ? config.mMediaAssetPath : config.mCustomAssetPath;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String name = save(url, folder);
                    if (isAudio) {
                        // The download is recorded on the sermon before any UI work is posted, so
                        // the record exists by the time the button hides or the notes open.
                        mSermon.saveAudioDownload(name);
                    } else {
                        mSermon.saveNotesDownload(name);
                    }
                    onMainThread(new Runnable() {
                        public void run() {
                            if (isAudio && mProgressButton != null) {
                                mProgressButton.revertAnimation();
                                mProgressButton.setVisibility(View.INVISIBLE);
                            } else if (!isAudio) {
                                // The viewer gets the full path, folder plus the saved name.
                                SFApplication.getInstance().showNotesFile(folder + name);
                            }
                        }
                    });
                } catch (final IOException e) {
                    // Nothing in this class sets mHadError back to false, so it stays true for
                    // later calls on the same object.
                    mHadError = true;
                    // The toast text is the network_error string followed directly by the
                    // exception's message.
                    SFApplication.makeToast(SFApplication.getInstance().getString(R.string.network_error) + e.getLocalizedMessage());
                    onMainThread(new Runnable() {
                        public void run() {
                            if (mProgressButton != null) {
                                mProgressButton.revertAnimation();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Saves the file at url into folder under the last part of its address, tracking the audio's progress. */
    private String save(String url, String folder) throws IOException {
        URL address = new URL(url);
        // The name is checked first in the condition below, so an empty name throws before
        // getResponseCode sends any request.
        String name = address.getPath().substring(address.getPath().lastIndexOf('/') + 1);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            if (name.length() == 0 || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Could not download " + url);
            }
            // getContentLength is -1 when the length is unknown, and the progress is then left
            // untouched.
            long total = connection.getContentLength();
            long received = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(folder + name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    received += count;
                    if (total > 0) {
                        // Notes downloads write this field too. The arithmetic is in long, so
                        // received*100 cannot overflow on large files: 4096 of 16384 bytes gives
                        // 25.
                        mSermon.mAudioDownloadProgress = (int) (received * 100 / total);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        return name;
    }

    private static void onMainThread(Runnable runnable) {
        // Posting to the main looper lets the worker thread touch views safely; each call makes
        // its own Handler.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
