/*
 * Binds a settings dialog's key inputs, status text and dialog to a click, so that each click
 * hands them, together with the clicked view, to MainActivity.applyEncryptionKey.
 */
package ru.belvaria.share;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

final class MainActivitySettingsClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * This is the same array reference the caller passed, so any element written by
     * applyEncryptionKey is seen by every other holder of that array.
     */
    private final boolean[] keyApplied;
    private final EditText input;
    private final EditText confirmInput;
    private final TextView statusText;
    private final Dialog dialog;

    MainActivitySettingsClickListener(
            MainActivity activity,
            boolean[] keyApplied,
            EditText input,
            EditText confirmInput,
            TextView statusText,
            Dialog dialog
    ) {
        this.activity = activity;
        this.keyApplied = keyApplied;
        this.input = input;
        this.confirmInput = confirmInput;
        this.statusText = statusText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.applyEncryptionKey(
                keyApplied,
                input,
                confirmInput,
                statusText,
                dialog,
                v
        );
    }
}
