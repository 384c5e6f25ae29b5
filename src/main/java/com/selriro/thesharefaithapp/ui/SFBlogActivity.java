package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.os.Bundle;

/** The post detail screen: the current post's title, date, image and body. */
public class SFBlogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }
}
