/*
 * Embeds a camera preview and a barcode decoder inside a host container view. The constructor
 * records the activity and container, measures the camera field of view and configures the
 * decoder. startPartialScanner then builds, on the UI thread, a scroll view that clips an
 * oversized texture view to the container. The texture listener opens the camera, which posts
 * preview frames to a handler that starts decode threads. Most state is static and shared by every
 * instance: decoder state, ROI rectangles, last frames, handler, zoom and flash flags. ROI
 * changes, rotations and relayouts all end in setAutoRect, which maps the percent ROI onto the
 * visible part of the preview and passes it to the decoder.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.MWOverlay;
import com.manateeworks.cameramanager.AutoFitTextureView;
import com.manateeworks.cameramanager.Camera2SolvilioCameraManager;
import com.manateeworks.cameramanager.CameraManager;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

class PartialView implements TextureView.SurfaceTextureListener {
    /**
     * Supplies the camera manager used for preview, zoom, torch and frame rendering, and receives
     * every decode result through foundBarcode or foundImageBarcode.
     */
    private CameraConnector cameraConnector;

    /**
     * Highest zoom reported by the camera manager; -1 means not yet queried. It is read lazily by
     * initCamera or updateZoom and, being static, is kept for later instances.
     */
    static int maxZoom = -1;

    /**
     * Cast from the constructor's Context, so that context must be an Activity. Every
     * system-service lookup, UI-thread post and resource lookup in this class goes through it.
     */
    static Activity sActivity;

    /**
     * The same container is kept in the static copy below so that static measureViews can size the
     * field of view without an instance.
     */
    ViewGroup rlCameraContainer;
    static ViewGroup rlCameraContainer_s;

    /**
     * Texture view sized to the full camera aspect, usually larger than the container. This object
     * is its surface listener, so its texture becoming available is what opens the camera.
     */
    private AutoFitTextureView surfaceView;
    private RelativeLayout rlSurfaceContainer;
    /**
     * Root layout added to the host container. A non-null value marks the view hierarchy as built;
     * several methods do nothing while it is null, and resetScannerViews sets it back to null.
     */
    private RelativeLayout rlFullScreen;
    /**
     * Has the container's size and holds the oversized surface container. It is scrolled so the
     * middle of the preview shows, and its size is what setAutoRect treats as the visible part.
     */
    private ScrollView scrollView;
    private static ScrollView scrollView_s;
    private ImageView overlayImage;
    private ProgressBar pBar;

    /**
     * Full scanning rectangle given to the decoder for every listed mask in initDecoder. The
     * reference is final but the Rect itself stays mutable.
     */
    public static final Rect RECT_FULL = new Rect(2, 2, 96, 96);

    // ROI in top-left coordinates [%]
    private static Rect RECT_ROI = new Rect(RECT_FULL);

    private static boolean dmccROI = false;
    /**
     * True when the last stored ROI arrived in pixels. getDecoderROI then returns the stored
     * values as they are, and the layout listener converts them again against the new field of
     * view.
     */
    private static boolean is_param_RECT_ROI_pxValues = false;

    private static int prev_orientation = 0;

    /**
     * These four values only feed the visibility test before the camera opens: all zero with width
     * and height of 1 hides the preview. With the initial 0, 0, 10, 10 that test is false.
     */
    private double xP = 0;
    private double yP = 0;
    private double widthP = 10;
    private double heightP = 10;

    private CommandBridge commandBridge;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    ImageButton closeButton;
    private ProgressBar pbProgress;

    /**
     * Set true by the constructor. startPartialScanner builds and starts the view when it is true
     * and closes the scanner when it is false.
     */
    private boolean scanInView = false;

    /**
     * Set by initCamera when the sensor reports a mounting of 270 degrees, and reset to false on
     * each camera open.
     */
    static Boolean cameraOrientation270 = false;

    /**
     * Overlay modes are tested both with a bitwise AND and with plain equality, so OM_MW and
     * OM_IMAGE also act as separate bits of param_OverlayMode.
     */
    public static final int OM_NONE = 0;
    public static final int OM_MW = 1;
    public static final int OM_IMAGE = 2;

    /**
     * While true, the decoder overlay is attached only when state is not STOPPED, so pausing the
     * decoder also removes the overlay.
     */
    private static boolean showOverlayOnScanningOnly = true;

    /**
     * Decode message handler, created once by initCamera on the UI thread and set to null by
     * stopScanner. Decode threads check its target before sending, so results that arrive after a
     * stop are dropped.
     */
    private static Handler handler;

    /**
     * Message codes. The handler has cases for MSG_DECODE and MSG_DECODE_SUCCESS; MSG_AUTOFOCUS
     * does nothing, and MSG_DECODE_FAILED matches no case, so it only reaches getFrame.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_AUTOFOCUS = 2;
    private static final int MSG_DECODE_SUCCESS = 3;
    private static final int MSG_DECODE_FAILED = 4;

    /**
     * STOPPED blocks new decode threads and makes running ones drop their result. PREVIEW lets
     * preview frames be decoded.
     */
    public enum State {
        STOPPED, PREVIEW, DECODING
    }

    /**
     * Shared by the UI thread and the decode threads. A successful decode sets it back to STOPPED,
     * so scanning has to be resumed for each new barcode.
     */
    public static State state = State.STOPPED;
    /**
     * Copied into state each time initCamera runs. The constructor sets it to STOPPED, so frames
     * are only decoded after turnDecoder_ON_OFF(true) or resumeScanning.
     */
    public static State startingState = State.STOPPED;
    public static boolean param_EnableHiRes = false;
    public static boolean param_EnableFlash = true;
    public static boolean param_EnableZoom = true;
    public static boolean param_EnableClose = false;
    public static int param_OverlayMode = OM_MW;
    private static int param_activeParser = 0;
    /**
     * Custom zoom steps, used only when both are nonzero; updateZoom then clamps each to maxZoom.
     * Zoom values are passed to setZoom, where 100 is the unzoomed level.
     */
    public static int param_ZoomLevel1 = 0;
    public static int param_ZoomLevel2 = 0;
    /**
     * Zoom step index, cycled 0, 1, 2 by toggleZoom and reset to 0 by stopScanner.
     */
    public static int zoomLevel = 0;

    /**
     * Default zoom steps. updateZoom restores these whenever either custom level is zero.
     */
    public static int firstZoom = 150;
    public static int secondZoom = 300;

    public static boolean flashOn = false;

    /**
     * Number of decode threads running. decode increments it before starting a thread, and each
     * exit path of the thread decrements it.
     */
    private static final AtomicInteger activeThreads = new AtomicInteger();
    /**
     * Processor count at class load. decode lowers param_maxThreads to this value before comparing
     * it with activeThreads.
     */
    public static int MAX_THREADS = Runtime.getRuntime()
            .availableProcessors();
    public static int param_maxThreads = MAX_THREADS;

    public static boolean isDecoderStopped() {
        return state == PartialView.State.STOPPED;
    }

    /**
     * Returns the ROI as {left, right, top, bottom}. In percent form, right and bottom hold width
     * and height in percent of the field of view. With useAsPercentage the stored array is
     * returned in whatever unit it was stored.
     */
    public static int[] getDecoderROI(boolean useAsPercentage) {
        if (useAsPercentage) {
            return new int[]{ // stored ROI values as given
                    CameraConnector.param_RECT_ROI.left,
                    CameraConnector.param_RECT_ROI.right,
                    CameraConnector.param_RECT_ROI.top,
                    CameraConnector.param_RECT_ROI.bottom};
        } else {
            if (is_param_RECT_ROI_pxValues) { // px values were stored directly
                return new int[]{
                        CameraConnector.param_RECT_ROI.left,
                        CameraConnector.param_RECT_ROI.right,
                        CameraConnector.param_RECT_ROI.top,
                        CameraConnector.param_RECT_ROI.bottom};
            } else {
                // Measures the field of view again and caches it in cameraConFOV as a side effect.
                // Example: fov {0, 720, 0, 1280} with percent ROI left 10, width 80, top 20,
                // height 30 gives pixels {72, 648, 256, 640}.
                int fov[] = CameraConnector.cameraFOV = getCameraFOV();
                RectF ROIpx = new RectF();
                float fov_w = fov[1]
                        - fov[0];
                float fov_h = fov[3]
                        - fov[2];
                ROIpx.left = fov[0]
                        + fov_w
                        * (CameraConnector.param_RECT_ROI_p.left / 100f);
                ROIpx.right = ROIpx.left
                        + fov_w
                        * (CameraConnector.param_RECT_ROI_p.right / 100f);
                ROIpx.top = fov[2]
                        + fov_h
                        * (CameraConnector.param_RECT_ROI_p.top / 100f);
                ROIpx.bottom = ROIpx.top
                        + fov_h
                        * (CameraConnector.param_RECT_ROI_p.bottom / 100f);
                return new int[]{ // px values computed from the % representation
                        Math.round(ROIpx.left), Math.round(ROIpx.right),
                        Math.round(ROIpx.top), Math.round(ROIpx.bottom)};
            }
        }
    }

    /**
     * Arguments are {left, right, top, bottom}. In pixels these are absolute edges; in percent,
     * right and bottom are width and height. With store false nothing is saved and only the
     * current view's scanning rectangle is reapplied.
     */
    public static void setDecoderROI(int[] args_casted,
                                     boolean percentage, boolean store) {
        if (store) {
            CameraConnector.param_RECT_ROI.left = args_casted[0];
            // RECT_ROI first takes the values as given; on the pixel path they are replaced just
            // below by percent values.
            RECT_ROI.left = CameraConnector.param_RECT_ROI.left;

            CameraConnector.param_RECT_ROI.right = args_casted[1];
            RECT_ROI.right = CameraConnector.param_RECT_ROI.right;

            CameraConnector.param_RECT_ROI.top = args_casted[2];
            RECT_ROI.top = CameraConnector.param_RECT_ROI.top;

            CameraConnector.param_RECT_ROI.bottom = args_casted[3];
            RECT_ROI.bottom = CameraConnector.param_RECT_ROI.bottom;

            is_param_RECT_ROI_pxValues = !percentage;

            // Pixel edges become percent of the field of view, with right and bottom turned into
            // extents. Example: fov {0, 720, 0, 1280} and {72, 648, 256, 640} give left 10, width
            // 90-10=80, top 20, height 50-20=30.
            if (!percentage) {
                // convert px values to % of the camera FOV
                int fov[] = CameraConnector.cameraFOV = getCameraFOV();
                float fov_w = fov[1] - fov[0];
                float fov_h = fov[3] - fov[2];
                RECT_ROI.left = Math.round(100 * ((float) CameraConnector.param_RECT_ROI.left - fov[0]) / fov_w);
                RECT_ROI.right = Math.round(100 * ((float) CameraConnector.param_RECT_ROI.right - fov[0]) / fov_w) - RECT_ROI.left;
                RECT_ROI.top = Math.round(100 * ((float) CameraConnector.param_RECT_ROI.top - fov[2]) / fov_h);
                RECT_ROI.bottom = Math.round(100 * ((float) CameraConnector.param_RECT_ROI.bottom - fov[2]) / fov_h) - RECT_ROI.top;
            }
            // A separate Rect, so later reassignments of RECT_ROI in setAutoRect do not change the
            // stored percent ROI.
            CameraConnector.param_RECT_ROI_p = new Rect(RECT_ROI);
            dmccROI = true;
        }
        // sPartialView is set only while a view is running. Otherwise the ROI is just stored and
        // is applied at the next setAutoRect.
        if (sPartialView != null) {
            sPartialView.setAutoRect();
        }
    }

    // returns ROI properties in top-left coordinates, in % [0-100]
    private static RectF mapROI_toTopLeft(float x, float y, float w, float h) {
        // The display rotation picks a row: ROTATION_0 gives row 1, ROTATION_90 gives row 0,
        // ROTATION_270 gives row 2, and any other value, such as ROTATION_180, gives row 0.
        int currentOrientation = ((WindowManager) sActivity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (currentOrientation) {
            case Surface.ROTATION_0:
                currentOrientation = 1;
                break;
            case Surface.ROTATION_90:
                currentOrientation = 0;
                break;
            case Surface.ROTATION_270:
                currentOrientation = 2;
                break;
            default:
                currentOrientation = 0;
                break;
        }
        // Each RectF carries x, y, width and height in its left, top, right and bottom slots, not
        // edge coordinates. Values are percents, so a flip is 100 minus position minus extent.
        RectF[][] anchoringProperties = {
                { // ROI property rotations, granted initial
                        // currentOrientation
                        new RectF(x, y, w, h), // 0,0
                        new RectF(
                                100 - y
                                        - h,
                                x,
                                h,
                                w), // 0,1
                        new RectF(
                                100 - x
                                        - w,
                                100 - y
                                        - h,
                                w, h), // 0,2
                },
                { new RectF(
                        y,
                        100 - x
                                - w, h,
                        w), new RectF(x, y,
                        w, h), new RectF(
                        100 - y - h,
                        100 - x
                                - w, h,
                        w),},
                { new RectF(
                        100 - x
                                - w,
                        100 - y
                                - h, w,
                        h), new RectF(y,
                        100 - x
                                - w, h,
                        w), new RectF(x,
                        y, w, h),},};
        // Returns the first entry of the chosen row. Row 0 is unchanged, row 1 swaps axes, and row
        // 2 flips both. Example: x 10, y 20, w 80, h 30 at ROTATION_0 gives (20, 10, 30, 80).
        RectF new_ROI = anchoringProperties[currentOrientation][0];
        prev_orientation = currentOrientation;
        return new_ROI;
    }

    /**
     * Size of the display in pixels from its metrics. It is used only when no camera container has
     * been set.
     */
    private static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * Finds which part of the camera frame the container shows when the frame is scaled to fill it
     * and the overflow is cropped evenly on both sides. The result is in camera pixels. An unlaid
     * container of 0 by 0 gives a NaN ratio; both comparisons are then false, and the full frame
     * is returned.
     */
    private static Rect measureViews() {
        float previewWidth, previewHeight;
        float preview_AR;

        int currentOrientation = ((WindowManager) sActivity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        boolean is_portrait = currentOrientation == Surface.ROTATION_0;

        if (rlCameraContainer_s == null) {
            Point screenRes = getScreenResolution(sActivity);
            previewWidth = screenRes.x;
            previewHeight = screenRes.y;
            preview_AR = previewWidth / previewHeight;
        } else {
            // use the current measurements of the camera container
            previewWidth = rlCameraContainer_s.getWidth();
            previewHeight = rlCameraContainer_s.getHeight();
            preview_AR = previewWidth / previewHeight;
        }

        float cameraWidth = CameraConnector.cameraResolution.x;
        float cameraHeight = CameraConnector.cameraResolution.y;
        float camera_AR = cameraWidth / cameraHeight;

        Rect cameraFov = new Rect(0, 0, (int) cameraWidth, (int) cameraHeight);
        // Exact float comparison; only an equal ratio skips the crop. Example: container 1080x1080
        // (ratio 1) with camera 720x1280 (0.5625) takes the vertical branch.
        if (preview_AR != camera_AR) {
            float scalingFactor, new_cameraHeight, croppedCameraArea, croppedCameraAreaScale, translatedCameraTop, new_cameraWidth, translateCameraLeft;
            if (preview_AR > camera_AR) { // vertically cropped preview
                // rescale camera to fit horizontally + calculate heights
                scalingFactor = previewWidth / cameraWidth;
                new_cameraHeight = cameraHeight * scalingFactor;
                croppedCameraArea = new_cameraHeight - previewHeight;
                croppedCameraAreaScale = croppedCameraArea
                        / new_cameraHeight;
                translatedCameraTop = croppedCameraAreaScale / 2f;

                // measure camera height actual FOV coordinates
                cameraFov.left = 0;
                cameraFov.top = Math.round(translatedCameraTop * cameraHeight);
                cameraFov.right = (int) cameraWidth;
                cameraFov.bottom = Math
                        .round(cameraFov.top
                                + (1 - croppedCameraAreaScale)
                                * cameraHeight);
            } else if (preview_AR < camera_AR) { // horizontally cropped preview
                // rescale camera to fit vertically + calculate widths
                scalingFactor = previewHeight / cameraHeight;
                new_cameraWidth = cameraWidth * scalingFactor;
                croppedCameraArea = new_cameraWidth - previewWidth;
                croppedCameraAreaScale = croppedCameraArea
                        / new_cameraWidth;
                translateCameraLeft = croppedCameraAreaScale / 2f;

                // measure camera width actual FOV coordinates
                cameraFov.left = Math.round(translateCameraLeft * cameraWidth);
                cameraFov.top = 0;
                cameraFov.right = Math.round(cameraFov.left
                        + (1 - croppedCameraAreaScale) * cameraWidth);
                cameraFov.bottom = (int) cameraHeight;
            }
        }
        return cameraFov;
    }

    /**
     * Orders the result {left, right, top, bottom}, the layout that getDecoderROI and
     * setDecoderROI index as fov[0] to fov[3].
     */
    public static int[] getCameraFOV() { // cameraFOV
        Rect cameraFov = measureViews();
        return new int[]{cameraFov.left, cameraFov.right, cameraFov.top,
                cameraFov.bottom};
    }

    public PartialView(Context context, ViewGroup previewContainer,
                       CommandBridge scanCommandBridge, CameraConnector cameraConnector) {
        // The static activity is replaced by each new instance, so older instances then post to
        // and query this activity.
        sActivity = (Activity) context;

        this.cameraConnector = cameraConnector;
        // Until a real resolution is known, a default is chosen: 720x1280 at ROTATION_0, otherwise
        // 1280x720. This keeps the ratio math in measureViews from reading a null point.
        if (CameraConnector.cameraResolution == null) {
            CameraConnector.cameraResolution = Surface.ROTATION_0 == ((WindowManager) sActivity
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRotation() ? new Point(720, 1280) : new Point(
                    1280, 720);
        }
        // Must come before getCameraFOV, because measureViews reads the static container copy this
        // sets.
        setPreviewContainer(previewContainer);
        CameraConnector.cameraFOV = getCameraFOV();

        // Assigned before initDecoder, which calls resetSDK on it.
        commandBridge = scanCommandBridge;

        scanInView = true;
        initDecoder();
        startingState = State.STOPPED;
    }

    public void setPreviewContainer(ViewGroup container) {
        rlCameraContainer = container;
        rlCameraContainer_s = container;
    }

    /**
     * Configures the native decoder. It sets the scanning rectangle of each listed mask to
     * RECT_FULL, calls resetSDK(false), then sets a parameter and result type 2. decode only
     * parses results while the result type is 2. setAutoRect later overwrites these rectangles
     * with the same masks in another order.
     */
    public void initDecoder() {
        BarcodeScanner.MWBsetDirection(3);

        // full scanning rect for every barcode type mask
        int fullRectMasks[] = {256, 8, 512, 32, 128, 2, 16, 64, 1, 4,
                1024, 2048, 4096, 8192, 16384, 32768, 65536};
        for (int mask : fullRectMasks) {
            BarcodeScanner.MWBsetScanningRect(mask, RECT_FULL);
        }

        commandBridge.resetSDK(false);

        BarcodeScanner.MWBsetParam(4, 16, 0);
        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * Any layout change that moves both the right and bottom edges is treated as a rotation. The
     * stored camera resolution's width and height are swapped before the FOV is measured again. A
     * pixel ROI is then stored again, so its percent copy is converted with the new FOV.
     */
    private View.OnLayoutChangeListener contentLayoutChangeListener =
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // handle orientation change
                    if (right != oldRight && bottom != oldBottom) {
                        // Only the legacy camera manager with an open camera gets its display
                        // orientation reapplied; other managers rely on the size-change callback.
                        if (cameraConnector.solvilioCameraManager instanceof CameraManager) {
                            if (((CameraManager) cameraConnector.solvilioCameraManager).camera != null) {
                                ((CameraManager) cameraConnector.solvilioCameraManager)
                                        .setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, ((CameraManager) cameraConnector.solvilioCameraManager).camera,
                                                sActivity.getResources()
                                                        .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                            }
                        }
                        // Example: a stored 720x1280 becomes 1280x720, so measureViews compares
                        // the new container ratio with the rotated frame.
                        int tmp = CameraConnector.cameraResolution.x;
                        CameraConnector.cameraResolution.x = CameraConnector.cameraResolution.y;
                        CameraConnector.cameraResolution.y = tmp;
                        // This listener runs on the UI thread, so the resize posted here runs at
                        // once. Its setAutoRect step is still deferred by a delayed post.
                        resizeScannerViewUI();
                        // Measured after the swap so the cached FOV matches the new orientation.
                        CameraConnector.cameraFOV = getCameraFOV(); // detect
                        // width/height
                        // switches

                        if (!CameraConnector.usePercentageROI) {
                            // convert the stored ROI again for the new orientation
                            setDecoderROI(new int[]{CameraConnector.param_RECT_ROI.left,
                                            CameraConnector.param_RECT_ROI.right,
                                            CameraConnector.param_RECT_ROI.top,
                                            CameraConnector.param_RECT_ROI.bottom},
                                    !is_param_RECT_ROI_pxValues, true);
                        }
                    }
                }
            };

    /**
     * A null container attaches to the activity's content view. removeOrientationListener must be
     * given the same argument to detach it.
     */
    public void addOrientationListener(ViewGroup container) {
        if (container == null) {
            sActivity.findViewById(android.R.id.content).addOnLayoutChangeListener(contentLayoutChangeListener);
        } else {
            container.addOnLayoutChangeListener(contentLayoutChangeListener);
        }
    }

    public void removeOrientationListener(ViewGroup container) {
        if (container == null) {
            sActivity.findViewById(android.R.id.content).removeOnLayoutChangeListener(contentLayoutChangeListener);
        } else {
            container.removeOnLayoutChangeListener(contentLayoutChangeListener);
        }
    }

    /**
     * The running instance, set by startPartialScanner and cleared by closeScanner and
     * resetScannerViews. setDecoderROI reaches only this instance.
     */
    private static PartialView sPartialView;

    public void startPartialScanner() {
        if (scanInView) {
            sPartialView = this;
            startScannerView();
        } else {
            // With scanInView false it stops the scanner and unpauses the overlay instead of
            // starting anything.
            closeScanner();

            MWOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * Maps the stored percent ROI and target rectangle onto the whole surface and sets them in the
     * decoder. p1 is the fraction hidden on each side and p2 the fraction visible. Example:
     * surface 1080x1920 and scroll 1080x1080 give p1y 0.21875 and p2y 0.5625. Nothing happens
     * until the view is built.
     */
    public void setAutoRect() {
        if (rlFullScreen != null) {
            float p1x = (surfaceView.getWidth() - scrollView
                    .getWidth()) / 2f / surfaceView.getWidth();
            float p1y = (surfaceView.getHeight() - scrollView
                    .getHeight()) / 2f / surfaceView.getHeight();
            float p2x = (float) scrollView.getWidth()
                    / surfaceView.getWidth();
            float p2y = (float) scrollView.getHeight()
                    / surfaceView.getHeight();

            // A surface taller than wide swaps the x and y fractions, matching the axis swap
            // mapROI_toTopLeft applies at ROTATION_0. The example becomes p1x 0.21875, p2x 0.5625,
            // p1y 0, p2y 1.
            if (surfaceView.getWidth() < surfaceView.getHeight()) {
                float tmp = p1x;
                p1x = p1y;
                p1y = tmp;

                tmp = p2x;
                p2x = p2y;
                p2y = tmp;
            }

            int Masks[] = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4,
                    1024, 2048, 4096, 8192, 16384, 32768, 65536};

            RectF tmp_RECT_ROI = mapROI_toTopLeft(
                    CameraConnector.param_RECT_ROI_p.left,
                    CameraConnector.param_RECT_ROI_p.top,
                    CameraConnector.param_RECT_ROI_p.right,
                    CameraConnector.param_RECT_ROI_p.bottom);
            // The mapped values are rounded to whole percents. They still hold x, y, width and
            // height rather than edges.
            RECT_ROI = new Rect(Math.round(tmp_RECT_ROI.left),
                    Math.round(tmp_RECT_ROI.top),
                    Math.round(tmp_RECT_ROI.right),
                    Math.round(tmp_RECT_ROI.bottom));
            for (int Mask : Masks) {
                // Each term reduces to offset*100 plus the ROI value times the visible fraction.
                // Continuing the example with mapped ROI (20, 10, 30, 80): x = 21.875 + 20*0.5625
                // = 33.125, y = 10, width 16.875 and the last value 80.
                BarcodeScanner.MWBsetScanningRect(Mask,
                        (p1x * 100.0f + RECT_ROI.left / 100.0f
                                * (surfaceView.getWidth() * p2x)
                                / surfaceView.getWidth() * 100
                        ), (p1y * 100.0f + RECT_ROI.top
                                / 100.0f * (surfaceView.getHeight() * p2y)
                                / surfaceView.getHeight() * 100
                        ), (RECT_ROI.right / 100.0f
                                * (surfaceView.getWidth() * p2x)
                                / surfaceView.getWidth() * 100
                        ), (RECT_ROI.bottom / 100.0f
                                * (surfaceView.getWidth() * p2y)
                                / surfaceView.getWidth() * 100
                        ));
            }

            // Target decoding is applied only when enabled and at least one of its four values is
            // nonzero. Otherwise the target rectangle is cleared to zeros below.
            if (CameraConnector.param_targetDecodingEnabled
                    && (CameraConnector.param_targetDecodingLeftPosition != 0
                    || CameraConnector.param_targetDecodingTopPosition != 0
                    || CameraConnector.param_targetDecodingWidth != 0 || CameraConnector.param_targetDecodingHeight != 0)) {

                // The target is given as a centre and a size in percent, so half the size is
                // subtracted to get the left and top edges.
                float leftPos = CameraConnector.param_targetDecodingLeftPosition
                        - (CameraConnector.param_targetDecodingWidth / 2f);
                float topPos = CameraConnector.param_targetDecodingTopPosition
                        - (CameraConnector.param_targetDecodingHeight / 2f);

                float croppedWidth = CameraConnector.param_targetDecodingWidth;
                // Clips to the 0 to 100 range. Example: centre 90 and width 30 give left 75, which
                // overflows, so width is 25. Centre 10 and width 30 give left -5, so width is 25
                // and left is clamped to 0 below.
                if (leftPos >= 0) {
                    if (leftPos
                            + CameraConnector.param_targetDecodingWidth > 100) {
                        croppedWidth = 100 - leftPos;
                    } else {
                        croppedWidth = CameraConnector.param_targetDecodingWidth;
                    }
                } else {
                    croppedWidth = leftPos
                            + CameraConnector.param_targetDecodingWidth;
                }

                float croppedHeight = CameraConnector.param_targetDecodingHeight;
                if (topPos >= 0) {
                    if (topPos
                            + CameraConnector.param_targetDecodingHeight > 100) {
                        croppedHeight = 100 - topPos;
                    } else {
                        croppedHeight = CameraConnector.param_targetDecodingHeight;
                    }
                } else {
                    croppedHeight = topPos
                            + CameraConnector.param_targetDecodingHeight;
                }

                // The clipped target goes through the same rotation and visible-area mapping as
                // the ROI, so both rectangles share coordinates.
                RectF rotatedTargetRect = mapROI_toTopLeft(
                        leftPos >= 0 ? leftPos : 0,
                        topPos >= 0 ? topPos : 0, croppedWidth, croppedHeight);

                BarcodeScanner
                        .MWBsetTargetRect(
                                (p1x * 100.0f
                                        + rotatedTargetRect.left
                                        / 100.0f
                                        * (surfaceView
                                        .getWidth() * p2x)
                                        / surfaceView
                                        .getWidth() * 100),
                                (p1y * 100.0f
                                        + rotatedTargetRect.top
                                        / 100.0f
                                        * (surfaceView
                                        .getHeight() * p2y)
                                        / surfaceView
                                        .getHeight() * 100),
                                (rotatedTargetRect.right
                                        / 100.0f
                                        * (surfaceView
                                        .getWidth() * p2x)
                                        / surfaceView
                                        .getWidth() * 100),
                                (rotatedTargetRect.bottom
                                        / 100.0f
                                        * (surfaceView
                                        .getWidth() * p2y)
                                        / surfaceView
                                        .getWidth() * 100));
            } else {
                BarcodeScanner.MWBsetTargetRect(0f, 0f, 0f, 0f);
            }
        }
    }

    /**
     * Resolves the two zoom steps, then applies the one chosen by zoomLevel and updates the button
     * icon. Level 0 applies 100 and levels 1 and 2 the clamped steps. Example: steps 200 and 500
     * with maxZoom 400 give 200 and 400.
     */
    public void updateZoom(boolean preview) {
        if (param_ZoomLevel1 != 0 && param_ZoomLevel2 != 0) {
            firstZoom = param_ZoomLevel1;
            secondZoom = param_ZoomLevel2;

            if (maxZoom == -1) {
                // The maximum is queried only once and then kept in the static field for later
                // calls.
                maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();
            }

            if (maxZoom < secondZoom) {
                secondZoom = maxZoom;
            }

            if (maxZoom < firstZoom) {
                firstZoom = maxZoom;
            }

        } else {
            firstZoom = 150;
            secondZoom = 300;
        }

        switch (zoomLevel) {
            case 0:
                cameraConnector.solvilioCameraManager.setZoom(100, preview);
                if (zoomButton != null) {
                    zoomButton.setImageResource(sActivity
                            .getResources().getIdentifier("zoom",
                                    "drawable", sActivity.getPackageName()));
                }
                break;
            case 1:
                cameraConnector.solvilioCameraManager.setZoom(
                        firstZoom, preview);
                if (zoomButton != null) {
                    zoomButton.setImageResource(sActivity
                            .getResources().getIdentifier("zoom",
                                    "drawable", sActivity.getPackageName()));
                }
                break;
            // Only the deepest step shows the zoom_out icon, because the next press wraps back to
            // level 0.
            case 2:
                cameraConnector.solvilioCameraManager.setZoom(
                        secondZoom, preview);
                if (zoomButton != null) {
                    zoomButton.setImageResource(sActivity
                            .getResources().getIdentifier("zoom_out",
                                    "drawable", sActivity.getPackageName()));
                }
                break;

            default:
                break;
        }

    }

    /**
     * Cycles 0 to 1 to 2 to 0 and applies the new level to the running preview.
     */
    private void toggleZoom() {

        zoomLevel++;
        if (zoomLevel > 2) {
            zoomLevel = 0;
        }

        updateZoom(true);
    }

    /**
     * Drives the torch from flashOn and mirrors the result into the connector's light flag.
     * Without a torch the button is hidden and the flag forced to false, while flashOn keeps its
     * toggled value.
     */
    private void updateFlash() {
        if (cameraConnector.solvilioCameraManager.isTorchAvailable()) {
            if (flashButton != null) {
                if (flashOn) {
                    flashButton.setImageResource(sActivity
                            .getResources().getIdentifier(
                                    "flashbuttonon", "drawable",
                                    sActivity.getApplication()
                                            .getPackageName()));
                } else {
                    flashButton.setImageResource(sActivity
                            .getResources().getIdentifier(
                                    "flashbuttonoff", "drawable",
                                    sActivity.getApplication()
                                            .getPackageName()));
                }
                flashButton.postInvalidate();
            }

            cameraConnector.solvilioCameraManager.setTorch(flashOn);
            CameraConnector.param_lightInternalEnable = flashOn;
        } else {
            if (flashButton != null) {
                flashButton.setVisibility(View.GONE);
            }
            CameraConnector.param_lightInternalEnable = false;
        }
    }

    private void toggleFlash() {
        flashOn = !flashOn;
        updateFlash();
    }

    /**
     * Uses the given key only when it has more than five characters. Otherwise it reads the
     * MW_LICENSE_KEY meta-data of the application and falls back to an empty string. The
     * registration result is only logged.
     */
    public void registerSDK(String licenseKey) {
        String license_key = "";

        if (licenseKey != null && licenseKey.length() > 5) {
            license_key = licenseKey;
        } else {
            try {
                ApplicationInfo ai = sActivity.getPackageManager()
                        .getApplicationInfo(sActivity.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    if (ai.metaData.containsKey("MW_LICENSE_KEY")) {
                        license_key = ai.metaData
                                .getString("MW_LICENSE_KEY");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        int registrationResult = BarcodeScanner.MWBregisterSDK(license_key,
                sActivity);
        Log.i("Registration result: ", String.valueOf(registrationResult));
    }

    /**
     * Acts only when the mode changes. With a built view it rebuilds the overlay on the UI thread;
     * otherwise refreshOverlay does so, and it returns early while no surface exists. The
     * TimerTask is used only as a Runnable.
     */
    private void setOverlayMode(int overlayMode) {
        if (param_OverlayMode != overlayMode) {
            param_OverlayMode = overlayMode;
            if (rlFullScreen != null) {
                sActivity.runOnUiThread(new TimerTask() {
                    public void run() {
                        if (MWOverlay.isAttached) {
                            MWOverlay.removeOverlay();
                        }
                        // Removal comes first so that at most one overlay stays attached. The
                        // overlay is added back only if the decoder is running or
                        // showOverlayOnScanningOnly is false.
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (state != State.STOPPED
                                    || !showOverlayOnScanningOnly) {
                                MWOverlay.addOverlay(sActivity,
                                        surfaceView);
                            }
                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                                if (overlayView != null) {
                                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                                }
                            }
                        }

                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } else {
                refreshOverlay();
            }
        }
    }

    /**
     * Maps 0, 1 and 2 onto the overlay's pause modes; any other value leaves the current mode
     * unchanged.
     */
    private void setPauseMode(int pauseMode) {
        switch (pauseMode) {
            case 0:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_NONE;
                break;
            case 1:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_PAUSE;
                break;
            case 2:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_STOP_BLINKING;
                break;
        }
    }

    /**
     * Toggles only on a mismatch, so calling it twice with the same value leaves the torch and
     * button as they are.
     */
    public void turnFlash_ON_OFF(boolean on) {
        if (flashOn != on) {
            toggleFlash();
        }
    }

    /**
     * Needed after each success, because the decode thread sets state to STOPPED. Unlike
     * turnDecoder_ON_OFF, it does not need a built view.
     */
    public void resumeScanning() {
        state = State.PREVIEW;
        if (param_OverlayMode == OM_MW) {
            MWOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * Does nothing while the view is not built. Turning off stops decoding, pauses and, with
     * showOverlayOnScanningOnly, removes the overlay. Turning on reverses this and reattaches the
     * viewfinder.
     */
    public void turnDecoder_ON_OFF(boolean on) {
        if (rlFullScreen != null) {
            if (!on) {
                state = State.STOPPED;
                if (param_OverlayMode == OM_MW) {
                    MWOverlay.setPaused(sActivity, true);
                }
                if (MWOverlay.isAttached && state == State.STOPPED
                        && showOverlayOnScanningOnly == true) {
                    MWOverlay.removeOverlay();
                }
            } else {
                state = State.PREVIEW;
                if (param_OverlayMode == OM_MW) {
                    MWOverlay.setPaused(sActivity, false);
                }
                if (!MWOverlay.isAttached
                        && (state != State.STOPPED || !showOverlayOnScanningOnly)) {
                    MWOverlay.addOverlay(sActivity, surfaceView);
                }
                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                    if (overlayView != null) {
                        MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                    }
                }
            }
        }
    }

    /**
     * Flips between STOPPED and PREVIEW and pauses or resumes the overlay, without attaching or
     * removing it.
     */
    private void togglePauseResume() {
        if (rlFullScreen != null) {
            if (state != State.STOPPED) {
                state = State.STOPPED;
                if (param_OverlayMode == OM_MW) {
                    MWOverlay.setPaused(sActivity, true);
                }
            } else {
                state = State.PREVIEW;
                if (param_OverlayMode == OM_MW) {
                    MWOverlay.setPaused(sActivity, false);
                }
            }
        }
    }

    public void closeScanner() {

        // Cleared first, so ROI changes made while the posted stop is pending are no longer
        // applied to this view.
        sPartialView = null;
        stopScanner();
    }

    // Scan Image
    public void scanImage(byte[] buffer, int length) {
        // A null result means the bytes could not be decoded as an image, and the connector is
        // told no barcode was found.
        ImageInfo ii = byteArrayToGrayscale(buffer, length);
        if (ii != null) {

            if (ii.pixels != null) {
                // The still image becomes the last frame with a fixed orientation of 1, so
                // getLastFrame renders it.
                theLastFrame = ii.pixels;
                theLastFrameWidth = ii.width;
                theLastFrameHeight = ii.height;
                theLastFrameOrientation = 1;
            }

            byte[] rawResult = null;

            // retry with increasing effort levels
            for (int loop = 1; loop <= 5; loop++) {
                // Effort levels 1 to 5 are tried in order and the first non-null result wins. The
                // decoder keeps the last level set, for example 5 when every attempt failed.
                BarcodeScanner.MWBsetLevel(loop);
                rawResult = BarcodeScanner.MWBscanGrayscaleImage(ii.pixels,
                        ii.width, ii.height);
                if (rawResult != null) {
                    break;
                }
            }

            if (rawResult == null) {
                cameraConnector.foundImageBarcode(null);
            } else {
                // Only a parse with at least one result counts as found. The image then also
                // becomes the last decoded frame and all results are passed on together.
                BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(
                        rawResult);
                if (results != null && results.count > 0) {
                    if (ii.pixels != null) {
                        theLastDFrame = ii.pixels;
                        theLastDFrameWidth = ii.width;
                        theLastDFrameHeight = ii.height;
                        theLastDFrameOrientation = 1;
                    }

                    ArrayList<BarcodeScanner.MWResult> allScanedResults = new ArrayList<BarcodeScanner.MWResult>();
                    for (int i = 0; i < results.count; i++) {
                        allScanedResults.add(results.getResult(i));
                    }
                    cameraConnector.foundImageBarcode(allScanedResults);
                } else {
                    cameraConnector.foundImageBarcode(null);
                }
            }
        } else {
            cameraConnector.foundImageBarcode(null);
        }
    }

    /**
     * A one-byte-per-pixel grey image; its array always holds exactly width times height bytes.
     */
    private class ImageInfo {
        public ImageInfo(int w, int h) {
            width = w;
            height = h;
            pixels = new byte[width * height];
        }

        byte[] pixels;
        int width;
        int height;
    }

    /**
     * Longest side allowed before byteArrayToGrayscale halves the image.
     */
    private int MAX_IMAGE_SIZE = 1280;

    private ImageInfo _rawPixelsToGrayscale(byte[] rgbPixels, int len) {
        final int grayImageWidth = 750;
        final int grayImageHeight = 520;
        int Y = 0;

        ImageInfo ii = new ImageInfo(grayImageWidth, grayImageHeight);

        final int ch = 3;

        for (int i = 0; i < len; i += ch) {
            Y = (int) (0.299 * rgbPixels[i] + 0.587 * rgbPixels[i + 1] + 0.114
                    * rgbPixels[i + 2]);

            if (Y < -128)
                Y = -128;
            else if (Y > 127)
                Y = 127;

            ii.pixels[i] = (byte) Y;
        }

        return ii;
    }

    /**
     * Decodes an encoded image into the grey bytes fed to the decoder. It returns null when the
     * length does not match the array, when the bounds pass finds no size, or when decoding fails.
     */
    private ImageInfo byteArrayToGrayscale(byte[] buffer, int len) {
        if (buffer.length != len)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(buffer, 0, len, options);

        Bitmap bmp = null;
        int targetHeight = options.outHeight;
        int targetWidth = options.outWidth;

        if (options.outHeight > 0 && options.outWidth > 0) {
            // Halves both sides until both fit. Example: 4000x3000 becomes 2000x1500 and then
            // 1000x750, with a sample size of 4.
            int scale = 1;
            // downsample until both sides fit MAX_IMAGE_SIZE
            while (targetHeight > MAX_IMAGE_SIZE || targetWidth > MAX_IMAGE_SIZE) {

                targetHeight /= 2;
                targetWidth /= 2;

                scale *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            bmp = BitmapFactory.decodeByteArray(buffer, 0, len, options);
        } else {
            return null;
        }

        if (bmp == null) {
            return null;
        }

        Bitmap argbBitmap = null;

        // Drawing into a canvas of exactly the target size fixes the pixel array size, even if the
        // sampled bitmap is a different size.
        argbBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(argbBitmap);
        Paint paint = new Paint();
        c.drawBitmap(bmp, 0, 0, paint);

        int[] allpixels = new int[targetHeight * targetWidth];
        argbBitmap.getPixels(allpixels, 0, targetWidth, 0, 0,
                targetWidth, targetHeight);

        ImageInfo ii = new ImageInfo(targetWidth, targetHeight);

        int len2 = targetHeight * targetWidth;

        for (int i = 0; i < len2; i++) {

            // Channels are taken from packed ARGB ints and weighted 0.299, 0.587 and 0.114.
            // Example: pure red 255 gives 76.
            int red = 0xFF & (allpixels[i] >> 16);
            int green = 0xFF & (allpixels[i] >> 8);
            int blue = 0xFF & (allpixels[i]);

            int Y = (int) (0.299 * red + 0.587 * green + 0.114 * blue);

            // Clamped to 0 to 255 before the byte cast. Values above 127 wrap to negative bytes,
            // which is the usual unsigned-byte storage.
            if (Y < 0)
                Y = 0;
            if (Y > 255)
                Y = 255;

            ii.pixels[i] = (byte) Y;
        }

        // Both bitmaps are recycled at once, because only the copied grey bytes are returned.
        argbBitmap.recycle();
        bmp.recycle();
        bmp = null;
        argbBitmap = null;
        c = null;
        paint = null;

        return ii;
    }

    /**
     * Renders the last recorded frame through the camera manager. Any exception from rendering
     * gives null, as does the lack of a recorded frame.
     */
    public Bitmap getLastFrame() {
        if (theLastFrame != null) {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastFrame,
                        theLastFrameWidth, theLastFrameHeight);
            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

    /**
     * Falls back to the last frame, decoded or not, when nothing has been decoded yet.
     */
    public Bitmap getLastDecodedFrame() {
        if (theLastDFrame != null) {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastDFrame,
                        theLastDFrameWidth, theLastDFrameHeight);
            } catch (Exception e) {
                return null;
            }

        } else {
            return getLastFrame();
        }
    }

    private static final Object lock = new Object();

    /**
     * Last frame and last decoded frame, written by the UI thread, the decode threads and
     * scanImage, and read by the two getters.
     */
    private static byte[] theLastFrame = null;
    public static int theLastFrameOrientation = 0;
    private static int theLastFrameWidth = 0;
    private static int theLastFrameHeight = 0;
    private static ArrayList<RectF> rects;

    private static byte[] theLastDFrame = null;
    public static int theLastDFrameOrientation = 0;
    private static int theLastDFrameWidth = 0;
    private static int theLastDFrameHeight = 0;

    /**
     * Runs on the UI thread for each preview frame. It records the frame, then starts a decode
     * thread only when below the thread cap and not STOPPED; otherwise the frame is not decoded.
     */
    private static void decode(final byte[] dataFinal,
                               final int widthFinal, final int heightFinal) {

        if (param_maxThreads > MAX_THREADS) {
            param_maxThreads = MAX_THREADS;
        }

        if (dataFinal != null) {
            theLastFrame = dataFinal;
            theLastFrameWidth = widthFinal;
            theLastFrameHeight = heightFinal;
            theLastFrameOrientation = ((WindowManager) sActivity
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        }
        if (activeThreads.get() < param_maxThreads && state != State.STOPPED) {
            activeThreads.incrementAndGet();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] rawResult = null;
                    // The thread works on a copy, so the frame bytes it scans stay fixed while it
                    // runs.
                    byte[] finalData = dataFinal.clone();
                    rawResult = BarcodeScanner.MWBscanGrayscaleImage(
                            finalData, widthFinal, heightFinal);
                    // Checked after the native scan, so a stop during the scan discards whatever
                    // it found.
                    if (state == State.STOPPED) {
                        activeThreads.decrementAndGet();
                        return;
                    }

                    ArrayList<BarcodeScanner.MWResult> mResults = new ArrayList<BarcodeScanner.MWResult>();
                    // Results are parsed only while the result type is 2, the value initDecoder
                    // sets.
                    if (rawResult != null
                            && BarcodeScanner.MWBgetResultType() == 2) {
                        BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(
                                rawResult);
                        for (int i = 0; i < results.count; i++) {
                            mResults.add(results.getResult(i));
                        }

                    }

                    if (mResults != null && mResults.size() > 0) {
                        // Set before notifying, so other running threads see STOPPED and drop
                        // their results. Only the first successful frame is reported.
                        state = State.STOPPED;

                        if (dataFinal != null) {
                            theLastDFrame = finalData;
                            theLastDFrameWidth = widthFinal;
                            theLastDFrameHeight = heightFinal;
                            theLastDFrameOrientation = ((WindowManager) sActivity
                                    .getSystemService(Context.WINDOW_SERVICE))
                                    .getDefaultDisplay().getRotation();
                        }

                        // Each reported code is registered with MWBsetDuplicate.
                        for (BarcodeScanner.MWResult result : mResults) {
                            BarcodeScanner.MWBsetDuplicate(result.bytes,
                                    result.bytesLength);
                        }

                        Message msg = Message.obtain(handler,
                                MSG_DECODE_SUCCESS, mResults);
                        // A stop in the meantime clears the handler, and the result is dropped.
                        if (msg != null && msg.getTarget() != null) {
                            // arg1 carries the symbology type of a single result, or -1 when
                            // several were found.
                            if (mResults.size() == 1) {
                                msg.arg1 = mResults.get(0).type;
                            } else {
                                msg.arg1 = -1;
                            }
                            msg.sendToTarget();
                        }
                    } else {
                        // No handler case matches this message; it only reaches getFrame.
                        if (handler != null) {
                            Message msg = Message.obtain(handler,
                                    MSG_DECODE_FAILED);
                            if (msg != null && msg.getTarget() != null) {
                                msg.sendToTarget();
                            }
                        }
                    }
                    // Reached on every path except the early STOPPED return, which decrements the
                    // count itself.
                    activeThreads.decrementAndGet();
                }
            }).start();

        }
    }

    private int frameCount = 0;
    /**
     * Once set, it is never reset, so getFrame records only the first message this instance
     * handles.
     */
    private boolean frameRefObtained = false;

    /**
     * Records the frame carried by a message as the last frame. arg1 and arg2 are read as width
     * and height.
     */
    private void getFrame(Message msg, int skipFrames) {
        if (frameRefObtained == true) {
            return;
        }

        frameRefObtained = true;
        if (msg.obj != null) {
            theLastFrame = (byte[]) msg.obj;

            theLastFrameWidth = msg.arg1;
            theLastFrameHeight = msg.arg2;

            theLastFrameOrientation = ((WindowManager) sActivity
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        }
    }

    // TextureView.SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The test groups as camera mode 1 or 2 without showPreviewAlways, or the 0, 0, 1, 1
        // geometry; either case hides the preview. The camera is opened in all cases.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((CameraConnector.param_cameraMode == 1 || CameraConnector.param_cameraMode == 2)
                        && !CameraConnector.param_showPreviewAlways
                        || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                    rlFullScreen.setVisibility(View.GONE);
                }

                initCamera(true);
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the Camera2-based manager is told about size changes; for the others this
                // callback does nothing.
                if (cameraConnector.solvilioCameraManager instanceof Camera2SolvilioCameraManager) {
                    ((Camera2SolvilioCameraManager) cameraConnector.solvilioCameraManager).updateSizeChange(sActivity, surfaceView);
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the texture to this listener under the TextureView
        // contract, so it is released here 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    surface.release();
                }
            }
        }, 200);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // The spinner shown while the camera starts is hidden on the first frame drawn.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pBar != null) {
                    if (pBar.getVisibility() == View.VISIBLE) {
                        pBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Soft trigger layout, set from outside through setSoftTrigger and placed in the surface
     * container by startScannerView.
     */
    RelativeLayout softButton;
    private Handler progressHandler;

    /**
     * With openDriver true it opens the camera; with false the camera is already open and only the
     * display orientation is reapplied. Both paths then start the preview and frame delivery.
     */
    private void initCamera(boolean openDriver) {
        if (openDriver) {
            try {
                // The preview size must be chosen before openDriver: 1920x1080 with hi-res,
                // otherwise 1280x720.
                if (param_EnableHiRes) {
                    SolvilioCameraManager.setDesiredPreviewSize(1920, 1080);
                } else {
                    SolvilioCameraManager.setDesiredPreviewSize(1280, 720);
                }
                cameraConnector.solvilioCameraManager.openDriver(
                        sActivity, surfaceView, sActivity
                                .getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                if (maxZoom == -1) {
                    maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();
                }

                // A maximum of 100 or less means no zoom is possible, so the button is hidden.
                if (maxZoom <= 100) {
                    if (zoomButton != null)
                        zoomButton.setVisibility(View.GONE);
                } else {
                    if (param_EnableZoom) {
                        if (zoomButton != null)
                            zoomButton.setVisibility(View.VISIBLE);
                    }
                }
            } catch (IOException ioe) {
                // A failed open returns before the handler is created and the preview started, so
                // no frames are ever decoded.
                return;
            } catch (RuntimeException e) {
                return;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            cameraOrientation270 = false;

            // Read through the legacy camera API whatever the manager. A sensor orientation of 270
            // sets one decoder flag value; any other sets another.
            Camera.getCameraInfo(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, info);
            if (info.orientation == 270) {
                // sensor mounted at 270 degrees
                BarcodeScanner.MWBenableFlag(0, 24);
                cameraOrientation270 = true;
            } else {
                BarcodeScanner.MWBenableFlag(0, 16);
            }
        } else if (cameraConnector.solvilioCameraManager instanceof CameraManager) {
            if (((CameraManager) cameraConnector.solvilioCameraManager).camera != null) {
                ((CameraManager) cameraConnector.solvilioCameraManager).setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0,
                        ((CameraManager) cameraConnector.solvilioCameraManager).camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

        // Created on the UI thread, so MSG_DECODE and MSG_DECODE_SUCCESS are handled there. It is
        // reused until stopScanner clears it.
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    getFrame(msg, 1);

                    switch (msg.what) {
                        case MSG_DECODE:
                            decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                            break;
                        case MSG_AUTOFOCUS:
                            break;
                        case MSG_DECODE_SUCCESS:
                            // Also set on the UI side, so the result is reported once and decoding
                            // stays stopped until it is resumed.
                            state = State.STOPPED;
                            ArrayList<BarcodeScanner.MWResult> result = (ArrayList<BarcodeScanner.MWResult>) msg.obj;
                            cameraConnector.foundBarcode(result);
                            break;
                    }
                    return false;
                }
            });
        }

        cameraConnector.solvilioCameraManager.startPreview(false);
        // startingState is applied before requesting frames, so the first frames are decoded only
        // if it is PREVIEW.
        state = startingState;

        // Frames arrive as MSG_DECODE with the bytes in obj and the dimensions in arg1 and arg2.
        cameraConnector.solvilioCameraManager.requestPreviewFrame(handler, MSG_DECODE);
        updateZoom(false);
    }

    private void stopScanner() {
        // All teardown runs on the UI thread. The flash is turned off through the normal toggle so
        // the button icon and torch match.
        sActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                state = State.STOPPED;
                zoomLevel = 0;
                turnFlash_ON_OFF(false);

                // detach preview frames from the decode handler
                cameraConnector.solvilioCameraManager
                        .requestPreviewFrame(new Handler(),
                                MSG_DECODE);

                if (rlFullScreen != null) {
                    if (param_OverlayMode == OM_MW) {
                        MWOverlay.removeOverlay();
                    } else if (rlSurfaceContainer != null) {
                        if (param_OverlayMode == OM_IMAGE) {
                            rlSurfaceContainer.removeView(overlayImage);
                        }
                    }

                    // zoomLevel is 0 here, so this puts the camera back at zoom 100 before the
                    // preview stops.
                    updateZoom(true);
                    cameraConnector.solvilioCameraManager.stopPreview(false);

                    // Full-screen mode removes the whole hierarchy, while a partial view is only
                    // hidden and can be shown again.
                    if (cameraConnector.scanInFullScreen) {
                        resetScannerViews();
                    } else {
                        rlFullScreen.setVisibility(View.GONE);
                    }

                    // Cleared so that in-flight decode threads find no target, and the next
                    // initCamera creates a new handler.
                    handler = null;

                    stopProgressBarUpdate();
                }
            }
        });
    }

    /**
     * Detaches and forgets every view so that startScannerView builds them anew. The soft trigger,
     * handed over only at connect, is detached but kept for the next build. It also clears
     * sPartialView, so setDecoderROI no longer reaches this view.
     */
    public void resetScannerViews() {
        if (rlSurfaceContainer != null) {
            rlSurfaceContainer.removeAllViews();
        }

        if (scrollView != null) {
            scrollView.removeView(rlSurfaceContainer);
        }

        if (rlFullScreen != null) {
            rlFullScreen.removeAllViews();
        }

        overlayImage = null;
        flashButton = null;
        zoomButton = null;
        closeButton = null;
        overlayView = null;
        surfaceView = null;
        rlSurfaceContainer = null;
        scrollView = null;
        pBar = null;

        if (rlFullScreen != null) {
            if (rlFullScreen.getParent() != null) {
                ((ViewGroup) rlFullScreen.getParent()).removeView(rlFullScreen);
            }
        }

        rlFullScreen = null;
        sPartialView = null;
    }

    /**
     * Stored on the UI thread; it takes effect the next time startScannerView builds the views.
     */
    public void setSoftTrigger(final RelativeLayout st) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                softButton = st;
            }
        });
    }

    /**
     * Counts down in 250 ms steps from duration, which is in the same unit as the step. Example:
     * 1000 shows 750, 500, 250 and 0, then stops. Zero hides the bar, and nothing happens without
     * a bar from the inflated layout.
     */
    public void resetProgressBar(int duration) {
        if (progressHandler != null) {
            stopProgressBarUpdate();
        }

        if (pbProgress == null) {
            return;
        }

        if (duration == 0) {
            pbProgress.setVisibility(View.GONE);
        } else {
            pbProgress.setVisibility(View.VISIBLE);

            progressBarCurrentDuration = 0;
            pbProgress.setMax(duration);

            startProgressBarUpdate();
        }
    }

    private RelativeLayout overlayView;

    /**
     * Time elapsed in the current countdown; reset to 0 at each start.
     */
    int progressBarCurrentDuration = 0;

    private void startProgressBarUpdate() {
        progressHandler = new Handler();
        mProgressUpdater.run();
    }

    /**
     * Exceptions are swallowed, which covers a call before any countdown started while
     * progressHandler is still null.
     */
    private void stopProgressBarUpdate() {
        try {
            progressHandler.removeCallbacks(mProgressUpdater);
            progressHandler = null;
        } catch (Exception ex) {
        }
    }

    /**
     * The first tick runs at once on start, so the bar first shows duration minus 250. Later ticks
     * post themselves every 250 ms until the total reaches the maximum.
     */
    Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            progressBarCurrentDuration += 250;

            pbProgress.setProgress(pbProgress.getMax()
                    - progressBarCurrentDuration);

            if (progressBarCurrentDuration >= pbProgress.getMax()) {
                stopProgressBarUpdate();
            } else {
                progressHandler.postDelayed(mProgressUpdater, 250);
            }
        }
    };

    /**
     * Builds or shows the scanner views, only when the camera permission is already granted;
     * otherwise it does nothing. The first build creates container, root layout, scroll view,
     * surface container and texture view, and the texture callback opens the camera. Later calls
     * resize, show and restart the open camera.
     */
    @SuppressLint("NewApi")
    private void startScannerView() {
        if (ContextCompat.checkSelfPermission(sActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            MWOverlay.setPaused(sActivity, false);
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rlFullScreen == null) {

                        rlFullScreen = new RelativeLayout(sActivity);
                        // Each new root layout is added to the container, so resetScannerViews
                        // must detach it before a rebuild.
                        rlCameraContainer.addView(rlFullScreen);

                        if (rlSurfaceContainer == null) {
                            rlSurfaceContainer = new RelativeLayout(sActivity);
                        }

                        if (scrollView == null) {
                            scrollView = new ScrollView(sActivity);
                            scrollView.setClipToPadding(true);
                            scrollView.setFillViewport(true);
                            scrollView.setVerticalScrollBarEnabled(false);
                            // block user scrolling of the preview
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            scrollView.addView(rlSurfaceContainer);
                            rlFullScreen.addView(scrollView);
                        }
                        if (surfaceView == null) {
                            surfaceView = new AutoFitTextureView(sActivity);
                            // Set before adding the view, so onSurfaceTextureAvailable reaches
                            // this object when the texture is ready.
                            surfaceView.setSurfaceTextureListener(PartialView.this);
                            rlSurfaceContainer.addView(surfaceView);
                        }

                        if (pBar == null) {
                            pBar = new ProgressBar(sActivity);
                            RelativeLayout.LayoutParams pBarParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            pBarParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                                    RelativeLayout.TRUE);
                            pBar.setLayoutParams(pBarParams);
                            pBar.setVisibility(View.VISIBLE);
                            // The spinner sits on the root layout above the preview until
                            // onSurfaceTextureUpdated hides it.
                            rlFullScreen.addView(pBar);
                            rlFullScreen.bringChildToFront(pBar);
                        }

                        // Legacy overlay mode builds 50 dp buttons in code. Other modes inflate a
                        // layout and find the buttons by tag.
                        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                            if (param_EnableFlash) {
                                int widthHeight = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 50,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                flashButton = new ImageButton(sActivity);
                                RelativeLayout.LayoutParams flashParams = new RelativeLayout.LayoutParams(
                                        widthHeight, widthHeight);
                                flashParams
                                        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                flashParams
                                        .addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                flashButton.setImageResource(sActivity
                                        .getResources().getIdentifier(
                                                "flashbuttonoff", "drawable",
                                                sActivity.getPackageName()));
                                flashButton
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                flashButton.setBackgroundColor(Color.TRANSPARENT);

                                if (flashButton != null) {
                                    flashButton
                                            .setOnClickListener(new ImageButton.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    toggleFlash();
                                                }
                                            });
                                }

                                rlSurfaceContainer.addView(flashButton,
                                        flashParams);
                                rlSurfaceContainer.bringChildToFront(flashButton);
                            }

                            if (param_EnableZoom) {
                                int widthHeight = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 50,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                zoomButton = new ImageButton(sActivity);
                                RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                                        widthHeight, widthHeight);
                                zoomParams
                                        .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                zoomParams
                                        .addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                zoomButton.setImageResource(sActivity
                                        .getResources().getIdentifier("zoom",
                                                "drawable",
                                                sActivity.getPackageName()));
                                zoomButton
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                zoomButton.setBackgroundColor(Color.TRANSPARENT);

                                if (zoomButton != null) {
                                    zoomButton
                                            .setOnClickListener(new ImageButton.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    toggleZoom();
                                                }
                                            });
                                }

                                rlSurfaceContainer.addView(zoomButton,
                                        zoomParams);
                                rlSurfaceContainer.bringChildToFront(zoomButton);
                            }

                            if (param_EnableClose || cameraConnector.scanInFullScreen) {
                                int widthHeight = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 50,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                closeButton = new ImageButton(sActivity);
                                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                                        widthHeight, widthHeight);
                                closeParams
                                        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                closeButton.setImageResource(sActivity
                                        .getResources().getIdentifier(
                                                "close_scanner", "drawable",
                                                sActivity.getPackageName()));
                                closeButton
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                closeButton.setBackgroundColor(Color.TRANSPARENT);

                                rlSurfaceContainer.addView(closeButton,
                                        closeParams);
                                rlSurfaceContainer.bringChildToFront(closeButton);
                            }

                        } else {
                            // The old overlay is detached before inflating, because a view cannot
                            // be added to a second parent.
                            if (overlayView != null) {
                                if (overlayView.getParent() != null) {
                                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                                }
                            }
                            // Full-screen and partial scanning use different layouts, resolved by
                            // name from the application's resources.
                            overlayView = (RelativeLayout) sActivity
                                    .getLayoutInflater()
                                    .inflate(
                                            (cameraConnector.scanInFullScreen ?
                                                    sActivity.getResources()
                                                            .getIdentifier(
                                                                    "cmb_scanner_view",
                                                                    "layout", sActivity
                                                                            .getApplication()
                                                                            .getPackageName())
                                                    : sActivity.getResources()
                                                            .getIdentifier(
                                                                    "cmb_scanner_partial_view",
                                                                    "layout", sActivity
                                                                            .getApplication()
                                                                            .getPackageName())), null);

                            rlSurfaceContainer.addView(overlayView);
                            rlSurfaceContainer.bringChildToFront(overlayView);

                            // The tags 1110, 1111, 1112 and 1116 identify zoom, flash, close and
                            // the countdown bar. Any that are missing stay null and are skipped.
                            zoomButton = (ImageButton) overlayView
                                    .findViewWithTag("1110");
                            flashButton = (ImageButton) overlayView
                                    .findViewWithTag("1111");
                            closeButton = (ImageButton) overlayView
                                    .findViewWithTag("1112");
                            pbProgress = (ProgressBar) overlayView
                                    .findViewWithTag("1116");

                            if (zoomButton != null) {
                                if (!param_EnableZoom) {
                                    zoomButton.setVisibility(View.GONE);
                                } else {
                                    zoomButton
                                            .setOnClickListener(new ImageButton.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    toggleZoom();
                                                }
                                            });
                                }
                            }

                            if (flashButton != null) {
                                if (!param_EnableFlash) {
                                    flashButton.setVisibility(View.GONE);
                                } else {
                                    flashButton
                                            .setOnClickListener(new ImageButton.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    toggleFlash();
                                                }
                                            });
                                }
                            }

                            if (closeButton != null) {
                                if (!param_EnableClose && !cameraConnector.scanInFullScreen) {
                                    closeButton.setVisibility(View.GONE);
                                }
                            }
                        }

                        // The soft trigger is moved from its current parent into the surface
                        // container, 70 dp square at the top centre.
                        if (softButton != null) {

                            if (softButton.getParent() != null) {
                                ((RelativeLayout) softButton.getParent())
                                        .removeView(softButton);
                            }

                            int widthHeight = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 70, sActivity
                                            .getResources().getDisplayMetrics());

                            RelativeLayout.LayoutParams softParams = new RelativeLayout.LayoutParams(
                                    widthHeight, widthHeight);
                            softParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            softParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                            rlSurfaceContainer.addView(softButton,
                                    softParams);
                            rlSurfaceContainer
                                    .bringChildToFront(softButton);
                        }

                        resizeScannerViewUI();

                        rlFullScreen.setVisibility(View.VISIBLE);
                    } else {
                        // Views already exist, so the texture will not become available again.
                        // initCamera(false) restarts the preview directly instead.
                        resizeScannerViewUI();
                        pBar.setVisibility(View.VISIBLE);

                        if ((CameraConnector.param_cameraMode == 1 || CameraConnector.param_cameraMode == 2)
                                && !CameraConnector.param_showPreviewAlways
                                || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                            rlFullScreen.setVisibility(View.GONE);
                        } else {
                            rlFullScreen.setVisibility(View.VISIBLE);
                        }
                        initCamera(false);
                    }
                }
            });


        }
    }

    /**
     * Rebuilds the overlay the same way setOverlayMode does, but only once a surface exists.
     */
    private void refreshOverlay() {
        if (sActivity != null) {

            sActivity.runOnUiThread(new TimerTask() {
                public void run() {
                    if (surfaceView != null) {
                        if (MWOverlay.isAttached) {
                            MWOverlay.removeOverlay();
                        }

                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (state != State.STOPPED
                                    || !showOverlayOnScanningOnly) {
                                MWOverlay.addOverlay(sActivity,
                                        surfaceView);
                            }

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                                if (overlayView != null) {
                                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                                }
                            }
                        }

                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            });

        }
    }

    /**
     * Sizes the surface to the display's height-to-width ratio and fills the container like a
     * centre crop. Buttons are then offset to the visible corners, and the scroll and ROI are
     * updated after a short delay.
     */
    private void resizeScannerViewUI() {

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rlFullScreen != null) {
                    int sW = sActivity.findViewById(android.R.id.content)
                            .getWidth();
                    int sH = sActivity.findViewById(android.R.id.content)
                            .getHeight();

                    WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int realWidth = size.x;
                    int realHeight = size.y;

                    // calc view dimensions (full) and ratio
                    // ----------------------------

                    int fullCameraWidth = 0;
                    int fullCameraHeight = 0;
                    double cameraViewAspectRatio = (float) realHeight
                            / realWidth;

                    double partialViewWidth = rlCameraContainer
                            .getMeasuredWidth();
                    double partialViewHeight = rlCameraContainer
                            .getMeasuredHeight();

                    // Example with a 1080x1920 display (ratio 1.7778): a container of 1080x600
                    // gives a 1080x1920 surface. A container of 1080x2200 fails the test and gives
                    // 1238x2200.
                    if (partialViewWidth * cameraViewAspectRatio >= partialViewHeight) {
                        fullCameraHeight = (int) Math
                                .round(partialViewWidth
                                        * cameraViewAspectRatio);
                        fullCameraWidth = (int) Math
                                .round(partialViewWidth);
                    } else {
                        fullCameraWidth = (int) Math
                                .round(partialViewHeight
                                        / cameraViewAspectRatio);
                        fullCameraHeight = (int) Math
                                .round(partialViewHeight);
                    }

                    final float finalCameraHeight = fullCameraHeight;
                    final float finalCameraWidth = fullCameraWidth;

                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                            (int) Math.round(partialViewWidth),
                            (int) Math.round(partialViewHeight));

                    scrollView.setLayoutParams(lps);
                    rlFullScreen.setLayoutParams(lps);

                    rlSurfaceContainer
                            .setLayoutParams(new FrameLayout.LayoutParams(
                                    Math.round(fullCameraWidth),
                                    Math.round(fullCameraHeight)));

                    surfaceView
                            .setLayoutParams(new RelativeLayout.LayoutParams(
                                    Math.round(fullCameraWidth),
                                    Math.round(fullCameraHeight)));
                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {

                        if (param_EnableFlash) {
                            if (flashButton != null) {
                                int topMargin = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 6,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flashButton
                                        .getLayoutParams();

                                // Adds the hidden top strip to 6 dp so the button sits in the
                                // visible corner. Example: surface 1920 and container 600 hide 660
                                // pixels above.
                                flashParams.topMargin = (int) (finalCameraHeight / 2f - partialViewHeight / 2f)
                                        + topMargin;

                                flashParams.rightMargin = (int) ((finalCameraWidth - partialViewWidth) / 2f)
                                        + topMargin;

                                flashButton.setLayoutParams(flashParams);
                            }
                        }

                        if (param_EnableZoom) {
                            if (zoomButton != null) {
                                RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomButton
                                        .getLayoutParams();

                                int topMargin = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 6,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                zoomParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2f)
                                        + topMargin;
                                zoomParams.leftMargin = (int) ((finalCameraWidth - partialViewWidth) / 2f)
                                        + topMargin;

                                zoomButton.setLayoutParams(zoomParams);

                            }
                        }
                        if (param_EnableClose || cameraConnector.scanInFullScreen) {
                            if (closeButton != null) {
                                RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton
                                        .getLayoutParams();

                                int topMargin = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 6,
                                                sActivity.getResources()
                                                        .getDisplayMetrics());

                                // Places the close button so its bottom is 6 dp above the bottom
                                // of the visible area. The button height is taken as its width.
                                closeParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2f
                                        + partialViewHeight)
                                        - closeParams.width - topMargin;
                                closeParams.rightMargin = (int) ((finalCameraWidth - partialViewWidth) / 2f)
                                        + topMargin;

                                closeButton.setLayoutParams(closeParams);

                            }
                        }
                    } else {
                        if (overlayView != null) {
                            RelativeLayout.LayoutParams overlayParams =
                                    (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            overlayParams.height = (int) partialViewHeight;
                            overlayParams.width = (int) partialViewWidth;

                            overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            overlayView.setLayoutParams(overlayParams);
                        }
                    }

                    if (softButton != null) {
                        RelativeLayout.LayoutParams softParams = (RelativeLayout.LayoutParams) softButton
                                .getLayoutParams();

                        int topMargin = (int) TypedValue
                                .applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 6,
                                        sActivity.getResources()
                                                .getDisplayMetrics());

                        int widthHeight = (int) TypedValue
                                .applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 80,
                                        sActivity.getResources()
                                                .getDisplayMetrics());

                        // Puts the soft trigger near the bottom of the visible area: hidden top
                        // strip plus visible height, less 80 dp, plus 6 dp.
                        softParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2f
                                + topMargin + partialViewHeight - widthHeight);

                        softButton.setLayoutParams(softParams);
                    }

                    // Deferred to a later UI message rather than run inline, so the new layout
                    // params can be laid out before setAutoRect reads view sizes.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            sActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (rlFullScreen != null) {
                                        // The ROI is recomputed first, then the scroll centres the
                                        // preview by moving half the surface minus half the
                                        // container on each axis.
                                        setAutoRect();

                                        // center the preview inside the container
                                        scrollView
                                                .scrollTo((int) (finalCameraWidth / 2f - partialViewWidth / 2f),
                                                        (int) (finalCameraHeight / 2f - partialViewHeight / 2f));

                                        // The image overlay is created once and sized to the whole
                                        // surface, so it scrolls with the preview.
                                        if (param_OverlayMode == OM_IMAGE) {
                                            if (overlayImage == null) {
                                                overlayImage = new ImageView(sActivity);
                                                overlayImage
                                                        .setScaleType(ImageView.ScaleType.FIT_XY);

                                                overlayImage
                                                        .setImageResource(sActivity
                                                                .getResources()
                                                                .getIdentifier(
                                                                        "overlay_mw",
                                                                        "drawable",
                                                                        sActivity
                                                                                .getPackageName()));

                                                rlSurfaceContainer
                                                        .addView(overlayImage);
                                            }

                                            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                                                    Math.round(finalCameraWidth),
                                                    Math.round(finalCameraHeight));
                                            lps.topMargin = Math.round(finalCameraHeight / 2f - (int) finalCameraHeight / 2);
                                            lps.width = Math.round(finalCameraWidth);
                                            lps.height = Math.round(finalCameraHeight);

                                            lps.topMargin = Math.round(finalCameraHeight / 2f - (int) finalCameraHeight / 2);
                                            overlayImage.setLayoutParams(lps);

                                            overlayImage
                                                    .setVisibility(View.VISIBLE);
                                        } else {
                                            if (overlayImage != null) {
                                                overlayImage
                                                        .setVisibility(View.GONE);
                                            }
                                        }

                                        // The decoder overlay is removed and added back against
                                        // the resized surface. It is added only when scanning or
                                        // always shown, and is then unpaused.
                                        if (param_OverlayMode == OM_MW) {
                                            MWOverlay.removeOverlay();

                                            if (state != State.STOPPED
                                                    || !showOverlayOnScanningOnly) {
                                                MWOverlay.addOverlay(
                                                        sActivity,
                                                        surfaceView);

                                                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                                                    if (overlayView != null) {
                                                        MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                                                    }
                                                }

                                                MWOverlay.setPaused(sActivity, false);
                                            }
                                        }

                                        // A final layout pass so the root picks up the scroll and
                                        // overlay changes made in this deferred step.
                                        rlFullScreen.requestLayout();
                                    }
                                }
                            });

                        }
                    }, 1);
                }
            }
        });
    }

}
