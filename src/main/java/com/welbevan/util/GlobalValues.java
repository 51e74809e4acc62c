package com.welbevan.util;

import com.welbevan.object.DriverObj;

import java.util.ArrayList;

/**
 * Values shared by the whole app: the driver, its manager and location tracker, and the state of
 * the pending services list.
 */
public class GlobalValues {

    private static GlobalValues instance = null;

    /** Base address of the dispatch server; the system property taxiya.url sets it. */
    public String url = System.getProperty("taxiya.url", "http://localhost/");
    /** The android:versionName of AndroidManifest.xml, sent at login and with availability. */
    public String version = "1.0";
    /** GCM registration id, empty until GCMInitialization gets one. */
    public String gcmRegId = "";
    public boolean driverHomeVisible = false;
    /** Ids of the services shown as pending rows. */
    public ArrayList<String> servicesArray = new ArrayList<String>();
    public int serviceCount = 0;

    private DriverMgr driverMgr = null;
    private DriverObj driverObj = null;
    private GPSTracker gpsTracker = null;
    private AvailableNotification notificationObj = null;

    public static synchronized GlobalValues getInstance() {
        if (instance == null) {
            instance = new GlobalValues();
        }
        return instance;
    }

    public DriverMgr getDriverMgr() {
        return driverMgr;
    }

    public void setDriverMgr(DriverMgr driverMgr) {
        this.driverMgr = driverMgr;
    }

    public DriverObj getDriverObj() {
        return driverObj;
    }

    public void setDriverObj(DriverObj driverObj) {
        this.driverObj = driverObj;
    }

    public GPSTracker getGPSTracker() {
        return gpsTracker;
    }

    public void setGPSTracker(GPSTracker gpsTracker) {
        this.gpsTracker = gpsTracker;
    }

    public void setNotificationObj(AvailableNotification notificationObj) {
        this.notificationObj = notificationObj;
    }
}
