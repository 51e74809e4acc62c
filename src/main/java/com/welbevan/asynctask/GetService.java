/*
 * Polls the dispatch server for services waiting in the driver's city and keeps the pending rows
 * in step with the reply. It posts action getService with the driver's id, city and last GPS
 * position to taxidriver.php under the configured base URL, through the shared Volley queue. On
 * DriverHome, each id that DriverMgr reports as new joins GlobalValues.servicesArray, gets a
 * pending row and is announced. Known ids missing from the reply lose their rows, unless the new
 * service dialog is up. A reply that does not parse as a JSON array, or a network error, is only
 * logged.
 */
package com.welbevan.asynctask;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.util.DriverMgr;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the services waiting in the driver's city: each new one becomes a pending row and pops
 * the new service dialog; the rows of services no longer waiting are removed.
 */
public class GetService {
    public void execute(){
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parsing comes first, so a non-JSON reply such as an HTML error page
                            // throws here before any list or row is touched.
                            JSONArray services = new JSONArray(response);
                            DriverMgr driverMgr = GlobalValues.getInstance().getDriverMgr();
                            if (!(driverMgr.mContext instanceof DriverHome)) {
                                return; // the rows live on DriverHome: the first poll back there adds them
                            }
                            // Collects every id in this reply, known or new, so the removal pass
                            // can tell which known ids the server no longer lists.
                            ArrayList<String> waiting = new ArrayList<String>();
                            for (int i = 0; i < services.length(); i++) {
                                JSONObject json = services.getJSONObject(i);
                                String service = json.getString("service");
                                waiting.add(service);
                                // Ids that DriverMgr does not report as new are only recorded in
                                // waiting; their rows stay as they are.
                                if (driverMgr.isServiceNew(service)) {
                                    // The id joins servicesArray, the list the removal pass below
                                    // checks against.
                                    GlobalValues.getInstance().servicesArray.add(service);
                                    driverMgr.addPendingService(json, true);
                                    driverMgr.showNewService(json);
                                }
                            }
                            // while the new service dialog shows, gone rows wait for a later poll:
                            // asked at every poll, a deferred removal would be done more than once
                            if (!NotificationMgr.newServiceDialogShown) {
                                // Iterates over a copy, so the loop is not disturbed if
                                // deletePendingService changes servicesArray. Example:
                                // servicesArray [A, B] with a reply listing only A deletes B's
                                // row.
                                for (String service : new ArrayList<String>(GlobalValues.getInstance().servicesArray)) {
                                    if (!waiting.contains(service)) {
                                        // The id is wrapped in the same {"service": id} shape that
                                        // the reply's items have.
                                        driverMgr.deletePendingService(new JSONObject().put("service", service));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Only a stack trace: services handled before the failing item keep
                            // their rows.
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
                params.put("action", "getService");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                // Only services in this city come back, so a request made elsewhere never becomes
                // a row.
                params.put("city", GlobalValues.getInstance().getDriverObj().getDriverCity());
                params.put("lat", String.valueOf(GlobalValues.getInstance().getGPSTracker().latitude));
                params.put("lng", String.valueOf(GlobalValues.getInstance().getGPSTracker().longitude));
                return params;
            }
        };
        // The context matters only when the shared queue is first created.
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
