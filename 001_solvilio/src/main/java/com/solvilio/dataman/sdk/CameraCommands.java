/*
 * Maps command objects onto the BarcodeScanner decoder and onto static settings in
 * CameraConnector, so that one call to run reads or changes one setting. Each instance binds a
 * DMCC_COMMANDS value to decoder masks: mw_command_arg1 is the code mask, and mw_command_arg2 is a
 * subcode or flag mask or the setting's current value. run compares the cached ordinal against the
 * ascending bounds in commandGroups to choose a handler group, then switches on the operation and
 * the command. A GET returns the value as text. An accepted SET returns an empty string, and a
 * rejected argument returns a code string with nothing changed.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;

class CameraCommands extends CommonData {

	/**
	 * Code mask passed to every decoder call for this command; it is fixed at construction.
	 */
	public final int mw_command_arg1;	
	/**
	 * Not final because several SET branches overwrite it with the new value, which the matching
	 * GET then reports. That state belongs to this instance only.
	 */
	public int mw_command_arg2;
	/**
	 * Maximum length that the minimum-length command reports. It is stored and echoed back but
	 * never passed to the decoder.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * Whether minimum-length checking is on for this instance. It starts on, so a GET before any
	 * SET reports "ON".
	 */
	private boolean minlen_state_ON_OFF = true;
	
	public final DMCC_COMMANDS command;
	public final boolean gets;
	public final boolean sets;
	public final boolean defaults;
	public final boolean resets;
	/**
	 * Cached ordinal that run compares against the commandGroups bounds on every call.
	 */
	public final int commandOrdinal;	
	/**
	 * Number of default values the constructor received (0 to 3); slots that were not supplied
	 * hold -1.
	 */
	public final int arg_count;
	public final int default1;
	public final int default2;
	public final int default3;
	
	// Constructor 0
	CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets) {
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = mw_command_arg1;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 0;
		this.default1 = -1;
		this.default2 = -1;
		this.default3 = -1;
	}	
	
	// Constructor 1
	CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int arg1) {
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = mw_command_arg1;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 1;
		this.default1 = arg1;
		this.default2 = -1;
		this.default3 = -1;		
	}	
	
	// Constructor 2
	CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int arg1, int arg2) {
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = mw_command_arg1;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 2;
		this.default1 = arg1;
		this.default2 = arg2;
		this.default3 = -1;
	}		
	
	// Constructor 3
	CameraCommands(DMCC_COMMANDS command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int arg1, int arg2, int arg3) {
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = mw_command_arg1;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 3;
		this.default1 = arg1;
		this.default2 = arg2;
		this.default3 = arg3;		
	}			


	/**
	 * Subset test: true only when every bit of codeMask is among the active codes. With codeMask
	 * 0b0110, active codes 0b0111 give true and 0b0101 give false. A zero mask always gives true.
	 */
	private final boolean isBarcodeSymbologyActive(int codeMask) {

		int unionCodeMask = BarcodeScanner.MWBgetActiveCodes();

		if ((codeMask & unionCodeMask) == codeMask) {
			return true;
		} else {
			return false;
		}
		

	}
	
	
	/**
	 * Same subset rule as the code check, applied to the subcodes that are active under codeMask.
	 */
	private final boolean isBarcodeSymbologySubcodeActive(int codeMask, int subcodeMask) {
					
		int unionSubcodeMask = BarcodeScanner.MWBgetActiveSubcodes(codeMask);
		
		if ((subcodeMask & unionSubcodeMask) == subcodeMask) {
			return true;
		} else {
			return false;
		}

	}
	
	
	/**
	 * Same subset rule, applied to the option flags set for codeMask. The MSI and Code 11 branches
	 * call it to see whether the current option is in force.
	 */
	public final boolean isBarcodeSymbologySettingActive(int codeMask, int flagMask) {
		int unionFlagMask = BarcodeScanner.MWBgetFlags(codeMask);
		
		if (((flagMask & unionFlagMask) == flagMask)) {
			return true;
		} else {
			return false;
		}
		
	}


	/**
	 * Disables every flag in flagSet for codeMask, one decoder call per entry; an empty array
	 * makes no calls. It clears the mutually exclusive check-character options before one of them
	 * is enabled.
	 */
	private final void disableAllFlags(int codeMask, int [] flagSet) {
		
		int flagCount = flagSet.length;
		
		for (int i = 0; i < flagCount; ++i) {		
			BarcodeScanner.MWBdisableFlag(codeMask, flagSet[i]);	
		}
		
	}
	
	
	/**
	 * Only the minimum-length and BEEP_GOOD branches read arg2 and arg3. Any command or operation
	 * that no branch handles, including OTHER outside the last group, returns the initial empty
	 * string.
	 */
	public String run(Operation operation, int arg1, int arg2, int arg3) {

		boolean arg1_cast;
		boolean setting_ON_OFF;
		String result = "";

		
		// Process commands based on their command groups 
		
		if (commandOrdinal >= 0 && commandGroups[0] > commandOrdinal) {		
			
			// Process barcode on / off commands here
			
			if (operation == Operation.GET) {	
				
				// The SET branch below uses the same PDF417 test, so the read and the write go
				// through the same subcode bit.
				if (command == DMCC_COMMANDS.SYMBOL_PDF417) // PDF417 is toggled through its subcode
					result = isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
				else
					result = isBarcodeSymbologyActive(mw_command_arg1) ? "ON" : "OFF";

			} else if (operation == Operation.SET) {
				
				// Only exactly 1 enables; 0, 2, -1 or any other value disables.
				arg1_cast = (arg1 == 1) ? true : false;
					
				if (arg1_cast) {
					if (command == DMCC_COMMANDS.SYMBOL_PDF417) // PDF417 is toggled through its subcode
						BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
					else
						BarcodeScanner.MWBenableCode(mw_command_arg1);
				} else {
					if (command == DMCC_COMMANDS.SYMBOL_PDF417) // PDF417 is toggled through its subcode
						BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
					else
						BarcodeScanner.MWBdisableCode(mw_command_arg1);
				}
				
			}	
			
		} else if (commandOrdinal >= commandGroups[0] && commandGroups[1] > commandOrdinal) {
		
			if (operation == Operation.GET) {	
				result = isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
			} else if (operation == Operation.SET) {
					
				arg1_cast = (arg1 == 1) ? true : false;
					
				if (arg1_cast) {				
					BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
				} else {				
					BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
				}
					
			}
				
		} else if (commandOrdinal >= commandGroups[1] && commandGroups[2] > commandOrdinal) {
		
			if (operation == Operation.GET) {
				
				switch (command) {

				case UPC_EAN_SUPPLEMENT:
					
					result = String.valueOf(mw_command_arg2);
					break;
					
				case C39_ASCII:
					
					result = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
					break;
				
				case C93_ASCII:
						
					result = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
					break;
					
				case I2O5_CHKCHAR:
					
					result = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
					break;	
					
				case C39_CHKCHAR:
				
					result = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
					break;					
				
				case MSI_CHKCHAR_OPTION:
					
					result = String.valueOf(mw_command_arg2);
					break;
				
				case C11_CHKCHAR_OPTION:
					
					result = String.valueOf(mw_command_arg2);
					break;		
				
				default:
					// do nothing
				}
				
			} else if (operation == Operation.SET) {
				
				int previousFlag;
				arg1_cast = (arg1 == 1) ? true : false;
			
				switch (command) {

				case UPC_EAN_SUPPLEMENT:
										
					// Accepts 0..4. The stored value becomes the flag mask given to the decoder:
					// any nonzero value enables that flag, and zero takes the disable path with
					// mask 0.
					if (arg1 < 0 || arg1 > 4) {
						result = "102";
						break;
					}
					
					mw_command_arg2 = arg1;
					arg1_cast = (arg1 > 0) ? true : false;
					
					if (arg1_cast) {
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					}					
					
					break;					
				
					
				case C39_ASCII:
			
					if (arg1_cast) {
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					}
					break;	
				
				case C93_ASCII:
								
					if (arg1_cast) {
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					}
					break;			
					
				case I2O5_CHKCHAR:
					
					if (arg1_cast) {
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					}
					break;				
					
				case C39_CHKCHAR:
				
					if (arg1_cast) {
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					}
					break;	
					
				case MSI_CHKCHAR_OPTION:
					
					// Accepts option indexes 0..5. The old index picks the flag to test, and the
					// new index picks the flag to enable.
					if (arg1 < 0 || arg1 > 5) {
						result = "102";						
						break;
					}
								
					previousFlag = mw_command_arg2;													
					// Reads whether the currently selected option flag is active before
					// mw_command_arg2 is replaced; this order matters because the test must use
					// the old index.
					setting_ON_OFF = isBarcodeSymbologySettingActive(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);												
					mw_command_arg2 = arg1;
					
					// When the old option was active, all options are cleared and the new one is
					// enabled, so only one stays set. For example, switching from 1 to 3 tests
					// flag index 1, clears the array, then enables index 3. When the old option
					// was inactive, only the stored index changes.
					if (setting_ON_OFF) {												
						disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);										
						BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);					
					}					
					
					break;		
					
				case C11_CHKCHAR_OPTION:

					// Values 1 and 2 are stored as given and turned into array indexes 0 and 1 by
					// subtracting one. Switching and clearing follow the same pattern as the MSI
					// branch.
					if (arg1 == 1 || arg1 == 2) {
						
						previousFlag = mw_command_arg2;															
						setting_ON_OFF = isBarcodeSymbologySettingActive(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2 - 1]);							
						mw_command_arg2 = arg1;
						
						if (setting_ON_OFF) {
							disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);		
							BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2 - 1]);
						}

					} else {
						
						result = "102";
						break;
						
					}					
					
					break;
	
				default:
					// do nothing
				}
			}
			
		} else if (commandOrdinal >= commandGroups[2] && commandGroups[3] > commandOrdinal) {
			
			arg1_cast = (arg1 == 1) ? true : false;
						
			if (operation == Operation.GET) {
				
				// Reply has the form "ON 4 40": state, then minimum, then maximum.
				String minlen_ON_OFF = (minlen_state_ON_OFF == true) ? "ON" : "OFF";
				
				result = minlen_ON_OFF + " " + String.valueOf(mw_command_arg2) + " " + String.valueOf(mw_command_arg3);

			} else if (operation == Operation.SET) {    	 			 				
									 
				// Requires 4 <= minimum <= maximum <= 80. For example, minimum 10 with maximum 40
				// passes, and minimum 10 with maximum 5 is rejected. Nothing is stored on
				// rejection.
				if (arg2 < 4 || 80 < arg2 || arg3 < arg2 || 80 < arg3) {
					result = "102";
				} else {
				
					minlen_state_ON_OFF = arg1_cast;
					mw_command_arg2 = arg2;
					mw_command_arg3 = arg3;
						
					// When turned off, the decoder gets a minimum length of 0, while the stored
					// minimum and maximum keep the values just given.
					if (arg1_cast) {
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
					}
				}
						
			}
			
		} else if (commandOrdinal >= commandGroups[3] && commandGroups[4] > commandOrdinal) {
		
			if (operation == Operation.GET) {
				
				switch (command) {

				case DECODER_EFFORT:
					
					result = String.valueOf(mw_command_arg2);
					break;
									
				case DEVICE_FIRMWARE_VER:
					
					result = libVersion;
					break;	
				
				case DECODER_1D_SYMBOLORIENTATION:
					
					result = String.valueOf(mw_command_arg2);
					break;	
	
				default:
					// do nothing
				}
				
			} else if (operation == Operation.SET) {

				switch (command) {

				case DECODER_EFFORT:
									
					// Accepts effort levels 1..5; the accepted value is stored and passed directly
					// to MWBsetLevel.
					if (arg1 < 1 || 5 < arg1) {			
						result = "102";
						break;
					}	
									
					mw_command_arg2 = arg1;					    					
					BarcodeScanner.MWBsetLevel(mw_command_arg2);
						
					break;	
					
				case DECODER_1D_SYMBOLORIENTATION:
					
					// Accepts 0..3 as an index into the inherited DECODER_1D_SYMBOLORIENTATION
					// array. The decoder receives the array entry, while GET reports the index.
					if (arg1 < 0 || 3 < arg1) {			
						result = "102";
						break;
					}
									
					mw_command_arg2 = arg1;
					BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[mw_command_arg2]);					
					
					break;	
					
				case DEVICE_FIRMWARE_VER:
					
					// The version is read-only, so any SET returns "101".
					result = "101";
					break;					

								
				default:
					// do nothing
				}
			}
			
		} else if (commandOrdinal >= commandGroups[4]) {	
		
			if (operation == Operation.GET) {	
				
				switch (command) {
				
				case TRIGGER_TYPE:
					
					// Unlike the per-instance values, these CameraConnector fields are static and
					// shared by every command object.
					result = String.valueOf(CameraConnector.param_triggerType);
					break;
					
				case LIGHT_AIMER:
					
					result = String.valueOf(mw_command_arg2);					
					break;
					
				case LIGHT_AIMER_TIMEOUT:
					
					result = String.valueOf(mw_command_arg2);					
					break;
					
				case LIGHT_INTERNAL_ENABLE:
					
					result = (CameraConnector.param_startWithFlash == true) ? "ON" : "OFF";					
					break;
					
				case IMAGE_FORMAT:
					
					result = String.valueOf(CameraConnector.param_imageFormat);
					break;
					
				case IMAGE_QUALITY:
					
					result = String.valueOf(CameraConnector.param_jpegQuality);
					break;
				
				case IMAGE_SIZE:
					
					result = String.valueOf(CameraConnector.param_imageSize);					
					break;
										
				case DATA_RESULT_TYPE:
					
					result = String.valueOf((CameraConnector.param_resultType));
					break;
				
				case DEVICE_ID:
					
					// Reports the first default value given at construction, or -1 when the
					// overload took none.
					result = String.valueOf(default1);
					break;
					
				case DEVICE_NAME:
					
					result = CommonData.deviceName;
					break;
					
				case DEVICE_SERIAL_NUMBER:
					
					result = BarcodeScanner.MWBgetDeviceID();
					break;
					
				case FOCUS_FOCUSTIME:
			
					// The stored focus time and timeout are milliseconds, and GET reports whole
					// seconds: 3000 gives "3" and 2500 gives "2".
					result = String.valueOf(CameraConnector.param_focusTime / 1000);
					break;
					
				case DECODER_MAX_SCAN_TIMEOUT:
					
					result = String.valueOf(CameraConnector.param_timeout / 1000);					
					break;
						
				case COM_DMCC_RESPONSE:
					
					result = String.valueOf(CameraConnector.param_dmcc_response);
					break;
					
				case COM_DMCC_HEADER:
					
					result = String.valueOf(CameraConnector.param_dmcc_header);
					break;		
				
				case SYMBOL_MICROPDF417:
										
					result = isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
					break;					
					
				case BEEP_GOOD:
					
					// Reply has the form "<beeps> <pitch>", for example "2 1".
					result = String.valueOf(CameraConnector.numberOfBeeps) + " " + String.valueOf(CameraConnector.beepPitch);					
					break;
												
				default:
					// do nothing
				}
				
			} else if (operation == Operation.SET) {
				
				switch (command) {
				
				case TRIGGER_TYPE:
					
					// Only trigger types 2 and 5 are accepted.
					if (arg1 == 2 || arg1 == 5) {
						CameraConnector.param_triggerType = arg1;						
					} else {	
						result = "102";
						break;
					}
						
					break;
					
				case LIGHT_AIMER:
					
					if (arg1 == 0 || arg1 == 1) {
						mw_command_arg2 = arg1;
					} else {	
						result = "102";
						break;
					}	
					
					break;
					
				case LIGHT_AIMER_TIMEOUT:
									
					if (arg1 < 0 || arg1 > 600) {
						result = "102";
						break;
					}	
					
					mw_command_arg2 = arg1;
					
					break;
				
				case LIGHT_INTERNAL_ENABLE:
										
					arg1_cast = (arg1 == 1) ? true : false;					
						
					// The flash setting is applied only when param_cameraMode is 0 or 3. In any
					// other mode the request is dropped and the empty success string is still
					// returned.
					if (CameraConnector.param_cameraMode == 0 || CameraConnector.param_cameraMode == 3)	{
						
						CameraConnector.param_startWithFlash = arg1_cast;
						CameraConnector.param_lightInternalEnable = arg1_cast;	
						
					}
						
					break;	
									
				case IMAGE_FORMAT:
					
					if (arg1 < 0 || arg1 > 2) {
						result = "102";
						break;
					}
						
					CameraConnector.param_imageFormat = arg1;
					
					break;
					
				case IMAGE_QUALITY:
					
					if (arg1 < 0 || arg1 > 100) {
						result = "102";
						break;
					}
					
					CameraConnector.param_jpegQuality = arg1;
					
					break;
					
				case IMAGE_SIZE:
					
					if (arg1 < 0 || arg1 > 3) {
						result = "102";
						break;
					}
					
					CameraConnector.param_imageSize = arg1;
					
					break;
					
				case DATA_RESULT_TYPE:
													
					// No range check: any value is stored.
					CameraConnector.param_resultType = arg1;										
					
					break;
					
				case DEVICE_ID:
					
					result = "101";
					break;
					
				case DEVICE_SERIAL_NUMBER:
					
					result = "101";
					break;
					
				case FOCUS_FOCUSTIME:
					
					if (arg1 < 0 || arg1 > 10) {
						result = "102";
						break;
					}
					
					// Seconds 0..10 are stored as milliseconds in both
					// CameraManager.REFOCUSING_DELAY and param_focusTime, so 3 becomes 3000 in
					// each.
					CameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime = arg1 * 1000;		
					
					break;

				case DECODER_MAX_SCAN_TIMEOUT:
									
					// Only negative values are rejected. The seconds-to-milliseconds product is
					// int arithmetic and wraps once arg1 exceeds 2147483.
					if (arg1 < 0) {
						result = "102";
						break;
					}
					
					CameraConnector.param_timeout = arg1 * 1000;
					
					break;

				case COM_DMCC_RESPONSE:
										
					if (arg1 < 0 || arg1 > 2) {
						result = "102";
						break;
					}
					
					CameraConnector.param_dmcc_response = arg1;
												
					break;
					
				case COM_DMCC_HEADER:
					
					if (arg1 < 0 || arg1 > 2) {
						result = "102";
						break;
					}
					
					CameraConnector.param_dmcc_header = arg1;
										
					break;
					
				case SYMBOL_MICROPDF417:
					
					arg1_cast = (arg1 == 1) ? true : false;
					
					if (arg1_cast) {						
						BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
					}
					
					break;	
					
				case BEEP_GOOD:
					// Accepts beep count 0..3 and pitch 0..2; if either is out of range, neither
					// value is stored.
					if (arg1 < 0 || arg1 > 3 || arg2 < 0 || arg2 > 2) {
						result = "102";
						break;
					}
					
					CameraConnector.numberOfBeeps = arg1;
					CameraConnector.beepPitch = arg2;
										
					break;
								
				default:
					// do nothing
				}
				
			} else if (operation == Operation.OTHER) {
				
				// OTHER is handled only in this last group; TRIGGER and BEEP both answer "501",
				// and other commands return an empty string.
				switch (command) {
				
				case TRIGGER:
					
					result = "501";
					break;

				case BEEP:
					
					result = "501";
					break;	

				default:
					// do nothing
				}				
				
			}
			
		}
		
		return result;

	}
	
	
	


}
