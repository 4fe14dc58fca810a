/*
 * Turns text commands (an operation word, a command name and up to three argument strings) into
 * calls on per-command CameraCommands objects and on the BarcodeScanner decoder, and answers with
 * a result string. The constructor fills a map from each name in commandStrings to a
 * CameraCommands object. run clears the parsed state, lets parseCommand check the operation and
 * name and convert the arguments into int fields, then dispatches on the code string parseCommand
 * returns. A few names are answered here instead of by CameraCommands: BATTERY.CHARGE, DEVICE.NAME
 * and DATA.RESULT-TYPE on SET, and the two check-character commands, which toggle decoder flags
 * directly. resetSDK restores the decoder's codes and subcodes and replays default values through
 * the same CameraCommands objects.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the parse result of the current call in instance fields that parseCommand writes and run
 * reads, so one instance can serve only one call at a time; the command tables, deviceName and the
 * option arrays are inherited members.
 */
class CommandBridge extends CommonData {
    /**
     * Keyed by the command name text; filled once by the constructor and only read afterwards in
     * the code shown.
     */
    Map<String, CameraCommands> commandStringToObjectLink = new HashMap<>();

    /**
     * Converted arguments: ON gives 1, OFF gives 0 and other text is parsed as an int, while -1
     * marks an empty argument, so a literal -1 argument looks the same as a missing one.
     */
    int arg1_cast, arg2_cast, arg3_cast;
    int arg_count;
    /**
     * GET, SET or OTHER (an empty operation word) for the current call; it stays null after
     * clear_args when parseCommand rejects the operation word.
     */
    Operation operation;

    /**
     * Also the upper bound of both replay loops in resetSDK.
     */
    public final int implementedCommands; // number of commands registered in the constructor

