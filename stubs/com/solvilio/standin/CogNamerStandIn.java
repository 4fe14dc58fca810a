package com.solvilio.standin;

import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.ModelNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the discovery side of a barcode reader on the network: the CogNamer UDP protocol on
 * port 1069, built from the SDK's own packet and record classes. It binds its own loopback address
 * (for example 127.0.0.2), answers an identify packet with a hello packet describing itself, sends
 * a bootup packet on request, and keeps the flash, IP assign and restart packets addressed to its
 * MAC address in {@link #received} for the caller to read.
 */
public class CogNamerStandIn
{
	public static final int DEVICE_TYPE = 1280;
	public static final String MODEL = "SR-100";
	public static final String SERIAL = "SN0001";
	public static final String FIRMWARE = "1.0.0";
	public static final String DESCRIPTION = "Loopback reader";

	/** Flash, IP assign and restart packets for this device, in arrival order. */
	public final BlockingQueue<CogNamerPacket> received = new LinkedBlockingQueue<CogNamerPacket>();

	private final InetAddress mAddress;
	private final byte[] mMac;
	private final String mHostName;
	private final long mTelnetPort;
	private final DatagramSocket mSocket;
	private final Thread mThread;

	public CogNamerStandIn(InetAddress address, byte[] mac, String hostName, int telnetPort) throws IOException
	{
		mAddress = address;
		mMac = mac;
		mHostName = hostName;
		mTelnetPort = telnetPort;
		mSocket = new DatagramSocket(null);
		mSocket.setReuseAddress(true);
		mSocket.bind(new InetSocketAddress(address, CogNamer.COGNAMER_PORT));
		mThread = new Thread(this::receiveLoop, "CogNamerStandIn");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Announces this device to the CogNamer port of the given address. */
	public void sendBootup(InetAddress to) throws IOException
	{
		send(describe(new BootupPacket()), new InetSocketAddress(to, CogNamer.COGNAMER_PORT));
	}

	/** Stops receiving and waits briefly for the receive thread to end. */
	public void close()
	{
		mSocket.close();
		try
		{
			mThread.join(2000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private CogNamerPacket describe(CogNamerPacket packet)
	{
		packet.getRecords().add(new DeviceTypeRecord(DEVICE_TYPE));
		packet.getRecords().add(new MacAddressRecord(mMac));
		packet.getRecords().add(new HostNameRecord(mHostName));
		packet.getRecords().add(new IpAddressRecord(mAddress));
		packet.getRecords().add(new ModelNumberRecord(MODEL));
		packet.getRecords().add(new SerialNumberRecord(SERIAL));
		packet.getRecords().add(new FirmwareVersionRecord(FIRMWARE));
		packet.getRecords().add(new DescriptionRecord(DESCRIPTION));
		packet.getRecords().add(new ServicesRecord(Collections.singletonMap("telnet", mTelnetPort)));
		return packet;
	}

	private void send(CogNamerPacket packet, InetSocketAddress to) throws IOException
	{
		byte[] buffer = packet.createPacketBuffer();
		mSocket.send(new DatagramPacket(buffer, buffer.length, to));
	}

	/** The first record of the given type, or null. */
	private static CogNamerRecord find(CogNamerPacket packet, int type)
	{
		for (CogNamerRecord record : packet.getRecords())
			if (record.getType() == type)
				return record;
		return null;
	}

	private void receiveLoop()
	{
		byte[] buffer = new byte[1024];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		while (!mSocket.isClosed())
		{
			try
			{
				mSocket.receive(datagram);
				CogNamerPacket packet = CogNamerPacket.fromBytes(buffer, datagram.getLength());
				if (packet instanceof IdentifyPacket)
				{
					// An identify packet that names a device type is answered only by that type.
					CogNamerRecord type = find(packet, new DeviceTypeRecord().getType());
					if (type == null || ((DeviceTypeRecord) type).getDeviceType() == DEVICE_TYPE)
						send(describe(new HelloPacket()), (InetSocketAddress) datagram.getSocketAddress());
				}
				else if (packet != null && (packet.getCommand() == CogNamerPacket.COMMAND_FLASH
						|| packet.getCommand() == CogNamerPacket.COMMAND_IP_ASSIGN
						|| packet.getCommand() == CogNamerPacket.COMMAND_RESTART))
				{
					CogNamerRecord mac = find(packet, new MacAddressRecord().getType());
					if (mac != null && Arrays.equals(mac.getData(), mMac))
						received.add(packet);
				}
			}
			catch (IOException e)
			{
				// Closing the socket ends the loop.
			}
		}
	}
}
