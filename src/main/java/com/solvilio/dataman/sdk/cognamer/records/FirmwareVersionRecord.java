package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * Represents the FirmwareVersion record for CogNamer in discovery packets. The whole payload is the
 * UTF-8 text, so the record length is its byte count.
 */
public class FirmwareVersionRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>FirmwareVersionRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public FirmwareVersionRecord() {
		// 0x20 | 0x07 = 39, the type that fromStream maps to FirmwareVersionRecord.
		mType = 0x20 | 0x07;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>FirmwareVersionRecord</code> class holding the specified text.
	 * 
	 * @param firmwareVersion The text of the record.
	 */
	public FirmwareVersionRecord(String firmwareVersion) {
		this();
		mData = firmwareVersion.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the text of the record.
	 * 
	 * @return The payload decoded as UTF-8.
	 */
	public String getFirmwareVersion() {
		return new String(mData, StandardCharsets.UTF_8);
	}
}
