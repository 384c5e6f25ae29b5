package com.selriro.thesharefaithapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFPostModel;

/** The grid of posts of a posts or newsletter section. */
public class SFPostAdapter extends BaseAdapter {

    private static final String OWNER = "Navigation shell, posts and post detail";

    public SFPostAdapter(SFApplication application, SFPostModel[] posts) {
        throw new UnsupportedOperationException(OWNER);
    }

    public void clearCache() {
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
