/*
 * Shows the post the application holds as current. Every view is refilled in onResume, so
 * returning to the screen shows whatever post is current at that moment. The close button and back
 * both finish the screen with the same slide animation.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFPostModel;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/** The post detail screen: the current post's title, date, image and body; X or back closes it. */
public class SFBlogActivity extends Activity {

    private SFApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait, while tablets may rotate.
        if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.sf_post_detail);
        mApplication = SFApplication.getInstance();
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen logging and the current activity are set before the null check, so they run even
        // when the screen closes right away.
        mApplication.logScreen("post_detail");
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "postdetail";
        SFPostModel post = mApplication.getSfCurrentPost();
        // With no current post there is nothing to show, so the screen closes.
        if (post == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_textView)).setText(SFUtil.stripHtml(post.mTitle));
        ((TextView) findViewById(R.id.date_textView)).setText(
                DateFormat.getDateInstance(DateFormat.LONG).format(new Date(post.mPostDate * 1000L)));
        ImageView image = (ImageView) findViewById(R.id.imageView);
        File file = new File(new SFConfig().mCustomAssetPath + post.mThumbnail);
        // The length check matters: with an empty name the path is the asset directory itself,
        // which exists.
        if (post.mThumbnail.length() > 0 && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), SFUtil.commonImgOpt());
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
        // The body is wrapped in the envelope's head and tail and loaded with no base URL.
        HashMap<String, String> envelope = SFUtil.htmlEnvelope();
        ((WebView) findViewById(R.id.content_webView)).loadDataWithBaseURL(null,
                envelope.get("head") + post.mContent + envelope.get("tail"), "text/html; charset=UTF-8", null, null);
    }

    /**
     * The close button also calls this, so both ways out share this exit animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }
}
