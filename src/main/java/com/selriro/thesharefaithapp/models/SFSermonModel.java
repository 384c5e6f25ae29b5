package com.selriro.thesharefaithapp.models;

import java.util.HashMap;

/**
 * A sermon: one section_content row with its metas, linked to its series by sermon_to_playlist.
 */
public class SFSermonModel {

    private static final String OWNER = "Sermons, audio playback and downloads";

    public int mId;
    public String mTitle;
    public String mDescription;
    public String mAudioUrl;
    public String mAudioLocation;
    public String mVideoUrl;
    public String mNotesUrl;
    public String mNotesLocation;
    public int mCurrentAudioProgress;
    public SFSermonSeriesModel mSeries;
    public String mSeriesTitle;
    public int mSermonDate;
    public boolean mIsVisible;
    public boolean mIsDownloadable;
    public int mAudioDownloadProgress;

    public SFSermonModel(int id) {
        throw new UnsupportedOperationException(OWNER);
    }

    public SFSermonModel(int id, int playlistId) {
        throw new UnsupportedOperationException(OWNER);
    }

    public void refreshMembers() {
        throw new UnsupportedOperationException(OWNER);
    }

    public void saveAudioPlayProgress(int seconds) {
        throw new UnsupportedOperationException(OWNER);
    }

    public void setNowPlaying() {
        throw new UnsupportedOperationException(OWNER);
    }

    public void removeDownload() {
        throw new UnsupportedOperationException(OWNER);
    }

    public void saveHashValue() {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public static SFSermonModel[] getDownloadedSermons(boolean visibleOnly) {
        throw new UnsupportedOperationException(OWNER);
    }

    /** Returns 1 when the sermon was saved. */
    public static int saveSermonFromSyncObject(HashMap<String, String> object) {
        throw new UnsupportedOperationException(OWNER);
    }

    public static void removeSermonFromExternalID(int externalId) {
        throw new UnsupportedOperationException(OWNER);
    }

    public static void setOrder() {
        throw new UnsupportedOperationException(OWNER);
    }
}
