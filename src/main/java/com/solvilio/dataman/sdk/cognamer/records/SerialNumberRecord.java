package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * Represents the SerialNumber record for CogNamer in discovery packets. The whole payload is the
 * UTF-8 text, so the record length is its byte count.
 */
public class SerialNumberRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>SerialNumberRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public SerialNumberRecord() {
		// 0x20 | 0x06 = 38, the type that fromStream maps to SerialNumberRecord.
		mType = 0x20 | 0x06;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>SerialNumberRecord</code> class holding the specified text.
	 * 
	 * @param serialNumber The text of the record.
	 */
	public SerialNumberRecord(String serialNumber) {
		this();
		mData = serialNumber.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the text of the record.
	 * 
	 * @return The payload decoded as UTF-8.
	 */
	public String getSerialNumber() {
		return new String(mData, StandardCharsets.UTF_8);
	}
}
