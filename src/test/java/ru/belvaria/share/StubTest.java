package ru.belvaria.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        server.setChangesWaitMillis(300);
        server.addAccount(EMAIL, PASSWORD);
        System.setProperty("belvaria.server", server.url());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        // FileProvider keeps its roots in a static cache, which would point at an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After public void stopServer() {
        server.stop();
        System.clearProperty("belvaria.server");
    }

    /** Registers another device of the same account; answers {token, device_id}. */
    JSONObject login(String deviceName) throws Exception {
        return NetworkClient.postJson("/v1/auth/login", new JSONObject()
            .put("email", EMAIL).put("password", PASSWORD).put("device_name", deviceName), null);
    }

    /** Stores a session for this device as the sign-in dialog does. */
    String signIn() throws Exception {
        JSONObject answer = login("Телефон");
        prefs.edit().putString("token", answer.getString("token"))
            .putString("device_id", answer.getString("device_id")).commit();
        return answer.getString("token");
    }

    Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
        return Uri.fromFile(file);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20L);
        }
    }
}
