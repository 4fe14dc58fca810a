/*
 * Holds the shared lookup tables and constants of the DMCC command layer. Three structures run in
 * parallel by index: the DMCC_COMMANDS enum, commandStrings with each command's dotted name, and
 * commandData with one integer per command. The ordinal of a constant therefore selects its name
 * and its value; for example, ordinal 11 gives "SYMBOL.QR" and 1. All static fields are filled
 * once during class initialization, which calls into BarcodeScanner for the library version and
 * device ID and reads CameraConnector parameters at that moment. The remaining public constants
 * give result-type bit flags, default image settings, and status and command codes kept as
 * strings.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

class CommonData {
    /**
     * Non-public constants.
     */
    static final DMCC_COMMANDS[] DMCC_COMMANDS_Array = DMCC_COMMANDS.values();
    /**
     * Each value is the table index where a block of commands starts: 14 DATABAR.EXPANDED, 34
     * C11.CHKCHAR-OPTION, 41 C11.CODESIZE, 48 DEVICE.FIRMWARE-VER and 51 TRIGGER.TYPE.
     */
    static final int[] commandGroups = {14, 34, 41, 48, 51};
    /**
     * The position of each name must equal the ordinal of the DMCC_COMMANDS constant with the same
     * name and the index of its value in commandData. Adding or moving one entry means changing
     * all three at the same position.
     */
    static final String[] commandStrings = {
            "SYMBOL.AZTECCODE", // 0
            "SYMBOL.CODABAR",
            "SYMBOL.C11",
            "SYMBOL.C128",
            "SYMBOL.C39",
            "SYMBOL.C93",
            "SYMBOL.DATAMATRIX",
            "SYMBOL.DOTCODE",
            "SYMBOL.MAXICODE",
            "SYMBOL.MSI",
            "SYMBOL.PDF417", // 10
            "SYMBOL.QR",
            "SYMBOL.DATABAR",
            "SYMBOL.UPC-EAN",
            "DATABAR.EXPANDED",
            "DATABAR.LIMITED",
            "DATABAR.RSS14",
            "DATABAR.RSS14STACK",
            "SYMBOL.C25",
            "SYMBOL.COOP",
            "SYMBOL.IATA", // 20
            "SYMBOL.I2O5",
            "SYMBOL.INVERTED",
            "SYMBOL.ITF14",
            "SYMBOL.MATRIX",
            "UPC-EAN.EAN13",
            "UPC-EAN.EAN8",
            "UPC-EAN.UPC-A",
            "UPC-EAN.UPC-E",
            "UPC-EAN.UPCE1",
            "SYMBOL.POSTNET", // 30
            "SYMBOL.PLANET",
            "SYMBOL.4STATE-IMB",
            "SYMBOL.4STATE-RMC",
            "C11.CHKCHAR-OPTION", // 34
            "I2O5.CHKCHAR",
            "C39.CHKCHAR",
            "C39.ASCII",
            "C93.ASCII",
            "UPC-EAN.SUPPLEMENT",
            "MSI.CHKCHAR-OPTION", // 40
            "C11.CODESIZE", // 41
            "C25.CODESIZE",
            "I2O5.CODESIZE",
            "C39.CODESIZE",
            "C93.CODESIZE",
            "CODABAR.CODESIZE",
            "MSI.CODESIZE", // 47
            "DEVICE.FIRMWARE-VER",
            "DECODER.EFFORT",
            "DECODER.1D-SYMBOLORIENTATION",
            "TRIGGER.TYPE", // 51
            "TRIGGER",
            "LIGHT.AIMER",
            "LIGHT.AIMER-TIMEOUT",
            "LIGHT.INTERNAL-ENABLE", // 55
            "IMAGE.LOAD",
            "IMAGE.FORMAT",
            "IMAGE.QUALITY",
            "IMAGE.SIZE", // 59
            "DATA.RESULT-TYPE",
            "CONFIG.DEFAULT",
            "DEVICE.DEFAULT",
            "DEVICE.ID",
            "DEVICE.NAME", // 64
            "DEVICE.SERIAL-NUMBER",
            "DEVICE.TYPE",
            "FOCUS.FOCUSTIME",
            "DECODER.MAX-SCAN-TIMEOUT",
            "COM.DMCC-RESPONSE", // 69
            "COM.DMCC-HEADER",
            "BEEP",
            "BEEP.GOOD",
            "SYMBOL.MICROPDF417" // 73
    };
    /**
     * commandData writes this value as the literal -501 for TRIGGER, IMAGE.LOAD, CONFIG.DEFAULT,
     * DEVICE.DEFAULT, DEVICE.TYPE and BEEP, so changing it here does not change those entries.
     * EXTERNAL_IMPLEMENTATION holds the same number, without the sign, as a string.
     */
    public static final int EXTERNAL_IMPL_CODE = -501;
    /**
     * Entries 0 to 13 are distinct single bits from 1 to 16384, with 256 unused, so symbologies
     * combine with OR without overlap. Each following sub-entry group reuses small bits of its
     * own; for example, UPC-EAN.EAN13 to UPCE1 are 1, 2, 4, 8 and 16. SYMBOL.MICROPDF417 at the
     * end shares 64 with SYMBOL.PDF417. The CameraConnector values are copied once when this class
     * initializes, so later changes to those parameters are not seen here. The divisions by 1000
     * truncate, so a param_timeout of 2500 gives 2. LIGHT.AIMER is 0 for param_cameraMode 0x00 or
     * 0x03 and 1 otherwise.
     */
    static final int[] commandData = {
            128, // "SYMBOL.AZTECCODE", // 0
            1024,
            4096,
            32,
            8,
            512,
            2,
            2048,
            16384,
            8192,
            64, // "SYMBOL.PDF417", // 10
            1,
            4,
            16,
            8,
            4,
            1,
            2,
            2,
            32,
            8, // "SYMBOL.IATA", // 20
            1,
            64,
            4,
            16,
            1,
            2,
            4,
            8,
            16,
            1, // "SYMBOL.POSTNET", // 30
            2,
            4,
            8,
            1, // "C11.CHKCHAR-OPTION", // 34
            1,
            2,
            8,
            8,
            0,
            0, // "MSI.CHKCHAR-OPTION", // 40
            4096, // "C11.CODESIZE", // 41
            256,
            256,
            8,
            512,
            1024,
            8192, // "MSI.CODESIZE", // 47
            0, // "DEVICE.FIRMWARE-VER",
            CameraConnector.param_effortLevel, // "DECODER.EFFORT",
            1, // "DECODER.1D-SYMBOLORIENTATION",
            CameraConnector.param_triggerType, // "TRIGGER.TYPE", // 51
            -501, // "TRIGGER",
            CameraConnector.param_cameraMode== 0x00 || CameraConnector.param_cameraMode== 0x03 ? 0 : 1, // "LIGHT.AIMER",
            CameraConnector.param_timeout / 1000,           // "LIGHT.AIMER-TIMEOUT",
            0, // "LIGHT.INTERNAL-ENABLE", // 55
            -501, // "IMAGE.LOAD",
            CameraConnector.param_imageFormat, //"IMAGE.FORMAT",
            CameraConnector.param_jpegQuality,    //"IMAGE.QUALITY",
            CameraConnector.param_imageSize,           //"IMAGE.SIZE",        // 59
            CameraConnector.param_resultType,    //"DATA.RESULT-TYPE",
            -501, // "CONFIG.DEFAULT",
            -501,  // "DEVICE.DEFAULT",
            53, // "DEVICE.ID",
            0, // "DEVICE.NAME", // 64
            0, //"DEVICE.SERIAL-NUMBER",
            -501,                                                 // "DEVICE.TYPE",
            CameraConnector.param_focusTime / 1000,               // "FOCUS.FOCUSTIME",
            CameraConnector.param_timeout / 1000,                 // "DECODER.MAX-SCAN-TIMEOUT",
            1,                                                    // "COM.DMCC-RESPONSE", // 69
            1,                                                    // "COM.DMCC-HEADER",
            -501,                                                 // "BEEP",
            1,                                                    // "BEEP.GOOD",
            64                                                    // "SYMBOL.MICROPDF417" // 73
    };
    static final int[] C11_CHKCHAR_OPTION = {1, 2};
    static final int[] MSI_CHKCHAR_OPTION = {1, 2, 4, 8, 16, 32};
    static final int[] DECODER_1D_SYMBOLORIENTATION = {4, 3, 2, 1};
    /**
     * These four defaults are all 0, so none of the commandData bits is set in them.
     */
    static final int DEFAULT_ACTIVE_CODES = 0;
    static final int C25_DEFAULT_ACTIVE_SUBCODES = 0;
    static final int POSTAL_DEFAULT_ACTIVE_SUBCODES = 0;
    static final int PDF_DEFAULT_ACTIVE_SUBCODES = 0;
    /**
     * 8 equals the commandData value of DATABAR.EXPANDED only; LIMITED is 4, RSS14 is 1 and
     * RSS14STACK is 2.
     */
    static final int RSS_SUBCODES_TO_ENABLE = 8;
    /**
     * 15 is 1 | 2 | 4 | 8, the commandData values of UPC-EAN.EAN13, EAN8, UPC-A and UPC-E.
     * UPC-EAN.UPCE1, which is 16, is not included.
     */
    static final int EANUPC_SUBCODES_TO_ENABLE = 15;
    /**
     * The native library call runs once at class initialization. An exception here, or in the
     * device-ID call below, fails the whole class initialization, and every later use of
     * CommonData then throws.
     */
    private static final int ver = BarcodeScanner.MWBgetLibVersion();
    /**
     * The packed version is split by bits: bits 16 and up give the major number, bits 8 to 15 the
     * minor and bits 0 to 7 the patch, so 0x010203 becomes "1.2.3".
     */
    private static final int majorVersion = ver >> 16;
    private static final int minorVersion = (ver >> 8) & 0xff;
    private static final int patchVersion = ver & 0xff;
    protected static final String libVersion = majorVersion + "." + minorVersion + "." + patchVersion;
    /**
     * Takes the last six characters of the device ID, so an ID ending in "A1B2C3" gives
     * "MX-A1B2C3". An ID shorter than six characters makes substring throw during class
     * initialization.
     */
    public static final String DEFAULT_DEVICE_NAME = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
    /**
     * Public and not final, so other code can rename the device at run time, while
     * DEFAULT_DEVICE_NAME keeps the value computed at class initialization.
     */
    public static String deviceName = new String(DEFAULT_DEVICE_NAME);    // initialized with the default device name
    /**
     * Public constants.
     */
    public static final int DMCC_RESULT_TYPE_RESULT = 0x0001;
    public static final int DMCC_RESULT_TYPE_XMLRESULT = 0x0002;
    public static final int DMCC_RESULT_TYPE_XMLSTATS = 0x0004;
    public static final int DMCC_RESULT_TYPE_IMAGE = 0x0008;
    public static final int DMCC_RESULT_TYPE_GRAPHICS = 0x0010;
    public static final int DMCC_RESULT_TYPE_TRAIN_RES = 0x0020;
    public static final int DMCC_RESULT_TYPE_CQ_GRAPH = 0x0040;
    public static final int DMCC_RESULT_TYPE_XMLCONTENT = 0x0080;
    public static final int DMCC_RESULT_TYPE_INPUT_EVENT = 0x0100;
    public static final int DMCC_RESULT_TYPE_MST_TEST = 0x0200;
    public static final int DMCC_RESULT_TYPE_PCMREPORT = 0x0400;
    public static final int DEFAULT_IMAGE_FORMAT = 0x0001;
    public static final int DEFAULT_JPEG_QUALITY = 50;
    public static final int DEFAULT_IMAGE_SIZE = 0x0001;
    public static final String stringTrue = "ON";
    public static final String stringFalse = "OFF";
    /**
     * These codes are String constants, not int, so they must be compared with equals against
     * text, not with == against numbers.
     */
    public static final String NO_ERROR = "0";
    public static final String INVALID_COMMAND = "101";
    public static final String INVALID_PARAM_OR_MISSING_FEATURE = "102";
    public static final String SET_DEVICE_NAME = "61";
    public static final String SET_DATA_RESULT_TYPE = "57";
    public static final String C11_CHKCHAR = "x31";
    public static final String MSI_CHKCHAR = "x37";
    public static final String POSTAL_AUX = "11";
    public static final String LIGHT_AIMER_FLASH_ON = "x50.1";
    public static final String LIGHT_AIMER_FLASH_OFF = "x50.2";
    public static final String NOT_IMPLEMENTED = "404";
    public static final String EXTERNAL_IMPLEMENTATION = "501";

    /**
     * Tones constants.
     */
    enum ANDROID_TONES {
        TONE_DTMF_0,
        TONE_DTMF_1,
        TONE_DTMF_2,
        TONE_DTMF_3,
        TONE_DTMF_4,
        TONE_DTMF_5,
        TONE_DTMF_6,
        TONE_DTMF_7,
        TONE_DTMF_8,
        TONE_DTMF_9,
        TONE_DTMF_A,
        TONE_DTMF_B,
        TONE_DTMF_C,
        TONE_DTMF_D,
        TONE_SUP_DIAL,
        TONE_SUP_BUSY,
        TONE_SUP_CONGESTION,
        TONE_SUP_RADIO_ACK,
        TONE_SUP_RADIO_NOTAVAIL,
        TONE_SUP_ERROR,
        TONE_SUP_CALL_WAITING,
        TONE_SUP_RINGTONE,
        TONE_PROP_BEEP,
        TONE_PROP_ACK,
        TONE_PROP_NACK,
        TONE_PROP_PROMPT,
        TONE_PROP_BEEP2,
        TONE_SUP_INTERCEPT,
        TONE_SUP_INTERCEPT_ABBREV,
        TONE_SUP_CONGESTION_ABBREV,
        TONE_SUP_CONFIRM,
        TONE_SUP_PIP,
        TONE_CDMA_DIAL_TONE_LITE,
        TONE_CDMA_NETWORK_USA_RINGBACK,
        TONE_CDMA_INTERCEPT,
        TONE_CDMA_ABBR_INTERCEPT,
        TONE_CDMA_REORDER,
        TONE_CDMA_ABBR_REORDER,
        TONE_CDMA_NETWORK_BUSY,
        TONE_CDMA_CONFIRM,
        TONE_CDMA_ANSWER,
        TONE_CDMA_NETWORK_CALLWAITING,
        TONE_CDMA_PIP,
        TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL,
        TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP,
        TONE_CDMA_CALL_SIGNAL_ISDN_SP_PRI,
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT3,
        TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING,
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT5,
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT6,
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT7,
        TONE_CDMA_HIGH_L,
        TONE_CDMA_MED_L,
        TONE_CDMA_LOW_L,
        TONE_CDMA_HIGH_SS,
        TONE_CDMA_MED_SS,
        TONE_CDMA_LOW_SS,
        TONE_CDMA_HIGH_SSL,
        TONE_CDMA_MED_SSL,
        TONE_CDMA_LOW_SSL,
        TONE_CDMA_HIGH_SS_2,
        TONE_CDMA_MED_SS_2,
        TONE_CDMA_LOW_SS_2,
        TONE_CDMA_HIGH_SLS,
        TONE_CDMA_MED_SLS,
        TONE_CDMA_LOW_SLS,
        TONE_CDMA_HIGH_S_X4,
        TONE_CDMA_MED_S_X4,
        TONE_CDMA_LOW_S_X4,
        TONE_CDMA_HIGH_PBX_L,
        TONE_CDMA_MED_PBX_L,
        TONE_CDMA_LOW_PBX_L,
        TONE_CDMA_HIGH_PBX_SS,
        TONE_CDMA_MED_PBX_SS,
        TONE_CDMA_LOW_PBX_SS,
        TONE_CDMA_HIGH_PBX_SSL,
        TONE_CDMA_MED_PBX_SSL,
        TONE_CDMA_LOW_PBX_SSL,
        TONE_CDMA_HIGH_PBX_SLS,
        TONE_CDMA_MED_PBX_SLS,
        TONE_CDMA_LOW_PBX_SLS,
        TONE_CDMA_HIGH_PBX_S_X4,
        TONE_CDMA_MED_PBX_S_X4,
        TONE_CDMA_LOW_PBX_S_X4,
        TONE_CDMA_ALERT_NETWORK_LITE,
        TONE_CDMA_ALERT_AUTOREDIAL_LITE,
        TONE_CDMA_ONE_MIN_BEEP,
        TONE_CDMA_KEYPAD_VOLUME_KEY_LITE,
        TONE_CDMA_PRESSHOLDKEY_LITE,
        TONE_CDMA_ALERT_INCALL_LITE,
        TONE_CDMA_EMERGENCY_RINGBACK,
        TONE_CDMA_ALERT_CALL_GUARD,
        TONE_CDMA_SOFT_ERROR_LITE,
        TONE_CDMA_CALLDROP_LITE,
        TONE_CDMA_NETWORK_BUSY_ONE_SHOT,
        TONE_CDMA_ABBR_ALERT,
        TONE_CDMA_SIGNAL_OFF
    }

    /**
     * Enumerations.
     */
    enum DMCC_COMMANDS {
        SYMBOL_AZTECCODE, // "SYMBOL.AZTECCODE", // 0
        SYMBOL_CODABAR, // "SYMBOL.CODABAR",
        SYMBOL_C11, // "SYMBOL.C11",
        SYMBOL_C128, // "SYMBOL.C128",
        SYMBOL_C39, // "SYMBOL.C39",
        SYMBOL_C93, // "SYMBOL.C93",
        SYMBOL_DATAMATRIX, // "SYMBOL.DATAMATRIX",
        SYMBOL_DOTCODE, // "SYMBOL.DOTCODE",
        SYMBOL_MAXICODE, // "SYMBOL.MAXICODE",
        SYMBOL_MSI, // "SYMBOL.MSI",
        SYMBOL_PDF417, // "SYMBOL.PDF417",  // 10
        SYMBOL_QR, // "SYMBOL.QR",
        SYMBOL_DATABAR, // "SYMBOL.DATABAR",
        SYMBOL_UPC_EAN, // "SYMBOL.UPC-EAN",
        DATABAR_EXPANDED, // "DATABAR.EXPANDED",
        DATABAR_LIMITED, // "DATABAR.LIMITED",
        DATABAR_RSS14, // "DATABAR.RSS14",
        DATABAR_RSS14STACK, // "DATABAR.RSS14STACK",
        SYMBOL_C25, // "SYMBOL.C25",
        SYMBOL_COOP, // "SYMBOL.COOP",
        SYMBOL_IATA, //"SYMBOL.IATA", // 20
        SYMBOL_I2O5, //"SYMBOL.I2O5",
        SYMBOL_INVERTED, //"SYMBOL.INVERTED",
        SYMBOL_ITF14, //"SYMBOL.ITF14",
        SYMBOL_MATRIX, //"SYMBOL.MATRIX",
        UPC_EAN_EAN13, //"UPC-EAN.EAN13",
        UPC_EAN_EAN8, //"UPC-EAN.EAN8",
        UPC_EAN_UPC_A, //"UPC-EAN.UPC-A",
        UPC_EAN_UPC_E, //"UPC-EAN.UPC-E",
        UPC_EAN_UPCE1, //"UPC-EAN.UPCE1",
        SYMBOL_POSTNET, //"SYMBOL.POSTNET", // 30
        SYMBOL_PLANET, //"SYMBOL.PLANET",
        SYMBOL_4STATE_IMB, //"SYMBOL.4STATE-IMB",
        SYMBOL_4STATE_RMC, //"SYMBOL.4STATE-RMC",
        C11_CHKCHAR_OPTION, // "C11.CHKCHAR-OPTION"
        I2O5_CHKCHAR,
        C39_CHKCHAR,
        C39_ASCII,
        C93_ASCII,
        UPC_EAN_SUPPLEMENT,
        MSI_CHKCHAR_OPTION, //"MSI.CHKCHAR-OPTION", // 40
        C11_CODESIZE, // "C11.CODESIZE",
        C25_CODESIZE, //"C25.CODESIZE",
        I2O5_CODESIZE, //"I2O5.CODESIZE",
        C39_CODESIZE, //"C39.CODESIZE",
        C93_CODESIZE, //"C93.CODESIZE",
        CODABAR_CODESIZE, //"CODABAR.CODESIZE",
        MSI_CODESIZE, //"MSI.CODESIZE", // 47
        // Uncategorized
        DEVICE_FIRMWARE_VER, // "DEVICE.FIRMWARE-VER",
        DECODER_EFFORT, // "DECODER.EFFORT",
        DECODER_1D_SYMBOLORIENTATION, // "DECODER.1D-SYMBOLORIENTATION",
        TRIGGER_TYPE,  // 51  "TRIGGER.TYPE",
        TRIGGER, // "TRIGGER",
        LIGHT_AIMER, // "LIGHT.AIMER",
        LIGHT_AIMER_TIMEOUT, // "LIGHT.AIMER-TIMEOUT",
        LIGHT_INTERNAL_ENABLE,  // 55  "LIGHT.INTERNAL-ENABLE",
        IMAGE_LOAD, // "IMAGE.LOAD",
        IMAGE_FORMAT, // "IMAGE.FORMAT",
        IMAGE_QUALITY,   // "IMAGE.QUALITY",
        IMAGE_SIZE,  // 59  "IMAGE.SIZE",
        DATA_RESULT_TYPE, // "DATA.RESULT-TYPE",
        CONFIG_DEFAULT, // "CONFIG.DEFAULT",
        DEVICE_DEFAULT, // "DEVICE.DEFAULT",
        DEVICE_ID, // "DEVICE.ID",
        DEVICE_NAME,   // 64  "DEVICE.NAME",
        DEVICE_SERIAL_NUMBER, // "DEVICE.SERIAL-NUMBER",
        DEVICE_TYPE, // "DEVICE.TYPE",
        FOCUS_FOCUSTIME, // "FOCUS.FOCUSTIME",
        DECODER_MAX_SCAN_TIMEOUT,
        COM_DMCC_RESPONSE,  // 69 "COM.DMCC-RESPONSE",
        COM_DMCC_HEADER,        // "COM.DMCC-HEADER",
        BEEP, //"BEEP", // 71
        BEEP_GOOD, // "BEEP.GOOD"
        SYMBOL_MICROPDF417,  // "SYMBOL.MICROPDF417" // 73
    }

    /**
     * Enumerations.
     */
    enum Operation {
        GET, SET, OTHER,
    }

}
