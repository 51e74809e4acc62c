/*
 * Drives DriverHome end to end against the DispatchServer stub set up by AppTestBase. Each test
 * logs a driver in, taps real views, and checks both the screen and the state the stub keeps. The
 * timers are replaced by explicit steps: poll runs getService once, runDelayed runs pending
 * one-shot tasks, and waitFor idles the main looper until Volley replies have been handled.
 */
package com.welbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.GenericActivity;
import com.welbevan.taxiyaDriver.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7 of DriverHome: availability, pending services, taking, arriving, finishing, cancels. */
public class DriverHomeTest extends AppTestBase {

    /**
     * Going available must start three things (the notification service, the getService schedule
     * and the server's available flag), and going unavailable must undo all three.
     */
    @Test
    public void availableThenUnavailable() throws Exception {
        DriverHome home = goAvailable();
        assertEquals("Disponible", text(home, R.id.status_text));
        assertEquals(ContextCompat.getColor(app, R.color.green), ((TextView) home.findViewById(R.id.status_text)).getCurrentTextColor());
        assertTrue(started(AvailableNotification.class));
        assertNotNull(driverMgr().getServiceInterval);
        // The driver that goAvailable logs in as 1010 has id 7 on the stub.
        assertTrue(server.driver("7").getBoolean("available"));

        home.findViewById(R.id.fail_btn).performClick();
        waitFor(() -> !GlobalValues.getInstance().getDriverObj().getAvailable());
        assertEquals("Ocupado", text(home, R.id.status_text));
        assertEquals(ContextCompat.getColor(app, R.color.red), ((TextView) home.findViewById(R.id.status_text)).getCurrentTextColor());
        assertTrue(stopped(AvailableNotification.class));
        assertNull(driverMgr().getServiceInterval);
        assertFalse(server.driver("7").getBoolean("available"));
    }

