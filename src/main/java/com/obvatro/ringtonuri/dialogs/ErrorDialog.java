/*
 * Shows a non-cancelable alert that asks the user to check the connection and retry. One form only
 * dismisses, and the other finishes the given activity when its button is pressed.
 */
package com.obvatro.ringtonuri.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog
{
    public static void show(Context context)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Eroare");
        alert.setMessage("Te rugam sa verifici conexiunea la internet si sa reincerci");
        alert.setPositiveButton("Am inteles", null);
        // Not cancelable, so back or outside taps cannot dismiss it; only the button does.
        alert.setCancelable(false);

        alert.show();
    }

    /**
     * The activity finishes whenever the button is pressed.
     */
    public static void show(final Activity activity, boolean finish)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Eroare");
        alert.setMessage("Te rugam sa verifici conexiunea la internet si sa reincerci");
        alert.setPositiveButton("Am inteles", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });
        alert.setCancelable(false);

        alert.show();
    }
}
