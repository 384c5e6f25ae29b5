/*
 * Constructing it creates the app's one message channel on Android 8.0 and later, where
 * notifications need a channel, and on older versions only wraps the given context.
 */
package com.selriro.thesharefaithapp.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.selriro.thesharefaithapp.R;

/** Prepares the app's notification channel, which the church's messages are posted on. */
public class NotificationUtils extends ContextWrapper {

    public static final String CHANNEL_ID = "com.selriro.thesharefaithapp.messages";

    public NotificationUtils(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with the same id adds no second channel, so building this more
            // than once does no harm.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
