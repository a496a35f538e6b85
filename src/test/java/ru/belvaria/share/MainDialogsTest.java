/*
 * Robolectric tests of MainActivity's dialogs talking to the StubServer that StubTest starts. Each
 * test opens the activity, presses the account or upload button, and fills the dialog that opens
 * by hint or label through type, click and find. It then checks the outcome on screen, in the
 * "cloud" preferences and in the clips the server holds. Dialogs are reached only through
 * ShadowDialog.getLatestDialog, so dialog() must be called after the click that shows a dialog. A
 * root taken from it keeps pointing at that dialog even after a newer one opens.
 */
package ru.belvaria.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Upload, sign-in, password reset, settings and plan info from the main screen. */
public class MainDialogsTest extends StubTest {
    /**
     * Idles the main looper first so that a dialog shown by a posted task is already on screen;
     * the decor view is the root that find and texts search.
     */
    static View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void type(View root, String hint, String value) {
        find(root, EditText.class, hint).setText(value);
    }

    static void click(View root, String label) {
        find(root, Button.class, label).performClick();
    }

    /**
     * Looks only at the most recent dialog, so it suits waitFor right after a submit that should
     * dismiss that dialog.
     */
    static boolean dialogClosed() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Creates the file under the cache dir and turns it into a content Uri through the
     * FileProvider authority. It then presses upload and answers the activity started for result
     * with RESULT_OK and that Uri. It needs an opened activity, because the answer goes to the
     * next started-for-result intent.
     */
    void pick(MainActivity activity, String path) throws Exception {
        Uri uri = FileProvider.getUriForFile(app, "ru.belvaria.share.files", new File(file(path, new byte[] {1}).getPath()));
        activity.findViewById(R.id.uploadButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void uploadSendsImageAndPremiumFileAndKeepsStarterFileLocal() throws Exception {
        signIn();
        MainActivity activity = open();
        // The image is expected to reach the server at once as a clip of kind "file".
        pick(activity, "shared_images/photo.png");
        waitFor(() -> server.clips(EMAIL).length() == 1);
        assertEquals("file", server.clips(EMAIL).getJSONObject(0).getString("kind"));
        // On the starter plan a plain file is expected to stay on the device, shown with the "only
        // on this device" note.
        pick(activity, "downloads/notes.txt");
        waitFor(() -> content(activity).contains("notes.txt") && content(activity).contains("только на этом устройстве"));
        // setPlan changes no clip, so the server's /changes long poll reports nothing new. The
        // test sends the sync broadcast and waits for the stored plan to turn premium before it
        // picks the next file.
        server.setPlan(EMAIL, "premium");
        syncChanged();
        waitFor(() -> "premium".equals(prefs.getString("account_plan", "")));
        pick(activity, "downloads/big.txt");
        // Checked right after the pick, while the upload is still running.
        assertNotNull(find(activity.getWindow().getDecorView(), UploadProgressView.class, ""));
        waitFor(() -> content(activity).contains("big.txt") && status(activity).startsWith("Синхронизировано"));
        // On premium the same kind of file is uploaded and keeps its original name on the server.
        assertTrue(server.clips(EMAIL).toString().contains("\"original_name\":\"big.txt\""));
    }

    @Test public void signInAdoptsQueueStartsSyncAndSignOutStopsIt() throws Exception {
        // Queued while signed out, so the item must be adopted by the account after sign-in before
        // it can appear in the list.
        OfflineQueue.enqueueText(app, "до входа");
        MainActivity activity = open();
        activity.findViewById(R.id.accountButton).performClick();
        View form = dialog();
        type(form, "Email", EMAIL);
        type(form, "Пароль", "wrong");
        // A wrong password must show the server's 401 text in the form and leave the dialog open.
        click(form, "Войти");
        waitFor(() -> texts(form).contains("Неверный email или пароль"));
        type(form, "Пароль", PASSWORD);
        click(form, "Войти");
        waitFor(MainDialogsTest::dialogClosed);
        assertFalse(prefs.getString("device_id", "").isEmpty());
        assertEquals(4, prefs.getInt("notification_cursor_schema", 0));
        // Expects the background service to be the first service started after sign-in.
        assertEquals(ClipboardBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> status(activity).startsWith("Синхронизировано") && content(activity).contains("до входа"));

        activity.findViewById(R.id.accountButton).performClick();
        // The token is asserted with no wait, so sign-out must clear it synchronously with the
        // click and stop the service started above.
        click(dialog(), "Выйти из аккаунта");
        assertEquals("", prefs.getString("token", ""));
        assertNotNull(shadowOf(app).getNextStoppedService());
        waitFor(() -> status(activity).startsWith("Вход не выполнен"));
    }

    @Test public void passwordResetNeedsTheMailedCode() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.accountButton).performClick();
        // The reset form opens as a new dialog, so form is taken after this click.
        click(dialog(), "Забыли пароль?");
        View form = dialog();
        // Empty fields are rejected without a request: the message is asserted with no waitFor.
        click(form, "Сменить пароль");
        assertTrue(texts(form).contains("Заполните email, код и новый пароль"));
        type(form, "Email", EMAIL);
        click(form, "Получить код");
        waitFor(() -> texts(form).contains("Код отправлен"));
        // StubServer draws codes as 100000 + nextInt(900000), which stays within 100000..999999,
        // so "000000" can never match.
        type(form, "Код из письма", "000000");
        type(form, "Новый пароль", "new-secret");
        click(form, "Сменить пароль");
        waitFor(() -> texts(form).contains("Неверный код"));
        // resetCode returns the last code the server issued for the account, the one the mail
        // would carry.
        type(form, "Код из письма", server.resetCode(EMAIL));
        click(form, "Сменить пароль");
        waitFor(MainDialogsTest::dialogClosed);
        // Logs in through /auth/login, where the server now holds new-secret as the password.
        NetworkClient.postJson("/v1/auth/login", new JSONObject().put("email", EMAIL)
            .put("password", "new-secret").put("device_name", "x"), null);
    }

