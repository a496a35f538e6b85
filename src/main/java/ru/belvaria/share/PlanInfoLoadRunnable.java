/*
 * Packs a plan's JSON, name, start and end times together with the views of a plan panel, and on
 * run() passes all of them, in the order given here, to MainActivity.showPlanInfo. The constructor
 * only stores references and copies neither the views nor the JSONObject, so any later changes
 * other code makes to them show through when run() executes.
 */
package ru.belvaria.share;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

final class PlanInfoLoadRunnable implements Runnable {
    private final MainActivity activity;
    private final TextView nameText;
    private final JSONObject planJson;
    private final ProgressBar progressBar;
    /**
     * startTime and endTime are adjacent longs, so swapping them at the constructor call compiles
     * silently.
     */
    private final long startTime;
    private final long endTime;
    private final TextView priceText;
    /**
     * monthlyBox and yearlyBox share a type too, so the same care applies to them.
     */
    private final CheckBox monthlyBox;
    private final String planName;
    private final CheckBox yearlyBox;
    private final Button subscribeButton;
    private final GridLayout container;

    PlanInfoLoadRunnable(
            MainActivity activity,
            TextView nameText,
            JSONObject planJson,
            ProgressBar progressBar,
            long startTime,
            long endTime,
            TextView priceText,
            CheckBox monthlyBox,
            String planName,
            CheckBox yearlyBox,
            Button subscribeButton,
            GridLayout container
    ) {
        this.activity = activity;
        this.nameText = nameText;
        this.planJson = planJson;
        this.progressBar = progressBar;
        this.startTime = startTime;
        this.endTime = endTime;
        this.priceText = priceText;
        this.monthlyBox = monthlyBox;
        this.planName = planName;
        this.yearlyBox = yearlyBox;
        this.subscribeButton = subscribeButton;
        this.container = container;
    }

    @Override
    public void run() {
        // planName sits between the two check boxes here, as it does in the constructor, so this
        // call relies on showPlanInfo keeping that same position.
        activity.showPlanInfo(
                nameText,
                planJson,
                progressBar,
                startTime,
                endTime,
                priceText,
                monthlyBox,
                planName,
                yearlyBox,
                subscribeButton,
                container
        );
    }
}
