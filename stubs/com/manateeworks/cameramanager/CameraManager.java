/*
 * Stand-in for CameraManager, the legacy-camera-API manager of the barcode decoding library in
 * package com.manateeworks, which no repository serves. Written from this project's callers
 * (SolvilioCameraManagerFactory, PartialView). Frames come from the picture of
 * SolvilioCameraManager; no android.hardware.Camera is opened, so the camera field stays null.
 */
package com.manateeworks.cameramanager;

import android.content.res.Resources;
import android.hardware.Camera;
import android.view.WindowManager;

public class CameraManager extends SolvilioCameraManager {

    /** The opened legacy camera; null, as the stand-in opens none. */
    public Camera camera;

    public CameraManager(WindowManager windowManager, Resources resources) {
        super(windowManager);
    }

    /**
     * Turns the camera's preview to match the display rotation, for the back or front camera.
     */
    public void setCameraDisplayOrientation(int cameraId, Camera camera, boolean portrait) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
