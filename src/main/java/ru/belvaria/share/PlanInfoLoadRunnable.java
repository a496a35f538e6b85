package ru.belvaria.share;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that hands a fixed set of plan views and values to MainActivity when run; it does no
 * thread switching of its own.
 */
final class PlanInfoLoadRunnable implements Runnable {
    private final MainActivity activity;
    private final TextView statusText;
    private final JSONObject planJson;
    private final ProgressBar progressBar;
    /**
     * startTime and endTime are both long and sit next to each other, so swapping them still
     * compiles; keep their order matched to the target method.
     */
    private final long startTime;
    private final long endTime;
    private final TextView detailsText;
    /**
     * enabledBox and autoRenewBox share a type too, so the same care applies to them.
     */
    private final CheckBox enabledBox;
    private final String planName;
    private final CheckBox autoRenewBox;
    private final Button actionButton;
    private final GridLayout container;

    PlanInfoLoadRunnable(
            MainActivity activity,
            TextView statusText,
            JSONObject planJson,
            ProgressBar progressBar,
            long startTime,
            long endTime,
            TextView detailsText,
            CheckBox enabledBox,
            String planName,
            CheckBox autoRenewBox,
            Button actionButton,
            GridLayout container
    ) {
        this.activity = activity;
        this.statusText = statusText;
        this.planJson = planJson;
        this.progressBar = progressBar;
        this.startTime = startTime;
        this.endTime = endTime;
        this.detailsText = detailsText;
        this.enabledBox = enabledBox;
        this.planName = planName;
        this.autoRenewBox = autoRenewBox;
        this.actionButton = actionButton;
        this.container = container;
    }

    @Override
    public void run() {
        activity.showPlanInfo(
                statusText,
                planJson,
                progressBar,
                startTime,
                endTime,
                detailsText,
                enabledBox,
                planName,
                autoRenewBox,
                actionButton,
                container
        );
    }
}
