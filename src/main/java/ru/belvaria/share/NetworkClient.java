/*
 * Wraps HttpURLConnection calls to the configured server. Each network call ends in request, which
 * sets timeouts and bearer auth, streams an optional body, and turns any status outside 2xx into
 * HttpStatusException carrying the server's error text. The JSON helpers read the whole answer
 * through text, which disconnects afterwards, while downloadToFile streams the body into a .part
 * file and renames it. Uploads go through send, which sizes the content Uri when it can so that
 * request can pick a fixed-length, buffered or chunked body. copy is the one buffered loop used
 * for request bodies, responses and progress.
 */
package ru.belvaria.share;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON and file calls to the BelvaRia server; every call runs off the UI thread. */
final class NetworkClient {
    private NetworkClient() {}

    /** total is -1 when the size is unknown. */
    interface ProgressListener { void onProgress(long done, long total); }

    /**
     * Thrown by request for any status outside 200–299. statusCode lets callers tell a 401 from a
     * 500; the message is the server's "error" field when the error body is JSON, otherwise a
     * generic text with the code.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;

        HttpStatusException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /** The belvaria.server property points runs and tests at another server. */
    private static String base() {
        return System.getProperty("belvaria.server", ClipConfig.SERVER);
    }

    /**
     * The whole body is trimmed and parsed; a body that is not a JSON array makes the JSONArray
     * constructor throw.
     */
    static JSONArray getArray(String path, String token) throws Exception {
        return new JSONArray(text(request("GET", path, token, null, null, -1L, null)));
    }

    static JSONObject getObject(String path, String token) throws Exception {
        return new JSONObject(text(request("GET", path, token, null, null, -1L, null)));
    }

