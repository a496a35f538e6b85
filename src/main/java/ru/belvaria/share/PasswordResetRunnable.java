/*
 * Holds an email, reset code, new password, alert dialog and message view, and on run() passes
 * them to MainActivity.confirmPasswordReset, so nothing happens until something runs it.
 */
package ru.belvaria.share;

import android.app.AlertDialog;
import android.widget.TextView;

final class PasswordResetRunnable implements Runnable {
    private final MainActivity activity;
    private final String email;
    private final String code;
    private final String newPassword;
    private final AlertDialog alert;
    private final TextView messageText;

    PasswordResetRunnable(MainActivity activity, String email, String code, String newPassword, AlertDialog alert, TextView messageText) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.newPassword = newPassword;
        this.alert = alert;
        this.messageText = messageText;
    }

    @Override
    public void run() {
        // The captured values never change, so repeated runs repeat the confirmation with
        // identical arguments.
        activity.confirmPasswordReset(email, code, newPassword, alert, messageText);
    }
}
