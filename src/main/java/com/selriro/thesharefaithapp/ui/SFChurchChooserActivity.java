package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;

/** Lists the server's churches; picking one saves it and runs the first sync. */
public class SFChurchChooserActivity extends Activity {

    private SFApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_church_chooser);
        mApplication = SFApplication.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "churchChooser";
        mApplication.logScreen("church_chooser");
    }
}
