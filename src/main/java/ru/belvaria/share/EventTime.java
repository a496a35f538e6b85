package ru.belvaria.share;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Reads a clip's created_at (ISO 8601, "Z" or an offset, with or without fractions) as epoch ms. */
final class EventTime {
    private static final Pattern ISO = Pattern.compile(
        "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})");

    private EventTime() {}

    /** 0 when created_at is missing or unreadable. */
    static long millis(JSONObject item) {
        Matcher match = ISO.matcher(item == null ? "" : item.optString("created_at", "").trim());
        if (!match.matches()) return 0L;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setLenient(false);
            String zone = "Z".equals(match.group(3)) ? "+0000" : match.group(3).replace(":", "");
            String fraction = match.group(2) == null ? "0" : (match.group(2) + "00").substring(0, 3);
            return format.parse(match.group(1) + zone).getTime() + Long.parseLong(fraction);
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
