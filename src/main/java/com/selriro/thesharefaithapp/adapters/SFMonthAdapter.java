package com.selriro.thesharefaithapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selriro.thesharefaithapp.models.SFDayModel;

/** The day grid of one calendar month. */
public class SFMonthAdapter extends BaseAdapter {

    private static final String OWNER = "Calendar";

    public SFMonthAdapter(SFDayModel[] days) {
        throw new UnsupportedOperationException(OWNER);
    }

    public void setActiveDay(int dayIndex, int preMonthDays) {
        throw new UnsupportedOperationException(OWNER);
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException(OWNER);
    }

    @Override
    public Object getItem(int position) {
        throw new UnsupportedOperationException(OWNER);
    }

    @Override
    public long getItemId(int position) {
        throw new UnsupportedOperationException(OWNER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException(OWNER);
    }
}
