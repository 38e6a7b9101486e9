/*
 * Shows a live camera preview behind a layout, through a SurfaceView it adds itself. The started
 * and surfaceReady flags gate open(): the camera opens only when both are true, whichever event
 * comes last, and closes when either turns false. open() and close() are the hooks that the
 * camera2 subclass replaces, while the flag handling stays here.
 */
package app.messaging.sms;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import callbacks.CameraCallback;

/**
 * Street mode before API 21: the first camera's preview (android.hardware.Camera) fills the layout.
 * The camera is open only while started and while the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraLayoutLegacy implements CameraCallback, SurfaceHolder.Callback {
    /**
     * Protected so the camera2 subclass can draw into the same surface.
     */
    protected final SurfaceHolder holder;
    private Camera camera;
    protected boolean started;
    protected boolean surfaceReady;

    public CameraLayoutLegacy(Context context, FrameLayout layout) {
        SurfaceView surfaceView = new SurfaceView(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        layout.addView(surfaceView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void start() {
        started = true;
        open();
    }

    @Override
    public void stop() {
        started = false;
        close();
    }

    protected void open() {
        if (!started || !surfaceReady || camera != null) {
            return;
        }
        try {
            // Camera.open() without an id takes the first back-facing camera and returns null when
            // there is none.
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            // Releases a camera that opened but whose preview could not start.
            close();
        }
    }

    protected void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        open();
    }

    /**
     * A size change is ignored, and the running preview is not restarted.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        close();
    }
}
