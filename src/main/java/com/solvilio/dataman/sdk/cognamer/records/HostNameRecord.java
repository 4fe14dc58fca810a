package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * Represents the HostName record for CogNamer in discovery packets. The whole payload is the
 * UTF-8 text, so the record length is its byte count.
 */
public class HostNameRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>HostNameRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public HostNameRecord() {
		// 0x20 | 0x02 = 34, the type that fromStream maps to HostNameRecord.
		mType = 0x20 | 0x02;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>HostNameRecord</code> class holding the specified text.
	 * 
	 * @param hostName The text of the record.
	 */
	public HostNameRecord(String hostName) {
		this();
		mData = hostName.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the text of the record.
	 * 
	 * @return The payload decoded as UTF-8.
	 */
	public String getHostName() {
		return new String(mData, StandardCharsets.UTF_8);
	}
}
