/*
 * Captures one attachment's URI, name, MIME type, size, token and pick time so that
 * MainActivity.sendAttachment can be called later, whenever the holder of this Runnable invokes
 * run(). Nothing is sent at construction, and every value is fixed then because all fields are
 * final.
 */
package ru.belvaria.share;

import android.net.Uri;

final class AttachmentUploadRunnable implements Runnable {
    private final MainActivity activity;
    private final Uri fileUri;
    private final String fileName;
    private final String mimeType;
    /**
     * sizeBytes and pickedAt are both long, and fileName, mimeType and token are all strings, so
     * a wrong argument order still compiles.
     */
    private final long sizeBytes;
    private final String token;
    private final long pickedAt;

    AttachmentUploadRunnable(
            MainActivity activity,
            Uri fileUri,
            String fileName,
            String mimeType,
            long sizeBytes,
            String token,
            long pickedAt
    ) {
        this.activity = activity;
        this.fileUri = fileUri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.token = token;
        this.pickedAt = pickedAt;
    }

    @Override
    public void run() {
        activity.sendAttachment(
                fileUri,
                fileName,
                mimeType,
                sizeBytes,
                token,
                pickedAt
        );
    }
}
