/*
 * Keeps a per-account JSON queue of clips captured offline (texts, plus images and attachments
 * copied into app storage) and uploads them later. Each enqueue method copies any content to a
 * private file, builds an item with baseItem and appends it under LOCK through read and write,
 * which pick the file from ownerKey on every call. flush uploads items from a snapshot taken under
 * LOCK, then rereads the file and drops only the finished ids, so items queued during the upload
 * survive. mergeWithHistory removes duplicates between queued items and server history for
 * display. writeFile keeps a ".bak" copy of the previous queue, and readFile falls back to it.
 */
package ru.belvaria.share;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only class. Every read-modify-write of a queue file runs inside one synchronized (LOCK)
 * block, so appends, removals and flush results from different threads do not overwrite each
 * other.
 */
final class OfflineQueue {
    private static final String QUEUE_FILE = "offline_queue.json";
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK and changed only in flush. While it is true, a second flush returns
     * "sync_busy" instead of uploading the same snapshot again.
     */
    private static boolean flushInProgress = false;

    private OfflineQueue() {
    }

    /**
     * Returns "local" when there is no token or it cannot be parsed. Otherwise it
     * Base64url-decodes the part of the token before the first dot, parses that as JSON and takes
     * field "u". The value is lowercased and every character except hex digits and hyphens is
     * removed, so it is safe in a file name; for example, "AB-12/x" becomes "ab-12".
     */
    private static String ownerKey(Context context) {
        String token = context.getSharedPreferences("cloud", Context.MODE_PRIVATE).getString("token", "");
        if (token == null || token.isEmpty()) {
            return "local";
        }
        try {
            // split with limit 2 returns the whole token when it has no dot, and that whole string
            // is then decoded.
            byte[] raw = Base64.decode(token.split("\\.", 2)[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String user = new JSONObject(new String(raw, StandardCharsets.UTF_8)).optString("u", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^0-9a-f-]", "");
            // A "u" value with no allowed characters, such as "zzz", filters to empty and also
            // maps to the shared "local" queue.
            return user.isEmpty() ? "local" : user;
        } catch (Exception ignored) {
            return "local";
        }
    }

    /**
     * "local" uses the plain file name and any other owner gets its own suffixed file. Signing in
     * or out therefore changes which file later read and write calls use.
     */
    private static File queueFile(Context context) {
        String key = ownerKey(context);
        return new File(context.getFilesDir(), "local".equals(key) ? QUEUE_FILE : "offline_queue-" + key + ".json");
    }

    /**
     * Moves items queued while signed out into the signed-in owner's queue. Owned items are added
     * first, so when markUnique finds a duplicate, the owned copy is kept and the legacy copy is
     * dropped.
     */
    static void adoptLocalQueue(Context context) {
        synchronized (LOCK) {
            File owned = queueFile(context);
            File legacy = new File(context.getFilesDir(), QUEUE_FILE);
            // Returns when the owner is "local", because both paths are the same file and there is
            // nothing to merge. It also returns when neither the legacy file nor its backup
            // exists. A backup on its own is enough to continue, because readFile can recover from
            // it.
            if (owned.equals(legacy) || !legacy.isFile() && !new File(legacy.getAbsolutePath() + ".bak").isFile()) {
                return;
            }
            // readFile throws IllegalStateException if both copies are unreadable. The method then
            // exits before writing, and nothing is deleted.
            JSONArray ownedQueue = readFile(owned);
            JSONArray legacyQueue = readFile(legacy);
            Set<String> seen = new HashSet<>();
            JSONArray merged = new JSONArray();
            for (int index = 0; index < ownedQueue.length(); index++) {
                JSONObject item = ownedQueue.optJSONObject(index);
                if (item != null && markUnique(item, seen)) {
                    merged.put(item);
                }
            }
            for (int index = 0; index < legacyQueue.length(); index++) {
                JSONObject item = legacyQueue.optJSONObject(index);
                if (item != null && markUnique(item, seen)) {
                    merged.put(item);
                }
            }
            // writeFile throws on failure, so the deletes below run only after the merged queue is
            // on disk.
            writeFile(owned, merged);
            legacy.delete();
            // The legacy backup must go too. Otherwise the early-return check and readFile would
            // bring the old items back.
            new File(legacy.getAbsolutePath() + ".bak").delete();
        }
    }

    /**
     * The item is built outside the lock, and only the read-append-write runs under LOCK. The
     * category from TextCategory.classify replaces baseItem's default "other".
     */
    static void enqueueText(Context context, String text) throws Exception {
        JSONObject item = baseItem(context, "text");
        item.put("text", text);
        item.put("category", TextCategory.classify(text));
        synchronized (LOCK) {
            JSONArray queue = read(context);
            queue.put(item);
            write(context, queue);
        }
    }

    /**
     * Copies the image into pending_uploads under a random UUID. The extension comes from the
     * resolver's MIME type; for example, "image/png" gives "<uuid>.png", and an unknown or null
     * type gives ".img".
     */
    static void enqueueImage(Context context, Uri uri, ContentResolver resolver) throws Exception {
        String id = UUID.randomUUID().toString();
        String mime = resolver.getType(uri);
        String extension = ".img";
        if ("image/jpeg".equals(mime)) extension = ".jpg";
        else if ("image/png".equals(mime)) extension = ".png";
        else if ("image/webp".equals(mime)) extension = ".webp";
        else if ("image/gif".equals(mime)) extension = ".gif";

        File directory = new File(context.getFilesDir(), "pending_uploads");
        // mkdirs runs only when the directory is missing, and a false result there is treated as
        // fatal.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Не удалось создать локальное хранилище");
        }
        File destination = new File(directory, id + extension);
        // If reading or writing throws, the method exits before the item is built, so this copy is
        // never queued.
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                throw new IllegalStateException("Изображение недоступно");
            }
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }

