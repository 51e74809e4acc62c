/*
 * Runs the driver app's activities under Robolectric against a local test server to check the
 * passenger chat, logout, a DriverHome started with no driver, the "Ocupado" notification service,
 * and the position and GCM registration id sent with availability. Each test begins through
 * inherited helpers such as home, takeFromRow and login, then clicks views and menu items
 * directly. Work that finishes off the main thread is awaited with waitFor, and posted callbacks
 * are run by idling the main looper. Server-side results are read back with server.driver and
 * server.service, while GlobalValues holds the app-side driver, GPS tracker and registration id
 * that the tests read or set.
 */
package com.welbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbevan.taxiyaDriver.ChatActivity;
import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.MainActivity;
import com.welbevan.taxiyaDriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 14 and 15: chat, logout, and what runs while the driver is away from DriverHome. */
public class DriverSessionTest extends AppTestBase {

    /**
     * Returns the text of one chat line. Every newly sent line is asserted at index 0 while the
     * count grows, so index 0 holds the newest line.
     */
    private String line(LinearLayout lines, int index) {
        return ((TextView) lines.getChildAt(index)).getText().toString();
    }

    @Test
    public void chatWithThePassenger() throws Exception {
        // The arguments are city, address, passenger name, latitude 4.6, longitude -74.08, not a
        // business service, and tip 0. The returned id is used later to read the service back with
        // server.service.
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        takeFromRow(id);
        // Both passenger lines are queued before a single position update, so the app gets them
        // together. The assertion below expects them shown as one line joined by ". ".
        server.passengerSays(id, "Estoy en la esquina");
        server.passengerSays(id, "de camisa roja");
        // The position update is run by hand so the queued lines are fetched before the chat
        // screen is built.
        driverMgr().updatePosition.run();
        // ChatActivity is built from the intent DriverHome started, so it gets whatever extras the
        // app put there.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, startedActivity(ChatActivity.class)).setup().get();
        // The lines are read from the layout held by driverMgr(), not from a view looked up in
        // ChatActivity.
        LinearLayout lines = driverMgr().chatMessages;
        assertEquals("Pasajero: Estoy en la esquina. de camisa roja", line(lines, 0));

        ((Spinner) chat.findViewById(R.id.spinnerChat)).setSelection(1);
        // The spinner's selection callback runs only once the main looper is idled, so the field
        // is read after that. Entry 1 is expected to copy the canned text "Voy en camino".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Voy en camino", text(chat, R.id.chatMsg));
        chat.sendMsg(null);
        // Sending goes through the server, so the test waits for the count to go from 1 to 2
        // instead of asserting at once.
        waitFor(() -> lines.getChildCount() == 2);
        assertEquals("Yo: Voy en camino", line(lines, 0));

        ((EditText) chat.findViewById(R.id.chatMsg)).setText("Ya casi llego");
        chat.sendMsg(null);
        waitFor(() -> lines.getChildCount() == 3);
        assertEquals("Yo: Ya casi llego", line(lines, 0));
        // The server keeps the driver's lines in send order, oldest first.
        assertEquals("[\"Voy en camino\",\"Ya casi llego\"]", server.service(id).getJSONArray("driverLines").toString());
    }

    @Test
    public void nearABusinessServiceWithTheChatOpenTheArriveButtonWaitsForDriverHome() throws Exception {
        // The pickup is a business service at 4.676, -74.048.
        DriverHome home = takeFromRow(server.requestService("Bogota", "Calle 93 # 11-20", "Empresa SA", 4.676, -74.048, true, 0));
        ((LinearLayout) ((LinearLayout) home.findViewById(R.id.serviceLayout)).getChildAt(1)).getChildAt(0).performClick();
        // DriverHome is paused before ChatActivity is set up, as when the chat screen covers it.
        homeController.pause();
        ActivityController<ChatActivity> chat =
                Robolectric.buildActivity(ChatActivity.class, startedActivity(ChatActivity.class)).setup();
        // The tracker is moved to 0.0005 degrees of latitude from the pickup, about 55 m north at
        // the same longitude.
        GlobalValues.getInstance().getGPSTracker().latitude = 4.6765;
        GlobalValues.getInstance().getGPSTracker().longitude = -74.048;
        // This update runs while the chat is in front. settle lets pending work finish before the
        // screens are swapped back.
        driverMgr().updatePosition.run();
        settle();

        // The arrive button (success_btn) is expected to turn enabled only after the chat is
        // paused, DriverHome resumes and one more update runs.
        chat.pause();
        homeController.resume();
        driverMgr().updatePosition.run();
        waitFor(() -> home.findViewById(R.id.success_btn).isEnabled());
    }

