/*
 * THE START of the app on its host here, Robolectric, which stands in for the Android device. It
 * starts the dispatch server stand-in, launches the launcher activity that the manifest names and,
 * given -Dcedula and -Dpassword, sends the login form and opens the screen the login leads to.
 * The texts of each screen, toast and dialog are printed. Not a test: the README's start command
 * runs it by name.
 */
package com.welbevan.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbevan.taxiyaDriver.R;
import com.welbevan.util.GlobalValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DispatchServer server = new DispatchServer();
        GlobalValues.getInstance().url = server.url();
        Application app = RuntimeEnvironment.getApplication();
        Activity main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String cedula = System.getProperty("cedula");
        String password = System.getProperty("password");
        if (cedula != null && password != null) {
            ((EditText) main.findViewById(R.id.cedula)).setText(cedula);
            ((EditText) main.findViewById(R.id.password)).setText(password);
            press(main.getWindow().getDecorView());
            long deadline = System.currentTimeMillis() + 10000;
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (ShadowToast.getLatestToast() != null) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                    break;
                } else if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                Thread.sleep(10);
            }
            if (shadowOf(app).peekNextStartedActivity() != null) {
                open(shadowOf(app).getNextStartedActivity());
            }
        }
        server.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("== " + screen.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Clicks the first button of the screen, as the driver would. */
    private static boolean press(View view) {
        if (view instanceof Button) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
