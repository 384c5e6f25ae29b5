/*
 * Describes one calendar grid cell and parses its optional JSON array of events into
 * SFCalendarEventModel objects, one per array element, in array order.
 */
package com.selriro.thesharefaithapp.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDayModel {

    public int mDayOfMonth;
    public int mDayOfWeek;
    public boolean mIsCurrentMonth;
    public int mMonth;
    public int mYear;
    public JSONArray mEvents;
    public SFCalendarEventModel[] mCalendarEvents;

    private JSONObject mEvent;

    public SFDayModel(int dayOfMonth, int dayOfWeek, boolean isCurrentMonth, int month, int year, String events){
        mDayOfMonth = dayOfMonth;
        mDayOfWeek = dayOfWeek;
        mIsCurrentMonth = isCurrentMonth;
        mMonth = month;
        mYear  = year;

        // A null or empty string leaves mCalendarEvents null, as does an array that fails to
        // parse; if one element fails, it and later entries stay null.
        if(events != null && events.length() > 0){
            try {
                mEvents = new JSONArray(events);
                mCalendarEvents = new SFCalendarEventModel[mEvents.length()];

                for(int i = 0; i < mEvents.length(); i++){
                    // Each element is parsed again from its string form into a new JSONObject.
                    mEvent = new JSONObject(mEvents.get(i).toString());

                    mCalendarEvents[i] = new SFCalendarEventModel(mEvent);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            mCalendarEvents = null;
        }

    }
}
