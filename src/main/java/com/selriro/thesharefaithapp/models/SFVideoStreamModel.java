/*
 * Holds one video stream item read from a JSON object, with every field kept as a string and the
 * source label supplied by the caller. The constructor delegates to refreshMembers, which clears
 * all fields and then copies eleven JSON keys in a fixed order.
 */
package com.selriro.thesharefaithapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SFVideoStreamModel {

    public String mTopId = "";
    public String mTitle = "";
    public String mDescription = "";
    public String mImageURL = "";
    public String mPosition = "";
    public String mResourceId = "";
    public String mId = "";
    public String mTimestamp = "";
    public String mType = "";
    public String mContentType = "";
    public String mContent = "";
    public String mSource = "";

    public SFVideoStreamModel( JSONObject jsonObj, String taggedSource ) {

        refreshMembers( jsonObj, taggedSource );

    }

    public void refreshMembers( JSONObject jsonObj, String taggedSource ) {

//////////////////////
        // ASSIGN VALUES //
        ////////////////////

        mTitle = "";
        mTopId = "";
        mTitle = "";
        mDescription = "";
        mImageURL = "";
        mPosition = "";
        mResourceId = "";
        mId = "";
        mTimestamp = "";
        mType = "";
        mContentType = "";
        mContent = "";
        // The source comes from the caller, not from the JSON, so it is set even if parsing fails.
        mSource = taggedSource;

        // JSONObject.get throws on a missing key, which stops the copying there: fields read
        // earlier keep their values and that field and later ones stay empty. Non-string values
        // are stored as their text form, for example the number 3 becomes "3".
        try {

            mTopId = jsonObj.get( "topId" ).toString();
            mTitle = jsonObj.get( "title" ).toString();
            mDescription = jsonObj.get( "description" ).toString();
            mImageURL = jsonObj.get( "image" ).toString();
            mPosition = jsonObj.get( "position" ).toString();
            mResourceId = jsonObj.get( "resourceId" ).toString();
            mId = jsonObj.get( "id" ).toString();
            mTimestamp = jsonObj.get( "timestamp" ).toString();
            mType = jsonObj.get( "type" ).toString();
            mContentType = jsonObj.get( "contentType" ).toString();
            mContent = jsonObj.get( "content" ).toString();

        } catch( JSONException e ) {

            e.printStackTrace();

        }

    }

}
