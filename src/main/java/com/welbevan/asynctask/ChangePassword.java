/*
 * Changes the driver's password by POSTing action changePass to taxidriver.php with the driver id
 * and MD5 digests of the current and new passwords; the request parameters hold only the digests.
 * A progress alert covers the request and is closed in each callback path. After a reply parses,
 * the soft keyboard is hidden from the generic input field. On success the server message appears
 * in a msgGoIntent dialog; on failure it appears as a long toast.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.MD5;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword {

    /**
     * old and nuevo are the plain passwords; they are hashed only inside getParams, when Volley
     * encodes the request body.
     */
    public void execute(final String old, final String nuevo){

        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Cambiando contraseña",true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject json = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);

                            // hide keyboard
                            EditText pass = (EditText) ((Activity) GlobalValues.getInstance().getDriverMgr().mContext).findViewById(R.id.genericViewId);
                            InputMethodManager inputManager = (InputMethodManager) GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden before success is checked, so it closes
                            // whether or not the change was accepted.
                            inputManager.hideSoftInputFromWindow(pass.getWindowToken(), 0);

                            if(json.getBoolean("success")){
                                NotificationMgr.msgGoIntent(GlobalValues.getInstance().getDriverMgr().mContext, "Exito", json.getString("msg"),"Aceptar");
                            }else{
                                // On rejection the server's msg is shown as a long toast instead
                                // of a dialog.
                                Toast.makeText(GlobalValues.getInstance().getDriverMgr().mContext, json.getString("msg"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // Reached for malformed JSON or a missing success or msg key; the
                            // alert is closed here because the close after parsing may have been
                            // skipped.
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
                params.put("action", "changePass");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                // A new MD5 instance hashes each value, and the server receives the digests under
                // the keys actual and newPass.
                params.put("actual", new MD5().getMD5(old));
                params.put("newPass", new MD5().getMD5(nuevo));
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }
}
