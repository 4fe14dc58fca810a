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

import com.solvilio.dataman.sdk.DmccParser.DmccParserState;
import com.solvilio.dataman.sdk.exceptions.DataManException;
import com.solvilio.dataman.sdk.exceptions.IncorrectChecksumException;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.OperationCanceledException;
import com.solvilio.dataman.sdk.exceptions.ParameterRejectedException;
import com.solvilio.dataman.sdk.exceptions.SystemOfflineException;
import com.solvilio.dataman.sdk.exceptions.UnknownErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implementation of a dmcc controller.
 * 
 * This class lets you communicate with a DataMan device
 * over TCP/IP, USB, Bluetooth, the MX connect service or the mobile device camera.
 * 
 * 
 * There are plenty of listeners that you can listen to in order to get notified about specific events:
 * <list>
 * <item>
 * {@link #setOnConnectedListener(OnConnectedListener listener)}
 * </item>
 * <item>
 * {@link #setOnConnectionErrorListener(OnConnectionErrorListener)}
 * </item>
 * <item>
 * {@link #setOnDisconnectedListener(OnDisconnectedListener listener)}
 * </item>
 * <item>
 * {@link #setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener)}
 * </item>
 * <item>
 * {@link #setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnReadStringArrivedListener(OnReadStringArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnImageArrivedListener(OnImageArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnStatusEventArrivedListener(OnStatusEventArrivedListener listener)}
 * </item>
 * <item>
 * {@link #setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener)}
 * </item>
 * <item>
 * {@link #setOnSystemWentOfflineListener(OnSystemWentOfflineListener listener)}
 * </item>
 * <item>
 * {@link #setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener)}
 * </item>
 * </list>
 * 
 *
 * Use of this class typically starts with a constructor that sets up the reader instance.
 * Depending on the type of connection you would like to create you can use one of theses constructors:
 * <list>
 * <item>
 * {@link #createDataManSystemForMXDevice(Context)}
 * </item>
 * <item>
 * {@link #createDataManSystemOverCamera(Context, int, int, ViewGroup, String)}
 * </item>
 * <item>
 * {@link #createDataManSystemOverBlutooth(BluetoothDevice)}
 * </item>
 * <item>
 * {@link #createDataManSystemOverEthernet(InetAddress)}
 * </item>
 * <item>
 * {@link #createDataManSystemOverEthernet(InetAddress, int)}
 * </item>
 * </list>
 * 
 * Each constructor accepts an optional Handler parameter to execute callbacks in that thread.
 * 
 * 
 * After creation - and setting up the necessary listeners - call the connect method to establish a connection to the device.
 * 
 * Use the other available methods to send dmcc commands and configure the reader.
 * 
 * Calling disconnect will close the connection and release any associated resources.
 * 
 * The class handles concurrency automatically.
 * You can simultaneously send more than one command (of course, the device itself must support this as well).
 * 
 * You can also register a listener with {@link #sendCommand(String, byte[], int, boolean, OnResponseReceivedListener)} to get notified when a specific
 * response arrives.
 * 
 * There is an api method to easily get debug output: {@link #setLogger(Logger)}
 * 
 * A quick example:
 * 
 * <code><pre>
 * DataManSystem sys = DataManSystem.createDataManSystemOverEthernet(address);
 * sys.setOnConnectedListener(new OnConnectedListener() {
 *    {@literal @}Override
 *     public void onConnected(DataManSystem source) {
 *         //Connection successfully established. Start sending dmcc commands!
 *     }
 * });
 * sys.setOnReadStringArrivedListener(new OnReadStringArrivedListener() {
 *    {@literal @}Override
 *     public void onReadStringArrived(DataManSystem source, int resultId, String readString) {
 *         //A new read string arrived. Print it out.
 *         System.out.println(readString);
 *     }
 * });
 * sys.connect();
 * 
 * //wait for enter to be hit in the console...
 * 
 * sys.disconnect();
 * </pre></code>
 *
 */
public class DataManSystem {
	private Context context;
	/**
	 * Interface for notification of connection error events
	 * 
	 */
	public interface OnConnectionErrorListener {
		/**
		 * Called when a connection error occurs.
		 * @param source the dataman system instance
		 * @param error the occurred error
		 */
		void onConnectionError(DataManSystem source, Exception error);
	}
	
	/**
	 * Interface for notification of connected events
	 * 
	 */
	public interface OnConnectedListener {
		/**
		 * Called when a connection to a DataMan device has been established.
		 * @param source the dataman system instance
		 */
		void onConnected(DataManSystem source);
	}
	
	/**
	 * Interface for notification of disconnected events
	 * 
	 */
	public interface OnDisconnectedListener {
		/**
		 * Called when the connection to a DataMan device has been closed.
		 * @param source the dataman system instance
		 */
		void onDisconnected(DataManSystem source);
	}
	
	/**
	 * Interface for notification of progress while a binary transfer is in progress
	 * 
	 */
	public interface OnBinaryDataTransferProgressListener {
		/**
		 * Called when a binary data transfer has been made some progress.
		 * @param source The DataMan system instance.
		 * @param direction The direction of the transfer (Incoming or Outgoing).
		 * @param totalBytesToSend The total bytes that need to be sent.
		 * @param bytesSentSoFar The amount of bytes that have already been sent.
		 */
		void onBinaryDataTransferProgress(DataManSystem source, TransferDirection direction, int totalBytesToSend, int bytesSentSoFar);
	}
	
	/**
	 * Interface for notification of an off-protocol byte received
	 * 
	 */
	public interface OnOffProtocolByteReceivedListener {
		/**
		 * Called when an off-protocol byte is received.
		 * @param source the DataMan system instance
		 * @param offProtocolByte the received byte
		 */
		void onOffProtocolByteReceived(DataManSystem source, byte offProtocolByte);
	}
	
	/**
	 * Interface for notification of available string data
	 * 
	 */
	public interface OnReadStringArrivedListener {
		/**
		 * Called when a new string arrives.
		 * @param source the DataMan System instance
		 * @param resultId the requested result ID
		 * @param readString the received read string
		 */
		void onReadStringArrived(DataManSystem source, int resultId, String readString);
	}
	
	/**
	 * Interface for notification about available XML result data
	 * 
	 */
	public interface OnXmlResultArrivedListener {
		/**
		 * Called when new result XML data arrives.
		 * @param source the DataMan System instance
		 * @param resultId the unique result identifier
		 * @param xml the received XML result data
		 */
		void onXmlResultArrived(DataManSystem source, int resultId, String xml);
	}
	
	/**
	 * Interface for notification about available XML statistics data
	 * 
	 */
	public interface OnXmlStatisticsArrivedListener {
		/**
		 * Called when new statistics data arrives.
		 * @param source the DataManSystem instance
		 * @param xml the received XML statistics data
		 */
		void onXmlStatisticsArrived(DataManSystem source, String xml);
	}
	
	/**
	 * Interface for notification about available image data
	 * 
	 */
	public interface OnImageArrivedListener {
		/**
		 * Called when new image data arrives.
		 * @param source the DataMan System instance
		 * @param resultId the unique result identifier
		 * @param image the received bitmap image
		 */
		void onImageArrived(DataManSystem source, int resultId, Bitmap image);
	}
	
	/**
	 * Interface for notification about available image graphics data
	 * 
	 */
	public interface OnImageGraphicsArrivedListener {
		/**
		 * Called when new image graphics data arrives.
		 * @param source the DataMan System instance
		 * @param resultId the unique result identifier
		 * @param xml the received xml graphics data
		 */
		void onImageGraphicsArrived(DataManSystem source, int resultId, String xml);
	}
	
	/**
	 * Interface for notification about training result data
	 * 
	 */
	public interface OnTrainingResultArrivedListener {
		/**
		 * Called when a new training result arrives
		 * @param source the DataMan system instance
		 * @param result the given training result
		 */
		void onTrainingResultArrived(DataManSystem source, String result);
	}
	
	/**
	 * Interface for notification about code quality data
	 * 
	 */
	public interface OnCodeQualityDataArrivedListener {
		/**
		 * Called when new code quality data arrives
		 * @param source the DataMan system instance
		 * @param data the given code quality data
		 */
		void onCodeQualityDataArrived(DataManSystem source, String data);
	}
	
	/**
	 * Interface for notification about available status event data
	 * 
	 */
	public interface OnStatusEventArrivedListener {
		/**
		 * Called when new status event data arrives.
		 * @param source the DataMan System instance
		 * @param xml the received XML status event data
		 */
		void onStatusEventArrived(DataManSystem source, String xml);
	}
	
	/**
	 * Interface for notification when a system goes online
	 * 
	 */
	public interface OnSystemWentOnlineListener {
		/**
		 * Called when a device goes online.
		 * @param source the DataMan System instance
		 */
		void onSystemWentOnline(DataManSystem source);
	}
	
	/**
	 * Interface for notification when a system goes offline
	 * 
	 */
	public interface OnSystemWentOfflineListener {
		/**
		 * Called when a device goes offline.
		 * @param source the DataMan System instance
		 */
		void onSystemWentOffline(DataManSystem source);
	}
	
	/**
	 * Interface for notification when a system missed to send a heartbeat response
	 * 
	 */
	public interface OnHeartbeatResponseMissedListener {
		/**
		 * Called when the DataMan device did not respond to a heartbeat.
		 * @param source the DataMan system instance
		 */
		void onHeartbeatResponseMissed(DataManSystem source);
	}
	
	/**
	 * Interface for notification when a response has been received
	 * 
	 */
	public interface OnResponseReceivedListener {
		/**
		 * Called when a response to a command you submitted has arrived.
		 * @param source the DataMan System instance
		 * @param response the given dmcc response
		 */
		void onResponseReceived(DataManSystem source, DmccResponse response);
	}
	
	/**
	 * Interface for notification when batch commands finish
	 * 
	 */
	public interface OnBatchCommandsCompletedListener {
		/**
		 * Called when the batch of commands you queued up for execution has finished.
		 * @param source The DataMan System instance
		 */
		void onBatchCommandsCompleted(DataManSystem source);
	}
	
	/**
	 * Interface for receiving notification when a new image has arrived
	 *
	 */
	public interface OnLiveImageArrivedListener {
		/**
		 * Called when a new image has arrived.
		 * @param source The DataMan System instance.
		 * @param image The received image.
		 */
		void onLiveImageArrived(DataManSystem source, Bitmap image);
	}
	
	private final String defaultUserName = "admin";
	private final String defaultPassword = "";
	
	private SystemConnector mConnector;
	private Handler mHandler;
	private EventDispatcher mEventDispatcher;
	private DataManDeviceClass mDeviceClass;
	private volatile ConnectionState mConnectionState = ConnectionState.Disconnected;
	@SuppressLint("UseSparseArrays") private Map<Integer, CommandInfo> mPendingCommands = Collections.synchronizedMap(new HashMap<Integer, CommandInfo>());
	private DmccParser mParser;
	private boolean mExpectReadStringAsResponse;
	private int mTimeout;
	private String mExtraHeaderData;
	private EnumSet<ResultType> mResultTypes;
	private Charset mCharset = Charset.forName("US-ASCII");
	private boolean mLiveImageEnabled;
	private boolean mHeartbeatEnabled;
	private int mHeartbeatInterval;
	private boolean mFlushBufferEnabled = true;

	private static final String ACCESSORY_SESSION_CLOSE_COMMAND = "SESSION.CLOSE";
	private int mDisconnectCommandId = -1;

	private static final int BATTERY_REPORTER_INTERVAL = 30000;
	private boolean mBatteryReporterEnabled;
	private ScheduledFuture<?> mBatteryReporterFuture;
	private int writeChunkSize = 4096;
	
	private List<String> batchDmccCommands = Collections.synchronizedList(new ArrayList<String>());

	private static final int BATTERY_UPDATE_FREQUENCY_MILLIS = 1000 * 60; 
	private Handler batteryUpdateHandler;
	private Runnable batteryStateUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Request battery state update from DMS
			retrieveBatteryStateFromDms();
		}
	};
	
	private DataManSystem(SystemConnector connector) {
		this(connector, null);
	}
	
	private DataManSystem(SystemConnector connector, Handler handler) {
		mConnector = connector;
		mHandler = handler == null ? (new Handler(Looper.getMainLooper())) : handler;
		mEventDispatcher = new EventDispatcher(mHandler);
		mTimeout = 5000;
		mHeartbeatInterval = 2000;

		if (connector instanceof MXConnectServiceConnector) {
			batteryUpdateHandler = new Handler();
		}
		
		if (connector instanceof MXConnectServiceConnector
				|| connector instanceof UsbConnector
				|| connector instanceof UsbAccessoryConnector
				|| connector instanceof BluetoothConnector)
			mDeviceClass = DataManDeviceClass.MX;
		else if (connector instanceof CameraConnector)
			mDeviceClass = DataManDeviceClass.PhoneCamera;
		else if (connector instanceof EthernetConnector)
			mDeviceClass = DataManDeviceClass.Network;
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device
	 * that is reachable over tcp/ip
	 * @param remoteHost the remote host that is running the tcp/ip service
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress remoteHost) {
		return new DataManSystem(new EthernetConnector(remoteHost));
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device
	 * that is reachable over tcp/ip. You can specifiy the handler to be used when events are raised.
	 * @param remoteHost the remote host that is running the tcp/ip service
	 * @param eventHandler the handler that is used to send messages
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress remoteHost, Handler eventHandler) {
		return new DataManSystem(new EthernetConnector(remoteHost), eventHandler);
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device
	 * that is reachable over tcp/ip.
	 * @param remoteHost the remote host that is running the tcp/ip service
	 * @param remotePort the port the tcp/ip device is listening at
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress remoteHost, int remotePort) {
		return new DataManSystem(new EthernetConnector(remoteHost, remotePort));
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device
	 * that is reachable over tcp/ip. You can specifiy the handler to be used when events are raised.
	 * @param remoteHost the remote host that is running the tcp/ip service
	 * @param remotePort the port the tcp/ip device is listening at
	 * @param eventHandler the handler that is used to fire events
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress remoteHost, int remotePort, Handler eventHandler) {
		return new DataManSystem(new EthernetConnector(remoteHost, remotePort), eventHandler);
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with an MX device.
	 * @param androidContext The Android application context. To get the context in your activity you can use getApplicationContext()
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemForMXDevice(Context androidContext) {
		return createDataManSystemForMXDevice(androidContext, null);
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with an MX device.
	 * You can specifiy the handler to be used when events are raised.
	 * @param androidContext The Android applilcation context. To get the context in your activity you can use getApplicationContext()
	 * @param eventHandler the handler that is used to fire events
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemForMXDevice(Context androidContext, Handler eventHandler) {
		DataManSystem dms = new DataManSystem(new MXConnectServiceConnector(androidContext, false), eventHandler);
		dms.context = androidContext.getApplicationContext();
		dms.mBatteryReporterEnabled = true;
		return dms;
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with the Mobile device Camera
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param cameraMode The camera mode
	 * @param previewOptions The preview options
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions)
	{
		CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
		DataManSystem dms = new DataManSystem(connector);
		dms.writeChunkSize = -1;
		return dms;
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with the Mobile device Camera
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param cameraMode The camera mode
	 * @param previewOptions The preview options
	 * @param cameraPreviewContainer ViewGroup which contains the preview surface
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup cameraPreviewContainer)
	{
		CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
		connector.setCameraContainer(cameraPreviewContainer);
		DataManSystem dms = new DataManSystem(connector);
		dms.writeChunkSize = -1;
		return dms;
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with the Mobile device Camera
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param cameraMode The camera mode
	 * @param previewOptions The preview options
	 * @param cameraPreviewContainer ViewGroup which contains the preview surface
	 * @param registrationKey Registration key which allows to connect Phone Camera
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup cameraPreviewContainer, String registrationKey)
	{
		CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
		connector.setCameraContainer(cameraPreviewContainer);
		if (registrationKey != null)
		{
			connector.setRegistrationKey(registrationKey);
		}
		DataManSystem dms = new DataManSystem(connector);
		dms.writeChunkSize = -1;
		return dms;
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with the Mobile device Camera
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param cameraMode The camera mode
	 * @param previewOptions The preview options
	 * @param cameraPreviewContainer ViewGroup which contains the preview surface
	 * @param registrationKey Registration key which allows to connect Phone Camera
	 * @param registrationCustomData Registration custom data used during the registration process
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup cameraPreviewContainer, String registrationKey, String registrationCustomData)
	{
		CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
		connector.setCameraContainer(cameraPreviewContainer);
		connector.setRegistrationCustomData(registrationCustomData);
		if (registrationKey != null)
		{
			connector.setRegistrationKey(registrationKey);
		}
		DataManSystem dms = new DataManSystem(connector);
		dms.writeChunkSize = -1;
		return dms;
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device that is connected over USB
	 * and has the UsbDevice connection mode enabled.
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param device The USB device. To discover a connected USB device you can use {@link android.hardware.usb.UsbManager#getDeviceList()}
	 * @return a new DataManSystem instance
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsb(Context context, UsbDevice device) {
		return new DataManSystem(new UsbConnector(context, device));
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device that is connected over USB
	 * and has the UsbDevice connection mode enabled.
	 * You can specifiy the handler to be used when events are raised.
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param device The USB device. To discover a connected USB device you can use {@link android.hardware.usb.UsbManager#getDeviceList()}
	 * @param eventHandler the handler that is used to fire events
	 * @return a new DataManSystem instance
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsb(Context context, UsbDevice device, Handler eventHandler) {
		return new DataManSystem(new UsbConnector(context, device), eventHandler);
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device that is connected over USB
	 * and has the UsbAccessory connection mode enabled.
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param accessory The USB accessory. To discover a connected USB accessory you can use {@link android.hardware.usb.UsbManager#getAccessoryList()}
	 * @return a new DataManSystem instance
	 */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsbAccessory(Context context, UsbAccessory accessory) {
		return new DataManSystem(new UsbAccessoryConnector(context, accessory));
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device that is connected over USB
	 * and has the UsbAccessory connection mode enabled.
	 * You can specifiy the handler to be used when events are raised.
	 * @param context The Android activity context. To get the context in your activity you can use 'this'
	 * @param accessory The USB accessory. To discover a connected USB accessory you can use {@link android.hardware.usb.UsbManager#getAccessoryList()}
	 * @param eventHandler the handler that is used to fire events
	 * @return a new DataManSystem instance
	 */	
	@Deprecated
	public static DataManSystem createDataManSystemOverUsbAccessory(Context context, UsbAccessory accessory, Handler eventHandler) {
		return new DataManSystem(new UsbAccessoryConnector(context, accessory), eventHandler);
	}

	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device over Bluetooth
	 * @param bluetoothDevice The Bluetooth device. To discover a paired Bluetooth device you can use {@link android.bluetooth.BluetoothAdapter#getBondedDevices()}
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverBlutooth(BluetoothDevice bluetoothDevice) {
		return new DataManSystem(new BluetoothConnector(bluetoothDevice));
	}
	
	/**
	 * Creates a new dataman system instance that can be used to communicate with a remote DataMan device over Bluetooth
	 * You can specifiy the handler to be used when events are raised.
	 * @param bluetoothDevice The Bluetooth device. To discover a paired Bluetooth device you can use {@link android.bluetooth.BluetoothAdapter#getBondedDevices()}
	 * @param eventHandler The handler that is used to fire events
	 * @return a new DataManSystem instance
	 */
	public static DataManSystem createDataManSystemOverBlutooth(BluetoothDevice bluetoothDevice, Handler eventHandler) {
		return new DataManSystem(new BluetoothConnector(bluetoothDevice), eventHandler);
	}
	
	/**
	 * Gets the current DataMan System version
	 * @return the version string
	 */
	 public static String getVersion() {
		 return "2.3.0 (110)";
	 }

	/**
	 * Use this method to set ViewGroup which contains the preview surface spawned by Phone Camera
	 * @param cameraPreviewContainer the ViewGroup
	 * @throws UnsupportedOperationException
	 */
	public void setCameraPreviewContainer(ViewGroup cameraPreviewContainer) throws UnsupportedOperationException
	{
		if (mConnector instanceof CameraConnector)
			((CameraConnector)mConnector).setCameraContainer(cameraPreviewContainer);
		else
			throw new UnsupportedOperationException("Method is only supported for Phone Camera");
	}
	
	/**
	 * Use this method to enable/disable buffered output on the DataMan device.
	 * By default, the SDK will enable buffered output. This setting should be called before connect or
	 * alternatively manually flush the output buffer.
	 * @param enabled pass true to enable buffered output at the reader side, false otherwise
	 */
	public void setFlushBufferEnabled(boolean enabled) {
		mFlushBufferEnabled = enabled;
	}
	
	/**
	 * Use this method to find out if the reader output buffer is enabled in this system
	 * @return true if buffered output has been enabled
	 */
	public boolean isFlushBufferEnabled() {
		return mFlushBufferEnabled;
	}
	
	/**
	 * A read string message may arrive as a response to send image command.
	 * This property controls how the data is interpreted.
	 * Set this property to true if you sent the send image command to the DataMan device and
	 * the message arrives as a read string. Otherwise set it to false
	 * @return true if a read string is being expected as a response to a send image command. Otherwise false.
	 */
	public boolean getExpectReadStringAsResponse() {
		return mExpectReadStringAsResponse;
	}
	
	/**
	 * A read string message may arrive as a response to send image command.
	 * This property controls how the data is interpreted.
	 * Set this property to true if you sent the send image command to the DataMan device and
	 * the message arrives as a read string. Otherwise set it to false
	 * @param value true if a read string is being expected as a response to a send image command. Otherwise false.
	 */
	public void setExpectReadStringAsResponse(boolean value) {
		mExpectReadStringAsResponse = value;
	}
	
	/**
	 * The timeout property specifies the timeout in milliseconds for each dmcc command that may be sent.
	 * If data does not arrive in the specified timespan, a {@link TimeoutException} is raised.
	 * @return the timeout in milliseconds before a pending response raises a {@link TimeoutException}.
	 */
	public int getTimeout() {
		return mTimeout;
	}
	
	/**
	 * The timeout property specifies the timeout in milliseconds for each dmcc command that may be sent.
	 * If data does not arrive in the specified timespan, a {@link TimeoutException} is raised.
	 * @param timeout how many milliseconds you want to wait before a pending response raises a {@link TimeoutException}.
	 */
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	/**
	 * Gets the extra dmcc header data.
	 * This property should be null except for when you know what you're doing.
	 * @return a dmcc fragment
	 */
	public String getExtraHeaderData() {
		return mExtraHeaderData;
	}
	
	/**
	 * Sets extra dmcc header data.
	 * This property should be null except for when you know what you're doing.
	 * @param extraHeaderData the dmcc fragment you want to append to the dmcc header
	 */
	public void setExtraHeaderData(String extraHeaderData) {
		mExtraHeaderData = extraHeaderData;
	}
	
	/**
	 * Gets the result types that the DataMan device should send back.
	 * @return the result types currently in use by the DataMan reader system
	 */
	public EnumSet<ResultType> getResultTypes() {
		return mResultTypes;
	}
	
	/**
	 * Sets the result types that the DataMan device should send back.
	 * If the system is connected, the new result types are sent to the device right away.
	 * @param resultTypes the result types you wish to get sent back to you
	 */
	public void setResultTypes(EnumSet<ResultType> resultTypes) {
		if (mConnectionState == ConnectionState.Connected)
			sendCommand("SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes), null);
		mResultTypes = resultTypes;
	}

	/**
	 * Gets the current character set that is used to encode strings
	 * using the dmcc protocol.
	 * The default charset is ascii but you can change this behaviour using {@link DataManSystem#setCharset(Charset)}
	 * @return the charset
	 */
	public Charset getCharset() {
		return mCharset;
	}
	
	/**
	 * Specifies the character set with which strings will be encoded
	 * using the dmcc protocol.
	 * By default, ascii is used.
	 * @param charset The character set we should use instead of ascii
	 */
	public void setCharset(Charset charset) {
		mCharset = charset;
		if (mParser != null)
			mParser.setCharset(charset);
	}
	
	/**
	 * Specifies if the dms is currently polling for new images.
	 * @return the boolean indicating if the live image has been enabled.
	 */
	public boolean isLiveImageEnabled() {
		return mLiveImageEnabled;
	}
	
	/**
	 * Specifies if the dms has the heartbeat entable.
	 * @return if the heartbeat is enabled
	 */
	public boolean isHeartbeatEnabled() {
		return mHeartbeatEnabled;
	}
	
	Logger getLogger() {
		return mConnector != null ? mConnector.getLogger(): null;
	}
	
	/**
	 * Sets the logger from which log output will be pushed to
	 * @param logger The logger that should receive log output
	 */
	public void setLogger(Logger logger) {
		mConnector.setLogger(logger);
	}

	/**
	 * Adds a handler to be notified of a successful connect.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnConnectedListener(OnConnectedListener listener) {
		mEventDispatcher.setOnConnectedListener(listener);
	}

	/**
	 * Adds a handler to be notified when a connection error occurs.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		mEventDispatcher.setOnConnectionErrorListener(listener);
	}

	/**
	 * Adds a handler to be notified when a disconnect is complete.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnDisconnectedListener(OnDisconnectedListener listener) {
		mEventDispatcher.setOnDisconnectedListener(listener);
	}

	/**
	 * Adds a handler to be notified when progress is made during transfers of
	 * binary data.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnBinaryDataTransferProgressListener(
			OnBinaryDataTransferProgressListener listener) {
		mEventDispatcher.setOnBinaryDataTransferProgressListener(listener);
	}

	/**
	 * Adds a handler to be notified when bytes are received that aren't supposed to be part
	 * of dmcc protocol messages.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnOffProtocolByteReceivedListener(
			OnOffProtocolByteReceivedListener listener) {
		mEventDispatcher.setOnOffProtocolByteReceivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when new Read Strings are decoded.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
		mEventDispatcher.setOnReadStringArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when XML result data is decoded.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
		mEventDispatcher.setOnXmlResultArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when XML Statistics results are decoded.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnXmlStatisticsArrivedListener(
			OnXmlStatisticsArrivedListener listener) {
		mEventDispatcher.setOnXmlStatisticsArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when new Images arrive.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnImageArrivedListener(OnImageArrivedListener listener) {
		mEventDispatcher.setOnImageArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when image graphics data is decoded.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnImageGraphicsArrivedListener(
			OnImageGraphicsArrivedListener listener) {
		mEventDispatcher.setOnImageGraphicsArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when new Training Results arrive.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnTrainingResultArrivedListener(
			OnTrainingResultArrivedListener listener) {
		mEventDispatcher.setOnTrainingResultArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when new Code Quality Data arrives.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnCodeQualityDataArrivedListener(
			OnCodeQualityDataArrivedListener listener) {
		mEventDispatcher.setOnCodeQualityDataArrivedListener(listener);
	}
	
	/**
	 * Adds a handler to be notified when status event data is decoded.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnStatusEventArrivedListener(
			OnStatusEventArrivedListener listener) {
		mEventDispatcher.setOnStatusEventArrivedListener(listener);
	}

	/**
	 * Adds a handler to be notified when the DataMan device has gone online.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener) {
		mEventDispatcher.setOnSystemWentOnlineListener(listener);
	}

	/**
	 * Adds a handler to be notified when the DataMan device has gone offline.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnSystemWentOfflineListener(
			OnSystemWentOfflineListener listener) {
		mEventDispatcher.setOnSystemWentOfflineListener(listener);
	}

	/**
	 * Adds a handler to be notified when the DataMan device has missed a heartbeat response.
	 * @param listener An interface that serves as the handler.
	 */
	public void setOnHeartbeatResponseMissedListener(
			OnHeartbeatResponseMissedListener listener) {
		mEventDispatcher.setOnHeartbeatResponseMissedListener(listener);
	}

	/**
	 * Gets the handler that is used to invoke the event handlers.
	 * @return the handler used to invoke event handlers.
	 */
	Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Gets all the pending dmcc commands that were sent but did not receive a response.
	 * @return The map of all pending commands, keyed by command id
	 */
	Map<Integer, CommandInfo> getPendingCommands() {
		return mPendingCommands;
	}
	
	/**
	 * Gets the connection state this system is currently in
	 * @return the connection state
	 */
	@Deprecated
	public ConnectionState getState() {
		return mConnectionState;
	}

	/**
	 * Trigger a connect to the DataMan device on a separate thread using defaults
	 * @return false if the system is not in disconnected state. Use the handlers for connect or connect error if true is returned.
	 */
	public boolean connect()
	{
		return this.connect(defaultUserName, defaultPassword);
	}

	/**
	 * Trigger a connect to the DataMan device on a separate thread.
	 * @param userName The user name
	 * @param password The password
	 * @return false if the system is not in disconnected state. Use the handlers for connect or connect error if true is returned.
	 */
	public boolean connect(final String userName, final String password) {
		synchronized (mConnectionState) {
			if (mConnectionState != ConnectionState.Disconnected)
				return false;
			mConnectionState = ConnectionState.Connecting;
		}
		mPendingCommands.clear();
		ExecutorService connectorService = Executors.newSingleThreadExecutor();
		final DataManSystem dataManSystem = this;
		connectorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					mConnector.connect(userName, password, DataManSystem.this.mTimeout);
				} catch (Exception e) {
					mConnectionState = ConnectionState.Disconnected;
					mEventDispatcher.raiseConnectionErrorEvent(dataManSystem, e);
					return;
				}

				mParser = new DmccParser(mConnector.getLogger());
				mParser.setCharset(mCharset);
				mWriterExecutor = Executors.newSingleThreadExecutor();
				mTimeoutExecutor = Executors.newScheduledThreadPool(0);
				mHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor();

				mReaderExecutor = Executors.newSingleThreadExecutor();
				mReaderTask = new ReaderTask();
				mReaderExecutor.execute(mReaderTask);
				try {
					try {
						sendCommandInternalSync("SET COM.DMCC-RESPONSE 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)",e.getMessage()));
						throw e;
					}
					try {
						sendCommandInternalSync("SET COM.DMCC-HEADER 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)",e.getMessage()));
						throw e;
					}
					try {
						setResultTypesInternal(mResultTypes);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SetResultTypes (%s)",e.getMessage()));
					}
					try {
						sendCommandInternalSync("SET COM.DMCC-EVENT 255", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)",	e.getMessage()));
					}
					
					if (mFlushBufferEnabled)
					{
						try {
							sendCommandInternalSync("COM.BUFFER-START-SEND", null, 5000, false);
						} catch (Exception e) {
							log("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", e.getMessage()));
						}
					}

					if (mConnectionState == ConnectionState.Disconnecting || mConnectionState == ConnectionState.Disconnected)
						return; // disconnected while connecting

					if(mBatteryReporterEnabled)
						mBatteryReporterFuture = mHeartbeatExecutor.scheduleAtFixedRate(new BatteryReporterTask(), BATTERY_REPORTER_INTERVAL, BATTERY_REPORTER_INTERVAL, TimeUnit.MILLISECONDS);
					
				} catch (Exception e) {
					mConnectionState = ConnectionState.Disconnecting;
					mConnector.disconnect();
					mConnectionState = ConnectionState.Disconnected;
					cleanupConnection();
					mEventDispatcher.raiseConnectionErrorEvent(dataManSystem, e);
					return;
				}
				mConnectionState = ConnectionState.Connected;
				mEventDispatcher.raiseConnectedEvent(dataManSystem);

				if(mConnector instanceof MXConnectServiceConnector){
					retrieveBatteryStateFromDms();
				}
			}
		});
		connectorService.shutdown();
		return true;
	}
	
	/**
	 * Disconnects from the DataMan device on a separate thread.
	 * The state of this object will transit to "Disconnecting" and eventually to "Disconnected"
	 * To listen when the disconnect is complete, use the disconnected event and/or the connection error event
	 */
	public void disconnect() {
		log("disconnect", "Disconnect called state: " + mConnectionState);
		if(batteryUpdateHandler != null)
			batteryUpdateHandler.removeCallbacks(batteryStateUpdateRunnable);
		
		synchronized (mConnectionState) {
			if (mConnectionState == ConnectionState.Disconnected || mConnectionState == ConnectionState.Disconnecting)
				return;
			mConnectionState = ConnectionState.Disconnecting;
		}
		log("disconnect", "Disconnecting...");
		
		//- Stop battery reporter.
		if(mBatteryReporterEnabled && mBatteryReporterFuture != null)
			mBatteryReporterFuture.cancel(false);

		batchDmccCommands.clear();
		
		if ((mConnector instanceof UsbAccessoryConnector || mConnector instanceof UsbConnector) && mReaderTask != null && mReaderTask.running) {
			//if it's a USB connection, send the close session command and wait for a response (or its timeout) before actually disconnecting
			final int cmdid = getNextCommandId();
			final CommandInfo commandInfo = new CommandInfo(this, cmdid, ACCESSORY_SESSION_CLOSE_COMMAND, null, mTimeout, false, new OnResponseReceivedListener() {
				@Override
				public void onResponseReceived(DataManSystem source, DmccResponse response) {
					//no response in time or the write failed: disconnect anyway
					if (mDisconnectCommandId == cmdid) {
						mReaderTask.forceStop();
						mDisconnectCommandId = -1;
						(new DisconnectThread(DataManSystem.this)).start();
					}
				}
			});
			log("disconnect", "Sending close command");
			mDisconnectCommandId = cmdid;
			mWriterExecutor.execute(new WriterTask(commandInfo));
		} else {
			(new DisconnectThread(this)).start();
		}
	}

	/**
	 * Specifies if this dms is connected at the moment.
	 * @return true if the system is connected and ready to send commands. False otherwise.
	 */
	public boolean isConnected() {
		return mConnectionState == ConnectionState.Connected;
	}

	/**
	 * Gets the class of DataMan device this system is linked to.
	 * @return the class of the DataMan device this dataman system is connected to.
	 */
	public DataManDeviceClass getDeviceClass() {
		return mDeviceClass;
	}

	/**
	 * Gets the connection state of this dataman system.
	 * @return the connection state of the dataman system
	 */
	public ConnectionState getConnectionState() {
		return  mConnectionState;
	}
	
	/**
	 * Sends a dmcc command that doesn't return any data back.
	 * You do not have to add a newline character at the end of the command string, this method will automatically append it for you.
	 * You can get notified when a command failed using a listener.
	 * This allows you to send many commands in a row without having to wait for a response to arrive.
	 * @param command The command to send.
	 */
	public void sendCommand(String command) {
		sendCommandImpl(command, null, mTimeout, false, null);
	}
	
	/**
	 * Sends a dmcc command that doesn't return any data back.
	 * You do not have to add a newline character at the end of the command string, this method will automatically append it for you.
	 * You can get notified when a command failed using a listener.
	 * This allows you to send many commands in a row without having to wait for a response to arrive.
	 * @param command The command to send.
	 * @param onResponseReceivedListener an event handler that is raised when a response has been received
	 */
	public void sendCommand(String command, OnResponseReceivedListener onResponseReceivedListener) {
		sendCommandImpl(command, null, mTimeout, false, onResponseReceivedListener);
	}
	
	/**
	 * Sends a dmcc command.
	 * You do not have to add a newline character at the end of the command string, this method will automatically append it for you.
	 * If the dmcc command would want to send any binary data to the DataMan system, the binary data must be passed in the binaryData field.
	 * If you expect the device to send binary data back, you must set the expectBinaryResponse property to true.
	 * In the timeout property you need to specify the number of milliseconds that should elapse before the
	 * response from the DataMan system is timed out if no data arrives.
	 * If the binary response from the DataMan system consists of more than 4096 bytes, the onTransferProgress event is fired.
	 * You can get notified when your command has been executed by defining an callback delegate
	 * that is called when the dmcc response is available. 
	 * @param command The command to send.
	 * @param binaryData The optional binary data that this command should send to the DataMan device or null if no binary data has to be sent.
	 * @param timeout The time interval in milliseconds that has to expire before an operation is aborted.
	 * @param expectBinaryResponse A flag that specifies if the device will send binary data back or not.
	 * @param onResponseReceivedListener A delegate that is called when the DataMan device responds to the command.
	 */
	public void sendCommand(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, OnResponseReceivedListener onResponseReceivedListener) {
		sendCommandImpl(command, binaryData, timeout, expectBinaryResponse, onResponseReceivedListener);
	}

	/**
	 * Sends a dmcc command. Blocks until a response comes in.
	 * You do not have to add a newline character at the end of the command string, this method will automatically append it for you.
	 * If the dmcc command would want to send any binary data to the DataMan system, the binary data must be passed in the binaryData field.
	 * If you expect the DataMan system to send binary data back, you must set the expectBinaryResponse property to true.
	 * In the timeout property you need to specify the number of milliseconds that should elapse before the
	 * response from the DataMan system is timed out if no data arrives.
	 * If the binary response from the DataMan system consists of more than 4096 bytes, the onTransferProgress event is fired for the read operation.
	 * If the operation is timed out, a timeout exception is thrown.
	 * @param command The command to send.
	 * @param binaryData The optional binary data that this command should send to the DataMan system or null if no binary data has to be sent.
	 * @param timeout The time interval in milliseconds that has to expire before an operation is aborted.
	 * @param expectBinaryResponse A flag that specifies if the device will send binary data back or not.
	 * @return A dmcc response object if the call was successful.
	 * @throws InterruptedException Thread was interrupted by other process
	 * @throws TimeoutException No response was received in the specified timeout span
	 * @throws DataManException Generic Dataman Exception
	 * @throws IOException The command could not be written
	 */
	public DmccResponse sendCommandSync(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse) throws InterruptedException, TimeoutException, DataManException, IOException {
		try {
			return sendCommandInternalSync(command, binaryData, timeout, expectBinaryResponse);
		} catch (DataManException e) {
			throw e;
		} catch (InterruptedException e) {
			throw e;
		} catch (TimeoutException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Sends a collection of dmcc commands to the DataMan device, one after another.
	 * @param commands the dmcc commands you wish to execute
	 * @param onBatchCommandsCompletedListener a callback that is executed when the batch of commands finished.
	 */
	@Deprecated
	public void sendBatchCommands(List<String> commands, OnBatchCommandsCompletedListener onBatchCommandsCompletedListener) {
		batchDmccCommands.addAll(commands);
		sendBatchCommandInternal(new ArrayList<String>(commands), onBatchCommandsCompletedListener);
	}

	/**
	 * Starts polling the DataMan device for new images.
	 * You can register to the onLiveImageArrived event to get notified when a
	 * new image arrives.
	 * @param format the format the image from the DataMan device should be sent back
	 * @param size the image size for which the image is sent back
	 * @param quality the quality of the image that is sent back
	 * @param onLiveImageArrivedListener an event handler who is notified when a new image has been received
	 */
	public void enableLiveImage(final ImageFormat format, final ImageSize size, final ImageQuality quality, final OnLiveImageArrivedListener onLiveImageArrivedListener) {
		mLiveImageEnabled = true;
		sendCommand("SET LIVEIMG.MODE 2", new OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(DataManSystem source, DmccResponse response) {
				if (response.getStatus() == DmccResponseStatusCode.NO_ERROR) {
					getLiveImage(format, size, quality, onLiveImageArrivedListener);
				} else if (onLiveImageArrivedListener != null) {
					onLiveImageArrivedListener.onLiveImageArrived(source, null);
				}
			}
		});
	}
	
	/**
	 * Stops polling for new images
	 */
	public void disableLiveImage() {
		mLiveImageEnabled = false;
		sendCommand("SET LIVEIMG.MODE 0");
	}
	
	/**
	 * Enables heartbeat commands to determine if the client connection is still available
	 * @param interval the heartbeat interval in milliseconds at which a heartbeat should be sent
	 */
	public void enableHeartbeat(int interval) {
		mHeartbeatEnabled = true;
		mHeartbeatInterval = interval;
		if (mConnectionState == ConnectionState.Connected) {
			cancelHeartbeat();
			startHeartbeat();
		}
	}
	
	/**
	 * Disables heartbeat commands
	 */
	public void disableHeartbeat() {
		mHeartbeatEnabled = false;
		cancelHeartbeat();
	}

	private void startHeartbeat() {
		mHeartbeatFuture = mHeartbeatExecutor.schedule(new HeartbeatTask(), mHeartbeatInterval, TimeUnit.MILLISECONDS);
	}
	
	private void cancelHeartbeat() {
		if (mHeartbeatFuture != null && (mHeartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0)) 
			mHeartbeatFuture.cancel(false);
	}

	private void sendCommandImpl(String command, byte[] binaryData, int timeout,
			boolean expectBinaryResponse, OnResponseReceivedListener onResponseReceivedListener) {
		if (mConnectionState != ConnectionState.Connected)
			return;
		
		CommandInfo commandInfo = new CommandInfo(this, getNextCommandId(), command, binaryData, timeout, expectBinaryResponse, onResponseReceivedListener);
		log("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)",commandInfo.getId(), command));
		mWriterExecutor.execute(new WriterTask(commandInfo));
	}
	
	private DmccResponse sendCommandInternalSync(String command, byte[] binaryData, int timeout,
			boolean expectBinaryResponse) throws Exception {
		if (mConnectionState != ConnectionState.Connecting && mConnectionState != ConnectionState.Connected)
			return null;
		
		CommandInfo commandInfo = new CommandInfo(
				this, getNextCommandId(), command, binaryData, timeout, expectBinaryResponse, null);
		mWriterExecutor.execute(new WriterTask(commandInfo));
		
		DmccResponse resp = commandInfo.get(timeout);
		if (resp.getError() != null)
			throw resp.getError();
		
		return resp;
	}
	
	private void sendBatchCommandInternal(final List<String> commands, final OnBatchCommandsCompletedListener listener) {
		if (!commands.isEmpty()) {
			final String command = commands.get(0);
			sendCommand(command, new OnResponseReceivedListener() {				
				@Override
				public void onResponseReceived(DataManSystem source, DmccResponse response) {
					log("sendBatchCommandInternal", "Batch command sent: " + command);
					if (batchDmccCommands.remove(command))
						commands.remove(0);
					else
						commands.clear(); //disconnect() dropped the batches
					sendBatchCommandInternal(commands, listener);
				}
			});
		}
		else {
			if (listener != null)
				listener.onBatchCommandsCompleted(this);
		}
	}

	private ExecutorService mWriterExecutor;
	private ExecutorService mReaderExecutor;
	private ReaderTask mReaderTask;
	private ScheduledExecutorService mTimeoutExecutor;
	private ScheduledExecutorService mHeartbeatExecutor;
	private ScheduledFuture<?> mHeartbeatFuture;

	private static AtomicInteger internalCommandId = new AtomicInteger(0);
	
	private void getLiveImage(final ImageFormat format, final ImageSize size,
			final ImageQuality quality,
			final OnLiveImageArrivedListener onLiveImageArrivedListener) {
		String command = String.format("LIVEIMG.SEND %s %s %s", 
				                      size.getValue(), 
				                      format.getValue(), 
				                      quality.getValue());
		sendCommand(command, null, mTimeout, true, 
				new OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(DataManSystem source, DmccResponse response) {
				Bitmap image = response.getStatus() == DmccResponseStatusCode.NO_ERROR ? getImageFromDmccResponse(response) : null;
				if (onLiveImageArrivedListener != null)
					onLiveImageArrivedListener.onLiveImageArrived(source, image);
				if (mLiveImageEnabled)
					getLiveImage(format, size, quality, onLiveImageArrivedListener);
			}
		});
	}
	
	private void setResultTypesInternal(EnumSet<ResultType> resultTypes) throws Exception {
		sendCommandInternalSync("SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes), null, 5000, false);
		mResultTypes = resultTypes;
	}
	
	private int getResultTypesValue(EnumSet<ResultType> resultTypes) {
		int types = 0;
		for(ResultType type : resultTypes) {
			types += type.getValue();
		}
		return types;
	}
	
	private int getNextCommandId() {
		internalCommandId.compareAndSet(Integer.MAX_VALUE, 0);
		return internalCommandId.incrementAndGet();
	}

	private void retrieveBatteryStateFromDms(){
		if(isConnected()){
			this.sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
				@Override
				public void onResponseReceived(DataManSystem source, DmccResponse response) {
					if(response.getError() == null){
						String payload = response.getPayLoad();
						if(payload != null){
							try{
								int percent = Integer.valueOf(payload);

								if(mConnector instanceof MXConnectServiceConnector){
									((MXConnectServiceConnector)mConnector).sendBatteryStatusUpdateToMXConnect(percent);
								}
							}catch (Exception e){
								// payload is not a charge percentage, skip this update
							}
						}
					}

					batteryUpdateHandler.postDelayed(batteryStateUpdateRunnable, BATTERY_UPDATE_FREQUENCY_MILLIS);
				}
			});
		}
	}
	
	private void log(String function, String message) {
		Logger logger = mConnector != null ? mConnector.getLogger() : null;
		if (logger != null)
			if (logger.isEnabled())
				logger.log(function, message);
	}
	
	private void parseReadBuffer(byte[] buffer)
	{
		int i = 0;
		while (true) {
			if (mParser.getState() == DmccParserState.BINARY_DATA) {
				//we're parsing binary data bytes
				int binaryDataBytesLeft = mParser.getTotalBinaryDataSize() - mParser.getLastDmccMessage().getBinaryData().size();
				int unprocessedByteCount = buffer.length - i;
				log("ParserTask.run", "Processing binary data chunk. Data left: " + binaryDataBytesLeft);
				
				if (unprocessedByteCount < binaryDataBytesLeft) {
					//the current network buffer has not enough bytes to fill the missing binary data
					//just copy all the bytes
					log("ParserTask.run","We have less bytes than we need, storing " + unprocessedByteCount + " bytes.");
					mParser.storeBinaryDataBytes(buffer, i, unprocessedByteCount);
					i += unprocessedByteCount;
				} else {
					//we have more binary data bytes we need, just copy the first n bytes and continue parsing
					log("ParserTask.run", "We have more bytes than we need, storing " + binaryDataBytesLeft + " bytes.");
					mParser.storeBinaryDataBytes(buffer, i, binaryDataBytesLeft);
					i += binaryDataBytesLeft;
					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getTotalBinaryDataSize());
					//message complete, process it and reset parser
					processIncomingMessage(mParser.getLastDmccMessage());
					mParser.reset();
				}
			}
			
			if (i >= buffer.length) {
				break;
			}

			mParser.parseByte(buffer[i]);

			if (mParser.getState() == DmccParserState.ERROR) {
				//invalid state? raise byte arrived event
				mEventDispatcher.raiseOffProtocolByteReceivedEvent(this, buffer[i]);
			}
			
			if (mParser.getState() == DmccParserState.FOOTER_LF) {
				mParser.setTotalBinaryDataSize(0);
				boolean expectBinaryDataSizeNumber = false;
				switch(mParser.getLastDmccMessage().getResponseStatusCode()) {
				case XML_RESULT:
				case XML_STATISTICS:
				case IMAGE:
				case IMAGE_GRAPHICS:
				case CODE_QUALITY_DATA:
				case STATUS_EVENT:
					//we always expect binary data length as payload for binary data responses
					expectBinaryDataSizeNumber = true;
					break;
				case READ_STRING:
					//read string messages only do if we expect read strings as response to a send image command
					if (mExpectReadStringAsResponse)
						expectBinaryDataSizeNumber = true;
					break;
				}
				
				if (expectBinaryDataSizeNumber) {
					//we can be optimistic now, try to parse the payload into an integer
					try {
						mParser.setTotalBinaryDataSize(Integer.parseInt(mParser.getLastDmccMessage().getPayLoad()));
					} catch (NumberFormatException ex) {
						mParser.setTotalBinaryDataSize(0);
						log("ParserTask.run", "Response not being able to be parsed as a number"); 
					}
				} else {
					//it may also be possible that the response for a command expects binary data as
					//payload. then we also try to set the binary data size, otherwise just ignore
					//the character.
					if (mParser.getLastDmccMessage().getResponseStatusCode() == DmccResponseStatusCode.NO_ERROR) {
						CommandInfo commandInfo = mPendingCommands.get(mParser.getLastDmccMessage().getCommandId());
						if (commandInfo != null && commandInfo.getExpectBinaryResponse()) {
							try {
								mParser.setTotalBinaryDataSize(Integer.parseInt(mParser.getLastDmccMessage().getPayLoad()));
							} catch (NumberFormatException ex) {
								mParser.setTotalBinaryDataSize(0);
								log("ParserTask.run", "Response not being able to be parsed as a number");
							}
						}
					}
				}
				mParser.setExpectedBinaryDataSize(mParser.getTotalBinaryDataSize());

				if (mParser.getState() == DmccParserState.BINARY_DATA)
					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), 0);
			}
			
			if (mParser.getState() == DmccParserState.BINARY_DATA && i % 4096 == 0) {
				mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getLastDmccMessage().getBinaryData().size());
			}
						
			if (mParser.getState() == DmccParserState.AT_MESSAGE_END) {		
				if (mParser.getTotalBinaryDataSize() > 0)
					mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getTotalBinaryDataSize());
				
				//parser has found a complete message
				processIncomingMessage(mParser.getLastDmccMessage());

				//reset for next message
				mParser.reset();
			}
			
			//we'll always consume a byte
			i++;
		}
	}
	
	private void processIncomingMessage(DmccMessage message) {
		DmccResponse response = new DmccResponse();
		response.setCommandId(message.getCommandId());
		response.setResponseId(message.getResponseId());
		response.setStatus(message.getResponseStatusCode());
		response.setPayLoad(message.getPayLoad());
		response.setBinaryData(message.getBinaryData().toByteArray());

		if (response.getCommandId() == -1) {
			processAutoResponse(response);
		} else if (response.getCommandId() == mDisconnectCommandId) {
			//if this is a disconnect command, stop the reader thread. Only do that for USB.
			mReaderTask.forceStop();
			mDisconnectCommandId = -1;
			(new DisconnectThread(DataManSystem.this)).start();
		} else {
			processCommandResponse(response);
		}
	}

	private void processAutoResponse(DmccResponse response) {
		log("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d",response.getCommandId(), response.getStatus().getValue()));

		switch (response.getStatus()) {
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
		case CODE_QUALITY_DATA:
			processIncomingCodeQualityData(response);
			break;
		case STATUS_EVENT:
			processIncomingStatusEvent(response);
			break;
		case READ_STRING:
			processIncomingReadString(response);
			break;
		case TRAINIG_RESULT:
			processIncomingTrainingResult(response);
			break;
		default:
			//ignore, right now
			break;
		}
	}
	
	private void processCommandResponse(DmccResponse response) {
		CommandInfo commandInfo = mPendingCommands.remove(response.getCommandId());
		if (commandInfo != null) {
			switch (response.getStatus()) {
			case NO_ERROR:
				log("processCommandResponse", String.format("Completing command [#%d]",response.getCommandId()));
				commandInfo.setComplete(response);
				break;
			case INVALID_COMMAND:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new InvalidCommandException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			case INVALID_PARAM_OR_MISSING_FEATURE:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new InvalidParameterException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			case PARAMETER_REJECTED:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new ParameterRejectedException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			case READER_OFFLINE:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new SystemOfflineException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			case INCORRECT_CHECKSUM:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new IncorrectChecksumException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			default:
				log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.",response.getCommandId(), response.getStatus().getValue()));
				commandInfo.setError(new UnknownErrorException(commandInfo.getCommand(), response.getStatus().getValue()));
				break;
			}
		} else {
			log("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response.",response.getCommandId()));
		}
	}

	private void processIncomingReadString(DmccResponse response) {
		if (mExpectReadStringAsResponse) {
			try {
				String data = new String(response.getBinaryData(), mCharset.name());
				mEventDispatcher.raiseReadStringArrivedEvent(this, response.getResponseId(), data);
			} catch (Exception e) {}
		} else {
			mEventDispatcher.raiseReadStringArrivedEvent(this, response.getResponseId(), response.getPayLoad());
		}
	}
	
	private void processIncomingXmlResult(DmccResponse response) {
		try {
			String data = new String(response.getBinaryData(), mCharset.name());	
			mEventDispatcher.raiseXmlResultArrivedEvent(this, response.getResponseId(), data);
		} catch (Exception e) {
			// do nothing
		}
	}

	private void processIncomingXmlStatistics(DmccResponse response) {
		try {
			String data = new String(response.getBinaryData(), mCharset.name());	
			mEventDispatcher.raiseXmlStatisticsArrivedEvent(this, data);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void processIncomingImage(DmccResponse response) {
		mEventDispatcher.raiseImageArrivedEvent(this, response.getResponseId(), getImageFromDmccResponse(response));
	}

	private void processIncomingImageGraphics(DmccResponse response) {
		try {
			String data = new String(response.getBinaryData(), mCharset.name());	
			mEventDispatcher.raiseImageGraphicsArrivedEvent(this, response.getResponseId(), data);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void processIncomingTrainingResult(DmccResponse response) {
		mEventDispatcher.raiseTrainingResultArrivedEvent(this, response.getPayLoad());
	}
	
	private void processIncomingCodeQualityData(DmccResponse response) {
		mEventDispatcher.raiseCodeQualityDataArrivedEvent(this, new String(response.getBinaryData(), mCharset));
	}

	private void processIncomingStatusEvent(DmccResponse response) {
		try {
			String xml = new String(response.getBinaryData(), mCharset.name());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();
			
			Node status = (Node) xPath.evaluate("event/connection/status", doc, XPathConstants.NODE);
			if (status != null) {
				if ("online".equals(status.getTextContent().toLowerCase(Locale.US))) {
					mEventDispatcher.raiseSystemWentOnlineEvent(this);
					return;
				} else if ("offline".equals(status.getTextContent().toLowerCase(Locale.US))) {
					mEventDispatcher.raiseSystemWentOfflineEvent(this);
					return;
				}
			}
			
			mEventDispatcher.raiseStatusEventArrivedEvent(this, xml);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private Bitmap getImageFromDmccResponse(DmccResponse response) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(response.getBinaryData(), 0, response.getBinaryData().length, opts);
	}

	private void cleanupConnection() {
		log("cleanupConnection", "cleanup started");
		if (mReaderExecutor == null)
			return; //the first connect has not started the threads yet, so no command is pending
		mWriterExecutor.shutdownNow();
		
		synchronized (mPendingCommands) {
			for(CommandInfo command : mPendingCommands.values()) {
				command.setError(new OperationCanceledException(command.getCommand(), 0));
			}
			mPendingCommands.clear();
		}
	
		mReaderExecutor.shutdownNow();
		mHeartbeatExecutor.shutdown();
		mTimeoutExecutor.shutdown();
	}
	
	//This thread reads data from the connected DataMan device and provides it to the dmcc Message parser.
	private class ReaderTask implements Runnable {
		private boolean running = true;
		
		void forceStop() {
			running = false;
		}
		
		@Override
		public void run() {
			log("ReaderThread.run", "Starting main loop...");
			byte[] buffer = new byte[Short.MAX_VALUE];
			
			while (running) {
				int readBytes = mConnector.read(buffer, 0, buffer.length);
				
				if (readBytes == -1) {
					//stream has been closed
					log("ReaderThread.run", "Stream closed with an error.");
					running = false;
					DataManSystem.this.disconnect();
					break;
				} else if (readBytes == 0) {
					//bogus message, just skip
					log("ReaderThread.run", "0 bytes read");
					continue;
				}
				
				//reset heartbeat state, any incoming data counts as a sign of life
				cancelHeartbeat();
				if (mHeartbeatEnabled) 
					startHeartbeat();

				byte[] data =  Arrays.copyOf(buffer, readBytes);	
				parseReadBuffer(data);
			}

			log("ReaderThread.run", "Finished.");
		}
		
	}
	
	private class WriterTask implements Runnable {
		private CommandInfo mCommandInfo;
		
		private WriterTask(CommandInfo commandInfo) {
			mCommandInfo = commandInfo;
		}
		
		@Override
		public void run() {
			mPendingCommands.put(mCommandInfo.getId(), mCommandInfo);
			Exception e = writeCommand();
			if (e != null) {
				log("WriterTask.run",String.format("Command \"%s\" [#%d] could not be sent.",mCommandInfo.getCommand(), mCommandInfo.getId()));
				mPendingCommands.remove(mCommandInfo.getId());
				mCommandInfo.setError(e);
			} else {
				try {
					mTimeoutExecutor.schedule(mCommandInfo, mCommandInfo.getTimeout(), TimeUnit.MILLISECONDS);
				} catch (Exception ee) {
					log("WriterTask.run", "DMS is currently cleaning up");
				}
			}
		}
		private Exception writeCommand() {	
			try {
				String commandString = String.format("||0:%s;1%s>%s\r\n", mCommandInfo.getId(),
						(mExtraHeaderData != null && !mExtraHeaderData.isEmpty()) ? (";" + mExtraHeaderData) : "",
								mCommandInfo.getCommand());
				log("WriterTask.writeCommand", String.format("Sending command [#%d] to wire: ",mCommandInfo.getId()) + commandString.replace("\r\n", ""));
				byte[] bytes = commandString.getBytes(mCharset);
				if (!mConnector.write(bytes, 0, bytes.length))
					throw new IOException("Command write has failed");
				if (mCommandInfo.getBinaryData() != null) {
					if (writeChunkSize == -1) {
						if (!mConnector.write(mCommandInfo.getBinaryData(), 0, mCommandInfo.getBinaryData().length))
							throw new IOException("Command binary data write has failed");

					}
					else {
						// Write binary data in chunks
						byte[] tempbuf = new byte[writeChunkSize];
						ByteArrayInputStream bais = new ByteArrayInputStream(mCommandInfo.getBinaryData());
						int len;
						while ((len = bais.read(tempbuf)) > 0) {
							if (!mConnector.write(tempbuf, 0, len))
								throw new IOException("Command binary data write has failed");
						}
						bais.close();
					}
				}
					
			} catch(Exception e) {
				return e;
			}
			
			return null;
		}
	}
	
	private class HeartbeatTask implements Runnable {
		@Override
		public void run() {
			sendCommand("GET DEVICE.TYPE", null, mHeartbeatInterval, false, new OnResponseReceivedListener() {
				@Override
				public void onResponseReceived(DataManSystem source,
						DmccResponse response) {
					// only a failed response counts as a missed heartbeat
					if (response.getStatus() != DmccResponseStatusCode.NO_ERROR) {
						mEventDispatcher.raiseHeartbeatResponseMissedEvent(source);
						if (mHeartbeatEnabled && (new Date().getTime() - mConnector.getLastOperationTime().getTime()) > mHeartbeatInterval) 
							startHeartbeat();
					} 
				}
			});
		}
	}

	private class BatteryReporterTask implements Runnable {
		@Override
		public void run() {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, iFilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			int batteryPct = (int) ((level / (float) scale) * 100);
			DataManSystem.this.sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPct);
			DataManSystem.this.log(this.getClass().getSimpleName(), "Reporting Battery Percent: " + batteryPct);
		}
	}
	
	private class DisconnectThread extends Thread {
		private final DataManSystem mDataManSystem;

		public DisconnectThread(DataManSystem dms) {
			super("DMSDisconnectThread");
			mDataManSystem = dms;
		}
		
		@Override
		public void run() {
			if (mConnector.disconnect()) {
				cleanupConnection();
				mConnectionState = ConnectionState.Disconnected;
				mEventDispatcher.raiseDisconnectedEvent(mDataManSystem);
			} else {
				//failed, just reset the state to disconnected
				mConnectionState = ConnectionState.Disconnected;
			}
		}
	}
}
