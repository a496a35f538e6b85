package ru.belvaria.share;

import android.net.Uri;

/**
 * Runnable that forwards one attachment's details to MainActivity; every value is fixed at
 * construction.
 */
final class AttachmentUploadRunnable implements Runnable {
    private final MainActivity activity;
    private final Uri fileUri;
    private final String fileName;
    private final String mimeType;
    /**
     * sizeBytes and modifiedAt are both long, and fileName, mimeType and token are all strings, so
     * a wrong argument order still compiles.
     */
    private final long sizeBytes;
    private final String token;
    private final long modifiedAt;

    AttachmentUploadRunnable(
            MainActivity activity,
            Uri fileUri,
            String fileName,
            String mimeType,
            long sizeBytes,
            String token,
            long modifiedAt
    ) {
        this.activity = activity;
        this.fileUri = fileUri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.token = token;
        this.modifiedAt = modifiedAt;
    }

    @Override
    public void run() {
        activity.sendAttachment(
                fileUri,
                fileName,
                mimeType,
                sizeBytes,
                token,
                modifiedAt
        );
    }
}
