/*
 * Receives discovery datagrams on a socket it is given and hands each parsed packet to one
 * callback. start runs a single background task that loops on receive, drops packets from the
 * wildcard address, parses the rest and filters locally sent ones before calling the callback with
 * the sender's address and port. stop shuts the executor down and clears the callback; the loop
 * itself ends only when receive throws.
 */
package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamerListener
{
	public interface OnCogNamerPacketArrivedListener
	{
		void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress address);
	}
	
	private class ListenerTask implements Runnable
	{
		public void run()
		{
			// One 1024-byte buffer and packet object are reused for every receive.
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer,buffer.length);
			while(true)
			{
				try
				{
					// Closing the shared socket makes this blocked call throw SocketException,
					// which ends the loop silently; other I/O errors are logged first.
					mListenerSocket.receive(packet);
				}
				catch(SocketException se)
				{
					return;
				}
				catch (IOException e)
				{
					if(mLogger!=null)
						mLogger.log("ListenerTask.run()", "Packet receive has failed", e);
					return;
				}
				
				if(!packet.getAddress().isAnyLocalAddress())
				{
					try
					{
						// A packet that fails to parse is logged and the loop moves on.
						processIncomingData(packet);
					}
					catch(Exception e)
					{
						if(mLogger!=null)
							mLogger.log("ListenerTask.run()", "Invalid packet received", e);
					}
				}
			}
		}
		
		private void processIncomingData(DatagramPacket packet)
		{
			// Only the received length is parsed; a null result drops the datagram without
			// logging.
			CogNamerPacket cogNamerPacket = CogNamerPacket.fromBytes(packet.getData(),packet.getLength());
			if(cogNamerPacket==null)
				return;
			// Packets sent from the local address are ignored, except for hello, bootup and commands 7 and 9
			if(!(cogNamerPacket.getCommand()==CogNamerPacket.COMMAND_HELLO || cogNamerPacket.getCommand()==7 ||
					cogNamerPacket.getCommand()==9 || cogNamerPacket.getCommand()==CogNamerPacket.COMMAND_BOOTUP)
					&& mIpAddress.equals(packet.getAddress()))
				return;
			try
			{
				// Callback exceptions are caught here so a failing handler cannot end the receive
				// loop.
				if(mOnCogNamerPacketArrivedListener!=null)
					mOnCogNamerPacketArrivedListener.onCogNamerPacketArrived(cogNamerPacket, 
							new InetSocketAddress(packet.getAddress(),packet.getPort()));

			}
			catch(Exception e)
			{
				if(mLogger!=null)
					mLogger.log("processIncomingData","Exception occurred in CogNamerPacketArrived event.",e);
			}
		}
	}
	
	private ExecutorService mListenerExecutor;
	private OnCogNamerPacketArrivedListener mOnCogNamerPacketArrivedListener;
	private MulticastSocket mListenerSocket;
	/**
	 * The socket's local address, taken once and compared with each sender.
	 */
	private InetAddress mIpAddress;
	private Logger mLogger;
	
	public CogNamerListener(MulticastSocket socket)
	{
		mListenerSocket = socket;
		mIpAddress = socket.getLocalAddress();
	}
	
	public void start(OnCogNamerPacketArrivedListener listener)
	{
		// A second start while running is ignored and keeps the first callback; after stop, start
		// creates a new executor.
		if(mListenerExecutor!=null && !mListenerExecutor.isShutdown())
			return;

		mOnCogNamerPacketArrivedListener = listener;
		try
		{
			mListenerExecutor = Executors.newSingleThreadExecutor();
			mListenerExecutor.execute(new ListenerTask());
		}
		catch(Exception e)
		{
			mOnCogNamerPacketArrivedListener = null;
		}
	}
	
	public void stop()
	{
		if(mListenerExecutor!=null)
			mListenerExecutor.shutdown();
		mOnCogNamerPacketArrivedListener = null;
	}

	public void setLogger(Logger logger) {
		mLogger = logger;
	}
}
