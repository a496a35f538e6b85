/*
 * Binds a settings dialog's spinner, text input, two check boxes and dialog to a click, so that
 * each click forwards them, with the clicked view, to MainActivity.saveSettings.
 */
package ru.belvaria.share;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

final class MainActivitySettingsSpinnerClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Spinner spinner;
    private final EditText input;
    /**
     * notifyBox and silentBox are both CheckBox, so swapping them at the constructor call still
     * compiles, and their order must match the parameters of saveSettings.
     */
    private final CheckBox notifyBox;
    private final CheckBox silentBox;
    private final Dialog dialog;

    MainActivitySettingsSpinnerClickListener(
            MainActivity activity,
            Spinner spinner,
            EditText input,
            CheckBox notifyBox,
            CheckBox silentBox,
            Dialog dialog
    ) {
        this.activity = activity;
        this.spinner = spinner;
        this.input = input;
        this.notifyBox = notifyBox;
        this.silentBox = silentBox;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.saveSettings(
                spinner,
                input,
                notifyBox,
                silentBox,
                dialog,
                v
        );
    }
}
