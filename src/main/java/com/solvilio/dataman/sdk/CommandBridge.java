/*
 * Maps text commands (an operation of "GET", "SET" or empty, a command name and up to three string
 * arguments) onto calls into the barcode scanner library and returns a status string. The
 * constructor fills a table keyed by command name, built from parallel arrays inherited from
 * CommonData. run clears the per-call argument fields, lets parseCommand validate the input and
 * convert the arguments, and then chooses a path from the returned code: a device-name update, a
 * result-type mask, one of two check-character toggles, or the table entry's own run. resetSDK
 * puts the scanner back to defaults by re-running table entries as SET operations with their
 * stored default values.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse state lives in instance fields and is rewritten by every run call, so two concurrent calls
 * on one instance would share and overwrite it.
 */
class CommandBridge extends CommonData {

	/**
	 * Entries are found by name, but resetSDK and run also reach entries by their array position
	 * (34 and 40), so the order of the constructor's put calls has meaning.
	 */
	Map<String, CameraCommands> commandStringToObjectLink = new HashMap<>();

	/**
	 * Number of put calls made by the constructor (86); resetSDK uses it as the upper bound of its
	 * loops.
	 */
	public final int implementedCommands;

	Operation operation;

	/**
	 * After clear_args each of these holds -1 until parseCommand converts the matching argument.
	 * "ON" and "OFF" become 1 and 0.
	 */
	int arg1_cast;
	int arg2_cast;
	int arg3_cast;
	/**
	 * Stays 0 when the argument array is null, because clear_args sets it and parseCommand only
	 * overwrites it for a non-null array.
	 */
	int arg_count;

