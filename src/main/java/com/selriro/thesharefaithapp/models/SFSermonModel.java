/*
 * Maps one sermon between its database rows and its public fields, and brings sermons in from sync
 * objects. An instance reads its row and metas when it is built. The device-side setters each
 * write one meta through saveMeta, and all but the progress and now-playing setters then read
 * everything back. saveSermonFromSyncObject finds or creates the row by external id, links it to
 * its series, writes the synced metas and records the hash. removeSermonFromExternalID deletes the
 * audio file and the rows, and setOrder derives position_index for sermons and their series from
 * the date metas.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A sermon: one section_content row, whose content column holds the title and whose parent_id is
 * its series' row, with its metas (description, audiourl, videourl, notesurl, date, externalid,
 * includedIn, downloadable and the device's audiolocation, noteslocation, audioprogress and
 * downloadprogress), linked to its series by sermon_to_playlist.
 */
public class SFSermonModel {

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
    /**
     * The series row passed in by the caller; 0 leaves the choice to the row's parent_id.
     */
    private int mPlaylistId;

    public SFSermonModel(int id) {
        this(id, 0);
    }

    /** playlistId is the series' row; 0 takes the sermon's own parent row. */
    public SFSermonModel(int id, int playlistId) {
        // A negative id is stored as 0.
        mId = id < 0 ? 0 : id;
        mPlaylistId = playlistId;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

    /**
     * Every field is reset first, so a missing meta keeps its default. mIsVisible becomes true
     * only when the section_content row exists, and unknown keys such as nowplaying are skipped.
     */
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
                // Only a value read as 1 marks the sermon downloadable.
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
        // A series given to the constructor wins over parent_id; with neither, the series is built
        // from row id 0.
        mSeries = new SFSermonSeriesModel(mPlaylistId > 0 ? mPlaylistId : parentId);
        mSeriesTitle = mSeries.mShowSeriesTitle;
    }

    /**
     * The field and the meta are updated without a refresh, so no other field is reread.
     */
    public void saveAudioPlayProgress(int seconds) {
        mCurrentAudioProgress = seconds;
        saveMeta("audioprogress", Integer.toString(seconds));
    }

    public void setNowPlaying() {
        // The last-played time puts this sermon first among the downloads.
        saveMeta("nowplaying", Integer.toString(SFUtil.currentTimestamp()));
    }

    /**
     * mAudioLocation is a file name relative to mMediaAssetPath. After the file is deleted, the
     * metas are reset so refreshMembers reads the sermon as not downloaded.
     */
    public void removeDownload() {
        if (mAudioLocation.length() > 0) {
            new File(new SFConfig().mMediaAssetPath + mAudioLocation).delete();
        }
        saveMeta("audiolocation", "");
        saveMeta("downloadprogress", "0");
        refreshMembers();
    }

    /** Marks the sermon's audio as downloaded into mMediaAssetPath under fileName. */
    public void saveAudioDownload(String fileName) {
        // downloadprogress 100 marks the download complete, and refreshMembers then picks up the
        // new location.
        saveMeta("audiolocation", fileName);
        saveMeta("downloadprogress", "100");
        refreshMembers();
    }

    /** Marks the sermon's notes as downloaded into mCustomAssetPath under fileName. */
    public void saveNotesDownload(String fileName) {
        saveMeta("noteslocation", fileName);
        refreshMembers();
    }

    /**
     * Deleting before inserting keeps a single row per key, which getDownloadedSermons relies on
     * to list each sermon once; only this key is touched, so other metas keep their values.
     */
    private void saveMeta(String key, String value) {
        mDb.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ? AND meta_key = ?", mId, key);
        mDb.noReturnQuery("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) VALUES (?, ?, ?)",
                mId, key, value);
    }

    /** The local row of the sermon (a row with a parent series) whose externalid is externalId, or 0. */
    private static int idFromExternalId(int externalId) {
        // If several rows match, the first one returned is used.
        String[][] rows = SFApplication.getInstance().getDb().query("SELECT section_content_id FROM section_content_meta "
                + "WHERE meta_key = 'externalid' AND meta_value = ? AND section_content_id IN "
                + "(SELECT sermon_section_content_id FROM sermon_to_playlist)", Integer.toString(externalId));
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : 0;
    }

    /**
     * The fields are joined with no separator, with mSermonDate as decimal text; downloadable and
     * the device metas are not part of it.
     */
    public void saveHashValue() {
        // The server lists the md5 of the same string for this sermon.
        new SFAppData().addHashData(mExternalId, SFUtil.md5(mTitle + mDescription + mAudioUrl + mVideoUrl + mNotesUrl + mSermonDate + mIncludedIn), "sermon");
    }

    /** The sermons whose audio is on the device, newest first, or the last played first. */
    public static SFSermonModel[] getDownloadedSermons(boolean nowPlayingFirst) {
        // The inner join keeps only sermons with a non-empty audiolocation. The left join leaves
        // nowplaying NULL for sermons never played, and SQLite sorts NULL lowest, so in DESC order
        // those come after every played sermon and are then ordered by position_index.
        String[][] rows = SFApplication.getInstance().getDb().query("SELECT section_content.id FROM section_content "
                + "JOIN section_content_meta location ON location.section_content_id = section_content.id "
                + "AND location.meta_key = 'audiolocation' AND location.meta_value <> '' "
                + "LEFT JOIN section_content_meta played ON played.section_content_id = section_content.id "
                + "AND played.meta_key = 'nowplaying' ORDER BY "
                + (nowPlayingFirst ? "CAST(played.meta_value AS INTEGER) DESC, " : "") + "section_content.position_index DESC");
        SFSermonModel[] sermons = new SFSermonModel[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Each sermon then runs its own refreshMembers.
            sermons[i] = new SFSermonModel(AiSTr.denullifyInt(rows[i][0]));
        }
        return sermons;
    }

