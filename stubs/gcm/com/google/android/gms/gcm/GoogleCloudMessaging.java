/*
 * STAND-IN for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm
 * is not served by any registry reached here). It holds only the members the app calls. The
 * registration id is made on the device, one per app and sender; no message ever comes from here:
 * GCM's RECEIVE broadcast is sent by the tests themselves.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance = null;
    private final Context context;
    private final Map<String, String> registrations = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The registration id of this app for the given senders; the same senders get the same id. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = TextUtils.join(",", senderIds);
        if (!registrations.containsKey(senders)) {
            registrations.put(senders, context.getPackageName() + ":" + UUID.randomUUID());
        }
        return registrations.get(senders);
    }
}
