/*
 * Sends a chat message for the current service by POSTing action sendMsg, with the service id as
 * user and the message text. The message is echoed locally only after the server confirms it. The
 * text is read again from the chatMsg field and prefixed with "Yo: ". It is then added as a bold
 * yellow TextView at index 0 of the driver manager's chatMessages layout, after which the field is
 * cleared, loses focus and the keyboard is hidden. A failed reply shows the server msg as a toast
 * and leaves the typed text in place.
 */
package com.welbevan.asynctask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMgr {

    /**
     * msg is what gets sent, but the echoed line is rebuilt from the EditText when the reply
     * arrives, so the two match as long as the field is not edited while the request is in flight.
     */
    public void execute(final String msg){
        NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,"Enviando mensaje", true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalValues.getInstance().url+"taxidriver.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                            if(json.getBoolean("success")){
                                //show the sent message
                                String chatMsg = "";
                                EditText chatEditTxt = (EditText) ((Activity) GlobalValues.getInstance().getDriverMgr().mContext).findViewById(R.id.chatMsg);
                                // For a field holding Hola, the echoed text becomes Yo: Hola.
                                chatMsg += "Yo: "+chatEditTxt.getText().toString();
                                // A new TextView is built for each message, with fixed 18sp bold
                                // yellow styling.
                                TextView msg = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
                                msg.setTextSize(18);
                                msg.setTypeface(null, Typeface.BOLD);
                                msg.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
                                // The view is then inserted at index 0 of chatMessages, so the
                                // newest message appears first and older ones move down.
                                msg.setText(chatMsg);
                                //add msg to chat messages LinearLayout
                                GlobalValues.getInstance().getDriverMgr().chatMessages.addView(msg,0);
                                NotificationMgr.progressAlert(GlobalValues.getInstance().getDriverMgr().mContext,null,false);
                                //clean editText loose focus and close keyboard
                                chatEditTxt.setText("");
                                chatEditTxt.clearFocus();
                                InputMethodManager imm = (InputMethodManager) GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(chatEditTxt.getWindowToken(), 0);
                            }else{
                                // On failure the EditText is left untouched, so the driver can
                                // resend the same text.
                                NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, json.getString("msg"));
                            }
                        } catch (JSONException e) {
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
                params.put("action", "sendMsg");
                // The key user carries the service id, not the driver id.
                params.put("user", GlobalValues.getInstance().getDriverObj().getServiceId());
                params.put("msg",msg);
                return params;
            }

        };

        // Adding request to request queue
        TaxiyaRestClient.getInstance(GlobalValues.getInstance().getDriverMgr().mContext).addToRequestQueue(stringRequest);
    }
}
