package com.selriro.thesharefaithapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selriro.thesharefaithapp.models.SFMoreModel;

/** The grid of a more section's child sections. */
public class SFMoreAdapter extends BaseAdapter {

    private static final String OWNER = "Contact, inbox and more screens";

    public SFMoreAdapter(SFMoreModel[] models) {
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
