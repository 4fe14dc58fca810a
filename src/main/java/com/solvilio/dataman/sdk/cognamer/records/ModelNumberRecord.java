package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * Represents the ModelNumber record for CogNamer in discovery packets. The whole payload is the
 * UTF-8 text, so the record length is its byte count.
 */
public class ModelNumberRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>ModelNumberRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public ModelNumberRecord() {
		// 0x20 | 0x05 = 37, the type that fromStream maps to ModelNumberRecord.
		mType = 0x20 | 0x05;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>ModelNumberRecord</code> class holding the specified text.
	 * 
	 * @param modelNumber The text of the record.
	 */
	public ModelNumberRecord(String modelNumber) {
		this();
		mData = modelNumber.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the text of the record.
	 * 
	 * @return The payload decoded as UTF-8.
	 */
	public String getModelNumber() {
		return new String(mData, StandardCharsets.UTF_8);
	}
}
