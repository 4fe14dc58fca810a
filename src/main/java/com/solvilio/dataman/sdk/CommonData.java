/*
 * Holds the static tables and constants shared by the DMCC command handling. A command enum's
 * ordinals index two parallel arrays: one holds each command's DMCC text, the other its enable bit
 * or starting value. So a command's enum constant, its text and its data value are all reached
 * through the same index. The array contents, deviceName and the two check-character flags can be
 * changed by any code that sees this class. Several starting values are copied once, when this
 * class is initialized, from CameraConnector and PartialView fields and from the barcode library.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

/**
 * The <code>CommonData</code> class is a container for shared static data.
 */
class CommonData {
    /**
     * Enum used to represent the type of operation for a command in the DMCC string.
     */
    enum Operation {
        GET, SET, OTHER
    }

    /**
     * Enum whose ordinals index the <code>commandStrings</code> and <code>commandData</code> arrays.
     * The enum value for a command/symbology, its DMCC string and its data value share the same index.
     */
    enum DmccCommands {
        /**
         * Ordinals 0 to 13 are the top-level symbologies. In commandData each has its own bit
         * between 0 and 14, with bit 8 unused, so any set of them fits in one int mask. For
         * example, QR (bit 0) plus Data Matrix (bit 1) gives 3.
         */
        SYMBOL_AZTECCODE,           // 0
        SYMBOL_CODABAR,             // 1
        SYMBOL_C11,                 // 2
        SYMBOL_C128,                // 3
        SYMBOL_C39,                 // 4
        SYMBOL_C93,                 // 5
        SYMBOL_DATAMATRIX,          // 6
        SYMBOL_DOTCODE,             // 7
        SYMBOL_MAXICODE,            // 8
        SYMBOL_MSI,                 // 9
        SYMBOL_PDF417,              // 10
        SYMBOL_QR,                  // 11
        SYMBOL_DATABAR,             // 12
        SYMBOL_UPC_EAN,             // 13
        /**
         * Ordinals 14 to 17 are DataBar subcodes. Their bits (3, 2, 0, 1) restart from zero and
         * reuse bits of the top-level group, so a mask value means something only together with
         * its group. RSS_SUBCODES_TO_ENABLE, 1 << 3 = 8, picks out only DATABAR_EXPANDED.
         */
        DATABAR_EXPANDED,           // 14
        DATABAR_LIMITED,            // 15
        DATABAR_RSS14,              // 16
        DATABAR_RSS14STACK,         // 17
        /**
         * SYMBOL_C25 through SYMBOL_MATRIX form another sub-mask group using bits 0 to 6 in a
         * shuffled order. For example, SYMBOL_I2O5 is bit 0 and SYMBOL_INVERTED is bit 6.
         */
        SYMBOL_C25,                 // 18
        SYMBOL_COOP,                // 19
        SYMBOL_IATA,                // 20
        SYMBOL_I2O5,                // 21
        SYMBOL_INVERTED,            // 22
        SYMBOL_ITF14,               // 23
        SYMBOL_MATRIX,              // 24
        /**
         * UPC_EAN_EAN13 through UPC_EAN_UPCE1 take bits 0 to 4 in order. EANUPC_SUBCODES_TO_ENABLE
         * is bits 0 to 3, i.e. 15, which covers EAN13, EAN8, UPC-A and UPC-E but leaves out UPCE1
         * (bit 4).
         */
        UPC_EAN_EAN13,              // 25
        UPC_EAN_EAN8,               // 26
        UPC_EAN_UPC_A,              // 27
        UPC_EAN_UPC_E,              // 28
        UPC_EAN_UPCE1,              // 29
        /**
         * The four postal codes also restart at bit 0, running from POSTNET at bit 0 to 4STATE_RMC
         * at bit 3.
         */
        SYMBOL_POSTNET,             // 30
        SYMBOL_PLANET,              // 31
        SYMBOL_4STATE_IMB,          // 32
        SYMBOL_4STATE_RMC,          // 33
        /**
         * Ordinal 34 is the second boundary in commandGroups and begins the check-character and
         * ASCII option run. In commandData these entries hold 0 or a single bit.
         */
        C11_CHKCHAR_OPTION,         // 34
        I2O5_CHKCHAR,               // 35
        C39_CHKCHAR,                // 36
        C39_ASCII,                  // 37
        C93_ASCII,                  // 38
        UPC_EAN_SUPPLEMENT,         // 39
        MSI_CHKCHAR_OPTION,         // 40
        /**
         * Ordinal 41 starts the code-size run in commandGroups. Most of its bits repeat the
         * matching top-level symbology's bit, e.g. C11_CODESIZE and SYMBOL_C11 are both 1 << 12.
         * C25 and I2O5, which have no top-level bit, both use bit 8, the one bit the top-level
         * group leaves free.
         */
        C11_CODESIZE,               // 41
        C25_CODESIZE,               // 42
        I2O5_CODESIZE,              // 43
        C39_CODESIZE,               // 44
        C93_CODESIZE,               // 45
        CODABAR_CODESIZE,           // 46
        MSI_CODESIZE,               // 47

