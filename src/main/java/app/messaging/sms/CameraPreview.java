/*
 * Camera2 version of the street-mode preview. It reuses the base class's SurfaceView and its
 * started/surfaceReady gating, and replaces only open() and close(). open() picks a camera id and
 * opens it asynchronously. stateCallback then builds a one-surface session and starts a repeating
 * preview request on it. The camera field is set only in onOpened, so close() acts only on a
 * device that has finished opening.
 */
package app.messaging.sms;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.Collections;

/**
 * Street mode (camera2): the back camera's live picture fills the layout behind the conversation.
 */
public class CameraPreview extends CameraLayoutLegacy {
    private final CameraManager cameraManager;
    /**
     * Separate from the base class's private legacy camera, which stays unused because open() and
     * close() are overridden.
     */
    private CameraDevice camera;

    public CameraPreview(Context context, FrameLayout layout) {
        super(context, layout);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void open() {
        if (!started || !surfaceReady || camera != null) {
            return;
        }
        try {
            String cameraId = null;
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING);
                // The first id is taken as a fallback and then replaced by any back-facing id.
                // With ids ["0" back, "1" front], "0" is chosen; with several back cameras, the
                // last one listed wins.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId != null) {
                // A null handler delivers the callbacks on the calling thread's looper.
                cameraManager.openCamera(cameraId, stateCallback, null);
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // stop() came before opening finished, so the late device is closed instead of kept.
            if (!started) {
                device.close();
                return;
            }
            // Storing the device here is what lets close() and the session check below see it.
            camera = device;
            try {
                Surface surface = holder.getSurface();
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(surface);
                device.createCaptureSession(Collections.singletonList(surface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                try {
                                    // Skips a session configured after this device was closed or
                                    // replaced.
                                    if (camera == device) {
                                        session.setRepeatingRequest(request.build(), null, null);
                                    }
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                            }
                        }, null);
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // Clearing the field lets a later open() request the camera again.
            device.close();
            camera = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            device.close();
            camera = null;
        }
    };
}
