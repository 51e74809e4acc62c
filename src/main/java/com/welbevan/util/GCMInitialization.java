package com.welbevan.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welbevan.taxiyaDriver.R;

import java.io.IOException;

/**
 * Registers the app with GCM off the UI thread; the registration id goes to
 * GlobalValues.gcmRegId, which is sent with availability and position.
 */
public class GCMInitialization {
    public GCMInitialization(Activity activity) {
        final Context context = activity.getApplicationContext();
        final String senderId = activity.getString(R.string.gcm_sender_id);
        new Thread(new Runnable() {
            public void run() {
                try {
                    GlobalValues.getInstance().gcmRegId = GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (IOException e) {
                    Log.d("GCM ERROR", "Error: " + e.getMessage());
                }
            }
        }).start();
    }
}
