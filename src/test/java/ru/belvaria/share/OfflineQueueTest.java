/*
 * Tests OfflineQueue without any screen, by reading and writing its JSON files under the app's
 * files dir. A signed-out queue lives in offline_queue.json, with an offline_queue.json.bak beside
 * it. A signed-in queue lives in offline_queue-<u>.json, where u is the account id carried in the
 * token's first part. The tests cover adoption of the signed-out queue, merging with server
 * history, and flush outcomes under the StubServer plans and tokens. They also cover reuse of
 * local attachments and recovery from a corrupt file.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** OfflineQueue's owner files, de-duplication, limits, backups and flush errors. */
public class OfflineQueueTest extends StubTest {
    private JSONArray json(File file) throws Exception {
        return new JSONArray(Files.readString(file.toPath()));
    }

    private File files(String name) {
        return new File(app.getFilesDir(), name);
    }

    private OfflineQueue.SyncResult flush(String token) {
        return OfflineQueue.flush(app, token);
    }

    @Test public void ownerFilesAndAdoption() throws Exception {
        OfflineQueue.enqueueText(app, "a");
        OfflineQueue.enqueueText(app, "b");
        File legacy = files("offline_queue.json");
        String dup = json(legacy).getJSONObject(0).getString("id");
        // StubServer tokens are base64url JSON, a dot and a signature; the JSON's u field is the
        // account id that names the owned queue file.
        String user = new JSONObject(new String(Base64.getUrlDecoder().decode(signIn().split("\\.")[0]))).getString("u");
        File owned = files("offline_queue-" + user + ".json");
        // The owned file gets one entry whose id equals the first legacy entry's id, so adoption
        // has a duplicate to drop.
        Files.writeString(owned.toPath(), "[{\"id\":\"" + dup + "\",\"text\":\"owned\"}]");
        // The device is signed in now, so the new entry lands in the owned file, not the legacy
        // one.
        OfflineQueue.enqueueText(app, "c");
        assertEquals(2, json(owned).length());
        OfflineQueue.adoptLocalQueue(app);
        JSONArray merged = json(owned);
        // Three, not four: the legacy entry that shares the id is dropped and the owned copy
        // ("owned") is kept. The other legacy entry is added after the owned ones, and both legacy
        // files are removed.
        assertEquals(3, merged.length());
        assertEquals("owned", merged.getJSONObject(0).getString("text"));
        assertEquals("c", merged.getJSONObject(1).getString("text"));
        assertEquals("b", merged.getJSONObject(2).getString("text"));
        assertFalse(legacy.exists() || files("offline_queue.json.bak").exists());
    }

