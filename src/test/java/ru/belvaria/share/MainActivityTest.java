/*
 * Robolectric tests for the main screen. Each test builds state through the server object, a
 * second device's login and OfflineQueue, opens MainActivity through StubTest helpers, and checks
 * the rendered cards, status line and tabs. Cards are located by the text they show, and buttons
 * inside a card are then found by their label. Results that depend on the network are awaited with
 * waitFor, while local actions such as queue edits or tab clicks are checked at once.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** The main screen against the stand-in server. */
public class MainActivityTest extends StubTest {
    @Test public void historyMergesServerAndQueueAndReloadsOnSync() throws Exception {
        String token = signIn();
        String other = login("Ноутбук").getString("token");
        // The laptop clip gets an earlier creation time than the phone clip, so the newest-first
        // order below can be checked.
        postText(other, "с ноутбука", "2026-01-01T10:00:00Z");
        // An upload to the image endpoint from the other device with a null creation time; its
        // card is expected to show an ".img" name and no "null" text.
        NetworkClient.upload("/v1/clips/file", file("p", new byte[1]), app.getContentResolver(), other, false, null);
        OfflineQueue.enqueueText(app, "в очереди");
        postText(token, "с телефона", "2026-01-01T11:00:00Z");
        MainActivity activity = open();
        String shown = content(activity);
        // The pending count of 1 comes from the one queued text; the status is passed as the
        // failure message so a mismatch shows what was rendered.
        assertTrue(status(activity), status(activity).startsWith("Синхронизировано · ожидает отправки: 1"));
        // Queued items come before server clips, and server clips are shown newest first: the
        // 11:00 phone clip precedes the 10:00 laptop clip.
        assertTrue(shown.indexOf("в очереди") < shown.indexOf("с телефона"));
        assertTrue(shown.indexOf("с телефона") < shown.indexOf("с ноутбука"));
        assertTrue(shown.contains("Ноутбук") && shown.contains("ожидает отправки") && shown.contains(".img") && !shown.contains("null"));
        // The storage footer is expected to read as "used из total".
        assertTrue(((TextView) activity.findViewById(R.id.footerStorageText)).getText().toString().contains(" из "));

        postText(other, "новый", "2026-01-01T12:00:00Z");
        // A sync change notice makes the screen reload, which is why the new clip appears without
        // reopening.
        syncChanged();
        waitFor(() -> content(activity).contains("новый"));

        // With the server stopped, the next reload fails and the status must switch to offline
        // while queued items stay listed.
        server.stop();
        activity.findViewById(R.id.allTab).performClick();
        syncChanged();
        waitFor(() -> status(activity).startsWith("Нет связи с сервером"));
        assertTrue(content(activity).contains("в очереди"));
    }

    static int cards(MainActivity activity) {
        // Counts the direct children of the list: one per card in list mode, one per row in grid
        // mode.
        return ((ViewGroup) activity.findViewById(R.id.content)).getChildCount();
    }

    /** The card in list mode that shows text. */
    static View card(MainActivity activity, String text) {
        // Returns the first child whose texts contain the given text, so callers must pass text
        // unique to one card.
        ViewGroup content = activity.findViewById(R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            if (texts(content.getChildAt(index)).contains(text)) return content.getChildAt(index);
        }
        throw new AssertionError("no card " + text);
    }

    @Test public void tabsSearchAndCategoryFilterTheHistory() throws Exception {
        // Four queued items and no sign-in, so every card comes from the local queue.
        OfflineQueue.enqueueText(app, "https://example.org");
        OfflineQueue.enqueueText(app, "Просто текст");
        OfflineQueue.enqueueImage(app, file("a.png", new byte[] {1}), app.getContentResolver());
        JSONObject report = OfflineQueue.enqueueLocalAttachment(app, file("r.pdf", new byte[] {2}), app.getContentResolver(), "отчёт.pdf", 1);
        OfflineQueue.setFavorite(app, report.getString("id"), true);
        MainActivity activity = open();
        // All four queued items show on the "all" tab.
        assertEquals(4, cards(activity));
        activity.findViewById(R.id.imageTab).performClick();
        assertTrue(cards(activity) == 1 && content(activity).contains(".img"));
        activity.findViewById(R.id.fileTab).performClick();
        assertTrue(cards(activity) == 1 && content(activity).contains("отчёт.pdf"));
        activity.findViewById(R.id.favoriteTab).performClick();
        assertTrue(cards(activity) == 1 && content(activity).contains("отчёт.pdf"));
        assertTrue(activity.findViewById(R.id.favoriteTab).isSelected() && !activity.findViewById(R.id.allTab).isSelected());
        activity.findViewById(R.id.allTab).performClick();
        ((EditText) activity.findViewById(R.id.searchInput)).setText("ПРОСТО");
        assertTrue(cards(activity) == 1 && content(activity).contains("Просто текст"));
        ((EditText) activity.findViewById(R.id.searchInput)).setText("");
        ((Spinner) activity.findViewById(R.id.categorySpinner)).setSelection(2);
        // Idling the looper lets the spinner's selection callback run; position 2 is expected to
        // keep only the link entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards(activity) == 1 && content(activity).contains("example.org"));
    }

