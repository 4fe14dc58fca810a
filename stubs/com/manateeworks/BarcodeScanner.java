/*
 * Stand-in for BarcodeScanner of the barcode decoding library in package com.manateeworks, which
 * no repository serves. Written from this project's callers (CameraConnector, PartialView,
 * CameraCommands, CommandBridge, CommonData): only the members they use.
 *
 * Decoding is real: MWBscanGrayscaleImage hands the luma bytes to ZXing and keeps only the codes
 * whose code mask (and subcode, where the family has subcodes) is active. Registration always
 * refuses, as no licence key exists for the stand-in.
 */
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BarcodeScanner {

    /** Returned by both registration calls: the licence check never passes. */
    private static final int REGISTRATION_REFUSED = -1;

    /** Global flag (code mask 0) that allows more than one code per image. */
    private static final int FLAG_MULTIPLE_READS = 256;

    private static final Object lock = new Object();
    private static int activeCodes = 0;
    private static final Map<Integer, Integer> activeSubcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static int level = 1;
    private static int resultType = 0;

    private static final String deviceId = UUID.nameUUIDFromBytes(
            (System.getProperty("user.name") + "/" + System.getProperty("os.name") + "/"
                    + System.getProperty("os.arch")).getBytes(StandardCharsets.UTF_8))
            .toString().replace("-", "").substring(0, 12).toUpperCase();

    /**
     * One decodable ZXing format: the result type reported for it, and the code mask and subcode
     * (0 = the family has no subcodes) that must be active.
     */
    private static final class Symbology {
        final BarcodeFormat format;
        final int type;
        final int mask;
        final int subcode;

        Symbology(BarcodeFormat format, int type, int mask, int subcode) {
            this.format = format;
            this.type = type;
            this.mask = mask;
            this.subcode = subcode;
        }
    }

    private static final Symbology[] SYMBOLOGIES = {
            new Symbology(BarcodeFormat.QR_CODE, 13, 1, 0),
            new Symbology(BarcodeFormat.DATA_MATRIX, 1, 2, 0),
            new Symbology(BarcodeFormat.RSS_14, 3, 4, 1),
            new Symbology(BarcodeFormat.RSS_EXPANDED, 6, 4, 8),
            new Symbology(BarcodeFormat.CODE_39, 2, 8, 0),
            new Symbology(BarcodeFormat.EAN_13, 7, 16, 1),
            new Symbology(BarcodeFormat.EAN_8, 8, 16, 2),
            new Symbology(BarcodeFormat.UPC_A, 9, 16, 4),
            new Symbology(BarcodeFormat.UPC_E, 10, 16, 8 | 16),
            new Symbology(BarcodeFormat.CODE_128, 11, 32, 0),
            new Symbology(BarcodeFormat.PDF_417, 12, 64, 1),
            new Symbology(BarcodeFormat.AZTEC, 14, 128, 0),
            new Symbology(BarcodeFormat.ITF, 15, 256, 1 | 4),
            new Symbology(BarcodeFormat.CODE_93, 17, 512, 0),
            new Symbology(BarcodeFormat.CODABAR, 18, 1024, 0),
            new Symbology(BarcodeFormat.MAXICODE, 29, 16384, 0),
    };

    // ---------------------------------------------------------------- registration and info

    public static int MWBregisterSDK(String key, Context context) {
        return REGISTRATION_REFUSED;
    }

    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return REGISTRATION_REFUSED;
    }

    public static String MWBgetLibVersionText() {
        return "1.0 (stand-in on ZXing)";
    }

    /**
     * Twelve hex digits, derived once from the user and platform, so every call returns the same
     * string.
     */
    public static String MWBgetDeviceID() {
        return deviceId;
    }

    // ---------------------------------------------------------------- stored decoder settings

    public static void MWBsetActiveCodes(int codeMask) {
        synchronized (lock) {
            activeCodes = codeMask;
        }
    }

    public static int MWBgetActiveCodes() {
        synchronized (lock) {
            return activeCodes;
        }
    }

    public static void MWBenableCode(int codeMask) {
        synchronized (lock) {
            activeCodes |= codeMask;
        }
    }

    public static void MWBdisableCode(int codeMask) {
        synchronized (lock) {
            activeCodes &= ~codeMask;
        }
    }

    public static void MWBsetActiveSubcodes(int codeMask, int subcodeMask) {
        synchronized (lock) {
            activeSubcodes.put(codeMask, subcodeMask);
        }
    }

    public static int MWBgetActiveSubcodes(int codeMask) {
        synchronized (lock) {
            return activeSubcodes.getOrDefault(codeMask, 0);
        }
    }

    public static void MWBenableSubcode(int codeMask, int subcodeMask) {
        synchronized (lock) {
            activeSubcodes.put(codeMask, activeSubcodes.getOrDefault(codeMask, 0) | subcodeMask);
        }
    }

    public static void MWBdisableSubcode(int codeMask, int subcodeMask) {
        synchronized (lock) {
            activeSubcodes.put(codeMask, activeSubcodes.getOrDefault(codeMask, 0) & ~subcodeMask);
        }
    }

    /** Code mask 0 holds the global flags. */
    public static void MWBenableFlag(int codeMask, int flag) {
        synchronized (lock) {
            flags.put(codeMask, flags.getOrDefault(codeMask, 0) | flag);
        }
    }

    public static void MWBdisableFlag(int codeMask, int flag) {
        synchronized (lock) {
            flags.put(codeMask, flags.getOrDefault(codeMask, 0) & ~flag);
        }
    }

    public static int MWBgetFlags(int codeMask) {
        synchronized (lock) {
            return flags.getOrDefault(codeMask, 0);
        }
    }

    /** Stored only: ZXing always decodes with TRY_HARDER, whatever the effort level. */
    public static void MWBsetLevel(int effortLevel) {
        synchronized (lock) {
            level = effortLevel;
        }
    }

    public static void MWBsetResultType(int type) {
        synchronized (lock) {
            resultType = type;
        }
    }

    public static int MWBgetResultType() {
        synchronized (lock) {
            return resultType;
        }
    }

    // ------------------------------------------- settings ZXing has no counterpart for (ignored)

    public static void MWBsetMinLength(int codeMask, int minLength) {
        // ZXing has no per-family minimum length; codes of any length are reported.
    }

    public static void MWBsetDirection(int direction) {
        // ZXing with TRY_HARDER searches every direction.
    }

    public static void MWBsetScanningRect(int codeMask, Rect rectPercent) {
        // The whole frame is always searched.
    }

    public static void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        // The whole frame is always searched.
    }

    public static void MWBsetTargetRect(float left, float top, float width, float height) {
        // The whole frame is always searched.
    }

    public static void MWBsetParam(int codeMask, int paramId, int value) {
        // No decoder parameter of the stand-in is adjustable.
    }

    public static void MWBsetDuplicate(byte[] bytes, int length) {
        // Every scan reports what it finds; no result is suppressed as a duplicate.
    }

    // ---------------------------------------------------------------- decoding

    /**
     * Decodes the first width × height bytes of gray (one luma byte per pixel, row-major; an NV21
     * frame works as is). Returns null when no enabled code is found, else a buffer that
     * {@link MWResults#MWResults(byte[])} parses. Safe to call from several threads at once: each
     * call builds its own reader.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        int codes;
        Map<Integer, Integer> subcodes;
        boolean multipleReads;
        synchronized (lock) {
            codes = activeCodes;
            subcodes = new HashMap<>(activeSubcodes);
            multipleReads = (flags.getOrDefault(0, 0) & FLAG_MULTIPLE_READS) != 0;
        }

        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Symbology s : SYMBOLOGIES) {
            if (isActive(s.mask, s.subcode, codes, subcodes)) {
                formats.add(s.format);
            }
        }
        if (formats.isEmpty()) {
            return null;
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)));
        Result[] found;
        try {
            found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            return null;
        }

        List<MWResult> results = new ArrayList<>();
        for (Result r : found) {
            MWResult result = toResult(r, codes, subcodes, width, height);
            if (result != null) {
                results.add(result);
                if (!multipleReads) {
                    break;
                }
            }
        }
        return results.isEmpty() ? null : MWResults.serialize(results);
    }

    private static boolean isActive(int mask, int subcode, int codes, Map<Integer, Integer> subcodes) {
        return (codes & mask) != 0 && (subcode == 0 || (subcodes.getOrDefault(mask, 0) & subcode) != 0);
    }

    /**
     * Maps a ZXing result to an MWResult, or null when its family or subcode is not enabled
     * (ZXing may report EAN-13 or UPC-E variants beyond the requested formats).
     */
    private static MWResult toResult(Result r, int codes, Map<Integer, Integer> subcodes, int width, int height) {
        Symbology symbology = null;
        for (Symbology s : SYMBOLOGIES) {
            if (s.format == r.getBarcodeFormat()) {
                symbology = s;
            }
        }
        if (symbology == null) {
            return null;
        }
        String text = r.getText();
        Object id = r.getResultMetadata() == null ? null
                : r.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        boolean isGS1 = "]C1".equals(id) || "]e0".equals(id) || "]d2".equals(id) || "]Q3".equals(id);

        int type = symbology.type;
        int subcode = symbology.subcode;
        if (symbology.format == BarcodeFormat.UPC_E) {
            // number system 1 is UPC-E1
            subcode = text.startsWith("1") ? 16 : 8;
        } else if (symbology.format == BarcodeFormat.ITF) {
            // 14 digits read as ITF-14 while that subcode is on, else as plain interleaved 2 of 5
            if (text.length() == 14 && isActive(256, 4, codes, subcodes)) {
                type = 21;
                subcode = 4;
            } else {
                subcode = 1;
            }
        } else if (symbology.format == BarcodeFormat.CODE_128 && isGS1) {
            type = 20;
        }
        if (!isActive(symbology.mask, subcode, codes, subcodes)) {
            return null;
        }

        MWResult result = new MWResult();
        result.text = text;
        result.bytes = text.getBytes(StandardCharsets.UTF_8);
        result.bytesLength = result.bytes.length;
        result.type = type;
        result.isGS1 = isGS1;
        result.locationPoints = boundingBox(r.getResultPoints(), width, height);
        result.imageWidth = width;
        result.imageHeight = height;
        return result;
    }

    /**
     * Clockwise box (image coordinates, y down) around the result points: p1 top left, p2 top
     * right, p3 bottom right, p4 bottom left. A linear code gives points on one row; its box is
     * padded above and below by a tenth of its length. Without points the box is the whole image.
     */
    private static MWLocation boundingBox(ResultPoint[] points, int width, int height) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int n = 0;
        if (points != null) {
            for (ResultPoint p : points) {
                if (p != null) {
                    minX = Math.min(minX, p.getX());
                    maxX = Math.max(maxX, p.getX());
                    minY = Math.min(minY, p.getY());
                    maxY = Math.max(maxY, p.getY());
                    n++;
                }
            }
        }
        if (n == 0) {
            minX = 0;
            minY = 0;
            maxX = width;
            maxY = height;
        } else if (maxY - minY < (maxX - minX) / 5f) {
            float pad = Math.max(1f, (maxX - minX) / 10f);
            float middle = (minY + maxY) / 2f;
            minY = Math.max(0f, middle - pad);
            maxY = Math.min(height, middle + pad);
        }
        return new MWLocation(new PointF(minX, minY), new PointF(maxX, minY),
                new PointF(maxX, maxY), new PointF(minX, maxY));
    }

    // ---------------------------------------------------------------- results

    /** The four corners of a found code, in frame pixels. */
    public static class MWLocation {
        public PointF p1;
        public PointF p2;
        public PointF p3;
        public PointF p4;

        public MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }
    }

    /**
     * One found code. modulesCountX, moduleSizeX and moduleSizeY stay 0 (not measured): ZXing
     * reports no module geometry.
     */
    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public boolean isGS1;
        public MWLocation locationPoints;
        public int imageWidth;
        public int imageHeight;
        public float modulesCountX;
        public float moduleSizeX;
        public float moduleSizeY;
    }

    /**
     * The results of one scan, parsed from the buffer MWBscanGrayscaleImage returns. Buffer
     * (big-endian): int count, then per result: int type, byte isGS1 (0/1), int n + n bytes of
     * UTF-8 text, int n + n data bytes, 8 floats p1.x p1.y p2.x p2.y p3.x p3.y p4.x p4.y, int
     * imageWidth, int imageHeight, floats modulesCountX, moduleSizeX, moduleSizeY.
     */
    public static class MWResults {
        public int count;
        private final MWResult[] results;

        public MWResults(byte[] raw) {
            ByteBuffer in = ByteBuffer.wrap(raw);
            count = in.getInt();
            results = new MWResult[count];
            for (int i = 0; i < count; i++) {
                MWResult r = new MWResult();
                r.type = in.getInt();
                r.isGS1 = in.get() != 0;
                byte[] text = new byte[in.getInt()];
                in.get(text);
                r.text = new String(text, StandardCharsets.UTF_8);
                r.bytes = new byte[in.getInt()];
                in.get(r.bytes);
                r.bytesLength = r.bytes.length;
                r.locationPoints = new MWLocation(new PointF(in.getFloat(), in.getFloat()),
                        new PointF(in.getFloat(), in.getFloat()),
                        new PointF(in.getFloat(), in.getFloat()),
                        new PointF(in.getFloat(), in.getFloat()));
                r.imageWidth = in.getInt();
                r.imageHeight = in.getInt();
                r.modulesCountX = in.getFloat();
                r.moduleSizeX = in.getFloat();
                r.moduleSizeY = in.getFloat();
                results[i] = r;
            }
        }

        public MWResult getResult(int index) {
            return results[index];
        }

        static byte[] serialize(List<MWResult> list) {
            int size = 4;
            for (MWResult r : list) {
                size += 4 + 1 + 4 + r.text.getBytes(StandardCharsets.UTF_8).length + 4 + r.bytes.length
                        + 8 * 4 + 2 * 4 + 3 * 4;
            }
            ByteBuffer out = ByteBuffer.allocate(size);
            out.putInt(list.size());
            for (MWResult r : list) {
                byte[] text = r.text.getBytes(StandardCharsets.UTF_8);
                out.putInt(r.type);
                out.put((byte) (r.isGS1 ? 1 : 0));
                out.putInt(text.length);
                out.put(text);
                out.putInt(r.bytes.length);
                out.put(r.bytes);
                for (PointF p : new PointF[]{r.locationPoints.p1, r.locationPoints.p2,
                        r.locationPoints.p3, r.locationPoints.p4}) {
                    out.putFloat(p.x);
                    out.putFloat(p.y);
                }
                out.putInt(r.imageWidth);
                out.putInt(r.imageHeight);
                out.putFloat(r.modulesCountX);
                out.putFloat(r.moduleSizeX);
                out.putFloat(r.moduleSizeY);
            }
            return out.array();
        }
    }
}
