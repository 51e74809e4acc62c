package com.welbevan.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welbevan.stub.DispatchServer;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.GenericActivity;
import com.welbevan.taxiyaDriver.MainActivity;
import com.welbevan.taxiyaDriver.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh dispatch server stand-in, with the app's globals cleared after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected DispatchServer server;
    protected Application app;
    protected ActivityController<DriverHome> homeController;
    private HttpServer garbled;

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
        if (garbled != null) {
            garbled.stop(0);
        }
    }

    /** From now on every request is answered 200 with a PHP error page instead of JSON. */
    protected void garbleReplies() throws IOException {
        garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] page = "<b>Warning</b>: mysqli_connect(): Too many connections".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        garbled.start();
        GlobalValues.getInstance().url = "http://" + garbled.getAddress().getHostString() + ":" + garbled.getAddress().getPort() + "/";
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

    /** Gives an answer that should change nothing the time to arrive, and runs what it posts. */
    protected void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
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
        homeController = Robolectric.buildActivity(DriverHome.class, shadowOf(app).getNextStartedActivity()).setup();
        return homeController;
    }

    protected DriverHome goAvailable() throws Exception {
        DriverHome home = home("1010", "taxi123").get();
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> GlobalValues.getInstance().getDriverObj().getAvailable());
        return home;
    }

    protected View row(DriverHome home, String service) {
        return home.findViewById(Integer.parseInt(service));
    }

    /** A view of the service's row: 0 its address, 1 its take button. */
    protected View cell(DriverHome home, String service, int index) {
        return ((TableRow) ((TableLayout) row(home, service)).getChildAt(0)).getChildAt(index);
    }

    protected String rowText(DriverHome home, String service) {
        return ((TextView) cell(home, service, 0)).getText().toString();
    }

    protected void dismissNewServiceDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls once, as the 15 s schedule does, and waits for the rows to reach the count. */
    protected void poll(int rows) throws Exception {
        driverMgr().getService.run();
        waitFor(() -> GlobalValues.getInstance().serviceCount == rows);
    }

    protected DriverHome takeFromRow(String service) throws Exception {
        DriverHome home = goAvailable();
        poll(1);
        dismissNewServiceDialogs();
        cell(home, service, 1).performClick();
        waitFor(() -> text(home, R.id.status_text).equals("Servicio asignado"));
        return home;
    }

    /** Opens the screen of the settings popup's option, as a tap on it would. */
    protected ActivityController<GenericActivity> openFromSettings(DriverHome home, String option) throws InterruptedException {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        pickFromPopup(option);
        return Robolectric.buildActivity(GenericActivity.class, startedActivity(GenericActivity.class)).setup();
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

    /** Picks the item with the title in the popup menu shown last, as a tap on it would. */
    protected void pickFromPopup(String title) {
        ListView list = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Waits for the activity to be started, and gives its intent. */
    protected Intent startedActivity(Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the service was started since the last look. */
    protected boolean started(Class<?> service) {
        return seen(() -> shadowOf(app).getNextStartedService(), service);
    }

    /** Whether the service was stopped since the last look. */
    protected boolean stopped(Class<?> service) {
        return seen(() -> shadowOf(app).getNextStoppedService(), service);
    }

    private static boolean seen(Supplier<Intent> next, Class<?> service) {
        for (Intent intent; (intent = next.get()) != null; ) {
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