    static void swipe(View view, float fromX, float toX) {
        // All three events share one timestamp at y = 100, with a single move halfway between
        // fromX and toX.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test public void pagesTurnByButtonsAndSwipeAndViewModeIsKept() throws Exception {
        // 25 items at 20 per page give two pages, with 5 cards on the second.
        for (int index = 0; index < 25; index++) OfflineQueue.enqueueText(app, "запись " + index);
        MainActivity activity = open();
        TextView pageInfo = activity.findViewById(R.id.pageInfo);
        assertEquals("Страница 1 из 2", pageInfo.getText().toString());
        assertEquals(20, cards(activity));
        activity.findViewById(R.id.nextPage).performClick();
        assertTrue(cards(activity) == 5 && "Страница 2 из 2".equals(pageInfo.getText().toString()));
        // A rightward swipe (100 to 300) goes back a page; the leftward one goes forward again.
        swipe(activity.findViewById(R.id.swipeRefresh), 100, 300);
        assertEquals("Страница 1 из 2", pageInfo.getText().toString());
        swipe(activity.findViewById(R.id.swipeRefresh), 300, 100);
        assertEquals("Страница 2 из 2", pageInfo.getText().toString());
        ((EditText) activity.findViewById(R.id.searchInput)).setText("запись");
        // Changing the search text returns the list to page 1.
        assertEquals("Страница 1 из 2", pageInfo.getText().toString());

        activity.findViewById(R.id.gridViewButton).performClick();
        // Grid mode puts two cards per row, so 20 cards per page render as 10 rows.
        assertEquals(10, cards(activity));
        // Reopening the activity must keep grid mode, so the chosen view mode is persisted.
        MainActivity reopened = open();
        assertTrue(reopened.findViewById(R.id.gridViewButton).isSelected() && !reopened.findViewById(R.id.listViewButton).isSelected());
        assertEquals(2, ((ViewGroup) ((ViewGroup) reopened.findViewById(R.id.content)).getChildAt(0)).getChildCount());
    }

    @Test public void cardActionsCopyShareFavouriteDeleteAndDownload() throws Exception {
        signIn();
        // The plan is raised to premium before the attachment upload below.
        server.setPlan(EMAIL, "premium");
        String other = login("Ноутбук").getString("token");
        postText(other, "пароль от wifi", "2026-01-01T10:00:00Z");
        NetworkClient.uploadFile("/v1/clips/attachment", file("plan.txt", "план".getBytes("UTF-8")), "plan.txt",
            app.getContentResolver(), other, null, false, "2026-01-01T09:00:00Z");
        OfflineQueue.enqueueText(app, "в очереди");
        MainActivity activity = open();
        find(card(activity, "пароль от wifi"), ImageButton.class, "Копировать").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("пароль от wifi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        find(card(activity, "пароль от wifi"), ImageButton.class, "Поделиться").performClick();
        // Share starts a chooser whose wrapped intent carries the clip text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("пароль от wifi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        find(card(activity, "пароль от wifi"), ImageButton.class, "Избранное").performClick();
        // Favouriting a server clip is awaited on the server side, since it goes over the network.
        waitFor(() -> server.clips(EMAIL).optJSONObject(0).optBoolean("is_favorite"));
        find(card(activity, "в очереди"), ImageButton.class, "Избранное").performClick();
        // Favouriting a queued item changes only the local queue and is visible at once.
        assertTrue(OfflineQueue.mergeWithHistory(app, new org.json.JSONArray()).getJSONObject(0).getBoolean("is_favorite"));

        waitFor(() -> content(activity).contains("plan.txt"));
        find(card(activity, "plan.txt"), ImageButton.class, "Скачать").performClick();
        // The download runs in the background; the view intent is started only after the file is
        // saved.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed URI must open through the content resolver and return the downloaded bytes.
        assertEquals("план", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));

        find(card(activity, "в очереди"), ImageButton.class, "Удалить").performClick();
        // Deleting a queued item empties the queue immediately.
        assertEquals(0, OfflineQueue.pendingCount(app));
        find(card(activity, "пароль от wifi"), ImageButton.class, "Удалить").performClick();
        // Deleting a server clip leaves only the attachment on the server and removes the card
        // from the screen.
        waitFor(() -> server.clips(EMAIL).length() == 1 && !content(activity).contains("пароль от wifi"));
    }
}
