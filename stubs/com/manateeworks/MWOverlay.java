/*
 * Stand-in for MWOverlay of the barcode decoding library in package com.manateeworks, which no
 * repository serves. Written from this project's callers (CameraConnector, PartialView): it keeps
 * the overlay's static state (style fields, modes, whether it is attached) and draws nothing.
 */
package com.manateeworks;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

public class MWOverlay {

    public enum OverlayMode {OM_LEGACY, OM_CMB}

    public enum PauseMode {PM_NONE, PM_PAUSE, PM_STOP_BLINKING}

    public static OverlayMode overlayMode = OverlayMode.OM_LEGACY;
    public static PauseMode pauseMode = PauseMode.PM_NONE;

    public static int viewportLineColor = 0xFFFFFFFF;
    public static int locationLineColor = 0xFF00FF00;
    public static int targetRectLineColor = 0xFFFF0000;
    public static float blinkingLineWidth = 1.0f;
    public static float viewportLineWidth = 1.0f;
    public static float viewportLineAlpha = 1.0f;
    public static float blinkingLineAlpha = 1.0f;
    public static boolean isViewportVisible = true;
    public static boolean isBlinkingLineVisible = true;

    /** True between addOverlay and removeOverlay. */
    public static boolean isAttached = false;

    public static void addOverlay(Activity activity, View cameraView) {
        isAttached = true;
    }

    public static void removeOverlay() {
        isAttached = false;
    }

    public static void addViewFinderToView(Activity activity, RelativeLayout layout, boolean fullScreen) {
        // Draws nothing: the stand-in has no view finder.
    }

    public static void setPaused(Activity activity, boolean paused) {
        // Draws nothing: there is no blinking line to pause.
    }

    public static void showLocations(PointF[] points, int imageWidth, int imageHeight) {
        // Draws nothing: found codes are not outlined on screen.
    }
}
