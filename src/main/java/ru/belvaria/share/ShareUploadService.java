/*
 * Handles each shared item on one background thread. It stores the share in OfflineQueue as an
 * image, an oversized local attachment, a regular attachment or text, then calls
 * OfflineQueue.flush and reports the outcome in a toast posted to the main thread. The token read
 * from the "cloud" preferences is captured before the work starts. A non-empty token is replaced
 * by NetworkClient.ensureSession before the flush. Each command stops only its own start id, and
 * the executor shuts down when the service is destroyed.
 */
package ru.belvaria.share;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareUploadService extends Service {
    /**
     * A single thread means shares that arrive close together are queued and flushed one after
     * another, never concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("cloud", MODE_PRIVATE);
        final String token = prefs.getString("token", "");
        final String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        final Uri stream = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        executor.execute(() -> {
            String session = token;
            try {
                // An empty token reaches flush unchanged.
                if (!session.isEmpty()) session = NetworkClient.ensureSession(this);
                if (stream != null) {
                    // intent is non-null here, because stream could only have been read from a
                    // non-null intent.
                    String mime = intent.getType();
                    if (mime != null && mime.startsWith("image/")) OfflineQueue.enqueueImage(this, stream, getContentResolver());
                    else {
                        String name = displayName(stream);
                        long size = displaySize(stream);
                        // An unknown size arrives as -1, so it takes the enqueueAttachment branch
                        // unless the limit itself is below -1.
                        if (size > ClipConfig.maxAttachmentBytes(this)) OfflineQueue.enqueueLocalAttachment(this, stream, getContentResolver(), name, size);
                        else OfflineQueue.enqueueAttachment(this, stream, getContentResolver(), name, size);
                    }
                } else if (text != null && !text.trim().isEmpty()) OfflineQueue.enqueueText(this, text.trim());
                else throw new IllegalStateException("Нет данных для отправки");
                OfflineQueue.SyncResult result = OfflineQueue.flush(this, session);
                // Full success needs both a successful result and zero pending items; otherwise
                // the toast shows the pending count and any error text.
                main.post(() -> Toast.makeText(this, result.successful() && result.pending == 0
                        ? "Сохранено и синхронизировано"
                        : "Сохранено локально · ожидает отправки: " + result.pending + (result.error.isEmpty() ? "" : " · " + result.error), Toast.LENGTH_LONG).show());
            } catch (Exception error) {
                main.post(() -> Toast.makeText(this, "Не удалось отправить: " + error.getMessage(), Toast.LENGTH_LONG).show());
            } finally { stopSelf(startId); }
        });
        // With START_NOT_STICKY, the system does not restart the service with a null intent if the
        // process is killed.
        return START_NOT_STICKY;
    }
    /**
     * Any query failure, empty cursor or missing DISPLAY_NAME column falls back to the fixed
     * default name.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {}
        return "Файл";
    }

    private long displaySize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index);
            }
        } catch (Exception ignored) {}
        return -1L;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { executor.shutdown(); super.onDestroy(); }
}
