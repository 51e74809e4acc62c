/*
 * Switches the driver's availability on the backend with two independent POST requests to
 * taxidriver.php. available sends driverAvailable with the driver id, city, GPS coordinates, app
 * version and GCM registration id. unavailable sends driverUnavailable with only the driver id and
 * city. Each method shows a progress alert first and closes it when the reply or error arrives. A
 * successful reply hands control to the driver manager: availableOptions receives the whole JSON
 * reply, and unavailableOptions takes no arguments. After a parsed reply, unavailable also checks
 * the driver object's exit flag and finishes the activity when the flag is set.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverAvailable {

    /**
     * Returns after queuing; the UI switches to the available state only when the server replies
     * with success true.
     */
    public void available(){

        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Cambiando a disponible",true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);

                            if(json.getBoolean("success")){
                                // The full reply is passed on, so any fields availableOptions
                                // reads from it must be present in the server's JSON.
                                GlobalValues.getInstance().getDriverMgr().availableOptions(json);
                            }else{
                                // On failure the server message comes in a dialog with an Aceptar
                                // button rather than a toast.
                                NotificationMgr.genericAlert(GlobalValues.getInstance().getDriverMgr().mContext,
                                        "Informacion",
                                        json.getString("msg"),
                                        "Aceptar");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                            NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Error en la comunicación");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VOLLEY ERROR", "Error: " + error.toString());
                NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Error en la comunicación");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "driverAvailable");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("city", GlobalValues.getInstance().getDriverObj().getDriverCity());
                // The position is read from the GPS tracker at send time and converted to text
                // with String.valueOf.
                params.put("lat",String.valueOf(GlobalValues.getInstance().getGPSTracker().latitude));
                params.put("lng",String.valueOf(GlobalValues.getInstance().getGPSTracker().longitude));
                //send app version and gcm registration id
                params.put("version",GlobalValues.getInstance().version);
                params.put("gcmRegId",GlobalValues.getInstance().gcmRegId);
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }


    /**
     * Unlike available, no message is shown when success is false; the only effect is that the
     * alert is closed.
     */
    public void unavailable(){

        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Cambiando a Ocupado",true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if(json.getBoolean("success")) {
                                GlobalValues.getInstance().getDriverMgr().unavailableOptions();
                            }
                            // The alert is closed after the success handling, so it stays up while
                            // unavailableOptions runs.
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                            //maybe User wants to exit the application
                            if(GlobalValues.getInstance().getDriverObj().getExitApp()){
                                // The exit check runs whether or not the server accepted the
                                // change, so the activity finishes even when success is false; a
                                // JSON or network error skips it.
                                Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;
                                activity.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                            NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Error en la comunicación");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VOLLEY ERROR", "Error: " + error.toString());
                NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Error en la comunicación");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Only the driver id and city are sent here, without the position, version and
                // registration fields that available adds.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "driverUnavailable");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("city", GlobalValues.getInstance().getDriverObj().getDriverCity());
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }
}
