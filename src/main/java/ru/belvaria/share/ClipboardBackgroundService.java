/*
 * Keeps a foreground service polling the server and turning new clips from other devices into
 * notifications. onCreate creates the channels, goes foreground and schedules checkLatestEvent on
 * one thread. Each run flushes the offline queue, waits for changes, pulls up to 100 items after
 * the stored sequence and routes each through notifyEvent to a per-kind builder that ends in
 * showEventNotification. The shared "cloud" preferences hold the token, the notification cursor
 * (sequence and creation time) and the user switches. No notification is shown until
 * primeNotificationCursor has set the cursor schema to 4.
 */
package ru.belvaria.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipboardBackgroundService extends Service {
    private static final String SYNC_CHANNEL = "belvaria_background_sync_no_badge_v2";
    private static final String EVENT_CHANNEL = "latest_clip_no_badge_v2";
    /**
     * Id of the ongoing service notification, also used as the request code of its open-app
     * PendingIntent.
     */
    private static final int SYNC_NOTIFICATION_ID = 4101;

    /**
     * Single-thread scheduler, so runs of checkLatestEvent never overlap and the cursor is read
     * and written by one run at a time.
     */
    private ScheduledExecutorService scheduler;

    public static void start(Context context) {
        // On Android 8 and later this obliges the service to call startForeground soon after
        // starting, which onCreate does.
        ContextCompat.startForegroundService(context, new Intent(context, ClipboardBackgroundService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ClipboardBackgroundService.class));
    }

    /**
     * Запоминает последнюю server_sequence и текущее время, чтобы уже
     * существующая история не показывалась как новые уведомления.
     */
    static void primeNotificationCursor(Context context, String token) {
        // Without a token no request is made and the schema stays below 4, so later runs keep
        // trying to prime.
        if (token == null || token.isEmpty()) return;
        try {
            // Fetches only the newest clip, whose server_sequence becomes the cursor, so
            // everything up to it counts as already seen; an empty history leaves the cursor at 0.
            JSONArray current = NetworkClient.getArray("/v1/clips?limit=1", token);
            long cursor = 0L;
            if (current.length() != 0) {
                cursor = current.getJSONObject(0).optLong("server_sequence", 0L);
            }
            // commit writes synchronously, so the schema mark is stored before the next run reads
            // it; on any exception nothing is written and priming repeats on the next run.
            context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
                .putLong("last_notification_sequence", cursor)
                .putLong("last_notification_created_ms", System.currentTimeMillis())
                .putInt("notification_cursor_schema", 4)
                .commit();
        } catch (Exception ignored) {
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate again, which restarts polling.
        return START_STICKY;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts on SYNC_CHANNEL.
        createChannels();
        startForeground(SYNC_NOTIFICATION_ID, buildServiceNotification());
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The fixed delay counts from the end of each run, so a run that sleeps 3000 ms after an
        // error is followed by the next about 3250 ms after it began sleeping.
        scheduler.scheduleWithFixedDelay(this::checkLatestEvent, 0, 250, TimeUnit.MILLISECONDS);
    }

    @Override public void onDestroy() {
        // shutdownNow interrupts a run in progress; the sleep in the error path restores the
        // interrupt flag.
        if (scheduler != null) scheduler.shutdownNow();
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("cloud", Context.MODE_PRIVATE);
    }

    private void createChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; earlier versions build notifications without a
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Прежние каналы заменяются новыми, без значка на иконке приложения.
        manager.deleteNotificationChannel("belvaria_background_sync");
        manager.deleteNotificationChannel("latest_clip");

        NotificationChannel sync = new NotificationChannel(
            SYNC_CHANNEL,
            "Фоновая синхронизация",
            NotificationManager.IMPORTANCE_LOW
        );
        sync.setDescription("Получение новых элементов BelvaRia");
        sync.setShowBadge(false);
        manager.createNotificationChannel(sync);

        NotificationChannel event = new NotificationChannel(
            EVENT_CHANNEL,
            "Новые элементы BelvaRia",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        event.setDescription("Текст и изображения с подключённых устройств");
        event.setShowBadge(false);
        manager.createNotificationChannel(event);
    }

    private Notification buildServiceNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pendingOpen = PendingIntent.getActivity(
            this,
            SYNC_NOTIFICATION_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, SYNC_CHANNEL)
            : new Notification.Builder(this);
        // Ongoing keeps the notification from being swiped away, and setNumber(0) keeps the
        // launcher count at zero.
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("BelvaRia")
            .setContentText("Фоновая синхронизация включена")
            .setContentIntent(pendingOpen)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setNumber(0);
        return builder.build();
    }

    private void checkLatestEvent() {
        // A removed token ends the service: stopSelf leads to onDestroy, which cancels the
        // schedule.
        if (prefs().getString("token", "").isEmpty()) { stopSelf(); return; }
        try {
            // The token returned here is used for the rest of the run, and queued offline items
            // are sent before new clips are read.
            String token = NetworkClient.ensureSession(this);
            OfflineQueue.flush(this, token);
            long lastSequence = prefs().getLong("last_notification_sequence", 0L);

            // Первый запуск фиксирует текущую границу истории, но не показывает
            // старые события. Уведомляются только элементы, созданные после начала слушания.
            if (prefs().getInt("notification_cursor_schema", 0) < 4) {
                primeNotificationCursor(this, token);
                return;
            }

            // Нет изменений — список элементов не запрашивается.
            JSONObject changes = NetworkClient.waitForChanges(lastSequence, token);
            if (!changes.optBoolean("changed", false)) return;
            // At most 100 items per run; when more arrived, the next run continues after the
            // highest sequence seen on this page.
            JSONArray array = NetworkClient.getArray("/v1/clips?after_sequence=" + lastSequence + "&limit=100", token);
            // Сообщает открытому приложению, что данные изменились.
            sendBroadcast(new Intent("ru.belvaria.share.SYNC_CHANGED").setPackage(getPackageName()));
            // The broadcast goes out before this check, so the open app refreshes even when the
            // page is empty; the cursor is then left unchanged.
            if (array.length() == 0) return;
            // If no creation time was stored, the current time is used, so only items created
            // after this moment are notified.
            long latestNotifiedTime = prefs().getLong("last_notification_created_ms", System.currentTimeMillis());
            String currentDeviceId = prefs().getString("device_id", "");
            long maxSequence = lastSequence;
            long maxTime = latestNotifiedTime;
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.optJSONObject(i);
                if (event == null) continue;
                // A missing server_sequence falls back to the running maximum and cannot lower it;
                // with a cursor of 40 and items at 41, 42 and 45 the new cursor is 45.
                maxSequence = Math.max(maxSequence, event.optLong("server_sequence", maxSequence));
                long eventTime = EventTime.millis(event);
                // Sequence and time advance before the filters below, so items skipped as own, too
                // old or muted are still marked as seen.
                maxTime = Math.max(maxTime, eventTime);
                String sourceDeviceId = event.optString("source_device_id", "");
                // Items sent from this device are not notified; when no device id is stored, this
                // check is off.
                if (!currentDeviceId.isEmpty() && currentDeviceId.equals(sourceDeviceId)) continue;
                // With a stored time of 1000 ms, an item created at 1000 is skipped and one
                // created at 1001 is shown.
                if (eventTime <= latestNotifiedTime) continue;
                // With notifications off in the settings the cursor still moves past the clip.
                if (!prefs().getBoolean("notifications", true)) continue;
                // A failure on one item, such as decryption or download, drops only its
                // notification, and the loop goes on.
                try { notifyEvent(event, token); } catch (Exception ignored) { }
            }
            // Курсор обновляется только после прохода всей страницы.
            prefs().edit()
                .putLong("last_notification_sequence", maxSequence)
                .putLong("last_notification_created_ms", maxTime)
                .commit();
        } catch (Exception ignored) {
            // Any error from the session, queue, network or JSON skips the cursor update, so the
            // same page is retried after the pause. Catching here also keeps the periodic schedule
            // alive, since an exception escaping a scheduled task cancels its later runs.
            try { Thread.sleep(3000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
    }

    private void notifyEvent(JSONObject event, String token) throws Exception {
        // Only text, file with a non-null file_name and attachment produce notifications; any
        // other kind is skipped.
        String kind = event.optString("kind", "");
        if ("text".equals(kind)) {
            // decryptText replaces text and html in the event in place; an item without
            // encrypted_payload keeps its fields.
            CryptoBox.decryptText(this, event);
            showTextEvent(event);
        }
        else if ("file".equals(kind) && !event.isNull("file_name")) showImageEvent(event, token);
        else if ("attachment".equals(kind)) showAttachmentEvent(event);
    }

    private void showTextEvent(JSONObject event) {
        String text = event.optString("text", "");
        // Text that is empty after decryption gives no notification.
        if (text.isEmpty()) return;
        Intent copy = new Intent(this, ClipboardCopyActivity.class);
        copy.putExtra(ClipboardCopyActivity.EXTRA_TEXT, text);
        // A JSON null html is passed as empty, which the copy activity treats as plain text.
        copy.putExtra(ClipboardCopyActivity.EXTRA_HTML, event.isNull("html") ? "" : event.optString("html", ""));
        showEventNotification(copy, "Новый текст в BelvaRia", text, null, event.optString("id", ""));
    }

    private void showImageEvent(JSONObject event, String token) throws Exception {
        String fileId = event.optString("file_name", "");
        if (fileId.isEmpty()) return;
        File dir = new File(getCacheDir(), "shared_images");
        if (!dir.exists() && !dir.mkdirs()) return;
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "a/b c.png" is stored as "a_b_c.png" inside the cache folder.
        File image = new File(dir, fileId.replaceAll("[^A-Za-z0-9._-]", "_"));
        // An existing cached file is reused without a download; the server path uses the raw
        // file_name, not the sanitized one.
        if (!image.isFile()) NetworkClient.downloadToFile("/v1/files/" + fileId, token, image, null);
        // The authority is the package name plus ".files" and must match a FileProvider
        // configuration covering this cache folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", image);
        Intent copy = new Intent(this, ClipboardCopyActivity.class);
        copy.putExtra(ClipboardCopyActivity.EXTRA_IMAGE_URI, uri.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of each side, so a 4000x3000 image previews as 1000x750; if
        // decoding fails the preview is null and the text style is used.
        options.inSampleSize = 4;
        Bitmap preview = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        showEventNotification(copy, "Новое изображение в BelvaRia", "Нажмите, чтобы скопировать в буфер", preview, event.optString("id", ""));
    }

    private void showAttachmentEvent(JSONObject event) {
        // The label falls back from original_name to file_name to a fixed default.
        String fileName = event.optString("original_name", event.optString("file_name", "Файл"));
        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        showEventNotification(open, "Новый файл в BelvaRia", fileName, null, event.optString("id", ""));
    }

    private void showEventNotification(Intent intent, String title, String body, Bitmap image, String id) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Each item id maps to a fixed request code that also serves as the notification id, so a
        // repeat of one id replaces its earlier notification. For example, hashCode -1234567 gives
        // remainder -234567, absolute value 234567 and code 238767. The remainder stays within
        // about a million, so Math.abs never overflows, and codes run from 4200 to 1004199.
        int requestCode = 4200 + Math.abs(id.hashCode() % 1000000);
        PendingIntent pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The "silent" switch posts on the low-importance sync channel instead of the event
        // channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, prefs().getBoolean("silent", false) ? SYNC_CHANNEL : EVENT_CHANNEL)
            : new Notification.Builder(this);
        // Auto-cancel removes the notification when it is tapped, and private visibility hides its
        // body on a secure lock screen.
        builder.setSmallIcon(android.R.drawable.ic_menu_set_as)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setNumber(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        if (image != null) builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(body));
        else builder.setStyle(new Notification.BigTextStyle().bigText(body));
        // A SecurityException from notify drops this notification without stopping the event loop.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(requestCode, builder.build()); }
        catch (SecurityException ignored) { }
    }
}
