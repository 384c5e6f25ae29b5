package com.selriro.thesharefaithapp.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.selriro.thesharefaithapp.ui.SFBibleActivity;

/** The web view that shows a bible chapter; it tells the application when the chapter's end shows. */
public class SFBibleWebView extends WebView {

    public SFBibleWebView(Context context) {
        super(context);
    }

    public SFBibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        SFApplication app = SFApplication.getInstance();
        boolean atBottom = top + getHeight() >= (int) (getContentHeight() * getResources().getDisplayMetrics().density) - 1;
        if (atBottom && !app.isAtBottomOfChapter) {
            app.isAtBottomOfChapter = true;
            // At the end the footer stays up, to move on to the next chapter.
            SFBibleActivity.showMenus();
        } else if (!atBottom) {
            app.isAtBottomOfChapter = false;
        }
    }
}
