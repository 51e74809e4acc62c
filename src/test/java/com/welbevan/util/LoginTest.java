/*
 * Checks MainActivity's login against the test server in several cases: a right password, a wrong
 * one, an unreachable server, a reply that is not JSON, an empty field, a server message shown
 * before moving on, and a driver already held in GlobalValues. Results are read from toasts, the
 * latest dialog, started activities, GlobalValues and the default shared preferences.
 */
package com.welbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.MainActivity;
import com.welbevan.taxiyaDriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void rightPasswordReachesDriverHomeAndTheCedulaIsRemembered() throws Exception {
        login("1010", "taxi123");
        assertNotNull(startedActivity(DriverHome.class));
        assertEquals("Carlos", GlobalValues.getInstance().getDriverObj().getDriverName());
        // The cedula is kept under the key "cedula"; the empty-string default would mean it was
        // never stored.
        assertEquals("1010", PreferenceManager.getDefaultSharedPreferences(app).getString("cedula", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        login("1010", "otra");
        // The reply arrives off the main thread, so the test waits for a toast before reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cédula o contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        assertNull(GlobalValues.getInstance().getDriverObj());
        // A failed login must not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerGivesACommunicationError() throws Exception {
        // The server is stopped first, so the login request cannot connect.
        server.stop();
        login("1010", "taxi123");
        waitFor(() -> "Error en la comunicación".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GlobalValues.getInstance().getDriverObj());
    }

    @Test
    public void aReplyThatIsNotJsonClosesTheProgressAndSaysSo() throws Exception {
        garbleReplies();
        login("1010", "taxi123");
        waitFor(() -> "Error en la comunicación".equals(ShadowToast.getTextOfLatestToast()));
        // Even when parsing fails, the progress dialog held by driverMgr() must be dismissed and
        // cleared.
        assertNull(driverMgr().dialog);
        assertNull(GlobalValues.getInstance().getDriverObj());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // An empty password stops the login before any request, so not even a progress dialog
        // appears.
        login("1010", "");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theServersMessageIsShownAndItsButtonGoesOnToDriverHome() throws Exception {
        // Driver 2020's login carries a message. DriverHome must not start until the dialog's
        // positive button is pressed.
        login("2020", "clave8");
        AlertDialog dialog = alert("Recuerde renovar el seguro de su vehículo");
        assertNull(shadowOf(app).peekNextStartedActivity());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(startedActivity(DriverHome.class));
    }

    @Test
    public void aDriverInMemorySkipsTheForm() throws Exception {
        // Once a driver is held in GlobalValues, a new MainActivity has no cedula field and starts
        // DriverHome straight away.
        home("1010", "taxi123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(main.findViewById(R.id.cedula));
        assertNotNull(startedActivity(DriverHome.class));
    }
}
