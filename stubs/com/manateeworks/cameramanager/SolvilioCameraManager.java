/*
 * Stand-in for SolvilioCameraManager, the camera manager base class of the barcode decoding
 * library in package com.manateeworks, which no repository serves. Written from this project's
 * callers (PartialView, CameraConnector, CameraCommands, SolvilioCameraManagerFactory).
 *
 * It is the device: no camera is opened. After startPreview a background thread delivers a luma
 * frame every 100 ms to the handler that requestPreviewFrame named last, made from the picture
 * file that the system property "solvilio.camera.picture" names (decoded with BitmapFactory,
 * centred on white at getCurrentResolution(), scaled down to fit, then by the zoom). Without the
 * property the frames are plain white.
 */
package com.manateeworks.cameramanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

public abstract class SolvilioCameraManager {

    /** System property naming the picture the camera sees. */
    public static final String PICTURE_PROPERTY = "solvilio.camera.picture";

    private static final long FRAME_INTERVAL_MS = 100;
    private static final int MAX_ZOOM_PERCENT = 400;

    public static boolean USE_FRONT_CAMERA = false;
    /** Milliseconds between focus runs; the fixed picture never needs refocusing. */
    public static int REFOCUSING_DELAY = 0;

    private static int desiredWidth = 1280;
    private static int desiredHeight = 720;

    /** True from openDriver until closeDriver. */
    public boolean cameraInitialized = false;

    protected final WindowManager windowManager;

    private final Object lock = new Object();
    private Point resolution;
    private Handler frameHandler;
    private int frameWhat;
    private Thread frameThread;
    private volatile int zoomPercent = 100;
    private volatile boolean torchOn = false;

    // used by the frame thread only
    private String picturePath;
    private long pictureModified;
    private int[] picturePixels;
    private int pictureWidth;
    private int pictureHeight;
    private byte[] frame;
    private int frameZoom;

    protected SolvilioCameraManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /** Size the next openDriver uses for its frames, in sensor orientation (landscape). */
    public static void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    /**
     * Fixes the frame size at the desired preview size. Fails when the picture property names a
     * file that cannot be read, as a camera that cannot be opened.
     */
    public void openDriver(Activity activity, AutoFitTextureView textureView, boolean portrait) throws IOException {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null && !new File(path).canRead()) {
            throw new IOException("Camera picture cannot be read: " + path);
        }
        synchronized (lock) {
            resolution = new Point(desiredWidth, desiredHeight);
        }
        cameraInitialized = true;
    }

    public void closeDriver() {
        stopFrames();
        cameraInitialized = false;
    }

    /** Frame size in sensor orientation, e.g. 1280×720; null before the first openDriver. */
    public Point getCurrentResolution() {
        synchronized (lock) {
            return resolution == null ? null : new Point(resolution);
        }
    }

    public int getMaxZoom() {
        return MAX_ZOOM_PERCENT;
    }

    /** Magnifies the picture about the frame centre; the percentage is clamped to 100..max. */
    public void setZoom(int percent, boolean preview) {
        zoomPercent = Math.max(100, Math.min(MAX_ZOOM_PERCENT, percent));
    }

    public boolean isTorchAvailable() {
        return true;
    }

    public void setTorch(boolean on) {
        torchOn = on;
    }

    /** The full width × height frame as an opaque grey ARGB bitmap. */
    public Bitmap renderCroppedGreyscaleBitmap(byte[] luma, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (luma[i] & 0xFF) * 0x010101;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Starts delivering frames, if not already doing so. */
    public void startPreview(boolean restart) {
        synchronized (lock) {
            if (frameThread == null) {
                frameThread = new Thread(this::deliverFrames, "camera-stand-in-frames");
                frameThread.setDaemon(true);
                frameThread.start();
            }
        }
    }

    public void stopPreview(boolean restart) {
        stopFrames();
    }

    /**
     * Every later frame goes to this handler as Message.obtain(handler, what, width, height,
     * luma); a later call replaces it.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        synchronized (lock) {
            frameHandler = handler;
            frameWhat = what;
        }
    }

    private void stopFrames() {
        synchronized (lock) {
            if (frameThread != null) {
                frameThread.interrupt();
                frameThread = null;
            }
        }
    }

    /**
     * A frame is skipped while the previous one still waits in the handler's queue. Delivery
     * ends when the preview stops or the handler's looper has quit.
     */
    private void deliverFrames() {
        Thread self = Thread.currentThread();
        while (true) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            Handler handler;
            int what;
            Point size;
            synchronized (lock) {
                if (frameThread != self) {
                    return;
                }
                handler = frameHandler;
                what = frameWhat;
                size = resolution;
            }
            if (handler == null || size == null || handler.hasMessages(what)) {
                continue;
            }
            byte[] luma = renderFrame(size.x, size.y);
            synchronized (lock) {
                if (frameThread != self) {
                    return;
                }
                if (!handler.sendMessage(Message.obtain(handler, what, size.x, size.y, luma))) {
                    frameThread = null;
                    return;
                }
            }
        }
    }

    /** A fresh copy of the current frame; the picture is decoded again when its file changes. */
    private byte[] renderFrame(int width, int height) {
        String path = System.getProperty(PICTURE_PROPERTY);
        long modified = (path == null) ? 0 : new File(path).lastModified();
        if (!Objects.equals(path, picturePath) || modified != pictureModified) {
            picturePath = path;
            pictureModified = modified;
            picturePixels = null;
            frame = null;
            Bitmap picture = null;
            if (path != null) {
                try {
                    byte[] data = Files.readAllBytes(Paths.get(path));
                    picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    // the file went away after openDriver: the camera sees white
                }
            }
            if (picture != null) {
                pictureWidth = picture.getWidth();
                pictureHeight = picture.getHeight();
                picturePixels = new int[pictureWidth * pictureHeight];
                picture.getPixels(picturePixels, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
                picture.recycle();
            }
        }
        int zoom = zoomPercent;
        if (frame == null || frame.length != width * height || frameZoom != zoom) {
            frame = composeFrame(width, height, zoom);
            frameZoom = zoom;
        }
        return frame.clone();
    }

    /**
     * Luma of the picture, composited over white, centred in a white width × height frame. A
     * picture larger than the frame is scaled down to fit; the zoom then magnifies it.
     */
    private byte[] composeFrame(int width, int height, int zoom) {
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 0xFF);
        if (picturePixels == null) {
            return luma;
        }
        float scale = Math.min(1f, Math.min((float) width / pictureWidth, (float) height / pictureHeight))
                * zoom / 100f;
        for (int y = 0; y < height; y++) {
            int sy = (int) Math.floor((y - height / 2f) / scale + pictureHeight / 2f);
            if (sy < 0 || sy >= pictureHeight) {
                continue;
            }
            for (int x = 0; x < width; x++) {
                int sx = (int) Math.floor((x - width / 2f) / scale + pictureWidth / 2f);
                if (sx < 0 || sx >= pictureWidth) {
                    continue;
                }
                int argb = picturePixels[sy * pictureWidth + sx];
                int a = argb >>> 24;
                int grey = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
                luma[y * width + x] = (byte) ((a * grey + (255 - a) * 255) / 255);
            }
        }
        return luma;
    }
}
