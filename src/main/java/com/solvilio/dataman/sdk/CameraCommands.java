/*
 * Runs one command from the DmccCommands set against the barcode library and the shared camera
 * settings, and returns the outcome as a string. Each instance fixes its command, a library code
 * mask in mw_command_arg1 and a second value in mw_command_arg2 when it is built. run then picks a
 * branch in three steps: where the command's ordinal falls among the bounds in commandGroups, then
 * the operation, then the supplied argument count. Getters read library state, values this
 * instance stored, or static fields of CameraConnector and PartialView. Setters validate their
 * input and write it back. run returns a getter's value, an empty string, or one of the fixed
 * codes "101", "102", "104" or "501".
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.SolvilioCameraManager;

/**
 * Holds one command's fixed mapping plus the few settings it remembers between calls. Apart from
 * its own fields, state is shared through the library and the static fields of CameraConnector and
 * PartialView.
 */
class CameraCommands extends CommonData {
	public final DmccCommands command;
	/**
	 * Cached ordinal of command, compared against the commandGroups bounds in run to pick a
	 * branch.
	 */
	public final int commandOrdinal;
	/**
	 * Library code mask passed first to each enable, disable, flag and min-length call.
	 * DECODER_CENTERING_WINDOW and DECODER_ROI_PERCENT instead use it as the first of their four
	 * coordinates.
	 */
	public final int mw_command_arg1;
	/**
	 * Not final because several setters overwrite it with the accepted value, so the matching
	 * getter echoes the last value set instead of querying the library. This applies to the
	 * checksum option, supplement, minimum length, effort, orientation and aimer commands. For
	 * plain symbology and flag commands it stays the subcode or flag mask given at construction.
	 */
	public int mw_command_arg2;
	/**
	 * Maximum length for the minimum-length group, starting at 40. It is only stored and reported
	 * by the getter and never passed to the library.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * Whether minimum-length checking was last switched on. The getter reports it as ON or OFF,
	 * while the library only ever sees a minimum of 0 when it is off.
	 */
	private boolean minlen_state_ON_OFF = true;
	/**
	 * These four capability flags are filled from the constructor but are not read by run, which
	 * decides what is allowed from the command group alone.
	 */
	public final boolean sets;
	public final boolean gets;
	public final boolean defaults;
	public final boolean resets;
	/**
	 * default1 to default3 hold up to three constructor defaults, with -1 in any slot the chosen
	 * constructor does not fill. run reads only default1, as the DEVICE_ID value.
	 */
	public final int default1;
	public final int default2;
	public final int default3;
	/**
	 * Number of real defaults supplied, 0 to 3, matching how many of default1 to default3 are not
	 * -1.
	 */
	public final int arg_count;

	/**
	 * Form with no defaults: arg_count is 0 and all three default slots are -1.
	 */
	CameraCommands(DmccCommands p_command, int p_mwCmdArg1, int p_mwCmdArg2, boolean p_gets,
				   boolean p_sets, boolean p_defaults, boolean p_resets) {
		command = p_command;
		commandOrdinal = command.ordinal();
		mw_command_arg1 = p_mwCmdArg1;
		mw_command_arg2 = p_mwCmdArg2;
		gets = p_gets;
		sets = p_sets;
		defaults = p_defaults;
		resets = p_resets;
		arg_count = 0;
		default1 = -1;
		default2 = -1;
		default3 = -1;
	}

	/**
	 * One-default form: arg_count is 1, default1 is set and the other two slots are -1.
	 */
	CameraCommands(DmccCommands p_command, int p_mwCmdArg1, int p_mwCmdArg2, boolean p_gets,
				   boolean p_sets, boolean p_defaults, boolean p_resets, int p_default1) {
		command = p_command;
		commandOrdinal = command.ordinal();
		mw_command_arg1 = p_mwCmdArg1;
		mw_command_arg2 = p_mwCmdArg2;
		gets = p_gets;
		sets = p_sets;
		defaults = p_defaults;
		resets = p_resets;
		arg_count = 1;
		default1 = p_default1;
		default2 = -1;
		default3 = -1;
	}