        /**
         * Ordinal 48 starts the device and decoder settings in commandGroups. From here on,
         * commandData entries are plain values rather than bit masks.
         */
        DEVICE_FIRMWARE_VER,        // 48
        DECODER_EFFORT,             // 49
        DECODER_1D_SYMBOLORIENTATION, // 50
        /**
         * TRIGGER_TYPE, ordinal 51, is the next boundary listed in commandGroups.
         */
        TRIGGER_TYPE,               // 51
        TRIGGER,                    // 52
        LIGHT_AIMER,                // 53
        LIGHT_AIMER_TIMEOUT,        // 54
        LIGHT_INTERNAL_ENABLE,      // 55
        IMAGE_LOAD,                 // 56
        IMAGE_FORMAT,               // 57
        IMAGE_QUALITY,              // 58
        IMAGE_SIZE,                 // 59
        DATA_RESULT_TYPE,           // 60
        CONFIG_DEFAULT,             // 61
        DEVICE_DEFAULT,             // 62
        DEVICE_ID,                  // 63
        DEVICE_NAME,                // 64
        DEVICE_SERIAL_NUMBER,       // 65
        DEVICE_TYPE,                // 66
        FOCUS_FOCUSTIME,            // 67
        DECODER_MAX_SCAN_TIMEOUT,   // 68
        COM_DMCC_RESPONSE,          // 69
        COM_DMCC_HEADER,            // 70
        BEEP,                       // 71
        BEEP_GOOD,                  // 72
        SYMBOL_MICROPDF417,         // 73
        MULTICODE_NUMBER_OF_CODES,  // 74
        MULTICODE_ALLOW_PARTIAL,	// 75
        MULTICODE_ALLOW_REREAD,	    // 76
        MULTICODE_MAX_NUMBER_OF_CODES,	// 77
        /**
         * Its commandData value is 65536, i.e. 1 << 16, above every bit used by the top-level
         * symbologies.
         */
        SYMBOL_TELEPEN,             // 78
        /**
         * DECODER_THREADS_USED, ordinal 79, is the last value in commandGroups, so the final run
         * covers ordinals 79 to 85.
         */
        DECODER_THREADS_USED,       // 79
        DECODER_TARGET_DECODING,    // 80
        DECODER_CENTERING_WINDOW,   // 81
        DECODER_DISPLAY_TARGET,     // 82
        DECODER_ROI_PERCENT,        // 83
        CAMERA_ZOOM,                // 84
		/**
		 * New constants can only be appended safely, with a matching entry at the same position in
		 * commandStrings and commandData. Inserting one in the middle shifts every later ordinal,
		 * which commandGroups and the x34 and x40 strings hard-code as literals.
		 */
		CAMERA_ZOOM_PERCENT  	    // 85
    }

