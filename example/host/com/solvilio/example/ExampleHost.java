/*
 * Runs ScanActivity under Robolectric with the CAMERA permission granted and camera 0 registered,
 * then keeps running the main looper until the activity's result view holds text or the wait limit
 * passes. The picture path is put into a system property before the activity is built. At the end
 * the activity is taken through pause, stop and destroy, so its onDestroy runs.
 */
package com.solvilio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * Runs ScanActivity under Robolectric, Android's host-side runtime, as a phone would. The camera
 * sees the picture named by -Dpicture=FILE. Not a test: it only runs the example.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleHost {

    /**
     * Upper bound in milliseconds on waiting for a read; once it passes, the loop ends and "No
     * code read." is printed.
     */
    private static final long WAIT_MS = 10_000;

    @Test
    public void run() throws InterruptedException {
        // Falls back to example/qr.png when -Dpicture is absent, and is set before setup() so it
        // is in place when onCreate creates the reader.
        System.setProperty("solvilio.camera.picture", System.getProperty("picture", "example/qr.png"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        long end = System.currentTimeMillis() + WAIT_MS;
        // Posted main-thread tasks run only when the looper is idled, so each pass runs them, then
        // sleeps 10 ms to give other threads time. A nonzero length means show() has appended a
        // line.
        while (activity.resultView.length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (activity.resultView.length() == 0) {
            System.out.println("No code read.");
        }
        // The final idle runs the tasks posted during teardown.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
