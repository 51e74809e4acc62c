package com.welbevan.util;

import com.welbevan.taxiyaDriver.R;

/**
 * The ongoing notification shown while the driver is unavailable and away from DriverHome.
 */
public class UnavailableNotification extends AvailableNotification {
    @Override
    protected int statusText() {
        return R.string.unavailable_driver;
    }
}
