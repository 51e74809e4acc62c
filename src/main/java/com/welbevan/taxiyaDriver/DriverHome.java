package com.welbevan.taxiyaDriver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.welbevan.util.AvailableNotification;
import com.welbevan.util.DriverMgr;
import com.welbevan.util.GCMInitialization;
import com.welbevan.util.GPSTracker;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;
import com.welbevan.util.SoundManager;
import com.welbevan.util.UnavailableNotification;

/**
 * Home activity of taxiya app, here all the available interactions with the driver are done. It
 * is also the first hierarchy of the app so the user cant go to an upper place.
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DriverHome extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_driver_home);
        setupActionBar();
        /**
         * All the global values used for this app are initialized in this module, in order to later
         * use them by simply instantiating the global values single object. This way of
         * initialization is helpful for AsyncTasks so then they can update information in the UI
         */
        GlobalValues.getInstance().setNotificationObj(new AvailableNotification());
        GlobalValues.getInstance().setDriverMgr(new DriverMgr(getWindow().getContext()));
        GlobalValues.getInstance().setGPSTracker(new GPSTracker(getWindow().getContext()));

        new GCMInitialization(this);
        //sounds that are loaded into the pool to be available in the app running context
        SoundManager.getInstance();
        SoundManager.initSounds(this);
        SoundManager.loadSounds();
        // Set true here and in onResume, and cleared at the end of every onPause.
        GlobalValues.getInstance().driverHomeVisible = true;
    }

    /**
     * Set up the DriverHome action bar, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hide the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.driver_home, menu);
        //marks the email icon as pending when there are unread messages
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                GlobalValues.getInstance().getDriverMgr().mContext);
        // Both counters default to 0, so a device with nothing stored shows the plain icon. Any
        // difference between them, in either direction, shows the pending icon.
        int msgsCount = sharedPreferences.getInt("msgsCount", 0);
        int msgsReaded = sharedPreferences.getInt("msgsReaded", 0);
        if(msgsCount != msgsReaded){
            MenuItem email = menu.findItem(R.id.action_email);
            email.setIcon(R.drawable.ic_action_email_pending);
        }
        //keeps the menu instance as a global value
        GlobalValues.getInstance().getDriverMgr().menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.action_settings:
                // The cast holds only while the shared context is an activity window context.
                // onResume reassigns it on every return.
                Activity activity = (Activity)GlobalValues.getInstance().getDriverMgr().mContext;
                PopupMenu popup = new PopupMenu(this, activity.findViewById(R.id.action_settings));
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        /**
                         * the driver can only click on this options when it don't have any
                         * service active, otherwise the options become disabled
                         */
                        if(GlobalValues.getInstance().getDriverObj().getServiceId() == null) {
                            Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext,
                                    GenericActivity.class);
                            switch (item.getItemId()) {
                                case R.id.action_profile:
                                    popup.dismiss();
                                    intent.putExtra("action", "profile");
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                    break;
                                case R.id.action_services:
                                    intent.putExtra("action", "services");
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                    break;
                                case R.id.action_changepass:
                                    intent.putExtra("action", "password");
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                    break;
                                case R.id.action_ambulance:
                                    intent.putExtra("action", "ambulance");
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                    break;
                                // exitApp is set before anything else so the next onPause takes
                                // the logout branch. That branch stops location updates and clears
                                // the global objects.
                                case R.id.action_logout:
                                    //this defines if it can call the life cycle for when leaving the app
                                    GlobalValues.getInstance().getDriverObj().setExitApp(true);
                                    // An available driver goes through driverUnavailable instead
                                    // of calling finish here.
                                    if (GlobalValues.getInstance().getDriverObj().getAvailable()) {
                                        GlobalValues.getInstance().getDriverMgr().driverUnavailable();
                                    }else{
                                        finish();
                                    }
                                    break;
                            }
                        }else{
                            // Reached for every option, logout included, while a service id is
                            // set.
                            NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext,
                                    "Opcion desactivada mientras tenga un servicio activo");
                        }
                        return true;
                    }
                });
                break;
            case R.id.action_email:
                // An empty string is both the default and the "no messages" case, which shows an
                // alert instead.
                String msgs = PreferenceManager.getDefaultSharedPreferences(this).getString("messages", "");
                if(!msgs.equalsIgnoreCase("")){
                    //change the icon of the action bar to empty email
                    item.setIcon(R.drawable.ic_action_email);
                    Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, GenericActivity.class);
                    intent.putExtra("action", "messages");
                    intent.putExtra("msgs",msgs);
                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                }else{
                    NotificationMgr.genericAlert(GlobalValues.getInstance().getDriverMgr().mContext,
                            getResources().getString(R.string.action_email),
                            getResources().getString(R.string.no_messages),
                            getResources().getString(R.string.ok));
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * The empty body swallows the back key so the home screen cannot be closed that way.
     */
    @Override
    public void onBackPressed(){
        //implemented in order to not close the app when the device back button is pressed
    }

    @Override
    public void  onResume(){
        super.onResume();
        try {
            GlobalValues.getInstance().driverHomeVisible = true;
            //values below are the most important values that need to be maintained always up to date
            GlobalValues.getInstance().getDriverMgr().mContext = getWindow().getContext();
            // onPause starts the unavailable notification when the driver leaves while
            // unavailable; returning stops it.
            if (!GlobalValues.getInstance().getDriverObj().getAvailable()) {
                Intent i = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, UnavailableNotification.class);
                GlobalValues.getInstance().getDriverMgr().mContext.stopService(i);
            }
            /**
             * variable is usually off, it tells if the current service has to be cleared when
             * returning to this activity
             */
            if (GlobalValues.getInstance().getDriverMgr().clearService) {
                // The cancel flag is consumed once. clearService is cleared after either branch,
                // so the cleanup runs a single time per request.
                if (GlobalValues.getInstance().getDriverMgr().canceledService) {
                    GlobalValues.getInstance().getDriverMgr().canceledService = false;
                    GlobalValues.getInstance().getDriverMgr().serviceCanceled();
                } else {
                    GlobalValues.getInstance().getDriverMgr().unavailableOptions();
                }
                GlobalValues.getInstance().getDriverMgr().clearService = false;
            }
            /**
             * variable is usually off, when set the stored service is shown again so the driver
             * returns to the previous state
             */
            if (GlobalValues.getInstance().getDriverMgr().genericActive) {
                // Cleared before the check, so a missing service or id does not leave the flag set
                // for a later resume.
                GlobalValues.getInstance().getDriverMgr().genericActive = false;
                if(GlobalValues.getInstance().getDriverObj().getJsonService() != null
                        && GlobalValues.getInstance().getDriverObj().getServiceId() != null) {
                    GlobalValues.getInstance().getDriverMgr().showNewService(GlobalValues.getInstance().getDriverObj().getJsonService());
                }
            }
        }catch (Exception e){
            //when restoring its state fails (the driver objects are gone after a lost process or a
            //logout) start over at MainActivity: it shows the login form, or comes back here with
            //a new DriverMgr when a driver is stored
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * If the driver leaves without logging out, the unavailable notification is started only when
     * unavailable. If the driver is logging out, the available notification is stopped and the
     * globals are cleared.
     */
    public void onPause() {
        super.onPause();
        //when the driver leaves the activity without logging out
        if (GlobalValues.getInstance().getDriverObj() == null) {
            // onResume found no driver and went back to MainActivity: nothing to keep or clear
        } else if (!GlobalValues.getInstance().getDriverObj().getExitApp()) {
            if (!GlobalValues.getInstance().getDriverObj().getAvailable()) {
                Intent i = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, UnavailableNotification.class);
                GlobalValues.getInstance().getDriverMgr().mContext.startService(i);
            }
        } else { //when the driver select logout option
            if(GlobalValues.getInstance().getDriverObj().getAvailable()) {
                Intent i = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, AvailableNotification.class);
                GlobalValues.getInstance().getDriverMgr().mContext.stopService(i);
            }
            // Location updates must stop before the tracker reference is dropped. Afterwards
            // getDriverMgr, getDriverObj and getGPSTracker return null until onCreate sets them
            // again.
            GlobalValues.getInstance().getGPSTracker().stopLocationUpdates();
            //after this the rest of the values are destroyed
            GlobalValues.getInstance().setDriverMgr(null);
            GlobalValues.getInstance().setDriverObj(null);
            GlobalValues.getInstance().setGPSTracker(null);
        }
        GlobalValues.getInstance().driverHomeVisible = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, which is treated as a
                // denial. Both outcomes start location updates; only a denial shows the toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    GlobalValues.getInstance().getGPSTracker().startLocationUpdates();
                } else {
                    NotificationMgr.genericToast(DriverHome.this,
                            "Por favor acepta los permisos de ubicación para poder continuar");
                    GlobalValues.getInstance().getGPSTracker().startLocationUpdates();
                }
            }
        }
    }

    /**
     * depending on the button text (which is dynamically set) a different method from driver mgr
     * will be called, this text is only set when an activity starts so the next button accords to
     * the functionality that the driver needs to be executed for that activity
     * @param v current view
     */
    public void successBtn(View v){
        // The button label is the state. Dispatch compares the text without regard to case against
        // string resources, so a label change must use the same resource.
        Button successBtn = (Button) findViewById(R.id.success_btn);
        // Appending "" turns the CharSequence into a String.
        String btnText = successBtn.getText()+"";
        // Asking to be available is ignored when the driver is already available.
        if(btnText.equalsIgnoreCase(getResources().getString(R.string.available_driver))
                && !GlobalValues.getInstance().getDriverObj().getAvailable()){
            GlobalValues.getInstance().getDriverMgr().driverAvailable();
        }else if(btnText.equalsIgnoreCase(getResources().getString(R.string.take_service))){
            GlobalValues.getInstance().getDriverMgr().takeService(
                    GlobalValues.getInstance().getDriverObj().getJsonService());
        }else if(btnText.equalsIgnoreCase(getResources().getString(R.string.arrive_service))){
            GlobalValues.getInstance().getDriverMgr().arriveService();
        }else if(btnText.equalsIgnoreCase(getResources().getString(R.string.finish_service))) {
            GlobalValues.getInstance().getDriverMgr().askForCode(true);
        }
    }

    /**
     * Mirrors successBtn. Rejecting a service and going unavailable both call driverUnavailable,
     * and going unavailable is ignored when the driver is already unavailable.
     */
    public void failBtn(View v){
        Button failBtn = (Button) findViewById(R.id.fail_btn);
        String btnText = failBtn.getText()+"";
        if(btnText.equalsIgnoreCase(getResources().getString(R.string.unavailable_driver))
                && GlobalValues.getInstance().getDriverObj().getAvailable()) {
            GlobalValues.getInstance().getDriverMgr().driverUnavailable();
        }else if(btnText.equalsIgnoreCase(getResources().getString(R.string.reject_service))){
            GlobalValues.getInstance().getDriverMgr().driverUnavailable();
        }else if(btnText.equalsIgnoreCase(getResources().getString(R.string.cancel_service))){
            NotificationMgr.notiCancelService();
        }
    }
}
