/*
 * Logs a driver in against taxiya.php and, on success, stores the session in the app's shared
 * state. login shows an "Ingresando" dialog and queues a POST carrying the identification, an MD5
 * digest of the password and the app version. A successful reply saves the identification to the
 * default SharedPreferences and builds a DriverObj from the reply. It then hides the keyboard and
 * either opens DriverHome or shows the server's message through msgGoIntent. A failed reply shows
 * the server's message as a toast at the top of the screen.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.object.DriverObj;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.MD5;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDriverRest {
    public void login(final String cedula, final String pass){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Ingresando", true);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxiya.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject objLogin;
                        try {
                            objLogin = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            if(objLogin.getBoolean("success")){
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getInstance().getDriverMgr().mContext);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("cedula", cedula);
                                // commit writes synchronously, so the stored cedula is saved
                                // before navigation begins.
                                editor.commit();
                                // The DriverObj is built from "taxidriver", "driverName" and
                                // "driverCity". If any of them is missing, an exception is thrown
                                // before the keyboard and navigation steps, and control goes to
                                // the catch.
                                GlobalValues.getInstance().setDriverObj(new DriverObj(objLogin.getString("taxidriver"), objLogin.getString("driverName"), objLogin.getString("driverCity")));
                                NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                                // The current context must be the Activity that holds the password
                                // field, because it is cast and searched here.
                                EditText passEditText = (EditText) ((Activity) GlobalValues.getInstance().getDriverMgr().mContext).findViewById(R.id.password);
                                InputMethodManager imm = (InputMethodManager) GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(passEditText.getWindowToken(), 0);
                                // A "msg" equal to "empty", in any letter case, opens DriverHome
                                // directly. Any other text is shown first through msgGoIntent.
                                if(objLogin.getString("msg").equalsIgnoreCase("empty")){
                                    Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, DriverHome.class);
                                    GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                }else{
                                    NotificationMgr.msgGoIntent(GlobalValues.getInstance().getDriverMgr().mContext, "Mensaje", objLogin.getString("msg"), "Aceptar");
                                }
                            }else{
                                NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                                Toast taxiToast = Toast.makeText(GlobalValues.getInstance().getDriverMgr().mContext, objLogin.getString("msg"), Toast.LENGTH_LONG);
                                // The toast is placed at the top centre with zero offsets.
                                taxiToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                taxiToast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
                params.put("action", "loginDriver");
                params.put("identification",cedula);
                // The params carry the digest produced by the MD5 helper rather than the typed
                // password.
                params.put("pass",new MD5().getMD5(pass));
                // The version string from GlobalValues is sent along with the credentials.
                params.put("version",GlobalValues.getInstance().version);
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
