/*
 * Base class for the intruder-camera backends. Subclasses implement start, capture and stop, and
 * hand each JPEG to savePhoto, which stores it against the attempt given by setStorage. The
 * attempt must be set before a picture arrives; otherwise the photo is dropped.
 */
package app.camera;

import android.content.Context;

import com.evtavia.schedule.android.models.PinAttempt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the intruder photo: start() opens the front camera, capture() takes a picture for the
 * attempt given to setStorage(), stop() releases the camera. The photo goes into the pin-attempts
 * directory and the attempt is saved with it.
 */
public abstract class CameraController {

    protected final Context context;
    private PinAttempt storage;

    protected CameraController(Context context) {
        this.context = context;
    }

    public void setStorage(PinAttempt storage) {
        this.storage = storage;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void capture();

    /** Writes the JPEG and saves the attempt; an attempt keeps the first photo taken for it. */
    protected void savePhoto(byte[] jpeg) {
        // Reads the field once, so the checks and the save all use the same attempt.
        PinAttempt attempt = storage;
        if (attempt == null || attempt.isUsed() || jpeg == null) {
            return;
        }
        File dir = new File(PinAttempt.getDirectory(context));
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write leaves the attempt unused, so a later photo can still be saved for
            // it.
            return;
        }
        attempt.setFile(file);
        // Marking the attempt used is what makes later photos return early at the check above.
        attempt.setUsed(true);
        attempt.save();
    }
}
