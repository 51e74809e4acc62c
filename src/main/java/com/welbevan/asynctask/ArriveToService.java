/*
 * Reports to the backend that the driver has reached the passenger by POSTing action
 * driverArrived, with the driver and service ids, to taxidriver.php through the shared
 * TaxiyaRestClient queue. A progress alert opens before the request is queued. It is closed in the
 * success, JSON-error and network-error paths. On a success flag the driver object is marked as
 * arrived, and the activity's success button gets the finish-service label and is disabled, then
 * re-enabled six seconds later on the UI thread. The context, driver state and scheduler all come
 * from the GlobalValues singleton, so its driver manager context must be an Activity holding
 * R.id.success_btn.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ArriveToService {

    /**
     * Returns right after queuing the request; the outcome is handled only in the Volley callbacks
     * below.
     */
    public void execute(){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Avisandole al pasajero", true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The alert is closed only after parsing succeeds; if parsing throws,
                            // the catch block closes it instead.
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                            // getBoolean throws JSONException when success is missing or not a
                            // boolean, which lands in the catch block and shows the generic
                            // communication error.
                            if(json.getBoolean("success")){
                                GlobalValues.getInstance().getDriverObj().setDriverArrive(true);
                                //api Call was a success
                                final Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;
                                // The cast on the line above needs mContext to be an Activity, and
                                // success_btn must be part of that activity's current layout for
                                // the calls below to work.
                                final Button successBtn = (Button) activity.findViewById(R.id.success_btn);
                                successBtn.setText(R.string.finish_service);
                                successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
                                // While disabled, the driver cannot finish the service right after
                                // arriving; the button stays disabled until the scheduled task
                                // below runs.
                                successBtn.setEnabled(false);
                                // RE-activate success button after 6 seconds
                                GlobalValues.getInstance().getDriverMgr().scheduler.schedule(new Runnable() {
                                    public void run() {
                                        // The scheduled task is not guaranteed to run on the UI
                                        // thread, so the view changes are posted with
                                        // runOnUiThread; activity and successBtn are final locals
                                        // so the inner classes can capture them.
                                        activity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        //enable finish service button and restore its color
                                                        successBtn.setEnabled(true);
                                                        // Green replaces the service_background colour that
                                                        // was set when the arrival was confirmed.
                                                        successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
                                                    }
                                                }
                                        );
                                    }
                                }, 6, TimeUnit.SECONDS);
                                GlobalValues.getInstance().getDriverMgr().askForCode(false);
                            }else{
                                // On failure the server's msg is shown as a long toast, and the
                                // driver object is not marked as arrived.
                                Toast.makeText(GlobalValues.getInstance().getDriverMgr().mContext, json.getString("msg"), Toast.LENGTH_LONG).show();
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
                // Volley calls getParams when it builds the request body, so the driver and
                // service ids are read at send time, not when execute ran; both are sent as form
                // fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "driverArrived");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("service",GlobalValues.getInstance().getDriverObj().getServiceId());
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }
}
