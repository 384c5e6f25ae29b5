package com.selriro.thesharefaithapp.base;

import android.widget.ImageView;

/** Loads an image from an address off the UI thread and shows it in a view. */
public class SFImageLoaderFromURL {

    public void loadImageFromURL(String url, ImageView imageView) {
        throw new UnsupportedOperationException("Live stream");
    }
}
