package com.selriro.thesharefaithapp.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/** The nav menu's rows: the church's top-level sections. */
public class SFNavMenuAdapter extends BaseAdapter {

    private static final String OWNER = "Navigation shell, posts and post detail";

    public SFNavMenuAdapter() {
        throw new UnsupportedOperationException(OWNER);
    }

    /** Closes the menu and opens the tapped section from the given screen. */
    public AdapterView.OnItemClickListener handleTap(Activity activity) {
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
