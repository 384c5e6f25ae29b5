package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFUtil;

import java.util.HashMap;

/**
 * A sermon: one section_content row, whose content column holds the title and whose parent_id is
 * its series' row, with its metas (description, audiourl, videourl, notesurl, date, externalid,
 * includedIn, downloadable and the device's audiolocation, noteslocation, audioprogress and
 * downloadprogress), linked to its series by sermon_to_playlist.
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
    public int mExternalId;
    private String mIncludedIn;

    private AiDb mDb;
    private int mPlaylistId;

    public SFSermonModel(int id) {
        this(id, 0);
    }

    /** playlistId is the series' row; 0 takes the sermon's own parent row. */
    public SFSermonModel(int id, int playlistId) {
        mId = id < 0 ? 0 : id;
        mPlaylistId = playlistId;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

    public void refreshMembers() {
        mTitle = "";
        mDescription = "";
        mAudioUrl = "";
        mAudioLocation = "";
        mVideoUrl = "";
        mNotesUrl = "";
        mNotesLocation = "";
        mCurrentAudioProgress = 0;
        mSermonDate = 0;
        mIsDownloadable = false;
        mAudioDownloadProgress = 0;
        mExternalId = 0;
        mIncludedIn = "";
        mIsVisible = false;

        int parentId = 0;
        String[][] rows = mDb.query("SELECT content, parent_id FROM section_content WHERE id = ?", Integer.toString(mId));
        for (String[] row : rows) {
            mTitle = AiSTr.denullifyString(row[0]);
            parentId = AiSTr.denullifyInt(row[1]);
            mIsVisible = true;
        }
        rows = mDb.query("SELECT meta_key, meta_value FROM section_content_meta WHERE section_content_id = ?",
                Integer.toString(mId));
        for (String[] row : rows) {
            String key = AiSTr.denullifyString(row[0]);
            String value = AiSTr.denullifyString(row[1]);
            if (key.equals("description")) {
                mDescription = value;
            } else if (key.equals("audiourl")) {
                mAudioUrl = value;
            } else if (key.equals("videourl")) {
                mVideoUrl = value;
            } else if (key.equals("notesurl")) {
                mNotesUrl = value;
            } else if (key.equals("date")) {
                mSermonDate = AiSTr.denullifyInt(value);
            } else if (key.equals("externalid")) {
                mExternalId = AiSTr.denullifyInt(value);
            } else if (key.equals("includedIn")) {
                mIncludedIn = value;
            } else if (key.equals("downloadable")) {
                mIsDownloadable = AiSTr.denullifyInt(value) == 1;
            } else if (key.equals("audiolocation")) {
                mAudioLocation = value;
            } else if (key.equals("noteslocation")) {
                mNotesLocation = value;
            } else if (key.equals("audioprogress")) {
                mCurrentAudioProgress = AiSTr.denullifyInt(value);
            } else if (key.equals("downloadprogress")) {
                mAudioDownloadProgress = AiSTr.denullifyInt(value);
            }
        }
        mSeries = new SFSermonSeriesModel(mPlaylistId > 0 ? mPlaylistId : parentId);
        mSeriesTitle = mSeries.mShowSeriesTitle;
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
        // The server lists the md5 of the same string for this sermon.
        new SFAppData().addHashData(mExternalId, SFUtil.md5(mTitle + mDescription + mAudioUrl + mVideoUrl + mNotesUrl + mSermonDate + mIncludedIn), "sermon");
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
