package com.solvilio.dataman.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Bluetooth link over an RFCOMM socket to the device's serial port service.
 */
class BluetoothConnector extends SystemConnectorBase
{
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice mDevice;

	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	BluetoothConnector(BluetoothDevice device)
	{
		super();

		mDevice = device;
	}

	/**
	 * BluetoothSocket.connect takes no timeout; it blocks until the link is up or fails.
	 */
	@SuppressLint("MissingPermission")
	@Override
	protected int connectImpl(int timeout) throws Exception
	{
		Date startTime = new Date();

		mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		mSocket.connect();

		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();

		log("BluetoothConnector.connectImpl", "RFCOMM connection opened to " + mDevice.getAddress());

		return (int)(new Date().getTime() - startTime.getTime());
	}

	@Override
	protected void disconnectImpl() throws Exception
	{
		// Streams are closed before the socket. Each field is nulled, so a second call does
		// nothing.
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
		try {
			return mInputStream.read(buffer, offset, count);
		}
		catch (Exception e) {
			// Failures after disconnect come from the closed socket and are not logged; -1 is
			// returned either way.
			if (mConnectionState != ConnectionState.Disconnected)
				log("BluetoothConnector.readImpl", "Exception occured: " + e.getMessage());
		}

		return -1;
	}

	/**
	 * The socket's stream has no read timeout, so this polls available() until data arrives. A
	 * timeout returns 0 (no data yet); 0 as timeout waits without limit.
	 */
	@Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout)
	{
		long deadline = new Date().getTime() + timeout;

		try {
			while (timeout > 0 && mInputStream.available() == 0)
			{
				if (new Date().getTime() >= deadline)
				{
					log("BluetoothConnector.readImpl", "Operation timed out.");
					return 0;
				}
				Thread.sleep(10);
			}
			return mInputStream.read(buffer, offset, count);
		}
		catch (Exception e) {
			if (mConnectionState != ConnectionState.Disconnected)
				log("BluetoothConnector.readImpl", "Exception occured: " + e.getMessage());
		}

		return -1;
	}
}
