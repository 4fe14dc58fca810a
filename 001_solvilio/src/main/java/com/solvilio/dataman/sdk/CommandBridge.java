/*
 * Turns text commands (an operation, a command name and up to three arguments) into calls on the
 * BarcodeScanner library and answers each with a short string code. The constructor builds a table
 * from each name in commandStrings to a CameraCommands object. run clears the per-call argument
 * fields, then lets parseCommand check the operation, name and arguments. It then either handles a
 * few commands itself (device name, result type, two check-character settings) or passes the
 * parsed integers to the matching CameraCommands.run. resetSDK restores fixed scanner code
 * settings, replays stored defaults for part of the table and restores the device name.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes from CommonData the command tables (commandStrings, DMCC_COMMANDS_Array, commandData), the
 * check-character option arrays, EXTERNAL_IMPL_CODE, DEFAULT_DEVICE_NAME and the deviceName field.
 */
class CommandBridge extends CommonData {
    /**
     * Keyed by the exact command text, so lookups are case-sensitive; filled once in the
     * constructor. A duplicate name in commandStrings would make the later row replace the earlier
     * one, while implementedCommands would still count both.
     */
    Map<String, CameraCommands> commandStringToObjectLink = new HashMap<String, CameraCommands>();
    /**
     * Operation of the call in progress, set by parseCommand; clear_args sets it back to null.
     */
    Operation operation;
    /**
     * Parsed integer arguments of the call in progress. -1 means the argument was empty, because
     * clear_args writes -1 and parseCommand only overwrites a value for non-empty text.
     */
    int arg1_cast;
    int arg2_cast;
    int arg3_cast;
    int arg_count;
    /**
     * Number of rows the constructor registered (74), used as the upper loop bound in resetSDK.
     */
    public final int implementedCommands;

