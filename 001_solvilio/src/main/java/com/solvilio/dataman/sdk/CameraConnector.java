/*
 * Emulates a scanner connection on top of the phone camera. Bytes written through writeImpl are
 * parsed as text command lines by handleCommand, and each reply is appended to the in-memory
 * readBuffer, which readImpl drains through feedBuffer while waiting on readLock. Decode outcomes
 * reach foundBarcode, or cancelScanner on a stop or timeout, and become a read string, an XML
 * result, XML statistics and an image, each written to that same buffer with the header form
 * chosen by the static param_ fields. The preview, decoder and flash live in a PartialView that
 * connectImpl creates and disconnectImpl closes and drops, so connectImpl must run before any
 * trigger, image or live-image command.
 */
package com.solvilio.dataman.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanner-state changes are posted to the UI thread of the Activity passed to the constructor.
 * disconnectImpl sets readBufferPos to -1, so any reader waiting in readImpl returns -1.
 */
class CameraConnector extends SystemConnectorBase {
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    //Service messages IDs
    interface ServiceConstants{
        /**
         * Bundle keys for service messages. Of these, registerEventReceiver sets only
         * EXTRA_CLIENT_PACKAGE_NAME.
         */
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_ERROR_MESSAGE = "errorMessage";

        /**
         * Message codes. registerEventReceiver sends MESSAGE_ID_REGISTER_EVENT_RECEIVER with
         * replyTo set to mClientMessenger.
         */
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;

        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;
    }
    long startCOM = System.currentTimeMillis();

    private static String MWSDK_KEY ="";

    private static String TAG = "CameraConnector";
    private static final String DEVICE_TYPE = "MX-Mobile";
    private static final boolean DEBUG = true;
    private Context mContext;
    /**
     * Static copy of the context given to the most recently constructed instance.
     */
    private static Context static_context;
    /**
     * Static, so it is shared by every instance. attachScanner sets it, and closeScanner and
     * disconnectImpl clear it. While it is false, attachScanner starts the partial scanner; once
     * it is true, attachScanner only re-enables decoding.
     */
    public static boolean isPreviewAttached = false;
    /**
     * True while the decoder is meant to run. The hardware trigger reads it to choose between
     * starting a scan and cancelling one.
     */
    private boolean isScanning = false;
    /**
     * Static container the preview is placed in. getMiddlePortionOfBitmap crops images to its
     * measured aspect ratio.
     */
    public static  ViewGroup previewContainer = null;
    public static View displayView = null;
    public static TextView textView = null;
    private final String encoding = "US-ASCII";

    /**
     * Created by connectImpl and set to null by disconnectImpl. toggleDecoder and scanImage use it
     * without a null check, so they need a connected instance.
     */
    PartialView partialView = null;

    static CommandBridge commandBridge = null;
    /**
     * Byte count announced by IMAGE.LOAD. A value of -1 means no image upload is pending;
     * writeImpl resets it to -1 when a write of exactly this size arrives.
     */
    int expectedDataValue = -1;
    /**
     * Queue of reply bytes waiting to be read. readBufferPos is the offset of the next unread
     * byte, and this object is also the monitor that writers and feedBuffer lock.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * Monitor notified by terminate, so a thread waiting for the connection state wakes up.
     */
    private final Object connectLock = new Object();
    /**
     * Readers in readImpl wait on this monitor with a timeout. Each code path that queues reply
     * bytes notifies it, so the reader polls again.
     */
    private final Object readLock = new Object();
    private boolean isBound = false;
    private boolean connected = false;
    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;
    private boolean didRegisterSDK = false;
    /**
     * Incremented once per reported outcome, in foundBarcode and cancelScanner. It is the result
     * id in returnResult headers and in the XML id and image_id attributes.
     */
    private int resultId = 0;
    /**
     * These three counters are sent in every statistics block. Nothing in this class resets them.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;

    //preview options
    boolean param_showPreview = true;
    /**
     * Static and overwritten by loadPreviewOptions: it equals param_showPreview when options are
     * given, and is false otherwise.
     */
    static boolean param_showPreviewAlways = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;
    /**
     * Both trigger flags are recomputed from param_previewOptions on every connectImpl, so their
     * initial values only hold before the first connect.
     */
    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    /**
     * Read by toggleDecoder and isInternalLightEnabled. loadPreviewOptions clears it only when the
     * options value is 0.
     */
    public static boolean param_startWithFlash = false;
    /**
     * Scan timeout in milliseconds. A value above 0 schedules timeoutRunnable whenever decoding
     * starts or a continuous-mode result arrives; 0 or less disables the timeout.
     */
    public static int param_timeout = 60000;
    public static int param_effortLevel = 2;
    /**
     * Bit field set by the constructor and decoded by loadPreviewOptions. A value of 0 selects the
     * fixed defaults instead.
     */
    int param_previewOptions = 0;

    /**
     * Mode 1 forces the light on and hides the flash button, mode 2 forces the light off, and mode
     * 3 selects the front camera.
     */
    public static int param_cameraMode = 0;

