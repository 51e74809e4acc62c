/*
 * Asks the server to assign the currently offered service to this driver. Before showing the
 * dialog and queuing an acceptService POST, execute marks the take button as pressed, sets
 * soundTimes to 15 and increments the try counter on the driver manager. On success the reply JSON
 * becomes the driver's service JSON and is passed to takeServiceUI. On refusal the pending service
 * is removed, the driver's service id and JSON are cleared, and the server's message is shown.
 * Parse and network failures also clear both fields, so after any failed attempt the driver holds
 * no service.
 */
package com.welbevan.asynctask;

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

public class TakeService {
    public void execute(){
        // These driver-manager fields are set before the request is sent, so they stay changed
        // even if the request later fails.
        GlobalValues.getInstance().getDriverMgr().takeBtnClick = true;
        GlobalValues.getInstance().getDriverMgr().soundTimes = 15;
        // takeServiceTry goes up on every call, whatever the outcome; nothing here resets it.
        GlobalValues.getInstance().getDriverMgr().takeServiceTry++;
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext, "Enviando solicitud", true);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject objTake;
                        try {
                            objTake = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            if(objTake.getBoolean("success")){
                                // The whole accept reply replaces the stored service JSON.
                                // UpdatePosition later reads userLat and userLng from it.
                                GlobalValues.getInstance().getDriverObj().setJsonService(objTake);
                                GlobalValues.getInstance().getDriverMgr().takeServiceUI(objTake);
                            }else{
                                // The stored JSON is passed before it is cleared, so
                                // deletePendingService still receives the refused service.
                                // Swapping these steps would pass null.
                                GlobalValues.getInstance().getDriverMgr().deletePendingService(GlobalValues.getInstance().getDriverObj().getJsonService());

                                GlobalValues.getInstance().getDriverObj().setServiceId(null);
                                GlobalValues.getInstance().getDriverObj().setJsonService(null);

                                NotificationMgr.genericAlert(GlobalValues.getInstance().getDriverMgr().mContext, "Alerta", objTake.getString("msg"), "Aceptar");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            GlobalValues.getInstance().getDriverObj().setServiceId(null);
                            GlobalValues.getInstance().getDriverObj().setJsonService(null);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext,"Error en la comunicación");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("VOLLEY ERROR" , "Error: " + error.toString());
                        GlobalValues.getInstance().getDriverObj().setServiceId(null);
                        GlobalValues.getInstance().getDriverObj().setJsonService(null);
                        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                        NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext,"Error en la comunicación");
                    }
                }) {

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("action", "acceptService");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                // The service id is read when Volley builds the body. It must already be set by
                // then and not yet cleared by another callback.
                params.put("service", GlobalValues.getInstance().getDriverObj().getServiceId());
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