    /**
     * Enum that simply breaks up our supported symbologies into like sections.
     */
    enum SymbologyGroup { ONED_STACKED_POSTAL, DATA_MATRIX, QR_MAXI_AZTEC_CODE, DOT_CODE, OCR }

    /**
     * values() returns a fresh copy on each call, so caching it once gives an ordinal-to-constant
     * lookup without allocation. For example, dmccCommandsArray[52] is TRIGGER. The array contents
     * are still writable.
     */
    static final DmccCommands[] dmccCommandsArray = DmccCommands.values();

    /**
     * Each value is the ordinal where a new run of DmccCommands begins: 14 DATABAR_EXPANDED, 34
     * C11_CHKCHAR_OPTION, 41 C11_CODESIZE, 48 DEVICE_FIRMWARE_VER, 51 TRIGGER_TYPE, 79
     * DECODER_THREADS_USED. These are literals and do not follow changes to the enum.
     */
    static final int[] commandGroups = { 14,
                                         34,
                                         41,
                                         48,
                                         51,
                                         79};

    /**
     * Entry i is the DMCC text for the command with ordinal i, so its length must stay equal to
     * the enum's 86 constants. The text is not always the constant's name: MULTICODE_ALLOW_PARTIAL
     * maps to MULTICODE.PARTIAL-RESULTS and MULTICODE_ALLOW_REREAD to DECODER.REREAD-NOT-LAST-N.
     * The two LIGHT_AIMER entries carry a __DISABLED_DMCC_ prefix, so they never equal the plain
     * LIGHT.AIMER text.
     */
    static final String[] commandStrings = {"SYMBOL.AZTECCODE",
                                            "SYMBOL.CODABAR",
                                            "SYMBOL.C11",
                                            "SYMBOL.C128",
                                            "SYMBOL.C39",
                                            "SYMBOL.C93",
                                            "SYMBOL.DATAMATRIX",
                                            "SYMBOL.DOTCODE",
                                            "SYMBOL.MAXICODE",
                                            "SYMBOL.MSI",
                                            "SYMBOL.PDF417",
                                            "SYMBOL.QR",
                                            "SYMBOL.DATABAR",
                                            "SYMBOL.UPC-EAN",
                                            "DATABAR.EXPANDED",
                                            "DATABAR.LIMITED",
                                            "DATABAR.RSS14",
                                            "DATABAR.RSS14STACK",
                                            "SYMBOL.C25",
                                            "SYMBOL.COOP",
                                            "SYMBOL.IATA",
                                            "SYMBOL.I2O5",
                                            "SYMBOL.INVERTED",
                                            "SYMBOL.ITF14",
                                            "SYMBOL.MATRIX",
                                            "UPC-EAN.EAN13",
                                            "UPC-EAN.EAN8",
                                            "UPC-EAN.UPC-A",
                                            "UPC-EAN.UPC-E",
                                            "UPC-EAN.UPCE1",
                                            "SYMBOL.POSTNET",
                                            "SYMBOL.PLANET",
                                            "SYMBOL.4STATE-IMB",
                                            "SYMBOL.4STATE-RMC",
                                            "C11.CHKCHAR-OPTION",
                                            "I2O5.CHKCHAR",
                                            "C39.CHKCHAR",
                                            "C39.ASCII",
                                            "C93.ASCII",
                                            "UPC-EAN.SUPPLEMENT",
                                            "MSI.CHKCHAR-OPTION",
                                            "C11.CODESIZE",
                                            "C25.CODESIZE",
                                            "I2O5.CODESIZE",
                                            "C39.CODESIZE",
                                            "C93.CODESIZE",
                                            "CODABAR.CODESIZE",
                                            "MSI.CODESIZE",
                                            "DEVICE.FIRMWARE-VER",
                                            "DECODER.EFFORT",
                                            "DECODER.1D-SYMBOLORIENTATION",
                                            "TRIGGER.TYPE",
                                            "TRIGGER",
                                            "__DISABLED_DMCC_LIGHT.AIMER",
                                            "__DISABLED_DMCC_LIGHT.AIMER-TIMEOUT",
                                            "LIGHT.INTERNAL-ENABLE",
                                            "IMAGE.LOAD",
                                            "IMAGE.FORMAT",
                                            "IMAGE.QUALITY",
                                            "IMAGE.SIZE",
                                            "DATA.RESULT-TYPE",
                                            "CONFIG.DEFAULT",
                                            "DEVICE.DEFAULT",
                                            "DEVICE.ID",
                                            "DEVICE.NAME",
                                            "DEVICE.SERIAL-NUMBER",
                                            "DEVICE.TYPE",
                                            "FOCUS.FOCUSTIME",
                                            "DECODER.MAX-SCAN-TIMEOUT",
                                            "COM.DMCC-RESPONSE",
                                            "COM.DMCC-HEADER",
                                            "BEEP",
                                            "BEEP.GOOD",
                                            "SYMBOL.MICROPDF417",
                                            "MULTICODE.NUM-CODES",
                                            "MULTICODE.PARTIAL-RESULTS",
                                            "DECODER.REREAD-NOT-LAST-N",
                                            "MULTICODE.MAX-NUM-CODES",
                                            "SYMBOL.TELEPEN",
                                            "DECODER.THREADS-USED",
                                            "DECODER.TARGET-DECODING",
                                            "DECODER.CENTERING-WINDOW",
                                            "DECODER.DISPLAY-TARGET",
                                            "DECODER.ROI-PERCENT",
                                            "CAMERA.ZOOM",
                                            "CAMERA.ZOOM-PERCENT"};

