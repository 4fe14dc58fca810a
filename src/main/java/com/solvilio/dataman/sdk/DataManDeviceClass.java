package com.solvilio.dataman.sdk;

/**
 * The kind of device a DataManSystem talks to.
 */
public enum DataManDeviceClass {
	/**
	 * An MX device, over the MX Connect service, USB or Bluetooth.
	 */
	MX,
	/**
	 * The camera of the mobile device.
	 */
	PhoneCamera,
	/**
	 * A reader on the network.
	 */
	Network
}
