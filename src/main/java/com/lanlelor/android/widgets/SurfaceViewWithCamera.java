/*
 * Shows a live camera preview on a SurfaceView whose lifetime follows the surface, through the
 * holder callback registered in the constructor. surfaceCreated picks a camera, opens it and
 * starts the preview into the surface. surfaceDestroyed, releaseCamera and stopPreview all stop
 * and free it. The single camera field is the state these paths share, and it is null whenever no
 * camera is held.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlelor.android.utils.Log;

/**
 * Live preview of the front camera (the back one if there is none), shown behind the call
 * controls while a video call rings. The camera is opened when the surface appears and must be
 * released (releaseCamera / stopPreview) before the call's publisher takes the camera.
 */
@SuppressWarnings("deprecation")
public class SurfaceViewWithCamera extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public SurfaceViewWithCamera(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starts at 0, so the first listed camera is opened when none faces front; the loop
            // stops at the first front-facing one. For example, with camera 0 facing back and
            // camera 1 facing front, camera 1 is opened.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            // A fixed 90-degree rotation, not derived from the sensor's orientation or the
            // device's rotation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // No camera or no permission: the background stays empty.
            Log.debug("SurfaceViewWithCamera", "camera preview failed: " + e.getMessage());
            // Frees a camera that opened before a later step failed, and leaves the field null.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field makes a second call a no-op, for example surfaceDestroyed after
            // an explicit release.
            camera = null;
        }
    }

    public void stopPreview() {
        releaseCamera();
    }
}
