package com.selriro.thesharefaithapp.base;

import android.app.Activity;
import android.content.Intent;

/**
 * The push that opened the app, read from the opening activity's intent: its channel (-1 when the
 * app was not opened from a push), the object it names (0 for none) and its message.
 */
public class SFPushHandler {

    public static final String EXTRA_CHANNEL = "sf_push_channel";
    public static final String EXTRA_OBJECT_ID = "sf_push_object_id";
    public static final String EXTRA_MESSAGE = "sf_push_message";

    public int mChannel = -1;
    public int mObjectId;
    public String mMessage = "";

    private final Intent mIntent;

    public SFPushHandler(Activity activity) {
        mIntent = activity.getIntent();
    }

    public SFPushHandler getPush() {
        if (mIntent != null) {
            mChannel = mIntent.getIntExtra(EXTRA_CHANNEL, -1);
            mObjectId = mIntent.getIntExtra(EXTRA_OBJECT_ID, 0);
            String message = mIntent.getStringExtra(EXTRA_MESSAGE);
            mMessage = message == null ? "" : message;
        }
        return this;
    }
}
