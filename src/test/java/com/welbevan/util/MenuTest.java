/*
 * Walks through the screens of the settings popup and the push messages. Each screen is a
 * GenericActivity whose genericLayout is filled at run time: the profile with and without a photo,
 * the monthly service history, the password change and the ambulance call. The helpers work on
 * that layout by position: fill writes texts into its EditText children in layout order, and
 * pressLast clicks its last child, which these screens use as the submit button. Results are
 * checked through toasts, alert dialogs, the ambulance calls the server recorded, and shared
 * preferences.
 */
package com.welbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.GenericActivity;
import com.welbevan.taxiyaDriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 13: the settings popup's screens and the messages. */
public class MenuTest extends AppTestBase {

    /**
     * Opens the named popup entry from DriverHome and returns the activity of the controller that
     * openFromSettings gives back.
     */
    private GenericActivity open(DriverHome home, String option) throws InterruptedException {
        return openFromSettings(home, option).get();
    }

    private LinearLayout layout(GenericActivity screen) {
        return (LinearLayout) screen.findViewById(R.id.genericLayout);
    }

    private String textAt(LinearLayout layout, int index) {
        return ((TextView) layout.getChildAt(index)).getText().toString();
    }

    /**
     * Fills EditText children in layout order and skips labels and buttons. Extra texts are
     * ignored, but more fields than texts throws ArrayIndexOutOfBoundsException.
     */
    private void fill(GenericActivity screen, String... texts) {
        int field = 0;
        for (int i = 0; i < layout(screen).getChildCount(); i++) {
            if (layout(screen).getChildAt(i) instanceof EditText) {
                ((EditText) layout(screen).getChildAt(i)).setText(texts[field++]);
            }
        }
    }

