package com.welbevan.taxiyaDriver;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbevan.asynctask.ChatMgr;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.SoundManager;

/**
 * This class is used for opening and managing the available chat, all the options and
 * information related to it are shown in this class
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChatActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_chat);
        setupActionBar();
        // Points the shared context at this window so addMsg builds its views with the chat's
        // context.
        GlobalValues.getInstance().getDriverMgr().mContext = getWindow().getContext();
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollChat);
        /**
         * if chatMessages is null it means that the driver had never opened the chat and the layout
         * needs to be created where all the messages are saved
         */
        if(GlobalValues.getInstance().getDriverMgr().chatMessages == null){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            GlobalValues.getInstance().getDriverMgr().chatMessages = new LinearLayout(getWindow().getContext());
            GlobalValues.getInstance().getDriverMgr().chatMessages.setLayoutParams(params);
            GlobalValues.getInstance().getDriverMgr().chatMessages.setOrientation(LinearLayout.VERTICAL);
        }
        // The message layout is kept in DriverMgr and outlives this activity. A view can have only
        // one parent, so onPause must detach it before the next onCreate adds it again, or this
        // call throws.
        scroll.addView(GlobalValues.getInstance().getDriverMgr().chatMessages);
        /**
         * if the msg extra is not null the activity was opened with a message, which is then
         * added to the messages layout automatically without the driver having to do anything
         */
        String chatMsg = getIntent().getStringExtra("msg");
        // Runs after the layout is attached and initialized, because addMsg writes into
        // chatMessages.
        if(chatMsg != null){
            addMsg(chatMsg);
        }
        Spinner spinner = (Spinner) findViewById(R.id.spinnerChat);

        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.chat_msgs, R.layout.chat_multiline_item);
        spinner.setAdapter(adapter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through onPause, which detaches the shared layout and
                // finishes the activity.
                this.onPause();
                break;
            case R.id.action_settings:
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Always finishes, so leaving the chat in any way closes it rather than keeping it in the
     * background.
     */
    public void onPause(){
        super.onPause();
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollChat);
        scroll.removeAllViews(); //in order to readd this layout in the proper way when the activity open again
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 0 is the placeholder entry and is ignored. After a preset is copied into the
        // text box, the spinner is reset to 0 so the same preset can be picked again. The reset
        // calls back here with 0 and does nothing.
        if(pos != 0){
            EditText editTextMsg = (EditText) findViewById(R.id.chatMsg);
            editTextMsg.setText(parent.getItemAtPosition(pos).toString());
            Spinner spinner = (Spinner) findViewById(R.id.spinnerChat);
            spinner.setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * when the driver press on the send chat button this method is called which initiates the
     * asyncTask for sending the massage
     * @param v current view
     */
    public void sendMsg(View v){
        EditText editTextMsg = (EditText) findViewById(R.id.chatMsg);
        String msg = editTextMsg.getText().toString();
        // Empty text sends nothing; any other text, including whitespace only, is sent.
        if (!TextUtils.isEmpty(msg)) {
            new ChatMgr().execute(msg);
        }
    }

    /**
     * this method builds the message to display in the chat layout
     * @param chatMsg message to build as a TextView
     */
    public void addMsg(String chatMsg){
        TextView msg = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
        msg.setTextSize(18);
        msg.setTypeface(null, Typeface.BOLD);
        msg.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext,R.color.light_blue));
        msg.setText(chatMsg);
        // The sound plays for every added message, including the one passed in the "msg" extra.
        SoundManager.playSound(1, 1);
        // Index 0 puts the newest message at the top of the list.
        GlobalValues.getInstance().getDriverMgr().chatMessages.addView(msg, 0);
    }
}