    /**
     * Entry i is the enable bit or starting value for ordinal i. Entries read from CameraConnector
     * and PartialView are copied once at class initialization, so later changes to those fields do
     * not reach this array. EXTERNAL_IMPL_CODE can appear before its declaration because it is a
     * constant inlined as -501, and no literal entry here is negative. The timeout and focus
     * entries use integer division by 1000, so 2500 becomes 2 and anything under 1000 becomes 0.
     * LIGHT_AIMER is 0 when param_cameraMode is 0 or 3, and 1 otherwise.
     */
    static final int[] commandData = {
            (1 << 7),                       // SYMBOL_AZTECCODE (0)
            (1 << 10),                      // SYMBOL_CODABAR (1)
            (1 << 12),                      // SYMBOL_C11 (2)
            (1 << 5),                       // SYMBOL_C128 (3)
            (1 << 3),                       // SYMBOL_C39 (4)
            (1 << 9),                       // SYMBOL_C93 (5)
            (1 << 1),                       // SYMBOL_DATAMATRIX (6)
            (1 << 11),                      // SYMBOL_DOTCODE (7)
            (1 << 14),                      // SYMBOL_MAXICODE (8)
            (1 << 13),                      // SYMBOL_MSI (9)
            (1 << 6),                       // SYMBOL_PDF417 (10)
            (1 << 0),                       // SYMBOL_QR (11)
            (1 << 2),                       // SYMBOL_DATABAR (12)
            (1 << 4),                       // SYMBOL_UPC_EAN (13)
            (1 << 3),                       // DATABAR_EXPANDED (14)
            (1 << 2),                       // DATABAR_LIMITED (15)
            (1 << 0),                       // DATABAR_RSS14 (16)
            (1 << 1),                       // DATABAR_RSS14STACK (17)
            (1 << 1),                       // SYMBOL_C25 (18)
            (1 << 5),                       // SYMBOL_COOP (19)
            (1 << 3),                       // SYMBOL_IATA (20)
            (1 << 0),                       // SYMBOL_I2O5 (21)
            (1 << 6),                       // SYMBOL_INVERTED (22)
            (1 << 2),                       // SYMBOL_ITF14 (23)
            (1 << 4),                       // SYMBOL_MATRIX (24)
            (1 << 0),                       // UPC_EAN_EAN13 (25)
            (1 << 1),                       // UPC_EAN_EAN8 (26)
            (1 << 2),                       // UPC_EAN_UPC_A (27)
            (1 << 3),                       // UPC_EAN_UPC_E (28)
            (1 << 4),                       // UPC_EAN_UPCE1 (29)
            (1 << 0),                       // SYMBOL_POSTNET (30)
            (1 << 1),                       // SYMBOL_PLANET (31)
            (1 << 2),                       // SYMBOL_4STATE_IMB (32)
            (1 << 3),                       // SYMBOL_4STATE_RMC (33)
            0,                              // C11_CHKCHAR_OPTION (34)
            (1 << 0),                       // I2O5_CHKCHAR (35)
            (1 << 1),                       // C39_CHKCHAR (36)
            (1 << 3),                       // C39_ASCII (37)
            (1 << 3),                       // C93_ASCII (38)
            0,                              // UPC_EAN_SUPPLEMENT (39)
            0,                              // MSI_CHKCHAR_OPTION (40)
            (1 << 12),                      // C11_CODESIZE (41)
            (1 << 8),                       // C25_CODESIZE (42)
            (1 << 8),                       // I2O5_CODESIZE (43)
            (1 << 3),                       // C39_CODESIZE (44)
            (1 << 9),                       // C93_CODESIZE (45)
            (1 << 10),                      // CODABAR_CODESIZE (46)
            (1 << 13),                      // MSI_CODESIZE (47)
            0,                              // DEVICE_FIRMWARE_VER (48)
            CameraConnector.param_effortLevel,  // DECODER_EFFORT (49)
            1,                              // DECODER_1D_SYMBOLORIENTATION (50)
            CameraConnector.param_triggerType,  // TRIGGER_TYPE (51)
            CommonData.EXTERNAL_IMPL_CODE,      // TRIGGER (52)
            (CameraConnector.param_cameraMode == 0 || CameraConnector.param_cameraMode == 3) ? 0 : 1,
                                                // LIGHT_AIMER (53)
            CameraConnector.param_timeout / 1000,
                                                // LIGHT_AIMER_TIMEOUT (54)
            0,                              // LIGHT_INTERNAL_ENABLE (55)
            CommonData.EXTERNAL_IMPL_CODE,  // IMAGE_LOAD (56)
            CameraConnector.param_imageFormat,  // IMAGE_FORMAT (57)
            CameraConnector.param_jpegQuality,  // IMAGE_QUALITY (58)
            CameraConnector.param_imageSize,    // IMAGE_SIZE (59)
            CameraConnector.param_resultType,   // DATA_RESULT_TYPE (60)
            CommonData.EXTERNAL_IMPL_CODE,  // CONFIG_DEFAULT (61)
            CommonData.EXTERNAL_IMPL_CODE,  // DEVICE_DEFAULT (62)
            53,                             // DEVICE_ID (63)
            0,                              // DEVICE_NAME (64)
            0,                              // DEVICE_SERIAL_NUMBER (65)
            CommonData.EXTERNAL_IMPL_CODE,  // DEVICE_TYPE (66)
            CameraConnector.param_focusTime / 1000,
                                            // FOCUS_FOCUSTIME (67)
            CameraConnector.param_timeout / 1000,
                                            // DECODER_MAX_SCAN_TIMEOUT (68)
            1,                              // COM_DMCC_RESPONSE (69)
            1,                              // COM_DMCC_HEADER (70)
            CommonData.EXTERNAL_IMPL_CODE,  // BEEP (71)
            1,                              // BEEP_GOOD (72)
            64,                             // SYMBOL_MICROPDF417 (73)
            1,                              // MULTICODE_NUMBER_OF_CODES (74)
            0,                              // MULTICODE_ALLOW_PARTIAL (75)
            0,                              // MULTICODE_ALLOW_REREAD (76)
            1,                              // MULTICODE_MAX_NUMBER_OF_CODES (77)
            65536,                          // SYMBOL_TELEPEN (78)
            PartialView.MAX_THREADS,        // DECODER_THREADS_USED (79)
            0,                              // DECODER_TARGET_DECODING (80)
            50,                             // DECODER_CENTERING_WINDOW (81)
            0,                              // DECODER_DISPLAY_TARGET (82)
            PartialView.RECT_FULL.left,     // DECODER_ROI_PERCENT (83)
            0,                              // CAMERA_ZOOM (84)
            0                               // CAMERA_ZOOM_PERCENT (85)
    };

