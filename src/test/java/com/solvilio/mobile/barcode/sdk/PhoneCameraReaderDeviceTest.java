/*
 * Drives the phone camera ReaderDevice under Robolectric, with helpers from CameraTestSupport
 * supplying the activity, the preview container, the picture the camera sees (see with a png of
 * codes), DMCC sending and timed waits (pass, await). reader builds a device from a camera mode,
 * the previewOptions field and an optional container, and routes its read results into results;
 * connect and scan wrap the asynchronous calls on top of it. The tests cover connecting in a
 * container or full screen, single and multi-code reads, the soft trigger, image and outline
 * output, the DMCC commands the camera answers itself, and disconnecting. tearDown closes the
 * DataManSystem of the last reader built.
 */
package com.solvilio.mobile.barcode.sdk;

import static com.google.zxing.BarcodeFormat.ITF;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static com.solvilio.dataman.sdk.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponseStatusCode;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The phone camera through ReaderDevice: the camera and decoder stand-ins see a barcode picture. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraReaderDeviceTest {

    /**
     * Filled by the listener and cleared by scan before each trigger, so results.get(0) is the
     * read of the latest scan.
     */
    private final List<ReadResults> results = new ArrayList<>();
    private ReaderDevice reader;
    /**
     * Read when reader() builds the device, so a test sets it first; 0 unless set.
     */
    private int previewOptions;

    private ReaderDevice reader(Activity activity, int cameraMode, RelativeLayout container) {
        // Replaces the field, so tearDown closes only the last device built; a test that builds
        // several calls tearDown in between.
        reader = ReaderDevice.getPhoneCameraDevice(activity, cameraMode, previewOptions, container);
        reader.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            public void onAvailabilityChanged(ReaderDevice r) { }
            public void onConnectionStateChanged(ReaderDevice r) { }
            public void onReadResultReceived(ReaderDevice r, ReadResults rr) { results.add(rr); }
        });
        return reader;
    }

    /** "connected" or the connection error. */
    private Object connect(ReaderDevice reader) throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        // Stores "connected" or the exception; the wait ends on whichever comes first.
        reader.connect((r, e) -> done.set(e == null ? "connected" : e));
        await("connect", () -> done.get() != null);
        return done.get();
    }

    private ReadResults scan() throws Exception {
        // Cleared before the wait so only this scan's results end it.
        results.clear();
        pass(450); // a new scan is accepted 400 ms after the last one
        reader.startScanning();
        await("read results", () -> !results.isEmpty());
        return results.get(0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before building a reader.
        if (reader != null)
            close(reader.getDataManSystem());
    }

    @Test
    public void connectsWithCameraPermissionInContainerOrFullScreen() throws Exception {
        Activity activity = activity();
        RelativeLayout box = container(activity);
        // Mode 0 with a container: scanning puts the preview into box, with a flash button and a
        // TextureView inside.
        assertEquals("connected", connect(reader(activity, 0, box)));
        reader.startScanning();
        await("preview", () -> box.getChildCount() > 0);
        ImageButton flash = find(box, ImageButton.class);
        assertNotNull(flash.getDrawable()); // drawables found by name in the resource apk
        assertNotEquals(0, activity.getResources().getIdentifier("flashbuttonon", "drawable", activity.getPackageName()));
        assertNotNull(find(box, TextureView.class));
        // Closes this device before the next reader() call replaces the field.
        tearDown();

        // Without a container the preview opens as a dialog.
        assertEquals("connected", connect(reader(activity, 0, null)));
        reader.startScanning();
        await("full-screen preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tearDown();

        // Camera mode 2 is refused with UnsupportedCameraModeException; with camera permission
        // denied, mode 0 fails with CameraPermissionException.
        assertTrue(connect(reader(activity, 2, box)) instanceof UnsupportedCameraModeException);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(connect(reader(activity, 0, box)) instanceof CameraPermissionException);
    }

    /**
     * Depth-first search returning the first view, the given one included, that is an instance of
     * type, or null when nothing below matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void scansTheCodesOfThePictureUntilStopped() throws Exception {
        Activity activity = activity();
        // The picture holds a QR code and an ITF code; QR is enabled before the first scan and
        // that scan's first result is the QR text.
        see(png(QR_CODE, "HELLO CAMERA", ITF, "00012345678905"));
        connect(reader(activity, 0, container(activity)));
        AtomicReference<Boolean> enabled = new AtomicReference<>();
        reader.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, (r, s, on, e) -> enabled.set(on));
        // setSymbologyEnabled answers asynchronously; waiting for it makes the scan run with QR
        // already on.
        await("symbology", () -> enabled.get() != null);

        ReadResult read = scan().getResultAt(0);
        assertEquals("HELLO CAMERA", read.getReadString());
        assertEquals(ReaderDevice.Symbology.QR, read.getSymbology());
        assertTrue(read.isGoodRead());
        assertTrue(read.getXml().contains("<symbology>QR</symbology>"));

        DataManSystem dms = reader.getDataManSystem();
        // Turning ITF-14 on and allowing two codes per read gives three results: index 0 for the
        // whole read, then one per code. They are compared as sets so their order does not matter;
        // the ITF code maps to Symbology.C25.
        send(dms, "SET SYMBOL.ITF14 ON");
        send(dms, "SET MULTICODE.NUM-CODES 2");
        ReadResults both = scan();
        assertEquals(3, both.getCount()); // the whole read, then each code
        assertEquals(new HashSet<>(Arrays.asList("HELLO CAMERA", "00012345678905")),
                new HashSet<>(Arrays.asList(both.getResultAt(1).getReadString(), both.getResultAt(2).getReadString())));
        assertEquals(new HashSet<>(Arrays.asList(ReaderDevice.Symbology.QR, ReaderDevice.Symbology.C25)),
                new HashSet<>(Arrays.asList(both.getResultAt(1).getSymbology(), both.getResultAt(2).getSymbology())));

        // With see(null) and one code per read, nothing decodes: no result arrives while scanning,
        // and stopScanning ends the scan with one bad read, hides the preview and sends nothing
        // more in the next 300 ms.
        see(null);
        send(dms, "SET MULTICODE.NUM-CODES 1");
        results.clear();
        pass(450);
        reader.startScanning();
        pass(300);
        assertTrue(results.isEmpty());
        reader.stopScanning();
        await("bad read", () -> !results.isEmpty());
        assertFalse(results.get(0).getResultAt(0).isGoodRead());
        assertEquals(View.GONE, container(activity).getChildAt(0).getVisibility()); // preview closed
        pass(300);
        assertEquals(1, results.size());
    }

    @Test
    public void softTriggerStartsEachFullScreenScan() throws Exception {
        Activity activity = activity();
        see(png(QR_CODE, "SOFT TRIGGER"));
        previewOptions = 8; // the soft trigger, from the test resources' btn_soft_trigger layout
        connect(reader(activity, 0, null));
        send(reader.getDataManSystem(), "SET SYMBOL.QR ON");
        // Looks the trigger button's id up by name in the app resources; findViewById on the
        // latest dialog then finds the button.
        int trigger = activity.getResources().getIdentifier("btnTrigger", "id", activity.getPackageName());

        // Two rounds show the trigger button appears and works again for a second full-screen
        // scan, each after the 450 ms gap.
        for (int scan = 1; scan <= 2; scan++) {
            results.clear();
            pass(450);
            reader.startScanning();
            await("soft trigger", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(trigger) != null);
            // Waiting 300 ms with the dialog open and a code in view shows that decoding waits for
            // the tap.
            pass(300);
            assertTrue(results.isEmpty()); // no decoding before the tap
            ShadowDialog.getLatestDialog().findViewById(trigger).performClick();
            await("read results of scan " + scan, () -> !results.isEmpty());
            assertEquals("SOFT TRIGGER", results.get(0).getResultAt(0).getReadString());
        }
    }

    @Test
    public void resultCarriesTheFrameAndTheCodeOutline() throws Exception {
        Activity activity = activity();
        see(png(QR_CODE, "FRAMED"));
        connect(reader(activity, 0, container(activity)));
        // With both enabled the result carries the camera frame, over 100 px each side, and an SVG
        // whose result polygon has four integer x,y points plus a text element with the decoded
        // string.
        reader.enableImage(true);
        reader.enableImageGraphics(true);
        send(reader.getDataManSystem(), "SET SYMBOL.QR ON");

        ReadResult read = scan().getResultAt(0);
        assertEquals("FRAMED", read.getReadString());
        Bitmap image = read.getImage();
        assertTrue(image.getWidth() > 100 && image.getHeight() > 100);
        String svg = read.getImageGraphics();
        assertTrue(svg, svg.matches("(?s).*<polygon class=\"result\" fill=\"none\" points=\"\\d+,\\d+ \\d+,\\d+ \\d+,\\d+ \\d+,\\d+\".*"));
        assertTrue(svg.contains(">FRAMED</text>"));
    }

    /** Setting, a new value, a bad value; a fourth column: kept by a reset. */
    private static final String[][] SETTINGS = {
            {"SYMBOL.QR", "ON", "MAYBE"}, {"SYMBOL.PDF417", "ON", "MAYBE"}, {"UPC-EAN.EAN8", "OFF", "X"},
            {"C39.CHKCHAR", "ON", "X"}, {"C39.CODESIZE", "ON 5 30", "ON 30 5"}, {"MSI.CHKCHAR-OPTION", "3", "6"},
            {"UPC-EAN.SUPPLEMENT", "2", "5"}, {"DECODER.EFFORT", "4", "6"}, {"DECODER.1D-SYMBOLORIENTATION", "2", "4"},
            {"MULTICODE.NUM-CODES", "4", "0"}, {"MULTICODE.PARTIAL-RESULTS", "ON", "X"},
            {"DECODER.REREAD-NOT-LAST-N", "5", "101"}, {"TRIGGER.TYPE", "5", "3"}, {"IMAGE.FORMAT", "2", "3"},
            {"IMAGE.QUALITY", "80", "101"}, {"IMAGE.SIZE", "2", "4"}, {"DEVICE.NAME", "\"Cam 1\"", "Cam"},
            {"FOCUS.FOCUSTIME", "5", "11"}, {"DECODER.MAX-SCAN-TIMEOUT", "30", "121"}, {"BEEP.GOOD", "2 2", "4 0"},
            {"VIBRATION.GOOD", "OFF", "X"}, {"CAMERA.ZOOM", "1", "3"}, {"CAMERA.ZOOM-PERCENT", "150 250", "50 250", "kept"},
            {"DECODER.THREADS-USED", "1", "0"}, {"DECODER.ROI-PERCENT", "10 80 10 80", "99 5 0 5"},
            {"DECODER.TARGET-DECODING", "ON", "X"}, {"DECODER.CENTERING-WINDOW", "40 60 20 30", "50 50 0 0"},
            {"DECODER.DISPLAY-TARGET", "ON", "X"}, {"LIGHT.INTERNAL-ENABLE", "ON", "X"},
    };

    @Test
    public void answersTheDmccCommandsItself() throws Exception {
        Activity activity = activity();
        connect(reader(activity, 0, container(activity)));
        DataManSystem dms = reader.getDataManSystem();
        // Each setting's starting value, against which both resets are checked.
        List<String> before = new ArrayList<>();
        for (String[] s : SETTINGS)
            before.add(send(dms, "GET " + s[0]).getPayLoad());
        AtomicReference<Object> got = new AtomicReference<>();
        // Pass 0 resets through resetConfig, which sends CONFIG.DEFAULT; pass 1 sends
        // DEVICE.DEFAULT directly. Both must restore every three-column row.
        for (int pass = 0; pass < 2; pass++) {
            for (String[] s : SETTINGS) {
                // A good value is accepted and read back with its quotes removed (DEVICE.NAME "Cam
                // 1" reads Cam 1); a bad value must get any status other than NO_ERROR.
                assertEquals(s[0], DmccResponseStatusCode.NO_ERROR, send(dms, "SET " + s[0] + " " + s[1]).getStatus());
                assertEquals(s[1].replace("\"", ""), send(dms, "GET " + s[0]).getPayLoad());
                assertNotEquals(s[0], DmccResponseStatusCode.NO_ERROR, send(dms, "SET " + s[0] + " " + s[2]).getStatus());
            }
            if (pass == 0) { // CONFIG.DEFAULT
                reader.resetConfig((r, e) -> got.set(e == null ? "reset" : e));
                await("reset", () -> "reset".equals(got.get()));
            } else
                send(dms, "DEVICE.DEFAULT");
            // Rows with a fourth column keep their value through a reset, so they are set back by
            // hand; every other row must read its starting value again.
            for (int i = 0; i < SETTINGS.length; i++)
                if (SETTINGS[i].length > 3)
                    send(dms, "SET " + SETTINGS[i][0] + " " + before.get(i));
                else
                    assertEquals(SETTINGS[i][0], before.get(i), send(dms, "GET " + SETTINGS[i][0]).getPayLoad());
        }
        // Identity values: type MX-Mobile, id 53, a serial of at least six characters and some
        // firmware version; each is read-only, so SET answers INVALID_COMMAND.
        assertEquals("MX-Mobile", send(dms, "GET DEVICE.TYPE").getPayLoad());
        assertEquals("53", send(dms, "GET DEVICE.ID").getPayLoad());
        assertTrue(send(dms, "GET DEVICE.SERIAL-NUMBER").getPayLoad().length() >= 6);
        assertNotNull(send(dms, "GET DEVICE.FIRMWARE-VER").getPayLoad());
        for (String readOnly : new String[]{"DEVICE.TYPE", "DEVICE.ID", "DEVICE.SERIAL-NUMBER", "DEVICE.FIRMWARE-VER"})
            assertEquals(DmccResponseStatusCode.INVALID_COMMAND, send(dms, "SET " + readOnly + " 1").getStatus());

        // got is reused: it holds the lights answer, is cleared so the next wait sees only the
        // isLightsOn answer, then receives the battery level.
        reader.setLightsOn(true, (r, on, e) -> got.set(e == null ? on : e));
        await("lights", () -> Boolean.TRUE.equals(got.get()));
        got.set(null);
        reader.isLightsOn((r, on, e) -> got.set(on));
        await("lights on", () -> got.get() != null);
        assertEquals(Boolean.TRUE, got.get());
        // The camera device's battery comes from the phone's sticky battery broadcast: 77 out of
        // 100 reads as 77.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 77).putExtra(BatteryManager.EXTRA_SCALE, 100));
        reader.getDeviceBatteryLevel((r, level, e) -> got.set(level));
        await("battery", () -> Integer.valueOf(77).equals(got.get()));
        // beep plays one tone, counted against the tones played so far.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        reader.beep();
        await("beep", () -> ShadowToneGenerator.getPlayedTones().size() == tones + 1);
    }

    @Test
    public void disconnectsAndTakesAPreviewContainer() throws Exception {
        Activity activity = activity();
        // Built full screen, then given box through its DataManSystem before scanning, so the
        // preview goes into box instead of a dialog.
        connect(reader(activity, 0, null));
        RelativeLayout box = container(activity);
        reader.getDataManSystem().setCameraPreviewContainer(box);
        reader.startScanning();
        await("preview in the container", () -> box.getChildCount() > 0);

        // Disconnecting also removes the preview from the container.
        reader.disconnect();
        await("disconnect", () -> reader.getConnectionState() == ConnectionState.Disconnected);
        await("preview removed", () -> box.getChildCount() == 0);
        // A DataManSystem over Ethernet has no camera preview, so setting a container throws
        // UnsupportedOperationException.
        DataManSystem other = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress());
        assertThrows(UnsupportedOperationException.class, () -> other.setCameraPreviewContainer(box));
    }

    @Test
    public void cameraManagerFactoryGivesTheCachedManagerWithoutAContext() {
        Activity activity = activity();
        // After a call with the activity, getCameraManager(null) returns that same manager, so
        // later callers need no context.
        com.manateeworks.cameramanager.SolvilioCameraManager cached =
                SolvilioCameraManagerFactory.getCameraManager(activity);
        assertSame(cached, SolvilioCameraManagerFactory.getCameraManager(null));
    }
}
