/*
 * Fetches the driver's profile with action getDriverInfo and renders it into the activity's
 * genericLayout. On success the layout is cleared and filled with one bold white TextView listing
 * name, phone, email, address, plate, taxi number and model. If the photo field is not the literal
 * "empty", a second Volley ImageRequest is queued for that URL. When its bitmap arrives, an
 * ImageView 90dp tall is inserted at index 0 of the same layout, above the text. Image load errors
 * are ignored, so the profile then shows text only.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverProfile {

    /**
     * Returns after queuing; all layout changes happen later, in the response callback.
     */
    public void execute(final String msg){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Consultando taxista",true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // When success is false, the only effect is that the alert is closed;
                            // the layout keeps its previous content.
                            if(json.getBoolean("success")) {
                                final Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;

                                //load driver photo when there is one
                                if(!"empty".equals(json.getString("photo"))) {
                                    // The photo request is queued before the text is built; with
                                    // Volley's default main-thread delivery, its callback runs
                                    // only after this one has finished, so the removeAllViews
                                    // below does not drop the photo.
                                    loadPicture(json.getString("photo"), activity);
                                }

                                // Each line starts with a space and ends with " \n", so for plate
                                // X the line reads " Placa: X \n"; a blank line separates the
                                // driver fields from the vehicle fields.
                                String driverInfo = " Nombre: "+json.getString("driver_name")+" "+json.getString("driver_lastname")+" \n";
                                driverInfo += " Celular: "+json.getString("phone")+" \n";
                                driverInfo += " Email: "+json.getString("email")+" \n";
                                driverInfo += " Dirección: "+json.getString("address")+" \n";
                                driverInfo += " \n";
                                driverInfo += " Información del vehiculo: \n";
                                driverInfo += " Placa: "+json.getString("plate")+" \n";
                                driverInfo += " Lateral: "+json.getString("taxi_number")+" \n";
                                driverInfo += " Vehiculo: "+json.getString("model")+" \n";
                                TextView infoView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
                                infoView.setTextSize(18);
                                infoView.setTypeface(null, Typeface.BOLD);
                                infoView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
                                infoView.setText(driverInfo);

                                // add infoView to activity
                                LinearLayout genericLayout = (LinearLayout) activity.findViewById(R.id.genericLayout);
                                // Clearing first means a repeated call replaces the earlier
                                // profile instead of stacking views.
                                genericLayout.removeAllViews();
                                genericLayout.addView(infoView);
                            }

                            // Runs for both success values; when a key is missing or parsing
                            // fails, the catch block closes the alert instead.
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                        } catch (Exception e) {
                            // The catch takes any Exception, not only JSONException, so a missing
                            // key, a failed cast or a missing genericLayout all end in the generic
                            // error toast.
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
                params.put("action", "getDriverInfo");
                params.put("driverId", GlobalValues.getInstance().getDriverObj().getDriverId());
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }


    /**
     * Loading driver photo into Activity
     * the photo is displayed on top of the driver info
     *
     * @param URL photo URL
     * @param activity the activity whose layout receives the image
     */
    private void loadPicture(String URL, final Activity activity) {
        // Passing 0 and 0 as the maximum width and height makes Volley decode the bitmap without
        // downscaling; RGB_565 stores two bytes per pixel and has no alpha channel.
        ImageRequest request = new ImageRequest(URL,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        float dp = 90f;
                        Resources r = GlobalValues.getInstance().getDriverMgr().mContext.getResources();
                        // applyDimension multiplies by the screen density, so 90dp at density 2.0
                        // gives 180px, which is rounded to an int for the height.
                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
                        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                Math.round(px));
                        // bottomMargin is set in raw pixels, not dp, to separate the photo from
                        // the text below it.
                        imgParams.bottomMargin = 5;
                        ImageView image = new ImageView(GlobalValues.getInstance().getDriverMgr().mContext);
                        image.setLayoutParams(imgParams);
                        image.setImageBitmap(bitmap);
                        //add photo on top of the driver info
                        ( (LinearLayout) activity.findViewById(R.id.genericLayout)).addView(image,0);
                    }
                }, 0, 0, null,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    // Errors are swallowed here, so a broken photo URL leaves the profile text in
                    // place with no message.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // The image goes through the same shared queue as the profile request.
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(request);
    }
}
