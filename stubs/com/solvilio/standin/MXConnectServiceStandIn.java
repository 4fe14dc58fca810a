package com.solvilio.standin;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Stand-in for the MX Connect app's service (com.solvilio.mxconnect/.service.MXConnectService, another
 * app, not rebuilt here), which links client apps to an MX reader. It speaks the service's Messenger
 * protocol and hands the DMCC bytes to a {@link ReaderStandIn} in place of the reader: the client
 * registers its Messenger (answered CONNECTED, or CONNECTION_FAILED when told to fail), DATA carries
 * the bytes both ways, DISCONNECT is answered DISCONNECTED, BATTERY_UPDATE is recorded. It runs on
 * the main looper; bind {@link #getBinder()} for {@link #COMPONENT} (under Robolectric with
 * ShadowApplication.setComponentNameAndServiceForBindService).
 */
public class MXConnectServiceStandIn extends Handler
{
	public static final ComponentName COMPONENT = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");

	private static final int REGISTER_EVENT_RECEIVER = 100, DISCONNECT = 101, DATA = 102, BATTERY_UPDATE = 103;
	private static final int CONNECTED = 1001, DISCONNECTED = 1002, CONNECTION_FAILED = 1005;

	/** battery_percentage of the last BATTERY_UPDATE, -1 before any. */
	public volatile int batteryPercentage = -1;
	/** full_disconnect of the last DISCONNECT, null before any. */
	public volatile Boolean fullDisconnect;

	private final ReaderStandIn mReader;
	private volatile boolean mFail;
	private volatile Messenger mClient;

	public MXConnectServiceStandIn(ReaderStandIn reader)
	{
		super(Looper.getMainLooper());
		mReader = reader;
	}

	/** A failing service answers the next registrations CONNECTION_FAILED, as when the reader is busy or offline. */
	public void setFailConnection(boolean fail)
	{
		mFail = fail;
	}

	public IBinder getBinder()
	{
		return new Messenger(this).getBinder();
	}

	@Override
	public void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		try {
			switch (msg.what) {
				case REGISTER_EVENT_RECEIVER:
					mClient = msg.replyTo;
					if (mFail) {
						Bundle error = new Bundle();
						error.putString("errorMessage", "The reader is busy.");
						toClient(CONNECTION_FAILED, error);
						mClient = null;
					} else {
						mReader.startSession(bytes -> {
							Bundle b = new Bundle();
							b.putByteArray("data", bytes);
							toClient(DATA, b);
						});
						toClient(CONNECTED, null);
					}
					break;
				case DATA:
					byte[] bytes = data.getByteArray("data");
					mReader.receive(bytes, 0, bytes.length);
					break;
				case BATTERY_UPDATE:
					batteryPercentage = data.getInt("battery_percentage", -1);
					break;
				case DISCONNECT:
					fullDisconnect = data.getBoolean("full_disconnect");
					toClient(DISCONNECTED, null);
					mClient = null;
					break;
				default:
					super.handleMessage(msg);
			}
		} catch (IOException e) {
			// The client is gone; nothing to answer.
		}
	}

	/** Sends to the registered client; without one (never registered, or disconnected) nothing goes. */
	private void toClient(int what, Bundle data) throws IOException
	{
		Messenger client = mClient;
		if (client == null)
			return;
		Message msg = Message.obtain(null, what);
		if (data != null)
			msg.setData(data);
		try {
			client.send(msg);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}
}
