package com.solvilio.dataman.sdk.cognamer;

/**
 * Display names of the device types that CogNamer devices report.
 */
public class CogNamerDeviceType
{
	/**
	 * 1280 is the reader type that CogNamer.sendIdentifier(InetAddress) asks for; any other number
	 * is shown as unknown together with its value.
	 */
	public static String toString(int deviceType)
	{
		switch(deviceType)
		{
		case 1280:
			return "Barcode reader";
		default:
			return "Unknown (" + deviceType + ")";
		}
	}
}
