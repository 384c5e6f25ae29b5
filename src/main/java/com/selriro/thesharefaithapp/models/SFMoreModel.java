/*
 * Copies one row map for the "more" section list into thumbnail, title, type and position fields.
 * refreshMembers resets the defaults and then rereads the map.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

public class SFMoreModel {

    public String mThumbnailURL;
    public String mThumbnailPath;
    public String mTitle;
    public String mType;
    public int mPosition;

    public SFMoreModel(HashMap<String, String> data)
    {
        mThumbnailURL = "";
        mThumbnailPath = "";
        mTitle = "";
        mType = "";
        mPosition = -1;

        refreshMembers(data);
    }

    public void refreshMembers(HashMap<String, String> data)
    {
        mThumbnailURL = "";
        mThumbnailPath = "";
        mTitle = "";
        mType = "";
        mPosition = -1;

        // The empty and -1 defaults are replaced on every call: a missing text key yields null,
        // and position goes through denullifyInt.
        mThumbnailURL = data.get("thumbnailorigin");
        mThumbnailPath = data.get("thumbnail");
        mTitle = data.get("display_label");
        mType = data.get("sf_tag");
        mPosition = AiSTr.denullifyInt(data.get("position_index"));

    }


}
