/*
 * Maps one post between its database rows and its public fields. The constructor reads the row at
 * once through refreshMembers. Callers then change the fields and call saveMembers, which inserts
 * a row when mId is 0 and then rewrites the content, every meta and every section link.
 * objectFromExternalId only matches rows that have a post_to_section link, and remove and setOrder
 * work on those same tables. saveHashValue records an md5 of the synced fields under the post's
 * external id.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFCustomDownload;
import com.selriro.thesharefaithapp.base.SFUtil;

/**
 * A post or newsletter item: one section_content row, whose content column holds the body, with
 * its metas (title, postdate, thumbnail, thumbnailorigin, externalid, includedIn, cats, wpid),
 * linked to its sections by post_to_section.
 */
public class SFPostModel {

    public int mId;
    public String mTitle;
    public String mContent;
    public int mPostDate;
    public int mExternalId;
    public String mThumbnailOrigin;
    public String mIncludedIn;
    public String mCats;
    public int mWpId;
    public String mThumbnail;

    private AiDb mDb;

    /**
     * A negative id is stored as 0, and an id with no row leaves every field at the defaults set
     * in refreshMembers.
     */
    public SFPostModel(int id) {
        mId = id < 0 ? 0 : id;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

    /**
     * Every field is reset before reading, so a meta key that is absent keeps its default rather
     * than an older value; unknown keys are skipped, and if a key appears twice the last row read
     * wins.
     */
    public void refreshMembers() {
        mTitle = "";
        mContent = "";
        mPostDate = 0;
        mExternalId = 0;
        mThumbnailOrigin = "";
        mThumbnail = "";
        mIncludedIn = "";
        mCats = "";
        mWpId = 0;

        String[][] rows = mDb.query("SELECT content FROM section_content WHERE id = ?", Integer.toString(mId));
        for (String[] row : rows) {
            mContent = AiSTr.denullifyString(row[0]);
        }
        rows = mDb.query("SELECT meta_key, meta_value FROM section_content_meta WHERE section_content_id = ?",
                Integer.toString(mId));
        for (String[] row : rows) {
            String key = AiSTr.denullifyString(row[0]);
            String value = AiSTr.denullifyString(row[1]);
            if (key.equals("title")) {
                mTitle = value;
            } else if (key.equals("postdate")) {
                mPostDate = AiSTr.denullifyInt(value);
            } else if (key.equals("externalid")) {
                mExternalId = AiSTr.denullifyInt(value);
            } else if (key.equals("thumbnailorigin")) {
                mThumbnailOrigin = value;
            } else if (key.equals("thumbnail")) {
                mThumbnail = value;
            } else if (key.equals("includedIn")) {
                mIncludedIn = value;
            } else if (key.equals("cats")) {
                mCats = value;
            } else if (key.equals("wpid")) {
                mWpId = AiSTr.denullifyInt(value);
            }
        }
    }

    /**
     * Returns a post with id 0 when nothing matches, which saveMembers then inserts as a new row;
     * when several rows match, the first one returned is used.
     */
    public static SFPostModel objectFromExternalId(int externalId) {
        String[][] rows = SFApplication.getInstance().getDb().query("SELECT section_content_id FROM section_content_meta "
                + "WHERE meta_key = 'externalid' AND meta_value = ? AND section_content_id IN "
                + "(SELECT post_section_content_id FROM post_to_section)", Integer.toString(externalId));
        return new SFPostModel(rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : 0);
    }

    /**
     * A post without a postdate meta gets NULL from the subquery. Example: posts with postdate 300
     * and 100 get position_index 300 and 100, so a descending sort shows the first above the
     * second.
     */
    public static void setOrder() {
        // Newest post first.
        SFApplication.getInstance().getDb().noReturnQuery("UPDATE section_content SET position_index = "
                + "(SELECT CAST(meta_value AS INTEGER) FROM section_content_meta WHERE section_content_id = section_content.id "
                + "AND meta_key = 'postdate') WHERE id IN (SELECT post_section_content_id FROM post_to_section)");
    }

    /** Stores the post; persistFile also downloads its thumbnail. */
    public void saveMembers(boolean persistFile) {
        // Only the first parsed section sets the row's ondevice_section_id; when there is none,
        // the lookup is made for external_id 0.
        Integer[] sections = SFApplication.getInstance().parseIncludedIn(mIncludedIn);
        if (mId == 0) {
            mId = mDb.insertBlank("section_content", "id");
        }
        // position_index is set to the postdate here as well, the same value setOrder writes.
        mDb.noReturnQuery("UPDATE section_content SET content = ?, parent_id = 0, position_index = ?, "
                + "ondevice_section_id = (SELECT id FROM ondevice_sections WHERE external_id = ?) WHERE id = ?",
                mContent, mPostDate, sections.length > 0 ? sections[0] : 0, mId);
        if (persistFile) {
            try {
                // An empty origin clears the thumbnail; otherwise the thumbnail takes the name
                // that downloadFile returns.
                mThumbnail = mThumbnailOrigin.length() > 0 ? new SFCustomDownload().downloadFile(mThumbnailOrigin) : "";
            } catch (Exception e) {
                // A failed download keeps the thumbnail the post had.
            }
        }
        String[][] metas = { { "title", mTitle }, { "postdate", Integer.toString(mPostDate) },
                { "thumbnailorigin", mThumbnailOrigin }, { "thumbnail", mThumbnail },
                { "externalid", Integer.toString(mExternalId) }, { "includedIn", mIncludedIn }, { "cats", mCats },
                { "wpid", Integer.toString(mWpId) } };
        // All metas are deleted and then re-inserted, so each key in the list ends up with exactly
        // one row and keys outside the list are dropped.
        mDb.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ?", mId);
        for (String[] meta : metas) {
            mDb.noReturnQuery("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) VALUES (?, ?, ?)",
                    mId, meta[0], AiSTr.denullifyString(meta[1]));
        }
        mDb.noReturnQuery("DELETE FROM post_to_section WHERE post_section_content_id = ?", mId);
        // The INSERT ... SELECT adds no link for a section external id that has no
        // ondevice_sections row.
        for (Integer section : sections) {
            mDb.noReturnQuery("INSERT INTO post_to_section (post_section_content_id, ondevice_section_id) "
                    + "SELECT ?, id FROM ondevice_sections WHERE external_id = ?", mId, section);
        }
    }

    /**
     * The fields are joined with no separator, with mPostDate as decimal text; thumbnail,
     * externalid and wpid are not part of it.
     */
    public void saveHashValue() {
        // The server lists the md5 of the same string for this post.
        new SFAppData().addHashData(mExternalId, SFUtil.md5(mTitle + mContent + mPostDate + mThumbnailOrigin + mIncludedIn + mCats), "post");
    }

    /**
     * A post with id 0 has no rows and returns at once. Otherwise the links, then the metas, then
     * the row are deleted, and mId goes back to 0 so a later saveMembers inserts a new row instead
     * of updating a removed id.
     */
    public void remove() {
        if (mId == 0) {
            return;
        }
        mDb.noReturnQuery("DELETE FROM post_to_section WHERE post_section_content_id = ?", mId);
        mDb.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ?", mId);
        mDb.noReturnQuery("DELETE FROM section_content WHERE id = ?", mId);
        mId = 0;
    }
}