    @Test public void mergeDropsDuplicatesAndSortsNewestFirst() throws Exception {
        // Shared fields of three local-only attachments of 10 bytes.
        String local = "\"kind\":\"attachment\",\"local_only\":true,\"size_bytes\":10,";
        Files.writeString(files("offline_queue.json").toPath(), "[{\"id\":\"q\",\"created_at\":\"2024-01-01T00:00:02Z\"},"
            + "{\"id\":\"la\"," + local + "\"original_name\":\"a.pdf\",\"source_device_name\":\"P\"},"
            + "{\"id\":\"lb\"," + local + "\"original_name\":\"A.pdf\",\"source_device_name\":\"P\",\"created_at\":\"2024-01-01T00:00:03Z\"},"
            + "{\"id\":\"lc\"," + local + "\"original_name\":\"a.pdf\",\"source_device_name\":\"T\",\"created_at\":\"2024-01-01T00:00:01Z\"}]");
        // Of the three attachments only lb and lc are expected to remain, and q appears once. The
        // expected order, newest first, matches created_at seconds s 5, lb 3, q 2 (the queue
        // copy's time) and lc 1.
        JSONArray merged = OfflineQueue.mergeWithHistory(app, new JSONArray("[{\"id\":\"q\",\"created_at\":\"2024-01-01T00:00:09Z\"},"
            + "{\"id\":\"s\",\"created_at\":\"2024-01-01T00:00:05Z\"}]"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < merged.length(); i++) ids.append(merged.getJSONObject(i).getString("id")).append(' ');
        assertEquals("s lb q lc ", ids.toString());
        assertEquals(3, OfflineQueue.pendingCount(app));
    }

    @Test public void flushKeepsAttachmentsLocalOnStarterAndImagesOverLimit() throws Exception {
        String token = signIn();
        // StubServer accepts attachments only on premium, so on starter this one cannot go up.
        OfflineQueue.enqueueAttachment(app, file("a.bin", new byte[3]), app.getContentResolver(), "a.bin", 3);
        // (10 << 20) + 1 is 10485761 bytes, one over StubServer's starter image limit of 10 MB.
        OfflineQueue.enqueueImage(app, file("p.png", new byte[(10 << 20) + 1]), app.getContentResolver());
        // Keeping items local is not an error on starter: the pass reports an empty error, with
        // both items still pending and marked local_only.
        OfflineQueue.SyncResult starter = flush(token);
        assertEquals("", starter.error);
        assertEquals(2, starter.pending);
        JSONArray queue = OfflineQueue.mergeWithHistory(app, new JSONArray());
        for (int i = 0; i < 2; i++) assertTrue(queue.getJSONObject(i).getBoolean("local_only"));
        assertEquals(0, server.clips(EMAIL).length());
        server.setPlan(EMAIL, "premium");
        // On premium both fit (a 25 MB image limit, and attachments allowed) and go up, the
        // attachment first.
        OfflineQueue.SyncResult premium = flush(token);
        assertEquals(2, premium.uploaded);
        assertEquals(0, premium.pending);
        assertEquals("a.bin", server.clips(EMAIL).getJSONObject(0).getString("original_name"));
    }

    @Test public void unauthorizedEndsThePass() throws Exception {
        String token = signIn();
        // Changes the last character of the signature, so StubServer's HMAC check fails and it
        // answers 401.
        String bad = token.substring(0, token.length() - 1) + (token.endsWith("A") ? "B" : "A");
        OfflineQueue.enqueueText(app, "one");
        OfflineQueue.enqueueAttachment(app, file("x.bin", new byte[3]), app.getContentResolver(), "x.bin", 3);
        OfflineQueue.SyncResult result = flush(bad);
        assertEquals("Требуется вход в аккаунт", result.error);
        // The first 401 ends the pass, so both entries stay pending and none reaches the server.
        assertEquals(2, result.pending);
        assertEquals(0, server.clips(EMAIL).length());
        // Had the pass gone on, the starter plan would have marked the attachment local-only.
        assertFalse(OfflineQueue.mergeWithHistory(app, new JSONArray()).toString().contains("\"local_only\":true"));
    }

    @Test public void flushRefusesWithoutTokenOrWhileBusy() throws Exception {
        OfflineQueue.enqueueText(app, "one");
        // An empty token is refused with the sign-in message and counts as unsuccessful.
        OfflineQueue.SyncResult none = flush("");
        assertEquals("Требуется вход в аккаунт", none.error);
        assertEquals(1, none.pending);
        assertFalse(none.successful());
        // Sets the private static flag that marks a flush as running, so this call meets a busy
        // queue; a busy pass is expected to count as successful.
        Field busy = OfflineQueue.class.getDeclaredField("flushInProgress");
        busy.setAccessible(true);
        busy.set(null, true);
        try {
            OfflineQueue.SyncResult result = flush(signIn());
            assertEquals("sync_busy", result.error);
            assertTrue(result.successful());
        } finally {
            // The flag is static, so it must be reset or it would leak into later tests in the
            // same run.
            busy.set(null, false);
        }
    }

    @Test public void localAttachmentIsReusedByNameAndSize() throws Exception {
        // Caps attachments at 1 byte, below the 3-byte file.
        prefs.edit().putLong("max_attachment_bytes", 1).commit();
        Uri uri = file("r.txt", new byte[3]);
        String id = OfflineQueue.enqueueLocalAttachment(app, uri, app.getContentResolver(), "r.txt", 3).getString("id");
        // The same name and size give back the existing entry, with one stored copy.
        assertEquals(id, OfflineQueue.enqueueLocalAttachment(app, uri, app.getContentResolver(), "r.txt", 3).getString("id"));
        assertEquals(1, files("local_attachments").list().length);
        // A different size makes a new entry, so two are pending.
        assertNotEquals(id, OfflineQueue.enqueueLocalAttachment(app, uri, app.getContentResolver(), "r.txt", 4).getString("id"));
        assertEquals(2, OfflineQueue.pendingCount(app));
    }

    @Test public void corruptQueueFallsBackToBackup() throws Exception {
        OfflineQueue.enqueueText(app, "a");
        OfflineQueue.enqueueText(app, "b");
        Files.writeString(files("offline_queue.json").toPath(), "[{");
        // With the main file unreadable, the count comes from the .bak, which is expected to hold
        // one entry, the queue as it was before the second enqueue.
        assertEquals(1, OfflineQueue.pendingCount(app));
        Files.writeString(files("offline_queue.json.bak").toPath(), "[{");
        // With both files unreadable, reading fails with an IllegalStateException.
        Exception error = assertThrows(IllegalStateException.class, () -> OfflineQueue.pendingCount(app));
        assertEquals("Локальная очередь повреждена", error.getMessage());
    }
}
