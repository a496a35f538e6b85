/*
 * Starts the foreground sync service when this receiver fires, but only if a session token is
 * stored.
 */
package ru.belvaria.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) return;
        try {
            // A refused start is swallowed, and nothing is retried here.
            ClipboardBackgroundService.start(context);
        } catch (Exception ignored) {
        }
    }
}