	public CommandBridge(){
		// Each put reads position i of commandStrings, dmccCommandsArray and commandData. Those
		// three arrays must stay aligned and hold at least 86 elements, or a lookup by name
		// returns another command's data or the constructor throws ArrayIndexOutOfBoundsException.
		int i = 0;
		//barcode
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 1, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 8,  true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 15, true, true, false, false, 0) );
		i++;
		// From here the second constructor argument is a fixed mask, and the groups use the values
		// 4, 256, 16 and 32768. resetSDK passes these same values to MWBsetActiveSubcodes.
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0) );
		i++;

		// Index 34 is the entry run reads for C11.CHKCHAR, and its mask 4096 is the value that
		// disableAllFlags receives for that check. It is also the first index resetSDK re-runs.
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4096, commandData[i], true, true, true, true, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, true, true, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8, commandData[i], true, true, true, true, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8, commandData[i], true, true, true, true, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 512, commandData[i], true, true, true, true, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, true, true, 0) );
		i++;
		// Index 40 is the entry run reads for MSI.CHKCHAR, and its mask 8192 matches the MSI
		// disableAllFlags calls.
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8192, commandData[i], true, true, true, true, 0) );
		i++;

		// Indices 41 to 47 use the overload that takes two more trailing integers (4 and 50 here).
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50) );
		i++;

		// From index 48 most entries pass commandData[i] again as a trailing value, which resetSDK
		// later reads back as defaults.
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, false, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, 0) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], commandData[i], true, true, true, true,
				commandData[i], commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 2, true, true, false, false, 0) );
		i++;

		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;

		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;

		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, 0, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0) );
		i++;

		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;

		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, true, true, 50, 10, 10) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;

		// Trailing values come from PartialView.RECT_FULL's right, top and bottom fields.
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, true, true,
				PartialView.RECT_FULL.right, PartialView.RECT_FULL.top, PartialView.RECT_FULL.bottom) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i]) );
		i++;
		commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i], commandData[i]) );
		i++;

		// Each put is followed by i++, so i now equals the number of entries.
		implementedCommands = i;
	}

	/**
	 * With all_defaults false, only entries flagged both defaults and resets are restored. With
	 * true, every entry flagged defaults is restored. The symbology masks, device name, vibration
	 * setting and decoder region are reset in both cases.
	 */
	public void resetSDK(boolean all_defaults){
		// Clearing every code first means that any symbology outside the following mask ends up
		// disabled, whatever was enabled before.
		BarcodeScanner.MWBsetActiveCodes(0); //disable all
		BarcodeScanner.MWBsetActiveCodes(33088);

		//reset subcodes
		BarcodeScanner.MWBsetActiveSubcodes(4, 8);
		// Each call pairs a code mask with the subcode value restored for it. The pairs are set
		// before the loop, which may then overwrite them through the table entries.
		BarcodeScanner.MWBsetActiveSubcodes(256, 0);
		BarcodeScanner.MWBsetActiveSubcodes(16, 15);
		BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
		BarcodeScanner.MWBsetActiveSubcodes(64, 0);

		try {
			// Starts at the C11.CHKCHAR entry, so the first 34 entries are not re-run here.
			int i = 34;
			int commandCount = implementedCommands;
			// Default values are replayed as a SET with -1 as the argument count, through the same
			// CameraCommands.run used for user commands.
			if(!all_defaults) {
				//reset only commands with resets tag enabled:
				for (; i < commandCount; i++) {
					CameraCommands cmd_temp_object = commandStringToObjectLink.get(commandStrings[i]);
					if(cmd_temp_object.defaults && cmd_temp_object.resets)
						cmd_temp_object.run(Operation.SET, cmd_temp_object.default1, cmd_temp_object.default2, cmd_temp_object.default3, -1);
				}
			} else {
				for (; i < commandCount; i++) {
					CameraCommands cmd_temp_object = commandStringToObjectLink.get(commandStrings[i]);
					if(cmd_temp_object.defaults)
						cmd_temp_object.run(Operation.SET, cmd_temp_object.default1, cmd_temp_object.default2, cmd_temp_object.default3, -1);
				}
			}
			// Both check-character states are cleared and their option flags disabled after the
			// loop, so the checks end up off regardless of what the loop set.
			C11_CHKCHAR_STATE = false;
			MSI_CHKCHAR_STATE = false;
			if(!C11_CHKCHAR_STATE)
				CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION );
			if(!MSI_CHKCHAR_STATE)
				CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION );

		}catch(Exception e){}
		// The empty catch means an exception in the block, such as a null entry from a missing
		// key, silently skips the remaining resets. These last three assignments still run.
		deviceName              = DEFAULT_DEVICE_NAME;
		CameraConnector.vibrateOnDecode = true;
		PartialView.setDecoderROI(new int[]{2, 96, 2, 96}, true, true);
	}

	/**
	 * Validates a result-type bit mask and stores it in CameraConnector. Returns "0" on success
	 * and "102" for a negative value, a value wider than 11 bits, or any bit outside positions 0
	 * to 4 and 7.
	 */
	private String parseDataResultType(int dmccResultType){
		//checks the bits of the requested type against the supported result types and stores them
		if(dmccResultType >= 0) {
			// Reversing the binary digits makes character i stand for bit i. For example, 6 gives
			// "110", which becomes "011", so bits 1 and 2 are set.
			String binaryINT = new StringBuilder(Integer.toBinaryString(dmccResultType)).reverse().toString();
			int resultType = 0;
			int i_size = binaryINT.length();
			final int supportedSize = 11;
			// Only positions 0 to 4 and 7 are true, so those are the only bits accepted.
			boolean[] param_supportedResultTypeArray = {true, true,true, true, true, false, false, true, false, false, false}; //limits the length of the total resultTypes to 11
			boolean[] tmp_resultTypeArray = new boolean[supportedSize];

			// Any value of 2048 or more has 12 or more binary digits and is rejected here, before
			// the arrays are indexed.
			if(i_size > supportedSize)
				return "102";

			// Unsupported bits are left out of resultType, so the comparison below detects them.
			// For 0x8F (bits 0 to 3 and 7), resultType rebuilds 143 and is accepted.
			for (int i = 0; i < i_size; ++i) {
				if(param_supportedResultTypeArray[i]) {
					resultType += binaryINT.charAt(i) == '1' ? Math.pow(2, i) : 0;
					//update tmp_array
					tmp_resultTypeArray[i] = binaryINT.charAt(i) == '1';
				}
			}

			// For 32 (bit 5), resultType stays 0, which differs from 32, so the value is rejected.
			if(resultType != dmccResultType)
				return "102";

			// 0 passes every check ("0" has length 1 and rebuilds 0), so it is stored and clears
			// all supported flags.
			CameraConnector.param_resultType = resultType;

			// Only supported positions are copied, so the other slots of param_resultTypeArray
			// keep their earlier values.
			for(int i = 0; i < param_supportedResultTypeArray.length; ++i)
				if(param_supportedResultTypeArray[i])
					CameraConnector.param_resultTypeArray[i] = tmp_resultTypeArray[i];

			return "0";
		}
		else
			return "102";
	}

	/**
	 * Linear search with equals that stops at the first match. Returns false for an empty array. A
	 * null input throws once the array has an element.
	 */
	private boolean containsString(String input, String[] input_array) {
		boolean result = false;

		int input_len = input_array.length;

		for(int i=0; i<input_len; i++) {
			if(input.equals(input_array[i])) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Sets operation and converts up to three arguments into arg1_cast to arg3_cast. It returns
	 * "0" for the general path, "61", "57", "x34" or "x40" for the special paths handled in run,
	 * or an error code ("101", "102", "501").
	 */
	private String parseCommand(String input_operation, String input_command, String[] input_args){

		// The switch is case-sensitive, so "get" returns "101". An empty operation becomes OTHER.
		switch (input_operation) {
			case "GET":
				operation = Operation.GET;
				break;
			case "SET":
				operation = Operation.SET;
				break;
			case "":
				operation = Operation.OTHER;
				break;
			default:
				return "101";
		}

		if(input_args!=null)
			arg_count = input_args.length;

		//unsupported commands:
		ArrayList<String> externalImplementationCommands = new ArrayList<>();
		// The list is rebuilt on every call and checked before the table lookup, so these names
		// return "501" even when the table holds them.
		externalImplementationCommands.add("BATTERY.CHARGE");
		externalImplementationCommands.add("LIVEIMG.MODE");
		externalImplementationCommands.add("LIVEIMG.SEND");
		externalImplementationCommands.add("CAMERA.ZOOM");
		externalImplementationCommands.add("CAMERA.ZOOM-PERCENT");
		externalImplementationCommands.add("DECODER.MAX-THREADS");
		externalImplementationCommands.add("DECODER.THREADS-USED");
		externalImplementationCommands.add("VIBRATION.GOOD");
		externalImplementationCommands.add("DECODER.ROI-PERCENT");
		externalImplementationCommands.add("DECODER.TARGET-DECODING");
		externalImplementationCommands.add("DECODER.CENTERING-WINDOW");
		externalImplementationCommands.add("DECODER.DISPLAY-TARGET");
		externalImplementationCommands.add("LIGHT.INTERNAL-ENABLE");

		if(externalImplementationCommands.contains(input_command)) {
			return "501";
		}

		// The two check-character names skip both the table check and the sets check, so their
		// operation rules are enforced in run.
		if(!input_command.equals("C11.CHKCHAR") && !input_command.equals("MSI.CHKCHAR")){
			if(!commandStringToObjectLink.containsKey(input_command))
				return "101";
			//special methods
			else if(operation ==Operation.SET && input_command.equals("DEVICE.NAME")) {

				// Returns before the arguments are parsed, so run receives the quoted name
				// unconverted in input_args.
				return "61";
			}else { //general case
				CameraCommands commandObject = commandStringToObjectLink.get(input_command);

				// An entry marks itself as implemented elsewhere through its default1 value.
				if(commandObject.default1 == EXTERNAL_IMPL_CODE) {
					return "501";
				}

				// A SET on an entry whose sets flag is false is refused with the same code as an
				// unknown command.
				if(operation == Operation.SET && !commandObject.sets)
					return "101"; //illegal action
			}
		}

		// arg_count above 0 is only possible with a non-null array. Matching is case-insensitive,
		// so "on" gives 1, "12" gives 12 and "abc" gives "102". Arguments beyond the third are
		// counted in arg_count but not converted.
		if(arg_count >0 &&  input_args[0] != null){
			switch(input_args[0].toUpperCase()){
				case "ON":
					arg1_cast = 1;
					break;
				case "OFF":
					arg1_cast = 0;
					break;
				default:
					try {
						arg1_cast = Integer.parseInt(input_args[0]);
						break;
					} catch (NumberFormatException e) {
						return "102";
					}
			}
		}

		// Same conversion for the second argument. A failure here returns before the third
		// argument is read.
		if(arg_count >1 &&  input_args[1] != null){
			switch(input_args[1].toUpperCase()){
				case "ON":
					arg2_cast = 1;
					break;
				case "OFF":
					arg2_cast = 0;
					break;
				default:
					try {
						arg2_cast = Integer.parseInt(input_args[1]);
						break;
					} catch (NumberFormatException e) {
						return "102";
					}
			}
		}

		// Same conversion for the third argument.
		if(arg_count >2 &&  input_args[2] != null){
			switch(input_args[2].toUpperCase()){
				case "ON":
					arg3_cast = 1;
					break;
				case "OFF":
					arg3_cast = 0;
					break;
				default:
					try {
						arg3_cast = Integer.parseInt(input_args[2]);
						break;
					} catch (NumberFormatException e) {
						return "102";
					}
			}
		}

		//operation legal, need special cases
		if(input_command.equals("C11.CHKCHAR"))
			return "x34";

		// The CHKCHAR codes are returned only after every argument has converted, so a bad
		// argument already gave "102".
		if(input_command.equals("MSI.CHKCHAR"))
			return  "x40";

		//setting the result type is handled separately
		if(operation == Operation.SET && input_command.equals("DATA.RESULT-TYPE"))
			return "57";

		// run compares these codes with ==, which holds only because each is a string literal. A
		// code built at run time would fall through to the error return.
		return "0";
	}

	/**
	 * Must run at the start of every call, because parseCommand only assigns the arguments that
	 * are present.
	 */
	private void clear_args(){
		//reset static parameters:
		operation = null;
		// -1 is the "absent" marker, so a literal argument "-1" looks the same as a missing one to
		// run's completeness check.
		arg1_cast = -1;
		arg2_cast = -1;
		arg3_cast = -1;
		arg_count = 0;
	}

	/**
	 * Returns "" on a successful special SET, "ON" or "OFF" for a check-character GET, an error
	 * code, or whatever the table entry's run returns.
	 */
	public String run(String input_operation, String input_command, String[] input_args){
		String run_result;

		clear_args();

		//parse command
		run_result = parseCommand(input_operation, input_command, input_args);

		//check if arguments are complete:
		if(run_result == "0" && operation == Operation.SET && arg1_cast == -1)//parameters not complete
			return "102";

		// Needs exactly one argument wrapped in double quotes. "\"Front\"" becomes Front, while a
		// lone quote (length 1) or an unquoted word returns "102".
		if(run_result == "61"){ //parameter is string in quotes
			if(arg_count == 1 && input_args[0] != null && input_args[0].length() > 1 && input_args[0].startsWith("\"") && input_args[0].endsWith("\""))
				deviceName = input_args[0].substring(1, input_args[0].length()-1);
			else
				return "102";

			return "";
		} else if(run_result == "57"){ //parameter is the result type bit mask
			// Requires exactly one argument. If it was "-1", parseDataResultType rejects the
			// negative value with "102". Its "0" is mapped to an empty success string.
			if(arg_count == 1) {
				String parse_result = parseDataResultType(arg1_cast);
				return parse_result == "0" ? "" : parse_result;
			}
			else
				return "102";

		}else if(run_result == "x34"){ //special method for enabling/disabling char c11 check
			run_result = "";
			// The entry at index 34 supplies the flag mask (mw_command_arg1) and the index into
			// C11_CHKCHAR_OPTION (mw_command_arg2).
			CameraCommands cmd_temp_object = commandStringToObjectLink.get(commandStrings[34]);

			if(operation == Operation.GET) {

				if(arg_count == 0)
					run_result = C11_CHKCHAR_STATE ? "ON" : "OFF";
				else
					run_result = "102";

			} else if(operation == Operation.SET){

				if(arg_count == 1) {
					// Only 1 enables the check. Any other value, such as 0 or 5, clears the state
					// and disables all its flags.
					if(arg1_cast == 1) {
						C11_CHKCHAR_STATE = true;
						BarcodeScanner.MWBenableFlag(cmd_temp_object.mw_command_arg1, C11_CHKCHAR_OPTION[cmd_temp_object.mw_command_arg2]);
					} else {
						C11_CHKCHAR_STATE = false;
						CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION );
					}
				} else
					run_result = "102";

			} else {
				// An empty operation is refused for the check-character commands.
				run_result = "101";
			}
			return run_result;

		}else if(run_result == "x40") { //special method for enabling/disabling char MSI check
			run_result = "";
			// Same handling as the C11 branch, using the entry at index 40 and the MSI option
			// array.
			CameraCommands cmd_temp_object = commandStringToObjectLink.get(commandStrings[40]);

			if(operation == Operation.GET) {

				if(arg_count == 0)
					run_result = MSI_CHKCHAR_STATE ? "ON" : "OFF";
				else
					run_result = "102";

			} else if(operation == Operation.SET){

				if(arg_count == 1) {
					if(arg1_cast == 1) {
						MSI_CHKCHAR_STATE = true;
						BarcodeScanner.MWBenableFlag(cmd_temp_object.mw_command_arg1, MSI_CHKCHAR_OPTION[cmd_temp_object.mw_command_arg2]);
					} else {
						MSI_CHKCHAR_STATE = false;
						CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION );
					}
				} else
					run_result = "102";

			} else {
				run_result = "101";
			}
			return run_result;

		}
		else if(run_result != "0")
			return run_result;
		else{
			//run regular command
			CameraCommands cmd_temp_object = commandStringToObjectLink.get(input_command);
			// General path: the entry receives the converted arguments, with -1 for those not
			// given, plus the raw argument count, and its result is returned unchanged.
			return cmd_temp_object.run(operation, arg1_cast, arg2_cast, arg3_cast, arg_count);
		}
	}
}