    // Default symbology state bits.
    final static int DEFAULT_ACTIVE_CODES = 0;

    /**
     * The C25, postal and PDF sub-masks all start at 0, meaning no bit in those groups is set.
     */
    final static int C25_DEFAULT_ACTIVE_SUBCODES = 0;

    final static int POSTAL_DEFAULT_ACTIVE_SUBCODES = 0;
    final static int PDF_DEFAULT_ACTIVE_SUBCODES = 0;

    // DataBar subcodes to enable.
    final static int RSS_SUBCODES_TO_ENABLE = (1 << 3);

    // EAN/UPC subcodes to enable.
    final static int EANUPC_SUBCODES_TO_ENABLE = (1 << 0) | (1 << 1) |
                                                 (1 << 2) | (1 << 3);

    // For C11 and MSI check digit option
    final static int [] C11_CHKCHAR_OPTION = {1, 2};
    /**
     * These are lookup tables indexed from 0. C11_CHKCHAR_OPTION maps indexes 0 and 1 to 1 and 2.
     * In this table, index 3 gives 16 and index 4 gives 8, because the values are not in ascending
     * order.
     */
    final static int [] MSI_CHKCHAR_OPTION = {1, 2, 4, 16, 8, 32};

    /**
     * Maps an index to a value in reverse: index 0 gives 4 and index 3 gives 1.
     */
    final static int [] DECODER_1D_SYMBOLORIENTATION = {4, 3, 2, 1};

