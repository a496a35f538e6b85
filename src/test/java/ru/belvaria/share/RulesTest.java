/*
 * Checks, with no server, the rules the queue and sync code build on: text classification,
 * encryption and key handling, clamping of server limits, and parsing of created_at. Robolectric
 * supplies the Application and its "cloud" preferences, where the test writes keys and reads
 * stored limits.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules below the queue (TextCategory, CryptoBox, ClipConfig, EventTime). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cloud", 0);

    @Test public void classifyChecksInOrder() {
        assertEquals("email", TextCategory.classify(" www.anna@example.com "));
        assertEquals("link", TextCategory.classify("https://example.org/<b>x</b>"));
        assertEquals("phone", TextCategory.classify("+7 (912) 345-67-89"));
        assertEquals("other", TextCategory.classify("123456"));
        assertEquals("other", TextCategory.classify("1234567890123456"));
        assertEquals("code", TextCategory.classify("SELECT a FROM b"));
        assertEquals("other", TextCategory.classify("```a```"));
        // 500 characters is the long_text threshold; 499 stays other.
        assertEquals("long_text", TextCategory.classify("a".repeat(500)));
        assertEquals("other", TextCategory.classify("a".repeat(499)));
        assertEquals("code", TextCategory.classify("#!/bin/sh\n" + "a".repeat(500)));
        assertEquals("other", TextCategory.classify(null));
    }

    @Test public void cryptoNeedsTheSameKey() throws Exception {
        // decryptText fills text and html back into the same object.
        JSONObject item = CryptoBox.encryptText(app, "привет", "<b>привет</b>");
        CryptoBox.decryptText(app, item);
        assertEquals("привет", item.getString("text"));
        assertEquals("<b>привет</b>", item.getString("html"));
        String key = prefs.getString("encryption_key", "");
        // A 43-character key decodes to 32 bytes and is accepted as it is. It differs from the key
        // used to encrypt, so decryption must fail.
        prefs.edit().putString("encryption_key", "A".repeat(43)).commit();
        assertArrayEquals(new byte[32], CryptoBox.ensureKey(app));
        assertThrows(Exception.class, () -> CryptoBox.decryptText(app, item));
        prefs.edit().remove("encryption_key").commit();
        Exception noKey = assertThrows(IllegalStateException.class, () -> CryptoBox.decryptText(app, item));
        assertEquals("Нет ключа шифрования", noKey.getMessage());
        // 22 characters decode to only 16 bytes, so ensureKey is expected to replace the key with
        // a new 32-byte one.
        prefs.edit().putString("encryption_key", key.substring(0, 22)).commit();
        assertEquals(32, CryptoBox.ensureKey(app).length);
        assertNotEquals(key.substring(0, 22), prefs.getString("encryption_key", ""));
    }

    @Test public void rememberLimitsClampsOnlyLimits() throws Exception {
        // Zero and negative limits clamp to 1. Used and quota bytes are stored unchanged, and a
        // missing plan is stored as starter.
        ClipConfig.rememberLimits(app, new JSONObject().put("max_attachment_bytes", 0)
            .put("max_image_bytes", -5).put("image_used_bytes", -2).put("image_quota_bytes", 0));
        assertEquals(1, ClipConfig.maxAttachmentBytes(app));
        assertEquals(1, ClipConfig.maxImageBytes(app));
        assertEquals(-2, prefs.getLong("image_used_bytes", 9));
        assertEquals(0, prefs.getLong("image_quota_bytes", 9));
        assertEquals("starter", prefs.getString("account_plan", ""));
    }

    @Test public void eventTimeReadsIsoForms() throws Exception {
        // t is the result for the plain Z form; the other forms add their fraction in
        // milliseconds.
        long t = 1704164645000L;
        assertEquals(t, millis("2024-01-02T03:04:05Z"));
        assertEquals(t + 123, millis("2024-01-02T03:04:05.123Z"));
        // A .5 fraction is 500 ms, and 06:04:05+03:00 is the same instant as 03:04:05Z.
        assertEquals(t + 500, millis("2024-01-02T06:04:05.5+03:00"));
        // Digits past milliseconds are ignored: .123456 gives 123.
        assertEquals(t + 123, millis("2024-01-02T03:04:05.123456Z"));
        // A space instead of T, an invalid month and a missing field all give 0.
        assertEquals(0, millis("2024-01-02 03:04:05"));
        assertEquals(0, millis("2024-13-02T03:04:05Z"));
        assertEquals(0, EventTime.millis(new JSONObject()));
    }

    private static long millis(String iso) throws Exception {
        return EventTime.millis(new JSONObject().put("created_at", iso));
    }
}
