/*
 * Encrypts and decrypts clip text with one 32-byte key kept in the shared preferences. encryptText
 * seals a JSON payload of text and html with AES-GCM and adds a keyed hash of the plaintext.
 * decryptText reverses the sealing in place on a received item. ensureKey creates the key on first
 * use, while key only reads it and throws if it is missing, so decryption needs a key set up
 * earlier.
 */
package ru.belvaria.share;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class CryptoBox {
    /**
     * Bound as associated data on both encryption and decryption; a payload sealed under other
     * associated data fails authentication.
     */
    private static final byte[] AAD = "belvaria:text:v1".getBytes(StandardCharsets.UTF_8);

    private CryptoBox() { }

    static JSONObject encryptText(Context context, String text, String html) throws Exception {
        byte[] key = ensureKey(context);
        // A fresh random 12-byte nonce on each call, sent alongside the ciphertext.
        byte[] nonce = new byte[12]; new SecureRandom().nextBytes(nonce);
        String payload = new JSONObject().put("text", text).put("html", html == null ? "" : html).toString();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(AAD);
        byte[] sealed = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update("belvaria:text-hash:v1\0".getBytes(StandardCharsets.UTF_8));
        // The zero byte separates text from html, so text "ab" with html "c" hashes differently
        // from "a" with "bc".
        mac.update(text.getBytes(StandardCharsets.UTF_8)); mac.update((byte) 0);
        mac.update((html == null ? "" : html).getBytes(StandardCharsets.UTF_8));
        byte[] hash = mac.doFinal();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        // Gives 64 lowercase hex characters for the 32-byte MAC.
        for (byte value : hash) hex.append(String.format("%02x", value & 0xff));
        return new JSONObject()
            .put("encrypted_payload", Base64.encodeToString(sealed, Base64.NO_WRAP))
            .put("encryption_nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            .put("encryption_version", 1)
            .put("content_hash", hex.toString());
    }

    static void decryptText(Context context, JSONObject item) throws Exception {
        if (item.isNull("encrypted_payload")) return;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag size matches encryption; a wrong key, a wrong nonce or an altered
        // payload makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(context), "AES"),
            new GCMParameterSpec(128, Base64.decode(item.getString("encryption_nonce"), Base64.DEFAULT)));
        cipher.updateAAD(AAD);
        JSONObject payload = new JSONObject(new String(cipher.doFinal(
            Base64.decode(item.getString("encrypted_payload"), Base64.DEFAULT)), StandardCharsets.UTF_8));
        // Overwrites text and html on the caller's object, and missing fields become empty
        // strings.
        item.put("text", payload.optString("text")); item.put("html", payload.optString("html"));
    }

    private static byte[] key(Context context) {
        byte[] key = Base64.decode(context.getSharedPreferences(ClipConfig.PREFS, Context.MODE_PRIVATE)
            .getString("encryption_key", ""), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Unlike ensureKey, this never creates a key.
        if (key.length != 32) throw new IllegalStateException("Нет ключа шифрования");
        return key;
    }

    static byte[] ensureKey(Context context) {
        String encoded = context.getSharedPreferences(ClipConfig.PREFS, Context.MODE_PRIVATE).getString("encryption_key", "");
        // A stored value that fails to decode or is not 32 bytes is replaced with a new random
        // key.
        try { byte[] existing = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); if (existing.length == 32) return existing; }
        catch (Exception ignored) { }
        byte[] key = new byte[32]; new SecureRandom().nextBytes(key);
        context.getSharedPreferences(ClipConfig.PREFS, Context.MODE_PRIVATE).edit()
            .putString("encryption_key", Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)).apply();
        return key;
    }

    static String ensureEncodedKey(Context context) {
        ensureKey(context); return context.getSharedPreferences(ClipConfig.PREFS, Context.MODE_PRIVATE).getString("encryption_key", "");
    }
}