    /**
     * Read from the barcode library once, when this class is initialized.
     */
    protected static final String libVersion = BarcodeScanner.MWBgetLibVersionText();

    /**
     * Built from the last six characters of the library's device ID, so an ID ending in 1A2B3C
     * gives MX-1A2B3C. An ID shorter than six characters makes substring throw, which fails
     * initialization of the whole class.
     */
    public static final String  DEFAULT_DEVICE_NAME = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
    /**
     * Current, reassignable device name. It starts equal to DEFAULT_DEVICE_NAME, which itself
     * never changes.
     */
    public static String deviceName = new String (DEFAULT_DEVICE_NAME);

    /**
     * Each result type is a distinct power of two, so they combine with OR into one mask: RESULT |
     * IMAGE = 1 + 8 = 9. The DATA_RESULT_TYPE slot in commandData starts from
     * CameraConnector.param_resultType, not from these.
     */
    public final static int DMCC_RESULT_TYPE_RESULT          = 1;
    public final static int DMCC_RESULT_TYPE_XMLRESULT       = 2;
    public final static int DMCC_RESULT_TYPE_XMLSTATS        = 4;
    public final static int DMCC_RESULT_TYPE_IMAGE           = 8;
    public final static int DMCC_RESULT_TYPE_GRAPHICS        = 16;
    public final static int DMCC_RESULT_TYPE_TRAIN_RES       = 32;
    public final static int DMCC_RESULT_TYPE_CQ_GRAPH        = 64;
    public final static int DMCC_RESULT_TYPE_XMLCONTENT      = 128;
    public final static int DMCC_RESULT_TYPE_INPUT_EVENT     = 256;
    public final static int DMCC_RESULT_TYPE_MST_TEST        = 512;
    public final static int DMCC_RESULT_TYPE_PCMREPORT       = 1024;