	/**
	 * Two-default form: arg_count is 2 and only default3 is left at -1.
	 */
	CameraCommands(DmccCommands p_command, int p_mwCmdArg1, int p_mwCmdArg2, boolean p_gets,
				   boolean p_sets, boolean p_defaults, boolean p_resets, int p_default1, int p_default2) {
		command = p_command;
		commandOrdinal = command.ordinal();
		mw_command_arg1 = p_mwCmdArg1;
		mw_command_arg2 = p_mwCmdArg2;
		gets = p_gets;
		sets = p_sets;
		defaults = p_defaults;
		resets = p_resets;
		arg_count = 2;
		default1 = p_default1;
		default2 = p_default2;
		default3 = -1;
	}

	/**
	 * Three-default form: every slot is filled and arg_count is 3.
	 */
	CameraCommands(DmccCommands p_command, int p_mwCmdArg1, int p_mwCmdArg2, boolean p_gets,
				   boolean p_sets, boolean p_defaults, boolean p_resets, int p_default1, int p_default2, int p_default3) {
		command = p_command;
		commandOrdinal = command.ordinal();
		mw_command_arg1 = p_mwCmdArg1;
		mw_command_arg2 = p_mwCmdArg2;
		gets = p_gets;
		sets = p_sets;
		defaults = p_defaults;
		resets = p_resets;
		arg_count = 3;
		default1 = p_default1;
		default2 = p_default2;
		default3 = p_default3;
	}

	/**
	 * True only when every bit of p_mwCodeMask is among the library's active codes. For example,
	 * mask 0b0110 against active 0b1110 gives 0b0110, so true; against active 0b0100 it gives
	 * 0b0100, so false. A zero mask always reports true.
	 */
	private final boolean isBarcodeSymbologyActive(int p_mwCodeMask) {
		int unionCodeMask = BarcodeScanner.MWBgetActiveCodes();
		return ((p_mwCodeMask & unionCodeMask) == p_mwCodeMask);
	}

	/**
	 * Same subset test as above, but on the active subcodes of one code mask, so a subcode command
	 * reports ON only when all its subcode bits are set.
	 */
	private final boolean isBarcodeSymbologySubcodeActive(int p_mwCodeMask, int p_mwSubcodeMask) {
		int unionSubcodeMask = BarcodeScanner.MWBgetActiveSubcodes(p_mwCodeMask);
		return ((p_mwSubcodeMask & unionSubcodeMask) == p_mwSubcodeMask);
	}

	/**
	 * Subset test on the flags set for a code mask. It is public, unlike the two checks above, and
	 * run uses it for the on/off setting commands.
	 */
	public final boolean isBarcodeSymbologySettingActive(int p_mwCodeMask, int p_mwSettingMask) {
		int unionFlagMask = BarcodeScanner.MWBgetFlags(p_mwCodeMask);
		return ((p_mwSettingMask & unionFlagMask) == p_mwSettingMask);
	}

	/**
	 * Calls MWBdisableFlag once per entry, in array order, for the given code mask. An empty array
	 * makes no call and a null array throws. Setters use it to clear every option of a group
	 * before enabling the single chosen one.
	 */
	public final static void disableAllFlags(int p_mwCodeMask, int[] p_flagArray) {
		int flagCount = p_flagArray.length;

		for (int i = 0; i < flagCount; i++) {
			BarcodeScanner.MWBdisableFlag(p_mwCodeMask, p_flagArray[i]);
		}
	}

