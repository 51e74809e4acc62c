/*
 * Sends a final-state action for the driver's current service to taxidriver.php and updates the
 * screen from the reply. execute shows a progress dialog and queues a Volley POST. The driver id,
 * service id and city are read from the GlobalValues singleton when Volley builds the body. Every
 * response path closes the dialog. On success the driver is sent back to DriverHome, or its
 * options are refreshed if that screen is already showing; on failure the server's message is
 * shown. Every dialog, toast and activity start uses the driver manager's context, so that context
 * must be set before execute is called.
 */
package com.welbevan.asynctask;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalServiceState {
    /**
     * strAction is sent as the "action" param, so the server decides which final state is meant;
     * mensaje is only the progress dialog text.
     */
    public void execute(final String mensaje, final String strAction){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,mensaje, true);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject objCancel;
                        try {
                            objCancel = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            // getBoolean throws JSONException when "success" is missing. Control
                            // then goes to the catch below, which shows the generic
                            // communication-error toast.
                            if(objCancel.getBoolean("success")){
                                // When DriverHome is not in front, clearService is set before the
                                // activity is started, so the flag is already in place when it
                                // opens. When DriverHome is visible, its options are updated in
                                // place instead.
                                if(!GlobalValues.getInstance().driverHomeVisible){
                                    GlobalValues.getInstance().getDriverMgr().clearService = true;
                                    Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, DriverHome.class);
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                }else{
                                    GlobalValues.getInstance().getDriverMgr().unavailableOptions();
                                }

                                // The "cancel" key is optional. Only a true value adds an info
                                // alert with the server's "msg"; if it is absent or false, nothing
                                // more is shown.
                                if(objCancel.has("cancel")){
                                    if(objCancel.getBoolean("cancel")){
                                        NotificationMgr.genericAlert(GlobalValues.getInstance().getDriverMgr().mContext, "Informacion", objCancel.getString("msg"), "Aceptar");
                                    }
                                }
                            }else{
                                // A false "success" shows the server's "msg" as a long toast and
                                // changes no driver state.
                                Toast toast = Toast.makeText(GlobalValues.getInstance().getDriverMgr().mContext, objCancel.getString("msg"), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The dialog is closed here as well because the parse can fail before
                            // the dismissal inside the try has run.
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext,"Error en la comunicación");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("VOLLEY ERROR" , "Error: " + error.toString());
                        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                        NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext,"Error en la comunicación");
                    }
                }) {

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                // These values are read when Volley builds the body, not when execute runs. A
                // service id changed in between is the one that gets sent.
                params.put("action", strAction);
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("service", GlobalValues.getInstance().getDriverObj().getServiceId());
                params.put("city", GlobalValues.getInstance().getDriverObj().getDriverCity());
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
