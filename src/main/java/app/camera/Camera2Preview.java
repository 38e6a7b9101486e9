/*
 * Opens the camera whose lens faces the requested way and captures single JPEG stills for the base
 * class to store. start() creates the ImageReader and asks CameraManager to open the device.
 * deviceCallback then builds a session on the reader's surface, and sessionCallback publishes it
 * in session. A capture() made before the session exists is remembered in capturePending and
 * replayed from onConfigured. Camera and reader callbacks arrive on a main-looper handler, and
 * stop() may run at any stage, closing whatever exists so far.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * The intruder camera over camera2: the camera opens with a capture session whose only output is
 * a JPEG ImageReader; capture() asks for one still, which the reader hands to savePhoto.
 */
public class Camera2Preview extends CameraController {

    private final int facing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private boolean capturePending;

    /** facing: CameraCharacteristics.LENS_FACING_FRONT or _BACK. */
    public Camera2Preview(Context context, int facing) {
        super(context);
        this.facing = facing;
    }

    @Override
    public void start() {
        // reader doubles as the started marker. It is set before the device opens, so a second
        // start() made while the camera is still opening returns here.
        if (reader != null || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    // A 640x480 JPEG reader holding at most two images. onImageAvailable closes
                    // each image it takes, which frees the slots again.
                    reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2);
                    reader.setOnImageAvailableListener(this::onImageAvailable, handler);
                    manager.openCamera(id, deviceCallback, handler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            // Releases the reader created just before openCamera threw.
            stop();
        }
    }

    @Override
    public void stop() {
        capturePending = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** Takes the picture now, or as soon as the session is ready. */
    @Override
    public void capture() {
        if (session == null) {
            // A request is remembered only while a start is under way (reader exists). After
            // stop(), or before start(), it is dropped.
            capturePending = reader != null;
            return;
        }
        capturePending = false;
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            // No capture callback is passed, because the picture arrives through the reader's
            // listener.
            session.capture(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage discards any older queued image. Try-with-resources closes the image
        // so its reader slot is freed.
        try (Image image = imageReader.acquireLatestImage()) {
            if (image != null) {
                // A JPEG image has a single plane holding the compressed bytes.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                savePhoto(jpeg);
            }
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // stop() ran while the camera was opening, so the device that has just arrived is
            // closed instead of kept.
            if (reader == null) {
                camera.close();
                return;
            }
            device = camera;
            try {
                camera.createCaptureSession(Collections.singletonList(reader.getSurface()), sessionCallback, handler);
            } catch (CameraAccessException e) {
                stop();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnect and error both tear everything down, so a later start() begins again from
            // scratch.
            stop();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            stop();
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession captureSession) {
            // device is null when stop() ran while the session was being configured.
            if (device == null) {
                captureSession.close();
                return;
            }
            session = captureSession;
            // Replays a capture() that arrived before the session was ready.
            if (capturePending) {
                capture();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession captureSession) {
            stop();
        }
    };
}
