/*
 * Base class for the Robolectric tests here. Before each test it starts StubServer on port 0 with
 * one account, sets the belvaria.server system property to its URL and resets FileProvider's root
 * cache. After each test it stops the server and clears the property. Tests build state with
 * login, signIn, file and postText, drive screens with open, find and texts, and use waitFor to
 * run the main looper while work on other threads finishes.
 */
package ru.belvaria.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.belvaria.stub.StubServer;

/** Starts the stand-in server on a free loopback port for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    static final String EMAIL = "anna@example.com";
    static final String PASSWORD = "secret1";
    StubServer server;
    Application app;
    SharedPreferences prefs;

    @Before public void startServer() throws Exception {
        server = StubServer.start(0);
        // Cuts how long the server holds a /changes request with nothing new from its 20 s default
        // to 300 ms, well inside waitFor's 10 s.
        server.setChangesWaitMillis(300);
        server.addAccount(EMAIL, PASSWORD);
        // The property is JVM-wide, so stopServer must clear it.
        System.setProperty("belvaria.server", server.url());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        // FileProvider keeps its roots in a static cache, which would point at an earlier test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After public void stopServer() {
        // stop also shuts down the server's thread pool, which ends any /changes request still
        // waiting.
        server.stop();
        System.clearProperty("belvaria.server");
    }

    /** Registers another device of the same account; answers {token, device_id}. */
    JSONObject login(String deviceName) throws Exception {
        // No token is needed, because StubServer skips authorization for /auth/ paths. Each call
        // makes a new device on the server.
        return NetworkClient.postJson("/v1/auth/login", new JSONObject()
            .put("email", EMAIL).put("password", PASSWORD).put("device_name", deviceName), null);
    }

    /** Stores a session for this device as the sign-in dialog does. */
    String signIn() throws Exception {
        JSONObject answer = login("Телефон");
        // commit writes synchronously, so the session is stored before the test goes on.
        prefs.edit().putString("token", answer.getString("token"))
            .putString("device_id", answer.getString("device_id")).commit();
        return answer.getString("token");
    }

    Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Creates parent folders so that names such as downloads/notes.txt work; the result is a
        // file: Uri.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
        return Uri.fromFile(file);
    }

    void syncChanged() {
        // setPackage limits the broadcast to this app's package.
        app.sendBroadcast(new Intent("ru.belvaria.share.SYNC_CHANGED").setPackage(app.getPackageName()));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            // Runs tasks posted to the main thread, such as UI updates from background work,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline test, so a success on the last round
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            // Sleeping gives the network and server threads time to progress.
            Thread.sleep(20L);
        }
    }

    /** Posts an encrypted text as another device of the account. */
    JSONObject postText(String token, String text, String createdAt) throws Exception {
        JSONObject body = CryptoBox.encryptText(app, text, "").put("created_at", createdAt)
            .put("favorite", false).put("category", TextCategory.classify(text));
        return NetworkClient.postJson("/v1/clips/text", body, token);
    }

    static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status line mentions the pending count once the activity has loaded, so returning
        // earlier would race that first load.
        waitFor(() -> status(activity).contains("ожидает отправки"));
        return activity;
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        // EditText, Button and CheckBox are TextViews too, so their text is included, one line per
        // view, depth-first.
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) all.append(texts(((ViewGroup) root).getChildAt(index)));
        }
        return all.toString();
    }

    /** The first view of the type whose text, hint or content description is label (any when empty). */
    static <T extends View> T find(View root, Class<T> type, String label) {
        // String.valueOf turns a missing description or hint into "null", so it does not match an
        // ordinary label.
        boolean named = label.equals(String.valueOf(root.getContentDescription()))
            || root instanceof TextView && (label.equals(((TextView) root).getText().toString())
                || label.equals(String.valueOf(((TextView) root).getHint())));
        // The root is tested before its children, so the search returns the first match in
        // depth-first layout order.
        if (type.isInstance(root) && (named || label.isEmpty())) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String content(MainActivity activity) {
        return texts(activity.findViewById(R.id.content));
    }
}
