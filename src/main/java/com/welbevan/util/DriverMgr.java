/*
 * Drives a driver's screen through its service states (unavailable, available and polling for
 * requests, holding a list of pending requests, and assigned to one service) by starting
 * background tasks and rebuilding the service area views. Every state change first cancels
 * whichever periodic jobs are running. It then schedules the jobs the new state needs on one
 * shared single-thread scheduler and moves view changes onto the UI thread. Service data is shared
 * through the global driver object, which holds the current service id and JSON, and through the
 * global list and counter of pending services.
 */
package com.welbevan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welbevan.asynctask.ArriveToService;
import com.welbevan.asynctask.DriverAvailable;
import com.welbevan.asynctask.FinalServiceState;
import com.welbevan.asynctask.GetService;
import com.welbevan.asynctask.IsServiceAssigned;
import com.welbevan.asynctask.TakeService;
import com.welbevan.asynctask.UpdatePosition;
import com.welbevan.taxiyaDriver.ChatActivity;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.R;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the periodic-task handles and small state flags for one driver session; UI methods reach
 * views through the globally registered manager's context.
 */
@SuppressLint("ResourceAsColor")
public class DriverMgr {
	
	/**
	 * Cast to Activity whenever views are looked up or the UI thread is needed, so the UI methods
	 * work only when this is an Activity.
	 */
	public Context mContext;
	public ProgressDialog dialog  = null;
	
	/**
	 * Handle for the 5-second position update that runs while a service is assigned; null when not
	 * scheduled.
	 */
	public ScheduledFuture<?> updInterval = null;
	/**
	 * Handle for the 27-second assignment check that runs alongside the position update; null when
	 * not scheduled.
	 */
	public ScheduledFuture<?> assignedInterval = null;
	/**
	 * Handle for the 15-second poll for new services that runs while the driver is available with
	 * no service assigned.
	 */
	public ScheduledFuture<?> getServiceInterval = null;
	
	/**
	 * Passenger coordinates, copied from the service JSON when a service is shown as assigned.
	 */
	public double userLat;
	public double userLng;
	/**
	 * Reset to zero by unavailableOptions and noServiceOptions together with takeBtnClick and
	 * soundTimes.
	 */
	public int takeServiceTry = 0;
	public Boolean takeBtnClick = false;
	public int soundTimes = 0;
	public Boolean clearService = false;
	public Boolean canceledService = false;
	public Boolean goHome = false;
	
	public Boolean genericActive = false;
	
	/**
	 * One worker thread, so the polling, position and assignment jobs and the delayed runnables
	 * never overlap; a slow job delays the others.
	 */
	public final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
	
	public LinearLayout chatMessages = null;
	public String serviceInfo = null;
	public Menu menu = null;
	public Chronometer chronometer = null;
	
	public DriverMgr(Context context){
		mContext = context;
	}
	
	public void driverAvailable(){
		new DriverAvailable().available();
	}
	
	public void driverUnavailable(){
		new DriverAvailable().unavailable();
	}
	
	/**
	 * Periodic job started by availableOptions; each run launches a fresh task, because an
	 * AsyncTask instance can execute only once.
	 */
	public Runnable getService  = new Runnable(){
		 public void run() {
			 new GetService().execute();
		 }
	};
	
	/**
	 * Stores the chosen service's id and full JSON on the driver object before starting the take
	 * task, which receives no arguments from here; a JSON without "service" throws before the task
	 * starts, and the exception is dropped.
	 */
	public void takeService(JSONObject json){
		try {
			GlobalValues.getInstance().getDriverObj().setServiceId(json.getString("service"));
			GlobalValues.getInstance().getDriverObj().setJsonService(json);
			new TakeService().execute();
		} catch (Exception e) {
			
		}
	}
	
	public void arriveService(){
		new ArriveToService().execute();
	}
	
	/**
	 * Scheduled every 5 seconds by takeServiceUI; each run creates a new task instance.
	 */
	Runnable updatePosition  = new Runnable() {
		 public void run() {
			 new UpdatePosition().execute();
	    }
	};
	
