package com.welbevan.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welbevan.stub.DispatchServer;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.MainActivity;
import com.welbevan.taxiyaDriver.R;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a fresh dispatch server stand-in, with the app's globals cleared after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        GlobalValues.getInstance().url = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearApp() {
        GlobalValues globals = GlobalValues.getInstance();
        if (globals.getDriverMgr() != null) {
            globals.getDriverMgr().scheduler.shutdownNow();
        }
        globals.setDriverMgr(null);
        globals.setDriverObj(null);
        globals.setGPSTracker(null);
        globals.servicesArray.clear();
        globals.serviceCount = 0;
        NotificationMgr.newServiceDialogShown = false;
        server.stop();
    }

    /** Runs the main looper until the condition holds: Volley answers arrive from its own threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected DriverMgr driverMgr() {
        return GlobalValues.getInstance().getDriverMgr();
    }

    /** Starts the app at MainActivity and sends the login form. */
    protected MainActivity login(String cedula, String pass) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.cedula)).setText(cedula);
        ((EditText) main.findViewById(R.id.password)).setText(pass);
        main.LoginDriver(null);
        return main;
    }

    /** Logs the driver in and opens DriverHome, which the login (or its message's button) starts. */
    protected ActivityController<DriverHome> home(String cedula, String pass) throws InterruptedException {
        login(cedula, pass);
        waitFor(() -> GlobalValues.getInstance().getDriverObj() != null);
        return Robolectric.buildActivity(DriverHome.class).setup();
    }

    /** Waits for the newest alert (not a progress dialog) to show the message. */
    protected AlertDialog alert(String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the service was started since the last look. */
    protected boolean started(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the service was stopped since the last look. */
    protected boolean stopped(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs now the one-shot tasks that DriverMgr scheduled for later. */
    protected void runDelayed() {
        for (Runnable task : ((ScheduledThreadPoolExecutor) driverMgr().scheduler).getQueue()) {
            if (!((RunnableScheduledFuture<?>) task).isPeriodic()) {
                task.run();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
