package com.selriro.thesharefaithapp.models;

/**
 * A post or newsletter item: one section_content row with its metas, linked to its sections by
 * post_to_section.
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

    public SFPostModel(int id) {
        throw new UnsupportedOperationException(OWNER);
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
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public void remove() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }
}
