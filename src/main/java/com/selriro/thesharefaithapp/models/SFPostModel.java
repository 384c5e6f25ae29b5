package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFUtil;

/**
 * A post or newsletter item: one section_content row, whose content column holds the body, with
 * its metas (title, postdate, thumbnail, thumbnailorigin, externalid, includedIn, cats, wpid),
 * linked to its sections by post_to_section.
 */
public class SFPostModel {

    private static final String OWNER = "Navigation shell, posts and post detail";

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

    public SFPostModel(int id) {
        mId = id < 0 ? 0 : id;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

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

    public static SFPostModel objectFromExternalId(int externalId) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public static void setOrder() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveMembers(boolean isNew) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveHashValue() {
        // The server lists the md5 of the same string for this post.
        new SFAppData().addHashData(mExternalId, SFUtil.md5(mTitle + mContent + mPostDate + mThumbnailOrigin + mIncludedIn + mCats), "post");
    }

    public void remove() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }
}
