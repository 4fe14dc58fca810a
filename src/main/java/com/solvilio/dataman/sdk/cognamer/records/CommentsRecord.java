package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the Comments record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class CommentsRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>CommentsRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public CommentsRecord() {
		// 0x20 | 0x0D = 45, the type that fromStream maps to CommentsRecord.
		mType = 0x20 | 0x0D;
		mData = new byte[0];
	}
}
