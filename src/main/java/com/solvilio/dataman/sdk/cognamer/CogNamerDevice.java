/*
 * Holds what a device announced about itself in a hello or bootup packet, as a Serializable
 * snapshot. The constructor walks the packet's records once and copies each known record type into
 * fields; unknown types are ignored, a repeated type overwrites the earlier value, and anything
 * not announced stays null, 0 or false. The getters only return those fields, and no method here
 * changes them after construction.
 */
package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.ModelNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.io.Serializable;
import java.net.InetAddress;

public class CogNamerDevice implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Numeric type code from the device type record; getType turns it into text.
	 */
	private int mDeviceType;
	private String mName;
	private InetAddress mIpAddress;
	/**
	 * Telnet port from the services record; 0 when that record or its telnet entry is absent.
	 */
	private int mPort;
	private InetAddress mSubnetMask;
	private InetAddress mDefaultGateway;
	private byte[] mMacAddress;
	/**
	 * Text form of the MAC produced by the same record as the raw bytes, so the two always agree.
	 */
	private String mMacAddressFormatted;
	private String mSerialNumber;
	private boolean mDhcpEnabled;
	private String mFirmwareVersion;
	private String mModelNumber;
	private String mSystemDescription;
    private boolean mLinkLocalIP;
    private String mDomain;
    private InetAddress mDnsServer;

    /**
     * Only hello and bootup packets can build a device; both delegate to the private constructor,
     * which reads records the same way for either.
     */
    public CogNamerDevice(HelloPacket fromPacket) {
        this((CogNamerPacket) fromPacket);
    }

	public CogNamerDevice(BootupPacket fromPacket) {
        this((CogNamerPacket) fromPacket);
	}

    private CogNamerDevice(CogNamerPacket fromPacket) {
        // The type code chooses the cast, so a record whose code does not match its class throws
        // ClassCastException and no device is built.
        for(CogNamerRecord record : fromPacket.getRecords())
        {
            switch(record.getType())
            {
                case 32: // device type
                    mDeviceType = ((DeviceTypeRecord)record).getDeviceType();
                    break;

                case 33: // MAC address
                    MacAddressRecord macAddressRecord = (MacAddressRecord)record;
                    mMacAddress = macAddressRecord.getMacAddress();
                    mMacAddressFormatted = macAddressRecord.getFormattedMacAddress();
                    break;

                case 34: // host name
                    mName = ((HostNameRecord)record).getHostName();
                    break;

                case 35: // IP address
                    mIpAddress = ((IpAddressRecord)record).getAddress();
                    break;

                case 36: // network settings
                    // All six network values come from one settings record and are set together;
                    // without that record the gateway, mask, domain and DNS server stay null and
                    // both flags false.
                    NetworkSettingsRecord networkSettingsRecord = (NetworkSettingsRecord)record;
                    mDomain = networkSettingsRecord.getNetworkSettings().getDomain();
                    mDefaultGateway = networkSettingsRecord.getNetworkSettings().getGateway();
                    mSubnetMask = networkSettingsRecord.getNetworkSettings().getSubnetMask();
                    mDhcpEnabled = networkSettingsRecord.getNetworkSettings().isDhcpBased();
                    mDnsServer = networkSettingsRecord.getNetworkSettings().getDnsServer();
                    mLinkLocalIP = networkSettingsRecord.getNetworkSettings().isLinkLocalIp();
                    break;

                case 37: // model number
                    mModelNumber = ((ModelNumberRecord)record).getModelNumber();
                    break;

                case 38: // serial number
                    mSerialNumber = ((SerialNumberRecord)record).getSerialNumber();
                    break;

                case 39: // firmware version
                    mFirmwareVersion = ((FirmwareVersionRecord)record).getFirmwareVersion();
                    break;

                case 40: // description
                    mSystemDescription = ((DescriptionRecord)record).getDescription();
                    break;

                case 43: // services
                    // The port is the telnet entry of the services record. If the entry is missing,
                    // the exception is swallowed and mPort stays 0.
                    try {
                        mPort = ((ServicesRecord) record).getServices().get("telnet").intValue();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }
	
	public int getDeviceType()
	{
		return mDeviceType;
	}
	
	/**
	 * A device with no type record passes code 0 to CogNamerDeviceType.toString.
	 */
	public String getType()
	{
		return CogNamerDeviceType.toString(mDeviceType);
	}
	
	public String getName()
	{
		return mName;
	}

	public InetAddress getIpAddress()
	{
		return mIpAddress;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public InetAddress getSubnetMask()
	{
		return mSubnetMask;
	}
	
	public InetAddress getDefaultGateway()
	{
		return mDefaultGateway;
	}
	
	public String getMacAddressFormatted()
	{
		return mMacAddressFormatted;
	}

    /**
     * Returns the array this object holds, not a copy, so changing it changes this device's MAC
     * bytes.
     */
    public byte[] getMacAddress()
    {
        return mMacAddress;
    }
	
	public String getSerialNumber()
	{
		return mSerialNumber;
	}
	
	public boolean isDhcpEnabled()
	{
		return mDhcpEnabled;
	}
	
	public String getModelNumber()
	{
		return mModelNumber;
	}
	
	public String getFirmwareVersion()
	{
		return mFirmwareVersion;
	}
	
	public String getSystemDescription()
	{
		return mSystemDescription;
	}

    public boolean isLinkLocalIP() {
        return mLinkLocalIP;
    }

    public String getDomain() {
        return mDomain;
    }

    public InetAddress getDnsServer() {
        return mDnsServer;
    }

    /**
     * Only the name and IP address are printed; the other fields are left out.
     */
    @Override
	public String toString()
	{
		return "CogNamerDevice [mName=" + mName
				+ ", mIpAddress=" + mIpAddress + "]";
	}
}