    /**
     * Driver 2020 has unfinished service 301 on the stub. Tapping success restores it as assigned
     * instead of making the driver available.
     */
    @Test
    public void aDriverWithAnUnfinishedServiceGetsItBack() throws Exception {
        DriverHome home = home("2020", "clave8").get();
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> text(home, R.id.status_text).equals("Servicio asignado"));
        assertEquals("301", GlobalValues.getInstance().getDriverObj().getServiceId());
        assertTrue(driverMgr().serviceInfo.contains("Calle 33 # 65-21\n Pasajero: Pedro Ruiz"));
        assertEquals("Llegué", text(home, R.id.success_btn));
        assertEquals("Cancelar servicio", text(home, R.id.fail_btn));
        // While a service is assigned, the getService polling stays off.
        assertNull(driverMgr().getServiceInterval);
    }

    /**
     * Two requests are in Bogota and one in Medellin, so poll(2) shows that only the driver's city
     * becomes rows.
     */
    @Test
    public void newServicesBecomeRowsAndGoneOnesAreRemoved() throws Exception {
        String plain = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        String withTip = server.requestService("Bogota", "Carrera 15 # 45-67", "Luis", 4.7, -74.05, false, 2000);
        server.requestService("Medellin", "Calle 50 # 40-20", "Otro", 6.2, -75.5, false, 0);
        DriverHome home = goAvailable();
        poll(2);
        assertEquals("2", text(home, R.id.servicesCount));
        // The row shows a shortened address, while the full one appears only after taking (see
        // takeAServiceFromItsRow).
        assertEquals("Calle 10 # 12 - PAR", rowText(home, plain));
        assertEquals("Carrera 15 # 45 - IMPAR\n Propina: 2000", rowText(home, withTip));
        // The tipped row gets the light_green background; the plain one gets service_background.
        assertEquals(ContextCompat.getColor(app, R.color.light_green), ((ColorDrawable) row(home, withTip).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.service_background), ((ColorDrawable) row(home, plain).getBackground()).getColor());
        // Reads SoundManager's private static pool by reflection to check which sounds played.
        // Both did, so the tipped service played the second sound.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.new_service));
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.new_service_tip));
        // The dialog shown last belongs to the second service.
        assertNotNull(alert("Carrera 15 # 45 - IMPAR"));

        // while the new service dialog shows, a gone service's row waits
        server.takenBy(plain, "99");
        // This poll runs while the dialog is still up. settle waits out a reply that should change
        // nothing, so the gone row must remain.
        driverMgr().getService.run();
        settle();
        assertNotNull(row(home, plain));
        dismissNewServiceDialogs();
        // After the dialog is dismissed, the next poll removes the gone row and the count falls
        // from 2 to 1.
        poll(1);
        runDelayed(); // no removal is left waiting to be done again
        assertNull(row(home, plain));
        assertEquals("1", text(home, R.id.servicesCount));
        // serviceLayout keeps one child, the remaining row.
        assertEquals(1, ((LinearLayout) home.findViewById(R.id.serviceLayout)).getChildCount());
    }

    /**
     * Polls once while the profile screen opened from the settings popup is in front and
     * DriverHome is paused, then resumes DriverHome and polls again. The row must exist after that
     * second poll.
     */
    @Test
    public void aServiceWaitingWhileAMenuScreenIsOpenGetsItsRowBackOnDriverHome() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = goAvailable();
        ActivityController<GenericActivity> profile = openFromSettings(home, "Perfil");
        homeController.pause();
        driverMgr().getService.run();
        settle();
        profile.pause();
        homeController.resume();
        poll(1);
        assertNotNull(row(home, id));
    }

    /**
     * The passenger "Ana<br>1234" is shown as just "Ana". After taking: the stub records driver 7,
     * the status turns yellow, polling stops, and the update and assigned schedules start.
     */
    @Test
    public void takeAServiceFromItsRow() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana<br>1234", 4.6, -74.08, false, 0);
        DriverHome home = takeFromRow(id);
        assertEquals("7", server.service(id).getString("driverId"));
        assertEquals(ContextCompat.getColor(app, R.color.yellow), ((TextView) home.findViewById(R.id.status_text)).getCurrentTextColor());
        LinearLayout serviceLayout = (LinearLayout) home.findViewById(R.id.serviceLayout);
        assertEquals("Calle 10 # 12-34\n Pasajero: Ana", ((TextView) serviceLayout.getChildAt(0)).getText().toString());
        assertEquals("Chat", ((TextView) ((LinearLayout) serviceLayout.getChildAt(1)).getChildAt(0)).getText().toString());
        // Arriving stays disabled until the delayed task runs, as the next lines check.
        assertFalse(home.findViewById(R.id.success_btn).isEnabled());
        assertNull(driverMgr().getServiceInterval);
        assertNotNull(driverMgr().updInterval);
        assertNotNull(driverMgr().assignedInterval);
        runDelayed();
        assertTrue(home.findViewById(R.id.success_btn).isEnabled());
    }

    /**
     * garbleReplies answers the take with an HTML page. The driver gets a toast, the progress
     * dialog is cleared, no service is assigned, and the row stays for another try.
     */
    @Test
    public void aTakeAnsweredWithoutJsonClosesTheProgressAndLeavesTheRowToTryAgain() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = goAvailable();
        poll(1);
        dismissNewServiceDialogs();
        garbleReplies();
        cell(home, id, 1).performClick();
        waitFor(() -> "Error en la comunicación".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(driverMgr().dialog);
        assertNull(GlobalValues.getInstance().getDriverObj().getServiceId());
        assertNotNull(row(home, id));
    }

    /**
     * Pressing the dialog's take button works like the row's button.
     */
    @Test
    public void takeAServiceFromTheNewServiceDialog() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = goAvailable();
        poll(1);
        press(alert("Calle 10 # 12 - PAR"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(home, R.id.status_text).equals("Servicio asignado"));
        assertEquals(id, GlobalValues.getInstance().getDriverObj().getServiceId());
    }

    /**
     * The stub marks the service as taken by driver 99 before the driver presses take. The driver
     * gets a refusal, the row goes and the count drops to 0.
     */
    @Test
    public void aServiceTakenByAnotherDriverIsRefusedAndItsRowDropped() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = goAvailable();
        poll(1);
        server.takenBy(id, "99");
        press(alert("Calle 10 # 12 - PAR"), DialogInterface.BUTTON_POSITIVE);
        alert("El servicio ya fue tomado por otro conductor");
        runDelayed(); // the removal waits if the answer came before the dialog was gone
        assertNull(row(home, id));
        assertEquals("0", text(home, R.id.servicesCount));
        assertNull(GlobalValues.getInstance().getDriverObj().getServiceId());
    }

    /**
     * Arriving sets the stub's state to arrived and turns the button into Finalizar. A wrong code
     * leaves the state arrived; the stub's checkCode finishes the service as done and returns the
     * driver to Ocupado.
     */
    @Test
    public void arriveThenFinishWithThePassengersCode() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = takeFromRow(id);
        runDelayed();
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> text(home, R.id.success_btn).equals("Finalizar"));
        assertEquals("arrived", server.service(id).getString("state"));

        AlertDialog code = alert("Ingrese el código");
        ((EditText) shadowOf(code).getView()).setText("0000");
        press(code, DialogInterface.BUTTON_POSITIVE);
        alert("Código incorrecto");
        assertEquals("arrived", server.service(id).getString("state"));

        // The delayed tasks run again before the second tap on the button.
        runDelayed();
        home.findViewById(R.id.success_btn).performClick();
        code = alert("Ingrese el código");
        ((EditText) shadowOf(code).getView()).setText(server.service(id).getString("checkCode"));
        press(code, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(home, R.id.status_text).equals("Ocupado"));
        assertEquals("done", server.service(id).getString("state"));
        assertNull(GlobalValues.getInstance().getDriverObj().getServiceId());
    }

    /**
     * A business service at 4.676, -74.048. Moving to 4.6765 changes latitude by 0.0005°, about 56
     * m (at roughly 111 km per degree), which is inside 200 m. Finishing asks for no code.
     */
    @Test
    public void aBusinessServiceArrivesWithin200mAndFinishesWithoutCode() throws Exception {
        String id = server.requestService("Bogota", "Calle 93 # 11-20", "Empresa SA", 4.676, -74.048, true, 0);
        DriverHome home = takeFromRow(id);
        runDelayed();
        assertFalse(home.findViewById(R.id.success_btn).isEnabled());
        GlobalValues.getInstance().getGPSTracker().latitude = 4.6765;
        GlobalValues.getInstance().getGPSTracker().longitude = -74.048;
        // updatePosition is run by hand to send the new position; its answer is what enables
        // arriving.
        driverMgr().updatePosition.run();
        waitFor(() -> home.findViewById(R.id.success_btn).isEnabled());

        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> text(home, R.id.success_btn).equals("Finalizar"));
        runDelayed();
        home.findViewById(R.id.success_btn).performClick();
        waitFor(() -> text(home, R.id.status_text).equals("Ocupado"));
        assertEquals("done", server.service(id).getString("state"));
    }

    /**
     * Confirming in the dialog sets the stub's state to canceledByDriver and leaves the driver
     * Ocupado.
     */
    @Test
    public void theDriverCancelsAfterConfirming() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = takeFromRow(id);
        home.findViewById(R.id.fail_btn).performClick();
        press(alert("¿Está seguro de cancelar el servicio?"), DialogInterface.BUTTON_POSITIVE);
        alert("El servicio fue cancelado");
        assertEquals("canceledByDriver", server.service(id).getString("state"));
        assertEquals("Ocupado", text(home, R.id.status_text));
    }

    /**
     * The stub marks the cancel, and isServiceAssigned, run by hand, picks it up. The driver is
     * back to Disponible with no service, and getService polling restarts.
     */
    @Test
    public void thePassengerCancels() throws Exception {
        String id = server.requestService("Bogota", "Calle 10 # 12-34", "Ana", 4.6, -74.08, false, 0);
        DriverHome home = takeFromRow(id);
        server.passengerCancels(id);
        driverMgr().isServiceAssigned.run();
        alert("Lo sentimos, el servicio fue cancelado por el usuario.");
        assertEquals("Disponible", text(home, R.id.status_text));
        assertNull(GlobalValues.getInstance().getDriverObj().getServiceId());
        assertNotNull(driverMgr().getServiceInterval);
    }
}
