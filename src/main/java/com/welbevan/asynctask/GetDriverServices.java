/*
 * Fetches the driver's services for a given month and year and shows them as text rows in the
 * current activity's generic container. execute shows a "Consultando..." dialog and queues a POST
 * with action getServices. The listener closes the dialog, parses the reply as a JSON array and
 * adds one styled TextView per service to the LinearLayout with id genericViewId. A count of
 * successful services is placed above the rows, or a single "No hay servicios" label when the
 * array is empty. The driver manager's context must be an Activity showing that layout, because it
 * is cast and searched for the view.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverServices {
    /**
     * month and year are sent exactly as given; no format check is done here.
     */
    public void execute(final String month, final String year){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext, "Consultando...", true);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                GlobalValues.getInstance().url + "taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply is logged under the TESTING tag before parsing.
                        Log.d("TESTING", response);
                        JSONArray servicesJson;
                        try {
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null, false);
                            // The reply must be a top-level JSON array; a JSON object or plain
                            // error text throws JSONException.
                            servicesJson = new JSONArray(response);
                            // Rows are added to whatever the container already holds and nothing
                            // is removed first. Calling execute twice therefore stacks both result
                            // sets.
                            LinearLayout linearLayout = (LinearLayout) ((Activity) GlobalValues.getInstance().getDriverMgr().mContext).findViewById(R.id.genericViewId);

                            // Every row shares this one LayoutParams instance: full width, height
                            // wrapping the text, and a 3 px top margin that spaces the rows apart.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                                    ,LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = 3;
                            if(servicesJson.length() > 0) {
                                // Counts the services treated as successful, for the header.
                                int exitosos = 0;
                                for (int i = 0; i < servicesJson.length(); i++) {
                                    JSONObject objService = servicesJson.getJSONObject(i);
                                    String serviceStatus = "Exitoso";
                                    // Only status 4 or 9 counts as successful; any other value
                                    // labels the row "No exitoso". For statuses 4, 2 and 9 the
                                    // header reads 2.
                                    if(objService.getInt("status") == 4 || objService.getInt("status") == 9){
                                        exitosos++;
                                    }else{
                                        serviceStatus = "No exitoso";
                                    }

                                    // Each row holds three lines separated by newlines: address,
                                    // date and the status label.
                                    String serviceText = "Direccion: "+objService.getString("address")+" \n";
                                    serviceText += "Fecha: "+objService.getString("date")+" \n";
                                    serviceText += "Estado: "+serviceStatus;

                                    TextView dynamicTextView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
                                    dynamicTextView.setTextSize(18);
                                    dynamicTextView.setPadding(3, 3, 3, 0);
                                    dynamicTextView.setTypeface(null, Typeface.BOLD);
                                    dynamicTextView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.black));
                                    dynamicTextView.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.service_background));
                                    dynamicTextView.setLayoutParams(layoutParams);
                                    dynamicTextView.setText(serviceText);
                                    linearLayout.addView(dynamicTextView);
                                }
                                // The header is built after the loop because the count is only
                                // known then. It is added at index 0 so it sits above the rows,
                                // with white text and no background, unlike the
                                // black-on-service_background rows.
                                TextView dynamicTextView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
                                dynamicTextView.setTextSize(18);
                                dynamicTextView.setTypeface(null, Typeface.BOLD);
                                dynamicTextView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.white));
                                dynamicTextView.setText("Servicios exitosos: "+exitosos);
                                linearLayout.addView(dynamicTextView,0);
                            }else{
                                // For an empty array only this label is added; no count header
                                // appears.
                                TextView dynamicTextView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
                                dynamicTextView.setTextSize(18);
                                dynamicTextView.setTypeface(null, Typeface.BOLD);
                                dynamicTextView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.white));
                                dynamicTextView.setText("No hay servicios");
                                linearLayout.addView(dynamicTextView);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply shows the generic error toast. A missing field in
                            // one row also ends here, after the earlier rows have already been
                            // added.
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
                params.put("action", "getServices");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                params.put("month", month);
                params.put("year",year);
                return params;
            }
        };
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(myReq);
    }
}