    /** A 204 answer comes back as an empty object. */
    static JSONObject postJson(String path, JSONObject body, String token) throws Exception {
        // The length is counted in UTF-8 bytes, not chars, because request uses it as the body
        // size; a JSON body of 64 KiB or less is therefore buffered rather than streamed.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String answer = text(request("POST", path, token, "application/json; charset=utf-8",
            new ByteArrayInputStream(bytes), bytes.length, null));
        return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    static JSONObject upload(String path, Uri uri, ContentResolver resolver, String token,
                             boolean favorite, String createdAt) throws Exception {
        // The body carries only the raw file bytes, so the favourite flag and creation time travel
        // in the query string.
        return send(path + "?" + query(favorite, createdAt), uri, resolver, token, null);
    }

    static JSONObject uploadFile(String path, Uri uri, String name, ContentResolver resolver, String token,
                                 ProgressListener listener, boolean favorite, String createdAt) throws Exception {
        // The name is URL-encoded so that spaces, & or Cyrillic letters stay inside one parameter;
        // "отчёт.pdf" becomes percent-encoded UTF-8 bytes.
        return send(path + "?name=" + URLEncoder.encode(name, "UTF-8") + "&" + query(favorite, createdAt),
            uri, resolver, token, listener);
    }

    /** Writes to a temporary file first, so a broken download never leaves a partial file behind. */
    static void downloadToFile(String path, String token, File file, ProgressListener listener) throws Exception {
        HttpURLConnection connection = request("GET", path, token, null, null, -1L, null);
        // The .part file sits beside the target, so the rename below stays within one directory.
        File temp = new File(file.getAbsolutePath() + ".part");
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
            // Content-Length feeds total; it is -1 when the header is absent, which the listener
            // treats as unknown size.
            copy(input, output, connection.getContentLengthLong(), listener);
        } catch (Exception error) {
            // On any read or write failure the partial file is removed before rethrowing, and the
            // target file is left as it was.
            temp.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
        // renameTo reports failure by returning false rather than throwing, so this check is the
        // only signal of it.
        if (!temp.renameTo(file)) throw new IOException("Не удалось сохранить файл");
    }

    /** Long poll: the server answers once a clip newer than afterSequence exists or its wait ends. */
    static JSONObject waitForChanges(long afterSequence, String token) throws Exception {
        // The 90-second read timeout in request bounds how long the server can hold this call
        // before it fails with an exception.
        return getObject("/v1/changes?after_sequence=" + afterSequence, token);
    }

    static String ensureSession(Context context) {
        String token = context.getSharedPreferences(ClipConfig.PREFS, Context.MODE_PRIVATE).getString("token", "");
        // A missing token and a stored empty string both count as signed out.
        if (token == null || token.isEmpty()) throw new IllegalStateException("Требуется вход в аккаунт");
        return token;
    }

    static void reportError(String token, String message) {
        try {
            // Any failure, network or HTTP, is swallowed so that reporting an error does not raise
            // a second one into the caller.
            postJson("/v1/errors", new JSONObject().put("message", message), token);
        } catch (Exception ignored) {
        }
    }

    private static String query(boolean favorite, String createdAt) throws Exception {
        // A null createdAt is sent as an empty value rather than left out; favorite=true with null
        // gives "favorite=true&created_at=".
        return "favorite=" + favorite + "&created_at=" + URLEncoder.encode(createdAt == null ? "" : createdAt, "UTF-8");
    }

    private static JSONObject send(String path, Uri uri, ContentResolver resolver, String token,
                                   ProgressListener listener) throws Exception {
        // -1 means unknown length. It stays -1 when the descriptor is null or fails to open, and
        // getLength itself returns -1 for content of unknown size.
        long size = -1L;
        // The descriptor is opened only to learn the size and is closed at once; the data is read
        // through a separate stream below.
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) size = descriptor.getLength();
        } catch (Exception ignored) {
        }
        // When the resolver knows no MIME type, application/octet-stream is sent.
        String type = resolver.getType(uri);
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IllegalStateException("Файл недоступен");
            return new JSONObject(text(request("POST", path, token,
                type == null ? "application/octet-stream" : type, input, size, listener)));
        }
    }

    private static HttpURLConnection request(String method, String path, String token, String type,
                                             InputStream body, long size, ProgressListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setRequestMethod(method);
        // 15 s to connect and 90 s between reads; the long read timeout leaves room for the
        // long-poll wait.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(90000);
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            // Small bodies are buffered: in streaming mode some HTTP stacks drop a 401's error text.
            if (size > 65536L) connection.setFixedLengthStreamingMode(size);
            else if (size < 0L) connection.setChunkedStreamingMode(65536);
            // A known size of 64 KiB or less, including 0, sets neither mode, so the body is
            // buffered and sent with its length: a 2 KB JSON is buffered, a 1 MB file streams with
            // a fixed length, and a Uri of unknown size streams in 64 KiB chunks.
            try (OutputStream output = connection.getOutputStream()) {
                copy(body, output, size, listener);
            }
        }
        // getResponseCode finishes sending the request and blocks until the status line arrives.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message = "Ошибка сервера: " + status;
            try (InputStream error = connection.getErrorStream()) {
                // The generic message stays when the error body is missing, is not JSON, or has no
                // "error" field.
                if (error != null) message = new JSONObject(read(error)).optString("error", message);
            } catch (Exception ignored) {
            }
            // Disconnects before throwing, because the caller never receives this connection.
            connection.disconnect();
            throw new HttpStatusException(status, message);
        }
        // On success the caller owns the connection and must read it and disconnect, as text and
        // downloadToFile do.
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception {
        try (InputStream input = connection.getInputStream()) {
            // Trimming turns an empty or whitespace-only answer, such as a 204, into "", which
            // postJson maps to an empty object.
            return read(input).trim();
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, -1L, null);
        // Decodes as UTF-8 whatever charset the response declares.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream input, OutputStream output, long total, ProgressListener listener) throws Exception {
        byte[] buffer = new byte[65536];
        long done = 0L;
        int count;
        // The listener fires after every chunk with the running byte count; with total -1 only
        // done carries information.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            done += count;
            if (listener != null) listener.onProgress(done, total);
        }
    }
}
