/*
 * Runs the share path the way the system would start it. share() builds ShareActivity with a SEND
 * intent and, if the activity started a service, runs ShareUploadService by hand through create,
 * startCommand and destroy, because Robolectric only records started services. Outcomes are read
 * from the latest toast and from the clips StubServer holds.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A share from another app reaches the server through ShareActivity and ShareUploadService. */
public class ShareJobTest extends StubTest {
    private boolean share(Intent send) {
        // Clears earlier toasts so that a leftover message cannot satisfy the next wait.
        ShadowToast.reset();
        Robolectric.buildActivity(ShareActivity.class, send).setup();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) Robolectric.buildService(ShareUploadService.class, service).create().startCommand(0, 1).destroy();
        // True when the activity handed the work to the service.
        return service != null;
    }

    private void share(String type, String name, byte[] bytes) throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, file(name, bytes)));
    }

    private static Intent text() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    private static void waitForToast(String prefix) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so waiting before any toast is shown
        // does not throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }

    @Test public void sharedTextReachesServerEncrypted() throws Exception {
        signIn();
        share(text().putExtra(Intent.EXTRA_TEXT, " https://example.org/page "));
        waitFor(() -> "Сохранено и синхронизировано".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray clips = server.clips(EMAIL);
        assertEquals(1, clips.length());
        JSONObject clip = clips.getJSONObject(0);
        assertEquals("link", clip.getString("category"));
        // The server copy must hold only ciphertext, while the category is sent in the clear.
        assertFalse(clip.toString().contains("example.org"));
        CryptoBox.decryptText(app, clip);
        // Decryption gives back the trimmed text.
        assertEquals("https://example.org/page", clip.getString("text"));
    }

    @Test public void imageUploadsAndFileStaysLocalOnStarter() throws Exception {
        signIn();
        share("image/png", "photo.png", new byte[] {7, 8, 9});
        waitForToast("Сохранено и синхронизировано");
        assertEquals(3, server.clips(EMAIL).getJSONObject(0).getLong("size_bytes"));
        share("application/pdf", "report.pdf", new byte[] {1, 2, 3});
        // On starter a PDF is kept locally as one pending item marked local_only.
        waitForToast("Сохранено локально · ожидает отправки: 1");
        assertTrue(OfflineQueue.mergeWithHistory(app, new JSONArray()).getJSONObject(0).getBoolean("local_only"));
    }

    @Test public void failedSharesExplainThemselves() throws Exception {
        // Signed out, the activity starts no service and asks the user to sign in.
        assertFalse(share(text().putExtra(Intent.EXTRA_TEXT, "hi")));
        assertEquals("Сначала войдите в BelvaRia", ShadowToast.getTextOfLatestToast());

        signIn();
        share(text());
        waitForToast("Не удалось отправить: Нет данных для отправки");

        // With the server down, the text is kept in the queue.
        server.stop();
        share(text().putExtra(Intent.EXTRA_TEXT, "hi"));
        waitForToast("Сохранено локально · ожидает отправки: 1");
    }
}
