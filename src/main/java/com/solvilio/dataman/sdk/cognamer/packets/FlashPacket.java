package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

/**
 * Asks the device with the given MAC address to make itself seen, for example by flashing a light.
 */
public class FlashPacket extends CogNamerPacket
{
	public FlashPacket(byte[] macAddress)
	{
		super(COMMAND_FLASH);
		getRecords().add(new MacAddressRecord(macAddress));
	}
}
