/*
 * Models one message attachment: the path it was picked from and, after compression, the path of a
 * processed copy in the app's private attachments folder, which getUri prefers. compress chooses
 * by extension: a GIF goes to an AsyncTask that samples its frames, shrinks each through
 * BitmapRotator.thumbnail and re-encodes them, while other images are decoded, scaled so the
 * longer side is at most MAX_SIZE, rotated from EXIF data and saved as JPEG on a HandlerThread.
 * Both hand the new path, or null on failure, to the callback on the main thread.
 * deleteUnusedFiles removes folder files that no stored schedule references.
 */
package com.evtavia.schedule.android.models;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import callbacks.CompressCallback;

import utils.BitmapRotator;
import app.camera.FileUtils;
import utils.GifDecoder;
import utils.GifEncoder;
import app.camera.SmsProvider;

@Keep
public class Attachment {

    /**
     * Upper bound in pixels for the longer side of a compressed still image.
     */
    public static final int MAX_SIZE = 1024;
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    public static final int COMPRESS_QUALITY = 90;

    private boolean selected;
    private boolean processing;
    private Bitmap bitmap;
    /**
     * Path the attachment was created from; it is what gets read when compressing.
     */
    private String sourceUri;
    private String ext;
    /**
     * Cached size; 0 means not yet measured, so getBytes reads the file length again on each call
     * while it stays 0.
     */
    private long bytes = 0;
    /**
     * Path of the processed copy once set; while null, getUri falls back to sourceUri.
     */
    private String uri;

