/*
 * Stores each push message's "msg" text as {"msg": text} at the end of a JSON array kept as a
 * string under "messages" in the default preferences, and raises "msgsCount" by one. If a
 * DriverMgr with a menu exists, the email action icon is switched to its pending drawable. Intents
 * without "msg" are ignored.
 */
package com.welbevan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welbevan.taxiyaDriver.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM's push messages: the text in the "msg" extra is added to the "messages" list of the
 * default preferences and the email icon turns pending.
 */
public class GCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("msg");
        if (text == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The "[]" default starts the list on the first message.
            JSONArray messages = new JSONArray(pref.getString("messages", "[]"));
            messages.put(new JSONObject().put("msg", text));
            // commit writes synchronously, so the message is stored before onReceive returns.
            pref.edit()
                    .putString("messages", messages.toString())
                    .putInt("msgsCount", pref.getInt("msgsCount", 0) + 1)
                    .commit();
        } catch (JSONException e) {
            // With a stored value that does not parse, the message is dropped, but the icon below
            // still turns pending.
            e.printStackTrace();
        }
        DriverMgr driverMgr = GlobalValues.getInstance().getDriverMgr();
        // The receiver can run with no manager or menu created yet; then only the stored list and
        // counter change.
        if (driverMgr != null && driverMgr.menu != null) {
            driverMgr.menu.findItem(R.id.action_email).setIcon(R.drawable.ic_action_email_pending);
        }
    }
}