    @Test
    public void logoutIsRefusedWhileAServiceIsActive() throws Exception {
        DriverHome home = takeFromRow(server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0));
        // Opens the settings popup from the menu item, then picks its "Salir" entry.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        pickFromPopup("Salir");
        // With a service taken, logout only shows this toast, and DriverHome stays open.
        assertEquals("Opcion desactivada mientras tenga un servicio activo", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void driverHomeRestoredWithoutADriverGoesBackToTheLoginForm() throws Exception {
        // No driver was set up beforehand, so DriverHome is expected to finish itself during
        // setup.
        ActivityController<DriverHome> controller = Robolectric.buildActivity(DriverHome.class).setup();
        assertTrue(controller.get().isFinishing());
        // The controller is walked through pause, stop and destroy so the activity's teardown runs
        // before MainActivity is checked.
        controller.pause().stop().destroy();
        // MainActivity is built from the intent DriverHome started. A present cedula field means
        // the login form is shown, not a jump back to DriverHome.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startedActivity(MainActivity.class)).setup().get();
        assertNotNull(main.findViewById(R.id.cedula));
    }

    @Test
    public void logoutGoesUnavailableClosesAndTheNextStartShowsTheLoginForm() throws Exception {
        ActivityController<DriverHome> controller = home("1010", "taxi123");
        DriverHome home = controller.get();
        // The button first makes the driver available. The test waits until the app-side driver
        // object says so, because logout is checked from that state.
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> GlobalValues.getInstance().getDriverObj().getAvailable());

        // With no service taken, logout goes ahead. Once DriverHome is finishing, the server's
        // record for driver 7 must say available false.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        pickFromPopup("Salir");
        waitFor(home::isFinishing);
        assertFalse(server.driver("7").getBoolean("available"));
        // After destroy, the app holds no driver, and the teardown must not have started
        // UnavailableNotification.
        controller.pause().stop().destroy();
        assertNull(GlobalValues.getInstance().getDriverObj());
        assertFalse(started(UnavailableNotification.class));

        // MainActivity is built without an intent, as on a fresh launch. It shows the form with
        // the cedula remembered from the login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1010", text(main, R.id.cedula));
    }

    @Test
    public void awayFromDriverHomeWhileUnavailableTheNotificationShows() throws Exception {
        ActivityController<DriverHome> controller = home("1010", "taxi123");
        // Pausing DriverHome while the driver is unavailable starts the notification service, and
        // resuming stops it.
        controller.pause();
        assertTrue(started(UnavailableNotification.class));
        controller.resume();
        assertTrue(stopped(UnavailableNotification.class));
    }

    @Test
    public void theStatusNotificationIsOngoingAndOpensDriverHome() {
        // The service is created and then given one start command, with flags 0 and start id 1.
        ServiceController<UnavailableNotification> service =
                Robolectric.buildService(UnavailableNotification.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Ocupado", shadowOf(notification).getContentText());
        // The content intent must name DriverHome, so tapping the notification opens that screen.
        assertEquals(DriverHome.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Destroying the service must also cancel its notification.
        service.destroy();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void thePositionAndTheRegistrationIdReachTheServer() throws Exception {
        // Fine location is granted before setup, so no permission request is expected, unlike the
        // last test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriverHome home = home("1010", "taxi123").get();
        // A GPS fix at 4.65, -74.06 is delivered through the shadow LocationManager.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.65);
        here.setLongitude(-74.06);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Waits for a non-empty registration id so that it is included when the driver becomes
        // available.
        waitFor(() -> !GlobalValues.getInstance().gcmRegId.isEmpty());
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> GlobalValues.getInstance().getDriverObj().getAvailable());
        // The server's record is read with getString, so the coordinates and the id are compared
        // as strings, "4.65" and "-74.06".
        assertEquals("4.65", server.driver("7").getString("lat"));
        assertEquals("-74.06", server.driver("7").getString("lng"));
        assertEquals(GlobalValues.getInstance().gcmRegId, server.driver("7").getString("gcmRegId"));
    }

    @Test
    public void withoutPermissionLocationIsAskedForAndADenialDoesNotCrash() throws Exception {
        // Without the permission granted, DriverHome is expected to request it with request code
        // 1.
        DriverHome home = home("1010", "taxi123").get();
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        // The denial is fed back by calling the callback directly with that same code. The test
        // needs it to return without throwing and to show the toast below.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Por favor acepta los permisos de ubicación para poder continuar", ShadowToast.getTextOfLatestToast());
    }
}
