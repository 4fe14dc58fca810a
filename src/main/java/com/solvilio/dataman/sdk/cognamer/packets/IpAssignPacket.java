package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.InetAddress;

/**
 * Gives the device with the given MAC address its IP address, network settings and host name. The
 * credentials are those of a user allowed to change them.
 */
public class IpAssignPacket extends CogNamerPacket
{
	public IpAssignPacket(byte[] macAddress, InetAddress ipAddress, NetworkSettingsRecord.NetworkSettings settings, String hostName, String userName, String password)
	{
		super(COMMAND_IP_ASSIGN);
		getRecords().add(new MacAddressRecord(macAddress));
		getRecords().add(new IpAddressRecord(ipAddress));
		getRecords().add(new NetworkSettingsRecord(settings));
		getRecords().add(new HostNameRecord(hostName));
		getRecords().add(new CredentialsRecord(userName, password));
	}
}
