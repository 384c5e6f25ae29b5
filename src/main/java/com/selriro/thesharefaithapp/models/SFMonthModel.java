/*
 * Builds the day cells for one month's calendar grid. It pads the grid with trailing days of the
 * previous month and leading days of the next, so the grid starts on Sunday and ends on Saturday.
 * The constructor runs getMonthEvents, setMonthDays and populateMonth in that order, because later
 * steps read the events map and the padding counts. Every step moves the Calendar passed in, and
 * the constructor resets it to its original instant at the end.
 */
package com.selriro.thesharefaithapp.models;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SFMonthModel {

    public SFDayModel[] mDayModels;

    private Calendar mCalendar;


    private String mEventData;

    public int mPreMonthDays;
    private int mPostMonthDays;

    private int mMonthIndex;
    private int mYearIndex;

    /**
     * Maps a day of the month without leading zeros, such as "7", to that day's raw JSON event
     * array string.
     */
    private HashMap<String, String> monthEvents = new HashMap<String, String>();

    private Date mDate;

    public SFMonthModel(Calendar calendar, String items){
        mEventData = items;

        mCalendar = calendar;

        mMonthIndex = mCalendar.get(Calendar.MONTH);
        mYearIndex = mCalendar.get(Calendar.YEAR);

        mDate = mCalendar.getTime();

        getMonthEvents();

        setMonthDays();

        populateMonth();

        mCalendar.setTime(mDate);
    }

    private void setMonthDays(){
        int maxDay = 0;
        int firstDay = 0;

        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this is the count of cells
        // before day 1; a month starting on Wednesday needs 3.
        firstDay = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        mPreMonthDays = firstDay;

        maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        mCalendar.set(Calendar.DAY_OF_MONTH, maxDay);

        // Counts the cells after the last day up to Saturday; a last day on Thursday (5) needs 2,
        // so a 30-day month with 3 leading cells fills 35 cells.
        mPostMonthDays = 7 - mCalendar.get(Calendar.DAY_OF_WEEK);

    }

    private void populateMonth(){
        int totalDays = mPreMonthDays + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + mPostMonthDays;
        mDayModels =  new SFDayModel[totalDays];

        populatePreDays();

        populateCurrentMonth();

        populatePostDays();
    }

    private void populatePreDays(){
        mCalendar.add(Calendar.MONTH, -1);
        int maxDayOfLastMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // With 3 leading cells and a 31-day previous month this starts at day 29, then steps
        // through 30 and 31.
        mCalendar.set(Calendar.DAY_OF_MONTH, maxDayOfLastMonth - (mPreMonthDays-1));

        for(int i = 0; i < mPreMonthDays; i++){

            mDayModels[i] = new SFDayModel(
                    mCalendar.get(Calendar.DAY_OF_MONTH),
                    mCalendar.get(Calendar.DAY_OF_WEEK) - 1,
                    false,
                    mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.YEAR),
                    null);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void populateCurrentMonth(){

        // Restores month and year, since populatePreDays left the calendar in the previous month,
        // or the previous year for January.
        mCalendar.set(Calendar.MONTH, mMonthIndex);
        mCalendar.set(Calendar.YEAR, mYearIndex);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for(int i = mPreMonthDays; i < (maxDay + mPreMonthDays); i++){
            // Days with no entry in monthEvents get null and so no events.
            mDayModels[i] = new SFDayModel(
                    mCalendar.get(Calendar.DAY_OF_MONTH),
                    mCalendar.get(Calendar.DAY_OF_WEEK) - 1,
                    true,
                    mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.YEAR),
                    monthEvents.get(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)))
                    );
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void populatePostDays(){
        // Reset the year so that month index 12 rolls over to January of the following year only once
        mCalendar.set(Calendar.YEAR, mYearIndex);
        mCalendar.set(Calendar.MONTH, mMonthIndex + 1);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // Fills the last mPostMonthDays cells, starting at day 1 of the next month.
        for(int i = (mDayModels.length - mPostMonthDays); i < mDayModels.length; i++){
            mDayModels[i] = new SFDayModel(
                    mCalendar.get(Calendar.DAY_OF_MONTH),
                    mCalendar.get(Calendar.DAY_OF_WEEK) - 1,
                    false,
                    mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.YEAR),
                    null);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void getMonthEvents(){
        try {
            int month;
            int year;
            String day;

            // Each key of ordereditems is read as a four-digit year, a two-digit month at
            // positions 5 to 6 and a day from position 8 on, so a day part of "07" is stored as
            // "7".
            JSONObject monthEvents = new JSONObject(mEventData);
            if(monthEvents.has("ordereditems")){
                JSONObject events = (JSONObject)monthEvents.get("ordereditems");

                Iterator iter = events.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    String value = events.get(key).toString();

                    year = Integer.valueOf(key.substring(0, 4));
                    month = Integer.valueOf(key.substring(5, 7));
                    day = String.valueOf(Integer.valueOf(key.substring(8)));

                    // Calendar.MONTH is zero-based, hence the + 1; only keys for the calendar's
                    // own month and year are kept.
                    if((mCalendar.get(Calendar.MONTH) + 1) == month && mCalendar.get(Calendar.YEAR) == year) {

                        this.monthEvents.put(day, value);
                    }

                }
            }

        }catch(Exception e){
            // Any exception, including a malformed key, stops reading further keys but keeps the
            // entries gathered so far.
            e.printStackTrace();
        }
    }

}