    /**
     * Selects the reply header in returnResult: 0 sends no header, 2 adds a length field, and any
     * other value uses the plain header.
     */
    public static int param_dmcc_response = 0;
    /**
     * Above 0, returnResult puts "::" and resultId into the header.
     */
    public static int param_dmcc_header = 1;
    public static int param_resultType = 1;
    /**
     * Index 0 enables the read string, 1 the XML result, 2 the XML statistics and 3 the last
     * image. This class reads only those four entries.
     */
    public static boolean[] param_resultTypeArray = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};
    private ImageButton btnSoftTrigger;
    /**
     * numberOfBeeps and beepPitch drive the BEEP command. A pitch outside 0 to 2 plays no tone,
     * but the pauses between beeps still happen.
     */
    public static int numberOfBeeps = 1;
    public static int beepPitch = 1;
    public static int param_focusTime = 3000;
    public static boolean param_frontCamera = false;
    public static boolean param_lightInternalEnable = false;

    /**
     * Value 5 keeps scanning after a result and restarts the timeout. Any other value closes the
     * scanner on each result.
     */
    public static int param_triggerType = 2;
    /**
     * 0 builds a bitmap through BitmapGenerator, 1 compresses to JPEG at param_jpegQuality, and 2
     * compresses to PNG. Any other value sends no image.
     */
    public static int param_imageFormat = 1;
    public static int param_jpegQuality = 50;
    /**
     * Downscale exponent: the image is divided by 2 to this power. For example, 1 halves each
     * side, and 0 or less leaves the image unscaled.
     */
    public static int param_imageSize = 1;

    /**
     * Created by the first BEEP and then reused for all later beeps.
     */
    public static ToneGenerator toneG = null;

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * connector, so timeoutRunnable runs on that thread.
     */
    final Handler timeoutHandler = new Handler();
    /**
     * Runs param_timeout ms after decoding starts. With the soft trigger, it only stops decoding
     * and unselects the button, so the preview stays open. Otherwise it cancels the scan, which
     * reports a bad read.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (param_useSWTrigger) {
                toggleDecoder(false);
                if (btnSoftTrigger != null) {
                    btnSoftTrigger.setSelected(false);
                }
            } else {
                cancelScanner();
            }
        }
    };

    /**
     * The context is cast to Activity in many places, so it must be an Activity. This constructor
     * also sets static fields (previewContainer, commandBridge, static_context), so the newest
     * instance replaces those of any earlier one.
     */
    public CameraConnector(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        Log.d(TAG, "Init CC");

        // didRegisterSDK is an instance field that starts false, so this branch runs for every new
        // instance.
        if (!didRegisterSDK) {
            int ret = BarcodeScanner.MWBregisterSDK(MWSDK_KEY, (Activity) context);
            Log.i(TAG, "RegisterSDK result = " + ret);
            didRegisterSDK = true;
        }

        mContext = context;
        static_context = context;
        CameraManager.init(mContext);

        MWOverlay.viewportLineColor = Color.WHITE;
        MWOverlay.blinkingLineWidth = 1;
        MWOverlay.viewportLineWidth = 1;
        MWOverlay.viewportLineAlpha = 1.0f;

        CameraConnector.previewContainer = previewContainer;
        param_previewOptions = previewOptions;
        param_cameraMode = cameraMode;
        // Only camera mode 3 selects the front camera. CameraManager.USE_FRONT_CAMERA is a static
        // flag and is set again on each construction.
        CameraManager.USE_FRONT_CAMERA = param_cameraMode == 3 ? true : false;
        commandBridge = new CommandBridge();

        // Register the SDK with the license key from the MX_MOBILE_LICENSE meta-data element
        String SDKkey = "";
        ApplicationInfo ai;
        Boolean licenseElementExists = false;
        // A missing meta-data block or key leaves licenseElementExists false, and the else branch
        // below logs the error. Exceptions from the lookup are only logged.
        try {
            ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null){
                if (ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    SDKkey = ai.metaData.getString("MX_MOBILE_LICENSE");
                    licenseElementExists = true;
                }
            }
        } catch (Exception e) {
            Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
            e.printStackTrace();
        }

        if (licenseElementExists) {
            int nRet = BarcodeScanner.MWBregisterSDK(SDKkey, mContext);
            String str;
            // The registration code is turned into text for the log only. The result is not
            // stored, and the connector works the same for every outcome.
            switch (nRet) {
                case 0:
                    str = "OK"; break;
                case -1:
                    str = "Invalid Key"; break;
                case -2:
                    str = "Invalid Checksum"; break;
                case -3:
                    str = "Invalid Application"; break;
                case -4:
                    str = "Invalid SDK Version"; break;
                case -5:
                    str = "Invalid Key Version"; break;
                case -6:
                    str = "Invalid Platform"; break;
                case -7:
                    str = "Key Expired"; break;
                default:
                    str = "Unknown Error"; break;
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + str);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Builds message 100 carrying this app's package name, with replyTo set so answers reach
     * mClientMessenger. A send failure is only logged and is not retried.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle b = new Bundle();
        b.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
        msg.setData(b);

        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Clears the connected flag and wakes one thread waiting on connectLock.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * The timeout argument is not used. Any reply bytes left from an earlier session are
     * discarded, the view and triggers are set up from the preview options, and 0 is returned.
     */
    @Override
    protected int connectImpl(int timeout) throws Exception {
        long now = System.currentTimeMillis();
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // The PartialView survives later connects and is replaced only after disconnectImpl has
        // set it to null.
        if (partialView == null) {
            partialView = new PartialView(mContext, previewContainer, commandBridge);
            partialView.cameraConnector = this;
        }

        // This must run before the trigger checks below, because it rewrites param_useSWTrigger,
        // param_useHWTrigger and the flash and zoom flags.
        loadPreviewOptions();

        if (param_useSWTrigger) {
            // The layout "btn_soft_trigger" and the id "btnTrigger" are looked up by name in the
            // app package, so both resources must exist there. The inflated view is kept and
            // reused on later connects.
            if (softTrigger == null) {
                softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity) mContext).getApplication().getPackageName()), null);
                btnSoftTrigger = (ImageButton) softTrigger.findViewById(mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity) mContext).getApplication().getPackageName()));
                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap flips decoding relative to the button's selected state, which
                        // toggleDecoder keeps in sync.
                        toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }

            partialView.setSoftTrigger(softTrigger);
        }

        if (param_useHWTrigger) {
            enableHWTrigger();
        }

        // Copied into static PartialView fields after loadPreviewOptions, so the view sees the
        // decoded values.
        PartialView.param_EnableFlash = param_showFlash;
        PartialView.param_EnableZoom = param_showZoom;

        synchronized (readBuffer) {
            readBuffer.reset();
        }
        return 0;
    }

    /**
     * Prefixing eight zeros guarantees that positions 0 to 4 exist even for small values, and
     * reversing the string puts bit 0 at index 0. For example, 12 is binary 1100, which becomes
     * "001100000000": zoom and flash shown, hardware and software triggers on, preview off. A set
     * bit 0 or 1 hides its control, while bits 2 to 4 enable theirs.
     */
    private void loadPreviewOptions() {

        if (param_previewOptions != 0) {
            String bitmap = "00000000" + Integer.toBinaryString(param_previewOptions);

            bitmap = new StringBuilder(bitmap).reverse().toString();

            param_showZoom = bitmap.charAt(0) == '0';
            param_showFlash = bitmap.charAt(1) == '0';
            param_useHWTrigger = bitmap.charAt(2) == '1';
            param_useSWTrigger = bitmap.charAt(3) == '1';
            param_showPreview = bitmap.charAt(4) == '1';
            param_showPreviewAlways = param_showPreview;
        } else {
            param_showPreview = true;
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
        }

        // Mode 1 forces the light on in isInternalLightEnabled, so the flash button is hidden
        // whatever the options say.
        if (param_cameraMode == 1) {
            param_showFlash = false;
        }
    }

    /**
     * Tears down in this order: empty the queue, wake readers, stop and drop the view, remove the
     * hardware trigger, then clear the light, the timeout and the button. It ends by marking the
     * buffer closed.
     */
    @Override
    protected void disconnectImpl() throws Exception {
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }
        synchronized (readLock) {
            readLock.notify();
        }
        if (partialView != null) {
            // STOPPED is set before closeScanner, so the static starting state does not carry a
            // running decoder into the next attach.
            PartialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
            partialView = null;
        }

        if (param_useHWTrigger) {
            disableHWTrigger();
        }
        toggleFlash(false);
        try {
            // A pending timeout would otherwise fire after disconnect and reach toggleDecoder or
            // cancelScanner.
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception _e) {
        }

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception _e) {
        }
        isScanning = false;
        isPreviewAttached = false;

        synchronized (readBuffer) {
            // -1 marks the queue as closed. readImpl returns -1 the next time it checks, and only
            // connectImpl sets the position back to 0.
            readBufferPos = -1;
        }

        // This wakes a reader that may be waiting on readLock, so it sees the closed mark without
        // waiting out its interval.
        synchronized (readLock) {
            readLock.notify();
        }
    }

    /**
     * Mode 2 always returns false and mode 1 always returns true. Other modes follow
     * param_startWithFlash.
     */
    private Boolean isInternalLightEnabled() {

        if (param_cameraMode == 2) {
            return false;
        }
        if (param_cameraMode == 1) {
            return true;
        }
        return param_startWithFlash;
    }

    /**
     * Inflated soft-trigger layout, created once in connectImpl and handed to the view on each
     * connect.
     */
    RelativeLayout softTrigger = null;

    /**
     * decoderStopped opens the preview without decoding, as LIVEIMG.MODE does. With the soft
     * trigger, the view also starts stopped and waits for a tap. Otherwise decoding starts at once
     * and the timeout is armed.
     */
    private void attachScanner(boolean decoderStopped) {
        if (param_useSWTrigger || decoderStopped) {
            PartialView.startingState = PartialView.State.STOPPED;
        } else {
            PartialView.startingState = PartialView.State.PREVIEW;
            isScanning = true;

            if (param_timeout > 0)
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
        }

        // On the first attach the partial scanner is started. Without the soft trigger, the light
        // is set 300 ms later on the UI thread; with it, toggleDecoder sets the light when a tap
        // starts decoding.
        if (!isPreviewAttached) {
            partialView.startPartialScanner();
            if (!param_useSWTrigger) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (partialView != null) {
                                    toggleFlash(isInternalLightEnabled());
                                }
                            }
                        }, 300);
                    }
                });
            }
        } else {
            // When the view is already attached, decoding is switched on through toggleDecoder,
            // which also re-arms the timeout and updates the button.
            toggleDecoder(true);
        }

        // Set after both branches, so the next call goes straight to toggleDecoder until
        // closeScanner or disconnectImpl clears it.
        isPreviewAttached = true;
    }

    /**
     * Hops to the UI thread and then posts again with a 1 ms delay. partialView is checked when
     * the post runs, because disconnectImpl may have set it to null in the meantime.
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
     * Turning on lights the flash only when param_startWithFlash is set; turning off always clears
     * it. Any pending timeout is removed first, so at most one stays armed. Every switch-off,
     * whether from a timeout, a button tap or a result, counts one missed trigger.
     */
    private void toggleDecoder(boolean toggle) {
        toggleFlash(toggle && param_startWithFlash);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception _e) {
        }

        if (toggle) {
            isScanning = true;

            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        } else {
            isScanning = false;
            triggersMissed++;
        }

        // Unlike closeScanner, this sets the button state on the calling thread.
        if (btnSoftTrigger != null)
            btnSoftTrigger.setSelected(toggle);

        partialView.turnDecoder_ON_OFF(toggle);
    }

    /**
     * Stops the light, the timeout, the button state and the view, but keeps partialView. Clearing
     * isPreviewAttached makes the next attachScanner start the partial scanner again.
     */
    private void closeScanner() {
        toggleFlash(false);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception _e) {
        }

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception _e) {
        }
        if (partialView != null) {
            PartialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
        }
        isScanning = false;
        isPreviewAttached = false;
    }

    /**
     * Does nothing when neither the preview nor the decoder is active, so repeated stops report
     * only once. An active scan counts as a bad read and gets a new resultId. The XML result is
     * built with a null result ("BAD READ"), and no read string is sent.
     */
    private void cancelScanner() {
        if (isPreviewAttached || isScanning) {
            closeScanner();
            badReads++;
            resultId++;
            if (param_resultTypeArray[1]) {
                returnXMLResult(null);
            }

            if (param_resultTypeArray[2]) {
                returnXMLStatistics();
            }

            if (param_resultTypeArray[3]) {
                returnLastImage();
            }
        }
    }

    /**
     * With a 270-degree camera the angle is reduced by 180, so 90 becomes -90 and 0 becomes a half
     * turn. The rotation produces a new filtered bitmap.
     */
    private Bitmap getRotatedBitmap(Bitmap source, float angle) {
        if (PartialView.cameraOrientation270) {
            angle -= 180;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Crops the centre of the image to the measured aspect ratio of previewContainer, so the image
     * matches what the preview showed. Portrait example: a container of 1080x1080 and an image of
     * 720x1280 give AR = 1.0 / 1.778 = 0.5625. The wanted height is then 720, so a 720x720 region
     * is cut starting at y = 640 - 360 = 280.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap source) {

        float containerWidth = previewContainer.getMeasuredWidth();
        float containerHeight = previewContainer.getMeasuredHeight();
        float imageWidth = source.getWidth();
        float imageHeight = source.getHeight();

        if (imageWidth <= imageHeight) {
            float AR = (containerHeight / containerWidth)
                    / (imageHeight / imageWidth);
            if (AR <= 1) {
                float wantedHeight = imageHeight * AR;

                source = Bitmap.createBitmap(source, 0,
                        (int) imageHeight / 2 - (int) wantedHeight / 2,
                        (int) imageWidth, (int) (wantedHeight));
            } else {
                float wantedWidth = imageWidth / AR;

                source = Bitmap
                        .createBitmap(source,
                                (int) (imageWidth / 2 - wantedWidth / 2), 0,
                                (int) wantedWidth, (int) (imageHeight));
            }
        } else {

            // Landscape: the ratios are taken width over height, so the comparison is reversed. A
            // 1080x1080 container with a 1280x720 image gives AR 0.5625 and keeps a width of 720,
            // starting at x = 280.
            float AR = (containerWidth / containerHeight)
                    / (imageWidth / imageHeight);
            if (AR >= 1) {
                float wantedHeight = imageHeight / AR;

                source = Bitmap.createBitmap(source, 0,
                        (int) imageHeight / 2 - (int) wantedHeight / 2,
                        (int) imageWidth, (int) (wantedHeight));
            } else {

                float wantedWidth = imageWidth * AR;

                source = Bitmap
                        .createBitmap(source,
                                (int) (imageWidth / 2 - wantedWidth / 2), 0,
                                (int) wantedWidth, (int) (imageHeight));
            }
        }

        return source;
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread, with the given command id and the requested size,
     * format and quality. Orientation 1 is rotated only for a 270-degree camera, 2 by 270, 3 by
     * 180, and any other value by 90. Each case is then cropped to the preview ratio.
     */
    private void returnLiveImage(final int commandID, final int imageSize, final int imageFormat, final int imageQuality) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bitmap bmp = partialView != null ? partialView.getLastFrame() : null;
                if (bmp != null) {
                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270) {
                                bmp = getRotatedBitmap(bmp, 0);
                            }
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
                            break;
                    }

                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, imageSize);

                } else {
                    // With no frame a 1x1 image is sent, and size 0 keeps it from being
                    // downscaled, so the command still gets a reply.
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    Bitmap bmp2 = Bitmap.createBitmap(1, 1, conf);

                    processLiveImageConfig(commandID, bmp2, imageFormat, imageQuality, 0);
                }
            }
        });
    }

    /**
     * Scales, encodes and writes the image as a command reply with a byte-length header. The
     * bitmap is recycled once its bytes are copied out. An unknown format writes nothing, but
     * handleCommand only lets formats 0 and 1 through.
     */
    private void processLiveImageConfig(int id, Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (imageSize > 0) {
            bitmap = downscaleImage(bitmap, imageSize);
        }

        switch (imageFormat) {
        case 0:
            byte bmpGenerated[] = BitmapGenerator.generateBitmap(bitmap, true);
            completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, bmpGenerated);
            bitmap.recycle();
            break;
        case 1:
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
            completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, stream.toByteArray());
            bitmap.recycle();
            break;

        case 2:
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, stream.toByteArray());
            bitmap.recycle();
            break;

        default:
            break;
        }
    }

    /**
     * Same rotation and crop as returnLiveImage. The image is sent as an IMAGE result with the
     * configured format, quality and size, under the current resultId instead of a command id.
     */
    private void returnLastImage() {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bitmap bmp = partialView != null ? partialView.getLastFrame() : null;
                if (bmp != null) {
                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270) {
                                bmp = getRotatedBitmap(bmp, 0);
                            }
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
                            break;
                    }

                    processImageConfig(bmp, param_imageFormat, param_jpegQuality, param_imageSize);

                } else {
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    Bitmap bmp2 = Bitmap.createBitmap(1, 1, conf);
                    processImageConfig(bmp2, param_imageFormat, param_jpegQuality, 0);
                }
            }
        });
    }

    /**
     * Example: imageSize 2 gives a factor of 0.25, so 1280x720 becomes 320x180. Scaling uses no
     * filtering.
     */
    private Bitmap downscaleImage(Bitmap bitmap, int imageSize) {
        double downscaleFactor = Math.pow(2, -imageSize);
        int downscaledWidth = (int)(bitmap.getWidth() * downscaleFactor);
        int downscaledHeight = (int)(bitmap.getHeight() * downscaleFactor);
        return Bitmap.createScaledBitmap(bitmap, downscaledWidth, downscaledHeight, false);
    }

    /**
     * Like processLiveImageConfig, but the bytes go out through returnResult as an IMAGE result,
     * so the param_dmcc_response header rules apply.
     */
    private void processImageConfig(Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (imageSize > 0) {
            bitmap = downscaleImage(bitmap, imageSize);
        }

        switch (imageFormat) {
        case 0:
            byte bmpGenerated[] = BitmapGenerator.generateBitmap(bitmap, true);
            returnResult(DmccResponseStatusCode.IMAGE, "", bmpGenerated);
            bitmap.recycle();
            break;
        case 1:
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
            returnResult(DmccResponseStatusCode.IMAGE, "", stream.toByteArray());
            bitmap.recycle();
            break;

        case 2:
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            returnResult(DmccResponseStatusCode.IMAGE, "", stream.toByteArray());
            bitmap.recycle();
            break;

        default:
            break;
        }
    }

    /**
     * Trigger type 5 keeps scanning and restarts the timeout window; any other type closes the
     * scanner first. The outputs are queued in a fixed order: XML result, statistics, read string,
     * then image. The image is encoded later on the UI thread, so it is queued after the others.
     */
    public void foundBarcode(final BarcodeScanner.MWResult mwResult) {

        if (param_triggerType != 5) {
            closeScanner();
        } else {
            try {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            } catch (Exception _e) {
            }

            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        }

        // A null result still counts, as a bad read, and still produces a BAD READ XML result.
        if (mwResult != null) {
            goodReads++;
        } else {
            badReads++;
        }

        resultId++;

        if (param_resultTypeArray[1]) {
            returnXMLResult(mwResult);
        }

        if (param_resultTypeArray[2]) {
            returnXMLStatistics();
        }

        if (mwResult != null) {
            if (param_resultTypeArray[0]) {
                returnResult(DmccResponseStatusCode.READ_STRING, mwResult.text, null);
            }
        }

        if (param_resultTypeArray[3]) {
            returnLastImage();
        }
    }

    /**
     * Several type codes share one name, for example 3 to 6 all give "Databar". Codes outside 0 to
     * 34 give "Unknown".
     */
    private String symbologyTypeToStringName(int mwSymbologyType){
        String typeName = "";
        switch(mwSymbologyType){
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
                typeName = "Code 25";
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
                typeName = "Code 25";
                break;
            case 22:
                typeName = "Code 11";
                break;
            case 23:
                typeName = "MSI";
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                typeName = "Code 25";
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
                typeName = "USPS OneCode";
                break;
            case 33:
                typeName = "British Post";
                break;
            case 34:
                typeName = "Micro PDF417";
                break;
            default:
                typeName = "Unknown";
                break;
        }

        return typeName;
    }

    /**
     * The XML is built by string concatenation: XMLaddKeyAndValue opens a tag and XMLcloseKey
     * closes it. The declaration is opened and never closed. Values are inserted without escaping,
     * and the raw decoded bytes are Base64 encoded with flag 0 (DEFAULT), which wraps long output
     * across lines.
     */
    private void returnXMLResult(BarcodeScanner.MWResult result) {

        String xml = "";

        xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
        xml = XMLaddKeyAndValue(xml, "result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\"", "\r\n");
        xml = XMLaddKeyAndValue(xml, "general", "\r\n");
        xml = XMLaddKeyAndValue(xml, "status", result == null ? "BAD READ" : "GOOD READ");
        xml = XMLcloseKey(xml, "status");
        xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", result == null ? "" : Base64.encodeToString(result.bytes, 0));
        xml = XMLcloseKey(xml, "full_string");
        if(result != null) {
            xml = XMLaddKeyAndValue(xml, "symbology", symbologyTypeToStringName(result.type));
            xml = XMLcloseKey(xml, "symbology");
        }
        xml = XMLaddKeyAndValue(xml, "decode_time", "0");
        xml = XMLcloseKey(xml, "decode_time");

        xml = XMLcloseKey(xml, "general");

        xml = addXMLStatisticsToXMLResult(xml);
        xml = XMLcloseKey(xml, "result");

        try {
            // The bytes are non-null, so returnResult takes its data branch and sends a length
            // header followed by the XML.
            returnResult(DmccResponseStatusCode.XML_RESULT, xml, xml.getBytes("US-ASCII"));
        } catch (Exception _e) {
            _e.printStackTrace();
        }

    }

    /**
     * A standalone status document that carries only the statistics block, sent as XML_STATISTICS.
     */
    private void returnXMLStatistics() {

        String xml = "";
        xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
        xml = XMLaddKeyAndValue(xml, "status version = \"2\"", "\r\n");

        xml = addXMLStatisticsToXMLResult(xml);
        xml = XMLcloseKey(xml, "status");

        try {
            returnResult(DmccResponseStatusCode.XML_STATISTICS, xml, xml.getBytes("US-ASCII"));
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    /**
     * Only good_reads, bad_reads and triggers_missed vary; the other counters are always written
     * as 0. Opening tags end in CRLF and closing tags in a bare LF.
     */
    private String addXMLStatisticsToXMLResult(String xml) {

        xml = XMLaddKeyAndValue(xml, "statistics", "\r\n");
        xml = XMLaddKeyAndValue(xml, "read_stats", "\r\n");
        xml = XMLaddKeyAndValue(xml, "good_reads", String.valueOf(goodReads));
        xml = XMLcloseKey(xml, "good_reads");
        xml = XMLaddKeyAndValue(xml, "bad_reads", String.valueOf(badReads));
        xml = XMLcloseKey(xml, "bad_reads");
        xml += "<passed_validations>0</passed_validations>\r\n<failed_validations>0</failed_validations>\r\n<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n<trigger_overruns>0</trigger_overruns>\r\n<buffer_overflows>0</buffer_overflows>\r\n<item_count>0</item_count>\r\n";
        xml = XMLcloseKey(xml, "read_stats");
        xml = XMLcloseKey(xml, "statistics");

        return xml;
    }

    private String XMLaddKeyAndValue(String XMLString, String key, String value) {
        XMLString += "<" + key + ">" + value;
        return XMLString;
    }

    private String XMLcloseKey(String XMLString, String key) {
        XMLString += "</" + key + ">\n";
        return XMLString;
    }

    /**
     * Builds "||0:" + cid + "[" + status value + "]" + message + CRLF. For example, cid 7 with
     * "MX-Mobile" gives "||0:7[v]MX-Mobile\r\n", where v is the status value. A negative cid,
     * meaning the id could not be parsed, drops ":cid" and gives "||0[v]...". The caller queues
     * the bytes.
     */
    private byte[] completeCommand(int cid, DmccResponseStatusCode status, String message) {

        message += "\r\n";

        String comid = "";
        if (cid >= 0) {
            comid = ":" + cid;
        }

        String payloadString = "||0" + comid + "[" + status.getValue() + "]" + message;

        return payloadString.getBytes();
    }

    /**
     * Writes the header "||0:cid[status]length" + CRLF and then the raw data. For example, a
     * 5000-byte JPEG for command 3 becomes "||0:3[v]5000\r\n" followed by 5000 bytes. A reader
     * woken by the early notify blocks on readBuffer until both parts are written.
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
                    } catch (Exception _e) {
                        _e.printStackTrace();
                    }
                }
            }
            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readBuffer) {

                try {
                    readBuffer.write(data);

                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        }
    }

    /**
     * With data there are three header forms. Mode 0 writes only the data. Mode 2 adds the byte
     * length of the length line, so 5000 bytes with resultId 4 gives "||::4:6[t]5000\r\n", because
     * "5000\r\n" is 6 bytes. Any other mode gives "||::4[t]5000\r\n". When param_dmcc_header is 0,
     * the id part is left out, and mode 2 keeps "::" to hold the field position.
     */
    private void returnResult(DmccResponseStatusCode type, String message, byte[] data) {
        Log.i(TAG,"RESULT TYPE: " + type + " ID: " + resultId);

        String newLine = "\r\n";
        String thePayload = message + newLine;
        String payloadString = thePayload;

        if (data != null) {

            int typeValue = type.getValue();
            int dataLength = data.length;
            String resultIdString = (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "");

            switch (param_dmcc_response) {
            case 0:
                payloadString = null;
                break;
            case 2:
                resultIdString = (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "::");
                int responseLenght = (String.valueOf(dataLength) + newLine).getBytes().length;
                payloadString = "||" + resultIdString + ":" + responseLenght + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
                break;

            default:
                payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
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
                    } catch (Exception _e) {
                        _e.printStackTrace();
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

                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        } else {

            // Text results: the line is blanked when read strings are disabled. In mode 2 the
            // length counts the text and its CRLF, so "ABC" with resultId 4 gives
            // "||::4:5[t]ABC\r\n". Mode 0 sends only the text line.
            thePayload = param_resultTypeArray[0] ? thePayload : "";

            String resultIdString = (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "");

            int typeValue = type.getValue();
            int dataLength = thePayload.getBytes().length;
            switch (param_dmcc_response) {
            case 0:
                payloadString = thePayload;
                break;
            case 2:
                resultIdString = (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "::");

                payloadString = "||" + resultIdString + ":" + String.valueOf(dataLength) + "[" + String.valueOf(typeValue) + "]" + thePayload;
                break;
            default:
                payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + thePayload;
                break;
            }
            {
                byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));
                synchronized (readLock) {
                    readLock.notify();
                }

                try {
                    readBuffer.write(wrdata);

                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        }
    }

    /**
     * Guards enableHWTrigger so the listener is installed once until disableHWTrigger clears it.
     */
    Boolean hwTriggerListenerAdded = false;
    View.OnKeyListener hwTriggerListener;

    /**
     * Installs a key listener on PartialView.rlCameraContainer on the UI thread. Pressing volume
     * up or down starts a scan when idle and cancels one, as a bad read, when scanning. Returning
     * true consumes those keys, so the volume does not change. The container must be focusable and
     * focused to receive key events.
     */
    private void enableHWTrigger() {

        if (!hwTriggerListenerAdded) {

            hwTriggerListenerAdded = true;

            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hwTriggerListener = new View.OnKeyListener() {

                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {

                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!isScanning) {

                                            attachScanner(false);
                                        } else {
                                            cancelScanner();
                                        }
                                    }
                                });
                                return true;
                            }

                            return false;
                        }
                    };

                    PartialView.rlCameraContainer.setOnKeyListener(hwTriggerListener);
                    PartialView.rlCameraContainer.setFocusableInTouchMode(true);
                    PartialView.rlCameraContainer.requestFocus();
                }
            });

        }
    }

    /**
     * Unlike enableHWTrigger, this runs on the calling thread.
     */
    private void disableHWTrigger() {
        if (hwTriggerListenerAdded) {
            PartialView.rlCameraContainer.setOnKeyListener(null);
            hwTriggerListener = null;
            PartialView.rlCameraContainer.setFocusableInTouchMode(false);
            hwTriggerListenerAdded = false;
        }
    }

    /**
     * Hands the uploaded image bytes to the view's decoder. Requires partialView, so it needs a
     * connected instance.
     */
    private void scanImage(byte[] bytes) {
        partialView.scanImage(bytes, bytes.length);
    }

    /**
     * Always succeeds without any exchange.
     */
    @Override
    protected boolean authenticate(int timeout) throws IOException {
        return true;
    }

    /**
     * Handles one line of the form "||0:" or "||:", then id ";1" extra header ">" command CRLF.
     * For example, "||0:12;1>GET DEVICE.TYPE\r\n" yields id 12, an empty extra header, type GET
     * and string DEVICE.TYPE. The whole line is upper-cased first, values included. Each path
     * queues exactly one reply, except LIVEIMG.SEND, which returns early.
     */
    private void handleCommand(String cmd) {

        // A one-byte placeholder. If it is still one byte after parsing, no reply was built and
        // INVALID_COMMAND is sent instead. A line without either prefix skips parsing, and this
        // single zero byte is what gets queued.
        byte[] responseBuffer = new byte[1];
        cmd = cmd.toUpperCase();

        Log.d(TAG, cmd);

        if (cmd.startsWith("||0:") || cmd.startsWith("||:")) {

            String commandType = "";
            String commandCategory = "";
            String commandString = "";
            String commandValue = "";
            String commandValueExtra1 = "";
            String commandValueExtra2 = "";
            String commandExtraHeader = "";

            int commandId = -1;

            cmd = cmd.startsWith("||0:") ? cmd.substring(4) : cmd.substring(3);

            Pattern mPattern = Pattern.compile("(.*);1(.*)>(.*)\\r\\n");

            Matcher matcher = mPattern.matcher(cmd);
            if (matcher.matches()) {
                try {
                    // A missing or non-numeric id becomes -1, and completeCommand then leaves the
                    // id out of the reply.
                    commandId = Integer.parseInt(matcher.group(1));

                } catch (Exception _e) {
                    commandId = -1;

                }

                commandExtraHeader = matcher.group(2);
                commandType = matcher.group(3);

                // Up to five space-separated tokens are kept and any extra tokens are dropped.
                // Repeated spaces produce empty tokens, which shift the later values.
                if (commandType.contains(" ")) {
                    String[] sepparatedCommand = commandType.split(" ");
                    commandType = sepparatedCommand[0];
                    commandString = sepparatedCommand.length > 1 ? sepparatedCommand[1] : "";
                    commandValue = sepparatedCommand.length > 2 ? sepparatedCommand[2] : "";
                    commandValueExtra1 = sepparatedCommand.length > 3 ? sepparatedCommand[3] : "";
                    commandValueExtra2 = sepparatedCommand.length > 4 ? sepparatedCommand[4] : "";
                }

                if (commandType.equals("SET")) {

                    String response = commandBridge.run(commandType, commandString, commandValue, commandValueExtra1, commandValueExtra2);

                    // This compares references, so only the exact constant object returned by
                    // CommandBridge selects the local handling here.
                    if (response == CommonData.EXTERNAL_IMPLEMENTATION) {
                        // Value 0 closes the preview; any other value opens it with the decoder
                        // stopped. The reply is queued before the UI thread acts.
                        if (commandString.equals("LIVEIMG.MODE")) {
                            if (commandValue.equals("0")) {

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
                                    }
                                });

                            }
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                        } else {
                            if (commandString.equals(("DEVICE.TYPE"))) {
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                            } else {
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                            }
                        }
                    } else {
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
                    }
                } else if (commandType.equals("GET")) {

                    String response = commandBridge.run(commandType, commandString, commandValue, commandValueExtra1, commandValueExtra2);

                    if (response == CommonData.EXTERNAL_IMPLEMENTATION) {
                        if (commandString.equals("DEVICE.TYPE")) {
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                        } else if (commandString.equals("BATTERY.CHARGE")) {
                            // Registering a null receiver for the sticky battery intent returns
                            // the last battery broadcast without staying registered. For example,
                            // level 45 of scale 50 gives 90, and the fraction is cut off by the
                            // int cast.
                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            Intent batteryStatus = mContext.registerReceiver(null, ifilter);

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            float batteryPct = level / (float) scale;
                            batteryPct = (float) (batteryPct * 100.0);

                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf((int)batteryPct));
                        } else {
                            responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else {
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
                    }
                } else {
                    // Commands without SET/GET: the first token is the command, the rest are its values
                    commandValueExtra2 = commandValueExtra1;
                    // After the shift, commandString holds the command name and commandValue its
                    // first argument, which matches the positions of SET and GET.
                    commandValueExtra1 = commandValue;
                    commandValue = commandString;
                    commandString = commandType;

                    // The reply is built before the tones, but it is queued only at the end of
                    // this method, after every beep and pause has finished on the calling thread.
                    if (commandString.equals("BEEP")) {
                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

                        if (toneG == null) {
                            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        }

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
                            default:
                                break;
                            }
                            // startTone cuts short a tone still playing, so each 90 ms tone is
                            // given its time and a pause as long before the next one.
                            if (i + 1 < numberOfBeeps)
                                SystemClock.sleep(180);
                        }
                    } else if (commandString.equals("CONFIG.DEFAULT") || commandString.equals("DEVICE.DEFAULT")) {
                        // CONFIG.DEFAULT calls resetSDK(false) and DEVICE.DEFAULT calls
                        // resetSDK(true). Both reply NO_ERROR.
                        if (commandString.equals("CONFIG.DEFAULT")) {
                            commandBridge.resetSDK(false);
                        } else {
                            commandBridge.resetSDK(true);
                        }

                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                    } else {
                        // "IMAGE.LOAD 5000" gives category IMAGE, name LOAD and value 5000. A name
                        // without a dot, such as TRIGGER, leaves the category empty.
                        if (commandString.contains(".")) {
                            String[] sepparatedCommand = commandString.split("\\.");
                            commandCategory = sepparatedCommand.length > 0 ? sepparatedCommand[0] : "";
                            commandString = sepparatedCommand.length > 1 ? sepparatedCommand[1] : "";
                        }

                        Log.d(TAG, "OTHER COMMAND: [" + commandType + "] VALUE: [" + commandValue + "]");
                        if (commandCategory.equals("")) {

                            // The reply is queued before the UI thread starts or cancels the scan,
                            // so it comes before any result the scan produces.
                            if (commandString.equals("TRIGGER")) {
                                if (commandValue.equals("ON")) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            attachScanner(false);
                                        }
                                    });
                                } else if (commandValue.equals("OFF")) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelScanner();
                                        }
                                    });
                                } else {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                            }
                        } else if (commandCategory.equals("IMAGE")) {
                            if (commandString.equals("LOAD")) {
                                try {
                                    // The next write that holds exactly this many bytes and
                                    // neither command prefix is taken as the image. Subcommands of
                                    // IMAGE other than LOAD fall through to the placeholder check
                                    // and get INVALID_COMMAND.
                                    expectedDataValue = Integer.parseInt(commandValue);
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                } catch (Exception _e) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            }
                        } else if (commandCategory.equals("LIVEIMG")) {
                            if (commandString.equals("SEND")) {
                                int size = -1, format = -1, quality = -1;
                                try {
                                    size = Integer.parseInt(commandValue);
                                    format = Integer.parseInt(commandValueExtra1);
                                    quality = Integer.parseInt(commandValueExtra2);
                                } catch (NumberFormatException _e) {
                                    // A missing or non-numeric value stays -1 and is refused below.
                                }

                                // Size 0 to 3 is the downscale exponent, format 0 or 1 is bitmap
                                // or JPEG, and quality runs from 0 to 100. For example,
                                // "LIVEIMG.SEND 1 1 80" asks for a half-size JPEG at quality 80.
                                if (size < 0 || size > 3 || format < 0 || format > 1 ||
                                        quality < 0 || quality > 100) {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    // the response is written by returnLiveImage
                                    returnLiveImage(commandId, size, format, quality);
                                    // Returning here skips the final queue step, so this command's
                                    // reply is only the one written later.
                                    return;
                                }
                            }
                        }
                    }
                }

                if (responseBuffer.length == 1) {

                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                }
            } else {
                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
                Log.e(TAG, "NO MATCH: [" + cmd + "]");
            }
        }

        // The decoded text is used only for logging; the raw bytes are what get queued.
        String response = "";
        try {
            response = new String(responseBuffer, "US-ASCII");

        } catch (UnsupportedEncodingException _e) {
            response = "";
            _e.printStackTrace();
        }

        Log.d(TAG, "Returned response: [" + response + "]");

        // A reader woken here may look before the write below. It then finds nothing and waits up
        // to one more interval.
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (readBuffer) {
            try {
                readBuffer.write(responseBuffer);

            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
    }

    /**
     * A write containing either prefix anywhere is treated as commands, even if it was meant as
     * image data. It is split on CRLF and each line gets CRLF back, because the parsing pattern
     * requires it. split drops trailing empty strings, so a final CRLF adds no empty command. Text
     * before the prefix on a line makes that line fail the prefix check.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {

        String cmd = "";
        try {
            cmd = new String(buffer, offset, count, "US-ASCII");
        } catch (UnsupportedEncodingException _e) {
            cmd = "";
            _e.printStackTrace();
        }

        if (cmd.contains("||0:") || cmd.contains("||:")) {	// command
            String endLine = "\r\n";

            if (cmd.contains(endLine)) {
                String[] commandLines = cmd.split(endLine);
                for (int i = 0; i < commandLines.length; i++) {
                    handleCommand(commandLines[i] + endLine);
                }
            } else {
                handleCommand(cmd + endLine);
            }
        } else if (expectedDataValue != -1) {

            // The written count must equal the size announced by IMAGE.LOAD. A write of any
            // other size is dropped and the announcement stays pending.
            if (expectedDataValue == count) {

                expectedDataValue = -1;
                scanImage(Arrays.copyOfRange(buffer, offset, offset + count));

            }
        }
    }

    long startR = System.currentTimeMillis();

    /**
     * Delegates to read with a timeout of 0, which makes readImpl poll every 10 ms.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count) { return read(buffer,offset, count, 0); }

    /**
     * Loops until some bytes are copied, the buffer is marked closed (-1), or the wait throws, for
     * example on interrupt, which also returns -1. The timeout only sets the length of each wait,
     * not a total limit. A count of 0 returns at once.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
        if (count == 0){
            return 0;
        }
        // without a timeout, waits for data in 10 ms steps
        int internalTimeout = timeout > 0 ? timeout : 10;
        int readLen = 0;
        try {
            while (true){
                synchronized (readBuffer){
                    if (readBufferPos == -1){
                        return -1;
                    }
                    readLen = feedBuffer(buffer, offset, count);
                    if (readLen>0){
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        break;
                    }
                }
                synchronized (readLock){
                    readLock.wait(internalTimeout);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            readLen = -1;
        }
        return readLen;
    }

    /**
     * Offset of the next unread byte in readBuffer. It is reset to 0 on connect and whenever the
     * queue is fully read, and set to -1 on disconnect.
     */
    private int readBufferPos = 0;

    /**
     * Called with readBuffer locked. Copies at most count bytes from readBufferPos, clipped to
     * what remains, and empties the stream once everything is read so it does not keep growing.
     * Example: with 10 bytes queued, a read of 4 leaves the position at 4, and a read of 8 is
     * clipped to 6 and resets the stream. An empty queue returns 0.
     */
    private int feedBuffer(byte[] buffer, int offset, int count) {
        byte[] readbuf = readBuffer.toByteArray();
        if ((readBufferPos + count) > readbuf.length) {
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

}
