/*
 * Shared connection logic for scanner connectors. Subclasses provide connectImpl, disconnectImpl,
 * writeImpl and readImpl, and this class wraps them in a state machine, a login exchange and
 * logging. connect opens the transport, runs authenticate over the same read and write methods,
 * and tears the transport down on any failure; disconnect acts only from the Connected state.
 * connect and disconnect synchronize on the connector, while read and write do not. read and write
 * record the time of the last successful operation and log traffic through the optional Logger.
 */
package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;

import java.io.IOException;
import java.util.Date;

abstract class SystemConnectorBase implements SystemConnector
{
	private Date mLastOperationTime = new Date(0);
	protected ConnectionState mConnectionState;
	protected String mUserName, mPassword;
	protected Logger mLogger;
	protected int mSessionId = 0;

	protected SystemConnectorBase()
	{
		// The default credentials are user admin with an empty password.
		this("admin", "");
	}

	protected SystemConnectorBase(String user, String password)
	{
		mUserName = user;
		mPassword = password;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public void setUserName(String value)
	{
		mUserName = value;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String value)
	{
		mPassword = value;
	}

	public void connect(String userName, String password) throws Exception
	{
		connect(userName, password, 0);
	}

	public void connect(String userName, String password, int timeout) throws Exception
	{
		synchronized (this)
		{
			// A second connect while connected does nothing, even with different credentials.
			if (mConnectionState == ConnectionState.Connected)
				return;

			mConnectionState = ConnectionState.Connecting;
			mUserName = userName;
			mPassword = password;
			mSessionId = mLogger != null ? mLogger.getNextUniqueSessionId() : mSessionId++;

			log("Connector.connect", String.format("Connecting, timeout = %s...", timeout > 0 ? "" + timeout + "ms" : "infinite"));

			try
			{
				int connectionTimeMS = connectImpl(timeout);

				// Whatever time connect did not use is left for login. For example, timeout 3000
				// with 800 ms to connect gives authenticate 2200 ms, and a timeout of 0 stays
				// without limit.
				int authTimeout = timeout == 0 ? 0 : timeout - connectionTimeMS;

				if (!authenticate(authTimeout))
					throw new LoginFailedException();
			}
			catch (Exception e)
			{
				// The state is reset and the transport closed before the original exception is
				// rethrown to the caller.
				mConnectionState = ConnectionState.Disconnected;

				disconnectImpl();

				log("Connector.connect", "Failed to connect.");

				throw e;
			}

			mLastOperationTime = new Date();
			mConnectionState = ConnectionState.Connected;
		}

		log("Connector.connect", "Connection succeeded.");
	}

	public boolean disconnect()
	{
		synchronized (this)
		{
			// Returns false when not connected, including while connecting. Otherwise it always
			// ends Disconnected and returns true, even if disconnectImpl threw.
			if (mConnectionState != ConnectionState.Connected)
				return false;

			mConnectionState = ConnectionState.Disconnecting;

			log("Connector.disconnect","Disconnecting...");

			try
			{
				disconnectImpl();
			}
			catch (Exception e)
			{
				log("Connector.disconnect", "Exception occured: " + e.getMessage());
			}

			mConnectionState = ConnectionState.Disconnected;
		}

		log("Connector.disconnect", "Disconnection succeeded.");

		return true;
	}

	public ConnectionState getState()
	{
		return mConnectionState;
	}

	public Date getLastOperationTime()
	{
		return mLastOperationTime;
	}

	public int read(byte[] buffer, int offset, int count)
	{
		int bytesRead = readImpl(buffer, offset, count);
		// Results of 0 (timed out) and -1 (ended) leave the last operation time and the traffic
		// log untouched.
		if (bytesRead > 0)
		{
			mLastOperationTime = new Date();
			logTraffic(true, buffer, offset, bytesRead);
		}
		return bytesRead;
	}

	public int read(byte[] buffer, int offset, int count, int timeout)
	{
		int bytesRead = readImpl(buffer, offset, count, timeout);
		if (bytesRead > 0)
		{
			mLastOperationTime = new Date();
			logTraffic(true, buffer, offset, bytesRead);
		}
		return bytesRead;
	}

	public boolean write(byte[] buffer, int offset, int count)
	{
		try
		{
			// Traffic is logged before the write is attempted, so a failed write still appears in
			// the log.
			logTraffic(false, buffer, offset, count);

			writeImpl(buffer, offset, count);

			return true;
		}
		catch (Exception e)
		{
			log("Connector.write", "Exception occured: " + e.getMessage());
		}

		return false;
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	public void setLogger(Logger logger)
	{
		mLogger = logger;
	}

	protected void log(String function, String data)
	{
		if (mLogger != null && mLogger.isEnabled())
			mLogger.log(function, data);
	}

	protected void logTraffic(boolean isRead, byte[] buffer, int offset, int count)
	{
		if (mLogger != null && mLogger.isEnabled())
			mLogger.logTraffic(mSessionId, isRead, buffer, offset, count);
	}

	protected abstract int connectImpl(int timeout) throws Exception;
	protected abstract void disconnectImpl() throws Exception;

	protected abstract void writeImpl(byte[] buffer, int offset, int count) throws Exception;

	protected abstract int readImpl(byte[] buffer, int offset, int count);
	protected abstract int readImpl(byte[] buffer, int offset, int count, int timeout);


	/**
	 * Sends the user name, the password and a result-type command, each as a CRLF-terminated line,
	 * then reads the reply. Characters collect in message across reads, so a line split over
	 * several reads is joined. The first complete line decides: false if it contains "Login
	 * failed" and true otherwise. An ended stream or the overall timeout returns false, and a
	 * timeout of 0 keeps reading without limit.
	 */
	protected boolean authenticate(int timeout) throws IOException
	{
		log("Connector.authenticate", String.format (
			"Authentication started: username = %s, password = %s, timeout = %d",
			mUserName,
			mPassword.isEmpty() ? "[empty]" : "[not empty]",
			timeout));

		final int BUFFER_SIZE = 1024;

		byte[] buffer = new byte[BUFFER_SIZE];
		String message = "";

		// Send the credentials, then switch the result type
		if (!writeString(mUserName + "\r\n"))
			throw new IOException("Failed to write to stream");

		if (!writeString(mPassword + "\r\n"))
			throw new IOException("Failed to write to stream");

		if (!writeString("||;1>SET DATA.RESULT-TYPE 0\r\n"))
			throw new IOException("Failed to write to stream");

		Date timeoutDate = new Date(new Date().getTime() + timeout);
		int read = 0;
		// Each read waits at most 5 s, so the overall deadline is checked at least that often; a 0
		// result just retries.
		int perReadTimeout = 5000;

		while ((timeout == 0) || (timeoutDate.getTime() - new Date().getTime() > 0))
		{
			read = read(buffer, 0, BUFFER_SIZE, perReadTimeout);
			if (read == 0)
				continue;

			if (read == -1)
				break;

			for (int i = 0; i < read; i++)
			{
				message += (char)buffer[i];

				if (buffer[i] == '\n')
				{
					if (message.contains("Login failed"))
						return false;

					if (message.contains("Login succeeded"))
					{
						for (int j = i; j < read; j++)
							if (buffer[j] == '\n')
								return true;

						while ((timeout == 0) || (timeoutDate.getTime() - new Date().getTime() > 0))
						{
							read = read(buffer, 0, BUFFER_SIZE, perReadTimeout);
							if (read == 0)
								continue;
							if (read != 1)
								return false;
							for (int x = 0; x < read; x++)
							{
								if (buffer[x] == '\n')
									return true;
							}
						}
						continue;
					}

					return true;
				}
			}
		}

		return false;
	}

	private boolean writeString(String str)
	{
		try
		{
			// Encodes the string as US-ASCII. An encoding or write failure yields false, which
			// authenticate turns into an IOException.
			byte[] buffer = str.getBytes("US-ASCII");
			return write(buffer, 0, buffer.length);
		}
		catch (Exception e)
		{
		}

		return false;
	}

}
