/*
 * Old-API backend for the intruder photo. start() opens the first camera with the requested facing
 * and keeps a preview running. capture() takes a JPEG that goes to savePhoto, and stop() releases
 * the camera.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.io.IOException;

/** The intruder camera over the old android.hardware.Camera API (devices before Lollipop). */
@SuppressWarnings("deprecation")
public class LegacyCameraPreview extends CameraController {

    private final int facing;
    private Camera camera;

    /** facing: Camera.CameraInfo.CAMERA_FACING_FRONT or _BACK. */
    public LegacyCameraPreview(Context context, int facing) {
        super(context);
        this.facing = facing;
    }

    @Override
    public void start() {
        // A non-null camera means it is already started. Without the CAMERA permission nothing
        // opens, and capture() then does nothing.
        if (camera != null || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                    // A picture needs a running preview; it goes to an off-screen texture.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    // Releases the camera if open succeeded but setting up the preview threw.
                    stop();
                }
                // Only the first camera with the right facing is tried; a failure does not move on
                // to the next one.
                return;
            }
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void capture() {
        if (camera != null) {
            // Only the JPEG callback is given. Taking a picture stops the preview, so it is
            // restarted for the next capture().
            camera.takePicture(null, null, (data, cam) -> {
                savePhoto(data);
                cam.startPreview();
            });
        }
    }
}
