/*
 * Holds one Volley RequestQueue for the whole process, created on the first getInstance call.
 * Later calls ignore the context they pass.
 */
package com.welbevan.asynctask;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, on the application context.
 */
public class TaxiyaRestClient {

    private static TaxiyaRestClient instance = null;
    private final RequestQueue requestQueue;

    private TaxiyaRestClient(Context context) {
        // Uses the application context, so the long-lived queue does not keep the first caller's
        // activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized, so two first calls racing cannot create two queues.
     */
    public static synchronized TaxiyaRestClient getInstance(Context context) {
        if (instance == null) {
            instance = new TaxiyaRestClient(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
