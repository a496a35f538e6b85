package ru.belvaria.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 1: a share from another app reaches the server through ShareActivity and ShareUploadService. */
public class ShareJobTest extends StubTest {
    private void share(Intent send) {
        Robolectric.buildActivity(ShareActivity.class, send).setup();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) Robolectric.buildService(ShareUploadService.class, service).create().startCommand(0, 1);
    }

    @Test public void sharedTextReachesServerEncrypted() throws Exception {
        signIn();
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " https://example.org/page "));
        waitFor(() -> "Сохранено и синхронизировано".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray clips = server.clips(EMAIL);
        assertEquals(1, clips.length());
        JSONObject clip = clips.getJSONObject(0);
        assertEquals("link", clip.getString("category"));
        assertFalse(clip.toString().contains("example.org"));
        CryptoBox.decryptText(app, clip);
        assertEquals("https://example.org/page", clip.getString("text"));
    }
}
