package com.selriro.thesharefaithapp.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.selriro.thesharefaithapp.models.SFBibleModel;

/** The list of bible versions. */
public class SFBibleVersionAdapter extends BaseAdapter {

    private static final String OWNER = "Bible";

    public SFBibleVersionAdapter(SFBibleModel[] versions) {
        throw new UnsupportedOperationException(OWNER);
    }

    public AdapterView.OnItemClickListener handleTap(Activity activity) {
        throw new UnsupportedOperationException(OWNER);
    }

    public AdapterView.OnItemLongClickListener handleLongPress(Activity activity) {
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
