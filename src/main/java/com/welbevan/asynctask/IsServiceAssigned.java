/*
 * Asks the server whether the driver's current service is still assigned to them and, if it is
 * not, moves the app into the canceled-service state. No dialog is shown and network errors are
 * only logged. A call therefore has no visible effect unless the service is reported as
 * unassigned.
 */
package com.welbevan.asynctask;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.util.GlobalValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IsServiceAssigned {
    /**
     * The driver and service ids are read from the singleton when Volley builds the body.
     */
    public void execute(){
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject objAssigned = null;
                        try {
                            objAssigned = new JSONObject(response);
                            // Acts only when the server reports false while a service id is still
                            // held; with a null service id there is nothing to cancel.
                            if (!objAssigned.getBoolean("success") && GlobalValues.getInstance().getDriverObj().getServiceId() != null) {
                                // If DriverHome is not in front, clearService and canceledService
                                // are both set before starting it. If DriverHome is visible,
                                // serviceCanceled is called on the manager directly.
                                if(!GlobalValues.getInstance().driverHomeVisible){
                                    GlobalValues.getInstance().getDriverMgr().clearService = true;
                                    GlobalValues.getInstance().getDriverMgr().canceledService = true;
                                    Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, DriverHome.class);
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                }else{
                                    GlobalValues.getInstance().getDriverMgr().serviceCanceled();
                                }
                            }
                        } catch (JSONException e) {
                            // Parse failures are only printed, and the driver state stays as it
                            // was.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("VOLLEY ERROR" , "Error: " + error.toString());
                    }
                }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("action","isServiceAssigned");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("service", GlobalValues.getInstance().getDriverObj().getServiceId());
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