    public Attachment(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    /**
     * Matches each file in the attachments folder against the stored path of every attachment in
     * scheduled messages, by absolute path, and deletes files with no match. parseJson builds
     * those attachments with only sourceUri set, so getUri returns the stored string here.
     */
    public static void deleteUnusedFiles(Context context) {
        List<Attachment> attachments = ScheduledSms.getScheduledAttachments();

        File dir = new File(getDirPath(context));
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // dir.list() returns null on an I/O error; nothing is deleted then.
            if (children == null) {
                return;
            }
            for (String child : children) {
                File file = new File(dir, child);
                boolean exists = false;
                for (Attachment attachment : attachments) {
                    if (attachment.getUri().equals(file.getAbsolutePath())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    file.delete();
                }
            }
        }
    }

    public static String getDirPath(Context context) {
        // Ends with a slash so generateFileUri can append a file name directly.
        return context.getFilesDir() + "/" + "attachments/";
    }

    /**
     * Each string in the array becomes an Attachment whose source path is that string.
     */
    public static List<Attachment> parseJson(JSONArray jsonAttachments) {
        List<Attachment> attachments = new ArrayList<>();
        for (int a = 0; a < jsonAttachments.length(); a++) {
            attachments.add(new Attachment(jsonAttachments.optString(a)));
        }
        return attachments;
    }

    public static JSONArray toJson(List<Attachment> attachments) {
        JSONArray jsonAttachments = new JSONArray();
        for (Attachment attachment : attachments) {
            // Writes the uri field directly rather than getUri, so the source path is never stored
            // in its place.
            jsonAttachments.put(attachment.uri);
        }
        return jsonAttachments;
    }

    /**
     * Dispatches on the extension of getUri; either branch ends by passing the new file path, or
     * null, to the callback.
     */
    public void compress(Context context, CompressCallback callback) {
        if (isGif()) {
            compressGif(context, callback);
        } else {
            compressBitmap(context, callback);
        }
    }

    /**
     * Removes the processed copy and clears uri, so getUri falls back to the source path; uri must
     * be set, since new File(null) throws.
     */
    public void deleteFile() {
        File file = new File(uri);
        file.delete();
        uri = null;
    }

    /**
     * The name is the current millisecond count followed by getExtension; two calls in the same
     * millisecond with the same extension give the same path.
     */
    String generateFileUri(Context context) {
        return getDirPath(context) + System.currentTimeMillis() + getExtension();
    }

    /**
     * Decodes from getUri on first call and caches; the cache is shared with getBitmap(Context),
     * so whichever overload runs first fixes the image.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(getUri());
        }
        return bitmap;
    }

    /**
     * Decodes from the source path through SmsProvider, but returns the cached bitmap if either
     * overload already filled it.
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            bitmap = SmsProvider.decodeBitmap(context.getContentResolver(), sourceUri);
        }
        return bitmap;
    }

    private void compressBitmap(Context context, CompressCallback callback) {
        // The work runs on the started thread; the result is handed to the callback on the main
        // thread, as the GIF task's is.
        HandlerThread backgroundThread = new HandlerThread("compressBitmap");
        backgroundThread.start();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Handler(backgroundThread.getLooper()).post(() -> {
            Bitmap bitmap;
            Uri uri;
            ContentResolver resolver;
            int longestSide;
            try {
                uri = Uri.fromFile(new File(sourceUri));
                resolver = context.getContentResolver();
                bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            } catch (Exception e) {
                // Posting before quitting keeps the callback on the main thread; quitSafely lets
                // this running task finish and then stops the thread.
                mainHandler.post(() -> callback.onResult(null));
                backgroundThread.quitSafely();
                e.printStackTrace();
                return;
            }
            // Scale down so that the longer side fits into MAX_SIZE
            if (longestSide / ((double) MAX_SIZE) > 1) {
                try {
                    // Example: a 4000 by 3000 photo gives ratio 4000/1024 = 3.90625 and is scaled
                    // to 1024 by 768.
                    double ratio = longestSide / ((double) MAX_SIZE);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / ratio), (int) (bitmap.getHeight() / ratio), false);
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onResult(null));
                    backgroundThread.quitSafely();
                    e.printStackTrace();
                    return;
                }
            }

            try {
                // EXIF orientation is read from a fresh stream of the source file and applied to
                // the already scaled bitmap; a null stream skips rotation.
                InputStream inputStream = resolver.openInputStream(uri);
                if (inputStream != null) {
                    bitmap = BitmapRotator.rotate(bitmap, new ExifInterface(inputStream));
                    inputStream.close();
                }
                String fileUri = generateFileUri(context);
                File file = new File(fileUri);
                // Creates the attachments folder on first use.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
                out.close();
                mainHandler.post(() -> callback.onResult(fileUri));
                backgroundThread.quitSafely();
            } catch (Exception e) {
                mainHandler.post(() -> callback.onResult(null));
                backgroundThread.quitSafely();
                e.printStackTrace();
            }
        });

    }

    private void compressGif(Context context, CompressCallback callback) {
        new CompressTask(sourceUri, callback).execute(generateFileUri(context));
    }

    public long getBytes() {
        // A missing or empty file measures 0, which leaves bytes at 0, so the file is checked
        // again on the next call.
        if (bytes == 0 && getUri() != null) {
            bytes = new File(getUri()).length();
        }
        return bytes;
    }

    public String getExtension() {
        if (ext == null) {
            // Whitespace runs become underscores before the lookup; a name with no recognised
            // extension yields just "." and the value is cached, so later setUri calls do not
            // change it.
            ext = "." + MimeTypeMap.getFileExtensionFromUrl(getUri().replaceAll("\\s+", "_"));
        }
        return ext;
    }

    public String getUri() {
        return uri == null ? sourceUri : uri;
    }

    public boolean isGif() {
        return getExtension().equals(".gif");
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Static nested task, so it keeps no reference to the attachment and works only from the
     * source path and callback it is given.
     */
    static class CompressTask extends AsyncTask<String, Void, Void> {

        private String sourcePath;
        private CompressCallback callback;

        private String outputPath;

        CompressTask(String sourcePath, CompressCallback callback) {
            this.sourcePath = sourcePath;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... paths) {
            // paths[0] is the destination. outputPath is reset to null on any failure, so
            // onPostExecute reports null.
            outputPath = paths[0];
            try {
                new File(outputPath).getParentFile().mkdirs();
                List<Bitmap> bitmaps = new ArrayList<>();
                File inputFile = new File(sourcePath);
                GifDecoder decoder = new GifDecoder();
                // Only a read status of 0 proceeds; any other status falls through to the failure
                // path.
                if (decoder.read(FileUtils.readFileBytes(inputFile)) == 0) {

                    int maxFrames = 6;
                    // Example: 20 frames give step 20/6 = 3, keeping frames 0, 3, ..., 18, seven
                    // in all; six or fewer frames keep every one.
                    int stepFrames = decoder.getFrameCount() > maxFrames ? (decoder.getFrameCount() / maxFrames) : 1;

                    for (int i = 0; i < decoder.getFrameCount(); i++) {
                        // advance runs for every frame, kept or not, so the decoder stays in step
                        // with i.
                        decoder.advance();
                        Bitmap bitmap = decoder.getFrame();
                        if ((i % stepFrames == 0) && bitmap != null) {
                            bitmaps.add(BitmapRotator.thumbnail(bitmap, 150));
                        }
                    }

                    // The whole GIF is built in memory and written in one call, so an encoding
                    // failure creates no output file.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GifEncoder encoder = new GifEncoder();
                    encoder.start(bos);

                    for (Bitmap bitmap : bitmaps) {
                        encoder.addFrame(bitmap);
                    }

                    encoder.finish();

                    FileOutputStream outputStream = new FileOutputStream(outputPath);
                    outputStream.write(bos.toByteArray());

                    outputStream.close();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputPath = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, so the callback always sees the final
            // outputPath.
            callback.onResult(outputPath);
        }
    }
}