    /** Returns 1 when the sermon was saved. */
    public static int saveSermonFromSyncObject(HashMap<String, String> object) {
        // Returns 0 without writing anything when a field fails to decode, when the id is 0 or
        // when the series is not on the device, so a sermon is saved only after its series.
        AiDb db = SFApplication.getInstance().getDb();
        HashMap<String, String> metas = new HashMap<>();
        try {
            // Each pair maps a sync field name to the meta key it is stored under.
            for (String[] field : new String[][] { { "title", "title" }, { "description", "description" },
                    { "audio", "audiourl" }, { "video", "videourl" }, { "notes", "notesurl" } }) {
                // URLDecoder turns + into a space and %xx into bytes, so "Grace%20and+Peace "
                // becomes "Grace and Peace" after trim; a malformed escape throws and ends the
                // method with 0.
                metas.put(field[1], URLDecoder.decode(AiSTr.denullifyString(object.get(field[0])), "UTF-8").trim());
            }
        } catch (Exception e) {
            return 0;
        }
        int externalId = AiSTr.denullifyInt(object.get("id"));
        String includedIn = AiSTr.denullifyString(object.get("includedIn"));
        // includedIn is read as one series external id and resolved to that series' local row.
        int playlistId = SFSermonSeriesModel.objectFromExternalId(AiSTr.denullifyInt(includedIn)).mId;
        if (externalId == 0 || playlistId == 0) {
            return 0;
        }
        int date = AiSTr.denullifyInt(object.get("date"));
        metas.put("date", Integer.toString(date));
        metas.put("externalid", Integer.toString(externalId));
        metas.put("includedIn", includedIn);
        metas.put("downloadable", AiSTr.denullifyString(object.get("downloadable")));

        // An existing row for the external id is updated in place, so its device metas such as
        // audiolocation and audioprogress survive a resync.
        int id = idFromExternalId(externalId);
        if (id == 0) {
            id = db.insertBlank("section_content", "id");
        }
        // The title is taken out of the map here, so it lands in the content column and not in a
        // meta row; position_index starts at the sermon date.
        db.noReturnQuery("UPDATE section_content SET content = ?, parent_id = ?, position_index = ?, "
                + "ondevice_section_id = (SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons') WHERE id = ?",
                metas.remove("title"), playlistId, date, id);
        // The old link is dropped first, so the sermon ends with one link, to the current series.
        db.noReturnQuery("DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = ?", id);
        db.noReturnQuery("INSERT INTO sermon_to_playlist (sermon_section_content_id, playlist_section_content_id) VALUES (?, ?)",
                id, playlistId);
        // This read happens before the metas are written, so refreshMembers is called again before
        // hashing in order to use the new values.
        SFSermonModel sermon = new SFSermonModel(id);
        for (Map.Entry<String, String> meta : metas.entrySet()) {
            sermon.saveMeta(meta.getKey(), meta.getValue());
        }
        sermon.refreshMembers();
        sermon.saveHashValue();
        return 1;
    }

    public static void removeSermonFromExternalID(int externalId) {
        // An unknown external id is ignored.
        int id = idFromExternalId(externalId);
        if (id == 0) {
            return;
        }
        SFSermonModel sermon = new SFSermonModel(id);
        // The sermon is loaded first to learn its audio file name, and that file is deleted from
        // mMediaAssetPath before the rows are removed.
        if (sermon.mAudioLocation.length() > 0) {
            new File(new SFConfig().mMediaAssetPath + sermon.mAudioLocation).delete();
        }
        AiDb db = SFApplication.getInstance().getDb();
        db.noReturnQuery("DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = ?", id);
        db.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ?", id);
        db.noReturnQuery("DELETE FROM section_content WHERE id = ?", id);
    }

    public static void setOrder() {
        // Sermons by date, newest first; each series by its newest sermon.
        AiDb db = SFApplication.getInstance().getDb();
        // Sermons must be updated first, because the second statement reads their new
        // position_index values.
        db.noReturnQuery("UPDATE section_content SET position_index = (SELECT CAST(meta_value AS INTEGER) "
                + "FROM section_content_meta WHERE section_content_id = section_content.id AND meta_key = 'date') "
                + "WHERE id IN (SELECT sermon_section_content_id FROM sermon_to_playlist)");
        // Each series row linked in playlist_to_section takes the highest position_index among its
        // child sermons, or 0 when it has none; a series with sermons dated 100 and 300 gets 300.
        db.noReturnQuery("UPDATE section_content SET position_index = COALESCE((SELECT MAX(sermon.position_index) "
                + "FROM section_content sermon WHERE sermon.parent_id = section_content.id), 0) "
                + "WHERE id IN (SELECT playlist_section_content_id FROM playlist_to_section)");
    }
}
