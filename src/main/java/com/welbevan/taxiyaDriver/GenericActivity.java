/*
 * Hosts one of five driver screens (profile, services by month, password change, messages or
 * ambulance request), chosen by the launch intent's "action" extra and built in code inside
 * R.id.genericLayout. onCreate first stores this window's context in the shared driver manager and
 * raises its genericActive flag. Every later method creates its views with that stored context and
 * casts it back to an Activity to find genericLayout, so that assignment must come before any show
 * method runs. Button handlers check input locally and hand it to an async task
 * (GetDriverServices, ChangePassword, CallAmbulance), while the profile choice only starts
 * DriverProfile. The activity finishes itself whenever it pauses.
 */
package com.welbevan.taxiyaDriver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbevan.asynctask.CallAmbulance;
import com.welbevan.asynctask.ChangePassword;
import com.welbevan.asynctask.DriverProfile;
import com.welbevan.asynctask.GetDriverServices;
import com.welbevan.util.GlobalValues;
import com.welbevan.util.NotificationMgr;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GenericActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic);
		
		// Show the Up button in the action bar.
		setupActionBar();
		
		// The show methods below build views from this context and cast it to Activity to look up
		// genericLayout, so it must be set before any of them runs; it also replaces whatever
		// context the shared manager held before.
		GlobalValues.getInstance().getDriverMgr().mContext = this.getWindow().getContext();
		GlobalValues.getInstance().getDriverMgr().genericActive = true;

		// The intent must carry an "action" extra, since a null value would throw on
		// equalsIgnoreCase. Matching ignores case, so "Services" also opens the services screen,
		// and an unmatched value leaves the layout as inflated.
		String action = getIntent().getStringExtra("action");

		if (action.equalsIgnoreCase("profile"))
		{
			// No local views are built for the profile; DriverProfile is started with a single
			// empty-string argument.
			new DriverProfile().execute("");
		}
		else
		if (action.equalsIgnoreCase("services"))
		{
			showServicesLayout();
		}
		else
		if (action.equalsIgnoreCase("password"))
		{
			showPasswordLayout();
		}
		else
		if (action.equalsIgnoreCase("messages"))
		{
			// The "msgs" extra is expected to hold JSON array text; showMessagesLayout handles a
			// null or malformed value by catching the failure.
			showMessagesLayout(getIntent().getStringExtra("msgs"));
		}
		else
		if (action.equalsIgnoreCase("ambulance"))
		{
			showAmbulanceLayout();
		}
		
	}

	/**
	 * Set up the action bar.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			// The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning true with nothing added gives an empty options menu; only the home arrow is
		// handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res;

		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// The up arrow just closes this screen rather than navigating to a parent
				// activity.
				finish();
				
				res = true;
				break;
			
			default: // para cualquier opcion que no apareciera:
				res = super.onOptionsItemSelected(item);
				break;
		}
		
		return res;
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Finishing on every pause means this screen never outlives being backgrounded; showing it
        // again needs a fresh launch with its action extra, which rebuilds the layout from
        // scratch.
        finish();
    }
 
	public void showServicesLayout()
	{

		// 40 dp converted to pixels for the current display, e.g. 80 px at density 2.0; Math.round
		// below turns it into an int height.
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, GlobalValues.getInstance().getDriverMgr().mContext.getResources().getDisplayMetrics());

		// One params object is shared by monthBtn, yearBtn and getServicesBtn, so a change here
		// affects all three. Weight 1 splits the horizontal row evenly between the month and year
		// buttons; the margins are raw pixels, not dp.
		LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(pixels));
		btnsParams.weight = 1.0f;
		btnsParams.leftMargin = 5;
		btnsParams.rightMargin = 5;
		btnsParams.topMargin = 10;

		final Button monthBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
		// This id lets the click handler find the button again to anchor its popup.
		monthBtn.setId(R.id.viewId_1);
		monthBtn.setText(R.string.month);
		monthBtn.setTypeface(Typeface.DEFAULT_BOLD);
		monthBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
		monthBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		monthBtn.setHeight(LayoutParams.MATCH_PARENT);
        monthBtn.setWidth(0);
		monthBtn.setLayoutParams(btnsParams);
        // The handlers below capture this cast context to look up their anchor views by id.
        final Activity activity = (Activity) GlobalValues.getInstance().getDriverMgr().mContext;
		monthBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PopupMenu popup = new PopupMenu(GlobalValues.getInstance().getDriverMgr().mContext, activity.findViewById(R.id.viewId_1));
				
				Menu menu = popup.getMenu();

				
				// These titles must match the keys of the map in getServicesBtn's handler exactly,
				// because the chosen title is copied to the button text and looked up there later.
				menu.add("Enero");
				menu.add("Febrero");
				menu.add("Marzo");
				menu.add("Abril");
				menu.add("Mayo");
				menu.add("Junio");
				menu.add("Julio");
				menu.add("Agosto");
				menu.add("Septiembre");
				menu.add("Octubre");
				menu.add("Noviembre");
				menu.add("Diciembre");
				
				popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The button text is the only place the selected month is kept.
                        monthBtn.setText(item.getTitle());

                        return false;
                    }
                });
			}
		});

		final Button yearBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
        yearBtn.setId(R.id.viewId_2);
		yearBtn.setText(R.string.year);
		yearBtn.setTypeface(Typeface.DEFAULT_BOLD);
		yearBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
		yearBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		yearBtn.setHeight(LayoutParams.MATCH_PARENT);
		yearBtn.setWidth(0);
		yearBtn.setLayoutParams(btnsParams);
		yearBtn.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View view) 
			{
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				PopupMenu popupYear = new PopupMenu(GlobalValues.getInstance().getDriverMgr().mContext, activity.findViewById(R.id.viewId_2));
				
				Menu menu = popupYear.getMenu();
				
				// Offers every year from 2013 up to the current one inclusive, e.g. 2013 through
				// 2016 when the clock reads 2016, so the list grows by one entry each new year.
				for (int i = 2013; i <= year; i++)
				{
					menu.add(""+i);
				}
				
				popupYear.show();

                popupYear.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item) {
                        // As with months, the chosen year lives only in the button text, which is
                        // read back when the query button is pressed.
                        yearBtn.setText(item.getTitle());

                        return false;
                    }
                });
			}
		});
		
		final LinearLayout btnLayout = new LinearLayout(GlobalValues.getInstance().getDriverMgr().mContext);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		btnLayout.setPadding(0, 10, 0, 0);
		// Row holding the month and year buttons side by side, split evenly by their weights.
		btnLayout.addView(monthBtn);
		btnLayout.addView(yearBtn);
		
		final LinearLayout servicesInfo = new LinearLayout(GlobalValues.getInstance().getDriverMgr().mContext);
		// servicesInfo starts empty and carries the shared genericViewId on this screen; it is
		// emptied before each GetDriverServices run.
		servicesInfo.setId(R.id.genericViewId);
		servicesInfo.setOrientation(LinearLayout.VERTICAL);
		servicesInfo.setPadding(0, 10, 0, 0);

		Button getServicesBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
		getServicesBtn.setText("Consultar");
		getServicesBtn.setTypeface(Typeface.DEFAULT_BOLD);
		getServicesBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
		getServicesBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		getServicesBtn.setLayoutParams(btnsParams);
		getServicesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Maps the title shown on the month button to a two-digit month, e.g. "Marzo"
				// becomes "03"; any other text maps to null.
				Map<String,String> months = new HashMap<>();
				
				months.put("Enero", "01");
				months.put("Febrero", "02");
				months.put("Marzo", "03");
				months.put("Abril", "04");
				months.put("Mayo", "05");
				months.put("Junio", "06");
				months.put("Julio", "07");
				months.put("Agosto", "08");
				months.put("Septiembre", "09");
				months.put("Octubre", "10");
				months.put("Noviembre", "11");
				months.put("Diciembre", "12");
				
				// If no month was picked, the button still shows its R.string.month label and
				// month is null. Likewise, year carries the R.string.year label text until a year
				// is chosen. Nothing is sent until both are chosen.
				String month = months.get(""+monthBtn.getText());
				String year = ""+yearBtn.getText();
				if (month == null || year.equals(getString(R.string.year))) {
					NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Seleccione MES y AÑO");
					return;
				}

				// Cleared only after both choices pass the check, so a rejected click keeps the
				// previous contents.
				servicesInfo.removeAllViews();
				// Arguments are the two-digit month then the year text, e.g. ("03", "2015").
				new GetDriverServices().execute(month, year);
			}
		});

		TextView infoView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
		infoView.setTextSize(18);
		infoView.setTypeface(null, Typeface.BOLD);
		infoView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
		infoView.setText("Seleccione MES y AÑO");
		
		LinearLayout genericLayout = (LinearLayout)activity.findViewById(R.id.genericLayout);
		// This screen clears genericLayout first, then adds prompt, month/year row, query button
		// and servicesInfo in that order.
		genericLayout.removeAllViews();
		genericLayout.addView(infoView);
		genericLayout.addView(btnLayout);
		genericLayout.addView(getServicesBtn);
		genericLayout.addView(servicesInfo);

	}

	private void showPasswordLayout()
	{
		final Activity activity = (Activity)GlobalValues.getInstance().getDriverMgr().mContext;
		
		// Unlike the services screen, this appends to genericLayout without clearing it first.
		LinearLayout genericLayout = (LinearLayout)activity.findViewById(R.id.genericLayout);

		// Shared by all three EditTexts: full width, height wrapping the text and 10 px above
		// each.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = 10;

		TextView infoView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
		infoView.setTextSize(17);
		infoView.setTypeface(null, Typeface.BOLD);
		infoView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
		infoView.setText("Por favor digite su contraseña actual");

		final EditText actualPass = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
		actualPass.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
        actualPass.setPadding(5, 5, 5, 5);
		actualPass.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
		actualPass.setLayoutParams(params);
		// Masks typed characters; the same transformation is set on all three fields.
		actualPass.setTransformationMethod(PasswordTransformationMethod.getInstance());

		TextView newPassInfo = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
		newPassInfo.setTextSize(17);
		newPassInfo.setTypeface(null, Typeface.BOLD);
		newPassInfo.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
		newPassInfo.setText("Por favor digite su nueva contraseña");

		final EditText newPass = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
		newPass.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
        newPass.setPadding(5, 5, 5, 5);
		newPass.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
		newPass.setLayoutParams(params);
		newPass.setTransformationMethod(PasswordTransformationMethod.getInstance());

		final EditText confirmPass = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
		// On this screen the shared genericViewId goes to the confirmation field.
		confirmPass.setId(R.id.genericViewId);
		confirmPass.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
        confirmPass.setPadding(5, 5, 5, 5);
		confirmPass.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
		confirmPass.setHint("Confirmar contraseña");
		confirmPass.setLayoutParams(params);
		confirmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, GlobalValues.getInstance().getDriverMgr().mContext.getResources().getDisplayMetrics());

		LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(pixels));
		btnsParams.weight = 1.0f;
		btnsParams.topMargin = 10;

		Button passBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
		passBtn.setText(R.string.change);
		passBtn.setTypeface(Typeface.DEFAULT_BOLD);
		passBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
		passBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		passBtn.setLayoutParams(btnsParams);
		passBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				String actualPassword = actualPass.getText().toString();
				String newPassword = newPass.getText().toString();
				String confirmPassword = confirmPass.getText().toString();
				
				// All three fields must be non-empty; only then is the new password compared with
				// its confirmation, which must match exactly, case included.
				if (TextUtils.isEmpty(actualPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword))
				{
					NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "Todos los campos son obligatorios");
				}
				else
				{
					if (newPassword.equals(confirmPassword))
					{
						// Sends the current and new passwords; the confirmation is not passed on.
						new ChangePassword().execute(actualPassword, newPassword);
					}
					else
					{
						NotificationMgr.genericToast(GlobalValues.getInstance().getDriverMgr().mContext, "No coincide la nueva contraseña");
					}
				}
			}
		});

		genericLayout.addView(infoView);
		genericLayout.addView(actualPass);
		genericLayout.addView(newPassInfo);
		genericLayout.addView(newPass);
		genericLayout.addView(confirmPass);
		genericLayout.addView(passBtn);
	}

	@SuppressWarnings("deprecation")
	public void showMessagesLayout(String msgs)
	{
		try 
		{
			// msgs must parse as a JSON array of objects, each holding a string under "msg"; a
			// null or malformed value, or a missing key, lands in the catch below.
			JSONArray json = new JSONArray(msgs);
			
			// An empty array adds no views but still falls through to update the read counter.
			if (json.length() > 0)
			{
				final Activity activity = (Activity)GlobalValues.getInstance().getDriverMgr().mContext;
				
				LinearLayout genericLayout = (LinearLayout)activity.findViewById(R.id.genericLayout);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = 5;
	
				// Walks the array from last to first, so the final element appears at the top,
				// e.g. [a, b, c] shows c, b, a.
				for (int i = json.length()-1; i >= 0; i--)
				{
					JSONObject msg = json.getJSONObject(i);
	
					TextView infoView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
					infoView.setTextSize(19);
                    infoView.setPadding(5, 5, 5, 5);
					infoView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
					infoView.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
					// All message views share one params object with a 5 px top margin.
					infoView.setLayoutParams(params);
					infoView.setText(msg.getString("msg"));
	
					genericLayout.addView(infoView);
				}
			}
			
			// Copies the stored "msgsCount" (1 when absent) into "msgsReaded". This runs only if
			// every message rendered; an exception partway leaves the views already added and
			// skips the update.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int msgsCount = sharedPreferences.getInt("msgsCount", 1);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("msgsReaded", msgsCount);
			// commit writes synchronously on this thread, unlike apply.
			editor.commit();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void showAmbulanceLayout()
	{
		final Activity activity = (Activity)GlobalValues.getInstance().getDriverMgr().mContext;
		
		LinearLayout genericLayout = (LinearLayout)activity.findViewById(R.id.genericLayout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = 10;

		TextView infoView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
		infoView.setTextSize(18);
		infoView.setTypeface(null, Typeface.BOLD);
		infoView.setPadding(0, 15, 0, 10);
		infoView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
		infoView.setText("Digite la dirección");
		
		final EditText address = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
		// On this screen the shared genericViewId goes to the address field.
		address.setId(R.id.genericViewId);
		address.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
        address.setPadding(5, 5, 5, 5);
		address.setTextSize(17);
		address.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
		address.setLayoutParams(params);
		
		TextView moreInfo = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
		moreInfo.setTextSize(18);
		moreInfo.setTypeface(null, Typeface.BOLD);
		moreInfo.setPadding(0, 30, 0, 10);
		moreInfo.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
		moreInfo.setText("Indicaciones adicionales(opcional)");
		
		final EditText addressExtra = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
		addressExtra.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
        addressExtra.setPadding(5, 5, 5, 5);
		addressExtra.setTextSize(17);
		addressExtra.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
		addressExtra.setLayoutParams(params);

		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, GlobalValues.getInstance().getDriverMgr().mContext.getResources().getDisplayMetrics());

		LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(pixels));
		btnsParams.weight = 1.0f;
		// Same 40 dp button height as the other screens, but with a larger 30 px top margin.
		btnsParams.topMargin = 30;

		Button callBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
		callBtn.setText(R.string.call_ambulance);
		callBtn.setTypeface(Typeface.DEFAULT_BOLD);
		callBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));
		callBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		callBtn.setLayoutParams(btnsParams);
		callBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				String addressText = address.getText().toString();
				String extraInfo = addressExtra.getText().toString();
				
				// Only the address is required; extraInfo may be empty and is passed on unchanged.
				if (!TextUtils.isEmpty(addressText))
				{
					new CallAmbulance().execute(addressText, extraInfo);
				}
				else
				{
					// Unlike the other screens, this toast is built directly with the application
					// context and pinned to the top centre rather than going through
					// NotificationMgr.
					Toast taxiToast = Toast.makeText(GenericActivity.this.getApplicationContext(), "Al menos la dirección es obligatoria", Toast.LENGTH_LONG);
					taxiToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					taxiToast.show();
				}
			}
		});

		// Views are appended without clearing genericLayout, in the order prompt, address, extra
		// prompt, extra field, call button.
		genericLayout.addView(infoView);
		genericLayout.addView(address);
		genericLayout.addView(moreInfo);
		genericLayout.addView(addressExtra);
		genericLayout.addView(callBtn);
	}
}
