package com.selriro.thesharefaithapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selriro.thesharefaithapp.models.SFBookModel;

/** The list of a bible version's books and their chapters. */
public class SFBibleBookAdapter extends BaseAdapter {

    private static final String OWNER = "Bible";

    public SFBibleBookAdapter(SFBookModel[] books) {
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
