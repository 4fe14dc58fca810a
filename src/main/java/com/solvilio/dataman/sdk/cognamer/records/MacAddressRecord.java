package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Represents the CogNamer record that provides Ethernet (IEEE 802.3) MAC
 * address information to host systems.
 */
public class MacAddressRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>MacAddressRecord</code> class. Since
	 * this constructor does not populate the MAC address data, which should be
	 * assigned using the {@link #setMacAddress(byte[]) setMacAddress()} method,
	 * this constructor should only be called by the {@link CogNamerRecord}
	 * class using the {@link CogNamerRecord#fromStream(java.io.InputStream)} method.
	 */
	public MacAddressRecord() {
		// An empty array rather than null, so getLength() is 0 and getFormattedMacAddress()
		// returns "".
		this(new byte[0]);
	}

	/**
	 * Creates a new instance of the <code>MacAddressRecord</code> class with
	 * the MAC address information specified. The IEEE 802.3 MAC address should
	 * be specified as an array of bytes in big-endian form.
	 * 
	 * @param address The IEEE 802.3 MAC address in big-endian form as an array
	 *                of bytes.
	 */
	public MacAddressRecord(byte[] address) {
		// 0x20 | 0x01 = 33, the type that fromStream maps to MacAddressRecord.
		mType = 0x20 | 0x01;
		mData = address;
	}

	/**
	 * Gets the IEEE 802.3 MAC address in big-endian form as an array of bytes.
	 * 
	 * @return The MAC address in big-endian form as an array of bytes.
	 */
	public byte[] getMacAddress() {
		// Returns the stored array itself, so changes to it change this record.
		return mData;
	}

	/**
	 * Sets the IEEE 802.3 MAC address in big-endian form as an array of bytes.
	 * 
	 * @param address The MAC address in big-endian form as an array of bytes.
	 */
	public void setMacAddress(byte[] address) {
		mData = address;
	}

	/**
	 * Gets the formatted MAC address as a <code>String</code> with values in
	 * the MAC address represented as two-digit hexadecimal values delimited by
	 * colons.
	 * 
	 * @return The MAC address as a formatted <code>String</code>.
	 */
	public String getFormattedMacAddress() {
		// 18 is only the initial capacity. Longer addresses make the builder grow.
		StringBuilder sb = new StringBuilder(18); // 17 is the maximum length of
				  // a formatted MAC address
		if (this.mData != null)
			for (byte b : this.mData) {
				if (sb.length() > 0)
					sb.append(':');
				// For a Byte, %02x prints the unsigned value, so (byte) 0xAB gives "ab". Six bytes
				// give a form like "00:1a:2b:3c:4d:5e".
				sb.append(String.format("%02x", Byte.valueOf(b)));
			}
		return sb.toString();
	}
}
