package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * Represents the Description record for CogNamer in discovery packets. The whole payload is the
 * UTF-8 text, so the record length is its byte count.
 */
public class DescriptionRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>DescriptionRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public DescriptionRecord() {
		// 0x20 | 0x08 = 40, the type that fromStream maps to DescriptionRecord.
		mType = 0x20 | 0x08;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>DescriptionRecord</code> class holding the specified text.
	 * 
	 * @param description The text of the record.
	 */
	public DescriptionRecord(String description) {
		this();
		mData = description.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the text of the record.
	 * 
	 * @return The payload decoded as UTF-8.
	 */
	public String getDescription() {
		return new String(mData, StandardCharsets.UTF_8);
	}
}
