package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Represents the DeviceType record for CogNamer in discovery packets. The payload is the device
 * type as an unsigned 32-bit value.
 */
public class DeviceTypeRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>DeviceTypeRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public DeviceTypeRecord() {
		// 0x20 | 0x00 = 32, the type that fromStream maps to DeviceTypeRecord.
		mType = 0x20 | 0x00;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>DeviceTypeRecord</code> class for the specified device
	 * type.
	 * 
	 * @param deviceType The numeric device type.
	 */
	public DeviceTypeRecord(int deviceType) {
		this();
		mData = makeU32(deviceType);
	}

	/**
	 * Gets the numeric device type.
	 * 
	 * @return The device type, or 0 if the payload is shorter than 4 bytes.
	 */
	public int getDeviceType() {
		try {
			return (int) readU32(new ByteArrayInputStream(mData));
		} catch (IOException e) {
			return 0;
		}
	}
}