    /**
     * Default image format, JPEG quality and image size. The matching commandData slots take their
     * values from CameraConnector instead.
     */
    public final static int DEFAULT_IMAGE_FORMAT             = 1;
    public final static int DEFAULT_JPEG_QUALITY             = 50;
    public final static int DEFAULT_IMAGE_SIZE               = 1;

    /**
     * Default zoom level with its lower and upper bounds, 0 and 2.
     */
    public final static int DEFAULT_CAMERA_ZOOM              = 0;
    public final static int CAMERA_ZOOM_MIN                  = 0;
    public final static int CAMERA_ZOOM_MAX                  = 2;
    
    /**
     * Bounds for the zoom percentage, a separate scale from the 0 to 2 zoom level above.
     */
    public final static int CAMERA_ZOOM_PERCENT_MIN          = 100;
    public final static int CAMERA_ZOOM_PERCENT_MAX          = 1000;

    /**
     * Fixed starting values for the C11 and MSI check-character flags. The reassignable
     * C11_CHKCHAR_STATE and MSI_CHKCHAR_STATE below hold the current values.
     */
    public final static boolean  DEFAULT_C11_CHKCHAR_STATE    = false;
    public final static boolean  DEFAULT_MSI_CHKCHAR_STATE    = false;

    // These start the same as the defaults
    public static boolean  C11_CHKCHAR_STATE       = false;
    public static boolean  MSI_CHKCHAR_STATE       = false;

    /**
     * Text forms of an on/off setting.
     */
    public final static String stringTrue    = "ON";
    public final static String stringFalse   = "OFF";

    /**
     * DMCC status codes, kept as strings; NO_ERROR is "0".
     */
    public final static String NO_ERROR = "0";
    public final static String INVALID_COMMAND = "101";
    public final static String INVALID_PARAM_OR_MISSING_FEATURE = "102";
    public final static String PARAMETER_REJECTED = "104";

    public final static String SET_DEVICE_NAME = "61";
    public final static String SET_DATA_RESULT_TYPE = "57";

    /**
     * The digits after x equal the ordinals of C11_CHKCHAR_OPTION (34) and MSI_CHKCHAR_OPTION
     * (40).
     */
    public final static String C11_CHKCHAR = "x34";
    public final static String MSI_CHKCHAR = "x40";
    public final static String POSTAL_AUX = "11";
    public final static String LIGHT_AIMER_FLASH_ON = "x50.1";
    public final static String LIGHT_AIMER_FLASH_OFF = "x50.2";

    /**
     * EXTERNAL_IMPLEMENTATION is status 501 as a string. EXTERNAL_IMPL_CODE below is the same
     * number negated, -501, as an int.
     */
    public final static String NOT_IMPLEMENTED = "404";
    public final static String EXTERNAL_IMPLEMENTATION = "501";

    // Marks entries in commandData that are implemented externally.
    public final static int EXTERNAL_IMPL_CODE = -501;