        JSONObject item = baseItem(context, "file");
        // Replaces the random id from baseItem with one built from the same UUID as the file name,
        // which ties the id to the stored file.
        item.put("id", "offline-" + id);
        item.put("offline_path", destination.getAbsolutePath());
        item.put("file_name", destination.getName());
        synchronized (LOCK) {
            JSONArray queue = read(context);
            queue.put(item);
            write(context, queue);
        }
    }

    /**
     * Returns the stored item, new or reused. It first looks for an earlier local-only attachment
     * with the same display name and a matching size whose file still exists. If it finds one, it
     * updates that entry's flags instead of copying the content again.
     */
    static JSONObject enqueueLocalAttachment(
        Context context,
        Uri uri,
        ContentResolver resolver,
        String displayName,
        long sizeBytes
    ) throws Exception {
        synchronized (LOCK) {
            JSONArray queue = read(context);
            for (int index = 0; index < queue.length(); index++) {
                JSONObject existing = queue.optJSONObject(index);
                if (existing != null && existing.optBoolean("local_only")
                    && "attachment".equals(existing.optString("kind"))
                    && displayName.equals(existing.optString("original_name"))) {
                    long existingSize = existing.optLong("size_bytes", -1L);
                    // An unknown size (zero or less) on either side counts as a match. For
                    // example, sizeBytes 0 matches an existing 5000, but 4000 does not match 5000.
                    boolean sameSize = sizeBytes <= 0L || existingSize <= 0L || sizeBytes == existingSize;
                    if (sameSize && new File(existing.optString("offline_path", "")).isFile()) {
                        // Rechecks the size against the current limit, which may have changed
                        // since the item was stored. The two flags are always set as opposites.
                        boolean fitsCurrentLimit = existing.optLong("size_bytes", sizeBytes)
                            <= ClipConfig.maxAttachmentBytes(context);
                        existing.put("pending_upload", fitsCurrentLimit);
                        existing.put("local_only", !fitsCurrentLimit);
                        // existing is the object stored inside queue, so writing queue saves the
                        // changed flags.
                        write(context, queue);
                        return existing;
                    }
                }
            }
        }
        // From here the new copy is made outside the lock. The queue is read again under LOCK
        // before the item is appended.
        String id = UUID.randomUUID().toString();
        File directory = new File(context.getFilesDir(), "local_attachments");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Не удалось создать локальное хранилище");
        }
        // Any character other than Latin or Cyrillic letters, digits, dot, underscore, space or
        // hyphen becomes "_"; for example, "a/b:c.txt" becomes "a_b_c.txt". The UUID prefix keeps
        // names unique.
        String safeName = displayName.replaceAll("[^A-Za-zА-Яа-я0-9._ -]", "_");
        File destination = new File(directory, id + "-" + safeName);
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new IllegalStateException("Файл недоступен");
            byte[] buffer = new byte[131072];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        JSONObject item = baseItem(context, "attachment");
        // Uses the "local-" prefix, where the other enqueue methods use "offline-".
        item.put("id", "local-" + id);
        item.put("offline_path", destination.getAbsolutePath());
        item.put("original_name", displayName);
        // A caller size of zero or less is replaced by the length of the copied file.
        item.put("size_bytes", sizeBytes > 0L ? sizeBytes : destination.length());
        // A size above maxAttachmentBytes stores the item as local-only and not pending. flush
        // re-evaluates the item on each run.
        boolean fitsCurrentLimit = item.optLong("size_bytes", sizeBytes)
            <= ClipConfig.maxAttachmentBytes(context);
        item.put("pending_upload", fitsCurrentLimit);
        item.put("local_only", !fitsCurrentLimit);
        synchronized (LOCK) {
            JSONArray queue = read(context);
            queue.put(item);
            write(context, queue);
        }
        return item;
    }

    /**
     * Makes the same sanitized copy as enqueueLocalAttachment, but into pending_attachments, and
     * always queues the item as pending. flush later decides by plan and size whether it uploads.
     */
    static void enqueueAttachment(Context context, Uri uri, ContentResolver resolver,
                                  String displayName, long sizeBytes) throws Exception {
        String id = UUID.randomUUID().toString();
        File directory = new File(context.getFilesDir(), "pending_attachments");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Не удалось создать локальное хранилище");
        }
        String safeName = displayName.replaceAll("[^A-Za-zА-Яа-я0-9._ -]", "_");
        File destination = new File(directory, id + "-" + safeName);
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new IllegalStateException("Файл недоступен");
            byte[] buffer = new byte[131072];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        JSONObject item = baseItem(context, "attachment");
        item.put("id", "offline-" + id);
        item.put("offline_path", destination.getAbsolutePath());
        item.put("original_name", displayName);
        item.put("size_bytes", sizeBytes > 0L ? sizeBytes : destination.length());
        synchronized (LOCK) {
            JSONArray queue = read(context);
            queue.put(item);
            write(context, queue);
        }
    }

    /**
     * Builds the list shown to the user: unique queued items, then server items not already seen,
     * newest first. It also removes duplicate entries from the queue file.
     */
    static JSONArray mergeWithHistory(Context context, JSONArray uploaded) {
        List<JSONObject> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        synchronized (LOCK) {
            JSONArray queue = read(context);
            JSONArray nextQueue = new JSONArray();
            // Walks from the end, so among duplicates the most recently appended entry is kept.
            for (int index = queue.length() - 1; index >= 0; index--) {
                JSONObject item = queue.optJSONObject(index);
                if (item != null && markUnique(item, seen)) {
                    items.add(item);
                    nextQueue.put(item);
                }
            }
            // Writes only when something was dropped. Example: queue [A, B, A'] where A' shares
            // A's id gives nextQueue [A', B], which is reversed to [B, A'] to restore file order.
            if (nextQueue.length() != queue.length()) {
                JSONArray ordered = new JSONArray();
                for (int index = nextQueue.length() - 1; index >= 0; index--) {
                    JSONObject item = nextQueue.optJSONObject(index);
                    if (item != null) {
                        ordered.put(item);
                    }
                }
                write(context, ordered);
            }
        }
        // Runs outside the lock. Queue items already filled seen, so a server item with the same
        // id, path or local key as a queued item is skipped.
        for (int index = 0; index < uploaded.length(); index++) {
            JSONObject item = uploaded.optJSONObject(index);
            // Server items flagged pending_upload are excluded.
            if (item != null && !item.optBoolean("pending_upload") && markUnique(item, seen)) {
                items.add(item);
            }
        }
        // Sorts by EventTime.millis descending, then server_sequence descending (queue items
        // default to 0), then id in reverse string order, so equal items get a fixed order.
        items.sort((left, right) -> {
            long leftTime = EventTime.millis(left);
            long rightTime = EventTime.millis(right);
            int timeCompare = Long.compare(rightTime, leftTime);
            if (timeCompare != 0) return timeCompare;
            long leftSequence = left.optLong("server_sequence", 0L);
            long rightSequence = right.optLong("server_sequence", 0L);
            int sequenceCompare = Long.compare(rightSequence, leftSequence);
            if (sequenceCompare != 0) return sequenceCompare;
            return right.optString("id", "").compareTo(left.optString("id", ""));
        });
        JSONArray merged = new JSONArray();
        for (JSONObject item : items) {
            merged.put(item);
        }
        return merged;
    }

    /**
     * Collects up to three keys: the id, a normalized path, and for local-only attachments a name,
     * size and device key. The item counts as new only if none of its keys is in seen, and only
     * then are all its keys added, so a rejected item adds nothing.
     */
    private static boolean markUnique(JSONObject item, Set<String> seen) {
        Set<String> keys = new HashSet<>();
        String id = item.optString("id", "").trim();
        if (!id.isEmpty()) {
            keys.add("id:" + id);
        }
        String path = item.optString("offline_path", "").trim();
        if (!path.isEmpty()) {
            try {
                // The canonical path resolves "." and ".." parts and links, and it is lowercased,
                // so paths that differ only in case count as one. If canonicalization throws, the
                // absolute path is used instead.
                keys.add("path:" + new File(path).getCanonicalPath().toLowerCase(Locale.ROOT));
            } catch (Exception ignored) {
                keys.add("path:" + new File(path).getAbsolutePath().toLowerCase(Locale.ROOT));
            }
        }
        if (item.optBoolean("local_only") && "attachment".equals(item.optString("kind"))) {
            String originalName = item.optString("original_name", "").trim().toLowerCase(Locale.ROOT);
            long sizeBytes = item.optLong("size_bytes", -1L);
            String sourceDevice = item.optString("source_device_name", "").trim().toLowerCase(Locale.ROOT);
            // A missing size (-1) or a blank name adds no content key, but an empty device name
            // still does. For example, two local-only copies of "Doc.PDF" of size 10 from one
            // device collide here, even with different ids and paths.
            if (!originalName.isEmpty() && sizeBytes >= 0L) {
                keys.add("local-attachment:" + originalName + ":" + sizeBytes + ":" + sourceDevice);
            }
        }
        for (String key : keys) {
            if (seen.contains(key)) {
                return false;
            }
        }
        seen.addAll(keys);
        return true;
    }

    /**
     * Drops every entry whose id matches, deletes its local file, and drops null entries along the
     * way. The queue is rewritten even when nothing matched.
     */
    static void remove(Context context, String id) {
        synchronized (LOCK) {
            JSONArray queue = read(context);
            JSONArray next = new JSONArray();
            for (int index = 0; index < queue.length(); index += 1) {
                JSONObject item = queue.optJSONObject(index);
                if (item == null) continue;
                if (id.equals(item.optString("id"))) {
                    String path = item.optString("offline_path", "");
                    if (!path.isEmpty()) new File(path).delete();
                } else {
                    next.put(item);
                }
            }
            write(context, next);
        }
        // Sent after LOCK is released. setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent("ru.belvaria.share.SYNC_CHANGED").setPackage(context.getPackageName()));
    }

    /**
     * Updates only the first entry with the id. Setting favorite also makes the item eligible for
     * upload; unsetting it leaves the upload flags as they are. The queue is rewritten even
     * without a match.
     */
    static void setFavorite(Context context, String id, boolean favorite) {
        synchronized (LOCK) {
            JSONArray queue = read(context);
            for (int index = 0; index < queue.length(); index += 1) {
                JSONObject item = queue.optJSONObject(index);
                if (item != null && id.equals(item.optString("id", ""))) {
                    try {
                        item.put("is_favorite", favorite);
                        if (favorite) {
                            item.put("local_only", false);
                            item.put("pending_upload", true);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
            write(context, queue);
        }
    }

    /**
     * Returns counts and the first error. Without a token nothing is uploaded, and the result
     * carries the current pending count.
     */
    static SyncResult flush(Context context, String token) {
        if (token == null || token.isEmpty()) return new SyncResult(0, pendingCount(context), "Требуется вход в аккаунт");
        final JSONArray snapshot;
        synchronized (LOCK) {
            // A concurrent flush is reported as "sync_busy", which SyncResult.successful treats as
            // success.
            if (flushInProgress) return new SyncResult(0, read(context).length(), "sync_busy");
            flushInProgress = true;
            // Uploads run on this snapshot without holding LOCK. Flag changes made to snapshot
            // items are not saved by themselves; only the completed and keepLocalOnly sets reach
            // the file.
            snapshot = read(context);
        }
        try {
        if (snapshot.length() > 0) {
            try {
                ClipConfig.rememberLimits(context, NetworkClient.getObject("/v1/account/limits", token));
            } catch (Exception ignored) {
                // Ошибка получения лимитов не прерывает синхронизацию.
            }
        }
        int uploaded = 0;
        String lastError = "";
        Set<String> completed = new HashSet<>();
        Set<String> keepLocalOnly = new HashSet<>();
        // Falls back to "starter" when no plan is stored. Below, only "premium" allows attachments
        // to upload.
        String plan = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)
            .getString("account_plan", "starter");

        for (int index = 0; index < snapshot.length(); index += 1) {
            JSONObject item = snapshot.optJSONObject(index);
            if (item == null) continue;
            String kind = item.optString("kind");
            File file = "text".equals(kind) ? null : new File(item.optString("offline_path", ""));
            // A missing file gets Long.MAX_VALUE, so when size_bytes is also absent the item fails
            // every limit and is kept local-only.
            long fileSize = file != null && file.isFile() ? file.length() : Long.MAX_VALUE;
            // A stored size_bytes takes priority over the real file length.
            long itemSize = item.optLong("size_bytes", fileSize);
            boolean fitsCurrentLimit;
            if ("text".equals(kind)) {
                fitsCurrentLimit = true;
            } else if ("attachment".equals(kind)) {
                fitsCurrentLimit = "premium".equals(plan)
                    && itemSize <= ClipConfig.maxAttachmentBytes(context);
            } else {
                fitsCurrentLimit = itemSize <= ClipConfig.maxImageBytes(context);
            }
            // Items over the limit are marked by id and skipped. Their flags are written later,
            // onto the freshly reread queue.
            if (!fitsCurrentLimit) {
                try {
                    item.put("local_only", true);
                    item.put("pending_upload", false);
                } catch (Exception ignored) {
                }
                keepLocalOnly.add(item.optString("id"));
                continue;
            }
            if (item.optBoolean("local_only")) {
                try {
                    item.put("local_only", false);
                    item.put("pending_upload", true);
                } catch (Exception ignored) {
                }
            }
            try {
                if ("text".equals(kind)) {
                    // Text is encrypted by CryptoBox before posting, and the item's timestamp,
                    // favorite flag and category travel with it.
                    JSONObject body = CryptoBox.encryptText(context, item.optString("text"), "");
                    body.put("created_at", item.optString("created_at", ""));
                    body.put("favorite", item.optBoolean("is_favorite"));
                    body.put("category", item.optString("category", "other"));
                    NetworkClient.postJson("/v1/clips/text", body, token);
                } else if (file != null && file.isFile()) {
                    if ("attachment".equals(kind)) {
                        NetworkClient.uploadFile(
                            "/v1/clips/attachment",
                            Uri.fromFile(file),
                            item.optString("original_name", file.getName()),
                            context.getContentResolver(),
                            token,
                            null,
                            item.optBoolean("is_favorite"),
                            item.optString("created_at", "")
                        );
                    } else {
                        NetworkClient.upload(
                            "/v1/clips/file",
                            Uri.fromFile(file),
                            context.getContentResolver(),
                            token,
                            item.optBoolean("is_favorite"),
                            item.optString("created_at", "")
                        );
                    }
                    // The local copy is deleted only after the upload call returned without
                    // throwing.
                    file.delete();
                } else {
                    // An item whose file is gone stays queued. Only the first error message is
                    // kept, and the loop continues.
                    if (lastError.isEmpty()) {
                        lastError = "Локальный файл больше не найден";
                    }
                    continue;
                }
                completed.add(item.optString("id"));
                uploaded += 1;
            } catch (Exception error) {
                if (lastError.isEmpty()) {
                    lastError = error.getMessage() == null
                        ? "Неизвестная ошибка синхронизации"
                        : error.getMessage();
                }
                // A 401 stops the loop, because every remaining request would use the same token.
                // Other errors only skip the current item.
                if (error instanceof NetworkClient.HttpStatusException
                    && ((NetworkClient.HttpStatusException) error).statusCode == 401) {
                    break;
                }
            }
        }
        // Rereads the current file instead of writing the snapshot back, so items added or removed
        // during the uploads are kept. Completed ids are removed and over-limit ids get local-only
        // flags.
        if (!completed.isEmpty() || !keepLocalOnly.isEmpty()) {
            synchronized (LOCK) {
                JSONArray current = read(context);
                JSONArray remaining = new JSONArray();
                for (int index = 0; index < current.length(); index += 1) {
                    JSONObject item = current.optJSONObject(index);
                    if (item != null && !completed.contains(item.optString("id"))) {
                        if (keepLocalOnly.contains(item.optString("id"))) {
                            try {
                                item.put("local_only", true);
                                item.put("pending_upload", false);
                            } catch (Exception ignored) {
                            }
                        }
                        remaining.put(item);
                    }
                }
                write(context, remaining);
            }
            context.sendBroadcast(new Intent("ru.belvaria.share.SYNC_CHANGED").setPackage(context.getPackageName()));
        }
        // Counts every remaining entry, including local-only ones that will not upload.
        int pending = pendingCount(context);
        if (!lastError.isEmpty()) {
            NetworkClient.reportError(token, "offline-sync: " + lastError + " · pending=" + pending);
        }
        return new SyncResult(uploaded, pending, lastError);
        } finally {
            // Runs even when read or write threw, so a failed flush never leaves later flushes
            // permanently busy.
            synchronized (LOCK) {
                flushInProgress = false;
            }
        }
    }

    /**
     * Counts raw entries, including null and local-only ones. It throws IllegalStateException if
     * both copies of the queue are unreadable.
     */
    static int pendingCount(Context context) {
        synchronized (LOCK) {
            return read(context).length();
        }
    }

    /**
     * Sets the defaults shared by every kind. The device name comes from the "device_name"
     * preference, or manufacturer plus model when it is unset.
     */
    private static JSONObject baseItem(Context context, String kind) throws Exception {
        JSONObject item = new JSONObject();
        item.put("id", "offline-" + UUID.randomUUID());
        item.put("kind", kind);
        item.put("created_at", isoNow());
        String deviceName = context.getSharedPreferences("cloud", Context.MODE_PRIVATE).getString(
            "device_name",
            Build.MANUFACTURER + " " + Build.MODEL
        );
        item.put("source_device_name", deviceName);
        item.put("category", "other");
        item.put("is_favorite", false);
        item.put("pending_upload", true);
        item.put("owner_id", ownerKey(context));
        return item;
    }

    /**
     * UTC time with milliseconds and a literal Z. A new formatter is made on each call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONArray read(Context context) {
        return readFile(queueFile(context));
    }

    private static JSONArray readFile(File file) {
        // Only when neither the file nor its backup exists is the queue treated as empty.
        if (!file.isFile() && !new File(file.getAbsolutePath() + ".bak").isFile()) return new JSONArray();
        try (FileInputStream input = new FileInputStream(file)) {
            // Reads up to the length the file reported and parses only the bytes actually read, so
            // a short read still yields valid input.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (Exception error) {
            // A missing, unreadable or unparseable queue falls back to its ".bak" copy. It throws
            // only when there is no separate backup or the backup also fails.
            File backup = new File(file.getAbsolutePath() + ".bak");
            if (!backup.isFile() || backup.equals(file)) {
                throw new IllegalStateException("Локальная очередь повреждена", error);
            }
            try (FileInputStream input = new FileInputStream(backup)) {
                byte[] bytes = new byte[(int) backup.length()];
                int offset = 0;
                while (offset < bytes.length) {
                    int read = input.read(bytes, offset, bytes.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
                return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
            } catch (Exception cause) {
                throw new IllegalStateException("Локальная очередь повреждена", cause);
            }
        }
    }

    private static void write(Context context, JSONArray queue) {
        writeFile(queueFile(context), queue);
    }

    /**
     * Writes to ".tmp", then replaces the old backup with the current file, then renames the temp
     * file into place. After success, ".bak" holds the previous version. Any failure deletes the
     * temp file and throws IllegalStateException.
     */
    private static void writeFile(File file, JSONArray queue) {
        File backup = new File(file.getAbsolutePath() + ".bak");
        File temp = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(queue.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            // Forces the bytes to disk before the renames, so a crash cannot leave a renamed but
            // empty queue.
            output.getFD().sync();
            if (backup.exists() && !backup.delete()) {
                throw new IllegalStateException("Не удалось обновить резервную очередь");
            }
            if (file.exists() && !file.renameTo(backup)) {
                throw new IllegalStateException("Не удалось сохранить резервную очередь");
            }
            if (!temp.renameTo(file)) {
                // If the temp file cannot take the main name, the just-saved backup is moved back
                // so readers still find a queue.
                if (backup.isFile()) backup.renameTo(file);
                throw new IllegalStateException("Не удалось заменить локальную очередь");
            }
        } catch (Exception error) {
            temp.delete();
            throw new IllegalStateException("Не удалось сохранить локальную очередь", error);
        }
    }

    /**
     * Result of one flush. A null error is normalized to "", so callers can call isEmpty on it
     * directly.
     */
    static final class SyncResult {
        final int uploaded;
        final int pending;
        final String error;

        SyncResult(int uploaded, int pending, String error) {
            this.uploaded = uploaded;
            this.pending = pending;
            this.error = error == null ? "" : error;
        }

        /**
         * A busy result counts as success, because another flush is already handling the queue.
         */
        boolean successful() {
            return error.isEmpty() || "sync_busy".equals(error);
        }
    }
}
