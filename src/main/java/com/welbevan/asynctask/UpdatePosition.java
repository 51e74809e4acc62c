/*
 * Reports the driver's GPS position to the server and acts on what the reply carries. execute
 * queues an updatePosition POST with the driver id, the latitude and longitude from the shared GPS
 * tracker, and the GCM registration id, without any dialog. On success it can unlock the arrival
 * button on DriverHome when the driver is near the passenger. It also opens ChatActivity when the
 * reply flags a passenger chat message. Network errors are only logged.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.ChatActivity;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePosition {
    public void execute(){
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject objUpdate;
                        try {
                            objUpdate = new JSONObject(response);
                            if(objUpdate.getBoolean("success")){
                                // The distance check runs only while the arrive button is still
                                // blocked. Once the button is unlocked the flag becomes false and
                                // later replies skip the check.
                                if(GlobalValues.getInstance().getDriverObj().getArriveBtnBlocked()){
                                    // The passenger's coordinates come from the service JSON
                                    // stored by TakeService. A missing key throws JSONException,
                                    // which also skips the chat handling below.
                                    double userLat = GlobalValues.getInstance().getDriverObj().getJsonService().getDouble("userLat");
                                    double userLng = GlobalValues.getInstance().getDriverObj().getJsonService().getDouble("userLng");
                                    double driverLat = GlobalValues.getInstance().getGPSTracker().latitude;
                                    double driverLng = GlobalValues.getInstance().getGPSTracker().longitude;

                                    Location locationA = new Location("point A");
                                    locationA.setLatitude(driverLat);
                                    locationA.setLongitude(driverLng);

                                    Location locationB = new Location("point B");
                                    locationB.setLatitude(userLat);
                                    locationB.setLongitude(userLng);

                                    // distanceTo returns metres. For example, 150 m unlocks the
                                    // button, while 250 m leaves it blocked until a later update.
                                    float distance = locationA.distanceTo(locationB);
                                    // The button is only touched when DriverHome is visible, since
                                    // the view lookup needs that layout. Otherwise the flag stays
                                    // blocked and the check repeats on the next reply.
                                    if(distance <= 200 && GlobalValues.getInstance().driverHomeVisible){ // the button is on DriverHome
                                        Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;
                                        Button successBtn = (Button) activity.findViewById(R.id.success_btn);
                                        successBtn.setEnabled(true);
                                        successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.green));
                                        GlobalValues.getInstance().getDriverObj().setArriveBtnBlocked(false);
                                    }
                                }
                                // "chatMsg" is optional; only a true value opens the chat screen.
                                if(objUpdate.has("chatMsg")){
                                    if(objUpdate.getBoolean("chatMsg")){
                                        // Messages arrive joined by the "!tYa!" marker. They are
                                        // rejoined with ". " after a "Pasajero: " prefix, so
                                        // "hola!tYa!ya voy" becomes "Pasajero: hola. ya voy".
                                        String[] msgArray = objUpdate.getString("msg").split("!tYa!");
                                        String chatMsg = "Pasajero: ";
                                        for (int i=0; i<msgArray.length; i++) {
                                            if(i > 0){
                                                chatMsg += ". ";
                                            }
                                            chatMsg += msgArray[i];
                                        }

                                        // Each flagged reply starts ChatActivity with the combined
                                        // text in the "msg" extra.
                                        Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, ChatActivity.class);
                                        intent.putExtra("msg",chatMsg);
                                        GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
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
                params.put("action", "updatePosition");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                // The tracker's coordinate fields are read when Volley builds the body and
                // converted with String.valueOf, so they may be newer than at execute time.
                params.put("lat", String.valueOf(GlobalValues.getInstance().getGPSTracker().latitude));
                params.put("lng", String.valueOf(GlobalValues.getInstance().getGPSTracker().longitude));
                params.put("gcmRegId", GlobalValues.getInstance().gcmRegId);
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
