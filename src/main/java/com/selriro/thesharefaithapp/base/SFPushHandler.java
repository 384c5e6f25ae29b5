package com.selriro.thesharefaithapp.base;

import android.app.Activity;
import android.content.Intent;

/**
 * The push that opened the app, read from the opening activity's intent: its channel (-1 when the
 * app was not opened from a push) and the object it names (0 for none).
 */
public class SFPushHandler {

    public static final String EXTRA_CHANNEL = "sf_push_channel";
    public static final String EXTRA_OBJECT_ID = "sf_push_object_id";

    public int mChannel = -1;
    public int mObjectId;

    private final Intent mIntent;

    public SFPushHandler(Activity activity) {
        mIntent = activity.getIntent();
    }

    public SFPushHandler getPush() {
        if (mIntent != null) {
            mChannel = mIntent.getIntExtra(EXTRA_CHANNEL, -1);
            mObjectId = mIntent.getIntExtra(EXTRA_OBJECT_ID, 0);
        }
        return this;
    }
}
