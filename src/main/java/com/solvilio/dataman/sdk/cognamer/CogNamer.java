/*
 * Sends and receives discovery datagrams on UDP port 1069 through one MulticastSocket shared by
 * both directions. The constructor binds the socket and starts a CogNamerListener on it, which
 * reports incoming packets to the caller's callback. Outgoing packets go through a single-thread
 * executor, so they leave one at a time in queue order without blocking the caller. Identify
 * packets go to a given address, while flash, IP assign and reboot go to the broadcast address.
 */
package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.FlashPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamer
{
	public static final int COGNAMER_PORT = 1069;

	/**
	 * Runs on the send thread; the packet is serialized only when the task runs, and any failure
	 * is logged rather than thrown.
	 */
	private class SendPacketTask implements Runnable
	{
		private CogNamerPacket mPacket;
		private InetAddress mAddress;

		public SendPacketTask(CogNamerPacket packet, InetAddress address)
		{
			mPacket = packet;
			mAddress = address;
		}

		private boolean isBroadcastAddress(InetAddress address)
		{
			for(byte addressByte : mAddress.getAddress())
			{
				if(addressByte == (byte)255)
					return true;
			}
			return false;
		}

		public void run()
		{
			try
			{
				byte[] packetBuffer = mPacket.createPacketBuffer();
				// The flag is set for each packet because the same socket also sends unicast
				// identify packets.
				mCognamerSocket.setBroadcast(isBroadcastAddress(mAddress));
				mCognamerSocket.send(new DatagramPacket(
						packetBuffer,
						packetBuffer.length,
						new InetSocketAddress(mAddress,COGNAMER_PORT)));
			}
			catch (Exception e)
			{
				if(mLogger!=null)
					mLogger.log("SendPacketTask.run()", "Error sending datagram packet", e);
			}
		}
	}

	/**
	 * One worker thread keeps sends in order and off the caller's thread.
	 */
	private ExecutorService mSendPacketExecutor = Executors.newSingleThreadExecutor();
	private MulticastSocket mCognamerSocket;
	private CogNamerListener mListener;
	private Logger mLogger;
	/** Where flash, IP assign and reboot go; the system property solvilio.cognamer.broadcast may name another address. */
	private final String mBroadcastAddress = System.getProperty("solvilio.cognamer.broadcast", "255.255.255.255");
	
	/**
	 * If port 1069 cannot be bound the exception propagates and no listener is started.
	 */
	public CogNamer(CogNamerListener.OnCogNamerPacketArrivedListener listener) throws Exception
	{
		mCognamerSocket = openCognamerSocket();
        mListener = new CogNamerListener(mCognamerSocket);
    	mListener.start(listener);
	}
	
	private MulticastSocket openCognamerSocket() throws Exception
	{
		return new MulticastSocket(COGNAMER_PORT);
	}
	
	public void sendPacket(CogNamerPacket packet, InetAddress address)
	{
		mSendPacketExecutor.execute(new SendPacketTask(packet,address));
	}
	
	public void sendIdentifier(InetAddress address)
	{
		sendIdentifier(address,1280);
	}
	
	/**
	 * A null address sends nothing; deviceType 0 sends the identify packet without a device type
	 * record.
	 */
	public void sendIdentifier(InetAddress address, int deviceType)
	{
		if(address!=null)
		{
			IdentifyPacket ipacket = new IdentifyPacket();
			if(deviceType!=0)
				ipacket.getRecords().add(new DeviceTypeRecord(deviceType));
			sendPacket(ipacket,address);
		}
	}
	
	/**
	 * Flash, IP assign and reboot always go to mBroadcastAddress, and the MAC inside
	 * the packet selects the device. Failures are swallowed.
	 */
	public void sendFlash(byte[] macAddress)
	{
		try
		{
			InetAddress fullbroadcast = InetAddress.getByName(mBroadcastAddress);
			FlashPacket packet = new FlashPacket(macAddress);
			sendPacket(packet, fullbroadcast);
		}
		catch(Exception e)
		{
			
		}
	}

	public void sendIpAssign(byte[] macAddress, InetAddress ipAddress, NetworkSettingsRecord.NetworkSettings settings, String hostName, String userName, String password)
	{
		try
		{
			InetAddress fullbroadcast = InetAddress.getByName(mBroadcastAddress);
			IpAssignPacket packet = new IpAssignPacket(macAddress, ipAddress, settings, hostName, userName, password);
			sendPacket(packet, fullbroadcast);
		}
		catch(Exception e)
		{
			
		}
	}

	public void sendReboot(byte[] macAddress, String userName, String password)
	{
		try
		{
			InetAddress fullbroadcast = InetAddress.getByName(mBroadcastAddress);
			RestartPacket packet = new RestartPacket(macAddress, userName, password);
			sendPacket(packet, fullbroadcast);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * The listener is stopped before the socket is closed. Closing the socket ends the listener's
	 * blocked receive. The send thread is shut down as well. Calling this twice is harmless.
	 */
	public void close()
	{
		mSendPacketExecutor.shutdown();
		if(mListener!=null)
		{
			mListener.stop();
			mListener = null;
		}
			
		if(mCognamerSocket!=null)
		{
			mCognamerSocket.close();
			mCognamerSocket = null;			
		}
	}

	public Logger getLogger() {
		return mLogger;
	}

	/**
	 * The logger is also forwarded to the listener while one exists, so sending and receiving log
	 * to the same place.
	 */
	public void setLogger(Logger mLogger) {
		this.mLogger = mLogger;
		if(mListener!=null)
			mListener.setLogger(mLogger);
	}
}
