package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the GroupName record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class GroupNameRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>GroupNameRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public GroupNameRecord() {
		// 0x20 | 0x09 = 41, the type that fromStream maps to GroupNameRecord.
		mType = 0x20 | 0x09;
		mData = new byte[0];
	}
}
