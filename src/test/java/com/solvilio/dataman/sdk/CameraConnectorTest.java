/*
 * Drives a DataManSystem built over the phone camera under Robolectric and checks how the camera
 * connector decodes loaded PNG pictures, streams live images, applies symbology, multi-code and
 * result-type settings, and draws result graphics. Each test connects first, which registers
 * listeners that append "kind:payload" strings to events. Commands go through
 * CameraTestSupport.send, and found() injects decoder results straight into the connector by
 * reflection. tearDown resets the static frame orientation and all connector state so one test
 * cannot leak into the next.
 */
package com.solvilio.dataman.sdk;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static com.solvilio.dataman.sdk.CameraTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.manateeworks.BarcodeScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The camera connector through DataManSystem: loaded pictures, live images, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectorTest {

    /**
     * Entries are "kind:payload" strings in arrival order; tests clear the list before each step
     * they check.
     */
    private final List<String> events = new ArrayList<>();
    private DataManSystem dms;

    /**
     * embedded picks a preview container inside the activity; otherwise the container is null,
     * giving a full-screen preview. The result types are set before connect, and the method
     * returns only once isConnected holds, failing after the 20 s limit of await.
     */
    private void connect(boolean embedded, ResultType... types) throws Exception {
        Activity activity = activity();
        dms = DataManSystem.createDataManSystemOverCamera(activity, 0, 0, embedded ? container(activity) : null);
        dms.setResultTypes(EnumSet.copyOf(Arrays.asList(types)));
        dms.setOnReadStringArrivedListener((s, id, text) -> events.add("string:" + text));
        dms.setOnXmlResultArrivedListener((s, id, xml) -> events.add("xml:" + xml));
        dms.setOnXmlStatisticsArrivedListener((s, xml) -> events.add("stats:"));
        dms.setOnImageArrivedListener((s, id, image) -> events.add("image:" + image.getWidth() + "x" + image.getHeight()));
        dms.setOnImageGraphicsArrivedListener((s, id, svg) -> events.add("graphics:" + svg));
        dms.connect();
        await("connect", dms::isConnected);
    }

    @After
    public void tearDown() throws Exception {
        // theLastFrameOrientation is static, so a test that turns the frame would otherwise change
        // the graphics of later tests.
        PartialView.theLastFrameOrientation = 0;
        close(dms);
    }

    /**
     * Returns the payload of the first event of that kind, or null if there is none; for example,
     * "image:150x150" gives "150x150" for kind "image".
     */
    private String event(String kind) {
        return events.stream().filter(e -> e.startsWith(kind + ":")).findFirst().map(e -> e.substring(kind.length() + 1)).orElse(null);
    }

    /** IMAGE.LOAD of the picture; the codes of the read string. */
    private Set<String> load(byte[] picture) throws Exception {
        // Clearing first makes event("string") refer to this load only, since event returns the
        // first match.
        events.clear();
        // The byte count in the command tells the connector how much binary data follows.
        dms.sendCommand("IMAGE.LOAD " + picture.length, picture, 5000, false, null);
        await("read string", () -> event("string") != null);
        // An empty read string (no code found) becomes an empty set; a multi-code string is split
        // on CR LF.
        return event("string").isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(event("string").split("\r\n")));
    }

    @Test
    public void decodesALoadedPictureWithoutTheCamera() throws Exception {
        connect(false, ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        send(dms, "SET SYMBOL.QR ON");
        // png draws the code from 40 to 260 on a 300 x 300 canvas, which the polygon check below
        // relies on.
        byte[] picture = png(QR_CODE, "LOADED"); // 300 x 300

        assertEquals(new HashSet<>(Arrays.asList("LOADED")), load(picture));
        await("graphics", () -> event("graphics") != null);
        assertTrue(event("xml").contains("<status>GOOD READ</status>") && event("xml").contains("<symbology>QR</symbology>"));
        assertEquals("150x150", event("image")); // IMAGE.SIZE 1: half
        // The picture is smaller than the field of view and sent whole: the canvas is its square
        // and the polygon lies on the code (40..260).
        assertTrue(event("graphics"), event("graphics").contains("viewBox=\"0 0 300 300\""));
        // Every number of the result polygon, x and y alike, must fall inside the code's square.
        Matcher points = Pattern.compile("class=\"result\" fill=\"none\" points=\"([^\"]+)\"").matcher(event("graphics"));
        assertTrue(points.find());
        for (String coordinate : points.group(1).split("[ ,]"))
            assertTrue(points.group(1), Integer.parseInt(coordinate) >= 40 && Integer.parseInt(coordinate) <= 260);

        AtomicReference<DmccResponse> live = new AtomicReference<>(); // answered on the UI thread
        dms.sendCommand("LIVEIMG.SEND 0 1 50", null, 5000, true, (s, r) -> live.set(r));
        await("live image", () -> live.get() != null);
        // The reply's binary data is an encoded image, and the test expects it at the picture's
        // full 300-pixel width, unlike the halved result image above.
        Bitmap image = BitmapFactory.decodeByteArray(live.get().getBinaryData(), 0, live.get().getBinaryData().length);
        assertEquals(300, image.getWidth());
    }

    @Test
    public void sendsLiveImagesOfThePreview() throws Exception {
        connect(true, ResultType.READ_STRING);
        // From its next frame on, the camera shows this picture, so the preview has frames to
        // send.
        see(png(QR_CODE, "LIVE"));
        AtomicReference<Bitmap> frame = new AtomicReference<>();
        dms.enableLiveImage(ImageFormat.BITMAP, ImageSize.HALF, ImageQuality.MEDIUM, (s, image) -> {
            // Null callbacks are skipped, as is any image that is not taller than wide and more
            // than 100 pixels wide.
            if (image != null && image.getHeight() > image.getWidth() && image.getWidth() > 100)
                frame.set(image); // a camera frame (1280 x 720) turned upright and halved
        });
        await("live image", () -> frame.get() != null);
        dms.disableLiveImage();
    }

    @Test
    public void symbologiesAreEnabledThroughCodeMasksAndSubcodes() throws Exception {
        connect(true, ResultType.READ_STRING);
        // Three codes side by side on an 820 x 300 canvas. With NUM-CODES 3 all three can be
        // reported, so each load shows exactly which symbologies are on.
        byte[] picture = png(QR_CODE, "QR-1", EAN_13, "5901234123457", CODE_128, "C-128");
        send(dms, "SET MULTICODE.NUM-CODES 3");
        // No symbology is on yet, so the read string is empty and so is the set.
        assertEquals(new HashSet<>(), load(picture));
        send(dms, "SET SYMBOL.QR ON");
        assertEquals(new HashSet<>(Arrays.asList("QR-1")), load(picture));
        send(dms, "SET SYMBOL.UPC-EAN ON");
        // Turning the UPC-EAN family on while its EAN13 subcode is off still leaves the EAN-13
        // code unread.
        send(dms, "SET UPC-EAN.EAN13 OFF");
        assertEquals(new HashSet<>(Arrays.asList("QR-1")), load(picture));
        send(dms, "SET UPC-EAN.EAN13 ON");
        assertEquals(new HashSet<>(Arrays.asList("QR-1", "5901234123457")), load(picture));
        send(dms, "SET SYMBOL.QR OFF");
        send(dms, "SET SYMBOL.C128 ON");
        // With QR off and Code 128 on, C-128 takes the place of QR-1 in the set.
        assertEquals(new HashSet<>(Arrays.asList("5901234123457", "C-128")), load(picture));
    }

    /**
     * Builds a decoder result the way the preview decoder reports one: a 90 x 90 square with its
     * top-left corner at (x, y) in a 1280 x 720 frame.
     */
    private static BarcodeScanner.MWResult code(int type, String text, float x, float y) {
        BarcodeScanner.MWResult r = new BarcodeScanner.MWResult();
        r.type = type;
        r.text = text;
        r.bytes = text.getBytes();
        r.bytesLength = r.bytes.length;
        r.locationPoints = new BarcodeScanner.MWLocation(new PointF(x, y), new PointF(x + 90, y),
                new PointF(x + 90, y + 90), new PointF(x, y + 90));
        r.imageWidth = 1280;
        r.imageHeight = 720;
        return r;
    }

    /** Hands one frame's codes to the connector, as the preview's decoder does. */
    private void found(BarcodeScanner.MWResult... codes) throws Exception {
        // mConnector is private in DataManSystem, so reflection is used to hand results to the
        // connector as if the preview had found them.
        Field connector = DataManSystem.class.getDeclaredField("mConnector");
        connector.setAccessible(true);
        ((CameraConnector) connector.get(dms)).foundBarcode(new ArrayList<>(Arrays.asList(codes)));
        send(dms, "GET DEVICE.TYPE"); // answered after the results
    }

    private static final int QR = 13, DM = 1, C128 = 11;

    @Test
    public void multicodeKeepsGroupLimitsAndSkipsRecentRereads() throws Exception {
        connect(true, ResultType.READ_STRING);
        // The first frame has two QR codes but only Q2 is kept, alongside C1. D1 from the next
        // frame completes the group of three, and the whole group is raised as one read string
        // joined by CR LF.
        send(dms, "SET MULTICODE.NUM-CODES 3");
        found(code(QR, "Q1", 10, 10), code(QR, "Q2", 300, 10), code(C128, "C1", 10, 300)); // one QR at most
        found(code(DM, "D1", 10, 500));
        assertEquals(Arrays.asList("string:Q2\r\nC1\r\nD1"), events);

        events.clear();
        // Both 2 3 and 3 3 are accepted, while 1 4 must be rejected with PARAMETER_REJECTED.
        send(dms, "SET MULTICODE.MAX-NUM-CODES 2 3");
        send(dms, "SET MULTICODE.MAX-NUM-CODES 3 3");
        assertEquals(DmccResponseStatusCode.PARAMETER_REJECTED, send(dms, "SET MULTICODE.MAX-NUM-CODES 1 4").getStatus());
        // Expected trace: Q1 and C1 from the first frame, the repeated Q1 skipped, then Q3, making
        // three codes and one string.
        send(dms, "SET DECODER.REREAD-NOT-LAST-N 2");
        found(code(C128, "C1", 10, 300), code(QR, "Q1", 10, 10)); // reported top to bottom
        found(code(QR, "Q1", 10, 10)); // read again within the last 2 codes of its group
        found(code(QR, "Q3", 10, 10));
        assertEquals(Arrays.asList("string:Q1\r\nC1\r\nQ3"), events);
    }

    /**
     * The event kinds in order, each being the text before its first colon.
     */
    private List<String> kinds() {
        return events.stream().map(e -> e.substring(0, e.indexOf(':'))).collect(Collectors.toList());
    }

    @Test
    public void resultTypeBitsChooseTheResults() throws Exception {
        connect(true, ResultType.READ_STRING);
        // Each case is a DATA.RESULT-TYPE value followed by the event kinds one found code must
        // then raise, in order: 6 gives xml and stats, 24 gives image and graphics, and 128 gives
        // only the read string.
        Object[][] cases = {{"6", "xml", "stats"}, {"24", "image", "graphics"}, {"128", "string"}};
        for (Object[] c : cases) {
            events.clear();
            assertEquals(DmccResponseStatusCode.NO_ERROR, send(dms, "SET DATA.RESULT-TYPE " + c[0]).getStatus());
            assertEquals(c[0], send(dms, "GET DATA.RESULT-TYPE").getPayLoad());
            PartialView.theLastFrameOrientation = 2; // display upside down
            found(code(QR, "Q1", 10, 10));
            assertEquals(Arrays.asList(c).subList(1, c.length), kinds());
            // Only the 24 case raises graphics; in the other cases event returns null and the
            // check passes.
            assertTrue(event("graphics") == null || event("graphics").contains("<polygon class=\"result\""));
        }
        // 32 is refused while 31 is accepted. DEVICE.DEFAULT then brings the setting back to 1,
        // which the final found() shows as a lone read string.
        assertEquals(DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, send(dms, "SET DATA.RESULT-TYPE 32").getStatus());
        send(dms, "SET DATA.RESULT-TYPE 31");
        send(dms, "DEVICE.DEFAULT");
        assertEquals("1", send(dms, "GET DATA.RESULT-TYPE").getPayLoad());
        events.clear();
        found(code(QR, "Q1", 10, 10));
        assertEquals(Arrays.asList("string:Q1"), events);
    }

    @Test
    public void deviceNameOfALoneQuoteIsRefused() throws Exception {
        connect(true, ResultType.READ_STRING);
        // A name made of just an opening quote is invalid. A quoted name is accepted and read back
        // without its quotes.
        assertEquals(DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, send(dms, "SET DEVICE.NAME \"").getStatus());
        assertEquals(DmccResponseStatusCode.NO_ERROR, send(dms, "SET DEVICE.NAME \"Front desk\"").getStatus());
        assertEquals("Front desk", send(dms, "GET DEVICE.NAME").getPayLoad());
    }

    @Test
    public void graphicsOfAFrameTurnedHalfRoundLieOnItsCode() throws Exception {
        connect(true, ResultType.IMAGE_GRAPHICS);
        PartialView.theLastFrameOrientation = 3; // the image is the frame turned by 180 degrees
        found(code(QR, "Q1", 10, 10)); // top left of the frame, so bottom right of the image
        // The viewBox gives the canvas width and height. Each x (even index) is compared with half
        // the width and each y (odd index) with half the height, so every point must lie in the
        // bottom-right quarter.
        Matcher box = Pattern.compile("viewBox=\"0 0 (\\d+) (\\d+)\"").matcher(event("graphics"));
        Matcher points = Pattern.compile("class=\"result\" fill=\"none\" points=\"([^\"]+)\"").matcher(event("graphics"));
        assertTrue(event("graphics"), box.find() && points.find());
        String[] xy = points.group(1).split("[ ,]");
        for (int i = 0; i < xy.length; i++)
            assertTrue(points.group(1), Integer.parseInt(xy[i]) > Integer.parseInt(box.group(1 + i % 2)) / 2);
    }
}
