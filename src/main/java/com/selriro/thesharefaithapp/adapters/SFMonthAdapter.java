/*
 * Fills the calendar's month grid from day models, which include leading and trailing days of the
 * neighbouring months. Colour, weight, outline and click handling are worked out anew for each
 * cell on every getView. A tap on a current-month day with events records its day, month and year
 * in the application object, moves the outline to that cell and has the calendar screen list the
 * day's events.
 */
package com.selriro.thesharefaithapp.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFDayModel;
import com.selriro.thesharefaithapp.ui.SFCalendarActivity;

/**
 * The day grid of a month: days of other months greyed, days with events bold in the nav colour,
 * the active day outlined. Tapping a day with events lists them.
 */
public class SFMonthAdapter extends BaseAdapter {

    private final SFDayModel[] mDays;
    /**
     * Grid position of the outlined cell; -1 outlines none.
     */
    private int mActiveCell = -1;

    public SFMonthAdapter(SFDayModel[] days) {
        mDays = days;
    }

    /** Marks the cell of dayIndex (0-based day of the month) after the month's preMonthDays leading cells. */
    public void setActiveDay(int dayIndex, int preMonthDays) {
        // Example: with 3 leading cells, day index 4 (the 5th) outlines cell 7.
        mActiveCell = dayIndex + preMonthDays;
        notifyDataSetChanged();
    }

    private boolean hasEvents(int position) {
        // Days of other months never count as having events, even when their models carry some.
        return mDays[position].mIsCurrentMonth && mDays[position].mCalendarEvents != null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.sf_calendar_day, parent, false));
        final SFDayModel day = mDays[position];
        cell.setText(Integer.toString(day.mDayOfMonth));
        // Grey for other months, the configured nav colour for event days, dark grey otherwise;
        // the nav colour is stored as hex without its "#".
        cell.setTextColor(!day.mIsCurrentMonth ? Color.LTGRAY
                : hasEvents(position) ? Color.parseColor("#" + new SFConfig().mNavColor) : Color.DKGRAY);
        cell.setTypeface(null, hasEvents(position) ? Typeface.BOLD : Typeface.NORMAL);
        // Resource 0 clears the background, so a recycled cell loses an outline it no longer owns.
        cell.setBackgroundResource(position == mActiveCell ? R.drawable.sf_calendar_active_day : 0);
        // Cells without events get a null listener, which also removes one a recycled view still
        // carried.
        cell.setOnClickListener(!hasEvents(position) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFApplication app = SFApplication.getInstance();
                app.activeDayIndex = day.mDayOfMonth;
                app.activeMonthIndex = day.mMonth;
                app.activeYearIndex = day.mYear;
                // Recovers the leading-cell count from the tapped cell: day 5 at position 7 gives
                // 7 - 4 = 3, and setActiveDay then outlines 4 + 3 = 7, the tapped cell.
                setActiveDay(day.mDayOfMonth - 1, position - (day.mDayOfMonth - 1));
                ((SFCalendarActivity) app.getCurrentActivity()).populateEventList(day.mCalendarEvents, true);
            }
        });
        return cell;
    }

    @Override
    public int getCount() {
        return mDays.length;
    }

    @Override
    public Object getItem(int position) {
        return mDays[position];
    }

    @Override
    public long getItemId(int position) {
        // The grid position serves as the id.
        return position;
    }
}
