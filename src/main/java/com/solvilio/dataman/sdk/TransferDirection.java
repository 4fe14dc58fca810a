package com.solvilio.dataman.sdk;

/**
 * Direction of a binary data transfer.
 */
public enum TransferDirection {
	/**
	 * From the DataMan device to the SDK.
	 */
	Incoming,
	/**
	 * From the SDK to the DataMan device.
	 */
	Outgoing
}
