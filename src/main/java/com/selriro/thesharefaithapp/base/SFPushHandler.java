package com.selriro.thesharefaithapp.base;

import android.app.Activity;

/** The push that opened the app, read from the activity's intent; mChannel is -1 without one. */
public class SFPushHandler {

    public int mChannel = -1;

    public SFPushHandler(Activity activity) {
        throw new UnsupportedOperationException("Settings, launcher icon and push");
    }

    public SFPushHandler getPush() {
        throw new UnsupportedOperationException("Settings, launcher icon and push");
    }
}