    /**
     * Registers one CameraCommands object per row, built from the same index into commandStrings,
     * DMCC_COMMANDS_Array and commandData; rows with 8, 10 and 11 arguments call different
     * CameraCommands constructors, so what each position means depends on the row group and on
     * that class.
     */
    public CommandBridge() {
        // Java evaluates commandStrings[++i] before the constructor arguments, so in each row the
        // key, DMCC_COMMANDS_Array[i] and commandData[i] all use the same, already incremented
        // index, and only the first row uses index 0 without incrementing. Rows 14 to 33 pass, in
        // blocks, 4, 256, 16 and 32768, the same group values resetSDK gives MWBsetActiveSubcodes.
        int i = 0;
/* 0*/ commandStringToObjectLink.put(commandStrings[i], new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 1*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 2*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 3*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 4*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 5*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 6*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 7*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 8*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/* 9*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/*10*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      1,  true,  true,   false,                false,   0   ));
/*11*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      0,  true,  true,   false,                false,   0   ));
/*12*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      8,  true,  true,   false,                false,   0   ));
/*13*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],     15,  true,  true,   false,                false,   0   ));

/*14*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     4,     commandData[i],      true,  true,   false,                false,   0   ));
/*15*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     4,     commandData[i],      true,  true,   false,                false,   0   ));
/*16*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     4,     commandData[i],      true,  true,   false,                false,   0   ));
/*17*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     4,     commandData[i],      true,  true,   false,                false,   0   ));
/*18*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*19*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*20*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*21*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*22*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*23*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*24*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     256,   commandData[i],      true,  true,   false,                false,   0   ));
/*25*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],      16,   commandData[i],      true,  true,   false,                false,   0   ));
/*26*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],      16,   commandData[i],      true,  true,   false,                false,   0   ));
/*27*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],      16,   commandData[i],      true,  true,   false,                false,   0   ));
/*28*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],      16,   commandData[i],      true,  true,   false,                false,   0   ));
/*29*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],      16,   commandData[i],      true,  true,   false,                false,   0   ));
/*30*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i], 32768,   commandData[i],      true,  true,   false,                false,   0   ));
/*31*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i], 32768,   commandData[i],      true,  true,   false,                false,   0   ));
/*32*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i], 32768,   commandData[i],      true,  true,   false,                false,   0   ));
/*33*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i], 32768,   commandData[i],      true,  true,   false,                false,   0   ));
/*34*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],  4096,   commandData[i],      true,  true,   true,                  true,   1   ));
/*35*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],   256,   commandData[i],      true,  true,   true,                  true,   0   ));
/*36*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     8,   commandData[i],      true,  true,   true,                  true,   0   ));
/*37*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     8,   commandData[i],      true,  true,   true,                  true,   0   ));
/*38*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],   512,   commandData[i],      true,  true,   true,                  true,   0   ));
/*39*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],    16,   commandData[i],      true,  true,   true,                  true,   0   ));
/*40*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],  8192,   commandData[i],      true,  true,   true,                  true,   0   ));
/*41*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*42*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*43*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*44*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*45*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*46*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));
/*47*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],      4,  true,  true,   true,                  true,   1,   4,   40   ));

/*48*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  false,   false,                 false,   0   ));
/*49*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*50*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*51*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*52*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*53*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                 false,     commandData[i]  ));
/*54*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   false,                false,   0   ));
/*55*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*56*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*57*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*58*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*59*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*60*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                 false,     commandData[i]  ));
/*61*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*62*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*63*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   false,                false,     commandData[i]  ));
/*64*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*65*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   false,                false,     commandData[i]  ));
/*66*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*67*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*68*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                  true,     commandData[i]  ));
/*69*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                 false,     commandData[i]  ));
/*70*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     commandData[i],     true,  true,   true,                 false,     commandData[i]  ));
/*71*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     0,     0,                  true,  true,   false,                false,     commandData[i]  ));
/*72*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],   commandData[i],     true,  true,   true,                  true,     commandData[i]  , commandData[i]   ));
/*73*/ commandStringToObjectLink.put(commandStrings[++i],new CameraCommands(  DMCC_COMMANDS_Array[i],     commandData[i],  2,                   true,  true,   false,                false,   0   ));
        // After the last row i is 73, so the pre-increment stores 74, the number of rows; because
        // each new row also uses ++i, this count keeps up with rows added at the end, and two rows
        // with the same key would leave the map with fewer entries than this count.
        implementedCommands = ++i;
    }

    /**************************************************************************
     *
     * uses the array fields to reset the reader to default settings
     *
     **************************************************************************/
    public void resetSDK(boolean all_defaults) {

        // start from the default set of active codes and subcodes
        BarcodeScanner.MWBsetActiveCodes(0);
        // The active code mask is written as a literal here, first 0 and then this value,
        // independent of the command tables and before any subcode call below.
        BarcodeScanner.MWBsetActiveCodes(0x00008140);

        // Each call gives a group value and its subcode mask: 0x8 for group 4, 0xF (the four
        // lowest bits) for group 16, and 0 for groups 256, 32768 and 64.
        BarcodeScanner.MWBsetActiveSubcodes(4, 0x00000008);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0x00000000);
        BarcodeScanner.MWBsetActiveSubcodes(16, 0x0000000F);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0x00000000);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0x00000000);

        // The whole replay sits in one try block, so the first exception from any command ends it,
        // the commands after it are not replayed, and the exception is dropped without being
        // reported.
        try {
            // commands from index 34 on are set back to their defaults
            if (all_defaults) {
                // Starting at 34 means commands 0 to 33 are never replayed in this method; only
                // the code and subcode calls above touch their settings here.
                for (int i = 34; i < this.implementedCommands; i++) {
                    CameraCommands current_command = commandStringToObjectLink.get(commandStrings[i]);
                    // With all_defaults true only the defaults flag decides; each replay runs a
                    // SET with the command's three stored default values through the same
                    // CameraCommands.run that the generic path of run uses.
                    if (current_command.defaults) {
                        current_command.run(Operation.SET, current_command.default1, current_command.default2, current_command.default3);
                    } // end "if" has default
                } // end for i
            }
            else {
                for (int i = 34; i < this.implementedCommands; i++) {
                    CameraCommands current_command = commandStringToObjectLink.get(commandStrings[i]);
                    // Without all_defaults a command also needs its resets flag, so this branch
                    // replays a subset of the commands the other branch replays.
                    if (current_command.defaults && current_command.resets) {
                        current_command.run(Operation.SET, current_command.default1, current_command.default2, current_command.default3);
                    } // end "if" has default
                } // end for i
            }
        } catch (Exception ignored) {
        }

        // Sits after the try block, so the name is restored in both modes even when a command
        // threw during the replay.
        deviceName = DEFAULT_DEVICE_NAME;
    }

    /**
     * Checks a DATA.RESULT-TYPE value as a set of at most four flag bits, returns "102" when it is
     * out of range, and otherwise stores the value and its four bits in CameraConnector and
     * returns "0".
     */
    private String parseDataResultType(int incomming_value) {
        // Negative input, including the -1 that an empty argument leaves, goes to the else branch
        // and answers "102".
        if (incomming_value >= 0) {
            String result_type_binary_reversed = Integer.toBinaryString(incomming_value);
            // Reversing the binary text puts bit 0 at index 0, so charAt(ii) is bit ii; for 6,
            // "110" becomes "011".
            result_type_binary_reversed = (new StringBuilder(result_type_binary_reversed)).reverse().toString();
            int incomming_value_int_parsed = 0;
            int length = result_type_binary_reversed.length();
            // Sized for 11 flags, but only the first four are ever written, because the loop below
            // rejects any fifth bit.
            int implemented_ResultTypes = 11;
            boolean[] param_resultTypeArray_temp = new boolean[implemented_ResultTypes];
            // Values needing more than 11 bits, from 2048 up, are rejected here; values from 16 to
            // 2047 pass this test and fail inside the loop instead.
            if (length > implemented_ResultTypes) {
                return "102"; //Parameter limit error
            }
            else {
                for (int ii = 0; ii < length; ii++) {
                    // Index 4 is reached only when the value has a fifth bit, so every value of 16
                    // or more fails here; for 16, "10000" reversed is "00001" and the test fires
                    // at ii = 4 before that bit is read.
                    if ((ii + 1) > 4) {
                        return "102"; //Parameter limit error
                    }
                    // Rebuilds the value from its bits; Math.pow gives a double and the compound
                    // assignment narrows the sum back to int, so for 5 the reversed text "101"
                    // adds 1 and 4 to give 5.
                    incomming_value_int_parsed += ((result_type_binary_reversed.charAt(ii) == '1') ? Math.pow(2, ii) : 0);
                    param_resultTypeArray_temp[ii] = (result_type_binary_reversed.charAt(ii) == '1');
                } // end for ii
            } // end else

            // For every value that reaches this point the rebuilt sum equals the input, so
            // accepted values always take the storing branch.
            if (incomming_value_int_parsed != incomming_value) {
                return "102"; //Parameter limit error
            }
            else {
                // Static state read elsewhere: the whole value plus one flag per bit, so 5 gives
                // flags true, false, true, false, and 0 gives four false flags, since
                // toBinaryString(0) is "0" and the temporary array starts all false.
                CameraConnector.param_resultType = incomming_value_int_parsed;

                // Copies exactly four flags, matching the four-bit limit above; the target array
                // must have at least four elements.
                int implemented_ResultTypes_equivalent_replacement = 4;
                for (int mm = 0; mm < implemented_ResultTypes_equivalent_replacement; mm++) {
                    CameraConnector.param_resultTypeArray[mm] = param_resultTypeArray_temp[mm];
                }
            }
        }
        else {
            return "102";
        }
    // run turns this "0" into an empty result string for the caller.
    return "0";
    }

    /**************************************************************************
     *
     * check if the string is in the array
     *
     **************************************************************************/
    private boolean containsString(String str, String[] strArray) {
        // Linear scan that stops at the first equal element; an empty array yields false, a null
        // str throws because equals is called on it, and null elements simply fail to match.
        boolean str_found = false;
        int strArray_length = strArray.length;

        for (int i = 0; i < strArray_length; i++) {
            if (str.equals(strArray[i])) {
                str_found = true;
                break;
            }
        }
        return str_found;
    }

    /**************************************************************************
     * first, the operation (GET, SET or none) is determined
     * next, check if the command string passed is in our command list
     * and convert the arguments
     *
     * returns "0" on success, a code for special handling or an error code
     **************************************************************************/
    private String parseCommand(String get_or_set, String cmd_string, String c_arg_1, String c_arg_2, String c_arg_3) {

        // Switching on a null String throws NullPointerException; matching is case sensitive, so
        // "get" falls to the default and returns "101" with operation still null.
        switch (get_or_set) {
            case "GET":
                this.operation = Operation.GET;
                break;
            case "SET":
                this.operation = Operation.SET;
                break;
            // An empty operation word is accepted as OTHER; the generic path passes that value to
            // CameraCommands.run, and the check-character branches in run answer it with "101".
            case "":
                this.operation = Operation.OTHER;
                break;
            default:  // must be a valid get or set
                return "101";  //error code
        }

        // dummy condition - command is a battery check
        if (cmd_string.equals("BATTERY.CHARGE")) {
            // Checked before the map lookup, so this name answers "501" whether or not it is
            // registered, for any accepted operation word.
            return "501";            //error code - not supported
        }

        //check if the command is valid
        else if (!this.commandStringToObjectLink.containsKey(cmd_string)) {
            // Unknown names get the same code as a bad operation word, so the caller cannot tell
            // the two apart from the result.
            return "101";       //error code - command invalid
        }
        else {
            // operation is SET and command is device name
            if (this.operation == Operation.SET && cmd_string.equals("DEVICE.NAME")) {
                // Returned before the arguments are parsed, so arg1_cast stays -1 and run uses the
                // raw arg1 text as the new name; GET on DEVICE.NAME continues on the generic path.
                return "61";
            }
            CameraCommands current_command = this.commandStringToObjectLink.get(cmd_string);

            // command marked as not supported
            if (current_command.default1 == EXTERNAL_IMPL_CODE) {
                // Tested before the SET permission check, so a command registered with this marker
                // answers "501" for GET and OTHER as well as SET.
                return "501";
            }

            // set command and command not permitted
            else if ((this.operation == Operation.SET) && !current_command.sets) {
                // GET and OTHER skip this test; only SET needs the sets flag.
                return "101"; //error code - command invalid
            }

            else {  //convert the arguments and check for special codes

                // An empty argument keeps the -1 from clear_args, and a null argument throws on
                // isEmpty. ON and OFF are case sensitive: "on" goes to parseInt and fails with
                // "102", while numeric text such as "12" is accepted with no range test here.
                if (!c_arg_1.isEmpty()) {
                    switch (c_arg_1) {
                        case "ON":
                            this.arg1_cast = 1;
                            break;
                        case "OFF":
                            this.arg1_cast = 0;
                            break;
                        default:
                            try {
                                // parseInt accepts a leading sign, so "+7" gives 7 and "-1" gives
                                // -1, which run cannot tell from an empty argument.
                                this.arg1_cast = Integer.parseInt(c_arg_1);
                            } catch (NumberFormatException ex) {
                                return "102";
                            }
                            break;
                    }
                }
                // Same conversion as the first argument; a bad second or third argument fails with
                // "102" whatever the command is.
                if (!c_arg_2.isEmpty()) {
                    switch (c_arg_2) {
                        case "ON":
                            this.arg2_cast = 1;
                            break;
                        case "OFF":
                            this.arg2_cast = 0;
                            break;
                        default:
                            try {
                                this.arg2_cast = Integer.parseInt(c_arg_2);
                            } catch (NumberFormatException ex) {
                                return "102";
                            }
                            break;
                    }
                }
                if (!c_arg_3.isEmpty()) {
                    switch (c_arg_3) {
                        case "ON":
                            this.arg3_cast = 1;
                            break;
                        case "OFF":
                            this.arg3_cast = 0;
                            break;
                        default:
                            try {
                                this.arg3_cast = Integer.parseInt(c_arg_3);
                            } catch (NumberFormatException ex) {
                                return "102";
                            }
                            break;
                    }
                }

                // Reached only after all three arguments converted cleanly, for any operation; run
                // answers these codes in its own branches instead of through CameraCommands.run.
                if (cmd_string.equals("C11.CHKCHAR")) {
                    return "x31";
                }
                if (cmd_string.equals("MSI.CHKCHAR")) {
                    return "x37";
                }

                // Only SET is redirected; GET on DATA.RESULT-TYPE returns "0" and is answered by
                // its CameraCommands object.
                if (this.operation == Operation.SET && cmd_string.equals("DATA.RESULT-TYPE")) {
                    return "57";
                }
            }
        }

        // Every return value in this method is a string literal, and run compares them with ==,
        // which matches because Java interns literals; a code built at run time would match no
        // branch in run.
        return "0";    //no errors
    }

    /**
     * Must run before parseCommand on every call, because parseCommand writes an argument field
     * only for a non-empty argument and leaves operation unset on a bad operation word; without it
     * values from the previous call would carry over.
     */
    private void clear_args() {
        this.operation = null;
        this.arg1_cast = -1;
        this.arg2_cast = -1;
        this.arg3_cast = -1;
        this.arg_count = 0;
    }


    /**
     * Returns a code from parseCommand, an empty string or ON/OFF from the special branches, or
     * whatever CameraCommands.run returns.
     */
    public String run(String get_or_set, String cmd_name, String arg1, String arg2, String arg3) {
        String result;
        this.clear_args();        //clear args

        //get and parse return value
        result = this.parseCommand(get_or_set, cmd_name, arg1, arg2, arg3);

        //handle null set values
        if (result == "0" && this.operation == Operation.SET && this.arg1_cast == -1) {
            // Applies only to the generic path: a SET whose first argument is empty or "-1" fails
            // before reaching CameraCommands. Special codes skip this test, so DEVICE.NAME and
            // DATA.RESULT-TYPE reach their branches, and the check-character branches repeat the
            // test themselves.
            return "102";
        }

/**************************************************************************
 * DEVICE.NAME
 * handle special commands like device name
 **************************************************************************/
        else if (result == "61") {  //device name
            // Stores the raw text, not arg1_cast, so any text becomes the name, including an empty
            // string.
            deviceName = arg1;
            // An empty string is the success reply here, and also for DATA.RESULT-TYPE below.
            result = "";
        }

/**************************************************************************
 * DATA.RESULT-TYPE
 **************************************************************************/
        else if (result == "57") {  //data result type
            // arg1_cast is passed even when it is -1; parseDataResultType rejects negatives, so an
            // empty argument answers "102".
            String returnString = this.parseDataResultType(this.arg1_cast);
            result = (returnString == "0"?"":returnString);
        }

/**************************************************************************
 * (C11.CHKCHAR) and (MSI.CHKCHAR)
 **************************************************************************/
        else if (result == "x31") {
            // Uses the command stored at index 31 of commandStrings rather than a lookup of
            // cmd_name, and shifts mw_command_arg2 down by one to index C11_CHKCHAR_OPTION, so
            // that field must be at least 1.
            CameraCommands current_command = this.commandStringToObjectLink.get(commandStrings[31]);
            String state = "";

            if (this.operation == Operation.GET) {

                // GET asks the command whether the option flag is set for the group in
                // mw_command_arg1 and replies ON or OFF.
                boolean is_enabled = current_command.isBarcodeSymbologySettingActive(current_command.mw_command_arg1, C11_CHKCHAR_OPTION[current_command.mw_command_arg2 - 1]);

                state = (is_enabled ? "ON" : "OFF");
            } else if (this.operation == Operation.SET) {
                if (this.arg1_cast == -1) {
                    state = "102";
                } else if (this.arg1_cast == 1) {
                    // Only 1, which ON converts to, sets the flag.
                    BarcodeScanner.MWBenableFlag(current_command.mw_command_arg1, C11_CHKCHAR_OPTION[current_command.mw_command_arg2 - 1]);
                } else {
                    // Every other value, 0 or a number such as 5, clears the flag; state stays
                    // empty as the success reply.
                    BarcodeScanner.MWBdisableFlag(current_command.mw_command_arg1, C11_CHKCHAR_OPTION[current_command.mw_command_arg2 - 1]);
                }
            } else {
                // Only OTHER, from an empty operation word, can land here.
                state = "101"; // command or metadata invalid
            }

            return state;
        }
        else if (result == "x37") {
            // Uses the command at index 37 and, unlike the C11 branch, indexes MSI_CHKCHAR_OPTION
            // with mw_command_arg2 unshifted.
            CameraCommands current_command = this.commandStringToObjectLink.get(commandStrings[37]);
            String state = "";

            if (this.operation == Operation.GET) {

                boolean is_enabled = current_command.isBarcodeSymbologySettingActive(current_command.mw_command_arg1, MSI_CHKCHAR_OPTION[current_command.mw_command_arg2]);

                state = (is_enabled ? "ON" : "OFF");
            } else if (this.operation == Operation.SET) {
                if (this.arg1_cast == -1) {
                    state = "102";
                } else if (this.arg1_cast == 1) {
                    BarcodeScanner.MWBenableFlag(current_command.mw_command_arg1, MSI_CHKCHAR_OPTION[current_command.mw_command_arg2]);
                } else {
                    // As in the C11 branch, any value other than 1 clears the flag.
                    BarcodeScanner.MWBdisableFlag(current_command.mw_command_arg1, MSI_CHKCHAR_OPTION[current_command.mw_command_arg2]);
                }
            } else {
                state = "101"; // command or metadata invalid
            }

            return state;
        }

/**************************************************************************
 * All other commands
 **************************************************************************/
        else if (result == "0") {    //error checking is done in parseCommand
            // cmd_name is registered here, because parseCommand returns "0" only after its
            // containsKey test passed.
            CameraCommands current_command = this.commandStringToObjectLink.get(cmd_name);
            // All three converted arguments are passed, so -1 reaches the command for any empty
            // second or third argument.
            result = current_command.run(this.operation, this.arg1_cast, this.arg2_cast, this.arg3_cast);
        }

        // Error codes from parseCommand, such as "101", "102" and "501", match no branch above and
        // reach the caller unchanged.
        return result;
    }
}
