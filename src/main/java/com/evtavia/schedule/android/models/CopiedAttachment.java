/*
 * Attachment whose compress step copies the file at a second, original path into the attachments
 * folder instead of re-encoding it, reporting the copy's path or null through the callback on the
 * main thread.
 */
package com.evtavia.schedule.android.models;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import callbacks.CompressCallback;

import app.camera.FileUtils;

public class CopiedAttachment extends Attachment {
    private String originalPath;

    public CopiedAttachment(String sourcePath, String originalPath) {
        super(sourcePath);
        this.originalPath = originalPath;
    }

    @Override
    public void compress(Context context, CompressCallback callback) {
        // The destination name takes its extension from the source path given to the superclass,
        // while originalPath is what gets copied.
        new CopyTask(callback).execute(generateFileUri(context), originalPath);
    }

    static class CopyTask extends AsyncTask<String, Void, Void> {

        private CompressCallback callback;
        private String outputPath;

        CopyTask(CompressCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... paths) {
            outputPath = paths[0];
            new File(outputPath).getParentFile().mkdirs();
            boolean result = FileUtils.downloadFile(paths[1], new File(outputPath));

            // A failed copy reports null, as a failed compression does.
            if (!result) {
                outputPath = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onResult(outputPath);
        }
    }
}
