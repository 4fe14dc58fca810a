/*
 * Connects to a scanner through a separate Android service, exchanging Messenger messages with it
 * instead of using a socket. connectImpl starts and binds the service, and the service connection
 * registers a reply Messenger. connectImpl then blocks on connectLock until MessageHandler reports
 * success or failure, or the wait times out. Incoming data messages are appended to readBuffer and
 * wake readers blocked on readLock, and readImpl drains that buffer through feedBuffer. terminate
 * marks the stream ended with readBufferPos -1 and wakes every waiter; connectImpl resets the
 * buffer so a later connection can read again.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class MXConnectServiceConnector extends SystemConnectorBase
{
	/**
	 * Ids 100 and 101 are sent to the service and the 1000-range ids arrive from it.
	 * MESSAGE_ID_DATA (102) goes both ways: writeImpl sends it and MessageHandler receives it.
	 */
	interface ServiceConstants
	{
		public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
		public static final String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
		public static final String EXTRA_FULL_DISCONNECT = "full_disconnect";
		public static final String EXTRA_DATA = "data";

		public static final int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
		public static final int MESSAGE_ID_DISCONNECT = 101;

		public static final int MESSAGE_ID_CONNECTED = 1001;
		public static final int MESSAGE_ID_DISCONNECTED = 1002;
		public static final int MESSAGE_ID_DATA = 102;
		public static final int MESSAGE_ID_ISCONNECTED = 1004;
		public static final int MESSAGE_ID_CONNECTION_FAILED = 1005;
	}

	private Context context;

	/**
	 * connectImpl waits on connectLock, and MessageHandler and terminate notify it. readImpl waits
	 * on readLock, which is notified when data arrives or on terminate.
	 */
	private final Object connectLock = new Object();
	private final Object readLock = new Object();

	private Messenger mServiceMessenger;
	private Messenger mClientMessenger;
	private boolean isBound = false;
	private boolean connected = false;
	private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	/**
	 * Holds bytes received but not yet read. readBufferPos is how far readers have consumed them,
	 * or -1 after terminate, and both change only while holding readBuffer's monitor.
	 */
	private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
	private int readBufferPos = 0;
	private boolean fullDisconnect = false;

	MXConnectServiceConnector(Context context, boolean fullDisconnect)
	{
		super();
		this.context = context;
		this.fullDisconnect = fullDisconnect;
	}

	@Override
	protected int connectImpl(int timeout) throws Exception
	{
		long start = System.currentTimeMillis();
		log("MXConnectServiceConnector.connectImpl", "timeout=" + timeout);

		// A zero timeout means 5000 ms here, unlike the read path, where zero means no limit.
		if (timeout == 0)
			timeout = DEFAULT_CONNECT_TIMEOUT;

		// Clears leftover bytes and the -1 end marker from an earlier session.
		synchronized (readBuffer) {
			readBufferPos = 0;
			readBuffer.reset();
		}

		ComponentName serviceComponent = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
		Intent startServiceIntent = new Intent();
		startServiceIntent.setComponent(serviceComponent);
		try
		{
			ComponentName startResult = context.startService(startServiceIntent); //only starts the service
			if(startResult == null)
				throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");

			// Binding delivers onServiceConnected, which registers this client; the service's
			// CONNECTED or CONNECTION_FAILED reply then wakes the wait below.
			context.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			log("MXConnectServiceConnector.connectImpl", "Service bound");

			// Wait for the MESSAGE_ID_CONNECTED message from the service.
			synchronized (connectLock)
			{
				// A single wait with no loop. The outcome is judged only by the connected flag, so
				// a timeout and a failure reply both end in the exception below.
				connectLock.wait(timeout);
			}

			if (!connected) {
				log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
				throw new MXConnectException("The device might be busy or offline.");
			}
		}
		catch (InterruptedException e)
		{
			// An interrupted wait is a failed attempt. The finally block unbinds when not
			// connected.
			log("connectImpl", "Interrupted: " + e.getMessage());
			throw new MXConnectException("Interrupted while connecting to service.");
		}
		catch (MXConnectException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MXConnectException("Unable to connect to service, please check, whether the latest Solvilio QuickSetup app is installed on your device.");
		}
		finally
		{
			// Unbinding here covers every failure path above, including the rethrown
			// MXConnectException.
			if (!connected)
				unbindService();
		}

		// Returns the elapsed milliseconds, which the base class subtracts from the overall
		// timeout to get the authentication timeout.
		return (int)(System.currentTimeMillis() - start);
	}

	/**
	 * Android runs both callbacks on the main thread. A lost service connection goes through
	 * terminate, so blocked readers return -1.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			isBound = true;

			mServiceMessenger = new Messenger(service);
			// The handler is created here, so it uses the looper of the thread running this
			// callback, and messages from the service are handled there.
			mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));

			// If the registration message cannot be sent, the failure is only logged, and
			// connectImpl then times out with "busy or offline".
			registerEventReceiver();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mServiceMessenger = null;
			isBound = false;

			terminate();
		}
	};

	private static class MessageHandler extends Handler
	{
		/**
		 * Weak so that queued messages do not keep the connector reachable; once it has been
		 * collected, messages are ignored.
		 */
		private WeakReference<MXConnectServiceConnector> weakConnector;

		public MessageHandler(MXConnectServiceConnector connector)
		{
			weakConnector = new WeakReference<MXConnectServiceConnector>(connector);
		}

		@Override
		public void handleMessage(Message msg)
		{
			byte[] wrdata = null;
			MXConnectServiceConnector connector = weakConnector.get();
			if (connector == null)
				return;

			switch (msg.what)
			{
			case ServiceConstants.MESSAGE_ID_CONNECTED:
				// The flag is set before notify so that connectImpl sees it true when its wait
				// returns.
				connector.connected = true;
				synchronized (connector.connectLock)
				{
					connector.connectLock.notify();
				}
				break;

			case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
				connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
				connector.connected = false;
				synchronized (connector.connectLock)
				{
					connector.connectLock.notify();
				}
				break;

			case ServiceConstants.MESSAGE_ID_DISCONNECTED:
				connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
				connector.unbindService();
				connector.terminate();
				break;

			case ServiceConstants.MESSAGE_ID_DATA:
				// A message without a data array makes write throw, which is logged; readers are
				// still notified and find nothing new.
				wrdata = msg.getData().getByteArray(ServiceConstants.EXTRA_DATA);
				synchronized (connector.readBuffer)
				{
					try {
						connector.readBuffer.write(wrdata);
					} catch (Exception e) {
						connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA","Error " + e.getMessage());
					}
				}
				if (wrdata != null)
					connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + wrdata.length);
				synchronized (connector.readLock)
				{
					connector.readLock.notify();
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Leaves connected false and readBufferPos -1, then wakes both waits, so readImpl returns -1
	 * and a pending connectImpl stops waiting early.
	 */
	private void terminate()
	{
		log("MXConnectServiceConnector.terminate", "");

		connected = false;

		synchronized (readBuffer)
		{
			readBufferPos = -1;
		}
		synchronized (readLock)
		{
			readLock.notify();
		}
		synchronized (connectLock)
		{
			connectLock.notify();
		}
	}

	private void unbindService()
	{
		// Exceptions from unbinding, such as when the connection was never bound, are swallowed,
		// and isBound is cleared either way.
		if (serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch(Exception ex) { }
			log("unbindService", "Service unbound");
		}
		isBound = false;
	}

	@Override
	protected void disconnectImpl() throws Exception
	{
		// Only a bound connection gets a disconnect message; otherwise this method does nothing.
		if (isBound)
		{
			log("MXConnectServiceConnector.disconnectImpl", "");

			Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
			msg.replyTo = mClientMessenger;

			Bundle data = new Bundle();
			data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
			// The service receives the client package name and the full-disconnect choice given to
			// the constructor.
			data.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);

			msg.setData(data);
			try
			{
				mServiceMessenger.send(msg);
			}
			catch (Exception ex)
			{
				throw new MXConnectException(ex.getMessage());
			}
			finally
			{
				// Checked before terminate, which clears connected. A send failure is still
				// rethrown after this cleanup.
				if (connected)
					unbindService();

				terminate();
			}
		}
	}

	@Override
	protected void writeImpl(byte[] buffer, int offset, int count) throws Exception
	{
		byte[] wrdata;
		// When the range is the whole buffer, the array is sent without copying.
		// Otherwise only the range is copied; e.g. offset 2, count 3 sends bytes 2 to 4.
		if (offset == 0 && count >= buffer.length)
		{
			wrdata = buffer;
		}
		else
		{
			wrdata = Arrays.copyOfRange(buffer, offset,offset + count);
		}
		Bundle messageBundle = new Bundle();
		messageBundle.putByteArray(ServiceConstants.EXTRA_DATA, wrdata);
		sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, messageBundle);
		// Pauses at least a millisecond after each write; an interrupt here makes the base write
		// return false.
		Thread.sleep(1);
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count)
	{
		// Goes through the base read, which calls the four-argument readImpl with timeout 0,
		// meaning wait without limit.
		return read(buffer, offset, count, 0); // no timeout
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout)
	{
		// A count of 0 returns 0 without checking whether the connection has ended.
		if (count == 0)
			return 0;

		int readLen = 0;
		// With timeout 0, end is unused. For example, timeout 100 with 60 ms spent in earlier
		// waits leaves a 40 ms wait.
		long end = System.currentTimeMillis() + timeout;

		log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);
		try
		{
			while (true)
			{
				synchronized (readBuffer)
				{
					if (readBufferPos == -1)
						return -1; // disconnected or terminated

					// Returns whatever bytes are available now, up to count, without waiting for
					// count to be filled.
					readLen = feedBuffer(buffer, offset, count);
					if (readLen > 0)
					{
						log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
						return readLen;
					}
				}
				synchronized (readLock)
				{
					// Checked again under readLock: data or terminate() after the check above can
					// notify only once this wait has begun, so its notify is not lost.
					synchronized (readBuffer)
					{
						if (readBuffer.size() != readBufferPos)
							continue;
					}
					// An expired positive timeout returns 0; otherwise this returns data or -1.
					long left = end - System.currentTimeMillis();
					if (timeout > 0 && left <= 0)
						return 0;
					// A timeout of 0 waits until a data message or terminate sends a notify.
					readLock.wait(timeout > 0 ? left : 0);
				}
			}
		}
		catch (InterruptedException e)
		{
		}

		// Reached when the waiting thread is interrupted.
		return -1;
	}

	/**
	 * Call only when readbuffer is locked.
	 * @param buffer
	 * @param offset
	 * @param count
	 */
	private int feedBuffer(byte[] buffer, int offset, int count)
	{
		// Copies the whole stream contents on each call, then takes at most what remains after
		// readBufferPos. For example, with 10 bytes buffered, pos 4 and count 8, count becomes 6,
		// pos reaches 10, and the buffer is reset to empty with pos 0. With nothing new, count
		// becomes 0 and 0 is returned.
		byte[] readbuf = readBuffer.toByteArray();

		if (readBufferPos + count > readbuf.length)
			count = readbuf.length - readBufferPos;

		System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
		readBufferPos += count;
		if (readBufferPos >= readbuf.length)
		{
			readBuffer.reset();
			readBufferPos = 0;
		}
		return count;
	}

	private void registerEventReceiver()
	{
		// replyTo makes the service send CONNECTED, DATA and DISCONNECTED messages to
		// MessageHandler.
		Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
		msg.replyTo = mClientMessenger;
		Bundle data = new Bundle();
		data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
		msg.setData(data);
		try
		{
			mServiceMessenger.send(msg);
		}
		catch (Exception remoteException)
		{
			log("registerEventReceiver", "Failed to send message " + remoteException.getMessage());
		}
	}

	private void sendMessageToServer(int messageId, Bundle data) throws RemoteException
	{
		// No replyTo is set here; only the registration and disconnect messages carry one.
		Message msg = Message.obtain(null, messageId);
		if (data != null)
			msg.setData(data);
		try
		{
			mServiceMessenger.send(msg);
		}
		catch (RemoteException ex)
		{
			log("sendMessageToServer", "Failed to send message to remote " + ex.getMessage());
			// The failure is logged and rethrown, and the base write turns it into a false result.
			throw ex;
		}
	}
}
