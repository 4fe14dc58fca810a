package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the LanguageID record for CogNamer in discovery packets. The payload is kept as raw bytes.
 */
public class LanguageIDRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>LanguageIDRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public LanguageIDRecord() {
		// 0x20 | 0x0C = 44, the type that fromStream maps to LanguageIDRecord.
		mType = 0x20 | 0x0C;
		mData = new byte[0];
	}
}