    /**
     * Idling after the click lets a toast or dialog posted by the click appear before the caller
     * asserts.
     */
    private void pressLast(GenericActivity screen) {
        layout(screen).getChildAt(layout(screen).getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileShowsTheDriverAndThePhoto() throws Exception {
        // Driver 1010 has a photo, so the layout should end up with an ImageView and then one
        // TextView. The photo loads in the background, so the test waits for a count of 2.
        GenericActivity profile = open(home("1010", "taxi123").get(), "Perfil");
        waitFor(() -> layout(profile).getChildCount() == 2);
        assertTrue(layout(profile).getChildAt(0) instanceof ImageView);
        assertTrue(textAt(layout(profile), 1).contains(" Nombre: Carlos Pérez Rojas \n"));
        assertTrue(textAt(layout(profile), 1).contains(" Placa: ABC123 \n"));
    }

    @Test
    public void aProfileWithoutPhotoShowsTheTextAlone() throws Exception {
        // Driver 2020 has no photo. After the text appears, settle lets late work finish, and the
        // count must still be 1, proving no image is added afterwards.
        GenericActivity profile = open(home("2020", "clave8").get(), "Perfil");
        waitFor(() -> layout(profile).getChildCount() == 1);
        settle();
        assertEquals(1, layout(profile).getChildCount());
        assertTrue(textAt(layout(profile), 0).contains(" Nombre: Luisa Gómez \n"));
    }

    @Test
    public void theServiceHistoryOfTheChosenMonth() throws Exception {
        GenericActivity history = open(home("1010", "taxi123").get(), "Servicios");
        // viewId_1 opens the month list and viewId_2 the year list. Child 2 of the layout is then
        // clicked to run the search.
        history.findViewById(R.id.viewId_1).performClick();
        pickFromPopup("Noviembre");
        history.findViewById(R.id.viewId_2).performClick();
        pickFromPopup("2026");
        layout(history).getChildAt(2).performClick();
        LinearLayout results = (LinearLayout) history.findViewById(R.id.genericViewId);
        // Four rows are expected: one count line and one row per service, here three.
        waitFor(() -> results.getChildCount() == 4);
        assertEquals("Servicios exitosos: 2", textAt(results, 0));
        // Each row holds address, date and state separated by newlines, so split("\n")[2] picks
        // out the state.
        assertEquals("Direccion: Calle 26 # 68-35 \nFecha: 2026-11-03 08:15 \nEstado: Exitoso", textAt(results, 1));
        assertEquals("Estado: Exitoso", textAt(results, 2).split("\n")[2]);
        assertEquals("Estado: No exitoso", textAt(results, 3).split("\n")[2]);

        history.findViewById(R.id.viewId_1).performClick();
        pickFromPopup("Enero");
        layout(history).getChildAt(2).performClick();
        // A month with no services must replace the earlier rows with a single "No hay servicios"
        // row.
        waitFor(() -> results.getChildCount() == 1 && textAt(results, 0).equals("No hay servicios"));
    }

    @Test
    public void changeThePassword() throws Exception {
        GenericActivity password = open(home("1010", "taxi123").get(), "Cambiar contraseña");
        // Records how many dialogs have been shown so far, so the test can check below that
        // rejected input opens no progress dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With every field empty, the form is refused locally.
        pressLast(password);
        assertEquals("Todos los campos son obligatorios", ShadowToast.getTextOfLatestToast());
        // Mismatching new passwords are refused before any request, so the dialog count stays the
        // same.
        fill(password, "taxi123", "nueva1", "nueva2");
        pressLast(password);
        assertEquals("No coincide la nueva contraseña", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A wrong current password does reach the server, and its reply comes back as a toast, so
        // this check waits.
        fill(password, "mala", "nueva1", "nueva1");
        pressLast(password);
        waitFor(() -> "La contraseña actual no es correcta".equals(ShadowToast.getTextOfLatestToast()));

        // On success, an alert confirms the change, and its button leads back to DriverHome.
        fill(password, "taxi123", "nueva1", "nueva1");
        pressLast(password);
        press(alert("Contraseña cambiada"), DialogInterface.BUTTON_POSITIVE);
        startedActivity(DriverHome.class);

        // The driver in GlobalValues is cleared and the app logs in again with "nueva1", which
        // proves the server kept the new password.
        GlobalValues.getInstance().setDriverObj(null);
        login("1010", "nueva1");
        startedActivity(DriverHome.class);
    }

    @Test
    public void callAnAmbulance() throws Exception {
        GenericActivity ambulance = open(home("1010", "taxi123").get(), "Ambulancia");
        // With nothing filled in, the form is refused locally, and the server records no call.
        pressLast(ambulance);
        assertEquals("Al menos la dirección es obligatoria", ShadowToast.getTextOfLatestToast());
        assertTrue(server.ambulanceCalls.isEmpty());

        // The address alone is enough. The empty extra info is still sent, which the "" asserted
        // below shows.
        fill(ambulance, "Calle 45 # 13-20", "");
        pressLast(ambulance);
        press(alert("Ambulancia solicitada a Calle 45 # 13-20"), DialogInterface.BUTTON_POSITIVE);
        fill(ambulance, "Carrera 7 # 32-10", "Frente al parque");
        pressLast(ambulance);
        alert("Ambulancia solicitada a Carrera 7 # 32-10");
        // Calls are kept oldest first. The second call carries the extra info, the driver's city
        // and the GPS tracker's latitude, compared as strings.
        assertEquals("", server.ambulanceCalls.get(0).get("extraInfo"));
        assertEquals("Frente al parque", server.ambulanceCalls.get(1).get("extraInfo"));
        assertEquals("Bogota", server.ambulanceCalls.get(1).get("city"));
        assertEquals(String.valueOf(GlobalValues.getInstance().getGPSTracker().latitude), server.ambulanceCalls.get(1).get("lat"));

        // The fields still hold the second call's text. With unreadable replies, the same submit
        // ends in the error toast and clears the progress dialog.
        garbleReplies();
        pressLast(ambulance);
        waitFor(() -> "Error en la comunicación".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(driverMgr().dialog);
    }

    @Test
    public void pushMessagesTurnTheIconPendingAndAreShownNewestFirst() throws Exception {
        DriverHome home = home("1010", "taxi123").get();
        // The email item is found in the menu held by the driver manager.
        MenuItem email = driverMgr().menu.findItem(R.id.action_email);
        for (String text : new String[]{"Primero", "Segundo"}) {
            // Each broadcast uses the GCM RECEIVE action with the text in a "msg" extra. "Primero"
            // is sent first.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", text));
        }
        // Broadcast receivers run on the main looper, so it is idled before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Drawables are compared by constant state because each getDrawable call returns a new
        // object.
        assertEquals(ContextCompat.getDrawable(app, R.drawable.ic_action_email_pending).getConstantState(),
                email.getIcon().getConstantState());

        // Selecting the item turns the icon back to the plain one and starts the messages screen,
        // which is built from that intent.
        home.onOptionsItemSelected(email);
        assertEquals(ContextCompat.getDrawable(app, R.drawable.ic_action_email).getConstantState(),
                email.getIcon().getConstantState());
        GenericActivity messages = Robolectric.buildActivity(GenericActivity.class,
                startedActivity(GenericActivity.class)).setup().get();
        // Messages are listed newest first, so "Segundo" comes before "Primero".
        assertEquals(2, layout(messages).getChildCount());
        assertEquals("Segundo", textAt(layout(messages), 0));
        assertEquals("Primero", textAt(layout(messages), 1));
        // "msgsReaded" then holds 2, the number of messages shown.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("msgsReaded", 0));
    }

    @Test
    public void withNoMessagesTheEmailIconSaysSo() throws Exception {
        DriverHome home = home("1010", "taxi123").get();
        // With no messages, an alert is shown instead of the list.
        home.onOptionsItemSelected(driverMgr().menu.findItem(R.id.action_email));
        alert("No tiene mensajes");
        // Drains every started intent and checks that none opens GenericActivity. Intents without
        // a component are let through.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null
                    || !started.getComponent().getClassName().equals(GenericActivity.class.getName()));
        }
    }
}
