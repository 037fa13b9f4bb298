/*
 * Shows a one-button alert at once; OK has no listener, so tapping it only dismisses the dialog
 * and the caller gets nothing back.
 */
package com.norbelor.second.utils;

import android.app.AlertDialog;
import android.content.Context;

public class MyAlertDialog {

    /** Shows an alert with the title, the message and an OK button. */
    public static void simpleMessageAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
