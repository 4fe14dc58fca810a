package com.solvilio.dataman.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.exceptions.IncorrectChecksumException;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.OperationCanceledException;
import com.solvilio.dataman.sdk.exceptions.ParameterRejectedException;
import com.solvilio.dataman.sdk.exceptions.SystemOfflineException;
import com.solvilio.dataman.sdk.exceptions.UnknownErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DataManSystem {
	/**
	 * Credentials used by connect() without arguments.
	 */
	private final String defaultUserName = "admin";
	private final String defaultPassword = "";
	private Context context;

	/**
	 * Static, so command ids are shared by every DataManSystem instance in the process.
	 */
	private static AtomicInteger internalCommandId = new AtomicInteger(0);

	/**
	 * Runs on the single-thread writer executor, so commands reach the wire in the order they were
	 * queued and their bytes never interleave.
	 */
	private class WriterTask implements Runnable {
		private CommandInfo mCommandInfo;

		private WriterTask(CommandInfo commandInfo) {
			super();

			mCommandInfo = commandInfo;
		}

		@Override
		public void run() {
			// The command is registered as pending before its bytes are written, so a response
			// that comes at once finds it; a failed write takes it out again and never waits for
			// a response or a timeout.
			mPendingCommands.put(mCommandInfo.getId(), mCommandInfo);
			Exception e = writeCommand();

			if (e != null) {
				log("WriterTask.run",
						String.format(
								"Command \"%s\" [#%d] could not be sent.",
								mCommandInfo.getCommand(), mCommandInfo.getId()));

				mPendingCommands.remove(mCommandInfo.getId());
				mCommandInfo.setError(e);
			} else {
				// The CommandInfo itself is scheduled as the timeout task, using its own timeout
				// in milliseconds.
				mTimeoutExecutor.schedule(mCommandInfo,
						mCommandInfo.getTimeout(), TimeUnit.MILLISECONDS);
			}
		}

		private Exception writeCommand() {
			// Builds the frame "||0:<id>;1[;<extra>]><command>\r\n". For example, id 7 with no
			// extra header data gives "||0:7;1>GET DEVICE.TYPE\r\n". A null or empty
			// mExtraHeaderData adds nothing, not a bare ";".
			try {
				// Build command header
				String commandString = String.format("||0:%s;1%s>%s\r\n",
						mCommandInfo.getId(),
						(mExtraHeaderData != null && !mExtraHeaderData
								.isEmpty() ? ";" + mExtraHeaderData : ""),
						mCommandInfo.getCommand());

				// Write command
				log("WriterTask.writeCommand", String.format(
						"Sending command [#%d] to wire: ",
						mCommandInfo.getId())
						+ commandString.replace("\r\n", ""));
				
				// The header is encoded with mCharset, the same charset used to decode incoming
				// text, so changing it affects both directions.
				byte[] bytes = commandString.getBytes(mCharset);
				if (!mConnector.write(bytes, 0, bytes.length))
					throw new IOException("Command write has failed");

				// Write binary data
				if (mCommandInfo.getBinaryData() != null) {
					// A writeChunkSize of -1 sends the whole binary payload in one write; the
					// camera factory sets it. Otherwise the payload goes out in pieces, e.g. 10000
					// bytes with a 4096 chunk are written as 4096, 4096 and 1808.
					if(writeChunkSize != -1){
						// Chunked
						byte[] tempbuf = new byte[writeChunkSize];
						ByteArrayInputStream bais = new ByteArrayInputStream(
								mCommandInfo.getBinaryData());
						int len;
						while ((len = bais.read(tempbuf)) > 0) {
							if (!mConnector.write(tempbuf, 0, len))
								throw new IOException("Command binary data write has failed");
						}
						bais.close();
					}
					else{
						if (!mConnector.write(mCommandInfo.getBinaryData(), 0, mCommandInfo.getBinaryData().length))
							throw new IOException("Command binary data write has failed");
					}
				}

				return null;
			} catch (Exception e) {
				return e;
			}
		}
	}

	private ExecutorService mWriterExecutor;
	private ExecutorService mReaderExecutor;
	private ScheduledExecutorService mTimeoutExecutor;
	private ScheduledExecutorService mHeartbeatExecutor;
	private ScheduledFuture<?> mHeartbeatFuture;

	/**
	 * Reads from the connector in a loop on the reader executor and feeds every chunk to the
	 * parser. It ends on a closed stream or when forceStop is called.
	 */
	private class ReaderTask implements Runnable {
		private boolean running;

		public ReaderTask() {
			running = true;
		}

		@Override
		public void run() {
			log("ReaderThread.run", "Starting main loop...");
			// Each read takes at most Short.MAX_VALUE (32767) bytes. Longer messages are assembled
			// by the parser across several reads.
			byte buffer[] = new byte[Short.MAX_VALUE];
			int readBytes;

			while (running) {
				readBytes = mConnector.read(buffer, 0, buffer.length);

				// Both -1 and 0 end the loop and tear down the connection.
				if (readBytes == -1) {
					log("ReaderThread.run", "Stream closed with an error.");
					// running is cleared before disconnect() so that disconnect() takes the
					// direct-drop path instead of sending SESSION.CLOSE over a stream that is
					// already closed.
					running = false;
					disconnect();
					break;
				}

				if (readBytes == 0) {
					log("ReaderThread.run", "Stream closed (0 bytes read)");
					running = false;
					disconnect();
					break;
				}

				// Any received data pushes the heartbeat back. A heartbeat is therefore sent only
				// after a full interval of silence, and a successful heartbeat reply reschedules
				// the next one here.
				cancelHeartbeat();

				if (mHeartbeatEnabled)
					startHeartbeat();

				// Create message
				byte message[] = Arrays.copyOf(buffer, readBytes);

				// Call event handler
				parseReadBuffer(message);
			}

			log("ReaderThread.run", "Finished.");
		}
		
		/**
		 * The flag is checked only between reads, so a read already in progress still completes
		 * before the loop exits.
		 */
		void forceStop() {
			this.running = false;
		}
	}

	/*
	 * Connection and Parser Objects
	 */
	private SystemConnector mConnector;
	private ConnectionState mConnectionState = ConnectionState.Disconnected;

	/**
	 * Runs on its own thread because it can be started from the reader thread, and
	 * cleanupConnection shuts the reader executor down.
	 */
	private class DisconnectThread extends Thread {
		private final DataManSystem mDataManSystem;

		public DisconnectThread(DataManSystem dms) {
			super("DMSDisconnectThread");
			mDataManSystem = dms;
		}

		public void run() {
			// Cleanup and the Disconnected event happen only when the connector reports success.
			// The state becomes Disconnected in both cases, so connect() can be called again.
			if (mConnector.disconnect()) {
				cleanupConnection();

				mConnectionState = ConnectionState.Disconnected;

				mEventDispatcher.raiseDisconnectedEvent(mDataManSystem);
			} else {
				mConnectionState = ConnectionState.Disconnected;
			}
		}
	}

	/*
	 * Parser and Command Queue
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, CommandInfo> mPendingCommands = Collections
			.synchronizedMap(new HashMap<Integer, CommandInfo>());

	private ReaderTask mReaderTask;
	private DmccParser mParser;
	private Handler mHandler;

	/*
	 * Event Handlers
	 */
	private EventDispatcher mEventDispatcher;

	/*
	 * Public Properties
	 */
	private boolean mExpectReadStringAsResponse;
	private int mTimeout;
	private String mExtraHeaderData;
	private EnumSet<ResultType> mResultTypes;
	/**
	 * US-ASCII unless changed. It is used both to encode commands and to decode incoming text.
	 */
	private Charset mCharset = Charset.forName("US-ASCII");

	private boolean mLiveImageEnabled;
	private boolean mHeartbeatEnabled;
	private int mHeartbeatInterval;
	private boolean mFlushBufferEnabled = true;

	private static final String ACCESSORY_SESSION_CLOSE_COMMAND = "SESSION.CLOSE";
	/**
	 * -1 means no SESSION.CLOSE is outstanding. processIncomingMessage checks for auto-responses,
	 * which also carry -1, before comparing with this id.
	 */
	private int mDisconnectCommandId = -1;

	// Private Variables for Battery Reporter
	private static final int BATTERY_REPORTER_INTERVAL = 30000;
	private boolean mBatteryReporterEnabled;
	private ScheduledFuture<?> mBatteryReporterFuture;

	/*
	 * Constructors
	 */
	private DataManSystem(SystemConnector connector) {
		this(connector, null);
	}

	private DataManSystem(SystemConnector connector, Handler handler) {
		mConnector = connector;
		// Without a handler, events are delivered on the main looper, i.e. the UI thread.
		mHandler = (handler == null ? new Handler(Looper.getMainLooper())
				: handler);
		mEventDispatcher = new EventDispatcher(mHandler);

		// Default command timeout is 5000 ms and default heartbeat interval is 2000 ms.
		mTimeout = 5000;
		mHeartbeatInterval = 2000;
	}

	/**
	 * 4096-byte write chunks by default; -1 disables chunking.
	 */
	private int writeChunkSize = 4096;
	
	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param address
	 *            The address to connect to.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverEthernet(
			InetAddress address) {
		return new DataManSystem(new EthernetConnector(address));
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param address
	 *            The address to connect to.
	 * @param handler
	 *            The Handler to use for callback events invocation.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverEthernet(
			InetAddress address, Handler handler) {
		return new DataManSystem(new EthernetConnector(address), handler);
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param address
	 *            The address to connect to.
	 * @param port
	 *            The port to connect to.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverEthernet(
			InetAddress address, int port) {
		return new DataManSystem(new EthernetConnector(address, port));
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param address
	 *            The address to connect to.
	 * @param port
	 *            The port to connect to.
	 * @param handler
	 *            The Handler to use for callback events invocation.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverEthernet(
			InetAddress address, int port, Handler handler) {
		return new DataManSystem(new EthernetConnector(address, port), handler);
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating MXConnectConnections.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemForMXDevice(Context context) {
		return DataManSystem.createDataManSystemForMXDevice(context, null);
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating MXConnection.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemForMXDevice(
			Context context, Handler handler) {
		DataManSystem dms = new DataManSystem(new MXConnectServiceConnector(
				context, false), handler);
		
		// The application context is kept for the battery reporter, so the instance does not hold
		// on to an Activity.
		dms.context = context.getApplicationContext();
		
		// Enable Battery Reporter Functionality
		dms.mBatteryReporterEnabled = true;
		
		return dms;
	}
	

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for connecting with Camera.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup cameraPreviewContainer) {
		CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions, cameraPreviewContainer);
		
		DataManSystem dms = new DataManSystem(cc);
		dms.writeChunkSize = -1;
		return dms;
	}
	
	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating USBManager.
	 * @param device
	 *            UsbDevice object.
	 * @return A DataManSystem object.
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsb(Context context,
			UsbDevice device) {
		return new DataManSystem(new UsbConnector(context, device));
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating USBManager.
	 * @param device
	 *            UsbDevice object.
	 * @param handler
	 *            The Handler to use for callback events invocation.
	 * @return A DataManSystem object.
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsb(Context context,
			UsbDevice device, Handler handler) {
		return new DataManSystem(new UsbConnector(context, device), handler);
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating USBManager.
	 * @param accessory
	 *            UsbAccessory object.
	 * @return A DataManSystem object.
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsbAccessory(
			Context context, UsbAccessory accessory) {
		return new DataManSystem(new UsbAccessoryConnector(context, accessory));
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param context
	 *            Context for creating USBManager.
	 * @param accessory
	 *            UsbAccessory object.
	 * @param handler
	 *            The Handler to use for callback events invocation.
	 * @return A DataManSystem object.
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsbAccessory(
			Context context, UsbAccessory accessory, Handler handler) {
		return new DataManSystem(new UsbAccessoryConnector(context, accessory),
				handler);
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param device
	 *            BluetoothDevice object.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverBlutooth(
			BluetoothDevice device) {
		return new DataManSystem(new BluetoothConnector(device));
	}

	/**
	 * Creates a instance of the DataManSystem class.
	 * 
	 * @param device
	 *            BluetoothDevice object.
	 * @param handler
	 *            The Handler to use for callback events invocation.
	 * @return A DataManSystem object.
	 */
	public static DataManSystem createDataManSystemOverBlutooth(
			BluetoothDevice device, Handler handler) {
		return new DataManSystem(new BluetoothConnector(device), handler);
	}

	/*
	 * Public Methods
	 */

	/**
	 * Gets the current version of the SDK
	 * 
	 * @return The SDK version
	 */
	public static String getVersion() {
		return "0.9.0";
	}

	/**
	 * Set the system behavior regarding transmit offline acknowledge byte when
	 * connection starts.
	 * 
	 * Enabled by default.
	 * 
	 * @param enabled
	 *            true to enable, false to disable the feature.
	 */
	public void setFlushBufferEnabled(boolean enabled) {
		mFlushBufferEnabled = enabled;
	}

	/**
	 * Determine if the system will trasmit offline acknowledge byte when
	 * connection starts.
	 * 
	 * @return true if the feature is enabled, false otherwise.
	 */
	public boolean isFlushBufferEnabled() {
		return mFlushBufferEnabled;
	}

	/**
	 * Gets a value indicating if reader responses to read-string requests
	 * should be considered as NO_ERROR responses containing the raw payload or
	 * as the typical READ_STRING notifications.
	 * 
	 * @return true if read-strings are considered responses, false otherwise.
	 */
	public boolean getExpectReadStringAsResponse() {
		return mExpectReadStringAsResponse;
	}

	/**
	 * Sets a value indicating if reader responses to read-string requests
	 * should be considered as NO_ERROR responses containing the raw payload or
	 * as the typical READ_STRING notifications.
	 * 
	 * @param value
	 *            true for expecting read strings as responses, false otherwise.
	 */
	public void setExpectReadStringAsResponse(boolean value) {
		mExpectReadStringAsResponse = value;
	}

	/**
	 * Gets the default timeout value in milliseconds for command sending.
	 * 
	 * @return The timeout value.
	 */
	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * Sets the default timeout value in milliseconds for command sending.
	 * 
	 * @param timeout
	 *            The timeout value.
	 */
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	/**
	 * Gets a string containing the extra header data used when sending commands
	 * 
	 * @return The extra header string
	 */
	public String getExtraHeaderData() {
		return mExtraHeaderData;
	}

	/**
	 * Sets a string to be used as extra header data when sending commands
	 * 
	 * @param extraHeaderData
	 *            The extra header data string
	 */
	public void setExtraHeaderData(String extraHeaderData) {
		mExtraHeaderData = extraHeaderData;
	}

	/**
	 * Gets which result types should the DataManSystem be configured to
	 * automatically send.
	 * 
	 * @return The result types.
	 */
	public EnumSet<ResultType> getResultTypes() {
		return mResultTypes;
	}

	/**
	 * Sets which result types should the DataManSystem be configured to
	 * automatically send.
	 * 
	 * @param resultTypes
	 *            The result types.
	 */
	public void setResultTypes(EnumSet<ResultType> resultTypes) {
		// The command is sent only while Connected. Otherwise the value is just stored and applied
		// during the connect handshake.
		if (mConnectionState == ConnectionState.Connected)
			sendCommand(
					"SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes),
					null);

		mResultTypes = resultTypes;
	}

	/**
	 * Gets the character set used for text transfer
	 * 
	 * @return The character set
	 */
	public Charset getCharset() {
		return mCharset;
	}

	/**
	 * Sets the character set to be used for text transfer
	 * 
	 * @param charset
	 *            The character set
	 */
	public void setCharset(Charset charset) {
		mCharset = charset;
	}

	/**
	 * Indicates whether the live image is enabled or disabled.
	 * 
	 * @return true if live image is enabled, false otherwise.
	 */
	public boolean isLiveImageEnabled() {
		return mLiveImageEnabled;
	}

	/**
	 * Indicates whether heartbeat is enabled or disabled.
	 * 
	 * @return true if heartbeat is enabled, false otherwise.
	 */
	public boolean isHeartbeatEnabled() {
		return mHeartbeatEnabled;
	}

	Logger getLogger() {
		return mConnector != null ? mConnector.getLogger() : null;
	}

	/**
	 * Sets an implementation of the Logger interface to receive log messages
	 * from the DataMan SDK.
	 * 
	 * @param logger
	 *            The logger.
	 */
	public void setLogger(Logger logger) {
		mConnector.setLogger(logger);
	}

	/*
	 * Event Setters
	 */

	/**
	 * Sets the event handler for the OnConnected Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnConnectedListener(OnConnectedListener listener) {
		mEventDispatcher.setOnConnectedListener(listener);
	}

	/**
	 * Sets the event handler for the OnConnectionError Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		mEventDispatcher.setOnConnectionErrorListener(listener);
	}

	/**
	 * Sets the event handler for the OnDisconnected Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnDisconnectedListener(OnDisconnectedListener listener) {
		mEventDispatcher.setOnDisconnectedListener(listener);
	}

	/**
	 * Sets the event handler for the OnBinaryDataTransferProgress Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnBinaryDataTransferProgressListener(
			OnBinaryDataTransferProgressListener listener) {
		mEventDispatcher.setOnBinaryDataTransferProgressListener(listener);
	}

	/**
	 * Sets the event handler for the OnOffProtocolByteReceived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnOffProtocolByteReceivedListener(
			OnOffProtocolByteReceivedListener listener) {
		mEventDispatcher.setOnOffProtocolByteReceivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnReadStringArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnReadStringArrivedListener(
			OnReadStringArrivedListener listener) {
		mEventDispatcher.setOnReadStringArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnXmlResultArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
		mEventDispatcher.setOnXmlResultArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnXmlStatisticsArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnXmlStatisticsArrivedListener(
			OnXmlStatisticsArrivedListener listener) {
		mEventDispatcher.setOnXmlStatisticsArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnImageArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnImageArrivedListener(OnImageArrivedListener listener) {
		mEventDispatcher.setOnImageArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnImageGraphicsArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnImageGraphicsArrivedListener(
			OnImageGraphicsArrivedListener listener) {
		mEventDispatcher.setOnImageGraphicsArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnTrainingResultArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnTrainingResultArrivedListener(
			OnTrainingResultArrivedListener listener) {
		mEventDispatcher.setOnTrainingResultArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnCodeQualityDataArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnCodeQualityDataArrivedListener(
			OnCodeQualityDataArrivedListener listener) {
		mEventDispatcher.setOnCodeQualityDataArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnStatusEventArrived Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnStatusEventArrivedListener(
			OnStatusEventArrivedListener listener) {
		mEventDispatcher.setOnStatusEventArrivedListener(listener);
	}

	/**
	 * Sets the event handler for the OnSystemWentOnline Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnSystemWentOnlineListener(
			OnSystemWentOnlineListener listener) {
		mEventDispatcher.setOnSystemWentOnlineListener(listener);
	}

	/**
	 * Sets the event handler for the OnSystemWentOffline Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnSystemWentOfflineListener(
			OnSystemWentOfflineListener listener) {
		mEventDispatcher.setOnSystemWentOfflineListener(listener);
	}

	/**
	 * Sets the event handler for the OnHeartbeatResponseMissed Event.
	 * 
	 * @param listener
	 *            The event handler.
	 */
	public void setOnHeartbeatResponseMissedListener(
			OnHeartbeatResponseMissedListener listener) {
		mEventDispatcher.setOnHeartbeatResponseMissedListener(listener);
	}

	/*
	 * Event Definition
	 */

	// Connection Events
	/**
	 * Interface for receiving OnConnected event
	 */
	public interface OnConnectedListener {
		void onConnected(DataManSystem system);
	}

	/**
	 * Interface for receiving OnConnectionError event
	 */
	public interface OnConnectionErrorListener {
		void onConnectionError(DataManSystem system, Exception e);
	}

	/**
	 * Interface for receiving OnDisconnected event
	 */
	public interface OnDisconnectedListener {
		void onDisconnected(DataManSystem system);
	}

	// Input and Output Events
	/**
	 * Interface for receiving OnBinaryDataTransferProgress event
	 */
	public interface OnBinaryDataTransferProgressListener {
		void onBinaryDataTransferProgress(DataManSystem system,
				TransferDirection tranferDirection, int currentProgress,
				int totalProgress);
	}

	/**
	 * Interface for receiving OnOffProtocolByteReceived event
	 */
	public interface OnOffProtocolByteReceivedListener {
		void onOffProtocolByteReceived(DataManSystem system,
				byte receivedByte);
	}

	// Auto-Response Events
	/**
	 * Interface for receiving OnReadStringArrived event
	 */
	public interface OnReadStringArrivedListener {
		void onReadStringArrived(DataManSystem system, int responseId,
				String readString);
	}

	/**
	 * Interface for receiving OnXmlResultArrived event
	 */
	public interface OnXmlResultArrivedListener {
		void onXmlResultArrived(DataManSystem system, int responseId, String xml);
	}

	/**
	 * Interface for receiving OnXmlStatisticsArrived event
	 */
	public interface OnXmlStatisticsArrivedListener {
		void onXmlStatisticsArrived(DataManSystem system, String xml);
	}

	/**
	 * Interface for receiving OnImageArrived event
	 */
	public interface OnImageArrivedListener {
		void onImageArrived(DataManSystem system, int responseId, Bitmap image);
	}

	/**
	 * Interface for receiving OnImageGraphicsArrived event
	 */
	public interface OnImageGraphicsArrivedListener {
		void onImageGraphicsArrived(DataManSystem system, int responseId,
				String svgGraphics);
	}

	/**
	 * Interface for receiving OnTrainingResultArrived event
	 */
	public interface OnTrainingResultArrivedListener {
		void onTrainingResultArrived(DataManSystem system, String trainingResult);
	}

	/**
	 * Interface for receiving OnCodeQualityDataArrived event
	 */
	public interface OnCodeQualityDataArrivedListener {
		void onCodeQualityDataArrived(DataManSystem system, String codeQualityData);
	}

	/**
	 * Interface for receiving OnStatusEventArrived event
	 */
	public interface OnStatusEventArrivedListener {
		void onStatusEventArrived(DataManSystem system, String statusEvent);
	}

	/**
	 * Interface for receiving OnSystemWentOnline event
	 */
	public interface OnSystemWentOnlineListener {
		void onSystemWentOnline(DataManSystem system);
	}

	/**
	 * Interface for receiving OnSystemWentOffline event
	 */
	public interface OnSystemWentOfflineListener {
		void onSystemWentOffline(DataManSystem system);
	}

	// Heartbeat-Related Events
	/**
	 * Interface for receiving OnHeartbeatResponseMissed
	 */
	public interface OnHeartbeatResponseMissedListener {
		void onHeartbeatResponseMissed(DataManSystem system);
	}

	// Image Events
	/**
	 * Interface for receiving OnLiveImageArrived event
	 */
	public interface OnLiveImageArrivedListener {
		void onLiveImageArrived(DataManSystem system, Bitmap liveImage);
	}

	/*
	 * Private properties
	 */
	Handler getHandler() {
		return mHandler;
	}

	Map<Integer, CommandInfo> getPendingCommands() {
		return mPendingCommands;
	}

	/*
	 * Public Methods
	 */

	/**
	 * Gets the connection state
	 * 
	 * @return The connection state
	 */
	public ConnectionState getState() {
		return mConnectionState;
	}

	/**
	 * Open the connection to the reader.
	 * 
	 * @return false if the connection could not be opened (usually because the
	 *         current connection is already being opened or
	 *         closed), true otherwise
	 */
	public boolean connect() {
		// Connect with default "admin" username and blank password
		return connect(defaultUserName, defaultPassword);
	}

	/**
	 * Open the connection to the reader.
	 * 
	 * @return false if the connection could not be opened (usually because the
	 *         current connection is already being opened or
	 *         closed), true otherwise
	 */
	public boolean connect(final String userName, final String password) {
		synchronized (mConnectionState) {
			// Only a Disconnected system may start connecting; every other state returns false
			// without doing anything.
			if (mConnectionState != ConnectionState.Disconnected)
				return false;

			mConnectionState = ConnectionState.Connecting;
		}
		
		final DataManSystem dataManSystem = this;
		// A fresh executor per call runs the blocking connect and handshake off the caller's
		// thread; it is shut down at once, so its thread ends when that task is done.
		ExecutorService connectorService = Executors.newSingleThreadExecutor();
		connectorService.execute(new Runnable() {
			@Override
			public void run() {
				// Connect
				try {
					// Connect failures happen on the background thread and are reported through
					// the connection-error event, not through the return value.
					mConnector.connect(userName, password, mTimeout);
				} catch (Exception e) {
					mConnectionState = ConnectionState.Disconnected;
					mEventDispatcher.raiseConnectionErrorEvent(dataManSystem,
							e);
					return;
				}

				// Create parser
				mParser = new DmccParser(mConnector.getLogger());

				// Create writer, timeout and heartbeat executors.
				mWriterExecutor = Executors.newSingleThreadExecutor();
				mTimeoutExecutor = Executors.newScheduledThreadPool(0);
				mHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor();

				// The reader must be running before the handshake below, because each synchronous
				// command waits for its response to be parsed.
				mReaderExecutor = Executors.newSingleThreadExecutor();
				mReaderTask = new ReaderTask();
				mReaderExecutor.execute(mReaderTask);

				// Handshake order: failures of DMCC-RESPONSE or DMCC-HEADER abort the connection.
				// Failures of result types, events and buffer start are only logged.
				try {
					try {
						sendCommandInternalSync("SET COM.DMCC-RESPONSE 1", null,
								5000, false);
					} catch (Exception e) {
						log("Connect",
								String.format(
										"Command failed: SET COM.DMCC-RESPONSE 1 (%s)",
										e.getMessage()));
						throw e;
					}

					try {
						sendCommandInternalSync("SET COM.DMCC-HEADER 1", null,
								5000, false);
					} catch (Exception e) {
						log("Connect",
								String.format(
										"Command failed: SET COM.DMCC-HEADER 1 (%s)",
										e.getMessage()));
						throw e;
					}

					try {
						// With mResultTypes still null this step fails and is only logged.
						setResultTypesInternal(mResultTypes);
					} catch (Exception e) {
						log("Connect",
								String.format(
										"Command failed: SetResultTypes (%s)",
										e.getMessage()));
					}

					try {
						sendCommandInternalSync("SET COM.DMCC-EVENT 255", null,
								5000, false);
					} catch (Exception e) {
						log("Connect",
								String.format(
										"Command failed: SET COM.DMCC-EVENT 255 (%s)",
										e.getMessage()));
					}

					// Transmit offline acknowledge when connection starts.
					if(mFlushBufferEnabled) {
						try {
							sendCommandInternalSync("COM.BUFFER-START-SEND",
									null, 5000, false);
						} catch (Exception e) {
							log("Connect",
									String.format(
											"Action failed: COM.BUFFER-START-SEND (%s)",
											e.getMessage()));
						}
					}

					// If disconnect() ran during the handshake, no Connected or error event is
					// raised here.
					if (mConnectionState == ConnectionState.Disconnecting
							|| mConnectionState == ConnectionState.Disconnected)
						return;
					
					if(mBatteryReporterEnabled){
						BatteryReporterTask task = new BatteryReporterTask();
						
						// The battery level is first sent after 30 s and then every 30 s, on the
						// heartbeat executor.
						mBatteryReporterFuture = mHeartbeatExecutor.scheduleAtFixedRate(task, BATTERY_REPORTER_INTERVAL, BATTERY_REPORTER_INTERVAL, TimeUnit.MILLISECONDS);
					}

				} catch (Exception e) {
					// Error
					mConnectionState = ConnectionState.Disconnecting;

					mConnector.disconnect();

					mConnectionState = ConnectionState.Disconnected;

					cleanupConnection();

					mEventDispatcher.raiseConnectionErrorEvent(dataManSystem,
							e);

					return;
				}

				mConnectionState = ConnectionState.Connected;

				mEventDispatcher.raiseConnectedEvent(dataManSystem);
			}
		});
		connectorService.shutdown();

		return true;
	}

	/**
	 * Closes the connection to the reader.
	 */
	public void disconnect() {
		log("disconnect",
				"Disconnect called state: "
						+ mConnectionState);

        // Both Disconnected and Disconnecting make repeated calls a no-op.
        synchronized (mConnectionState) {
            if (mConnectionState == ConnectionState.Disconnected ||
            		mConnectionState == ConnectionState.Disconnecting)
                return;

            mConnectionState = ConnectionState.Disconnecting;
        }
        
        log("disconnect", "Disconnecting..."); 
        
        if(mBatteryReporterEnabled && mBatteryReporterFuture != null)
        	mBatteryReporterFuture.cancel(false);
        
        // Clearing the list stops any running batch from sending its remaining commands.
        batchDmccCommands.clear();
		
        // For USB connectors with a live reader, SESSION.CLOSE is sent first and the link is
        // dropped when its response arrives in processIncomingMessage, or when it times out or
        // cannot be written. All other cases drop the link at once.
        if ((mConnector instanceof UsbAccessoryConnector || mConnector instanceof UsbConnector) && 
        		mReaderTask != null && mReaderTask.running) {
        			// Here we have a reader thread running, so it is ok to send the
        			// SESSION.CLOSE command and disconnect when the reader receives the
        			// command response 
                    final int cmdid = getNextCommandId();
                    CommandInfo commandInfo = new CommandInfo(this, cmdid, ACCESSORY_SESSION_CLOSE_COMMAND, null, mTimeout, false, new OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                            // No response in time, or the write failed: the link is dropped anyway.
                            if (mDisconnectCommandId == cmdid) {
                                mReaderTask.forceStop();
                                mDisconnectCommandId = -1;
                                new DisconnectThread(DataManSystem.this).start();
                            }
                        }
                    });

                    log("disconnect", "Sending close command");
                    // The id is recorded so the matching response triggers the disconnect instead
                    // of completing a command.
                    mDisconnectCommandId = cmdid;

                    mWriterExecutor.execute(new WriterTask(commandInfo));
        } 
        else {
        	    // Otherwise just drop the connection
                DisconnectThread disconnectThread = new DisconnectThread(this);
                disconnectThread.start();
        }
	}

	/**
	 * Gets a value indicating if the DataManSystem is connected to the
	 * reader(s).
	 * 
	 * @return true if connected, false otherwise.
	 */
	public boolean isConnected() {
		return mConnectionState == ConnectionState.Connected;
	}

	/**
	 * Gets the connection state
	 * 
	 * @return The connection state
	 */
	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Sends a command to the reader system and don't wait for the response.
	 * 
	 * @param command
	 *            The command to be sent.
	 */
	public void sendCommand(String command) {
		sendCommandImpl(command, null, mTimeout, false, null);
	}

	/**
	 * Sends a command to the reader system and wait for the command response
	 * asynchronously.
	 * 
	 * @param command
	 *            The command to be sent.
	 * @param listener
	 *            Listener that will be called when the response is received.
	 */
	public void sendCommand(String command, OnResponseReceivedListener listener) {
		sendCommandImpl(command, null, mTimeout, false, listener);
	}

	/**
	 * Sends a command to the reader system and wait for the command response
	 * asynchronously.
	 * 
	 * @param command
	 *            The command to be sent.
	 * @param binaryData
	 *            Binary data to be sent with the command.
	 * @param timeout
	 *            The timeout for processing the command.
	 * @param expectBinaryResponse
	 *            Indicates if a binary response is expected.
	 * @param listener
	 *            Listener that will be called when the response is received.
	 */
	public void sendCommand(String command, byte[] binaryData, int timeout,
			boolean expectBinaryResponse, OnResponseReceivedListener listener) {
		sendCommandImpl(command, binaryData, timeout, expectBinaryResponse,
				listener);
	}

	/**
	 * Sends a command to the reader system and wait for the command response
	 * synchronously.
	 * 
	 * @param command
	 *            The command to be sent.
	 * @param binaryData
	 *            Binary data to be sent with the command.
	 * @param timeout
	 *            The timeout for processing the command.
	 * @param expectBinaryResponse
	 *            Indicates whether a binary response is expected.
	 */
	public DmccResponse sendCommandSync(String command, byte[] binaryData,
			int timeout, boolean expectBinaryResponse)
			throws InterruptedException, TimeoutException {
		// Returns null when the writer executor was already shut down, and also when the system is
		// not connected.
		try {
			return sendCommandInternalSync(command, binaryData, timeout,
					expectBinaryResponse);
		} catch (RejectedExecutionException e) {
			return null;
		}
	}
	
	/**
	 * Interface for receiving OnBatchCommandsCompleted
	 */
	public interface OnBatchCommandsCompletedListener {
		public void onBatchCommandsCompleted(DataManSystem dataManSystem);
	}
	
	private List<String> batchDmccCommands = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Sends batch DMCC commands one by one and wait for the command execution asynchronously.
	 *      
	 * NOTE: Each command response is awaited before the next command is sent.
	 *       
	 * @param commands
	 *            List of DMCC commands.
	 * 
	 * @param listener
	 *            Listener that will be called when all commands have been processed. 
	 */
	public void sendBatchCommands(List<String> commands, final OnBatchCommandsCompletedListener listener){
		// Each call walks its own copy of its commands, so a second batch never resends a command
		// of the first. The shared list lets disconnect() stop them all.
		batchDmccCommands.addAll(commands);
		
		sendBatchCommandInternal(new ArrayList<String>(commands), listener);
	}
	
	private void sendBatchCommandInternal(final List<String> commands, final OnBatchCommandsCompletedListener listener){
		if(!commands.isEmpty()){
			// Only the head is sent. The next command goes out from the response callback, so at
			// most one command of each batch is in flight.
			final String command = commands.get(0);
			
			// Wait for each command and then send next
			sendCommand(command, new OnResponseReceivedListener() { 
				
				@Override
				public void onResponseReceived(DataManSystem dataManSystem,
						DmccResponse dmccResponse) {
					log("sendBatchCommandInternal", "Batch command sent: " + command);
					// Each response takes its command off the shared list. Once disconnect() has
					// cleared that list, the rest of the batch is dropped.
					if (batchDmccCommands.remove(command))
						commands.remove(0);
					else
						commands.clear();
					sendBatchCommandInternal(commands, listener);
				}
			});
		} else{
			// Call listener once all commands have been processed
			if(listener != null){
				listener.onBatchCommandsCompleted(this);
			}
		}
	}

	/**
	 * Enables the live image feature.
	 * 
	 * @param imageFormat
	 *            The format of the live image.
	 * @param imageSize
	 *            The size of the live image.
	 * @param imageQuality
	 *            The quality of the live image.
	 * @param listener
	 *            Listener called when the live image is received.
	 */
	public void enableLiveImage(final ImageFormat imageFormat,
			final ImageSize imageSize, final ImageQuality imageQuality,
			final OnLiveImageArrivedListener listener) {

		// While this flag stays set, each live image response requests the next one from
		// getLiveImage.
		mLiveImageEnabled = true;

		sendCommand("SET LIVEIMG.MODE 2",
				new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(DataManSystem system,
							DmccResponse response) {
						if (response.getStatus() == DmccResponseStatusCode.NO_ERROR) {
							getLiveImage(imageFormat, imageSize, imageQuality,
									listener);
						} else {
							// When the mode change is not acknowledged, the listener gets a null
							// image and no images are requested.
							if (listener != null)
								listener.onLiveImageArrived(system, null);
						}
					}
				});
	}

	/**
	 * Disables the live image feature.
	 */
	public void disableLiveImage() {
		// Clearing the flag ends the loop after the response already in flight.
		mLiveImageEnabled = false;
		sendCommand("SET LIVEIMG.MODE 0");
	}

	/**
	 * Enables the heartbeat feature.
	 * 
	 * @param interval
	 *            The interval in milliseconds at which the heartbeat will be
	 *            sent.
	 */
	public void enableHeartbeat(int interval) {
		mHeartbeatEnabled = true;
		mHeartbeatInterval = interval;

		// When not connected, the interval is only stored. The reader loop starts the heartbeat
		// once data arrives.
		if (mConnectionState == ConnectionState.Connected) {
			cancelHeartbeat();
			startHeartbeat();
		}
	}

	/**
	 * Disables the heartbeat feature.
	 */
	public void disableHeartbeat() {
		mHeartbeatEnabled = false;
		cancelHeartbeat();
	}

	/**
	 * Battery Reporter
	 * Reports to Reader the current Battery Percentage.
	 */
	private class BatteryReporterTask implements Runnable {
		@Override
		public void run() {
			// Retrieve Battery percentage
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Percentage from level and scale. For example, level 45 with scale 100 gives 45, and
			// level 3 with scale 4 gives 75.
			int batteryPct = (int) ((level / (float) scale) * 100);
			
			// Update reader with current value
			sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPct);
			
			log(getClass().getSimpleName(), "Reporting Battery Percent: " + batteryPct);
		}
	}
	
	/**
	 * Heartbeat
	 */
	private class HeartbeatTask implements Runnable {
		@Override
		public void run() {
			sendCommand("GET DEVICE.TYPE", null, mHeartbeatInterval, false,
					new OnResponseReceivedListener() {
						@Override
						public void onResponseReceived(DataManSystem system,
								DmccResponse response) {
							// Only a failed probe is handled here. On success, the reply passing
							// through the reader loop schedules the next heartbeat.
							if (response.getStatus() != DmccResponseStatusCode.NO_ERROR) {
								mEventDispatcher
										.raiseHeartbeatResponseMissedEvent(system);
								// Restart the heartbeat if no operation
								// happened within the heartbeat interval.
								if (mHeartbeatEnabled
										&& new Date().getTime()
												- mConnector
														.getLastOperationTime()
														.getTime() > mHeartbeatInterval) {
									startHeartbeat();
								}
							}
						}
					});
		}
	}

	/*
	 * Private Methods
	 */

	private void startHeartbeat() {
		// Schedules a single run, not a periodic one. Rescheduling is done by the reader loop or
		// by the missed-response handler.
		mHeartbeatFuture = mHeartbeatExecutor.schedule(new HeartbeatTask(),
				mHeartbeatInterval, TimeUnit.MILLISECONDS);
	}

	private void cancelHeartbeat() {
		// Only a task that is not yet due is cancelled. A probe that has already started keeps
		// running.
		if (mHeartbeatFuture != null
				&& mHeartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
			mHeartbeatFuture.cancel(false);
		}
	}

	private void sendCommandImpl(String command, byte[] binaryData,
			int timeout, boolean expectBinaryResponse,
			OnResponseReceivedListener listener) {
		// Commands sent while not Connected are dropped without any callback.
		if (mConnectionState != ConnectionState.Connected)
			return;

		CommandInfo commandInfo = new CommandInfo(this, getNextCommandId(),
				command, binaryData, timeout, expectBinaryResponse, listener);

		log("sendCommandImpl",
				String.format("Queuing command (%d) for execution (%s)",
						commandInfo.getId(), command));

		mWriterExecutor.execute(new WriterTask(commandInfo));
	}

	private DmccResponse sendCommandInternalSync(String command,
			byte[] binaryData, int timeout, boolean expectBinaryResponse)
			throws TimeoutException, InterruptedException {
		// Connecting is accepted so the connect handshake can use this method. In any other state
		// it returns null.
		if (mConnectionState != ConnectionState.Connecting
				&& mConnectionState != ConnectionState.Connected)
			return null;

		CommandInfo commandInfo = new CommandInfo(this, getNextCommandId(),
				command, binaryData, timeout, expectBinaryResponse, null);

		mWriterExecutor.execute(new WriterTask(commandInfo));

		// Blocks the calling thread for up to the timeout.
		return commandInfo.get(timeout);
	}

	/**
	 * Gets image data and invokes OnLiveImageArrived.
	 * 
	 * @param imageFormat
	 *            The format of the image.
	 * @param imageSize
	 *            The size of the image.
	 * @param imageQuality
	 *            The quality of the image.
	 * @param listener
	 *            The callback listener.
	 */
	private void getLiveImage(final ImageFormat imageFormat,
			final ImageSize imageSize, final ImageQuality imageQuality,
			final OnLiveImageArrivedListener listener) {
		String command = String.format("LIVEIMG.SEND %s %s %s",
				imageSize.getValue(), imageFormat.getValue(),
				imageQuality.getValue());

		sendCommand(command, null, mTimeout, true,
				new OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(DataManSystem system,
							DmccResponse response) {
						Bitmap liveImage = null;

						if (response.getStatus() == DmccResponseStatusCode.NO_ERROR) {
							liveImage = getImageFromDmccResponse(response);
						}

						if (listener != null)
							listener.onLiveImageArrived(system, liveImage);

						// If live image is enabled, continue getting live
						// images.
						if (mLiveImageEnabled)
							getLiveImage(imageFormat, imageSize, imageQuality,
									listener);
					}
				});
	}

	private void setResultTypesInternal(EnumSet<ResultType> resultTypes)
			throws Exception {
		sendCommandInternalSync(
				"SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes),
				null, 5000, false);

		mResultTypes = resultTypes;
	}

	/**
	 * The type values are added. For example, types with values 1 and 4 give 5.
	 */
	private int getResultTypesValue(EnumSet<ResultType> resultTypes) {
		int types = 0;

		for (ResultType type : resultTypes) {
			types = types + type.getValue();
		}

		return types;
	}

	private int getNextCommandId() {
		// When the counter reaches Integer.MAX_VALUE it restarts, so the next id is 1. Ids stay
		// positive and never equal the -1 used for auto-responses.
		internalCommandId.compareAndSet(Integer.MAX_VALUE, 0);
		
		return internalCommandId.incrementAndGet();
	}

	private void log(String function, String message) {
		Logger logger = mConnector != null ? mConnector.getLogger() : null;
		if (logger != null && logger.isEnabled())
			logger.log(function, message);
	}

	/**
	 * Drives the parser byte by byte. Binary bodies may span several reads, so the parser keeps
	 * its state between calls.
	 */
	private void parseReadBuffer(byte[] readBuffer) {
		int pos = 0;
		while (true) {
			if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA) {
				// Bytes still missing for the current binary body. For example, with a 10000-byte
				// body of which 3000 are stored and a 32767-byte read, 7000 bytes are taken and
				// the rest of the buffer is parsed as new messages.
				int binaryDataBytesLeft = mParser.getTotalBinaryDataSize()
						- mParser.getLastDmccMessage().getBinaryData().size();

				int unprocessedByteCount = readBuffer.length - pos;
				log("ParserTask.run",
						"Processing binary data chunk. Data left: "
								+ binaryDataBytesLeft);

				if (unprocessedByteCount < binaryDataBytesLeft) {
					log("ParserTask.run",
							"We have less bytes than we need, storing "
									+ unprocessedByteCount + " bytes.");
					mParser.storeBinaryDataBytes(readBuffer, pos,
							unprocessedByteCount);
					pos += unprocessedByteCount;
				} else {
					log("ParserTask.run",
							"We have more bytes than we need, storing "
									+ binaryDataBytesLeft + " bytes.");
					mParser.storeBinaryDataBytes(readBuffer, pos,
							binaryDataBytesLeft);
					pos += binaryDataBytesLeft;

					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this,
							TransferDirection.Incoming,
							mParser.getTotalBinaryDataSize(),
							mParser.getTotalBinaryDataSize());

					processIncomingMessage(mParser.getLastDmccMessage());

					// The parser is reset right after dispatch so the byte at the new pos starts a
					// new message.
					mParser.reset();
				}
			}

			// Ends once every byte of this read has been consumed. The parser keeps any partial
			// message for the next read.
			if (pos >= readBuffer.length)
				break;

			// Process char
			mParser.parseByte(readBuffer[pos]);

			if(mParser.getState() == DmccParser.DmccParserState.ERROR){
				// Bytes that fall outside the protocol are passed to the off-protocol listener
				// instead of being dropped silently.
				mEventDispatcher.raiseOffProtocolByteReceivedEvent(this, readBuffer[pos]);
			}

			// The header has ended. Decide whether the payload is a byte count for a binary body
			// that follows.
			if (mParser.getState() == DmccParser.DmccParserState.FOOTER_LF) {
				mParser.setTotalBinaryDataSize(0);

				boolean expectBinaryDataSizeNumber = false;

				switch (mParser.getLastDmccMessage()
						.getResponseStatusCode()) {
					// A read string carries a binary body only when read strings are expected as
					// responses. Otherwise its text is in the payload.
					case READ_STRING:
						expectBinaryDataSizeNumber = mExpectReadStringAsResponse;
						break;
					case XML_RESULT:
					case XML_STATISTICS:
					case IMAGE:
					case IMAGE_GRAPHICS:
					case CODE_QUALITY_DATA:
					case STATUS_EVENT:
						expectBinaryDataSizeNumber = true;
						break;
					default:
						break;
				}

				// For these types the payload must be a decimal byte count; parseInt throws on
				// anything else.
				if (expectBinaryDataSizeNumber) {
					mParser.setTotalBinaryDataSize(Integer
							.parseInt(mParser.getLastDmccMessage()
									.getPayLoad()));
				} else if (mParser.getLastDmccMessage()
						.getResponseStatusCode() == DmccResponseStatusCode.NO_ERROR) {
					// A NO_ERROR response has a binary body only when the pending command asked
					// for one.
					CommandInfo commandInfo = mPendingCommands.get(mParser
							.getLastDmccMessage().getCommandId());

					if (commandInfo != null
							&& commandInfo.getExpectBinaryResponse()) {
						mParser.setTotalBinaryDataSize(Integer
								.parseInt(mParser.getLastDmccMessage()
										.getPayLoad()));
					}
				}

				mParser.setExpectedBinaryDataSize(mParser
						.getTotalBinaryDataSize());
				// Progress starts at 0 only if the parser actually entered BINARY_DATA.
				if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA) {
					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this,
							TransferDirection.Incoming,
							mParser.getTotalBinaryDataSize(), 0);
				}
			}

			// Progress is reported only when pos is a multiple of 4096 (0, 4096, 8192, …), which
			// limits how many events are raised.
			if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA
					&& pos % 4096 == 0) {
				mEventDispatcher.raiseBinaryDataTransferProgressEvent(this,
						TransferDirection.Incoming,
						mParser.getTotalBinaryDataSize(), mParser
								.getLastDmccMessage().getBinaryData().size());
			}

			// The message is complete, with or without a binary body.
			if (mParser.getState() == DmccParser.DmccParserState.AT_MESSAGE_END) {
				if (mParser.getTotalBinaryDataSize() > 0) {
					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this,
							TransferDirection.Incoming,
							mParser.getTotalBinaryDataSize(),
							mParser.getTotalBinaryDataSize());
				}

				processIncomingMessage(mParser.getLastDmccMessage());

				mParser.reset();
			}

			pos++;
		}
	}

	private void processIncomingMessage(DmccMessage message) {
		// Create the DmccResponse to send to
		// event handlers or commands
		DmccResponse response = new DmccResponse();

		response.setCommandId(message.getCommandId());
		response.setResponseId(message.getResponseId());
		response.setStatus(message.getResponseStatusCode());
		response.setPayLoad(message.getPayLoad());
		response.setBinaryData(message.getBinaryData().toByteArray());

		// Dispatch the received DMCC Message
		if (response.getCommandId() == -1) {
			processAutoResponse(response);
		} else if (response.getCommandId() == mDisconnectCommandId) {
			// The reader loop is stopped before dropping the link, so it does not treat the
			// closing stream as a new failure.
			mReaderTask.forceStop();
			mDisconnectCommandId = -1;
            DisconnectThread disconnectThread = new DisconnectThread(this);
            disconnectThread.start();
		} else {
			processCommandResponse(response);
		}
	}

	private void processAutoResponse(DmccResponse response) {
		log("processAutoResponse", String.format(
				"Processing auto-response - CommandID = %d, Status = %d",
				response.getCommandId(), response.getStatus().getValue()));

		switch (response.getStatus()) {
		case READ_STRING:
			processIncomingReadString(response);
			break;

		case XML_RESULT:
			processIncomingXmlResult(response);
			break;

		case XML_STATISTICS:
			processIncomingXmlStatistics(response);
			break;

		case IMAGE:
			processIncomingImage(response);
			break;

		case IMAGE_GRAPHICS:
			processIncomingImageGraphics(response);
			break;

		case TRAINIG_RESULT:
			processIncomingTrainingResult(response);
			break;

		case CODE_QUALITY_DATA:
			processIncomingCodeQualityData(response);
			break;

		case STATUS_EVENT:
			processIncomingStatusEvent(response);
			break;

		default:
			break;
		}
	}

	private void processCommandResponse(DmccResponse response) {
		// The entry is removed, not just read, so a late duplicate response cannot complete the
		// command a second time.
		CommandInfo commandInfo = mPendingCommands.remove(response.getCommandId());

		if (commandInfo != null) {
			switch (response.getStatus()) {
				case NO_ERROR:
					log("processCommandResponse",
							String.format("Completing command [#%d]",
									response.getCommandId()));
					commandInfo.setComplete(response);
					break;
				case INVALID_COMMAND:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));
					commandInfo.setError(new InvalidCommandException(commandInfo.getCommand(), response.getStatus().getValue()));
					break;
				case INVALID_PARAM_OR_MISSING_FEATURE:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));

					commandInfo.setError(new InvalidParameterException(commandInfo.getCommand()));
					break;
				case INCORRECT_CHECKSUM:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));

					commandInfo.setError(new IncorrectChecksumException(commandInfo.getCommand(), response.getStatus().getValue()));
					break;
				case PARAMETER_REJECTED:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));

					commandInfo.setError(new ParameterRejectedException(commandInfo.getCommand(), response.getStatus().getValue()));
					break;
				case READER_OFFLINE:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));

					commandInfo.setError(new SystemOfflineException(commandInfo.getCommand(), response.getStatus().getValue()));
					break;
				default:
					log("processCommandResponse",
							String.format("Completing command [#%d] with error, status=%d.",
									response.getCommandId(), response.getStatus().getValue()));

					commandInfo.setError(new UnknownErrorException(commandInfo.getCommand(), response.getStatus().getValue()));
					break;
			}
		} else {
			// No pending command for this response (e.g. it already timed out).
			log("processCommandResponse",
					String.format(
							"Response to command [#%d] arrived too late, ignoring response.",
							response.getCommandId()));
		}
	}

	private void processIncomingReadString(DmccResponse response) {
		// When read strings are expected as responses, the text is the binary body. Otherwise it
		// is the header payload.
		if (mExpectReadStringAsResponse) {
			try {
				String payload = new String(response.getBinaryData(),
						mCharset.name());

				mEventDispatcher.raiseReadStringArrivedEvent(this,
						response.getResponseId(), payload);
			} catch (Exception e) {
                //empty exception handler
			}
		} else {
			mEventDispatcher.raiseReadStringArrivedEvent(this,
					response.getResponseId(), response.getPayLoad());
		}
	}

	private void processIncomingXmlResult(DmccResponse response) {
		try {
			String xml = new String(response.getBinaryData(), mCharset.name());

			mEventDispatcher.raiseXmlResultArrivedEvent(this,
					response.getResponseId(), xml);
		} catch (Exception e) {
            //empty exception handler
		}
	}

	private void processIncomingXmlStatistics(DmccResponse response) {
		try {
			String xml = new String(response.getBinaryData(), mCharset.name());

			mEventDispatcher.raiseXmlStatisticsArrivedEvent(this, xml);
		} catch (Exception e) {
            //empty exception handler
		}
	}

	private void processIncomingImage(DmccResponse response) {
		mEventDispatcher.raiseImageArrivedEvent(this,
				response.getResponseId(), getImageFromDmccResponse(response));
	}

	private void processIncomingImageGraphics(DmccResponse response) {
		try {
			String svg = new String(response.getBinaryData(), mCharset.name());

			mEventDispatcher.raiseImageGraphicsArrivedEvent(this,
					response.getResponseId(), svg);
		} catch (Exception e) {
            //empty exception handler
		}
	}

	private void processIncomingTrainingResult(DmccResponse response) {
		mEventDispatcher.raiseTrainingResultArrivedEvent(this,
				response.getPayLoad());
	}

	private void processIncomingCodeQualityData(DmccResponse response) {
		mEventDispatcher.raiseCodeQualityDataArrivedEvent(this,
				response.getPayLoad());
	}

	private void processIncomingStatusEvent(DmccResponse response) {
		try {

			String xml = new String(response.getBinaryData(), mCharset.name());

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// Rejects documents that contain a DOCTYPE. Parsers without this feature continue
				// with their defaults.
				builderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			DocumentBuilder builder = builderFactory
					.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();

			// The path is relative to the document, so the root element must be event.
			Node status = (Node) xpath.evaluate(
					"event/connection/status", doc, XPathConstants.NODE);

			if (status != null) {
				// online and offline, in any case, raise their own events in place of the generic
				// status event. Any other status falls through to it.
				if ("online".equals(status.getTextContent().toLowerCase(Locale.US))) {
					mEventDispatcher.raiseSystemWentOnlineEvent(this);
					return;
				} else if ("offline".equals(status.getTextContent().toLowerCase(
						Locale.US))) {
					mEventDispatcher.raiseSystemWentOfflineEvent(this);
					return;
				}
			}

			mEventDispatcher.raiseStatusEventArrivedEvent(this, xml);

		} catch (Exception e) {
            //empty exception handler
		}
	}

	private Bitmap getImageFromDmccResponse(DmccResponse response) {
		// decodeByteArray returns null for data it cannot decode, so listeners may receive a null
		// Bitmap.
		return BitmapFactory.decodeByteArray(response.getBinaryData(), 0,
				response.getBinaryData().length);
	}

	private void cleanupConnection() {
		// Before the first connect has started the reader, none of the executors exist and no
		// command is pending.
		if (mReaderExecutor == null)
			return;

		// The writer is stopped first, so no new command becomes pending while the pending ones
		// are cancelled.
		mWriterExecutor.shutdownNow();

		// Iterating a synchronizedMap requires holding its lock.
		synchronized (mPendingCommands) {
			for (CommandInfo command : mPendingCommands.values()) {
				// Every pending command fails with OperationCanceledException instead of waiting
				// for its timeout.
				command.setError(new OperationCanceledException(command.getCommand(), 0));
			}

			mPendingCommands.clear();
		}

		mReaderExecutor.shutdownNow();
		// shutdown(), not shutdownNow(), so under the default executor policy delayed tasks
		// already scheduled still run.
		mHeartbeatExecutor.shutdown();
		mTimeoutExecutor.shutdown();
	}
}
