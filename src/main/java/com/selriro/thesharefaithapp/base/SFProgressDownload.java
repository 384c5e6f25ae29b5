package com.selriro.thesharefaithapp.base;

import com.selriro.thesharefaithapp.models.SFSermonModel;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

/**
 * Downloads a sermon's audio ("sermonaudio") or notes ("sermonnotes") with its progress shown on
 * the button that started it.
 */
public class SFProgressDownload {

    public CircularProgressButton mProgressButton;
    public String mDownloadType;
    public SFSermonModel mSermon;
    public boolean mHadError;

    public void downloadFile(String url) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }
}
