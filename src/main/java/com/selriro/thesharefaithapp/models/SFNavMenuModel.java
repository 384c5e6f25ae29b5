/*
 * Loads one row of ondevice_sections by id into public fields for a menu entry. getTopLevel asks
 * SFAppData for the top-level section ids and builds one model, and so runs one query, per id.
 * refreshMembers can be called again to reread the row.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;

public class SFNavMenuModel {

    public int     mId;
    public String  mSfTag;
    public String  mDisplayLabel;
    public int     mUiLocation;
    public int     mPositionIndex;
    public int     mLastUpdate;
    public int     mExternalId;
    public boolean mTitlesEnabled;
    public String  mCurrentTheme;
    public int     mLayout;

    private AiDb   mDb;

    public SFNavMenuModel(int id)
    {
        // Negative ids are clamped to 0; the no-argument constructor also uses 0.
        mId = id < 0 ? 0 : id;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

    public SFNavMenuModel(){
        this(0);
    }

    public void refreshMembers()
    {

        // Defaults come first, so an id with no matching row yields an empty tag, titles enabled
        // and layout -1.
        mSfTag = "";
        mDisplayLabel = "";
        mUiLocation = 0;
        mPositionIndex = 0;
        mLastUpdate = 0;
        mExternalId = 0;
        mTitlesEnabled = true;
        mLayout = -1;

        // Fetched again if mDb is null when refreshMembers runs.
        if(mDb == null) mDb = SFApplication.getInstance().getDb();

        SFConfig config = new SFConfig();
        // The theme is taken from SFConfig only while unset or empty, so a theme already set
        // survives later refreshes.
        if(mCurrentTheme == null || mCurrentTheme.length() < 1)
        {
            mCurrentTheme = config.mTheme;
        }

        String query = "SELECT " +
            "    sf_tag, display_label, ui_location, position_index, " +
            "last_update, external_id, titles_enabled, layout " +
            "FROM       ondevice_sections " +
            "WHERE      id = " + mId;
        String[][] data = mDb.query(query);

        // If several rows match, the last row's values remain.
        for(int i = 0; i < data.length; i++){

            mSfTag = AiSTr.denullifyString(data[i][0]);
            mDisplayLabel = AiSTr.denullifyString(data[i][1]);
            mUiLocation = AiSTr.denullifyInt(data[i][2]);
            mPositionIndex = AiSTr.denullifyInt(data[i][3]);
            mLastUpdate = AiSTr.denullifyInt(data[i][4]);
            mExternalId = AiSTr.denullifyInt(data[i][5]);
            // titles_enabled is stored as an integer and converted with AiDb.fixBoolean.
            mTitlesEnabled = AiDb.fixBoolean(AiSTr.denullifyInt(data[i][6]));
            mLayout = AiSTr.denullifyInt(data[i][7]);

        }

    }

    public static SFNavMenuModel[] getTopLevel()
    {
        SFAppData sfAppData = new SFAppData();
        Integer[] ids = sfAppData.getTopLevelSectionIds();

        SFNavMenuModel[] res = new SFNavMenuModel[ids.length];

        for(int i=0; i<ids.length; i++)
        {
            res[i] = new SFNavMenuModel(ids[i]);
        }

        return res;
    }

}