	/**
	 * p_arg1 to p_arg3 carry the values given to a SET, or a selector for one GET, and
	 * p_dmcc_arg_count says how many were given. Most getters accept a count of 0 or below;
	 * setters accept -1 or the exact count they need, and any other count yields "102". result
	 * starts empty and is replaced only by a getter's value or a code, so a command or operation
	 * that no branch matches returns an empty string.
	 */
	public String run(Operation p_operation, int p_arg1, int p_arg2, int p_arg3, int p_dmcc_arg_count) {
		String result = "";

		/*****************************************************************************************************************/
		/**   SYMBOLOGIES (enable)                                                                                      **/
		/*****************************************************************************************************************/
		if (commandOrdinal >= 0 && commandGroups[0] > commandOrdinal) {
			// Symbology enable group. GET reports whether the code, or for PDF417 its subcode, is
			// enabled. SET enables it only when p_arg1 is exactly 1; any other value, such as 2,
			// disables it.
			if (p_operation == Operation.GET) {
				if (p_dmcc_arg_count <= 0) {
					// PDF417 uses the subcode calls, with mw_command_arg2 as the subcode mask
					// under the code mask mw_command_arg1.
					if (command == DmccCommands.SYMBOL_PDF417) {        //   this symbology is handled as a subcode
						result = ((isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF");
					} else {
						result = ((isBarcodeSymbologyActive(mw_command_arg1)) ? "ON" : "OFF");
					}
				} else {
					result = "102";
				}
			} else if (p_operation == Operation.SET) {
				if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
					boolean arg1_cast = ((p_arg1 == 1) ? true : false);
					if (arg1_cast) {
						if (command == DmccCommands.SYMBOL_PDF417) {
							BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
						} else {
							BarcodeScanner.MWBenableCode(mw_command_arg1);
						}
					} else {
						if (command == DmccCommands.SYMBOL_PDF417) {
							BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
						} else {
							BarcodeScanner.MWBdisableCode(mw_command_arg1);
						}
					}
				} else {
					result = "102";
				}
			}

			/*****************************************************************************************************************/
			/**   SYMBOLOGY SUBCODES (enable)                                                                               **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[0] && commandGroups[1] > commandOrdinal) {
			// Subcode group: the same ON/OFF report and enable or disable as above, but always
			// through the subcode calls, with mw_command_arg2 under mw_command_arg1.
			if (p_operation == Operation.GET) {
				if (p_dmcc_arg_count <= 0) {
					result = ((isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF");
				} else {
					result = "102";
				}
			} else if (p_operation == Operation.SET) {
				if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
					boolean arg1_cast = ((p_arg1 == 1) ? true : false);
					if (arg1_cast) {
						BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
					} else {
						BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
					}
				} else {
					result = "102";
				}
			}

			/*****************************************************************************************************************/
			/**   SYMBOLOGY SETTINGS                                                                                        **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[1] && commandGroups[2] > commandOrdinal) {
			// Symbology settings group. GET echoes the stored option number for the three
			// multi-value commands and tests the flag bit for the on/off ones; a command not
			// listed leaves the result empty.
			if (p_operation == Operation.GET) {
				if (p_dmcc_arg_count <= 0) {
					switch (command) {
						case C11_CHKCHAR_OPTION:
							result = String.valueOf(mw_command_arg2);
							break;
						case I2O5_CHKCHAR:
							result = (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF";
							break;
						case C39_CHKCHAR:
							result = (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF";
							break;
						case C39_ASCII:
							result = (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF";
							break;
						case C93_ASCII:
							result = (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF";
							break;
						case UPC_EAN_SUPPLEMENT:
							result = String.valueOf(mw_command_arg2);
							break;
						case MSI_CHKCHAR_OPTION:
							result = String.valueOf(mw_command_arg2);
							break;
					}
				} else {
					result = "102";
				}
			} else if (p_operation == Operation.SET) {
				if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
					boolean arg1_cast = ((p_arg1 == 1) ? true : false);    //    1 = TRUE :: anything else = FALSE
					switch (command) {
						case C11_CHKCHAR_OPTION:
							// Accepts 0 or 1 as an index into the inherited C11_CHKCHAR_OPTION
							// flag array. All of its flags are cleared first, and the chosen one
							// is re-enabled only while CommonData.C11_CHKCHAR_STATE is true. With
							// that state false, the index is still remembered for GET but no
							// option flag stays set.
							if (p_arg1 == 0 || p_arg1 == 1) {
								boolean setting_ON_OFF = CommonData.C11_CHKCHAR_STATE;
								mw_command_arg2 = p_arg1;
								disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);
								if (setting_ON_OFF) {
									BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2]);
								}
							} else {
								result = "102";
							}
							break;
						// The four on/off checksum and ASCII commands each toggle the single flag
						// mask stored in mw_command_arg2, using the same exactly-1 rule.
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
						case UPC_EAN_SUPPLEMENT:
							// Accepts 0 to 4 and stores it for GET, but the library only sees flag
							// 1 on this code mask: enabled for 0 and disabled for 1 to 4. For
							// example, 2 stores 2 and disables flag 1.
							if (p_arg1 >= 0 && p_arg1 <= 4) {
								mw_command_arg2 = p_arg1;
								arg1_cast = ((p_arg1 > 0) ? true : false);
								if (arg1_cast) {
									BarcodeScanner.MWBdisableFlag(mw_command_arg1, 1);
								} else {
									BarcodeScanner.MWBenableFlag(mw_command_arg1, 1);
								}
							} else {
								result = "102";
							}
							break;
						case MSI_CHKCHAR_OPTION:
							// Accepts 0 to 5 as an index into the inherited MSI_CHKCHAR_OPTION
							// array, so that array needs at least six entries. As in the C11 case,
							// all option flags are cleared and the chosen one is set only while
							// CommonData.MSI_CHKCHAR_STATE is true.
							if (p_arg1 >= 0 && p_arg1 <= 5) {
								boolean setting_ON_OFF = CommonData.MSI_CHKCHAR_STATE;
								mw_command_arg2 = p_arg1;
								disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);
								if (setting_ON_OFF) {
									BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);
								}
							} else {
								result = "102";
							}
							break;
					}
				} else {
					result = "102";
				}
			}

			/*****************************************************************************************************************/
			/**   MINLENGTH                                                                                                 **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[2] && commandGroups[3] > commandOrdinal) {
			// Minimum-length group. Here one parse of p_arg1, where only 1 means ON, is shared by
			// both operations.
			boolean arg1_cast = ((p_arg1 == 1) ? true : false);

			if (p_operation == Operation.GET) {
				if (p_dmcc_arg_count <= 0) {
					String minlen_ON_OFF = ((minlen_state_ON_OFF) ? "ON" : "OFF");
					// Reports three space-separated fields, such as "ON 5 20": the state, then the
					// stored minimum, then the stored maximum.
					result = minlen_ON_OFF + " " + String.valueOf(mw_command_arg2) + " " + String.valueOf(mw_command_arg3);
				} else {
					result = "102";
				}
			} else if (p_operation == Operation.SET) {
				if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 3) {
					// SET needs all three arguments: a minimum in 2 to 50 and a maximum from that
					// minimum up to 50. For example, (1, 5, 20) passes and sets the library
					// minimum to 5, while (1, 10, 8) fails because 8 is below 10. Nothing is
					// stored on failure.
					if ((p_arg2 < 2 || 50 < p_arg2) || (p_arg3 < p_arg2 || 50 < p_arg3)) {
						result = "102";
					} else {
						// The state and both lengths are stored even when switching off, so a
						// later GET still shows them; only the library call differs, with 0 passed
						// when off.
						minlen_state_ON_OFF = arg1_cast;
						mw_command_arg2 = p_arg2;
						mw_command_arg3 = p_arg3;
						if (arg1_cast) {
							BarcodeScanner.MWBsetMinLength(mw_command_arg1, mw_command_arg2);
						} else {
							BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
						}
					}
				} else {
					result = "102";
				}
			}

			/*****************************************************************************************************************/
			/**   ADVANCED DECODER SETTINGS                                                                                 **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[3] && commandGroups[4] > commandOrdinal) {
			// Advanced decoder group. GET returns the library version string, or the stored effort
			// or orientation.
			if (p_operation == Operation.GET) {
				if (p_dmcc_arg_count <= 0) {
					switch (command) {
						/** INFO **/
						case DEVICE_FIRMWARE_VER:
							result = libVersion;    //    FirmwareVersion
							break;
						/** .decoder. NAMESPACE **/
						case DECODER_EFFORT:
							result = String.valueOf(mw_command_arg2);
							break;
						case DECODER_1D_SYMBOLORIENTATION:        //    scanning direction
							result = String.valueOf(mw_command_arg2);
							break;
					}
				} else {
					result = "102";
				}
			} else if (p_operation == Operation.SET) {
				// The count check here is done per case rather than for the whole SET, so the
				// firmware version answers "101" to a SET whatever the count.
				switch (command) {
					/** INFO **/
					case DEVICE_FIRMWARE_VER:
						result = "101";
						break;
					/** .decoder. NAMESPACE **/
					case DECODER_EFFORT:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Effort 1 to 5 is stored for GET and passed unchanged to MWBsetLevel.
							if (p_arg1 >= 1 && 5 >= p_arg1) {
								mw_command_arg2 = p_arg1;
								BarcodeScanner.MWBsetLevel(mw_command_arg2);    //    Set Decoder Effort :: ( 1-5 )
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case DECODER_1D_SYMBOLORIENTATION:        //    scanning direction :: ( 0-3 )
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Orientation 0 to 3 is stored, but the library receives the entry at
							// that index of the inherited DECODER_1D_SYMBOLORIENTATION array, not
							// the number itself.
							if (p_arg1 >= 0 && 3 >= p_arg1) {
								mw_command_arg2 = p_arg1;
								BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[mw_command_arg2]);
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
				}
			}

			/*****************************************************************************************************************/
			/**   SPECIAL/CUSTOM/MISC                                                                                       **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[4] && commandGroups[5] > commandOrdinal) {
			// Special group. Most getters here read static fields on CameraConnector, so every
			// instance sees the same values. LIGHT_AIMER and its timeout are the exceptions and
			// echo mw_command_arg2.
			if (p_operation == Operation.GET) {
				switch (command) {
					case TRIGGER_TYPE:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_triggerType);        //    TriggerType
						} else {
							result = "102";
						}
						break;
					case LIGHT_AIMER:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(mw_command_arg2);
						} else {
							result = "102";
						}
						break;
					case LIGHT_AIMER_TIMEOUT:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(mw_command_arg2);
						} else {
							result = "102";
						}
						break;
					case IMAGE_FORMAT:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_imageFormat);
						} else {
							result = "102";
						}
						break;
					case IMAGE_QUALITY:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_jpegQuality);
						} else {
							result = "102";
						}
						break;
					case IMAGE_SIZE:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_imageSize);
						} else {
							result = "102";
						}
						break;
					case DATA_RESULT_TYPE:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_resultType);
						} else {
							result = "102";
						}
						break;
					case DEVICE_ID:
						if (p_dmcc_arg_count <= 0) {
							// Reports the first constructor default; the matching SET answers
							// "101".
							result = String.valueOf(default1);
						} else {
							result = "102";
						}
						break;
					case DEVICE_NAME:
						if (p_dmcc_arg_count <= 0) {
							result = deviceName;
						} else {
							result = "102";
						}
						break;
					case DEVICE_SERIAL_NUMBER:
						if (p_dmcc_arg_count <= 0) {
							result = BarcodeScanner.MWBgetDeviceID();    //    deviceID
						} else {
							result = "102";
						}
						break;
					case FOCUS_FOCUSTIME:
						if (p_dmcc_arg_count <= 0) {
							// Focus time is kept in milliseconds, so integer division gives whole
							// seconds: 3000 reports as 3.
							result = String.valueOf(CameraConnector.param_focusTime / 1000);
						} else {
							result = "102";
						}
						break;
					case DECODER_MAX_SCAN_TIMEOUT:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_timeout / 1000);
						} else {
							result = "102";
						}
						break;
					case COM_DMCC_RESPONSE:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_dmcc_response);
						} else {
							result = "102";
						}
						break;
					case COM_DMCC_HEADER:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_dmcc_header);
						} else {
							result = "102";
						}
						break;
					case BEEP_GOOD:
						if (p_dmcc_arg_count <= 0) {
							// Two space-separated numbers, beep count then pitch, as stored by the
							// BEEP_GOOD setter.
							result = String.valueOf(CameraConnector.numberOfBeeps) + " " + String.valueOf(CameraConnector.beepPitch);
						} else {
							result = "102";
						}
						break;
					case SYMBOL_MICROPDF417:
						if (p_dmcc_arg_count <= 0) {
							result = ((isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2)) ? "ON" : "OFF");
						} else {
							result = "102";
						}
						break;
					case MULTICODE_NUMBER_OF_CODES:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_numberOfCodes);
						} else {
							result = "102";
						}
						break;
					case MULTICODE_ALLOW_PARTIAL:
						if (p_dmcc_arg_count <= 0) {
							result = ((CameraConnector.param_allowPartial) ? "ON" : "OFF");
						} else {
							result = "102";
						}
						break;
					case MULTICODE_ALLOW_REREAD:
						if (p_dmcc_arg_count <= 0) {
							result = String.valueOf(CameraConnector.param_allowReRead);
						} else {
							result = "102";
						}
						break;
					case MULTICODE_MAX_NUMBER_OF_CODES:
						// Unlike the other getters, this one requires a count of -1 or 1 and takes
						// a selector in p_arg1. Selector 0 is the overall code count and 1, 2, 3
						// and 5 are the per-type maxima; 4 or any other value yields "102".
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							switch (p_arg1) {
								case 0:
									result = String.valueOf(CameraConnector.param_numberOfCodes);
									break;
								case 1:
									result = String.valueOf(CameraConnector.param_max_DM);
									break;
								case 2:
									result = String.valueOf(CameraConnector.param_max_QR_Maxi_Aztec);
									break;
								case 3:
									result = String.valueOf(CameraConnector.param_max_1D_Stacked_Postal);
									break;
								case 4:
									result = "102";
									break;
								case 5:
									result = String.valueOf(CameraConnector.param_max_DotCode);
									break;
								default:
									result = "102";
									break;
							}
						} else {
							result = "102";
						}
						break;
					case SYMBOL_TELEPEN:
						if (p_dmcc_arg_count <= 0) {
							result = ((isBarcodeSymbologyActive(mw_command_arg1)) ? "ON" : "OFF");
						} else {
							result = "102";
						}
						break;
				}
			} else if (p_operation == Operation.SET) {
				switch (command) {
					case TRIGGER_TYPE:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Only the values 2 and 5 are accepted; any other value yields "102".
							if (p_arg1 == 2 || p_arg1 == 5) {
								CameraConnector.param_triggerType = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case LIGHT_AIMER:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 == 0 || p_arg1 == 1) {
								mw_command_arg2 = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case LIGHT_AIMER_TIMEOUT:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 600) {
								mw_command_arg2 = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					// The image format, quality and size setters each bound-check p_arg1 (0 to 2,
					// 0 to 100, 0 to 3) and write the static CameraConnector field that the
					// matching getter reads.
					case IMAGE_FORMAT:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 2) {
								CameraConnector.param_imageFormat = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case IMAGE_QUALITY:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 100) {
								CameraConnector.param_jpegQuality = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case IMAGE_SIZE:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 3) {
								CameraConnector.param_imageSize = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case DATA_RESULT_TYPE:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Stores the raw value and also spreads its low bits over
							// param_resultTypeArray, one boolean per bit. For example, 5 (binary
							// 101) with a three-entry array gives true, false, true. Bits at or
							// above the array length are ignored.
							CameraConnector.param_resultType = p_arg1;
							for (int bit = 0; bit < CameraConnector.param_resultTypeArray.length; bit++)
								CameraConnector.param_resultTypeArray[bit] = ((p_arg1 >> bit) & 1) == 1;
						} else {
							result = "102";
						}
						break;
					// DEVICE_ID and DEVICE_SERIAL_NUMBER cannot be set and answer "101" for any
					// count.
					case DEVICE_ID:
						result = "101";
						break;
					case DEVICE_SERIAL_NUMBER:
						result = "101";
						break;
					case FOCUS_FOCUSTIME:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 10) {
								// Seconds 0 to 10 are converted to milliseconds and written to
								// both CameraConnector.param_focusTime and
								// SolvilioCameraManager.REFOCUSING_DELAY; 4 stores 4000 in each.
								SolvilioCameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime = (p_arg1 * 1000);
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case DECODER_MAX_SCAN_TIMEOUT:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 120) {
								// Seconds 0 to 120 are stored as milliseconds and GET divides them
								// back, so 30 stores 30000 and reports 30.
								CameraConnector.param_timeout = ((p_arg1 * 1000));
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case COM_DMCC_RESPONSE:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 2) {
								CameraConnector.param_dmcc_response = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case COM_DMCC_HEADER:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 2) {
								CameraConnector.param_dmcc_header = p_arg1;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case BEEP_GOOD:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 2) {
							// Count 0 to 3 and pitch 0 to 2 must both be valid; if either fails,
							// neither is changed.
							if ((p_arg1 >= 0 && p_arg1 <= 3) && (p_arg2 >= 0 && p_arg2 <= 2)) {
								CameraConnector.numberOfBeeps = p_arg1;
								CameraConnector.beepPitch = p_arg2;
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case SYMBOL_MICROPDF417:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							boolean arg1_cast = ((p_arg1 == 1) ? true : false);
							if (arg1_cast) {
								BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
							} else {
								BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
							}
						} else {
							result = "102";
						}
						break;
					case MULTICODE_NUMBER_OF_CODES:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Total 1 to 255. Each per-type maximum above the new total is lowered
							// to it, so no maximum ends up above the total; param_max_DM of 10
							// with a new total of 4 becomes 4. Flag 256 on code mask 0 is then
							// enabled for totals above 1 and disabled for exactly 1.
							if ((p_arg1 >= 1 && p_arg1 <= 255)) {
								CameraConnector.param_numberOfCodes = (p_arg1);
								if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes) {
									CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
								}
								if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes) {
									CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
								}
								if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes) {
									CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
								}
								if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes) {
									CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
								}
								if (CameraConnector.param_numberOfCodes > 1) {
									BarcodeScanner.MWBenableFlag(0, 256);    //    ENABLE Multiple Reads
								} else {
									BarcodeScanner.MWBdisableFlag(0, 256);    //    DISABLE    ...
								}
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case MULTICODE_ALLOW_PARTIAL:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// Only 1 turns partial results on; any other value, such as 2, turns
							// them off.
							CameraConnector.param_allowPartial = ((p_arg1 == 1) ? true : false);        //    ON/OFF
						} else {
							result = "102";
						}
						break;
					case MULTICODE_ALLOW_REREAD:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							if (p_arg1 >= 0 && p_arg1 <= 100) {
								CameraConnector.param_allowReRead = (p_arg1);
							} else {
								result = "102";
							}
						} else {
							result = "102";
						}
						break;
					case MULTICODE_MAX_NUMBER_OF_CODES:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 2) {
							// Rejects selectors outside 0 to 5, values outside 0 to 255, and a
							// zero overall total. A zero per-type maximum is allowed.
							if ((p_arg1 < 0 || p_arg1 > 5) || (p_arg2 < 0 || p_arg2 > 255) || (p_arg1 == 0 && p_arg2 == 0)) {
								result = "102";
							} else {
								switch (p_arg1) {
									case 0:
										// Selector 0 sets the total with the same clamping and
										// flag 256 toggle as MULTICODE_NUMBER_OF_CODES, so both
										// copies must change together.
										CameraConnector.param_numberOfCodes = p_arg2;
										if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
										}
										if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
										}
										if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
										}
										if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
										}
										if (CameraConnector.param_numberOfCodes > 1) {
											BarcodeScanner.MWBenableFlag(0, 256);    //    Multiple Reads
										} else {
											BarcodeScanner.MWBdisableFlag(0, 256);
										}
										break;
									case 1:
										// A per-type maximum may not exceed the current total and
										// answers "104" otherwise. With a total of 5, (1, 3)
										// stores 3 in param_max_DM but (1, 7) is refused.
										if (p_arg2 <= CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_DM = p_arg2;
										} else {
											result = "104";
										}
										break;
									case 2:
										if (p_arg2 <= CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_QR_Maxi_Aztec = p_arg2;
										} else {
											result = "104";
										}
										break;
									case 3:
										if (p_arg2 <= CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_1D_Stacked_Postal = p_arg2;
										} else {
											result = "104";
										}
										break;
									// Selector 4 has no setting and is refused, as in the getter.
									case 4:
										result = "102";
										break;
									case 5:
										if (p_arg2 <= CameraConnector.param_numberOfCodes) {
											CameraConnector.param_max_DotCode = p_arg2;
										} else {
											result = "104";
										}
										break;
									default:
										result = "102";
										break;
								}
							}
						} else {
							result = "102";
						}
						break;
					case SYMBOL_TELEPEN:
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// SYMBOL_TELEPEN switches its whole code mask rather than a subcode,
							// and only 1 means on.
							if (p_arg1 == 1) {
								BarcodeScanner.MWBenableCode(mw_command_arg1);
							} else {
								BarcodeScanner.MWBdisableCode(mw_command_arg1);
							}
						} else {
							result = "102";
						}
						break;
					case LIGHT_INTERNAL_ENABLE:
						// When the camera mode is neither 0 nor 3, the request changes nothing and
						// the result stays empty, with no error code.
						if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
							// the flash setting only applies in camera modes 0 and 3
							if (CameraConnector.param_cameraMode == 0 || CameraConnector.param_cameraMode == 3) {
								CameraConnector.param_startWithFlash = ((p_arg1 == 1) ? true : false);
							}
						} else {
							result = "102";
						}
						break;
				}
			} else if (p_operation == Operation.OTHER) {
				// OTHER handles TRIGGER and BEEP, which both answer "501" with no other effect
				// here; any other command in this group leaves the result empty.
				switch (command) {
					case TRIGGER:
						result = "501";
						break;
					case BEEP:
						result = "501";
						break;
				}
			}

			/*****************************************************************************************************************/
			/**   EXTENDED (set only)                                                                                       **/
			/*****************************************************************************************************************/
		} else if (commandOrdinal >= commandGroups[5] && p_operation == Operation.SET) {
			// Extended group. Only SET is handled, so a GET on these commands passes every branch
			// and returns an empty string.
			switch (command) {
				case DECODER_THREADS_USED:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
						// A thread count outside 1 to MAX_THREADS is not refused but replaced by
						// PartialView.MAX_THREADS; 0, for example, selects the maximum.
						if (p_arg1 >= 1 && p_arg1 <= PartialView.MAX_THREADS) {
							PartialView.param_maxThreads = p_arg1;
						} else {
							PartialView.param_maxThreads = PartialView.MAX_THREADS;
						}
					} else {
						result = "102";
					}
					break;
				case DECODER_TARGET_DECODING:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
						CameraConnector.param_targetDecodingEnabled = ((p_arg1 == 1) ? true : false);
					} else {
						result = "102";
					}
					break;
				case DECODER_CENTERING_WINDOW:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 4) {
						// Four values are needed but run receives only three, so the left edge
						// comes from this instance's mw_command_arg1 and top, width and height
						// from p_arg1 to p_arg3.
						CameraConnector.param_targetDecodingLeftPosition = mw_command_arg1;
						CameraConnector.param_targetDecodingTopPosition = p_arg1;
						CameraConnector.param_targetDecodingWidth = p_arg2;
						CameraConnector.param_targetDecodingHeight = p_arg3;
					} else {
						result = "102";
					}
					break;
				case DECODER_DISPLAY_TARGET:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
						CameraConnector.param_displayTargetEnabled = ((p_arg1 == 1) ? true : false);
					} else {
						result = "102";
					}
					break;
				case DECODER_ROI_PERCENT:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 4) {
						// Packs the same four-value order, mw_command_arg1 first, for
						// PartialView.setDecoderROI, passing CameraConnector.usePercentageROI and
						// true with it.
						int[] args_casted = {mw_command_arg1, p_arg1, p_arg2, p_arg3};
						PartialView.setDecoderROI(args_casted, CameraConnector.usePercentageROI, true);
					} else {
						result = "102";
					}
					break;
				case CAMERA_ZOOM:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
						// The zoom level is stored without any range check.
						PartialView.zoomLevel = p_arg1;
					} else {
						result = "102";
					}
					break;
				case CAMERA_ZOOM_PERCENT:
					if (p_dmcc_arg_count == -1 || p_dmcc_arg_count == 1) {
						// Both zoom level fields receive the same value, with no range check.
						PartialView.param_ZoomLevel1 = p_arg1;
						PartialView.param_ZoomLevel2 = p_arg1;
					} else {
						result = "102";
					}
					break;
			}
		}

		// Every branch above only assigns result, so this single return covers all paths.
		return result;
	}

}
