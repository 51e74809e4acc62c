/*
 * Requests an ambulance by POSTing action callAmbulance to taxidriver.php with the typed address,
 * the extra info, the driver id and city, and the GPS tracker's latitude and longitude. A progress
 * alert is shown while the request is pending and is closed when a reply or error arrives. After a
 * reply parses, the soft keyboard is hidden from the generic input field and the server's msg is
 * shown through msgGoIntent, titled Exito on success and Información otherwise. Transport failures
 * and JSON failures both end in a generic communication-error toast.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallAmbulance {

    /**
     * address and extraInfo are final so the anonymous getParams override can capture them when
     * Volley encodes the body.
     */
    public void execute(final String address, final String extraInfo){

        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Enviando solicitud...", true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject json = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);

                            // hide keyboard
                            EditText addressEditText = (EditText) ((Activity) GlobalValues.getInstance().getDriverMgr().mContext).findViewById(R.id.genericViewId);
                            // The keyboard is hidden before the success check, so it closes on
                            // both outcomes; genericViewId must exist in the current activity
                            // layout.
                            InputMethodManager inputManager = (InputMethodManager) GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(addressEditText.getWindowToken(), 0);

                            if(json.getBoolean("success")){
                                // Both branches show the same server message with the same Aceptar
                                // button; only the dialog title differs.
                                NotificationMgr.msgGoIntent(GlobalValues.getInstance().getDriverMgr().mContext, "Exito", json.getString("msg"),"Aceptar");
                            }else{
                                NotificationMgr.msgGoIntent(GlobalValues.getInstance().getDriverMgr().mContext, "Información", json.getString("msg"),"Aceptar");
                            }

                        } catch (JSONException e) {
                            // Reached when the reply is not JSON or lacks success or msg; if
                            // parsing itself failed, the keyboard-hiding step was skipped.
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
                params.put("action", "callAmbulance");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("address", address);
                params.put("extraInfo", extraInfo);
                params.put("city", GlobalValues.getInstance().getDriverObj().getDriverCity());
                // Coordinates are read from the GPS tracker when Volley builds the body and are
                // converted to text with String.valueOf.
                params.put("lat",String.valueOf(GlobalValues.getInstance().getGPSTracker().latitude));
                params.put("lng",String.valueOf(GlobalValues.getInstance().getGPSTracker().longitude));
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }
}
