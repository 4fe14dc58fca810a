/*
 * Connects to a scanner over a plain TCP socket, by default on port 23, and maps stream reads onto
 * the base class contract. connectImpl opens the socket and caches its streams, reads and writes
 * go straight to those streams, and disconnectImpl closes and clears them.
 */
package com.solvilio.dataman.sdk;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

class EthernetConnector extends SystemConnectorBase
{
	private InetAddress mAddress;
	private int mPort;

	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	EthernetConnector(InetAddress address)
	{
		this(address, 23);
	}

	EthernetConnector(InetAddress address, int port)
	{
		super();

		mAddress = address;
		mPort = port;
	}

	InetAddress getAddress()
	{
		return mAddress;
	}

	int getPort()
	{
		return mPort;
	}

	@Override
	protected int connectImpl(int timeout) throws Exception
	{
		Date startTime = new Date();

		mSocket = new Socket();
		// A timeout of 0 means no connect limit, per java.net.Socket.
		mSocket.connect(new InetSocketAddress(mAddress, mPort), timeout);

		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();

		int connectionTimeMS = (int)(new Date().getTime() - startTime.getTime());

		log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", mAddress.toString(), mPort));

		// Returned so the base class can subtract the connect time from the authentication
		// timeout.
		return connectionTimeMS;
	}
	
	@Override
	protected void disconnectImpl() throws Exception
	{
		// Each resource is set to null after closing, so a repeated call skips it.
		if (mInputStream != null)
		{
			mInputStream.close();
			mInputStream = null;
		}

		if (mOutputStream != null)
		{
			mOutputStream.close();
			mOutputStream = null;
		}

		if (mSocket != null)
		{
			mSocket.close();
			mSocket = null;
		}
	}

	@Override
	protected void writeImpl(byte[] buffer, int offset, int count) throws Exception
	{
		mOutputStream.write(buffer, offset, count);
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count)
	{
		log("EthernetConnector.readImpl", "Reading...");

		try {
			// Blocks until data arrives. End of stream returns -1, and any exception also yields
			// -1.
			return mInputStream.read(buffer, offset, count);
		}
		catch (Exception e) {
			if (mConnectionState != ConnectionState.Disconnected)
				log( "EthernetConnector.readImpl", "Exception occured: " + e.getMessage() );
		}

		return -1;
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout)
	{
		log("EthernetConnector.readImpl", String.format("Reading with timeout (%dms)...", timeout));

		try {
			mSocket.setSoTimeout(timeout);
			return mInputStream.read(buffer, offset, count);
		}
		catch (InterruptedIOException e) {
			if (mConnectionState != ConnectionState.Disconnected)
			{
				log("EthernetConnector.readImpl", "Operation timed out.");
				return 0;
			}
		}
		catch (Exception e) {
			if (mConnectionState != ConnectionState.Disconnected)
				log( "EthernetConnector.readImpl", "Exception occured: " + e.getMessage() );
		}
		finally {
			// Restores blocking reads without a limit for the untimed readImpl.
			try { mSocket.setSoTimeout(0); } catch (Exception e) { }
		}

		return -1;
	}
}
