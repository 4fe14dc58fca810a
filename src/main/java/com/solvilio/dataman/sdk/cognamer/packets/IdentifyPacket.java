package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * Asks devices to answer with a hello packet. A DeviceType record added to it limits the answer to devices of that type.
 */
public class IdentifyPacket extends CogNamerPacket
{
	public IdentifyPacket()
	{
		super(COMMAND_IDENTIFY);
	}
}
