/*
 * Helpers shared by the camera tests. They build a Robolectric activity with a camera, draw
 * barcode PNGs with ZXing, point the camera at a picture through a system property, pump the main
 * looper until a condition holds, send commands and wait for their replies, and reset all state
 * when a test ends. The main looper advances only inside await and pass, so replies and events
 * posted to it arrive only while one of them runs; send and close both rely on await.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared set-up of the phone-camera tests: activity, barcode pictures, main-looper polling. */
public final class CameraTestSupport {

    private CameraTestSupport() {
    }

    /** A started activity with one camera, CAMERA granted, and a RelativeLayout content view. */
    public static Activity activity() {
        // Registers camera 0 with the shadow so that opening a camera finds one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.setContentView(new RelativeLayout(activity));
        return activity;
    }

    public static RelativeLayout container(Activity activity) {
        // Returns the RelativeLayout that activity() set as the content view, which is the only
        // child of the content frame.
        return (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** PNG of codes side by side on white; arguments: format, text, format, text... */
    public static byte[] png(Object... codes) throws Exception {
        // Each code gets a 260-pixel column plus one shared 40-pixel margin, so one code gives a
        // 300 x 300 image and three give 820 x 300; code i is drawn from (40 + 260 i, 40).
        int n = codes.length / 2;
        BufferedImage image = new BufferedImage(260 * n + 40, 300, BufferedImage.TYPE_INT_RGB);
        // A new BufferedImage starts black, so the canvas is painted white first and then only the
        // set modules are drawn black.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            BarcodeFormat format = (BarcodeFormat) codes[2 * i];
            // Square formats are encoded at 220 x 220 and linear ones at 220 x 100, which fits
            // within the 300-pixel height below the 40-pixel top margin.
            boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX;
            BitMatrix m = new MultiFormatWriter().encode((String) codes[2 * i + 1], format, 220, square ? 220 : 100);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++)
                    if (m.get(x, y))
                        image.setRGB(40 + 260 * i + x, 40 + y, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The stand-in camera sees this picture from its next frame on; null: plain white. */
    public static void see(byte[] png) throws Exception {
        if (png == null) {
            System.clearProperty(SolvilioCameraManager.PICTURE_PROPERTY);
            return;
        }
        // The picture goes to a temporary file that is removed when the JVM exits, and the file's
        // path is published through the system property.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png);
        System.setProperty(SolvilioCameraManager.PICTURE_PROPERTY, file.getPath());
    }

    /** Runs the main looper, its clock following real time, until the condition holds (≤ 20 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked only after at least one 10 ms step, so the looper runs once
        // even when the condition already holds. After 20 s of real time the call fails.
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // idleFor moves the looper clock 10 ms forward and runs whatever falls due; the sleep
            // lets other threads keep pace in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (!condition.getAsBoolean());
    }

    /** Runs the main looper for this long (its clock exactly, real time at least). */
    public static void pass(long ms) throws InterruptedException {
        // Runs ceil(ms / 10) steps of 10 ms each; for example, 50 ms gives five steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static DmccResponse send(DataManSystem dms, String command) throws InterruptedException {
        AtomicReference<DmccResponse> response = new AtomicReference<>();
        // The listener stores the response and await pumps the looper until it arrives, so the
        // reply has to come through the main looper.
        dms.sendCommand(command, (source, r) -> response.set(r));
        await(command, () -> response.get() != null);
        return response.get();
    }

    /** Restores every camera setting and forgets an unfinished multi-code batch (all static), then disconnects. */
    public static void close(DataManSystem dms) throws Exception {
        see(null);
        // The connector keeps this state in static fields that outlive any DataManSystem. Fields
        // whose names end in Counter, and barcodesFoundTMP, go back to 0; scanResults and
        // graphicalResults go back to null.
        for (Field f : CameraConnector.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getName().endsWith("Counter") || f.getName().equals("barcodesFoundTMP"))
                f.setInt(null, 0);
            else if (f.getName().equals("scanResults") || f.getName().equals("graphicalResults"))
                f.set(null, null);
        }
        if (dms.isConnected()) {
            // Restores the default settings before disconnecting; pass(50) then lets work still
            // posted to the looper run.
            send(dms, "DEVICE.DEFAULT");
            dms.disconnect();
            await("disconnect", () -> dms.getConnectionState() == ConnectionState.Disconnected);
            pass(50);
        }
    }
}
