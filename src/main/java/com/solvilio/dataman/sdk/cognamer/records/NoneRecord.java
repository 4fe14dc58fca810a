package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the None record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class NoneRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>NoneRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public NoneRecord() {
		// 0, the type that fromStream maps to NoneRecord.
		mType = 0;
		mData = new byte[0];
	}
}
