/*
 * Entry screen that shows the login form, or starts DriverHome straight away when GlobalValues
 * already holds a driver object. Each creation installs a new DriverMgr built from this window's
 * context, and GenericActivity replaces its mContext when it opens. LoginDriver reads the two
 * fields and passes them to LoginDriverRest only when both are filled.
 */
package com.welbevan.taxiyaDriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.welbevan.asynctask.LoginDriverRest;
import com.welbevan.util.DriverMgr;
import com.welbevan.util.GlobalValues;

public class MainActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        GlobalValues.getInstance().setDriverMgr(new DriverMgr(this.getWindow().getContext()));

        if (GlobalValues.getInstance().getDriverObj() == null)
        {
            setContentView(R.layout.activity_main);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            EditText cedula = (EditText)findViewById(R.id.cedula);
            // Prefills the id field with the last saved "cedula" value, or leaves it empty when
            // none is stored; the password is never prefilled.
            cedula.setText(sharedPreferences.getString("cedula", ""));
        }
        else
        {
            Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, DriverHome.class);
            intent.setAction(Intent.ACTION_MAIN);
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlobalValues.getInstance().getDriverMgr().mContext.getApplicationContext().startActivity(intent);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void LoginDriver(View view)
	{	
		boolean cancel = false;
		
		EditText editTextCedula = (EditText)findViewById(R.id.cedula);
		String cedula = editTextCedula.getText().toString();
		EditText editTextPass = (EditText)findViewById(R.id.password);
		String pass = editTextPass.getText().toString();
		
		// Either empty field cancels silently: no message is shown and the password text is kept.
		if (TextUtils.isEmpty(cedula)) cancel = true;
		if (TextUtils.isEmpty(pass)) cancel = true;  

		if (!cancel)
		{
			// The password field is cleared before the login request is sent.
			editTextPass.setText("");
			new LoginDriverRest().login(cedula, pass);
		}
	}

}
