/*
 * Runs a barcode reader on the device camera and answers a line-based command protocol over a byte
 * stream. Text written through writeImpl is split into "||" command lines for handleCommand, or,
 * after IMAGE.LOAD, taken as image bytes for PartialView to decode. The decoder callbacks
 * foundBarcode and foundImageBarcode turn codes into string, XML, image and SVG replies through
 * returnResult. Every reply is appended to readBuffer, which readImpl drains through feedBuffer,
 * with readLock notified to wake waiting readers. connectImpl must run before triggers work, and
 * disconnectImpl tears down the views and sets readBufferPos to -1 so reads end; most settings
 * live in static fields, so every instance sees them.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.dataman.sdk.CommonData.SymbologyGroup;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;
import com.solvilio.mobile.barcode.sdk.SolvilioCameraManagerFactory;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.MWOverlay;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CameraConnector extends SystemConnectorBase {
    private static String TAG = "CameraConnector";

    /**
     * Fixed reply to GET DEVICE.TYPE when it is asked with no arguments.
     */
    private static final String DEVICE_TYPE = "MX-Mobile";

    /**
     * The context is cast to Activity wherever UI work is done (runOnUiThread, layout inflation,
     * lifecycle callbacks), so those paths throw ClassCastException when the constructor was given
     * a context that is not an Activity.
     */
    private Context mContext;
    /**
     * Set once attachScanner has built the preview. While it is set, a later trigger only restarts
     * the decoder instead of building a new view; closeScanner and disconnectImpl clear it.
     */
    private boolean isPreviewAttached = false;
    /**
     * True while the decoder is running. The volume-key trigger reads it to choose between
     * starting and cancelling, and cancelScanner reports a result only when this or
     * isPreviewAttached is set.
     */
    private boolean isScanning = false;

    /**
     * View group that hosts the preview. When null, attachScanner creates a full-screen dialog
     * with its own RelativeLayout stored here, and dismissing that dialog sets it back to null.
     */
    private ViewGroup previewContainer = null;

    /**
     * True when no container was given; the constructor starts with full screen and
     * setCameraContainer recomputes it.
     */
    boolean scanInFullScreen;

    private Dialog fullScreenScanner;

    /**
     * Charset used to read incoming command bytes and to encode the XML and SVG text replies.
     */
    private final String encoding = "US-ASCII";

    private PartialView partialView = null;

    /**
     * Static, so each new connector replaces the bridge seen by all instances. It gets SET and GET
     * commands first, and handleCommand uses its own branches only when the bridge answers
     * EXTERNAL_IMPLEMENTATION.
     */
    static CommandBridge commandBridge = null;

    /**
     * Byte count announced by IMAGE.LOAD, or -1 when no image upload is expected. writeImpl
     * compares each non-command write against it and sets it back to -1 once an image of exactly
     * that size arrives.
     */
    int expectedDataValue = -1;

    /**
     * Static license key and custom data. They must be set before connectImpl, which calls
     * registerCamera; a null key makes registerCamera read the manifest instead.
     */
    private static String cmbMW_regKey = null;
    private static String cmbMW_regCustomData = null;

    /**
     * Set to the connector's context on construction and cleared by terminate.
     */
    private static Context cmbMW_connectedContext = null;

    /**
     * Queue of reply bytes waiting for readImpl. It is also the lock that keeps readBufferPos and
     * the queue contents consistent between writers and readers.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * connectLock is notified by terminate to release a thread waiting on it; readLock carries no
     * data and is notified around each queued reply so readImpl stops waiting.
     */
    private final Object connectLock = new Object();
    private final Object readLock = new Object();

    private boolean isBound = false;
    private boolean connected = false;

    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;

    private boolean didRegisterSDK = false;

    /**
     * Running result number used in replies. foundBarcode adds the number of codes in each batch
     * and one more for a completed multi-code set; each bad read adds one.
     */
    private int resultId = 0;

    /**
     * Counters reported by addXMLStatisticsToXMLResult. They count from the creation of this
     * connector; disconnectImpl does not reset them.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;

    /**
     * Preview and trigger flags. loadPreviewOptions overwrites all of these on every connect, in
     * both of its branches, so values set before connectImpl do not last.
     */
    boolean param_showPreview = true;
    static boolean param_showPreviewAlways = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;

    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    boolean param_useHighRes = false;
    boolean param_useHighFramerate = false;
    boolean param_showClose = false;

    /**
     * Whether the light comes on when decoding starts. LIGHT.INTERNAL-ENABLE sets it while no
     * preview is attached, and loadPreviewOptions clears it when the options are 0.
     */
    public static boolean param_startWithFlash = false;

    /**
     * Scan timeout in milliseconds; a value of 0 or less arms no timer, so a scan then ends only
     * on a trigger, a close or a complete set.
     */
    public static int param_timeout = 60000;
    public static int param_effortLevel = 2;

    /**
     * Bit mask decoded by loadPreviewOptions: bits 0 and 1 hide zoom and flash when set, while
     * bits 2 to 4 and 6 to 8 switch features on.
     */
    int param_previewOptions = 0;

    /**
     * Camera mode: 1 forces the light on and hides the flash button, 2 is refused by connectImpl,
     * 3 selects the front camera, and only 0 and 3 let LIGHT.INTERNAL-ENABLE change the light.
     */
    public static int param_cameraMode = 0;

    /**
     * Reply framing for returnResult (0 bare, 2 with a length field, other values the short
     * header) and whether the header carries the result ID.
     */
    public static int param_dmcc_response = 0;
    public static int param_dmcc_header = 1;

    /**
     * Which reply kinds are sent. This class reads index 0 or 7 for the read string, 1 for the XML
     * result, 2 for XML statistics, 3 for the image and 4 for the SVG graphics.
     */
    public static int param_resultType = 1;
    public static boolean[] param_resultTypeArray = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};

    private ImageButton btnSoftTrigger;

    /**
     * Beep count and pitch for a good read; pitch 0 to 2 selects one of three tones and any other
     * value plays nothing.
     */
    public static int numberOfBeeps = 1;
    public static int beepPitch = 1;
    public static boolean vibrateOnDecode = true;

    public static int param_focusTime = 3000;

    public static boolean param_frontCamera = false;
    public static boolean param_lightInternalEnable = false;

    /**
     * Frame size in display orientation and the field of view read as left, right, top, bottom.
     * The resolution is filled by attachScanner's delayed step; the field of view also by
     * DECODER.ROI-PERCENT. Both stay null until then.
     */
    public static Point cameraResolution = null;
    public static int[] cameraFOV = null;

    /**
     * usePercentageROI makes DECODER.ROI-PERCENT check values as percentages and turns
     * useResolutionMultiples off. In pixel mode, useResolutionMultiples requires x and width to be
     * multiples of 8 and y and height multiples of 4.
     */
    public static boolean useResolutionMultiples = false;
    public static boolean usePercentageROI = true;

    /**
     * ROI in percent as drawn in the SVG: left and top give the start, while right and bottom are
     * read as width and height rather than as edges. The percent rect starts as
     * PartialView.RECT_FULL.
     */
    public static Rect param_RECT_ROI = new Rect();
    public static Rect param_RECT_ROI_p = new Rect(new Rect(PartialView.RECT_FULL.left, PartialView.RECT_FULL.top, PartialView.RECT_FULL.right, PartialView.RECT_FULL.bottom));

    /**
     * Target decoding window: left and top are its centre, width and height its size, all in
     * percent of the frame, as set by DECODER.CENTERING-WINDOW.
     */
    public static boolean param_targetDecodingEnabled = false;
    public static float param_targetDecodingLeftPosition = 50;
    public static float param_targetDecodingTopPosition = 50;
    public static float param_targetDecodingWidth = 10;
    public static float param_targetDecodingHeight = 10;
    public static boolean param_displayTargetEnabled = false;

    /**
     * Trigger type; type 5 keeps the scanner open after a full set, restarting the timeout, and
     * does not vibrate on a read.
     */
    public static int param_triggerType = 2;

    /**
     * Image settings used by returnLastImage. Format 0 goes through BitmapGenerator, 1 is JPEG at
     * param_jpegQuality and 2 is PNG; size n halves width and height n times.
     */
    public static int param_imageFormat = CommonData.DEFAULT_IMAGE_FORMAT;
    public static int param_jpegQuality = CommonData.DEFAULT_JPEG_QUALITY;
    public static int param_imageSize = CommonData.DEFAULT_IMAGE_SIZE;

    /**
     * Shared tone generator, created on the first beep and kept for later ones.
     */
    public static ToneGenerator toneG = null;

    final Handler timeoutHandler = new Handler();
    /**
     * On timeout with the soft trigger, only the decoder stops and the button is unselected,
     * leaving the preview open. Without it, cancelScanner closes the scanner and reports a partial
     * set or a bad read.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (param_useSWTrigger) {
                toggleDecoder(false);

                if (btnSoftTrigger != null)
                    btnSoftTrigger.setSelected(false);
            } else {
                cancelScanner();
            }
        }
    };

    public SolvilioCameraManager solvilioCameraManager;

    /**
     * Registers the decoder SDK with an empty key, gets the camera manager, styles the overlay and
     * stores the mode and options. Registration with the real key waits until connectImpl. Each
     * call replaces the static commandBridge and the front-camera flag, so the last connector
     * constructed sets them for all.
     */
    public CameraConnector(Context context, int cameraMode, int previewOptions) {
        if (!didRegisterSDK) {
            BarcodeScanner.MWBregisterSDK("", context.getApplicationContext());
            didRegisterSDK = true;
        }

        mContext = context;

        solvilioCameraManager = SolvilioCameraManagerFactory.getCameraManager(mContext);

        // The legacy overlay keeps a thin white viewport; other modes hide the viewport and
        // blinking line and use a thicker line.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3.0f;
            MWOverlay.blinkingLineAlpha = 0.0f;
        }

        param_previewOptions = previewOptions;
        param_cameraMode = cameraMode;

        // Mode 3 is the only mode that selects the front camera.
        SolvilioCameraManager.USE_FRONT_CAMERA = (param_cameraMode == 3);

        commandBridge = new CommandBridge();

        scanInFullScreen = true;

        cmbMW_connectedContext = mContext;
    }

    /**
     * Takes effect on the next connectImpl, which calls registerCamera; a null key there makes
     * registration fall back to the manifest meta-data.
     */
    public void setRegistrationKey(String key) {
        cmbMW_regKey = key;
    }

    public void setRegistrationCustomData(String data) {
        cmbMW_regCustomData = data;
    }

    /**
     * Picks the license key (setter first, then the MX_MOBILE_LICENSE meta-data), stores the SDK
     * version under "cmbVer" in the default shared preferences, registers with or without custom
     * data and logs the outcome. A failed registration is only logged; connectImpl continues
     * either way.
     */
    private void registerCamera() {
        boolean licenseElementExists = false;

        if (cmbMW_regKey != null) {
            licenseElementExists = true;
        } else {
            try {
                ApplicationInfo appInfo;

                appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

                if (appInfo.metaData != null && appInfo.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    cmbMW_regKey = appInfo.metaData.getString("MX_MOBILE_LICENSE");
                    licenseElementExists = true;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
            }
        }

        if (licenseElementExists) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("cmbVer", DataManSystem.getVersion());
            editor.apply();

            int registrationResult = -1;

            // Custom data switches to the custom registration call; its -100 result below marks
            // custom data over 50 characters, which still counts as registered.
            if (cmbMW_regCustomData == null) {
                registrationResult = BarcodeScanner.MWBregisterSDK(cmbMW_regKey, mContext.getApplicationContext());
            } else {
                registrationResult = BarcodeScanner.MWBregisterSDKCustom(cmbMW_regKey, cmbMW_regCustomData, mContext.getApplicationContext());
            }

            String registerStatus = "Unknown Error";

            // Result codes not listed keep the default Unknown Error text.
            switch (registrationResult) {
                case 0:
                    registerStatus = "OK";
                    break;
                case -100:
                    registerStatus = "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
                    break;
                case -1:
                    registerStatus = "Invalid Key";
                    break;
                case -2:
                    registerStatus = "Invalid Checksum";
                    break;
                case -3:
                    registerStatus = "Invalid Application";
                    break;
                case -4:
                    registerStatus = "Invalid SDK Version";
                    break;
                case -5:
                    registerStatus = "Invalid Key Version";
                    break;
                case -6:
                    registerStatus = "Invalid Platform";
                    break;
                case -7:
                    registerStatus = "Key Expired";
                    break;
            }

            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + registerStatus);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Can run before or after connecting. Before, connectImpl hands the container to the new
     * PartialView; after, the existing views are reset and the new container passed on. A null
     * argument switches to full-screen scanning.
     */
    public void setCameraContainer(ViewGroup viewGroup) {
        previewContainer = viewGroup;
        scanInFullScreen = (previewContainer == null);

        if (partialView != null)
            partialView.resetScannerViews();

        if (partialView != null && previewContainer != null)
            partialView.setPreviewContainer(previewContainer);
    }


    /**
     * Sends the register message with the client messenger as reply address and the app package
     * name. Any failure, including a null service messenger, is only logged.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
        msg.setData(bundle);

        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Marks the connector as disconnected, drops the static context and wakes a thread waiting on
     * connectLock.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        cmbMW_connectedContext = null;
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    @Override
    protected int connectImpl(int timeout) throws Exception {
        long connectStartTime = System.currentTimeMillis();

        // Apps targeting API 23 or later use the runtime permission check; older targets use
        // PermissionChecker, which also reports an app-op denial.
        if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)
        { if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw new CameraPermissionException("You need to allow access to the Camera");
        }
        else {
            if( PermissionChecker.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw new CameraPermissionException("You need to allow access to the Camera");
        }

        if (param_cameraMode == 2)
            throw new UnsupportedCameraModeException("Active Aimer camera mode is not supported for Android platform");

        // Clears replies left from an earlier session and resets readBufferPos, which
        // disconnectImpl leaves at -1.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // PartialView is built once per session. disconnectImpl sets it to null on the UI thread,
        // so a reconnect creates a new one and registers the lifecycle callbacks again.
        if (partialView == null) {
            partialView = new PartialView(mContext, previewContainer, commandBridge, this);

            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        // Runs on every connect, after PartialView exists.
        registerCamera();

        // Must precede the trigger setup below, since it decides param_useSWTrigger and
        // param_useHWTrigger.
        loadPreviewOptions();

        if (param_useSWTrigger) {
            if (softTrigger == null) {
                // The layout and button are looked up by name in the host app's package, so the
                // app must ship btn_soft_trigger and btnTrigger. The view is inflated once per
                // connector and reused on later connects.
                softTrigger = (RelativeLayout) (((Activity) mContext).getLayoutInflater().inflate(
                        mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity) mContext).getApplication().getPackageName()), null));

                btnSoftTrigger = (ImageButton) (softTrigger.findViewById(
                        mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity) mContext).getApplication().getPackageName())));

                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each tap flips the decoder relative to the button's current selected
                        // state.
                        toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }

            if (partialView != null)
                partialView.setSoftTrigger(softTrigger);
        }

        if (param_useHWTrigger)
            enableHWTrigger();

        // PartialView's button flags are static, so the last connector to connect decides them.
        PartialView.param_EnableFlash = param_showFlash;
        PartialView.param_EnableZoom = param_showZoom;
        PartialView.param_EnableClose = param_showClose;

        // Drops any bytes queued during the connect steps, so the first read sees only replies to
        // later commands.
        synchronized (readBuffer) {
            readBuffer.reset();
        }

        return 0;
    }

    /**
     * Registered on the Application, so it fires for every activity of the app, not only the one
     * in mContext.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        // When any activity pauses while a PartialView exists, the scanner is closed, views reset
        // and the camera driver released, and attachment is allowed again so the next trigger
        // rebuilds the preview.
        @Override
        public void onActivityPaused(Activity activity) {
            if (partialView != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeScanner();
                        if (partialView != null)
                            partialView.resetScannerViews();
                        solvilioCameraManager.closeDriver();
                        disableScannerAttachment = false;
                    }
                });
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Bit i of the options is character i of the reversed binary string; the nine leading zeros
     * become trailing padding, so indexes 0 to 8 exist for any small value. Example: 12 is 1100,
     * padded and reversed to 0011000000000, so zoom and flash stay shown (bits 0 and 1 clear),
     * both triggers are on (bits 2 and 3) and the preview is off (bit 4).
     */
    private void loadPreviewOptions() {
        if (param_previewOptions != 0) {
            String binaryString = new StringBuilder("000000000" + Integer.toBinaryString(param_previewOptions)).reverse().toString();

            param_showZoom = (binaryString.charAt(0) == '0');
            param_showFlash = (binaryString.charAt(1) == '0');
            param_useHWTrigger = (binaryString.charAt(2) == '1');
            param_useSWTrigger = (binaryString.charAt(3) == '1');
            // Bit 4 also decides whether the preview is always shown; bit 5 is not read here.
            param_showPreview = (binaryString.charAt(4) == '1');
            param_showPreviewAlways = param_showPreview;
            param_useHighRes = (binaryString.charAt(6) == '1');
            param_useHighFramerate = (binaryString.charAt(7) == '1');
            param_showClose = (binaryString.charAt(8) == '1');
        } else {
            // Options 0 mean defaults: preview shown but not always, no triggers, light off at
            // start.
            param_showPreview = true;
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
            param_useHighRes = false;
            param_useHighFramerate = false;
            param_showClose = false;
        }

        PartialView.param_EnableHiRes = param_useHighRes;

        // Mode 1 hides the flash button whatever bit 1 says.
        if (param_cameraMode == 1)
            param_showFlash = false;
    }

    @Override
    protected void disconnectImpl() throws Exception {
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // Wakes readers now so they see the emptied queue instead of waiting out their slice.
        synchronized (readLock) {
            readLock.notify();
        }

        if (partialView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    if (partialView != null)
                        partialView.resetScannerViews();
                    ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                    solvilioCameraManager.closeDriver();
                    partialView = null;
                }
            });
        }

        if (param_useHWTrigger)
            disableHWTrigger();

        toggleFlash(false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }

        try {
            if (btnSoftTrigger != null)
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
        } catch (Exception ignored) {
        }

        // Cleared so a later connect starts with a fresh attach.
        isScanning = false;
        isPreviewAttached = false;
        disableScannerAttachment = false;

        // -1 is the end-of-stream marker that readImpl checks under the same lock.
        synchronized (readBuffer) {
            readBufferPos = -1;
        }

        synchronized (readLock) {
            readLock.notify();
        }
    }

    /**
     * Light to use at scan start: off in mode 2, on in mode 1, and otherwise the start-with-flash
     * setting.
     */
    private Boolean isInternalLightEnabled() {
        if (param_cameraMode == 2)
            return false;

        if (param_cameraMode == 1)
            return true;

        return param_startWithFlash;
    }

    /**
     * Soft trigger layout, inflated once and handed to each new PartialView.
     */
    RelativeLayout softTrigger = null;
    /**
     * Guard against a second attach while a session is still being closed. attachScanner sets it;
     * it is cleared 400 ms after a complete or cancelled read, on activity pause, on disconnect
     * and by LIVEIMG.MODE.
     */
    boolean disableScannerAttachment = false;

    /**
     * Opens the scanner: builds the preview on first use, as a full-screen dialog or inside the
     * given container, or only restarts decoding when a preview is already attached.
     * decoderStopped, as LIVEIMG.MODE passes it, makes PartialView start STOPPED.
     */
    private void attachScanner(final boolean decoderStopped) {
        if (disableScannerAttachment)
            return;

        disableScannerAttachment = true;

        // Only without a soft trigger and with decoding wanted does PartialView start in PREVIEW;
        // then the scan counts as running and the timeout is armed.
        if (!param_useSWTrigger && !decoderStopped) {
            PartialView.startingState = PartialView.State.PREVIEW;
            isScanning = true;

            if (param_timeout > 0)
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
        } else {
            PartialView.startingState = PartialView.State.STOPPED;
        }

        if (!isPreviewAttached) {
            if (scanInFullScreen) {
                // A fresh container per dialog, since the dismiss listener drops the previous one.
                previewContainer = new RelativeLayout(mContext);
                previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                fullScreenScanner = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                // Window size is forced to full screen and applied just before show.
                WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                lWindowParams.copyFrom(fullScreenScanner.getWindow().getAttributes());
                lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                lWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                fullScreenScanner.addContentView(previewContainer, previewContainer.getLayoutParams());

                // Dismissal cancels the scan, which reports a result if a session is still open,
                // then clears both references so the next attach builds a new dialog.
                fullScreenScanner.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The key listener was moved to the dialog's container on show, so it is
                        // removed from there.
                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(null);
                            previewContainer.setFocusableInTouchMode(false);
                        }

                        cancelScanner();

                        previewContainer = null;
                        fullScreenScanner = null;
                    }
                });

                // Setup waits for show, so the container is attached to the dialog window before
                // PartialView starts in it.
                fullScreenScanner.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (partialView != null)
                            partialView.setPreviewContainer(previewContainer);

                        if (partialView != null)
                            partialView.startPartialScanner();

                        if (partialView != null)
                            partialView.addOrientationListener(previewContainer);

                        // The dialog takes key focus from the activity, so the volume-key listener
                        // is moved to the container.
                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(hwTriggerListener);
                            previewContainer.setFocusableInTouchMode(true);
                            previewContainer.requestFocus();
                        }

                        // Progress bar, light, resolution and field of view are set only when
                        // decoding starts now; with the soft trigger they are left as they were.
                        if (!param_useSWTrigger) {
                            if (partialView != null)
                                partialView.resetProgressBar(param_timeout);

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Waits 100 ms when the camera is not initialized yet, with no
                                    // recheck afterwards.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (partialView != null)
                                                toggleFlash(isInternalLightEnabled());

                                            // The resolution is stored in display orientation: at
                                            // rotation 0 the reported size is swapped, e.g.
                                            // 1920x1080 becomes 1080x1920, and an unknown size
                                            // defaults to 720x1280 or 1280x720.
                                            cameraResolution = solvilioCameraManager.getCurrentResolution();
                                            if (cameraResolution == null) {
                                                cameraResolution = (Surface.ROTATION_0 == ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) ? new Point(720, 1280) : new Point(1280, 720);
                                            } else {
                                                if (Surface.ROTATION_0 == ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                                                    cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                            }

                                            // Needed by getMiddlePortionOfBitmap and
                                            // returnSVGResult, which index into it.
                                            cameraFOV = PartialView.getCameraFOV();
                                        }
                                    }, (solvilioCameraManager.cameraInitialized) ? 0 : 100);
                                }
                            });
                        }

                        if (partialView != null && partialView.closeButton != null) {
                            partialView.closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cancelScanner();
                                }
                            });
                        }
                    }
                });
                fullScreenScanner.getWindow().setAttributes(lWindowParams);
                fullScreenScanner.show();
            } else {
                // Container mode: the container is already in the layout, so PartialView starts at
                // once and the orientation listener gets null.
                if (partialView != null)
                    partialView.startPartialScanner();

                if (partialView != null)
                    partialView.addOrientationListener(null);

                if (partialView != null && !param_useSWTrigger)
                    partialView.resetProgressBar(param_timeout);

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Unlike the dialog path, the close button is hooked up here after the
                        // delay, and light, resolution and field of view are set only while
                        // PartialView exists.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (partialView != null) {
                                    if (!param_useSWTrigger) {
                                        toggleFlash(isInternalLightEnabled());

                                        cameraResolution = solvilioCameraManager.getCurrentResolution();
                                        if (cameraResolution == null) {
                                            cameraResolution = (Surface.ROTATION_0 == ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) ? new Point(720, 1280) : new Point(1280, 720);
                                        } else {
                                            if (Surface.ROTATION_0 == ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                                                cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                        }

                                        cameraFOV = PartialView.getCameraFOV();
                                    }
                                }

                                if (partialView != null && partialView.closeButton != null) {
                                    partialView.closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            cancelScanner();
                                        }
                                    });
                                }
                            }
                        }, (solvilioCameraManager.cameraInitialized) ? 0 : 100);
                    }
                });
            }
        } else {
            // Preview already shown: only decoding is restarted, with timeout and progress bar.
            toggleDecoder(true);
        }

        isPreviewAttached = true;
    }

    /**
     * The change is posted to the main looper with a 1 ms delay, so it runs after UI work already
     * queued there, and it is skipped once PartialView is gone.
     */
    private void toggleFlash(final boolean toggle) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (partialView != null)
                            partialView.turnFlash_ON_OFF(toggle);
                    }
                }, 1);
            }
        });
    }

    /**
     * Starts or stops decoding without touching the preview. Starting re-arms the timeout and
     * progress bar; stopping counts a missed trigger, which also happens when the timeout stops a
     * soft-trigger scan.
     */
    private void toggleDecoder(boolean toggle) {
        // The light comes on with decoding only when start-with-flash is set, and goes off
        // whenever decoding stops.
        toggleFlash(toggle && param_startWithFlash);

        // Any pending timeout is removed first, so at most one is armed.
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }

        if (toggle) {
            isScanning = true;

            if (param_timeout > 0)
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);

            if (partialView != null)
                partialView.resetProgressBar(param_timeout);
        } else {
            isScanning = false;
            triggersMissed++;

            if (partialView != null)
                partialView.resetProgressBar(0);
        }

        if (btnSoftTrigger != null)
            btnSoftTrigger.setSelected(toggle);

        if (partialView != null)
            partialView.turnDecoder_ON_OFF(toggle);
    }

    /**
     * Ends the session without reporting. The flags are cleared first, so when the dismissed
     * dialog's listener calls cancelScanner, it finds nothing open and sends no extra bad read.
     */
    private void closeScanner() {
        isScanning = false;
        isPreviewAttached = false;

        toggleFlash(false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }

        try {
            if (btnSoftTrigger != null)
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
        } catch (Exception ignored) {
        }

        if (partialView != null) {

            PartialView.startingState = PartialView.State.STOPPED;

            partialView.closeScanner();
            if (fullScreenScanner != null)
                fullScreenScanner.dismiss();
        }
    }

    /**
     * Reports what an aborted scan has. With multi-code partial sets allowed and codes collected,
     * the partial set goes out like a full one; otherwise a bad read with an empty string, the
     * last frame and an SVG without codes. Counters and lists are then cleared and attachment
     * allowed again after 400 ms. Does nothing when no preview or scan is open.
     */
    private void cancelScanner() {
        if (isPreviewAttached || isScanning) {
            if (partialView != null)
                partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);

            closeScanner();

            // A partial set counts neither as a bad read nor as a new good read; the extra result
            // ID is taken only when more than one code was kept.
            if ((param_numberOfCodes > 1) && (param_allowPartial) && (scanResults != null) && (scanResults.size() > 0)) {
                if (scanResults.size() > 1)
                    resultId++;

                if (param_resultTypeArray[1])
                    returnXMLResult(scanResults, resultId);

                if (param_resultTypeArray[2])
                    returnXMLStatistics(resultId);

                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                    // Codes are joined with CRLF and no trailing separator: A and B give A, CR LF,
                    // B.
                    String readStr = "";
                    for (int i = 0; i < scanResults.size(); i++)
                        readStr += (scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : ""));

                    returnResult(DmccResponseStatusCode.READ_STRING, readStr, null, resultId);
                }

                // One graphical entry exists per decoder batch, each sent with the ID it got in
                // foundBarcode.
                if (graphicalResults != null) {
                    if (param_resultTypeArray[3] || param_resultTypeArray[4])
                        for (GraphicalResult item : graphicalResults) {
                            if (param_resultTypeArray[3]) {
                                returnResult(DmccResponseStatusCode.IMAGE, "", item.getImageData(), item.getID());
                            }

                            if (param_resultTypeArray[4]) {
                                try {
                                    returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, item.getImageGraphicsData(),
                                            item.getImageGraphicsData().getBytes(encoding), item.getID());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                }
            } else {
                // A bad read takes one result ID and adds to the bad-read count shown in
                // statistics.
                badReads++;
                resultId++;

                if (param_resultTypeArray[1])
                    returnXMLResult(null, resultId);

                if (param_resultTypeArray[2])
                    returnXMLStatistics(resultId);

                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                    returnResult(DmccResponseStatusCode.READ_STRING, "", null, resultId);
                }

                // With no decoded code, the image is the last preview frame.
                if (param_resultTypeArray[3])
                    returnResult(DmccResponseStatusCode.IMAGE, "", returnLastImage(null), resultId);

                if (param_resultTypeArray[4]) {
                    String svgXML = returnSVGResult(null, resultId);

                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, svgXML, svgXML.getBytes(encoding), resultId);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reset so the next trigger starts a new set.
            barcodesFoundTMP = 0;
            OneD_Stacked_Postal_Counter = 0;
            DM_TMP_Counter = 0;
            QR_Maxi_Aztec_TMP_Counter = 0;
            DotCode_TMP_Counter = 0;

            if (scanResults != null)
                scanResults.clear();

            if (graphicalResults != null)
                graphicalResults.clear();

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disableScannerAttachment = false;
                        }
                    }, 400);
                }
            });
        }
    }

    /**
     * Rotates a frame for the display. When PartialView.cameraOrientation270 is set the angle is
     * first turned back by 180, e.g. 90 becomes -90 and 0 becomes -180.
     */
    private Bitmap getRotatedBitmap(Bitmap source, float angle) {
        if (PartialView.cameraOrientation270)
            angle -= 180;

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * cameraFOV is read as left, right, top, bottom in frame pixels, so it must be set before this
     * runs. Example: {0, 720, 280, 1000} crops a 720x720 square starting at y 280. A bitmap that
     * does not hold the field of view, such as a smaller loaded image, is returned whole.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap source) {
        if (!holdsFieldOfView(source.getWidth(), source.getHeight()))
            return source;
        return Bitmap.createBitmap(source, cameraFOV[0], cameraFOV[2], cameraFOV[1] - cameraFOV[0], cameraFOV[3] - cameraFOV[2]);
    }

    /** Whether a frame of this size is cropped to the field of view, or else sent whole. */
    private static boolean holdsFieldOfView(int width, int height) {
        return width >= cameraFOV[1] && height >= cameraFOV[3];
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread: takes PartialView's last frame, turns it for the
     * frame orientation, crops it to the field of view and replies with the encoded image. With no
     * frame, a 1x1 image is sent without downscaling, so the command still gets a reply.
     */
    private void returnLiveImage(final int commandID, final int imageSize, final int imageFormat, final int imageQuality) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = (partialView != null) ? partialView.getLastFrame() : null;

                if (bmp != null) {
                    // Orientation 1 is kept as taken unless cameraOrientation270 is set;
                    // orientation 2, 3 and any other value are turned 270, 180 and 90 degrees
                    // before cropping.
                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270)
                                bmp = getRotatedBitmap(bmp, 0);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case 2:
                            bmp = getRotatedBitmap(bmp, 270);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case 3:
                            bmp = getRotatedBitmap(bmp, 180);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90);
                            bmp = getMiddlePortionOfBitmap(bmp);
                    }

                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, imageSize);
                } else {

                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    bmp = Bitmap.createBitmap(1, 1, conf);

                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, 0);
                }
            }
        });
    }

    /**
     * Downscales, encodes and sends the image as the command's data reply, then recycles the
     * bitmap. The LIVEIMG.SEND check admits formats 0 and 1; a format outside 0 to 2 sends
     * nothing.
     */
    private void processLiveImageConfig(int id, Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Size 0 keeps the frame; the no-frame path passes 0 so its 1x1 image is not scaled to
        // zero width, which createScaledBitmap would refuse.
        if (imageSize > 0)
            bitmap = downscaleImage(bitmap, imageSize);

        byte[] generatedBitmap;
        switch (imageFormat) {
            case 0:
                generatedBitmap = BitmapGenerator.generateBitmap(bitmap, true);

                completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR,
                        generatedBitmap);

                bitmap.recycle();
                break;
            case 1:
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);

                completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR,
                        stream.toByteArray());

                bitmap.recycle();
                break;
            case 2:
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR,
                        stream.toByteArray());

                bitmap.recycle();
                break;
        }
    }

    /**
     * Guards the slot written by returnLastImage's worker thread.
     */
    private final Object imageLockObj = new Object();

    /**
     * Produces the result image synchronously. A worker thread rotates and crops the frame (the
     * decoded one when a result is given, else the last preview frame) and encodes it, while the
     * caller polls every 10 ms. After 5000 ms the caller substitutes an encoded 1x1 image, so it
     * blocks for up to about five seconds.
     */
    private byte[] returnLastImage(final BarcodeScanner.MWResult result) {
        // A one-element list gives the inner thread a slot the caller can poll, since a captured
        // local must be final.
        final ArrayList<byte[]> lastImageArray = new ArrayList<>();
        lastImageArray.add(null);

        new Thread(new Runnable() {
            @Override
            public void run() {

                Bitmap bmp = (partialView != null) ? ((result != null) ? partialView.getLastDecodedFrame() : partialView.getLastFrame()) : null;

                if (bmp != null) {
                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270)
                                bmp = getRotatedBitmap(bmp, 0);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case 2:
                            bmp = getRotatedBitmap(bmp, 270);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case 3:
                            bmp = getRotatedBitmap(bmp, 180);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90);
                            bmp = getMiddlePortionOfBitmap(bmp);
                    }

                    synchronized (imageLockObj) {
                        // Uses the global param_image settings, not the values of a LIVEIMG.SEND
                        // command.
                        lastImageArray.set(0, processImageConfig(bmp, param_imageFormat, param_jpegQuality, param_imageSize));
                    }
                } else {
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    bmp = Bitmap.createBitmap(1, 1, conf);

                    synchronized (imageLockObj) {
                        lastImageArray.set(0, processImageConfig(bmp, param_imageFormat, param_jpegQuality, 0));
                    }
                }
            }
        }).start();

        int count = 0;
        int maxtimeout = 5000;

        while (lastImageArray.get(0) == null) {
            try {
                Thread.sleep(10);
                count += 10;

                // Reached after 500 polls of 10 ms; the fallback image is built on the caller's
                // thread.
                if (count == maxtimeout) {
                    lastImageArray.set(0, processImageConfig(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), param_imageFormat, param_jpegQuality, 0));
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return lastImageArray.get(0);
    }

    /**
     * Halves each side imageSize times with nearest-neighbour sampling and truncation; e.g. size 2
     * turns 1280x720 into 320x180.
     */
    private Bitmap downscaleImage(Bitmap source, int imageSize) {
        double downscaleFactor = Math.pow(2, -imageSize);
        int downscaledWidth = (int) (source.getWidth() * downscaleFactor);
        int downscaledHeight = (int) (source.getHeight() * downscaleFactor);
        return Bitmap.createScaledBitmap(source, downscaledWidth, downscaledHeight, false);
    }

    /**
     * Same encoding as processLiveImageConfig, but returns the bytes; a format outside 0 to 2
     * returns null after downscaling.
     */
    private byte[] processImageConfig(Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (imageSize > 0)
            bitmap = downscaleImage(bitmap, imageSize);

        switch (imageFormat) {
            case 0:
                byte[] generatedBitmap = BitmapGenerator.generateBitmap(bitmap, true);

                bitmap.recycle();
                return generatedBitmap;
            case 1:
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);

                bitmap.recycle();
                return stream.toByteArray();
            case 2:
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                bitmap.recycle();
                return stream.toByteArray();
        }

        return null;
    }

    /**
     * Multi-code settings: total codes per trigger, whether an aborted scan may report a partial
     * set, and how many of the latest results count for the re-read check.
     */
    public static int param_numberOfCodes = 1;
    public static boolean param_allowPartial = false;
    public static int param_allowReRead = 0;
    public static int param_allowReReadTimeout = 5;

    /**
     * Per-group caps on codes within one set, applied only when more than one code is requested.
     */
    public static int param_max_DM = 1;
    public static int param_max_QR_Maxi_Aztec = 1;
    public static int param_max_1D_Stacked_Postal = 1;
    public static int param_max_DotCode = 1;

    /**
     * Static, so a set being collected survives across decoder batches until it is complete or
     * cancelled.
     */
    private static ArrayList<ScanResult> scanResults;
    private static ArrayList<GraphicalResult> graphicalResults;
    private static GraphicalResult graphicalResultTMP;

    /**
     * Codes in the current set, in total and per group; reset when a set completes or a scan is
     * cancelled.
     */
    private static int barcodesFoundTMP = 0;
    private static int OneD_Stacked_Postal_Counter = 0;
    private static int DM_TMP_Counter = 0;
    private static int QR_Maxi_Aztec_TMP_Counter = 0;
    private static int DotCode_TMP_Counter = 0;

    /**
     * Groups of the codes kept in the current batch, added while walking the results from last to
     * first.
     */
    private static ArrayList<SymbologyGroup> symbologyGroupsTMP;

    /**
     * Handles one decoder batch. It trims the batch to the codes still missing, filters by group
     * caps and re-reads in multi-code mode, signals the read and adds the codes to the set. When
     * the set is complete it closes (or, for trigger type 5, restarts the timeout), sends every
     * enabled reply and resets; otherwise PartialView's state goes back to PREVIEW.
     */
    public void foundBarcode(final ArrayList<BarcodeScanner.MWResult> results) {
        if (scanResults == null)
            scanResults = new ArrayList<>();

        if (graphicalResults == null)
            graphicalResults = new ArrayList<>();

        // Drops codes from the end until the set cannot overflow; e.g. 3 requested, 2 already
        // found and 2 new leaves 1.
        while (barcodesFoundTMP + results.size() > param_numberOfCodes) {
            results.remove(results.size() - 1);
        }

        // Sorted before the groups are taken, so that each code gets its own group below.
        if (results.size() > 1) {
            Collections.sort(results, new ResultOrderComparator());
        }

        symbologyGroupsTMP = new ArrayList<>();

        if (param_numberOfCodes > 1) {
            // Walks backwards so removing a result does not shift entries not yet visited.
            for (int i = results.size() - 1; i >= 0; i--) {
                // Type 1 is Data Matrix, as in symbologyTypeToStringName.
                if (results.get(i).type == 1) {
                    if (DM_TMP_Counter < param_max_DM) {
                        {
                            boolean removeFlag = false;
                            // skip codes already read within the last param_allowReRead results
                            if (param_allowReRead > 0) {
                                // Finds the newest earlier result of this group with the same text
                                // and drops the new code if it is among the last param_allowReRead
                                // results: with 5 stored and allowReRead 2, a match at index 3 (5
                                // - 3 = 2) is dropped, one at index 2 (3) is kept.
                                for (int j = scanResults.size() - 1; j >= 0; j--) {
                                    if (scanResults.get(j).getSymbologyGroup() == SymbologyGroup.DATA_MATRIX) {
                                        if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
                                            if (scanResults.size() - j <= param_allowReRead)
                                                removeFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (removeFlag)
                                results.remove(results.get(i));
                            else {
                                DM_TMP_Counter++;
                                symbologyGroupsTMP.add(SymbologyGroup.DATA_MATRIX);
                            }
                        }
                    } else
                        results.remove(results.get(i));
                }
                else if (results.get(i).type == 19) {
                    if (DotCode_TMP_Counter < param_max_DotCode) {
                        {
                            boolean removeFlag = false;
                            // skip codes already read within the last param_allowReRead results
                            if (param_allowReRead > 0) {
                                for (int j = scanResults.size() - 1; j >= 0; j--) {
                                    if (scanResults.get(j).getSymbologyGroup() == SymbologyGroup.DOT_CODE) {
                                        if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
                                            if (scanResults.size() - j <= param_allowReRead)
                                                removeFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (removeFlag)
                                results.remove(results.get(i));
                            else {
                                DotCode_TMP_Counter++;
                                symbologyGroupsTMP.add(SymbologyGroup.DOT_CODE);
                            }
                        }
                    } else
                        results.remove(results.get(i));
                }
                // QR, MaxiCode and Aztec result types
                else if (results.get(i).type == 13 || results.get(i).type == 28 || results.get(i).type == 29 || results.get(i).type == 14) {
                    if (QR_Maxi_Aztec_TMP_Counter < param_max_QR_Maxi_Aztec) {
                        {
                            boolean removeFlag = false;
                            // skip codes already read within the last param_allowReRead results
                            if (param_allowReRead > 0) {
                                for (int j = scanResults.size() - 1; j >= 0; j--) {
                                    if (scanResults.get(j).getSymbologyGroup() == SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                                        if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
                                            if (scanResults.size() - j <= param_allowReRead)
                                                removeFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (removeFlag)
                                results.remove(results.get(i));
                            else {
                                QR_Maxi_Aztec_TMP_Counter++;
                                symbologyGroupsTMP.add(SymbologyGroup.QR_MAXI_AZTEC_CODE);
                            }
                        }
                    } else
                        results.remove(results.get(i));
                } else {
                    // Every type not matched above counts against the 1D, stacked and postal cap.
                    if (OneD_Stacked_Postal_Counter < param_max_1D_Stacked_Postal) // OneD Stacked Postal Counters
                    {
                        {
                            boolean removeFlag = false;
                            // skip codes already read within the last param_allowReRead results
                            if (param_allowReRead > 0) {
                                for (int j = scanResults.size() - 1; j >= 0; j--) {
                                    if (scanResults.get(j).getSymbologyGroup() == SymbologyGroup.ONED_STACKED_POSTAL) {
                                        if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
                                            if (scanResults.size() - j <= param_allowReRead)
                                                removeFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (removeFlag)
                                results.remove(results.get(i));
                            else {
                                OneD_Stacked_Postal_Counter++;
                                symbologyGroupsTMP.add(SymbologyGroup.ONED_STACKED_POSTAL);
                            }
                        }
                    } else
                        results.remove(results.get(i));
                }
            }
        }

        // Nothing left to report: PartialView's state goes back to PREVIEW without a beep or
        // vibration.
        if (results.size() == 0) {
            PartialView.state = PartialView.State.PREVIEW;
            return;
        }

        // Four corners per code, flattened for the overlay.
        final PointF[] allLocations = new PointF[4 * results.size()];
        for (int i = 0; i < results.size(); i++) {
            allLocations[4 * i] = results.get(i).locationPoints.p1;
            allLocations[4 * i + 1] = results.get(i).locationPoints.p2;
            allLocations[4 * i + 2] = results.get(i).locationPoints.p3;
            allLocations[4 * i + 3] = results.get(i).locationPoints.p4;
        }

        // Drawn only once the camera reports a resolution and PartialView uses the OM_MW overlay,
        // in the coordinates of the first result's image.
        if (results.size() > 0 && solvilioCameraManager.getCurrentResolution() != null && PartialView.param_OverlayMode == PartialView.OM_MW)
            MWOverlay.showLocations(allLocations, results.get(0).imageWidth, results.get(0).imageHeight);

        // Audio failures are ignored, so a read is still recorded without sound.
        try {
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            for (int i = 0; i < numberOfBeeps; i++) {
                switch (beepPitch) {
                    case 0:
                        toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                        break;
                    case 1:
                        toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                        break;
                    case 2:
                        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                        break;
                }
            }
        } catch (Exception ignored) {
        }

        // Vibrates 200 ms per batch, except for trigger type 5.
        if (vibrateOnDecode && param_triggerType != 5) {
            Vibrator v = (Vibrator) (mContext.getSystemService(Context.VIBRATOR_SERVICE));
            if (v != null) v.vibrate(200);
        }

        barcodesFoundTMP += results.size();

        // Closing is posted instead of run here, so it happens after this method has recorded and
        // reported the set.
        if (barcodesFoundTMP == param_numberOfCodes) {
            if (param_triggerType != 5) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeScanner();
                    }
                }, 1);
            } else {
                // Trigger type 5 keeps the scanner open; the timeout and progress bar restart for
                // the next set.
                try {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception ignored) {
                }

                // restart timeout
                if (param_timeout > 0)
                    timeoutHandler.postDelayed(timeoutRunnable, param_timeout);

                // reset progress
                if (partialView != null)
                    partialView.resetProgressBar(param_timeout);
            }
        }

        // goodReads counts batches, not codes.
        goodReads++;
        // Every code in the batch gets the same new ID: with resultId 10 and two codes both are
        // stored as 12, and a completed multi-code set then takes 13 for the combined reply.
        resultId += results.size();

        // symbologyGroupsTMP was filled from the last result to the first, so result i pairs with
        // group size-1-i. In single-code mode the list is empty, the lookup throws and the group
        // stays unset.
        for (int i = 0, j = results.size() - 1; i < results.size(); i++, j--) {
            ScanResult resultTMP = new ScanResult(resultId, results.get(i));

            try {
                resultTMP.setSymbologyGroup(symbologyGroupsTMP.get(j));
            } catch (Exception e) {
            }

            scanResults.add(resultTMP);
        }

        // One graphical entry per batch: the decoded frame as image and an SVG of this batch's
        // codes, both under the batch ID.
        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            graphicalResultTMP = new GraphicalResult();

            graphicalResultTMP.setID(resultId);
            // returnLastImage blocks this callback for up to about five seconds while the frame is
            // encoded.
            graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(results.size() - 1)) : null);
            graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId) : "");

            graphicalResults.add(graphicalResultTMP);
        }

        if (barcodesFoundTMP == param_numberOfCodes) {
            if (partialView != null)
                partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);

            // if more than one code was found
            if (scanResults.size() > 1)
                resultId++;

            if (param_resultTypeArray[1])
                returnXMLResult(scanResults, resultId);

            if (param_resultTypeArray[2])
                returnXMLStatistics(resultId);

            if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                String readStr = "";

                for (int i = 0; i < scanResults.size(); i++)
                    readStr += (scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : ""));

                returnResult(DmccResponseStatusCode.READ_STRING, readStr, null, resultId);
            }

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                for (GraphicalResult item : graphicalResults) {
                    if (param_resultTypeArray[3]) {
                        returnResult(DmccResponseStatusCode.IMAGE, "", item.getImageData(), item.getID());
                    }
                    if (param_resultTypeArray[4]) {
                        try {
                            returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, item.getImageGraphicsData(),
                                    item.getImageGraphicsData().getBytes(encoding), item.getID());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            barcodesFoundTMP = 0;
            OneD_Stacked_Postal_Counter = 0;
            DM_TMP_Counter = 0;
            QR_Maxi_Aztec_TMP_Counter = 0;
            DotCode_TMP_Counter = 0;

            scanResults.clear();
            graphicalResults.clear();

            // Trigger type 5 puts PartialView back to PREVIEW at once; other types were closed
            // above.
            if (param_triggerType == 5)
                PartialView.state = PartialView.State.PREVIEW;

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disableScannerAttachment = false;
                        }
                    }, 400);
                }
            });
        } else {
            // Set not complete: PartialView's state goes back to PREVIEW while the counters keep
            // the codes found so far.
            PartialView.state = PartialView.State.PREVIEW;
        }
    }

    /**
     * Reports one result list as a self-contained read: earlier lists are cleared, the multi-code
     * counters are not used, every enabled reply is sent and the lists are cleared again. With no
     * codes it counts a bad read and still sends an empty read string and the last preview frame.
     */
    public void foundImageBarcode(final ArrayList<BarcodeScanner.MWResult> results) {
        if (scanResults == null)
            scanResults = new ArrayList<>();
        else
            scanResults.clear();

        if (graphicalResults == null)
            graphicalResults = new ArrayList<>();
        else
            graphicalResults.clear();

        if (results != null && results.size() > 0) {
            goodReads++;
            // A set of several codes takes an extra ID after the shared one, as in foundBarcode;
            // e.g. 10 with two codes gives 12, then 13.
            resultId += results.size();

            for (int i = 0; i < results.size(); i++) {
                scanResults.add(new ScanResult(resultId, results.get(i)));
            }

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();

                graphicalResultTMP.setID(resultId);
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(results.size() - 1)) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId) : "");

                graphicalResults.add(graphicalResultTMP);
            }

            if (results.size() > 1)
                resultId++;

        } else {
            badReads++;
            resultId++;

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();

                graphicalResultTMP.setID(resultId);
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(null) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(null, resultId) : "");

                graphicalResults.add(graphicalResultTMP);
            }
        }

        if (param_resultTypeArray[1])
            returnXMLResult(scanResults, resultId);

        if (param_resultTypeArray[2])
            returnXMLStatistics(resultId);

        if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
            String readStr = "";

            for (int i = 0; i < scanResults.size(); i++)
                readStr += (scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : ""));

            returnResult(DmccResponseStatusCode.READ_STRING, readStr, null, resultId);
        }

        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            for (GraphicalResult item : graphicalResults) {
                if (param_resultTypeArray[3]) {
                    returnResult(DmccResponseStatusCode.IMAGE, "", item.getImageData(), item.getID());
                }

                if (param_resultTypeArray[4]) {
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, item.getImageGraphicsData(),
                                item.getImageGraphicsData().getBytes(encoding), item.getID());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        scanResults.clear();
        graphicalResults.clear();
    }

    /**
     * Maps decoder result types to the names used in XML and SVG. Several types share a name: 3 to
     * 6 are Databar, 11 and 20 Code 128, and 13 and 28 QR. Unlisted types give Unknown. The names
     * are those of ReaderDevice.Symbology, so ReadResultsParser finds them.
     */
    private String symbologyTypeToStringName(int mwSymbologyType) {
        String typeName = "";

        switch (mwSymbologyType) {
            case 0:
                typeName = "None";
                break;
            case 1:
                typeName = "Data Matrix";
                break;
            case 2:
                typeName = "Code 39";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                typeName = "Databar";
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                typeName = "UPC/EAN";
                break;
            case 11:
                typeName = "Code 128";
                break;
            case 12:
                typeName = "PDF417";
                break;
            case 13:
                typeName = "QR";
                break;
            case 14:
                typeName = "AztecCode";
                break;
            case 15:
                typeName = "Interleaved 2 of 5";
                break;
            case 16:
                typeName = "C25";
                break;
            case 17:
                typeName = "Code 93";
                break;
            case 18:
                typeName = "Codabar";
                break;
            case 19:
                typeName = "DotCode";
                break;
            case 20:
                typeName = "Code 128";
                break;
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                typeName = "C25";
                break;
            case 22:
                typeName = "Code 11";
                break;
            case 23:
                typeName = "MSI";
                break;
            case 28:
                typeName = "QR";
                break;
            case 29:
                typeName = "MaxiCode";
                break;
            case 30:
                typeName = "POSTNET";
                break;
            case 31:
                typeName = "PLANET";
                break;
            case 32:
                typeName = "IMB";
                break;
            case 33:
                typeName = "RMC";
                break;
            case 34:
                typeName = "Micro PDF417";
                break;
            case 37:
                typeName = "Telepen";
                break;
            default:
                typeName = "Unknown";
        }

        return typeName;
    }

    /**
     * Builds the result XML: a header with result and image IDs, one nested result per code when
     * there are several, a general block with status and all code bytes in base64, GS1 flag and
     * symbology for a single code, then statistics. It is sent as XML_RESULT; a null or empty list
     * gives BAD READ with an empty full_string.
     */
    private void returnXMLResult(ArrayList<ScanResult> returnScanResults, int returnResultID) {
        String xml = "";

        // HEADER
        xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
        // image_id is -1 for a multi-code set and the result ID otherwise.
        xml = XMLaddKeyAndValue(xml, "result id=\"" + returnResultID + "\" image_id=\"" + ((returnScanResults != null) && (returnScanResults.size() > 1) ? -1 : returnResultID) + "\" version=\"1\"", "\r\n");

        // RESULT DATA IF MORE THAN 1
        if (returnScanResults != null) {
            if (returnScanResults.size() > 1) {
                for (int i = 0; i < returnScanResults.size(); i++) {
                    // Nested IDs count down from the set's ID: set 13 with two codes gives 12 and
                    // 11, and image_id is the ID stored with each code.
                    xml = XMLaddKeyAndValue(xml, "result id=\"" + (returnResultID - i - 1) + "\" image_id=\"" + returnScanResults.get(i).getID() + "\"", "\r\n");
                    xml = XMLaddKeyAndValue(xml, "general", "\r\n");
                    xml = XMLaddKeyAndValue(xml, "status", "GOOD READ");
                    xml = XMLcloseKey(xml, "status");
                    // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and
                    // these appear inside the element.
                    xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", Base64.encodeToString(returnScanResults.get(i).getResult().bytes, Base64.DEFAULT));
                    xml = XMLcloseKey(xml, "full_string");
                    xml = XMLaddKeyAndValue(xml, "isGS1", returnScanResults.get(i).getResult().isGS1 ? "1" : "0");
                    xml = XMLcloseKey(xml, "isGS1");
                    xml = XMLaddKeyAndValue(xml, "symbology", symbologyTypeToStringName(returnScanResults.get(i).getResult().type));
                    xml = XMLcloseKey(xml, "symbology");
                    // Decode time is written as 0.
                    xml = XMLaddKeyAndValue(xml, "decode_time", "0");
                    xml = XMLcloseKey(xml, "decode_time");
                    xml = XMLcloseKey(xml, "general");
                    xml = XMLcloseKey(xml, "result");
                }
            }
        }

        xml = XMLaddKeyAndValue(xml, "general", "\r\n");
        xml = XMLaddKeyAndValue(xml, "status", (returnScanResults != null) && (returnScanResults.size() > 0) ? "GOOD READ" : "BAD READ");
        xml = XMLcloseKey(xml, "status");

        if (returnScanResults == null || returnScanResults.size() <= 0)
            xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", "");
        else {
            // All codes' raw bytes are joined by CRLF and base64-encoded as one string; an
            // IOException leaves full_string empty.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try {
                for (int i = 0; i < returnScanResults.size(); i++) {
                    outputStream.write(returnScanResults.get(i).getResult().bytes);

                    if (i < returnScanResults.size() - 1) {
                        outputStream.write(new String("\r\n").getBytes("UTF-8"));
                    }
                }
                xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", (outputStream.size() > 0) ? Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT) : "");
            } catch (IOException e) {
                xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", "");
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        xml = XMLcloseKey(xml, "full_string");

        // if only one is found
        if (returnScanResults != null) {
            if (returnScanResults.size() == 1) {
                xml = XMLaddKeyAndValue(xml, "isGS1", returnScanResults.get(0).getResult().isGS1 ? "1" : "0");
                xml = XMLcloseKey(xml, "isGS1");
                xml = XMLaddKeyAndValue(xml, "symbology", symbologyTypeToStringName(returnScanResults.get(0).getResult().type));
                xml = XMLcloseKey(xml, "symbology");
            }
        }

        xml = XMLaddKeyAndValue(xml, "decode_time", "0");
        xml = XMLcloseKey(xml, "decode_time");
        xml = XMLcloseKey(xml, "general");

        // STATISTICS DATA
        xml = addXMLStatisticsToXMLResult(xml);

        // Statistics sit inside the result element, after the general block.
        xml = XMLcloseKey(xml, "result");

        try {
            returnResult(DmccResponseStatusCode.XML_RESULT, xml, xml.getBytes(encoding), returnResultID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SVG overlay for a result image: the ROI, the optional target window, and a
     * polygon with two text lines for each code. Coordinates are in the cropped field-of-view
     * frame, or in the whole frame when it is smaller. Its size comes from that frame when there
     * are codes and from the measured preview container otherwise, or from cameraFOV when there is
     * no container.
     */
    private String returnSVGResult(ArrayList<BarcodeScanner.MWResult> results, int returnResultID) {
        // Four points per code in the output image's coordinates; empty when there are no results.
        PointF[] allPoints = new PointF[4 * ((results != null) ? results.size() : 0)];
        int cameraFrameHeight = (previewContainer != null) ? previewContainer.getMeasuredHeight() : cameraFOV[3] - cameraFOV[2];
        int cameraFrameWidth = (previewContainer != null) ? previewContainer.getMeasuredWidth() : cameraFOV[1] - cameraFOV[0];

        // Colours keep only the low 24 bits, dropping alpha: 0xFFFF0000 becomes #FF0000.
        String xmlDrawColor = String.format("#%06X", (0xFFFFFF & MWOverlay.locationLineColor));
        String xmlTargetDrawColor = String.format("#%06X", (0xFFFFFF & MWOverlay.targetRectLineColor));

        if ((results != null) && (results.size() > 0)) {
            // The image is cut from the frame turned to the display (orientations 1 and 3 keep its
            // sides). A frame smaller than the field of view is sent whole by
            // getMiddlePortionOfBitmap, so the SVG takes its size and no crop offset: this local
            // cameraFOV stands for the field in the points below.
            boolean sidesTurned = PartialView.theLastFrameOrientation != 1 && PartialView.theLastFrameOrientation != 3;
            int frameWidth = sidesTurned ? results.get(0).imageHeight : results.get(0).imageWidth;
            int frameHeight = sidesTurned ? results.get(0).imageWidth : results.get(0).imageHeight;
            int[] cameraFOV = holdsFieldOfView(frameWidth, frameHeight) ? CameraConnector.cameraFOV : new int[]{0, frameWidth, 0, frameHeight};

            cameraFrameWidth = cameraFOV[1] - cameraFOV[0];
            cameraFrameHeight = cameraFOV[3] - cameraFOV[2];

            switch (PartialView.theLastFrameOrientation) {
                case 1:
                    for (int i = 0; i < results.size(); i++) {
                        // Orientation 1 only subtracts the crop origin cameraFOV[0],
                        // cameraFOV[2].
                        allPoints[4 * i] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p1.x - cameraFOV[0], results.get(i).locationPoints.p1.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 1] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p2.x - cameraFOV[0], results.get(i).locationPoints.p2.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 2] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p3.x - cameraFOV[0], results.get(i).locationPoints.p3.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 3] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p4.x - cameraFOV[0], results.get(i).locationPoints.p4.y - cameraFOV[2]) : null;
                    }
                    break;
                case 2:
                    for (int i = 0; i < results.size(); i++) {
                        // The image is turned by 270 degrees: (x, y) maps to (y, imageWidth - x)
                        // before the crop offset, and the corners are taken starting from p2.
                        allPoints[4 * i] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p2.y - cameraFOV[0], results.get(i).imageWidth - results.get(i).locationPoints.p2.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 1] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p3.y - cameraFOV[0], results.get(i).imageWidth - results.get(i).locationPoints.p3.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 2] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p4.y - cameraFOV[0], results.get(i).imageWidth - results.get(i).locationPoints.p4.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 3] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).locationPoints.p1.y - cameraFOV[0], results.get(i).imageWidth - results.get(i).locationPoints.p1.x - cameraFOV[2]) : null;
                    }
                    break;
                case 3:
                    for (int i = 0; i < results.size(); i++) {
                        // The image is turned by 180 degrees: (x, y) maps to (imageWidth - x,
                        // imageHeight - y) before the crop offset, and the corners are taken
                        // starting from p3.
                        allPoints[4 * i] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageWidth - results.get(i).locationPoints.p3.x - cameraFOV[0], results.get(i).imageHeight - results.get(i).locationPoints.p3.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 1] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageWidth - results.get(i).locationPoints.p4.x - cameraFOV[0], results.get(i).imageHeight - results.get(i).locationPoints.p4.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 2] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageWidth - results.get(i).locationPoints.p1.x - cameraFOV[0], results.get(i).imageHeight - results.get(i).locationPoints.p1.y - cameraFOV[2]) : null;
                        allPoints[4 * i + 3] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageWidth - results.get(i).locationPoints.p2.x - cameraFOV[0], results.get(i).imageHeight - results.get(i).locationPoints.p2.y - cameraFOV[2]) : null;
                    }
                    break;
                default:
                    for (int i = 0; i < results.size(); i++) {
                        // Default orientation, a 90-degree turn: (x, y) maps to (imageHeight - y,
                        // x) before the crop offset, corners starting from p4; e.g. with
                        // imageHeight 720, (100, 200) becomes (520, 100).
                        allPoints[4 * i] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p4.y - cameraFOV[0], results.get(i).locationPoints.p4.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 1] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p1.y - cameraFOV[0], results.get(i).locationPoints.p1.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 2] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p2.y - cameraFOV[0], results.get(i).locationPoints.p2.x - cameraFOV[2]) : null;
                        allPoints[4 * i + 3] = (results.get(i).locationPoints != null) ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p3.y - cameraFOV[0], results.get(i).locationPoints.p3.x - cameraFOV[2]) : null;
                    }
                    break;
            }
        }

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        // Width, height and viewBox use the frame size chosen above, so one SVG unit is one image
        // pixel.
        xml += ("<svg id=\"" + returnResultID + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + cameraFrameWidth + "px\" height=\"" + cameraFrameHeight + "px\" viewBox=\"0 0 " + cameraFrameWidth + " " + cameraFrameHeight + "\"" + " fill=\"none\">\r\n");

        // draw ROI
        float svgRoiWidth = (param_RECT_ROI_p.right / 100f) * cameraFrameWidth;
        // ROI percents scale by the frame: left 10, top 20, width 80, height 60 on 720x1280 gives
        // a box from (72, 256) sized 576x768.
        float svgRoiHeight = (param_RECT_ROI_p.bottom / 100f) * cameraFrameHeight;
        float svgRoiStartX = (param_RECT_ROI_p.left / 100f) * cameraFrameWidth;
        float svgRoiStartY = (param_RECT_ROI_p.top / 100f) * cameraFrameHeight;
        xml += "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + returnResultID + "\">\n";
        xml += "<polygon class=\"ROI\" fill=\"none\" points=\"" + svgRoiStartX + "," + svgRoiStartY + " " + (svgRoiStartX + svgRoiWidth) + "," + svgRoiStartY + " " + (svgRoiStartX + svgRoiWidth) + "," + (svgRoiStartY + svgRoiHeight) + " " + svgRoiStartX + "," + (svgRoiStartY + svgRoiHeight) + "\" />\r\n</g>\r\n";

        // draw target rect
        if (param_targetDecodingEnabled && param_displayTargetEnabled) {
            // The window is centred on the given position and clipped to 0 to 100 percent; e.g.
            // centre 5 with width 20 starts at -5, so it is drawn 15 wide from 0.
            float t_startX = param_targetDecodingLeftPosition - param_targetDecodingWidth / 2f;
            float t_startY = param_targetDecodingTopPosition - param_targetDecodingHeight / 2f;
            float t_width = param_targetDecodingWidth;
            if (t_startX >= 0) {
                if (t_startX + param_targetDecodingWidth > 100f) {
                    t_width = 100f - t_startX;
                }
            } else {
                t_width += t_startX;
            }

            float t_height = param_targetDecodingHeight;
            if (t_startY >= 0) {
                if (t_startY + param_targetDecodingHeight > 100f) {
                    t_height = 100f - t_startY;
                }
            } else {
                t_height += t_startY;
            }

            t_startX = ((t_startX >= 0) ? t_startX : 0) / 100f * cameraFrameWidth;
            t_startY = ((t_startY >= 0) ? t_startY : 0) / 100f * cameraFrameHeight;
            t_width = t_width / 100f * cameraFrameWidth;
            t_height = t_height / 100f * cameraFrameHeight;

            xml += "<g xml:space=\"preserve\" stroke=\"" + xmlTargetDrawColor + "\" id=\"" + returnResultID + "\">\n";
            // Six lines draw two corner brackets: full-height sides, with top and bottom edges
            // only along the outer thirds.
            xml += "<line x1=\"" + t_startX + "\" y1=\"" + t_startY + "\" x2=\"" + (t_startX + t_width / 3f) + "\" y2=\"" + t_startY + "\" stroke-width=\"4\"/>\n";
            xml += "<line x1=\"" + t_startX + "\" y1=\"" + t_startY + "\" x2=\"" + t_startX + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";
            xml += "<line x1=\"" + (t_startX + t_width / 3f) + "\" y1=\"" + (t_startY + t_height) + "\" x2=\"" + t_startX + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";
            xml += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + t_startY + "\" x2=\"" + (t_startX + t_width / 3f * 2f) + "\" y2=\"" + t_startY + "\" stroke-width=\"4\"/>\n";
            xml += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + t_startY + "\" x2=\"" + (t_startX + t_width) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";
            xml += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + (t_startY + t_height) + "\" x2=\"" + (t_startX + t_width / 3f * 2f) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\r\n</g>\r\n";
        }

        if ((results != null) && (results.size() > 0)) {
            for (int i = 0; i < results.size(); i++) {
                // left is the smallest x and bot the largest y of the four corners; top is
                // narrowed only when the text has to move above the code.
                int left = (int) allPoints[4 * i].x;
                int bot = (int) allPoints[4 * i].y;
                int top = (int) allPoints[4 * i].y;

                if ((int) allPoints[4 * i + 1].x < left)
                    left = (int) allPoints[4 * i + 1].x;
                if ((int) allPoints[4 * i + 2].x < left)
                    left = (int) allPoints[4 * i + 2].x;
                if ((int) allPoints[4 * i + 3].x < left)
                    left = (int) allPoints[4 * i + 3].x;

                if ((int) allPoints[4 * i + 1].y > bot)
                    bot = (int) allPoints[4 * i + 1].y;
                if ((int) allPoints[4 * i + 2].y > bot)
                    bot = (int) allPoints[4 * i + 2].y;
                if ((int) allPoints[4 * i + 3].y > bot)
                    bot = (int) allPoints[4 * i + 3].y;

                Point txtLocation = new Point(left, bot + 60);

                // If the text would run past the bottom it moves to the top edge: top 100 gives
                // spacing 30 and lines at 40 and 70; top 20 gives spacing -30 and lines at 20 and
                // 50; tops 31 to 60 use no spacing.
                if ((txtLocation.y + 30) > cameraFrameHeight) {
                    if ((int) allPoints[4 * i + 1].y < top)
                        top = (int) allPoints[4 * i + 1].y;
                    if ((int) allPoints[4 * i + 2].y < top)
                        top = (int) allPoints[4 * i + 2].y;
                    if ((int) allPoints[4 * i + 3].y < top)
                        top = (int) allPoints[4 * i + 3].y;

                    int spacing = 0;

                    if (top > 60)
                        spacing = 30;
                    else if (top <= 30)
                        spacing = -30;

                    // x becomes the smaller of the fourth and first mapped corners.
                    txtLocation = new Point((int) allPoints[4 * i + 3].x < (int) allPoints[4 * i].x ? (int) allPoints[4 * i + 3].x : (int) allPoints[4 * i].x, top - spacing);
                }

                int fontSize = 24;

                // Line breaks become spaces; longer text gets smaller fonts, and text over 30
                // characters is cut to 29 plus three dots, so 35 characters show as 32.
                String shortenedString = results.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");

                if (shortenedString.length() > 10)
                    fontSize = 22;
                if (shortenedString.length() > 20)
                    fontSize = 20;
                if (shortenedString.length() > 30) {
                    shortenedString = shortenedString.substring(0, 29) + "...";
                    fontSize = 18;
                }

                String ppm = "";

                // PPM is shown only when module count and size are known; for the 2D types it
                // averages X and Y module sizes, e.g. 4 and 5 give 4.50.
                if (results.get(i).modulesCountX > 0.01 && results.get(i).moduleSizeX > 0.01) {
                    // QR, Aztec, Data Matrix, DotCode and MaxiCode result types
                    boolean is2D = (results.get(i).type == 13) ||
                            (results.get(i).type == 28) ||
                            (results.get(i).type == 14) ||
                            (results.get(i).type == 1) ||
                            (results.get(i).type == 19) ||
                            (results.get(i).type == 29);

                    // Locale.getDefault decides the decimal separator, so some locales print a
                    // comma.
                    ppm = String.format(Locale.getDefault(), ", %.2f PPM", is2D ? (results.get(i).moduleSizeX + results.get(i).moduleSizeY) / 2f : results.get(i).moduleSizeX);
                }

                // With several codes each group gets its own ID counting down from the batch ID,
                // e.g. 12 and 11.
                if (results.size() > 1)
                    xml = XMLaddKeyAndValue(xml, "g xml:space=\"preserve\" stroke=\"" + xmlDrawColor + "\" id=\"" + (returnResultID - i) + "\"", "\r\n");
                else
                    xml = XMLaddKeyAndValue(xml, "g xml:space=\"preserve\" stroke=\"" + xmlDrawColor + "\" id=\"" + returnResultID + "\"", "\r\n");

                xml += String.format(Locale.getDefault(), "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n",
                        (int) allPoints[4 * i].x, (int) allPoints[4 * i].y,
                        (int) allPoints[4 * i + 1].x, (int) allPoints[4 * i + 1].y,
                        (int) allPoints[4 * i + 2].x, (int) allPoints[4 * i + 2].y,
                        (int) allPoints[4 * i + 3].x, (int) allPoints[4 * i + 3].y);

                // Only the code text is escaped; the symbology names come from the fixed table.
                xml += "<text x=\"" + txtLocation.x + "\" y=\"" + (txtLocation.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + xmlEscapedString(shortenedString) + "</text>\r\n";
                xml += "<text x=\"" + txtLocation.x + "\" y=\"" + txtLocation.y + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + symbologyTypeToStringName(results.get(i).type) + ppm + "</text>\r\n";

                xml = XMLcloseKey(xml, "g");
            }
        }

        xml = XMLcloseKey(xml, "svg");

        return xml;
    }

    /**
     * & is replaced first, so the ampersands of the entities added afterwards are not escaped
     * again.
     */
    private String xmlEscapedString(String string) {
        return string.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;");
    }

    /**
     * Sends a status document, version 2, holding only the statistics block, as XML_STATISTICS
     * under the given ID.
     */
    private void returnXMLStatistics(int returnResultID) {
        String xml = "";

        // HEADER
        xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
        xml = XMLaddKeyAndValue(xml, "status version = \"2\"", "\r\n");

        // STATISTICS DATA
        xml = addXMLStatisticsToXMLResult(xml);

        xml = XMLcloseKey(xml, "status");

        try {
            returnResult(DmccResponseStatusCode.XML_STATISTICS, xml, xml.getBytes(encoding), returnResultID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends counters of this connector: good reads per batch, bad reads and missed triggers; the
     * other counters are written as fixed zeros.
     */
    private String addXMLStatisticsToXMLResult(String xml) {
        xml = XMLaddKeyAndValue(xml, "statistics", "\r\n");
        xml = XMLaddKeyAndValue(xml, "read_stats", "\r\n");

        xml = XMLaddKeyAndValue(xml, "good_reads", String.valueOf(goodReads));
        xml = XMLcloseKey(xml, "good_reads");

        xml = XMLaddKeyAndValue(xml, "bad_reads", String.valueOf(badReads));
        xml = XMLcloseKey(xml, "bad_reads");

        xml += "<passed_validations>" + 0 + "</passed_validations>\r\n";
        xml += "<failed_validations>" + 0 + "</failed_validations>\r\n";
        xml += "<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n";
        xml += "<trigger_overruns>" + 0 + "</trigger_overruns>\r\n";
        xml += "<buffer_overflows>" + 0 + "</buffer_overflows>\r\n";
        xml += "<item_count>" + 0 + "</item_count>\r\n";

        xml = XMLcloseKey(xml, "read_stats");
        xml = XMLcloseKey(xml, "statistics");

        return xml;
    }

    /**
     * Appends an opening tag and raw value with no escaping; callers put attributes inline in the
     * key.
     */
    private String XMLaddKeyAndValue(String XMLString, String key, String value) {
        XMLString += ("<" + key + ">" + value);

        return XMLString;
    }

    /**
     * Closing tags end with a bare LF, while header lines passed as values use CRLF.
     */
    private String XMLcloseKey(String XMLString, String key) {
        XMLString += ("</" + key + ">\n");

        return XMLString;
    }

    /**
     * Builds a command reply: ||0, then :cid when cid is 0 or more, the status code in brackets,
     * the message and CRLF; e.g. cid 4 with message 45 gives ||0:4[code]45 and CRLF. The bytes use
     * the platform default charset.
     */
    private byte[] completeCommand(int cid, DmccResponseStatusCode status, String message) {
        message += "\r\n";

        String comid = "";
        if (cid >= 0)
            comid = ":" + cid;

        String payloadString = "||0" + comid + "[" + status.getValue() + "]" + message;

        return payloadString.getBytes();
    }

    /**
     * Reply carrying binary data: a header line with the byte count, then the raw bytes. The cid
     * is written even when it is -1.
     */
    private void completeCommandWithData(int cid, DmccResponseStatusCode status, byte[] data) {
        String newLine = "\r\n";

        String payloadString = "||0:" + cid + "[" + status.getValue() + "]" + data.length + newLine;

        // One lock over header and data, so no other reply lands between them.
        synchronized (readBuffer) {
            if (payloadString != null) {
                byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));
                synchronized (readLock) {
                    readLock.notify();
                }
                synchronized (readBuffer) {
                    try {
                        readBuffer.write(wrdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            synchronized (readLock) {
                readLock.notify();
            }
            synchronized (readBuffer) {
                try {
                    readBuffer.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues one result for the reader. With data, a header line announcing the byte count is
     * written and the raw bytes follow. Without data, the message with a CRLF is the body; in
     * the framed modes its CR, LF and backslashes are escaped, so codes joined by CRLF stay one
     * message.
     * param_dmcc_response picks the framing: 0 is bare, 2 adds a length before the type, and any
     * other value uses the short header. param_dmcc_header above 0 puts the result ID into the
     * header.
     */
    private void returnResult(DmccResponseStatusCode type, String message, byte[] data, int returnResultID) {
        Log.i(TAG, "RESULT TYPE: " + type + " ID: " + returnResultID);

        String newLine = "\r\n";
        // Backslashes are escaped before CR and LF, so an escape added here is not escaped again;
        // A, CR LF, B becomes the literal characters A\r\nB.
        String thePayload = (param_dmcc_response == 0 ? message : message.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")) + newLine;
        String payloadString = thePayload;

        if (data != null) {
            int typeValue = type.getValue();
            int dataLength = data.length;

            // Header on gives ::ID, e.g. ::12; off gives nothing, while mode 2 below still writes
            // the two colons.
            String resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(returnResultID) : "";

            switch (param_dmcc_response) {
                case 0:
                    // Bare mode sends the data with no header.
                    payloadString = null;
                    break;
                default:
                    // Short header, e.g. with header on, ID 12 and 1500 bytes: ||::12[type]1500
                    // and CRLF, then the data.
                    payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
                    break;
                case 2:
                    resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(returnResultID) : "::";
                    // The length field counts only the size line: 1500 bytes give 1500 plus CRLF,
                    // 6 bytes, so with header on and ID 7 the line is ||::7:6[type]1500 and CRLF.
                    int responseLenght = (String.valueOf(dataLength) + newLine).getBytes().length;
                    payloadString = "||" + resultIdString + ":" + responseLenght + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
                    break;
            }

            // One lock over header and data, so no other reply lands between them.
            synchronized (readBuffer) {
                if (payloadString != null) {
                    byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));
                    synchronized (readLock) {
                        readLock.notify();
                    }
                    synchronized (readLock) {
                        readLock.notify();
                    }
                    try {
                        readBuffer.write(wrdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                synchronized (readLock) {
                    readLock.notify();
                }
                synchronized (readLock) {
                    readLock.notify();
                }
                try {
                    readBuffer.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without index 0 or 7 the body is emptied, though a framed header is still written.
            thePayload = param_resultTypeArray[0] || param_resultTypeArray[7] ? thePayload : "";
            String resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(returnResultID) : "";
            int typeValue = type.getValue();
            // The length counts the escaped body with its CRLF, e.g. AB plus CRLF is 4.
            int dataLength = thePayload.getBytes().length;

            switch (param_dmcc_response) {
                case 0:
                    payloadString = thePayload;
                    break;
                default:
                    // Short header directly before the escaped body, e.g. ||::12[type] then the
                    // body.
                    payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + thePayload;
                    break;
                case 2:
                    resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(returnResultID) : "::";
                    payloadString = "||" + resultIdString + ":" + String.valueOf(dataLength) + "[" + String.valueOf(typeValue) + "]" + thePayload;
                    break;
            }

            // US-ASCII turns each non-ASCII character into ?, so a code containing é is sent with
            // ? in its place.
            byte[] wrdata = (payloadString).getBytes(Charset.forName("US-ASCII"));

            synchronized (readLock) {
                readLock.notify();
            }
            try {
                readBuffer.write(wrdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Volume-key trigger state; the view is the activity's content view while installed and is
     * cleared by disableHWTrigger.
     */
    boolean hwTriggerListenerAdded = false;
    ViewGroup hwTriggerListenerView = null;
    View.OnKeyListener hwTriggerListener;

    /**
     * Installs the volume-key trigger on the UI thread, at most once until disableHWTrigger runs.
     * The activity's content view takes focus, and its key listener starts a scan when none is
     * running and cancels the running one otherwise.
     */
    private void enableHWTrigger() {
        if (!hwTriggerListenerAdded) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hwTriggerListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Other keys pass through; volume keys are consumed on both press and
                            // release, so the trigger does not change the volume.
                            if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) {
                                return false;
                            }

                            // Acts on release only, so one press gives one toggle.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (!isScanning)
                                    attachScanner(false);
                                else
                                    cancelScanner();
                            }

                            return true;
                        }
                    };

                    try {
                        // Falls back to the decor view's content lookup if the first lookup
                        // throws.
                        hwTriggerListenerView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
                    } catch (Exception e) {
                        hwTriggerListenerView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content);
                    }

                    if (hwTriggerListenerView != null) {
                        hwTriggerListenerView.setOnKeyListener(hwTriggerListener);
                        hwTriggerListenerView.setFocusableInTouchMode(true);
                        hwTriggerListenerView.requestFocus();

                        // Set only when a view was found, so a failed setup is tried again on the
                        // next connect.
                        hwTriggerListenerAdded = true;
                    }
                }
            });
        }
    }

    /**
     * Removes the listener and focus setting and forgets the view; does nothing if the trigger was
     * never installed.
     */
    private void disableHWTrigger() {
        if (hwTriggerListenerAdded) {
            hwTriggerListenerView.setOnKeyListener(null);
            hwTriggerListener = null;
            hwTriggerListenerView.setFocusableInTouchMode(false);

            hwTriggerListenerView = null;

            hwTriggerListenerAdded = false;
        }
    }

    /**
     * Hands uploaded image bytes to PartialView for decoding; without a PartialView they are
     * dropped.
     */
    private void scanImage(byte[] bytes) {
        if (partialView != null)
            partialView.scanImage(bytes, bytes.length);
    }

    /**
     * Copies the requested zoom levels and clamps both to the camera's maximum, which is fetched
     * once and kept while -1 means unknown; e.g. levels 150 and 300 with maximum 200 become 150
     * and 200.
     */
    private void updateZoomLevels() {
        PartialView.firstZoom = PartialView.param_ZoomLevel1;
        PartialView.secondZoom = PartialView.param_ZoomLevel2;

        if (PartialView.maxZoom == -1)
            PartialView.maxZoom = solvilioCameraManager.getMaxZoom();

        if (PartialView.maxZoom != -1) {
            if (PartialView.maxZoom < PartialView.secondZoom)
                PartialView.secondZoom = PartialView.maxZoom;
            if (PartialView.maxZoom < PartialView.firstZoom)
                PartialView.firstZoom = PartialView.maxZoom;
        }
    }

    @Override
    protected boolean authenticate(int timeout) throws IOException {
        return true;
    }

    /**
     * A command's number, or -1 when the value is no number. Every range checked with it refuses
     * -1, so such a command is answered INVALID_PARAM_OR_MISSING_FEATURE.
     */
    private static int parseValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Parses one CRLF-terminated "||" command and queues one reply, except LIVEIMG.SEND, which
     * replies later with data. responseBuffer starts as a one-byte placeholder; a branch that sets
     * no reply leaves it so, and it becomes INVALID_COMMAND at the end.
     */
    private void handleCommand(String cmd) {

        byte[] responseBuffer = new byte[1];

        if (cmd.startsWith("||")) {
            // A general command pattern
            // Pattern
            // ||(:[CID])(;[ExtraHeader])>([Type] )[Command] [Value]\r\n
            // Sample:
            // ||:4;7>SET DEVICE.TYPE

            // [CID] is the command id echoed in the response, optional
            // [ExtraHeader] is an optional extra header value
            // [Type] is command type GET/SET
            // [Command] is instructions for SDK
            // [Value] is command specific value

            String commandType = "";
            String commandCategory = "";
            String commandString = "";
            String commandArguments = "";
            String[] commandValues = null;
            String commandExtraHeader = "";
            int commandId = -1;

            // Groups for ||:4;7>SET DEVICE.TYPE x: 1 is 4, 2 is 7, 3 is SET, 4 is DEVICE.TYPE and
            // 5 is x. Matching ignores case, and a command without GET or SET has group 3 null.
            Pattern mPattern = Pattern.compile("(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n");
            Matcher matcher = mPattern.matcher(cmd);

            // has any matches for command
            if (matcher.matches()) {
                try {
                    // With no ID, parseInt gets null and throws, so the reply carries no :cid
                    // part.
                    commandId = Integer.parseInt(matcher.group(1));
                } catch (Exception ignored) {
                    commandId = -1;
                }
                commandExtraHeader = matcher.group(2);

                if (commandExtraHeader != null)
                    commandExtraHeader = commandExtraHeader.toUpperCase();

                commandType = matcher.group(3);

                if (commandType != null)
                    commandType = commandType.toUpperCase();

                commandString = matcher.group(4);

                if (commandString != null)
                    commandString = commandString.toUpperCase();

                commandArguments = matcher.group(5);

                if (!(commandArguments == null || "".equals(commandArguments.trim()))) {
                    commandArguments = commandArguments.trim();

                    // A quoted argument stays one value with its quotes; otherwise values split on
                    // spaces and tabs, e.g. 10 80 20 60 gives four.
                    if (commandArguments.startsWith("\"") && commandArguments.endsWith("\"")) {
                        commandValues = new String[1];
                        commandValues[0] = commandArguments;
                    } else
                        commandValues = commandArguments.split("[ \\t]+");
                }

                if ("SET".equals(commandType)) {
                    // response 101 - invalid command, 102 - invalid parameter or missing feature, 104 - parameter rejected
                    String response = commandBridge.run(commandType, commandString != null ? commandString : "", commandValues);

                    if (response != CommonData.EXTERNAL_IMPLEMENTATION) { // command was processed by command bridge

                        // Any other bridge reply is sent as the value with NO_ERROR.
                        switch (response) {
                            case CommonData.INVALID_COMMAND:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case CommonData.PARAMETER_REJECTED:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.PARAMETER_REJECTED, "");
                                break;
                            default:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
                                break;
                        }

                    } else if ("CAMERA.ZOOM".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1) {
                            int intValue = parseValue(commandValues[0]);

                            if (intValue >= CommonData.CAMERA_ZOOM_MIN && intValue <= CommonData.CAMERA_ZOOM_MAX) {
                                // zoomLevel is stored even without a PartialView and is read back
                                // by GET CAMERA.ZOOM.
                                PartialView.zoomLevel = intValue;

                                if (partialView != null)
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (partialView != null)
                                                partialView.updateZoom(true);
                                        }
                                    });

                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("CAMERA.ZOOM-PERCENT".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 2) {
                            int firstValue = parseValue(commandValues[0]);
                            int secondValue = parseValue(commandValues[1]);

                            if (firstValue >= CommonData.CAMERA_ZOOM_PERCENT_MIN && firstValue <= CommonData.CAMERA_ZOOM_PERCENT_MAX && secondValue >= CommonData.CAMERA_ZOOM_PERCENT_MIN && secondValue <= CommonData.CAMERA_ZOOM_PERCENT_MAX) {
                                PartialView.param_ZoomLevel1 = firstValue;
                                PartialView.param_ZoomLevel2 = secondValue;

                                // updateZoomLevels clamps the levels to the camera maximum, so GET
                                // CAMERA.ZOOM-PERCENT may report less than was set.
                                updateZoomLevels();

                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("LIVEIMG.MODE".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1) {
                            // Mode 0 closes the preview; any other value opens it with PartialView
                            // starting STOPPED and clears the attach guard at once, so a later
                            // TRIGGER ON only starts the decoder on the open preview.
                            if ("0".equals(commandValues[0])) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeScanner();
                                    }
                                });
                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        attachScanner(true);
                                        disableScannerAttachment = false;
                                    }
                                });
                            }
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DEVICE.TYPE".equals(commandString)) { // since it is read-only command
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else if ("DECODER.THREADS-USED".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1) {
                            int value = parseValue(commandValues[0]);

                            // The thread count must be 1 to PartialView.MAX_THREADS.
                            if (value >= 1 && value <= PartialView.MAX_THREADS) {
                                PartialView.param_maxThreads = value;
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("VIBRATION.GOOD".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))) {
                            vibrateOnDecode = "ON".equalsIgnoreCase(commandValues[0]);

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else if ("DECODER.ROI-PERCENT".equals(commandString)) {
                        // Values are x, width, y, height. In percent mode x and y must be below 95
                        // and each size 5 or more and no larger than what is left: 10 80 20 60 is
                        // accepted, 10 95 20 60 refused. In pixel mode the second and fourth
                        // values act as right and bottom edges at least 64 past x and y and within
                        // the field of view.
                        if (commandValues != null && commandValues.length == 4) {
                            int[] args_casted = new int[4];
                            boolean parsed_ok = false;
                            try {
                                args_casted[0] = Integer.parseInt(commandValues[0]);
                                args_casted[1] = Integer.parseInt(commandValues[1]);
                                args_casted[2] = Integer.parseInt(commandValues[2]);
                                args_casted[3] = Integer.parseInt(commandValues[3]);
                                parsed_ok = true;
                            } catch (NumberFormatException e) {
                                parsed_ok = false;
                            }

                            if (parsed_ok) {
                                // The field of view is refreshed here, since pixel mode checks
                                // against it.
                                cameraFOV = PartialView.getCameraFOV();

                                int min_x = (usePercentageROI) ? 0 : cameraFOV[0];
                                int min_y = (usePercentageROI) ? 0 : cameraFOV[2];
                                int max_x = (usePercentageROI) ? 95 : args_casted[1];
                                int max_y = (usePercentageROI) ? 95 : args_casted[3];

                                int min_width = (usePercentageROI) ? 5 : args_casted[0] + 64;
                                int min_height = (usePercentageROI) ? 5 : args_casted[2] + 64;
                                int upper_bound_w = (usePercentageROI) ? (100 - args_casted[0]) : cameraFOV[1];
                                int upper_bound_h = (usePercentageROI) ? (100 - args_casted[2]) : cameraFOV[3];

                                if (usePercentageROI)
                                    useResolutionMultiples = false;

                                if (args_casted[0] >= min_x && args_casted[0] < max_x
                                        && args_casted[1] >= min_width && args_casted[1] <= upper_bound_w
                                        && args_casted[2] >= min_y && args_casted[2] < max_y
                                        && args_casted[3] >= min_height && args_casted[3] <= upper_bound_h) {

                                    // With resolution multiples on, misaligned values are refused;
                                    // with them off, the second check below applies the ROI.
                                    if (useResolutionMultiples && (args_casted[0] % 8 == 0) && (args_casted[1] % 8 == 0) && (args_casted[2] % 4 == 0) && (args_casted[3] % 4 == 0)) {
                                        PartialView.setDecoderROI(args_casted, usePercentageROI, true);

                                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                    } else
                                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                                    if (!useResolutionMultiples) {
                                        PartialView.setDecoderROI(args_casted, usePercentageROI, true);

                                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                    }
                                } else
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else if ("DECODER.TARGET-DECODING".equals(commandString)) {
                        // ON fits PartialView's target rect from the centring window; OFF clears
                        // the decoder's target rect.
                        if (commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))) {
                            if ("ON".equalsIgnoreCase(commandValues[0])) {
                                param_targetDecodingEnabled = true;
                                if (partialView != null)
                                    partialView.setAutoRect();
                            } else {
                                param_targetDecodingEnabled = false;
                                BarcodeScanner.MWBsetTargetRect(0f, 0f, 0f, 0f);
                            }

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else if ("DECODER.CENTERING-WINDOW".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 4) {
                            int[] args_casted = new int[4];
                            boolean parsed_ok = false;
                            try {
                                args_casted[0] = Integer.parseInt(commandValues[0]);
                                args_casted[1] = Integer.parseInt(commandValues[1]);
                                args_casted[2] = Integer.parseInt(commandValues[2]);
                                args_casted[3] = Integer.parseInt(commandValues[3]);
                                parsed_ok = true;
                            } catch (NumberFormatException e) {
                                parsed_ok = false;
                            }

                            // The centre must be 0 to 100 and each size 1 to 100 percent.
                            if (parsed_ok && args_casted[0] >= 0 && args_casted[0] <= 100 && args_casted[1] >= 0 && args_casted[1] <= 100 && args_casted[2] >= 1 && args_casted[2] <= 100 && args_casted[3] >= 1 && args_casted[3] <= 100) {
                                param_targetDecodingLeftPosition = args_casted[0];
                                param_targetDecodingTopPosition = args_casted[1];
                                param_targetDecodingWidth = args_casted[2];
                                param_targetDecodingHeight = args_casted[3];

                                if (param_targetDecodingEnabled && partialView != null)
                                    partialView.setAutoRect();

                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else if ("DECODER.DISPLAY-TARGET".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))) {
                            param_displayTargetEnabled = "ON".equalsIgnoreCase(commandValues[0]);

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else if ("LIGHT.INTERNAL-ENABLE".equals(commandString)) {
                        if (commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))) {
                            boolean arg1_cast = "ON".equalsIgnoreCase(commandValues[0]);

                            // Only modes 0 and 3 act on the light, though other modes still get
                            // NO_ERROR. With a preview open the light switches now; otherwise the
                            // value applies at the next scan start.
                            if (param_cameraMode == 0 || param_cameraMode == 3) {
                                if (isPreviewAttached)
                                    toggleFlash(arg1_cast);
                                else
                                    param_startWithFlash = arg1_cast;
                            }

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                } else if ("GET".equals(commandType)) {
                    String response = commandBridge.run(commandType, commandString != null ? commandString : "", commandValues);

                    if (response != CommonData.EXTERNAL_IMPLEMENTATION) { // command was processed by command bridge
                        switch (response) {
                            case CommonData.INVALID_COMMAND:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
                                break;
                        }
                    } else if ("DEVICE.TYPE".equals(commandString)) {
                        // GET commands take no arguments; any argument gives
                        // INVALID_PARAM_OR_MISSING_FEATURE.
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("CAMERA.ZOOM".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf(PartialView.zoomLevel));
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("CAMERA.ZOOM-PERCENT".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, PartialView.firstZoom + " " + PartialView.secondZoom);
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("BATTERY.CHARGE".equals(commandString)) {
                        if (commandValues == null) {
                            // A null receiver returns the last battery broadcast without
                            // registering; the charge is level divided by scale as a truncated
                            // percent, e.g. 45 of 100 gives 45.
                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            Intent batteryStatus = mContext.registerReceiver(null, ifilter);

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            float batteryPct = level / (float) scale;
                            batteryPct = (float) (batteryPct * 100.0);

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf((int) batteryPct));
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.MAX-THREADS".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, PartialView.MAX_THREADS + "");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.THREADS-USED".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, PartialView.param_maxThreads + "");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("VIBRATION.GOOD".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, vibrateOnDecode ? "ON" : "OFF");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.ROI-PERCENT".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, Arrays.toString(PartialView.getDecoderROI(usePercentageROI)).replaceAll("[,\\]\\[]", "") + "");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.TARGET-DECODING".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, param_targetDecodingEnabled ? "ON" : "OFF");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.CENTERING-WINDOW".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, Math.round(param_targetDecodingLeftPosition) + " " + Math.round(param_targetDecodingTopPosition) + " " + Math.round(param_targetDecodingWidth) + " " + Math.round(param_targetDecodingHeight));
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("DECODER.DISPLAY-TARGET".equals(commandString)) {
                        if (commandValues == null)
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, param_displayTargetEnabled ? "ON" : "OFF");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if ("LIGHT.INTERNAL-ENABLE".equals(commandString)) {
                        if (commandValues == null)
                            if (param_cameraMode == 0 || param_cameraMode == 3) {
                                String currentState = param_lightInternalEnable ? "ON" : "OFF";
                                String startState = param_startWithFlash ? "ON" : "OFF";

                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, isPreviewAttached ? currentState : startState);
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "ON");
                        else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                } else if ("BEEP".equals(commandString)) {
                    // Takes count 0 to 3 and pitch 0 to 2. The reply is queued only when
                    // handleCommand ends, after the tones and pauses, so three beeps delay it by
                    // two 180 ms pauses.
                    if (commandValues != null && commandValues.length == 2) {
                        int repetition = parseValue(commandValues[0]);
                        int level = parseValue(commandValues[1]);

                        if (repetition >= 0 && repetition <= 3 && level >= 0 && level <= 2) {
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

                            if (toneG == null)
                                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                            for (int i = 0; i < repetition; i++) {
                                switch (level) {
                                    case 0:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                        break;
                                    case 1:
                                        toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                        break;
                                    case 2:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                        break;
                                }
                                // startTone cuts short a tone still playing, so each 90 ms tone is
                                // given its time and a pause as long before the next one.
                                if (i + 1 < repetition)
                                    SystemClock.sleep(180);
                            }
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                    } else {
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.DEFAULT".equals(commandString) || "DEVICE.DEFAULT".equals(commandString)) {
                    // Both names reset through CommandBridge; DEVICE.DEFAULT passes true.
                    if (commandValues == null) {
                        // restore settings
                        if ("CONFIG.DEFAULT".equals(commandString))
                            commandBridge.resetSDK(false);
                        else
                            commandBridge.resetSDK(true);

                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                    } else {
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else { // must be a category command

                    // Names with a dot split into category and command, e.g. IMAGE.LOAD gives
                    // IMAGE and LOAD; TRIGGER has no dot and keeps an empty category.
                    if (commandString != null && commandString.contains(".")) {
                        String[] sepparatedCommand = commandString.split("\\.");
                        commandCategory = sepparatedCommand.length > 0 ? sepparatedCommand[0] : "";
                        commandString = sepparatedCommand.length > 1 ? sepparatedCommand[1] : "";
                    }

                    if (commandCategory.equals("")) {
                        // trigger command
                        if ("TRIGGER".equals(commandString)) {
                            // The reply is set first, and the attach or cancel runs later on the
                            // UI thread.
                            if (commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))) {
                                if ("ON".equalsIgnoreCase(commandValues[0])) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            attachScanner(false);
                                        }
                                    });
                                } else {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelScanner();
                                        }
                                    });
                                }
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else if (commandCategory.equals("IMAGE")) { // image category
                        // Other IMAGE commands set no reply and end as INVALID_COMMAND through the
                        // placeholder.
                        if ("LOAD".equals(commandString)) {
                            if (commandValues != null && commandValues.length == 1) {
                                try {
                                    // Arms writeImpl: the next write that is not a command and
                                    // that writes exactly this many bytes is decoded as an image.
                                    expectedDataValue = Integer.parseInt(commandValues[0]);
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                } catch (Exception e) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                        }
                    } else if (commandCategory.equals("LIVEIMG")) {
                        if ("SEND".equals(commandString)) {
                            if (commandValues != null && commandValues.length == 3) {
                                int size = parseValue(commandValues[0]);
                                int format = parseValue(commandValues[1]);
                                int quality = parseValue(commandValues[2]);

                                // Size 0 to 3 halvings, format 0 or 1, quality 0 to 100. It
                                // returns at once, since returnLiveImage sends the data reply
                                // itself on the UI thread.
                                if (size >= 0 && size <= 3 && format >= 0 && format <= 1 && quality >= 0 && quality <= 100) {
                                    returnLiveImage(commandId, size, format, quality);
                                    return;
                                } else
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        }
                    }
                }
            } else {
                // unsupported command
                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                Log.e(TAG, "NO MATCH: [" + cmd + "]");
            }

            // handle command result
            if (responseBuffer.length == 1)
                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
        }

        String response = "";
        try {
            response = new String(responseBuffer, encoding);
        } catch (UnsupportedEncodingException e) {
            response = "";
            e.printStackTrace();
        }

        // should push response to readBuffer
        synchronized (readLock) {
            // Readers wait on readLock in slices; one woken before the write below finds nothing
            // and looks again after its next wait.
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                // Written under the queue lock, so it cannot land inside a data reply that
                // returnResult writes under the same lock.
                readBuffer.write(responseBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
        String cmd = "";

        try {
            cmd = new String(buffer, offset, count, encoding);
        } catch (UnsupportedEncodingException e) {
            cmd = "";
            e.printStackTrace();
        }

        if (cmd.startsWith("||")) {
            String endLine = "\r\n";

            if (!cmd.contains("\r\n"))
                handleCommand(cmd + endLine);
            else {
                // split drops trailing empty strings, so a closing CRLF adds no empty command.
                String[] commandLines = cmd.split("\r\n");
                for (int i = 0; i < commandLines.length; i++)
                    handleCommand(commandLines[i] + endLine);
            }
        } else if (expectedDataValue != -1 && expectedDataValue == count) {
            // Disarmed before decoding, so one IMAGE.LOAD accepts one image; a write of another
            // size leaves it armed, e.g. a 4096-byte chunk after IMAGE.LOAD 5000 is ignored.
            expectedDataValue = -1;

            scanImage(Arrays.copyOfRange(buffer, offset, offset + count));
        }
    }

    long startR = System.currentTimeMillis();

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) {
        // Goes through read with a timeout of 0.
        return read(buffer, offset, count, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
        // Loops until bytes are queued or the stream is closed: under the readBuffer lock it
        // returns -1 at the end marker or copies what is there, else it waits on readLock. The
        // timeout only sets each wait (10 ms when 0 or less), not a deadline, and any exception
        // returns -1.
        if (count == 0) {
            return 0;
        }

        int internalTimeout = (timeout > 0) ? timeout : 10;
        int readLen = 0;
        try {
            while (true) {
                synchronized (readBuffer) {
                    if (readBufferPos == -1) {
                        return -1;
                    }
                    readLen = feedBuffer(buffer, offset, count);
                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;
                    }
                }

                // in case we need to wait more than once for data
                synchronized (readLock) {
                    // wait releases readLock, and a notify from any queued reply ends it early.
                    readLock.wait(internalTimeout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int readBufferPos = 0;

    /**
     * Copies up to count queued bytes from readBufferPos and resets the queue once all are
     * consumed; callers hold the readBuffer lock. E.g. 10 queued, count 4 copies 4 (position 4); a
     * later count 8 is cut to 6, reaches 10 and resets the queue and position to 0. An empty queue
     * returns 0.
     */
    private int feedBuffer(byte[] buffer, int offset, int count) {
        byte[] readbuf = readBuffer.toByteArray();
        if (readBufferPos + count > readbuf.length) {
            count = readbuf.length - readBufferPos;
        }
        System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
        readBufferPos += count;
        if (readBufferPos >= readbuf.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return count;
    }

    /**
     * Message IDs and bundle keys for the messenger exchange; registerEventReceiver sends
     * MESSAGE_ID_REGISTER_EVENT_RECEIVER with EXTRA_CLIENT_PACKAGE_NAME.
     */
    interface ServiceConstants {
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;
        int MESSAGE_ID_DATA = 102;
    }
}
