package com.selriro.thesharefaithapp.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view that shows a bible chapter. */
public class SFBibleWebView extends WebView {

    public SFBibleWebView(Context context) {
        super(context);
    }

    public SFBibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