    /**
     * Registers one CameraCommands per row, pairing commandStrings[i] with DMCC_COMMANDS_Array[i]
     * and commandData[i], so all three arrays must stay in the same order as these rows. Two
     * constructor shapes are used: some rows pass commandData[i] second and a literal third, the
     * others a literal second and commandData[i] third. Rows also differ in their four flags and
     * trailing values.
     */
    public CommandBridge() {
        // i moves forward through the pre-increment in each row, so inserting or removing a row
        // shifts every later index; run depends on positions 31 and 37 and resetSDK on 34.
        int i = 0;
        commandStringToObjectLink.put(commandStrings[  i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    1,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    0,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    8,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],   15,     true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  4, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  4, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  4, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  4, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],              32768, commandData[  i],            true,           true,          false,            false,             0));
        // Index 31: run fetches this row by position for C11.CHKCHAR, so commandStrings[31] must
        // be that command's name.
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],              32768, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],              32768, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],              32768, commandData[  i],            true,           true,          false,            false,             0));
        // Index 34: first row reached by the default loops in resetSDK; the rows above are skipped
        // by those loops.
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],               4096, commandData[  i],            true,           true,           true,             true,             1));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                256, commandData[  i],            true,           true,           true,             true,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  8, commandData[  i],            true,           true,           true,             true,             0));
        // Index 37: run fetches this row by position for MSI.CHKCHAR.
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  8, commandData[  i],            true,           true,           true,             true,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                512, commandData[  i],            true,           true,           true,             true,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                 16, commandData[  i],            true,           true,           true,             true,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],               8192, commandData[  i],            true,           true,           true,             true,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],    4,     true,           true,           true,             true,             1,       4,  40));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,          false,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,          false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,          false,            false,             0));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,          false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,             true,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,          false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0, commandData[  i],            true,           true,           true,          false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i],                  0,                  0,            true,           true,          false,            false,    commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i], commandData[  i],            true,           true,           true,             true,    commandData[  i], commandData[  i]));
        commandStringToObjectLink.put(commandStrings[++i], new CameraCommands(DMCC_COMMANDS_Array[  i], commandData[  i],                  2,            true,           true,          false,            false,             0));
        // The pre-increment turns the last index, 73, into the row count 74.
        implementedCommands = ++i;
    }

    /**
     * With all_defaults true, every entry from index 34 on whose defaults flag is set is replayed;
     * with false the entry also needs its resets flag, so the same or fewer entries are touched.
     */
    public void resetSDK(boolean all_defaults) {
        // Clearing all active codes first means codes switched on by earlier SET commands do not
        // survive the reset; the next line then switches on a fixed mask.
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveCodes(0x8140);
        // Per-code subcode masks, applied only after the active codes are set.
        BarcodeScanner.MWBsetActiveSubcodes(  4, 0x08);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0x00);
        BarcodeScanner.MWBsetActiveSubcodes( 16, 0x0f);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0x00);
        BarcodeScanner.MWBsetActiveSubcodes( 64, 0x00);
        // The empty catch means an exception from one entry ends the loop, skips the remaining
        // entries and is not reported to the caller.
        try {
            String command;
            if (!all_defaults) {
                // Each SET replays the entry's stored default1..3 through the same
                // CameraCommands.run that run uses.
                for (int i = 34; i < implementedCommands; i++) {
                    command = commandStrings[i];
                    CameraCommands commandObject = commandStringToObjectLink.get(command);
                    if (commandObject.defaults && commandObject.resets) {
                        commandObject.run(Operation.SET, commandObject.default1, commandObject.default2, commandObject.default3);
                    }
                }
            } else {
                for (int i = 34; i < implementedCommands; i++) {
                    command = commandStrings[i];
                    CameraCommands commandObject = commandStringToObjectLink.get(command);
                    if (commandObject.defaults) {
                        commandObject.run(Operation.SET, commandObject.default1, commandObject.default2, commandObject.default3);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Placed after the try, so the device name is restored even when replaying a default
        // failed.
        deviceName = DEFAULT_DEVICE_NAME;
    }

    /**
     * Accepts only 0..15, a mask of four bits. It stores the value in CameraConnector's static
     * fields and returns "0"; any other value returns "102" and leaves those fields as they were.
     * Example: 5 gives reversed binary "101", sum 1+4=5, flags true,false,true,false. 16 gives
     * "00001", and at bit index 4 the loop returns "102".
     */
    private String parseDataResultType(int dmccResultType) {
        if (dmccResultType < 0) return "102";
        // Reversing puts the least significant bit at index 0, so the character at i stands for
        // 2^i.
        String dmccResultTypeBinary = new StringBuilder(Integer.toBinaryString(dmccResultType)).reverse().toString();
        boolean[] tmp_resultTypeArray = new boolean[11];
        int tmp_resultType = 0;
        int charCount = dmccResultTypeBinary.length();
        if (charCount > 11) return "102";
        for (int i = 0; i < charCount; i++) {
            // Any set or clear bit at index 4 or above rejects the value, which caps it at 15.
            if (i + 1 > 4) return "102"; //Too many or invalid arguments
            // Math.pow yields a double; the compound += narrows the sum back to int.
            tmp_resultType += (i < charCount && dmccResultTypeBinary.charAt(i) == '1') ? Math.pow(2, i) : 0;
            tmp_resultTypeArray[i] = (i < charCount && dmccResultTypeBinary.charAt(i) == '1');
        }
        // The rebuilt sum must match the input before any shared field is written.
        if (tmp_resultType != dmccResultType) return "102";
        // These fields live on CameraConnector, so the new setting is visible outside this object.
        CameraConnector.param_resultType = tmp_resultType;
        // All four flags are written, so bits that are clear in the new value become false even if
        // set before.
        for (int i = 0; i < 4; i++) {
            CameraConnector.param_resultTypeArray[i] = tmp_resultTypeArray[i];
        }
        return "0";
    }

    /**
     * Linear scan with String.equals that stops at the first match. An empty lib gives false, and
     * a null com throws NullPointerException once lib has an element.
     */
    private boolean containsString(String com, String[] lib) {
        boolean contains = false;
        int limit = lib.length;
        for (int i = 0; i < limit; i++) {
            if (com.equals(lib[i])) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Checks run in a fixed order, and the first one that applies decides the code. "101" means an
     * unknown operation, a name missing from the table, or SET on an entry that does not allow it.
     * "501" means one of three named commands or an entry whose default1 is EXTERNAL_IMPL_CODE,
     * and "102" means an argument that cannot be parsed. "61", "x31", "x37" and "57" are markers
     * that run acts on; anything else gives "0".
     */
    private String parseCommand(String operation_string, String command, String arg1, String arg2, String arg3) {
        switch (operation_string) {
            case "GET":
                operation = Operation.GET;
                break;
            case "SET":
                operation = Operation.SET;
                break;
            // An empty operation string becomes OTHER, which is passed on to the entry's own run.
            case "":
                operation = Operation.OTHER;
                break;
            default:
                return "101";
        }
        // These three answer "501" even if they are absent from the table, since they are tested
        // before containsKey.
        if (command.equals("BATTERY.CHARGE")) return "501";
        if (command.equals("LIVEIMG.MODE")) return "501";
        if (command.equals("LIVEIMG.SEND")) return "501";
        if (!commandStringToObjectLink.containsKey(command)) return "101";
        // Returned before the arguments are parsed, so any text is accepted as the name, including
        // text that is not a number.
        if (operation == Operation.SET && command.equals("DEVICE.NAME")) return "61";
        CameraCommands commandObject = commandStringToObjectLink.get(command);
        if (commandObject.default1 == EXTERNAL_IMPL_CODE) return "501";
        if (operation == Operation.SET && !commandObject.sets) return "101";
        // Each argument is read the same way: "ON" gives 1, "OFF" gives 0, otherwise parseInt, so
        // "12" gives 12 and "-3" gives -3, while "on" or "1.5" return "102". Empty arguments are
        // skipped and keep -1 from clear_args.
        if (!arg1.isEmpty()) {
            switch (arg1) {
                case "ON":
                    arg1_cast = 1;
                    break;
                case "OFF":
                    arg1_cast = 0;
                    break;
                default:
                    try {
                        arg1_cast = Integer.parseInt(arg1);
                    } catch (NumberFormatException nfe) {
                        return "102";
                    }
            }
        }
        if (!arg2.isEmpty()) {
            switch (arg2) {
                case "ON":
                    arg2_cast = 1;
                    break;
                case "OFF":
                    arg2_cast = 0;
                    break;
                default:
                    try {
                        arg2_cast = Integer.parseInt(arg2);
                    } catch (NumberFormatException nfe) {
                        return "102";
                    }
            }
        }
        if (!arg3.isEmpty()) {
            switch (arg3) {
                case "ON":
                    arg3_cast = 1;
                    break;
                case "OFF":
                    arg3_cast = 0;
                    break;
                default:
                    try {
                        arg3_cast = Integer.parseInt(arg3);
                    } catch (NumberFormatException nfe) {
                        return "102";
                    }
            }
        }
        // These markers are returned only after parsing, so the check-character branches in run
        // already have arg1_cast.
        if (command.equals("C11.CHKCHAR")) return "x31"; //handled separately in run()
        if (command.equals("MSI.CHKCHAR")) return "x37"; //handled separately in run()
        // SET only; a GET of DATA.RESULT-TYPE falls through to "0" and the table entry's own run.
        if (operation == Operation.SET && command.equals("DATA.RESULT-TYPE")) return "57";
        return "0";
    }

    /**
     * Called at the start of every run so values from the previous call do not carry over; -1 is
     * the "not given" marker that run tests.
     */
    private void clear_args() {
        operation = null;
        arg1_cast = -1;
        arg2_cast = -1;
        arg3_cast = -1;
        arg_count = 0;
    }

    /**
     * Public entry point. It returns "" for cases handled here that succeed, "ON" or "OFF" for
     * check-character GETs, an error code from parseCommand, or whatever the table entry's run
     * returns.
     */
    public String run(String operation_string, String command, String arg1, String arg2, String arg3) {
        clear_args();
        String response = parseCommand(operation_string, command, arg1, arg2, arg3);
        // On the "0" path, a SET whose first argument is empty is rejected with "102" before it
        // reaches the entry; an explicit "-1" parses to the same marker and is rejected too. GET
        // and OTHER go on with -1 in the unused slots.
        if (response=="0") {
            if (operation == Operation.SET && arg1_cast == -1) {
                return "102";
            }
        } else if (response=="61") { //device name is stored as given
            // The name is stored as received and not checked; resetSDK sets it back to
            // DEFAULT_DEVICE_NAME.
            deviceName = arg1;
            return "";
        } else if (response=="57") {
            // If arg1 was empty, arg1_cast is still -1 here, and the negative check turns that
            // into "102".
            response = parseDataResultType(arg1_cast);
            return (response=="0") ? "" : response;
        } else if (response=="x31") {
            response = "";
            // Fetched by position 31, not by the command text, so this depends on table order. The
            // flag comes from C11_CHKCHAR_OPTION at mw_command_arg2 minus one.
            CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[31]);
            if (operation == Operation.GET) {
                response = commandObject.isBarcodeSymbologySettingActive(commandObject.mw_command_arg1, C11_CHKCHAR_OPTION[commandObject.mw_command_arg2-1]) ? "ON" : "OFF";
            } else if (operation == Operation.SET) {
                // SET needs a first argument. 1 enables the flag; any other value, such as "OFF"
                // (0) or "5", disables it. Success leaves response as "".
                if (arg1_cast == -1) {
                    response = "102";
                } else if (arg1_cast == 1) {
                    BarcodeScanner.MWBenableFlag(commandObject.mw_command_arg1, C11_CHKCHAR_OPTION[commandObject.mw_command_arg2-1]);
                } else {
                    BarcodeScanner.MWBdisableFlag(commandObject.mw_command_arg1, C11_CHKCHAR_OPTION[commandObject.mw_command_arg2-1]);
                }
            } else {
                // An empty operation string has no meaning for check characters, so it returns
                // "101".
                response = "101";
            }
            return response;
        } else if (response=="x37") {
            response = "";
            // Fetched by position 37. Here MSI_CHKCHAR_OPTION is indexed by mw_command_arg2
            // itself. GET, SET and OTHER follow the same rules as the C11 branch above.
            CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[37]);
            if (operation == Operation.GET) {
                response = commandObject.isBarcodeSymbologySettingActive(commandObject.mw_command_arg1, MSI_CHKCHAR_OPTION[commandObject.mw_command_arg2]) ? "ON" : "OFF";
            } else if (operation == Operation.SET) {
                if (arg1_cast == -1) {
                    response = "102";
                } else if (arg1_cast == 1) {
                    BarcodeScanner.MWBenableFlag(commandObject.mw_command_arg1, MSI_CHKCHAR_OPTION[commandObject.mw_command_arg2]);
                } else {
                    BarcodeScanner.MWBdisableFlag(commandObject.mw_command_arg1, MSI_CHKCHAR_OPTION[commandObject.mw_command_arg2]);
                }
            } else {
                response = "101";
            }
            return response;
        } else {
            // Error codes from parseCommand, such as "101", "102" and "501", pass through
            // unchanged.
            return response;
        }
        // Only reached on the "0" path, where parseCommand has already confirmed the key exists,
        // so the lookup finds an entry.
        CameraCommands commandObject = commandStringToObjectLink.get(command);
        return commandObject.run(operation, arg1_cast, arg2_cast, arg3_cast);
    }
}
