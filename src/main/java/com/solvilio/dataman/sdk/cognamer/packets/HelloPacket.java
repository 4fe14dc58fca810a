package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * A device's answer to an identify packet, carrying records that describe the device.
 */
public class HelloPacket extends CogNamerPacket
{
	public HelloPacket()
	{
		super(COMMAND_HELLO);
	}
}
