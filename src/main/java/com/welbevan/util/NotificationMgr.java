package com.welbevan.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.R;

import org.json.JSONObject;

/**
 * Dialogs and toasts shown to the driver.
 */
public class NotificationMgr {

    /** True while the new service dialog is on screen; DriverMgr defers row removals meanwhile. */
    public static boolean newServiceDialogShown = false;

    /**
     * Shows the progress dialog with the text, or hides the one shown (if any) when show is false.
     * The dialog is kept in DriverMgr.dialog.
     */
    public static void progressAlert(Context context, String text, boolean show) {
        DriverMgr driverMgr = GlobalValues.getInstance().getDriverMgr();
        if (driverMgr.dialog != null) {
            if (driverMgr.dialog.isShowing()) {
                driverMgr.dialog.dismiss();
            }
            driverMgr.dialog = null;
        }
        if (show) {
            driverMgr.dialog = ProgressDialog.show(context, null, text, true);
        }
    }

    public static void genericToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void genericAlert(Context context, String title, String msg, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(button, null)
                .show();
    }

    /**
     * Like genericAlert, but its button goes on to DriverHome.
     */
    public static void msgGoIntent(final Context context, String title, String msg, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, DriverHome.class));
                    }
                })
                .show();
    }

    /**
     * Offers a new service, showing only its incomplete address, to be taken or rejected.
     */
    public static void notiNewService(String incompleteAddress, final JSONObject json) {
        AlertDialog dialog = new AlertDialog.Builder(GlobalValues.getInstance().getDriverMgr().mContext)
                .setTitle("Nuevo servicio")
                .setMessage(incompleteAddress)
                .setPositiveButton(R.string.take_service, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalValues.getInstance().getDriverMgr().takeService(json);
                    }
                })
                .setNegativeButton(R.string.reject_service, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                newServiceDialogShown = false;
            }
        });
        dialog.show();
        newServiceDialogShown = true;
    }

    /**
     * Asks the driver to confirm before the active service is cancelled.
     */
    public static void notiCancelService() {
        new AlertDialog.Builder(GlobalValues.getInstance().getDriverMgr().mContext)
                .setTitle(R.string.cancel_service)
                .setMessage("¿Está seguro de cancelar el servicio?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalValues.getInstance().getDriverMgr().finalServiceState("Cancelando servicio", "driverCancel");
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
