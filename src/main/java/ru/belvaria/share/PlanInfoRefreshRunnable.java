/*
 * Holds a plan ID and the same panel views that PlanInfoLoadRunnable carries, and on run() passes
 * them to MainActivity.fetchPlanInfo. Unlike that class it carries no JSON, name or times, only
 * the ID and the views. All fields are final, so each run forwards identical references.
 */
package ru.belvaria.share;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PlanInfoRefreshRunnable implements Runnable {
    private final MainActivity activity;
    private final String planId;
    private final TextView nameText;
    private final ProgressBar progressBar;
    private final TextView priceText;
    /**
     * monthlyBox and yearlyBox are both CheckBox, so their order at the constructor call must
     * match that of fetchPlanInfo, because nothing at compile time catches a swap.
     */
    private final CheckBox monthlyBox;
    private final CheckBox yearlyBox;
    private final Button subscribeButton;
    private final GridLayout container;

    PlanInfoRefreshRunnable(
            MainActivity activity,
            String planId,
            TextView nameText,
            ProgressBar progressBar,
            TextView priceText,
            CheckBox monthlyBox,
            CheckBox yearlyBox,
            Button subscribeButton,
            GridLayout container
    ) {
        this.activity = activity;
        this.planId = planId;
        this.nameText = nameText;
        this.progressBar = progressBar;
        this.priceText = priceText;
        this.monthlyBox = monthlyBox;
        this.yearlyBox = yearlyBox;
        this.subscribeButton = subscribeButton;
        this.container = container;
    }

    @Override
    public void run() {
        activity.fetchPlanInfo(
                planId,
                nameText,
                progressBar,
                priceText,
                monthlyBox,
                yearlyBox,
                subscribeButton,
                container
        );
    }
}
