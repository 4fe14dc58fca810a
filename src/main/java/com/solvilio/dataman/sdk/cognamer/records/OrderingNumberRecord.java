package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the OrderingNumber record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class OrderingNumberRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>OrderingNumberRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public OrderingNumberRecord() {
		// 0x20 | 0x0A = 42, the type that fromStream maps to OrderingNumberRecord.
		mType = 0x20 | 0x0A;
		mData = new byte[0];
	}
}
