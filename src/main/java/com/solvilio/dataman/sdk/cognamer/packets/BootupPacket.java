package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * Sent by a device on its own when it starts, carrying the same records as a hello packet.
 */
public class BootupPacket extends CogNamerPacket
{
	public BootupPacket()
	{
		super(COMMAND_BOOTUP);
	}
}
