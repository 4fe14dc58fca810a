package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the KnownSystems record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class KnownSystemsRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>KnownSystemsRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public KnownSystemsRecord() {
		// 1, the type that fromStream maps to KnownSystemsRecord.
		mType = 1;
		mData = new byte[0];
	}
}
