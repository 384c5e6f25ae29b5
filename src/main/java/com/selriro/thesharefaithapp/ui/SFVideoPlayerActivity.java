/*
 * Shows one selected video stream full screen in a WebView. onCreate takes the stream model that
 * the SFApplication singleton holds in sfCurrentVideoStream, which must be set before this
 * activity starts. It then configures the WebView and calls setContent. setContent builds an embed
 * iframe, wraps it with SFUtil.htmlFullScreenVideoEnvelope and loads the page. Only a "YouTube"
 * source produces a page; for any other source nothing is loaded. onPause and onResume pass the
 * lifecycle on to the WebView.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFVideoStreamModel;

public class SFVideoPlayerActivity extends Activity {
    /* members */
    // general
    SFApplication mApplication;

    // objects
    WebView mWebView;
    /**
     * Read once in onCreate. If it is null when setContent runs, mVideoStream.mSource throws a
     * NullPointerException.
     */
    SFVideoStreamModel mVideoStream;
    String mContent;
    /* overrides */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sf_fullscreenvideo);
        mWebView = findViewById(R.id.sf_video_webView);
        mApplication = SFApplication.getInstance();
        mVideoStream = mApplication.sfCurrentVideoStream;
        WebSettings wv = mWebView.getSettings();
        wv.setJavaScriptEnabled(true);
        wv.setAppCacheEnabled(true);
        wv.setDomStorageEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setContent();
    }

    private void setContent() {
        String baseURL = "";
        // The match is exact and case-sensitive, so "youtube" or any other source leaves the
        // WebView empty.
        if (mVideoStream.mSource.equals("YouTube")) {
            baseURL = "https://www.youtube.com";
            // The id is HTML-escaped, so a quote or angle bracket in it cannot end the src
            // attribute or the iframe tag.
            mContent = "<iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + TextUtils.htmlEncode(mVideoStream.mId) + "\"" +
                    "frameborder=\"0\" allowfullscreen></iframe>";
            String html = SFUtil.htmlFullScreenVideoEnvelope(mContent);
            // The YouTube base URL becomes the page's origin, and relative URLs in the loaded HTML
            // resolve against that site instead of an empty base.
            mWebView.loadDataWithBaseURL(
                    baseURL,
                    html,
                    "text/html; charset=UTF-8",
                    null,
                    null
            );
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The call comes after finish() so the slide animation is used for this closing
        // transition.
        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView stops its processing, including scripts and video, while the
        // activity is hidden. onResume restarts it.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }
}