    @Test public void settingsStoreChoicesAndApplyAnotherDevicesKey() throws Exception {
        signIn();
        // A key for another device, in base64url form without padding or line breaks.
        String foreign = Base64.encodeToString(new byte[32], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        prefs.edit().putString("encryption_key", foreign).commit();
        // A second device posts the text with the foreign key. The key is then removed, so the
        // list shown on opening cannot decrypt that item.
        postText(login("Ноутбук").getString("token"), "чужой ключ", "2026-01-01T10:00:00Z");
        prefs.edit().remove("encryption_key").commit();
        MainActivity activity = open();
        assertTrue(content(activity).contains("Не удалось расшифровать"));
        activity.findViewById(R.id.accountButton).performClick();
        View form = dialog();
        // The dialog is expected to show the key this device now holds.
        assertTrue(texts(form).contains(prefs.getString("encryption_key", "-")));
        type(form, "Ключ с другого устройства", foreign);
        // A repeat that differs by one character must be refused on the spot, before anything is
        // applied.
        type(form, "Повторите ключ", foreign + "A");
        click(form, "Применить ключ");
        assertTrue(texts(form).contains("Ключи не совпадают"));
        type(form, "Повторите ключ", foreign);
        click(form, "Применить ключ");
        // Once the foreign key is applied, the item that could not be decrypted must show its
        // text.
        waitFor(() -> content(activity).contains("чужой ключ"));

        activity.findViewById(R.id.accountButton).performClick();
        View settings = dialog();
        type(settings, "Имя устройства", "Планшет");
        // Spinner position 1 is expected to store a page size of 50.
        find(settings, Spinner.class, "").setSelection(1);
        find(settings, CheckBox.class, "Уведомлять о новых элементах").setChecked(false);
        find(settings, CheckBox.class, "Уведомления без звука").setChecked(true);
        // Values are asserted right after the click, so Save must write the preferences
        // synchronously.
        click(settings, "Сохранить");
        assertEquals(50, prefs.getInt("page_size", 0));
        assertEquals("Планшет", prefs.getString("device_name", ""));
        assertTrue(!prefs.getBoolean("notifications", true) && prefs.getBoolean("silent", false));
    }

    @Test public void planInfoShowsThePlanAndBillingAnswersUnpaid() throws Exception {
        signIn();
        server.setPlan(EMAIL, "premium");
        MainActivity activity = open();
        activity.findViewById(R.id.accountButton).performClick();
        // The plan dialog opens over the account dialog and is read as the latest one.
        click(dialog(), "Тариф");
        View plan = dialog();
        waitFor(() -> texts(plan).contains("Премиум"));
        // StubServer prices premium at 299 a month and reports a monthly period once setPlan has
        // set its start time, so the "no period" line must be absent.
        assertTrue(texts(plan).contains("299") && !texts(plan).contains("Период: нет"));
        CheckBox monthly = find(plan, CheckBox.class, "Помесячно");
        assertTrue(monthly.isChecked());
        // Monthly and yearly act as one choice: checking yearly must clear monthly.
        find(plan, CheckBox.class, "На год").setChecked(true);
        assertFalse(monthly.isChecked());
        // StubServer answers every subscribe request with 402 and "Оплата не прошла", which the
        // dialog is expected to show after its own prefix.
        click(plan, "Оформить подписку");
        waitFor(() -> texts(plan).contains("Подписка не оформлена: Оплата не прошла"));
    }
}
