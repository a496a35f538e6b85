/*
 * Copies a clip handed over by a notification tap onto the system clipboard and then closes at
 * once. An image URI takes priority over text, and text is copied as HTML only when non-empty HTML
 * came with it. With neither extra present nothing is copied, but the notification cancel and
 * finish still run.
 */
package ru.belvaria.share;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class ClipboardCopyActivity extends Activity {
    /**
     * Extra keys that ClipboardBackgroundService fills when it builds the tap intent.
     */
    public static final String EXTRA_TEXT = "belvaria_text";
    public static final String EXTRA_HTML = "belvaria_html";
    public static final String EXTRA_IMAGE_URI = "belvaria_image_uri";
    public static final int NOTIFICATION_ID = 4102;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        String html = getIntent().getStringExtra(EXTRA_HTML);
        String imageUri = getIntent().getStringExtra(EXTRA_IMAGE_URI);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (imageUri != null && !imageUri.isEmpty()) {
            clipboard.setPrimaryClip(ClipData.newUri(getContentResolver(), "BelvaRia image", Uri.parse(imageUri)));
            Toast.makeText(this, "Изображение скопировано в буфер", Toast.LENGTH_SHORT).show();
        }
        else if (text != null && !text.isEmpty()) {
            ClipData data = html == null || html.isEmpty()
                ? ClipData.newPlainText("BelvaRia", text)
                : ClipData.newHtmlText("BelvaRia", text, html);
            clipboard.setPrimaryClip(data);
            Toast.makeText(this, "Скопировано в буфер", Toast.LENGTH_SHORT).show();
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
        finish();
        // Called after finish to suppress the closing animation.
        overridePendingTransition(0, 0);
    }
}
