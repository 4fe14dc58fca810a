/*
 * Stand-in for Camera2SolvilioCameraManager, the camera2-API manager of the barcode decoding
 * library in package com.manateeworks, which no repository serves. Written from this project's
 * callers (SolvilioCameraManagerFactory, PartialView). Frames come from the picture of
 * SolvilioCameraManager; no camera2 device is opened.
 */
package com.manateeworks.cameramanager;

import android.app.Activity;
import android.content.res.Resources;
import android.view.WindowManager;

public class Camera2SolvilioCameraManager extends SolvilioCameraManager {

    public Camera2SolvilioCameraManager(WindowManager windowManager, Resources resources,
                                        android.hardware.camera2.CameraManager cameraManager) {
        super(windowManager);
    }

    public void updateSizeChange(Activity activity, AutoFitTextureView textureView) {
        // The stand-in draws no preview on the texture view, so there is no transform to update.
    }
}
