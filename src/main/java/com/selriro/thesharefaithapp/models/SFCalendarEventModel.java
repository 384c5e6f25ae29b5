/*
 * Turns one JSON calendar event into display fields, URL-decoding the text fields and building
 * mDate, a display line in 12-hour form. Times arrive as 24-hour integers such as 1330, and both
 * times zero means an all-day event. Any JSON or decoding failure is printed and leaves the
 * remaining fields at their defaults.
 */
package com.selriro.thesharefaithapp.models;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SFCalendarEventModel {

    public String mTitle;
    public String mDescription;
    public String mLocation;
    public String mStartDate;
    public String mEndDate;
    public int mStartTime;
    public int mEndTime;

    public String mDate;

    public SFCalendarEventModel(JSONObject eventData){
        // These defaults remain for every field not yet reached if an exception is thrown partway
        // through.
        mTitle = "";
        mDescription = "";
        mLocation = "";
        mStartDate = "";
        mEndDate = "";
        mStartTime = 0000;
        mEndTime = 0000;
        mDate = "";

        try {
           mTitle = URLDecoder.decode(eventData.get("title").toString(), "UTF-8");
           mDescription = URLDecoder.decode(eventData.get("description").toString(), "UTF-8");
           mLocation = URLDecoder.decode(eventData.get("location").toString(), "UTF-8");
           mStartDate = URLDecoder.decode(eventData.get("start").toString(), "UTF-8");
           mEndDate = eventData.get("end").toString();
           mStartTime = Integer.valueOf(eventData.get("startTime").toString());
           mEndTime = Integer.valueOf(eventData.get("endTime").toString());

           if(mStartTime == 0 && mEndTime == 0) {
               mDate = "\nAll Day";
           }else{

               String startSuffix = " AM ";
               String endSuffix = " AM ";
               int startTime24 = mStartTime;

               // Times before 1:00 get 1200 added so midnight shows as 12, e.g. 45 becomes 1245
               // and reads "12:45 AM"; 1200 to 1259 keep their value and read PM; 1300 or later
               // lose 1200, e.g. 1330 becomes 130.
               if (mStartTime < 1200) {
                   startSuffix = " AM ";
                   if (mStartTime < 100) {
                       mStartTime += 1200;
                   }
               } else {
                   startSuffix = " PM ";
                   if (mStartTime >= 1300) {
                       mStartTime = mStartTime - 1200;
                   }
               }

               String temp = String.valueOf(mStartTime);
               String startHour, startMin, endHour, endMin;

               // After the shift the value has three or four digits, so the hour is the first one
               // or two digits and the minutes are the last two.
               if (temp.length() == 3) {
                   startHour = temp.substring(0, 1);
                   startMin = temp.substring(1, 3);
               } else {
                   startHour = temp.substring(0, 2);
                   startMin = temp.substring(2, 4);
               }

               startHour = startHour + ":";

               // Both times are compared in their 24-hour form, as given.
               if (startTime24 < mEndTime && mEndTime != 0) {
                   // Example: start 1330 and end 1500 give "From 1:30 PM  until 3:00 PM ", with
                   // the end time passing through the same 12-hour conversion as the start.
                   mDate = "\nFrom " + startHour + startMin + startSuffix + " until ";
                   if (mEndTime < 1200) {
                       endSuffix = " AM ";
                       if (mEndTime < 100) {
                           mEndTime += 1200;
                       }
                   } else {
                       endSuffix = " PM ";
                       if (mEndTime >= 1300) {
                           mEndTime = mEndTime - 1200;
                       }
                   }

                   temp = String.valueOf(mEndTime);

                   if (temp.length() == 3) {
                       endHour = temp.substring(0, 1);
                       endMin = temp.substring(1, 3);
                   } else {
                       endHour = temp.substring(0, 2);
                       endMin = temp.substring(2, 4);
                   }

                   endHour = endHour + ":";

                   mDate += endHour + endMin + endSuffix;

               } else {
                   // Reached when the end is zero or not later than the start, so only the start
                   // time is shown.
                   mDate = "\nStarts at " + startHour + startMin + startSuffix;
               }
           }



        }catch(JSONException e){


            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }


}
