package com.selriro.thesharefaithapp.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Loads an image from an address off the UI thread and shows it in a view, unless the view has moved on. */
public class SFImageLoaderFromURL {

    public void loadImageFromURL(final String url, final ImageView imageView) {
        imageView.setTag(url);
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try (InputStream input = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, SFUtil.commonImgOpt());
                } catch (Exception e) {
                    // An image that can't be had leaves the view as it is.
                }
                final Bitmap image = bitmap;
                if (image != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            // A recycled row may show another item by now.
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(image);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
