/*
 * Shows an alert with a single button and keeps it in a static field, so that later code can close
 * it without holding a reference.
 */
package com.seldazo.go.Common;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class Dialogs {

    /**
     * Holds only the dialog shown most recently, because each new call overwrites it;
     * dismissDialog does nothing if no dialog has been shown yet.
     */
    private static AlertDialog dialog;

    // Shows the title and message above one button; the caller sets what the button does.
    public static Button dialogWithControls(Context context, String title, String message, String buttonText) {
        Button button = new Button(context);
        button.setText(buttonText);
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(button).show();
        return button;
    }

    public static void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}
