package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Represents the IpAddress record for CogNamer in discovery packets. The payload is the address
 * bytes in reversed (little-endian) order, as in the NetworkSettings record.
 */
public class IpAddressRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>IpAddressRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public IpAddressRecord() {
		// 0x20 | 0x03 = 35, the type that fromStream maps to IpAddressRecord.
		mType = 0x20 | 0x03;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>IpAddressRecord</code> class holding the specified
	 * address.
	 * 
	 * @param address The IP address.
	 */
	public IpAddressRecord(InetAddress address) {
		this();
		mData = address.getAddress();
		NetworkUtils.swapByteArray(mData);
	}

	/**
	 * Gets the IP address.
	 * 
	 * @return The IP address, or null if the payload is not 4 or 16 bytes long.
	 */
	public InetAddress getAddress() {
		// A copy is reversed, so the payload itself stays in wire order.
		byte[] address = mData.clone();
		NetworkUtils.swapByteArray(address);
		try {
			return InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