    /**
     * Android tone types.
     */
    enum AndroidTones { TONE_DTMF_0, TONE_DTMF_1, TONE_DTMF_2, TONE_DTMF_3, TONE_DTMF_4, TONE_DTMF_5,
                        TONE_DTMF_6, TONE_DTMF_7, TONE_DTMF_8, TONE_DTMF_9, TONE_DTMF_A, TONE_DTMF_B,
                        TONE_DTMF_C, TONE_DTMF_D, TONE_SUP_DIAL, TONE_SUP_BUSY, TONE_SUP_CONGESTION,
                        TONE_SUP_RADIO_ACK, TONE_SUP_RADIO_NOTAVAIL, TONE_SUP_ERROR, TONE_SUP_CALL_WAITING,
                        TONE_SUP_RINGTONE, TONE_PROP_BEEP, TONE_PROP_ACK, TONE_PROP_NACK, TONE_PROP_PROMPT,
                        TONE_PROP_BEEP2, TONE_SUP_INTERCEPT, TONE_SUP_INTERCEPT_ABBREV, TONE_SUP_CONGESTION_ABBREV,
                        TONE_SUP_CONFIRM, TONE_SUP_PIP, TONE_CDMA_DIAL_TONE_LITE, TONE_CDMA_NETWORK_USA_RINGBACK,
                        TONE_CDMA_INTERCEPT, TONE_CDMA_ABBR_INTERCEPT, TONE_CDMA_REORDER, TONE_CDMA_ABBR_REORDER,
                        TONE_CDMA_NETWORK_BUSY, TONE_CDMA_CONFIRM, TONE_CDMA_ANSWER, TONE_CDMA_NETWORK_CALLWAITING,
                        TONE_CDMA_PIP, TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL, TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP, TONE_CDMA_CALL_SIGNAL_ISDN_SP_PRI,
                        TONE_CDMA_CALL_SIGNAL_ISDN_PAT3, TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING, TONE_CDMA_CALL_SIGNAL_ISDN_PAT5, TONE_CDMA_CALL_SIGNAL_ISDN_PAT6,
                        TONE_CDMA_CALL_SIGNAL_ISDN_PAT7, TONE_CDMA_HIGH_L, TONE_CDMA_MED_L, TONE_CDMA_LOW_L,
                        TONE_CDMA_HIGH_SS, TONE_CDMA_MED_SS, TONE_CDMA_LOW_SS, TONE_CDMA_HIGH_SSL,
                        TONE_CDMA_MED_SSL, TONE_CDMA_LOW_SSL, TONE_CDMA_HIGH_SS_2, TONE_CDMA_MED_SS_2,
                        TONE_CDMA_LOW_SS_2, TONE_CDMA_HIGH_SLS, TONE_CDMA_MED_SLS, TONE_CDMA_LOW_SLS,
                        TONE_CDMA_HIGH_S_X4, TONE_CDMA_MED_S_X4, TONE_CDMA_LOW_S_X4, TONE_CDMA_HIGH_PBX_L,
                        TONE_CDMA_MED_PBX_L, TONE_CDMA_LOW_PBX_L, TONE_CDMA_HIGH_PBX_SS, TONE_CDMA_MED_PBX_SS,
                        TONE_CDMA_LOW_PBX_SS, TONE_CDMA_HIGH_PBX_SSL, TONE_CDMA_MED_PBX_SSL, TONE_CDMA_LOW_PBX_SSL,
                        TONE_CDMA_HIGH_PBX_SLS, TONE_CDMA_MED_PBX_SLS, TONE_CDMA_LOW_PBX_SLS, TONE_CDMA_HIGH_PBX_S_X4,
                        TONE_CDMA_MED_PBX_S_X4, TONE_CDMA_LOW_PBX_S_X4, TONE_CDMA_ALERT_NETWORK_LITE, TONE_CDMA_ALERT_AUTOREDIAL_LITE,
                        TONE_CDMA_ONE_MIN_BEEP, TONE_CDMA_KEYPAD_VOLUME_KEY_LITE, TONE_CDMA_PRESSHOLDKEY_LITE, TONE_CDMA_ALERT_INCALL_LITE,
                        TONE_CDMA_EMERGENCY_RINGBACK, TONE_CDMA_ALERT_CALL_GUARD, TONE_CDMA_SOFT_ERROR_LITE, TONE_CDMA_CALLDROP_LITE,
                        TONE_CDMA_NETWORK_BUSY_ONE_SHOT, TONE_CDMA_ABBR_ALERT, TONE_CDMA_SIGNAL_OFF }
}
