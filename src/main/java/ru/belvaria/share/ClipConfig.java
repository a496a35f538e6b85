/*
 * Reads and stores the per-account size limits and plan kept in the shared "cloud" preferences,
 * with defaults used until the server sends them.
 */
package ru.belvaria.share;

import android.content.Context;

import org.json.JSONObject;

final class ClipConfig {
    static final String SERVER = "https://api.example";
    static final String PREFS = "cloud";

    private ClipConfig() {}

    /**
     * Defaults to 100 MiB (104857600 bytes) until rememberLimits stores a server value.
     */
    static long maxAttachmentBytes(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("max_attachment_bytes", 100L * 1024L * 1024L);
    }

    static long maxImageBytes(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("max_image_bytes", 10L * 1024L * 1024L);
    }

    static void rememberLimits(Context context, JSONObject me) {
        // Limits below 1 are raised to 1, so a server value of 0 is stored as 1 byte; absent
        // fields fall back to the same defaults as the getters.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("max_attachment_bytes", Math.max(1L, me.optLong("max_attachment_bytes", 100L * 1024L * 1024L)))
            .putLong("max_image_bytes", Math.max(1L, me.optLong("max_image_bytes", 10L * 1024L * 1024L)))
            .putString("account_plan", me.optString("plan", "starter"))
            .putLong("image_used_bytes", me.optLong("image_used_bytes", 0L))
            .putLong("image_quota_bytes", me.optLong("image_quota_bytes", 0L))
            .apply();
    }
}
