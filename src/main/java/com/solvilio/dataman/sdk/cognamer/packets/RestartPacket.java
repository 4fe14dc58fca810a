package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

/**
 * Asks the device with the given MAC address to restart. The credentials are those of a user
 * allowed to restart it.
 */
public class RestartPacket extends CogNamerPacket
{
	public RestartPacket(byte[] macAddress, String userName, String password)
	{
		super(COMMAND_RESTART);
		getRecords().add(new MacAddressRecord(macAddress));
		getRecords().add(new CredentialsRecord(userName, password));
	}
}
