/*
 * Loads one Bible translation's metadata from SFAppData into public fields, looked up by its
 * abbreviation. The constructor sets the audio flag and then calls updateMembers, which can be
 * called again later to reread the stored entry.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;

import java.util.HashMap;

public class SFBibleModel {


    private SFAppData mAppdata = new SFAppData();
    public int    mId;
    public int    mSyncVersion;
    public int    mAccessTime;
    public String mAbreviation;
    public String mFullName;
    public String mCopyright;
    public String mLanguage;
    public String mApiProvider;
    public String mApiKey;
    public String mPath;
    public boolean mHasAudio;

    public boolean mIsDownloaded;

    public SFBibleModel(String abreviation){
        mAbreviation = abreviation;
        // Audio is flagged only for the exact lowercase abbreviation "esv"; a null abbreviation
        // throws here.
        if(abreviation.equals("esv"))
            mHasAudio = true;
        else
            mHasAudio = false;
        updateMembers();
    }

    public void updateMembers(){
        // Numeric columns go through denullifyInt, and is_downloaded is also turned into a boolean
        // with dbToBool; text columns are stored as returned.
        HashMap<String, String> bible = mAppdata.getBibleContent(mAbreviation);
        mId = AiSTr.denullifyInt(bible.get("id"));
        mFullName = bible.get("full_name");
        mCopyright = bible.get("copyright");
        mSyncVersion = AiSTr.denullifyInt(bible.get("sync_version"));
        mLanguage = bible.get("language");
        mApiProvider = bible.get("api_provider");
        mApiKey = bible.get("api_key");
        mPath = bible.get("path");
        mIsDownloaded = AiSTr.dbToBool(AiSTr.denullifyInt(bible.get("is_downloaded")));
        mAccessTime = AiSTr.denullifyInt(bible.get("access_time"));
    }

}
