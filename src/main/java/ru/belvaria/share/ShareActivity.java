/*
 * Receives a share intent and, when a non-empty token is stored in the "cloud" preferences,
 * forwards the intent's action, type, clip data, text and stream to ShareUploadService before
 * closing without a transition animation. With no token it shows a sign-in prompt and closes
 * without starting an upload.
 */
package ru.belvaria.share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class ShareActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("cloud", MODE_PRIVATE);
        // An absent or empty token ends the share here, so the service is never started.
        if (prefs.getString("token", "").isEmpty()) {
            Toast.makeText(this, "Сначала войдите в BelvaRia", Toast.LENGTH_SHORT).show();
            finishWithoutAnimation();
            return;
        }
        Intent source = getIntent();
        Intent service = new Intent(this, ShareUploadService.class);
        service.setAction(source.getAction());
        service.setType(source.getType());
        // The read grant travels with the clip data so the service can open the shared URIs after
        // this activity has finished.
        service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        service.setClipData(source.getClipData());
        CharSequence text = source.getCharSequenceExtra(Intent.EXTRA_TEXT);
        Uri stream = source.getParcelableExtra(Intent.EXTRA_STREAM);
        // Text is turned into a plain String because the service reads it back with
        // getStringExtra.
        if (text != null) service.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (stream != null) service.putExtra(Intent.EXTRA_STREAM, stream);
        startService(service);
        finishWithoutAnimation();
    }
    private void finishWithoutAnimation() { finish(); overridePendingTransition(0, 0); }
}
