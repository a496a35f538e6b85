/*
 * Robolectric tests for the background sync service, the boot receiver and the copy activity,
 * using the server object and preferences inherited from StubTest. The sync tests start the
 * service, wait until it records its notification cursor, then post clips from a second signed-in
 * device and poll for the resulting notifications. stopService destroys the service and joins any
 * thread still inside checkLatestEvent, so that work does not spill into the next test. The copy
 * tests post a notification first and check that the activity clears it and fills the clipboard.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The sync service notifies new clips, boot starts it, a tap copies a clip. */
public class BackgroundSyncJobTest extends StubTest {
    /**
     * Set by startPrimed; it stays null in tests that never start the service, which stopService
     * checks.
     */
    private ServiceController<ClipboardBackgroundService> service;

    @After public void stopService() throws InterruptedException {
        if (service == null) return;
        service.destroy();
        // Each thread whose stack mentions checkLatestEvent is joined for up to 10 s, so it
        // finishes before the next test sets up.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (Arrays.toString(thread.getStackTrace()).contains("checkLatestEvent")) thread.join(10000L);
    }

    private void startPrimed() throws InterruptedException {
        service = Robolectric.buildService(ClipboardBackgroundService.class).create();
        // Waiting until notification_cursor_schema reads 4 marks the service as primed; a clip
        // posted before this point, such as "старое", must not be notified.
        waitFor(() -> prefs.getInt("notification_cursor_schema", 0) == 4);
    }

    private static String later(int minutes) {
        // Gives an ISO-8601 instant the given number of minutes ahead of now, so clips posted in
        // one test get increasing creation times; later(2) is two minutes after the call.
        return Instant.ofEpochMilli(System.currentTimeMillis() + minutes * 60000L).toString();
    }

    private List<Notification> notes() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private boolean notified(String text) {
        // Matches the exact body text; String.valueOf turns a missing text into "null", which
        // matches no clip.
        return notes().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test public void notifiesNewClipsFromOtherDevices() throws Exception {
        String own = signIn();
        String other = login("Ноутбук").getString("token");
        postText(other, "старое", later(1));
        startPrimed();
        postText(other, "привет", later(2));
        waitFor(() -> notified("привет"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        NetworkClient.upload("/v1/clips/file", file("p.png", png.toByteArray()), app.getContentResolver(), other, false, later(3));
        // A clip posted with this device's own token must not add a notification; the count of
        // four below relies on that.
        postText(own, "своё", later(4));
        server.setPlan(EMAIL, "premium");
        NetworkClient.uploadFile("/v1/clips/attachment", file("r.pdf", new byte[] {1}), "report.pdf",
            app.getContentResolver(), other, null, false, later(5));
        // Waiting for the clip posted last and then counting detects both a missed and a
        // duplicated notification.
        waitFor(() -> notified("report.pdf"));
        assertEquals(4, notes().size()); // the service's own, text, image, attachment
        assertTrue(notes().stream().anyMatch(n -> n.extras.get(Notification.EXTRA_PICTURE) != null));
    }

    @Test public void settingsShapeNotificationsAndSignOutStops() throws Exception {
        signIn();
        String other = login("Ноутбук").getString("token");
        // With notifications turned off, no notification is expected for the next clip.
        prefs.edit().putBoolean("notifications", false).commit();
        startPrimed();
        long sequence = postText(other, "тихо", later(1)).getLong("server_sequence");
        // The service still advances last_notification_sequence, so the test waits on that value
        // instead of on a notification that never comes.
        waitFor(() -> prefs.getLong("last_notification_sequence", 0L) == sequence);
        // Only the service's own notification is present.
        assertEquals(1, notes().size());

        prefs.edit().putBoolean("notifications", true).putBoolean("silent", true).commit();
        postText(other, "беззвучно", later(2));
        waitFor(() -> notes().size() == 2);
        // Silent mode moves every notification, the service's own included, to the no-badge
        // channel.
        for (Notification note : notes()) assertEquals("belvaria_background_sync_no_badge_v2", note.getChannelId());

        prefs.edit().remove("token").commit();
        // Removing the token signs the account out, and the service is expected to notice and stop
        // itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the broadcast started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test public void bootStartsSyncOnlyWhenSignedIn() throws Exception {
        // Signed out, so a boot starts nothing.
        assertNull(boot());
        signIn();
        assertEquals(ClipboardBackgroundService.class.getName(), boot().getComponent().getClassName());
    }

    private ClipData copy(String extra, String value, String html) {
        // A notification is pre-posted under NOTIFICATION_ID so the assertion below can show that
        // the activity cancels it.
        app.getSystemService(NotificationManager.class).notify(ClipboardCopyActivity.NOTIFICATION_ID, new Notification());
        Robolectric.buildActivity(ClipboardCopyActivity.class, new Intent()
            .putExtra(extra, value).putExtra(ClipboardCopyActivity.EXTRA_HTML, html)).setup();
        assertTrue(notes().isEmpty());
        return app.getSystemService(ClipboardManager.class).getPrimaryClip();
    }

    @Test public void copyActivityCopiesTextHtmlOrImage() {
        // An empty HTML extra gives a plain-text clip with no HTML part, as the next assertion
        // checks.
        ClipData clip = copy(ClipboardCopyActivity.EXTRA_TEXT, "привет", "");
        assertEquals("привет", clip.getItemAt(0).getText().toString());
        assertNull(clip.getItemAt(0).getHtmlText());
        clip = copy(ClipboardCopyActivity.EXTRA_TEXT, "жирный", "<b>жирный</b>");
        assertEquals("<b>жирный</b>", clip.getItemAt(0).getHtmlText());
        String uri = "content://ru.belvaria.share.files/shared_images/a.png";
        // An image URI extra is copied as a URI item rather than as text.
        assertEquals(Uri.parse(uri), copy(ClipboardCopyActivity.EXTRA_IMAGE_URI, uri, "").getItemAt(0).getUri());
    }
}