	/**
	 * Scheduled every 27 seconds by takeServiceUI alongside the position update.
	 */
	Runnable isServiceAssigned  = new Runnable() {
		 public void run() {
			 new IsServiceAssigned().execute();
	    }
	};
	
	/**
	 * Passes the dialog text and action string straight through to the final-state task.
	 */
	public void finalServiceState(String dialogText, String action){
		new FinalServiceState().execute(dialogText, action);
	}
	
	/**
	 * Ends a pickup; for non-business services the driver must type the service's code, and for
	 * business services the flow runs directly, but only when btnAction is true (otherwise nothing
	 * happens).
	 */
	public void askForCode(Boolean btnAction){
		try {
			// Reads the stored service JSON, so it must be set and contain "business"; if not, the
			// exception is printed and no dialog appears.
			if(!GlobalValues.getInstance().getDriverObj().getJsonService().getBoolean("business")){
			
				final EditText input = new EditText(GlobalValues.getInstance().getDriverMgr().mContext);
				// Numeric keyboard with sign and decimal flags; the typed text is still compared
				// as a string.
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	
				new AlertDialog.Builder(GlobalValues.getInstance().getDriverMgr().mContext)
				    .setTitle("Finalizar")
				    .setMessage("Ingrese el código")
				    .setView(input)
				    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            // Trimmed so stray spaces do not cause a mismatch, e.g. " 1234 "
				            // matches a checkCode of "1234".
				            String value = input.getText().toString().trim();
				            try {
								// The keyboard is hidden in both buttons, because it can stay open
								// after the dialog closes.
								InputMethodManager imm = (InputMethodManager)GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(
										      Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
								// Only an exact text match to "checkCode" (ignoring case) finishes
								// the service; anything else shows an alert and keeps the service
								// open.
								if(value.equalsIgnoreCase(GlobalValues.getInstance().getDriverObj().getJsonService().getString("checkCode")))
						            new FinalServiceState().execute("Finalizando servicio", "driverPickUp");
								else
									NotificationMgr.genericAlert(mContext, "Incorrecto", "Código incorrecto", "Aceptar");
							} catch (JSONException e) {
								e.printStackTrace();
							}
				        }
				    }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
	            			InputMethodManager imm = (InputMethodManager)GlobalValues.getInstance().getDriverMgr().mContext.getSystemService(
								      Context.INPUT_METHOD_SERVICE);
		            		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);			        		
		            	}
		            }).show();
			}else{
				if(btnAction){
					//business services need no code, so if the btn was pressed execute normal flow
					new FinalServiceState().execute("Finalizando servicio", "driverPickUp");
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches to the available state; with a JSON marked "pending" it shows that service as
	 * assigned, otherwise it starts polling for new services.
	 */
	public void availableOptions(JSONObject json) {
		Boolean pendingService = false;
		try{
			// Stops the assigned-service jobs first, so an earlier service does not keep sending
			// updates once the driver is available again.
			if(updInterval != null){
				updInterval.cancel(true);
				updInterval = null;
			}
			if(assignedInterval != null){
				assignedInterval.cancel(true);
				assignedInterval = null;
			}
			GlobalValues.getInstance().getDriverObj().setAvailable(true);
			final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
		   	final TextView status = (TextView) activity.findViewById(R.id.status_text);
		   	final Intent i = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, AvailableNotification.class);
			// Starts the available notification service; unavailableOptions stops it with a
			// matching intent.
			GlobalValues.getInstance().getDriverMgr().mContext.startService(i);
			// An empty JSON, as passed by noServiceOptions, has no "pending" key and takes the
			// polling branch.
			if(json.has("pending") && json.getBoolean("pending")){//if showing a pending service go directly to the service
				pendingService = true;
				
				GlobalValues.getInstance().getDriverObj().setServiceId(json.getString("service"));
				TextView serviceText = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
				serviceText.setTextSize(23);
				serviceText.setMaxLines(10); 
				serviceText.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));					
				serviceText.setText(json.getString("address") + "\n Pasajero: " + json.getString("username"));
				// Kept in the field so the address and passenger text can be read later without
				// the views.
				serviceInfo = json.getString("address") + "\n Pasajero: " + json.getString("username");
				GlobalValues.getInstance().getDriverObj().setJsonService(json);
				
			   	final LinearLayout serviceLayout = (LinearLayout) activity.findViewById(R.id.serviceLayout);
		    	serviceLayout.addView(serviceText);
		    	
		    	final ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollService);
		    	scroll.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
				
				// takeServiceUI cancels the polling and starts the position and assignment jobs,
				// and it clears and rebuilds serviceLayout, replacing the text view added just
				// above.
				takeServiceUI(json);
				
				ScreenMgr.holdScreenOn(true);
			}	
			// Any exception above is swallowed by the outer catch, so a failure in the pending
			// branch also skips starting the poll.
			if(!pendingService){
				status.setText(R.string.available_driver);
				status.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
				// The old poll is cancelled before its handle is replaced, so two polls never run
				// at once; the first poll runs after 15 seconds, not immediately.
				if(getServiceInterval != null){
					getServiceInterval.cancel(true);
				}
				getServiceInterval = scheduler.scheduleAtFixedRate
						(getService, 15, 15, TimeUnit.SECONDS);
			}					
		}catch(Exception e){
			
		}
	}
		
	/**
	 * Turns the driver unavailable: the three periodic jobs are cancelled at once on the calling
	 * thread, while all state resets and view changes are queued to the UI thread.
	 */
	public void unavailableOptions() {
		// Cancel the driver pending services verification
		if(getServiceInterval != null){
			getServiceInterval.cancel(true);
			getServiceInterval = null;
		}
		// Cancel the location update if there is one running
		if(updInterval != null){
			updInterval.cancel(true);
			updInterval = null;
		}
		if(assignedInterval != null){
			assignedInterval.cancel(true);
			assignedInterval = null;
		}
		final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
		// Shared counters and the pending list are cleared inside the UI runnable, so they change
		// in step with the views that show them.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	takeBtnClick = false;
		    	soundTimes = 0;
		    	takeServiceTry = 0;
		    	serviceInfo = null;
		    	GlobalValues.getInstance().servicesArray.clear();
		    	GlobalValues.getInstance().getDriverObj().setAvailable(false);
		    	GlobalValues.getInstance().getDriverObj().setServiceId(null);
		    	GlobalValues.getInstance().getDriverObj().setJsonService(null);		    
				GlobalValues.getInstance().serviceCount = 0;			
		    	final TextView serviceCount = (TextView) activity.findViewById(R.id.servicesCount);
		    	serviceCount.setText(""+GlobalValues.getInstance().serviceCount);
		    	// Overwrites the tracker's coordinates with fixed values when the driver goes
		    	// unavailable.
		    	GlobalValues.getInstance().getGPSTracker().latitude = -80.14116;
		    	GlobalValues.getInstance().getGPSTracker().longitude = 16.39989;
		    	
		    	Intent i = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, AvailableNotification.class);
				GlobalValues.getInstance().getDriverMgr().mContext.stopService(i);
		    	final TextView status = (TextView) activity.findViewById(R.id.status_text);
		    	status.setText(R.string.unavailable_driver);
				status.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.red));		    	
				
				final Button successBtn = (Button) activity.findViewById(R.id.success_btn);
		    	final Button failBtn = (Button) activity.findViewById(R.id.fail_btn);
		    	successBtn.setText(R.string.available_driver);
		    	successBtn.setEnabled(true);
		    	successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
		    	
		    	failBtn.setText(R.string.unavailable_driver);
		    	
		    	final ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollService);
		    	scroll.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		    	
		    	final LinearLayout serviceLayout = (LinearLayout) activity.findViewById(R.id.serviceLayout);
		    	// Removes both the pending-service rows and any assigned-service view.
		    	serviceLayout.removeAllViews();
		    	
		    	if(chatMessages != null){
		    		chatMessages.removeAllViews();
		    	}
		    	
		    	ScreenMgr.holdScreenOn(false);
		    }
		});
	}

	/**
	 * Returns to the available state after a service ends or is cancelled, clearing the service
	 * data and views and then restarting polling through availableOptions.
	 */
	public void noServiceOptions(final Boolean sound) {
		final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	takeBtnClick = false;
		    	soundTimes = 0;
		    	takeServiceTry = 0;
		    	serviceInfo = null;
		    	GlobalValues.getInstance().servicesArray.clear();
		    	GlobalValues.getInstance().getDriverObj().setServiceId(null);
		    	GlobalValues.getInstance().getDriverObj().setJsonService(null);
				GlobalValues.getInstance().serviceCount = 0;			
		    	final TextView serviceCount = (TextView) activity.findViewById(R.id.servicesCount);
		    	serviceCount.setText(""+GlobalValues.getInstance().serviceCount);		
		        
		    	final Button successBtn = (Button) activity.findViewById(R.id.success_btn);
		    	final Button failBtn = (Button) activity.findViewById(R.id.fail_btn);
		    	successBtn.setText(R.string.available_driver);
		    	successBtn.setEnabled(true);
		    	successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
		    	
		    	failBtn.setText(R.string.unavailable_driver);			    	
		    	
		    	final TextView status = (TextView) activity.findViewById(R.id.status_text);
		    	status.setText(R.string.available_driver);
				status.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
		    	
		    	final ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollService);
		    	scroll.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
		    	
		    	final LinearLayout serviceLayout = (LinearLayout) activity.findViewById(R.id.serviceLayout);
		    	serviceLayout.removeAllViews();
		    	
		    	if(chatMessages != null){
		    		chatMessages.removeAllViews();
		    	}		    	
		    	
		    	ScreenMgr.holdScreenOn(false);
		    	
		    	// Plays the sound only when the caller asks; serviceCanceled passes true.
		    	if(sound){
		    		SoundManager.playSound(1, 1);
		    	}
		    	
		    	// Called with an empty JSON so the non-pending branch runs: the status turns green
		    	// and the 15-second poll is scheduled again.
		    	availableOptions(new JSONObject());
		    }
		});
		// Checked on the calling thread right away, without waiting for the runnable above; when
		// the home screen is not showing, the two flags are set and the home activity is opened.
		if(!GlobalValues.getInstance().driverHomeVisible){			
			GlobalValues.getInstance().getDriverMgr().clearService = true;
			GlobalValues.getInstance().getDriverMgr().canceledService = true;
			Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, DriverHome.class);
			GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
		}
	}
	
	/**
	 * Shows the new-service notification with a shortened address; a JSON without a parseable
	 * address is printed and skipped.
	 */
	public void showNewService(final JSONObject json){
		try {
			Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
			activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
			    		String incompleteAddress = getIncompleteAddress(json.getString("address"));
				    	NotificationMgr.notiNewService(incompleteAddress, json);
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Moves into the assigned state: it stops polling, shows the assigned service with a chat
	 * button, blocks the arrive button, and starts the position and assignment jobs.
	 */
	public void takeServiceUI(final JSONObject json) {
		try {
			// Verify if there is a running getServices process and cancel it
			if(getServiceInterval != null){
				getServiceInterval.cancel(true);
				getServiceInterval = null;
			}
			// Cancel the location update if there is one running
			if(updInterval != null){
				updInterval.cancel(true);
				updInterval = null;
			}
			if(assignedInterval != null){
				assignedInterval.cancel(true);
				assignedInterval = null;
			}
			final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
			// These are read before the UI work, so a JSON without "userLat" or "userLng" throws
			// into the silent outer catch and nothing on screen changes.
			userLat = json.getDouble("userLat");
			userLng = json.getDouble("userLng");
			//set layout for service information
			activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
						final TextView status = (TextView) activity.findViewById(R.id.status_text);
				    	status.setText(R.string.asigned_driver);
				    	status.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.yellow));			    						    	
				    							    	
				    	// 40 dp converted to pixels for the current screen density, so the chat
				    	// button keeps its physical height across devices.
				    	float btnHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, 
				    			GlobalValues.getInstance().getDriverMgr().mContext.getResources().getDisplayMetrics());
				    	android.widget.LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(
				    			LayoutParams.MATCH_PARENT, Math.round(btnHeight));
				    	btnsParams.weight = 1;
				    	btnsParams.leftMargin = 5;
				    	btnsParams.rightMargin = 5;
				    	
				    	final Button chatBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
				    	chatBtn.setText(R.string.chat);
				    	chatBtn.setTypeface(Typeface.DEFAULT_BOLD);
				    	chatBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.blue));
				    	chatBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
				    	chatBtn.setHeight(LayoutParams.MATCH_PARENT);
				    	chatBtn.setWidth(0);
				    	chatBtn.setLayoutParams(btnsParams);
				    	chatBtn.setOnClickListener(new OnClickListener() {
						    public void onClick(View view) {
						    	Intent intent = new Intent(GlobalValues.getInstance().getDriverMgr().mContext, ChatActivity.class);
								GlobalValues.getInstance().getDriverMgr().mContext.startActivity(intent);
						    }
						});
				    	LinearLayout btnLayout = new LinearLayout(GlobalValues.getInstance().getDriverMgr().mContext);
				    	btnLayout.setOrientation(LinearLayout.HORIZONTAL);
				    	btnLayout.setPadding(0, 10, 0, 0);
				    	btnLayout.addView(chatBtn);
				    	
				    	// Address and username come from the stored driver JSON, while tip and
				    	// business flags come from the json argument; the caller must store the
				    	// JSON on the driver object first.
				    	final JSONObject serviceInfo = GlobalValues.getInstance().getDriverObj().getJsonService();
				    	// The username field may contain extra text after a "<br>"; only the part
				    	// before the first "<br>" is shown, e.g. "Ana<br>55" shows "Ana".
				    	final String[] userAndCode  = serviceInfo.getString("username").split("<br>");
				    	String username = "\n Pasajero: " + userAndCode[0];
				    	try {
				    		// A missing or non-integer tip is ignored; only a tip above zero is
				    		// added to the text.
				    		if(json.getInt("serviceTip") > 0){
				    			username += "\n Propina: " + json.getString("serviceTip");	
				    		}
				    	} catch (Exception e) {
				    		
						}
				    	final TextView serviceText = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
				    	serviceText.setTextSize(25);
				    	serviceText.setMaxLines(10);
				    	serviceText.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));					
				    	serviceText.setText(serviceInfo.getString("address") + username);
				    	// Sets the manager's field to the displayed text; the local serviceInfo
				    	// above hides the field inside this method.
				    	GlobalValues.getInstance().getDriverMgr().serviceInfo = serviceInfo.getString("address") + username;
				    	
				    	final LinearLayout serviceLayout = (LinearLayout) activity.findViewById(R.id.serviceLayout);
				    	// Cleared first so that only this service's text and buttons remain in the
				    	// layout.
				    	serviceLayout.removeAllViews();
				    	serviceLayout.addView(serviceText);
				    	serviceLayout.addView(btnLayout);
				    	
				    	final ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollService);
				    	scroll.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
				    	
				    	final Button successBtn = (Button) activity.findViewById(R.id.success_btn);
				    	final Button failBtn = (Button) activity.findViewById(R.id.fail_btn);
				    	successBtn.setText(R.string.arrive_service);
				    	// Starts disabled and greyed out so the driver cannot mark arrival
				    	// straight after taking the service.
				    	successBtn.setEnabled(false);
				    	successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.service_background));
				    	
				    	failBtn.setText(R.string.cancel_service);
				    	
				    	if(!json.getBoolean("business")){
				    		// Create a timer to enable the Arrive button
					    	scheduler.schedule(new Runnable(){
					    	    public void run(){
					    	    	activity.runOnUiThread(new Runnable() {
								        public void run() {
									    	successBtn.setEnabled(true);
									    	successBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.green));
								        }
					    	    	});
					    	    }
					    	}, 10, TimeUnit.SECONDS);
				    	}else{
				    		// Business services never get the timed enable; the driver object is
				    		// marked as having the arrive button blocked.
				    		GlobalValues.getInstance().getDriverObj().setArriveBtnBlocked(true);
				    	}

				    	// Position updates run every 5 seconds and the assignment check every 27
				    	// seconds, each first firing after one full period.
				    	updInterval = scheduler.scheduleAtFixedRate
					      (updatePosition, 5, 5, TimeUnit.SECONDS);
				    	assignedInterval = scheduler.scheduleAtFixedRate
					      (isServiceAssigned, 27, 27, TimeUnit.SECONDS);
				    	ScreenMgr.holdScreenOn(true);
			    	} catch (Exception e) {
			    		e.printStackTrace();
					}
			    }
			});			
		} catch (Exception e) {
			
		}
	}

	/**
	 * Shows the cancellation alert, then resets to the available state with a sound.
	 */
	public void serviceCanceled() {
		NotificationMgr.genericAlert(GlobalValues.getInstance().getDriverMgr().mContext, 
				"Información", "Lo sentimos, el servicio fue cancelado por el usuario.",
				"Aceptar");
		noServiceOptions(true);
	}
	
	/**
	 * Adds one requested service to the top of the pending list as a table holding its shortened
	 * address and a take button, and bumps the pending counter.
	 */
	public void addPendingService(final JSONObject json, final Boolean sound){
		final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
		    		// The counter is raised before the JSON is read, so a JSON that fails below
		    		// still counts one service with no row.
		    		GlobalValues.getInstance().serviceCount++;
			    	final TextView serviceCount = (TextView) activity.findViewById(R.id.servicesCount);
			    	serviceCount.setText(""+GlobalValues.getInstance().serviceCount);
			    	
			    	final TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			    	// Text and button share the row at 0.75 to 0.25 by weight, with zero widths so
			    	// the weights decide the widths.
			    	textParams.weight = 0.75f;
			    	final TableRow.LayoutParams btnParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			    	btnParams.weight = 0.25f;	
			    	btnParams.bottomMargin = 2;
			    	btnParams.rightMargin = 2;
			    	btnParams.topMargin = 2;
					
					TextView serviceView = new TextView(GlobalValues.getInstance().getDriverMgr().mContext);
			    	serviceView.setTextSize(22);
			    	serviceView.setPadding(5, 0, 0, 0);
			    	serviceView.setTypeface(null, Typeface.BOLD);
			    	serviceView.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.black));
			    	String addressAndTip = getIncompleteAddress(json.getString("address"));
			    	try {
			    		if(json.getInt("serviceTip") > 0){
			    			addressAndTip += "\n Propina: " + json.getString("serviceTip");	
			    		}
			    	} catch (Exception e) {
			    		
					}
			    	serviceView.setText(addressAndTip);
			    	serviceView.setWidth(0);
			    	serviceView.setLayoutParams(textParams);
			    	
			    	Button takeBtn = new Button(GlobalValues.getInstance().getDriverMgr().mContext);
			    	takeBtn.setText(R.string.take_service);
			    	takeBtn.setTypeface(Typeface.DEFAULT_BOLD);
			    	takeBtn.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.blue));
			    	takeBtn.setTextColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext, R.color.white));
			    	takeBtn.setWidth(0);
			    	takeBtn.setLayoutParams(btnParams);
			    	takeBtn.setOnClickListener(new OnClickListener() {
					    public void onClick(View view) {
					    	// The take button hands its own service's JSON to takeService, so each
					    	// row takes the service it shows.
					    	takeService(json);							    	
					    }
					});
			    	final TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			    	params.topMargin = 3;
					final TableLayout table = new TableLayout(GlobalValues.getInstance().getDriverMgr().mContext);
					table.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					// The service number becomes the view id so deletePendingService can find this
					// row later; "service" must parse as an int or the row is not added.
					table.setId(Integer.parseInt(json.getString("service")));//set id as the service number
					try {
						// Rows with a tip above zero get a light green background; a missing tip
						// counts as no tip.
						if(json.getInt("serviceTip") > 0){
							table.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext
									, R.color.light_green));
						}else{
							table.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext
									, R.color.service_background));	
						}
					} catch (Exception e) {
						table.setBackgroundColor(ContextCompat.getColor(GlobalValues.getInstance().getDriverMgr().mContext
								, R.color.service_background));
					}
					
					table.setLayoutParams(params);
					TableRow serviceRow = new TableRow(GlobalValues.getInstance().getDriverMgr().mContext);
					serviceRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					serviceRow.addView(serviceView);
					serviceRow.addView(takeBtn);
					table.addView(serviceRow);
					
					final LinearLayout serviceLayout = (LinearLayout) activity.findViewById(R.id.serviceLayout);
					// Inserted at index 0 so the newest request appears first.
					serviceLayout.addView(table, 0);						
					if(sound){
						try {
							// A tip above zero plays a different sound from plain requests.
							if(json.getInt("serviceTip") > 0){
								SoundManager.playSound(2, 1);
							}else{
								SoundManager.playSound(1, 1);
							}
						} catch (Exception e) {
							SoundManager.playSound(1, 1);				
						}
					}
		    	} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		});					
	}
	
	/**
	 * Removes a pending service's row and list entry, but never while the new-service dialog is
	 * open; the removal is then put off.
	 */
	public void deletePendingService(final JSONObject json){
		if(!NotificationMgr.newServiceDialogShown){
			final Activity activity = ((Activity)GlobalValues.getInstance().getDriverMgr().mContext);
			activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
			    		// Never lets the counter drop below zero, even when the same delete
			    		// arrives twice.
			    		if(GlobalValues.getInstance().serviceCount > 0){
			    			GlobalValues.getInstance().serviceCount--;
			    		}
			    		// Once no pending services remain, the screen is no longer held on.
			    		if(GlobalValues.getInstance().serviceCount == 0){
			    			ScreenMgr.holdScreenOn(false);
			    		}
			    		final TextView serviceCount = (TextView) activity.findViewById(R.id.servicesCount);
				    	serviceCount.setText(""+GlobalValues.getInstance().serviceCount);				
				    	
						// Finds the row by the id set in addPendingService; if none is found the
						// lookup gives null and that is what gets passed to removeView.
						TableLayout table = (TableLayout) activity.findViewById(Integer.parseInt(json.getString("service")));//get the id as the service number
						final LinearLayout container = (LinearLayout) activity.findViewById(R.id.serviceLayout);
						container.removeView(table);
						
						//delete from global array services in queue
						deleteOneService(json.getString("service"));
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			});
		}else{
			//schedule the delete if the new service dialog is showing
			GlobalValues.getInstance().getDriverMgr().scheduler.schedule(new Runnable(){
	    	    public void run(){
	    	    	try {
		    			GlobalValues.getInstance().getDriverMgr().deletePendingService(json);
					} catch (Exception e) {
						
					}
	    	    }
	    	}, 8, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Cuts an address to the part before the first "-" and adds "IMPAR" or "PAR" for whether the
	 * first number after the dash is odd or even; the input must contain "-", or numbers[1]
	 * throws.
	 */
	public String getIncompleteAddress(String completeAddress){
		String[] numbers = completeAddress.split("-");
		String[] firstNumber = numbers[1].split(" ");
		String oddEven = "";
		// Skips the empty tokens that leading or repeated spaces produce and stops at the first
		// non-empty token, whether or not it parses.
		for(int i = 0; i < firstNumber.length; i++){
			if(firstNumber[i].equalsIgnoreCase("")){
				continue;
			}else{
				try{
					int addressNumber = Integer.parseInt(firstNumber[i]);
		    		// Example: "Calle 10 - 25 A" splits to "Calle 10 " and " 25 A"; the tokens are
		    		// "", "25", "A", so 25 is odd and the result is "Calle 10  - IMPAR".
		    		if(addressNumber % 2 > 0){
		    			oddEven = "IMPAR";
		    		}else{
		    			oddEven = "PAR";
		    		}
				}catch(Exception e){
					
				}
				break;
			}			
		}
		// If the first token is not a number, oddEven stays empty and the result ends in " - ".
		String resAddress = numbers[0] + " - " + oddEven;
		return resAddress;
	}
	
	/**
	 * True when the id is not yet in the global list of services already seen.
	 */
	public Boolean isServiceNew(String service){
		Boolean res = true;

		if(GlobalValues.getInstance().servicesArray.indexOf(service) > -1)
			res = false;
					
		return res;
	}
		
	/**
	 * Removes only the first matching entry by index; an id not in the list is ignored.
	 */
	public void deleteOneService(String service){
		int positionArr = GlobalValues.getInstance().servicesArray.indexOf(service);
		if(positionArr > -1)
			GlobalValues.getInstance().servicesArray.remove(positionArr);
	}
}
