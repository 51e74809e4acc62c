package com.welbevan.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen of the activity in DriverMgr.mContext on while a service needs the driver.
 */
public class ScreenMgr {
    public static void holdScreenOn(boolean on) {
        Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
