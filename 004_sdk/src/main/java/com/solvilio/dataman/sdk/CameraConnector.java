/*
 * Turns the phone camera into a command-driven barcode reader that behaves like a byte-stream
 * device. Text commands written through writeImpl are split into lines, parsed by handleCommand
 * and either answered locally or passed to CommandBridge, and each reply is framed by
 * completeCommand and appended to readBuffer. readImpl drains that buffer through feedBuffer,
 * waiting on readLock between polls. Scan outcomes arrive through foundBarcode, or through
 * cancelScanner when a trigger ends or times out, and go out through returnResult as a read
 * string, XML result, XML statistics or last-frame image, depending on param_resultTypeArray.
 * connectImpl must run before any trigger command, because the scanner actions use the PartialView
 * it creates, and disconnectImpl marks the stream closed so blocked readers return -1.
 */
package com.solvilio.dataman.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CameraConnector extends SystemConnectorBase {
	long startCOM = System.currentTimeMillis();

	  private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	  private static String MWSDK_KEY = "";
	  private static String TAG = "CameraConnector"; //camera connector class name

	  private static final String DEVICE_TYPE = "MX-Mobile";
	  private static final boolean DEBUG = true;

	  private Context mContext;
	  
	  private static Context static_context;
	  
	  public static boolean isPreviewAttached = false;
	  
	  private boolean isScanning = false;
	  
	  public static ViewGroup previewContainer = null;
	  public static View displayView = null;
	  public static TextView textView = null;
	  
	  private final String encoding = "US-ASCII";
	  PartialView partialView = null;
	  static CommandBridge commandBridge = null;
	  
	  /**
	   * Byte count announced by IMAGE.LOAD for the next raw write; -1 means no image upload is
	   * pending.
	   */
	  int expectedDataValue = -1; 
	  /**
	   * Outgoing byte stream of replies and results that readImpl hands to the caller; it is
	   * guarded by synchronizing on the stream object itself, and readBufferPos tracks how much of
	   * it has already been read.
	   */
	  private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
	  /**
	   * connectLock is only notified by terminate; readLock is the monitor readers wait on and
	   * writers notify when they add output.
	   */
	  private final Object connectLock = new Object();
	  private final Object readLock = new Object();

	  private boolean isBound = false;
	  private boolean connected = false;
	  private Messenger mServiceMessenger;
	  private Messenger mClientMessenger;
	  
	  private boolean didRegisterSDK = false;
    
	  /**
	   * Counters reported in the XML result and statistics; resultId is raised once per finished
	   * trigger and is also used as the result id in reply headers.
	   */
	  private int resultId = 0;
	  private int badReads = 0;
	  private int goodReads = 0;
	  private int triggersMissed = 0;
	  
	  /**
	   * The context is cast to Activity here and in later UI calls, so it must be an Activity. The
	   * constructor also sets the shared static fields previewContainer, commandBridge and
	   * static_context, so a later instance replaces them for every user.
	   */
	  public CameraConnector(Context context, int cameraMode, int previewOptions, ViewGroup previewcontainer) {
		  Log.d(TAG, "Init CC");
		  if (!didRegisterSDK) {
			  // didRegisterSDK is a per-instance field that starts false, so this registration
			  // runs in every constructor call.
			  int registrationResult = BarcodeScanner.MWBregisterSDK(MWSDK_KEY, (Activity)context);
			  Log.i(TAG, "RegisterSDK result = " + registrationResult); //check SDK registration result 
			  didRegisterSDK = true;
		  }
		  
		  mContext = context;
		  
		  static_context = context;
		  
		  // The camera is initialized before the overlay and front-camera flags are set; the
		  // scanner view itself is created later in connectImpl.
		  CameraManager.init(mContext); //init camera 
		  
		  //Viewport line settings
		  MWOverlay.viewportLineColor = Color.WHITE;
		  MWOverlay.blinkingLineWidth = 1f;
		  MWOverlay.viewportLineWidth = 1f;
		  MWOverlay.viewportLineAlpha = 1f;
		  
		  CameraConnector.previewContainer = previewcontainer;
		  param_previewOptions = previewOptions;
		  param_cameraMode = cameraMode;
		  
		  //in case we are using front camera
		  CameraManager.USE_FRONT_CAMERA = (param_cameraMode == 0x03);
		  
		  commandBridge = new CommandBridge();
		  
		  String license_key = "";
		  boolean licenseElementExists = false;
		  // The license key comes from the application's manifest meta-data. A missing key or a
		  // failed lookup leaves licenseElementExists false and only logs an error, so
		  // construction still completes.
		  try {
			  ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		      if (appInfo.metaData != null && appInfo.metaData.containsKey("MX_MOBILE_LICENSE")) {
		    	  license_key = appInfo.metaData.getString("MX_MOBILE_LICENSE");
		    	  licenseElementExists = true; 
		      }
		  } catch (Exception e) {
			  Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
		    e.printStackTrace();
		  }
		  
		  if (licenseElementExists) {
			      // Register SDK with a License Key
			      int registrationResult = BarcodeScanner.MWBregisterSDK(license_key, mContext);
			      
			      String registerStatus = "Unknown Error";
			      
			      // Maps the registration code to a readable status for the log; any code outside
			      // 0 to -7 is reported as Unknown Error. The result does not stop construction.
			      switch (registrationResult)
			      {
			          case 0: registerStatus = "OK"; break;
			          case -1: registerStatus = "Invalid Key"; break;
			          case -2: registerStatus = "Invalid Checksum"; break;
			          case -3: registerStatus = "Invalid Application"; break;
			          case -4: registerStatus = "Invalid SDK Version"; break;
			          case -5: registerStatus = "Invalid Key Version"; break;
			          case -6: registerStatus = "Invalid Platform";break;
			          case -7: registerStatus = "Key Expired"; break;
			          default: registerStatus = "Unknown Error"; break;
			      }
			      Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + registerStatus); //check SDK registration result 
		  }
		  else Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
	  }

  private void registerEventReceiver() {
	    // Asks the remote service, through mServiceMessenger, to send events back to
	    // mClientMessenger, and passes this app's package name. Both messengers must already be
	    // set; a send failure is only logged.
	    Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
	    msg.replyTo = mClientMessenger;

	    Bundle bundle = new Bundle();
	    bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
	    msg.setData(bundle);

	    try {
	      mServiceMessenger.send(msg);
	    } catch (Exception e) {
	      log("registerEventReceiver", "Failed to send message " + e.getMessage());
	    }
	  }
 
  /**
   * Marks the link as disconnected and wakes one thread waiting on connectLock.
   */
  private void terminate() {
    log("MXConnectServiceConnector.terminate", "");
    connected = false;
	
    synchronized (connectLock) {
      connectLock.notify();
    }
  }

  /**
   * Does not open a real link. It clears the stream, creates the scanner view once, applies the
   * preview options and returns 0 on success; the timeout argument is not used. It must run before
   * TRIGGER commands, because attachScanner calls methods on partialView without a null check.
   */
  @Override
  protected int connectImpl(int timeout) throws Exception {
	long start = System.currentTimeMillis();
    int result = -1;
    
    // A position of 0 here also clears the -1 left by a previous disconnectImpl; without it, every
    // read would go on returning -1.
    synchronized (readBuffer) {
        readBufferPos = 0;  
        readBuffer.reset();
      }
    
    	// The view is kept across reconnects and is only dropped by disconnectImpl, which sets it
    	// to null so the next connect builds a new one.
    	if (partialView == null) {
    		partialView = new PartialView(mContext, CameraConnector.previewContainer, CameraConnector.commandBridge);
    		partialView.cameraConnector = this;
    	}
    	
    	loadPreviewOptions();
    	
    	// The soft-trigger button is inflated only once and reused. Its click flips the decoder to
    	// the opposite of the button's selected state, so repeated taps alternate between starting
    	// and stopping decoding.
    	if (param_useSWTrigger) {
    		if (softTrigger == null) {
    			// The layout and button are looked up by resource name at run time, so the app
    			// must ship a layout named btn_soft_trigger that contains a view with the id
    			// btnTrigger.
    			softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity) mContext).getApplication().getPackageName()), null);
    			btnSoftTrigger = (ImageButton) softTrigger.findViewById(mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity) mContext).getApplication().getPackageName()));
    			
    			btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					toggleDecoder(!btnSoftTrigger.isSelected());
    				}
    			});
    		}
    		
    		partialView.setSoftTrigger(softTrigger);
    	}
    	
    	// These PartialView flags are static, so they are shared by every scanner view.
    	PartialView.param_EnableFlash = param_showFlash;
    	PartialView.param_EnableZoom = param_showZoom;
    	
    	synchronized (readBuffer) {
    	    readBuffer.reset();  
    	  }

    result = 0;

    return result;
  }
  
  /**
   * Decodes param_previewOptions as bit flags; bit 0 clear shows zoom and bit 1 clear shows flash,
   * so those two bits turn features off. Example: 20 is binary 10100, which gives zoom and flash
   * shown, hardware trigger on, soft trigger off and preview shown.
   */
  private void loadPreviewOptions() {
	  if (param_previewOptions != 0) {
		  // Eight leading zeros guarantee at least five digits before the string is reversed, so
		  // charAt(0) is the lowest bit and charAt(4) is bit 4, even for small values such as 1.
		  String binaryString = "00000000" + Integer.toBinaryString(param_previewOptions);
		  binaryString = new StringBuilder(binaryString).reverse().toString();
		  param_showZoom = (binaryString.charAt(0) == '0');
		  param_showFlash = (binaryString.charAt(1) == '0');
		  param_useHWTrigger = (binaryString.charAt(2) == '1');
		  param_useSWTrigger = (binaryString.charAt(3) == '1');
		  param_showPreview = (binaryString.charAt(4) == '1');
		  param_showPreviewAlways = param_showPreview;
	  }
	  else {
		  // A value of 0 selects these defaults rather than reading every bit as 0. The bit path
		  // would otherwise leave the preview hidden, and unlike this branch it never changes
		  // param_startWithFlash.
		  param_showPreview = true;
		  param_showPreviewAlways = false;
		  param_showZoom = true;
		  param_showFlash = true;
		  param_useHWTrigger = false;
		  param_useSWTrigger = false;
		  param_startWithFlash = false;
	  }
  }

  /**
   * Tears down in two phases: first it clears buffered output and wakes readers, then it closes
   * the view, flash, timeout and button. Only at the end does it set the -1 position that makes
   * readImpl return -1.
   */
  @Override
  protected void disconnectImpl() throws Exception {
	  synchronized (readBuffer) {
		  readBufferPos = 0;
		  readBuffer.reset();
	  }
	  
	  synchronized (readLock) {
		  readLock.notify();
	  }
	  
	  if (partialView != null)
	  {
		  // Stopping the starting state before closing means a later startPartialScanner does not
		  // begin in preview mode from old state.
		  PartialView.startingState = PartialView.State.STOPPED;
		  partialView.closeScanner();
		  partialView = null;
	  }
	  
	  // toggleFlash runs its work later on the UI thread and checks partialView there, so the
	  // flash call that follows the view being set to null has no view to act on.
	  toggleFlash(false);
	  
	  try {timeoutHandler.removeCallbacks(timeoutRunnable); } catch (Exception e) {}
	  
	  try {
		  if (btnSoftTrigger != null) ((Activity) mContext).runOnUiThread(new Runnable() { 
				public void run() { 
					btnSoftTrigger.setSelected(false);
				}
			});
	  } catch (Exception e) {}
	  
	  // Both flags are cleared so the next TRIGGER ON takes the full startPartialScanner path
	  // again.
	  isScanning = false;
	  isPreviewAttached = false;
	  
	  // a position of -1 makes pending reads return -1
	  synchronized (readBuffer) {
		  readBufferPos = -1;
	  }
	  
	  synchronized (readLock) {
		  readLock.notify();
	  }
  }

  /**
   * No handshake takes place; authentication always succeeds.
   */
  @Override
  protected boolean authenticate(int timeout) throws IOException {
    return true;
  }

  /**
   * A write is treated as commands if it contains a command prefix anywhere; otherwise it is taken
   * as raw image data for a pending IMAGE.LOAD. Bytes are decoded as US-ASCII, and a decoding
   * failure gives an empty string that is treated as image data.
   */
  @Override
  protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
	  String cmd = "";
		try {
			cmd = new String(buffer, offset, count,encoding);
		} catch (UnsupportedEncodingException e) {
			cmd = "";
			e.printStackTrace();
		}
		
	// Commands are sent to handleCommand one line at a time, each ending in CRLF, because the
	// parser requires a trailing CRLF.
	if (cmd.contains("||0:") || cmd.contains("||:")) {
		String endLine = "\r\n";
		if (!cmd.contains(endLine)) {
			handleCommand(cmd + endLine);
		}
		else{
			// split drops trailing empty strings, so a write ending in CRLF does not add an empty
			// command. Each line gets its CRLF back before parsing.
			String [] commandLines = cmd.split(endLine);
			for (int i=0; i< commandLines.length; i++) {
				handleCommand(commandLines[i] + endLine);
			}
		}
		
	}
	else {
		if (expectedDataValue != -1) {
			 // The image must arrive as one write whose count equals the size announced by
			 // IMAGE.LOAD. Any other write is ignored and the size stays pending.
			 if (expectedDataValue == count) {
				 expectedDataValue = -1;
				 scanImage(Arrays.copyOfRange(buffer, offset, offset + count));
			 }
		   }
	}
  }
  
  /**
   * Hands the uploaded bytes to the scanner view; the result comes back asynchronously through
   * foundBarcode.
   */
  private void scanImage(byte [] bytes) {
	  partialView.scanImage(bytes, bytes.length);
  }
  
  /**
   * Parses one CRLF-terminated command and appends exactly one framed reply to readBuffer.
   * Example: "||0:12;1>GET DEVICE.TYPE\r\n" leaves "12;1>GET DEVICE.TYPE\r\n" after the prefix is
   * stripped. That gives command id 12, type GET and name DEVICE.TYPE, and the reply is
   * "||0:12[status]" + DEVICE_TYPE + "\r\n".
   */
  private void handleCommand(String cmd) {
	  // A one-byte array marks "no reply chosen yet". completeCommand always returns more than one
	  // byte, so a length of 1 at the end means that no branch answered.
	  byte [] responseBuffer = new byte[1];
	  // The whole line is upper-cased, including values, so keywords match in any case but values
	  // reach CommandBridge upper-cased.
	  cmd = cmd.toUpperCase();
	  
	  Log.d(TAG, cmd);
	  if (cmd.startsWith("||0:") || cmd.startsWith("||:")) {
	  String commandType = "";
	  String commandCategory = "";
	  String commandString = "";
	  String commandValue = "";
	  String commandValueExtra1 = "";
	  String commandValueExtra2 = "";
	  String commandExtraHeader = "";
	  int commandId = -1;
	  
	  // "||:" carries no id. For example, "||:;1>TRIGGER ON\r\n" becomes ";1>TRIGGER ON\r\n", so
	  // group 1 is empty, parseInt fails and the id is -1. A reply to that command then has no
	  // ":id" after "||0".
	  cmd = cmd.startsWith("||0:") ? cmd.substring(4) : cmd.substring(3);
	  // Group 1 is the id before ";1", group 2 is any extra header up to ">", and group 3 is the
	  // command text before the final CRLF. A line that does not match gets INVALID_COMMAND.
	  String pattern = "(.*);1(.*)>(.*)\\r\\n";
	  Pattern mPattern = Pattern.compile(pattern);
	  Matcher matcher = mPattern.matcher(cmd);
	  if (matcher.matches()) {
		  try {
			  // Any id text that is not a number, or is empty, becomes -1, and completeCommand
			  // then leaves the id out of the reply.
			  commandId = Integer.parseInt(matcher.group(1));
		  } catch (Exception e) {
			  commandId = -1;
		  }
		  
		  commandExtraHeader = matcher.group(2);
		  
		  commandType = matcher.group(3);
		  
		  // Splits on single spaces into up to five words: type, name, value and two extras. Words
		  // past the fifth are dropped, and two spaces in a row produce empty words.
		  if (commandType.contains(" ")) {
			  String [] sepparatedCommand = commandType.split(" ");
			  commandType = sepparatedCommand[0];
			  commandString = sepparatedCommand.length > 1 ? sepparatedCommand[1] : "";
			  commandValue = sepparatedCommand.length > 2 ? sepparatedCommand[2] : "";
			  commandValueExtra1 = sepparatedCommand.length > 3 ? sepparatedCommand[3] : "";
			  commandValueExtra2 = sepparatedCommand.length > 4 ? sepparatedCommand[4] : "";
		  }
		  
		  // SET and GET both go to CommandBridge first. Its two error strings map to matching
		  // status codes, and any other string is the success payload. The EXTERNAL_IMPLEMENTATION
		  // result means this class must answer the command itself; SET has no local handlers, so
		  // that result becomes INVALID_COMMAND.
		  if (commandType.equals("SET")) {
			  String response = commandBridge.run(commandType, commandString, commandValue, commandValueExtra1, commandValueExtra2);
			  if (response != CommonData.EXTERNAL_IMPLEMENTATION) {
				  switch(response) {
				  	case CommonData.INVALID_COMMAND:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				  		break;
				  	case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
				  		break;
				  	default:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
				  		break;
				  }
			 } else {
				if (commandString.equals("DEVICE.TYPE")) responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				else  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
			 }
		  } else if (commandType.equals("GET")) {
			  String response = commandBridge.run(commandType, commandString, commandValue, commandValueExtra1, commandValueExtra2);
			  if (response != CommonData.EXTERNAL_IMPLEMENTATION) {
				  switch(response) {
				  	case CommonData.INVALID_COMMAND:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				  		break;
				  	case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
				  		break;
				  	default:
				  		responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
				  		break;
				  }
			 } else {
				// GET answers two names locally when the bridge defers: DEVICE.TYPE returns
				// DEVICE_TYPE and BATTERY.CHARGE returns the battery percentage.
				if (commandString.equals("DEVICE.TYPE")) responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
				else if (commandString.equals("BATTERY.CHARGE")) {
					// Registering a null receiver for the sticky battery broadcast only returns
					// the last battery intent; no receiver stays registered.
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = mContext.registerReceiver(null, ifilter);
					int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// The percentage is level divided by scale and truncated; for example, level
					// 45 of scale 100 gives "45".
					float batteryPct = level / (float)scale;
					batteryPct *= 100.0;
					responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf((int)batteryPct)); 
				}	 
				else  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
			 }
				  	
		  } else {
			  // For commands other than SET and GET, the first word is the command and the second
			  // is its value. For example, "TRIGGER ON" shifts to name TRIGGER and value ON.
			  commandValue = commandString;
			  commandString = commandType;
			  // The reply is chosen before beeping but is only appended at the end of
			  // handleCommand, so the caller sees the reply after all beeps and pauses have
			  // finished. A beepPitch outside 0 to 2 plays no tone but still pauses between beeps.
			  if (commandString.equals("BEEP")) {
				  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
				  
				  // The tone generator is created on first use and kept in a static field, so all
				  // instances share it.
				  if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				  for (int i=0; i<numberOfBeeps; i++) {
					  switch (beepPitch) {
						case 0:
							toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
							break;
							
						case 1:
							toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
							break;

						case 2:
							toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
							break;
						}
					  // startTone cuts short a tone still playing, so each 90 ms tone is given its
					  // time and a pause as long before the next one.
					  if (i + 1 < numberOfBeeps) SystemClock.sleep(180);
				  }

			  } else if (commandString.equals("CONFIG.DEFAULT") || commandString.equals("DEVICE.DEFAULT")) {
				  // CONFIG.DEFAULT and DEVICE.DEFAULT both reset through CommandBridge and differ
				  // only in the flag passed to resetSDK; both always reply NO_ERROR.
				  if (commandString.equals("CONFIG.DEFAULT")) {
					  commandBridge.resetSDK(false); //config default
				  }
				  else if (commandString.equals("DEVICE.DEFAULT")) {
					  commandBridge.resetSDK(true); //device default
				  }
				  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
			  }
			  else {
				  // A dotted name is split into category and action; for example, IMAGE.LOAD
				  // becomes category IMAGE and action LOAD. A name without a dot keeps an empty
				  // category.
				  if (commandString.contains(".")) {
					  String [] sepparatedCommand = commandString.split("\\.");
				 	  commandCategory = sepparatedCommand.length > 0 ? sepparatedCommand[0] : "";
				 	  commandString = sepparatedCommand.length > 1 ? sepparatedCommand[1] : "";
				  }
				  Log.d(TAG, "OTHER COMMAND: [" + commandType + "] VALUE: [" + commandValue + "]");
				  
				  if (commandCategory.equals("")) {
					  // TRIGGER replies right away and then starts or stops scanning on the UI
					  // thread. Any value other than ON or OFF is rejected with
					  // INVALID_PARAM_OR_MISSING_FEATURE.
					  if (commandString.equals("TRIGGER")) {
						if (commandValue.equals("ON")) {
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

							((Activity) mContext).runOnUiThread(new Runnable() { 
								public void run() { 
									attachScanner();
								}
							});
						} else if (commandValue.equals("OFF")) {
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

							((Activity) mContext).runOnUiThread(new Runnable() { 
								public void run() { 
									cancelScanner();
								}
							});
						}
						else {
							//Invalid trigger parameter
  							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
						}
							  
					} else {
						 
						  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
					  }
				  }
				  else if (commandCategory.equals("IMAGE")) {
					  // IMAGE.LOAD only records the size. For example, "IMAGE.LOAD 1234" makes the
					  // next raw write of exactly 1234 bytes be scanned as an image. IMAGE with
					  // any other action falls through to the placeholder check below.
					  if (commandString.equals("LOAD")) {
						  try
						  {
							  // A value that is not a number leaves the previous expectedDataValue
							  // unchanged and returns INVALID_PARAM_OR_MISSING_FEATURE.
							  expectedDataValue = Integer.parseInt(commandValue);
							  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
						  } catch (Exception e) {
							  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
						  }	  
					  }
				  }  
			  }
		   }
		  // Any matched command that no branch answered, such as an unknown IMAGE action, gets
		  // INVALID_COMMAND here.
		  if (responseBuffer.length == 1) { responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, ""); }
	  }
	  else {
		  responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
		  Log.e(TAG, "NO MATCH: [" + cmd + "]");
	  }
	  }
	  
	  String response = "";
	  try {
		// The response text is built only for logging; the bytes written below are responseBuffer
		// itself.
		response = new String(responseBuffer,encoding);
	  } catch (UnsupportedEncodingException e) {
		response = "";
		e.printStackTrace();
	  }
	  Log.d(TAG, "Returned response: [" + response + "]" );
	  
	  // Readers are woken before the reply is written. A woken reader that finds nothing waits
	  // again for its short interval and then finds the reply.
	  synchronized (readLock) {
		  readLock.notify(); 
	  }
	  
	  // Appending while holding the stream's own lock keeps this reply from mixing with a result
	  // that returnResult writes at the same time.
	  synchronized (readBuffer) {
		     try {
				readBuffer.write(responseBuffer);
			} catch (Exception e) {
				e.printStackTrace();
			}  
	   }
  }
  
  long startR = System.currentTimeMillis();
  /**
   * The three-argument read goes through read with a timeout of 0.
   */
  @Override
  protected int readImpl(byte[] buffer, int offset, int count) {
	  return read(buffer, offset, count, 0);
  }
  
  @Override
  protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
    if (count == 0) {
      // return immediately
      return 0;
    }
    
    // use internal wait timeout when receive events in read command
    int internalTimeout = (timeout > 0) ? timeout : 10;  
    
    int readLen = 0;
    try {
      while (true) {
    	    
        // The -1 check and feedBuffer run under the same lock as the writers, so a read never sees
        // a half-written reply.
        synchronized (readBuffer) {
          if (readBufferPos == -1) {
            // stop(disconnect requested)
            return -1;
          }
          readLen = feedBuffer(buffer, offset, count); 
          if (readLen > 0) {
            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
            return readLen;
          }
        }
        
	    // The wait is bounded, so a notify that arrives between the check above and this wait only
	    // delays the reader by one interval instead of hanging it.
	    synchronized (readLock) {
		      readLock.wait(internalTimeout);
		  }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
    
  }

  /**
   * Index of the next unread byte in readBuffer; -1 means the stream is closed, and feedBuffer
   * sets it back to 0 once all bytes are consumed.
   */
  private int readBufferPos = 0;
  
  /**
   * Copies up to count unread bytes from readBuffer and returns how many were copied. The caller
   * must hold the readBuffer lock. Example: with 10 bytes buffered, reading 4 returns bytes 0 to
   * 3, and then reading 8 returns the remaining 6 and empties the buffer.
   */
  private int feedBuffer(byte[] buffer, int offset, int count) {

	  byte [] readbuf = readBuffer.toByteArray();
	  // count is cut down to the bytes that are left; with an empty buffer it becomes 0 and the
	  // method returns 0.
	  if ((readBufferPos + count) > readbuf.length) count = (readbuf.length - readBufferPos);
	  System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
	  readBufferPos+=count;
	  
	  // Once everything has been read, the stream is cleared and the index reset, so memory does
	  // not grow across many replies.
	  if (readBufferPos >= readbuf.length) {
		  readBuffer.reset(); 
		  readBufferPos = 0;
	  }

    return count;
  }

  /**
   * Message ids and bundle keys for the Messenger exchange with a service; registerEventReceiver
   * uses the REGISTER_EVENT_RECEIVER id and the package name key.
   */
  interface ServiceConstants {
	    int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
	    String EXTRA_CLIENT_PACKAGE_NAME = "package_name";

	    int MESSAGE_ID_DISCONNECT = 101;
	    String EXTRA_FULL_DISCONNECT = "full_disconnect";

	    int MESSAGE_ID_DATA = 102;
	    String EXTRA_DATA = "data";

	    int MESSAGE_ID_CONNECTED = 1001;

	    int MESSAGE_ID_DISCONNECTED = 1002;
	    String EXTRA_ERROR_MESSAGE = "errorMessage";

	    int MESSAGE_ID_ISCONNECTED = 1004;
	    
	    int MESSAGE_ID_CONNECTION_FAILED = 1005;
	  }
  
  
  // Settable options //

  boolean param_showPreview = true;
  /**
   * Instance fields are per connector and are set by loadPreviewOptions; static fields are shared
   * by every instance and other classes can change them directly.
   */
  boolean param_showPreviewAlways = true;
  boolean param_showZoom = true;
  boolean param_showFlash = true;
  public static boolean param_startWithFlash = false;
  /**
   * Soft and hardware trigger start as true, but connectImpl calls loadPreviewOptions, which
   * overwrites both from param_previewOptions.
   */
  boolean param_useHWTrigger = true;
  boolean param_useSWTrigger = true;
  /**
   * Milliseconds before an active scan times out; 0 or less means no timeout is scheduled.
   */
  public static int param_timeout = 60000;
  public static int param_effortLevel = 2;
  public static int param_cameraMode = 0;
  
  /**
   * Reply framing used by returnResult: 0 is mixed, 1 is binary and any other value except 2 is
   * treated as 1, while 2 is length-prefixed. A param_dmcc_header above 0 adds the result id to
   * the framing.
   */
  public static int param_dmcc_response = 0;
  public static int param_dmcc_header = 1;
  public static int param_resultType = 1;
  /**
   * By how the code uses it: index 0 sends the decoded string, 1 the XML result, 2 the XML
   * statistics and 3 the last camera frame. The other entries are not read here.
   */
  public static boolean param_resultTypeArray[] = {true, false, false, false, false, false, false, false, false, false, false, };
  /**
   * Bit flags passed to the constructor and decoded by loadPreviewOptions; 0 selects the defaults.
   */
  int param_previewOptions = 0;
  
  RelativeLayout softTrigger = null;
  private ImageButton btnSoftTrigger;
  
  /**
   * Read by the BEEP command: how many tones to play and which of three tones, 0 to 2, to use.
   */
  public static int numberOfBeeps = 1;
  public static int beepPitch = 1;
  
  public static int param_focusTime = 3000;
  public static boolean param_frontCamera = false;
  public static boolean param_lightInternalEnable = false;
  /**
   * A value of 5 keeps the scanner running after each decode and restarts the timeout; any other
   * value closes the scanner after the first result.
   */
  public static int param_triggerType = 2;
  public static int param_imageFormat = 1;
  public static int param_jpegQuality = 50;
  public static int param_imageSize = 1;
  public static ToneGenerator toneG = null;
  
  /**
   * Created without an explicit looper, so it uses the looper of the thread that builds the
   * connector, and timeouts run on that thread.
   */
  final Handler timeoutHandler = new Handler();
  /**
   * On timeout, the soft-trigger mode stops decoding but keeps the preview open. Otherwise
   * cancelScanner closes the scanner and reports a bad read.
   */
  final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (param_useSWTrigger) {
				toggleDecoder(false);
				if (btnSoftTrigger != null) btnSoftTrigger.setSelected(false);
			}
			else cancelScanner();
		}
  };
  
  /**
   * Runs on the UI thread for TRIGGER ON. In soft-trigger mode the scanner opens stopped and waits
   * for the button; otherwise it opens in preview, decoding starts and the timeout begins. If the
   * preview is already open, decoding is simply turned back on.
   */
  private void attachScanner() {
	  if (param_useSWTrigger) PartialView.startingState = PartialView.State.STOPPED;
	  else {
		  PartialView.startingState = PartialView.State.PREVIEW;
		  isScanning = true;
		  // Any timeout still pending is not removed here, so an earlier timeout can still fire
		  // during this scan.
		  if (param_timeout > 0) timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
	  }

	if (!isPreviewAttached) {
	  partialView.startPartialScanner();
	  
	  // The flash is set 300 ms after the scanner starts, and only if the view still exists then,
	  // so a quick disconnect does not touch a view that is gone.
	  if (!param_useSWTrigger) {
		  ((Activity) mContext).runOnUiThread(new Runnable() { 
				public void run() {
					  final Handler handler = new Handler();
					  handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {
							  if (partialView != null) toggleFlash(param_startWithFlash);

						  }
					  }, 300); 	
				}
			});
	  }
	}
	else {
	  // Reusing the open preview skips a second startPartialScanner.
	  toggleDecoder(true);
	}
	  isPreviewAttached  = true;
  }

	/**
	 * Posts the change to the UI thread and then through a Handler with a 1 ms delay, so it runs
	 * after UI work already queued. partialView is checked when the change runs, not when it is
	 * requested.
	 */
	private void toggleFlash(final boolean toggle) {
		((Activity)mContext).runOnUiThread(new Runnable() {  
			public void run() {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (partialView != null) partialView.turnFlash_ON_OFF(toggle);
					}
				}, 1);
			}
		});
	}
  
  /**
   * Starts or stops decoding. It is shared by the soft-trigger button, the timeout and a repeated
   * TRIGGER ON. Starting restarts the timeout; stopping counts one missed trigger in the
   * statistics.
   */
  private void toggleDecoder(final boolean toggle) {
	  // The flash turns on only when decoding starts and param_startWithFlash is set; stopping
	  // always turns it off.
	  toggleFlash(toggle && param_startWithFlash);
	  try {timeoutHandler.removeCallbacks(timeoutRunnable); } catch (Exception e) {}
	  if (toggle) {
		  isScanning = true;
		  if (param_timeout > 0) timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
	  }
	  else {
		  isScanning = false;
		  triggersMissed++;
	  }
	
	  
	  if (btnSoftTrigger != null) btnSoftTrigger.setSelected(toggle);
	  partialView.turnDecoder_ON_OFF(toggle);
  }

  /**
   * Closes the scanner view but keeps partialView, unlike disconnectImpl, so a later TRIGGER ON
   * reopens it through startPartialScanner.
   */
  private void closeScanner() {
	  toggleFlash(false);
		  
	  try {timeoutHandler.removeCallbacks(timeoutRunnable); } catch (Exception e) {}
	  
	  try {
		  if (btnSoftTrigger != null) ((Activity) mContext).runOnUiThread(new Runnable() { 
				public void run() { 
					btnSoftTrigger.setSelected(false);
				}
			});
	  } catch (Exception e) {}
	  
	  if (partialView != null)
	  {		
		  PartialView.startingState = PartialView.State.STOPPED;
		  partialView.closeScanner();
	  }
	  
	  isScanning = false;
	  isPreviewAttached = false;
  }
  
  /**
   * Does nothing unless a preview is open or a scan is running, so TRIGGER OFF with nothing active
   * sends no result. Otherwise it counts a bad read, raises the result id and sends the chosen
   * result types; the read string is never sent from here.
   */
  private void cancelScanner() {
	  if (isPreviewAttached || isScanning) 
	  {
		  closeScanner();
		  badReads++;
		  resultId++;
		  if (CameraConnector.param_resultTypeArray[1]) returnXMLResult(null);
		  if (CameraConnector.param_resultTypeArray[2]) returnXMLStatistics();
		  if (CameraConnector.param_resultTypeArray[3]) returnLastImage();
	  }
  }
  
  /**
   * Returns a new bitmap rotated by angle degrees around its origin; with filtering on, the result
   * may grow to fit the rotated corners.
   */
  private Bitmap getRotatedBitmap(Bitmap bmp, float angle) {
	  Matrix matrix = new Matrix();
	  matrix.postRotate(angle);
	  bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	  return bmp;
  }
  
  /**
   * For a portrait bitmap, keeps a centered band of height w*w/h, which gives the frame's inverse
   * aspect. Example: 720x1280 gives a ratio of 1.777, a height of 405 and a top of 640-202=438, so
   * the result is 720x405. Landscape bitmaps come back unchanged.
   */
  private Bitmap getMiddlePortionOfBitmap(Bitmap bmp) {
	  if (bmp.getWidth() <= bmp.getHeight()) {
		    float ratio = (float)bmp.getHeight() / (float)bmp.getWidth();
		    ratio = (float)bmp.getWidth() / ratio;
		    bmp = Bitmap.createBitmap(bmp, 0, bmp.getHeight()/2 - (int)ratio/2, bmp.getWidth(), (int)ratio);
		  }
	  
	  return bmp;
  }

  /**
   * Reads the last frame on the UI thread, rotates it according to the recorded orientation and
   * sends it as an image result. With no frame, a 1x1 bitmap at full size is sent so the caller
   * still gets an image reply.
   */
  private void returnLastImage() {
	  ((Activity) mContext).runOnUiThread(new Runnable() { 
		  public void run() { 
			 Bitmap bmp = ((partialView != null) ? partialView.getLastFrame() : null); 
			 if (bmp != null) {
				 // Orientation 1 stays as it is and 3 is turned upside down. Orientation 2 and any
				 // other value are turned by 270 or 90 degrees and then cropped to the middle
				 // band.
				 switch (PartialView.theLastFrameOrientation) {
					 case 1:
						 break;
					 case 2:
						 bmp = getRotatedBitmap(bmp, 270);
						 bmp = getMiddlePortionOfBitmap(bmp);
						 break;
					 case 3:
						 bmp = getRotatedBitmap(bmp, 180);
						 break;
					 default:
						 bmp = getRotatedBitmap(bmp, 90);
						 bmp = getMiddlePortionOfBitmap(bmp);
						 break;
				 }
				 processImageConfig(bmp, param_imageFormat, param_jpegQuality, param_imageSize);
			 } else {
				 Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				 bmp = Bitmap.createBitmap(1, 1, conf);
				 processImageConfig(bmp, param_imageFormat, param_jpegQuality, 0);
			 }
		  }
	 });  
  }
  
  /**
   * Shrinks both sides by a factor of 2 to the power of -imageSize, truncating; for example,
   * 1280x720 with size 1 gives 640x360, and size 2 gives 320x180.
   */
  private Bitmap downscaleImage(Bitmap photo, int imageSize) {
	  
	  double factor = Math.pow(2, -imageSize);
	  
	  int newWidth = (int) (photo.getWidth() * factor);
	  int newHeight = (int) (photo.getHeight() * factor);
	  
	  return Bitmap.createScaledBitmap(
			  photo, newWidth, newHeight, false);
  }
  
  /**
   * Encodes the bitmap and sends it through returnResult as an IMAGE result. Format 0 uses
   * BitmapGenerator, 1 uses JPEG at the given quality and 2 uses PNG; any other format sends
   * nothing. The bitmap is recycled after each send, so it must not be used afterwards.
   */
  private void processImageConfig(Bitmap bmp, int format, int quality, int imageSize) {
	  ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	  bmp = (imageSize > 0) ? downscaleImage(bmp, imageSize) : bmp;
		  switch (format)
		  {
		  	case 0:
		  		byte [] generatedBitmap = BitmapGenerator.generateBitmap(bmp, true);
		  		returnResult(DmccResponseStatusCode.IMAGE, "", generatedBitmap);
		  		bmp.recycle();
		  		break;
		  	case 1: //JPEG  		  			
		  		bmp.compress(Bitmap.CompressFormat.JPEG,quality,outstr);
				returnResult(DmccResponseStatusCode.IMAGE, "", outstr.toByteArray());
		  		bmp.recycle();
		  		break;
		  	case 2: //PNG		  		
		  		bmp.compress(Bitmap.CompressFormat.PNG,100,outstr);
				returnResult(DmccResponseStatusCode.IMAGE, "", outstr.toByteArray());
		  		bmp.recycle();
		  		break;
		  }
  }
  	
  	/**
  	 * Called with the decode result; null counts as a bad read. Result types go out in this order:
  	 * XML result, statistics, decoded string, image. resultId is raised first, so all of them
  	 * carry the same new id.
  	 */
  	public void foundBarcode(BarcodeScanner.MWResult result) {
  		// With trigger type 5 the scanner keeps running and only the timeout is restarted; any
  		// other type closes the scanner first.
  		if (param_triggerType != 5) closeScanner();
  		else {
  			try {timeoutHandler.removeCallbacks(timeoutRunnable); } catch (Exception e) {}
  			if (param_timeout > 0) timeoutHandler.postDelayed(timeoutRunnable, param_timeout); //reset the timer
  		}
  		
  		if (result != null) goodReads++;
  		else badReads++;
  		
  		resultId++;
  		if (CameraConnector.param_resultTypeArray[1]) returnXMLResult(result);
  		if (CameraConnector.param_resultTypeArray[2]) returnXMLStatistics();
  		if (result != null && CameraConnector.param_resultTypeArray[0]) returnResult(DmccResponseStatusCode.READ_STRING, result.text, null);
  		if (CameraConnector.param_resultTypeArray[3]) returnLastImage();
  	}
  	
  	/**
  	 * Maps the library's numeric barcode type to the family name used in the XML result; several
  	 * numbers share a family and unmapped numbers give "Unknown".
  	 */
  	private String symbologyTypeToStringName(int symbologType) {
  		String typeName = "";
  		switch (symbologType)
  		{
  			case 0:
  				typeName = "None";
  				break;
  			case 1:
  				typeName = "Data Matrix";
  				break;
  			case 2:
  				typeName = "Code 39";
  				break;
  			case 3:
  				typeName = "Databar";
  				break;
  			case 4:
  				typeName = "Databar";
  				break;
  			case 5:
  				typeName = "Databar";
  				break;
  			case 6:
  				typeName = "Databar";
  				break;
  			case 7:
  				typeName = "UPC/EAN";
  				break;
  			case 8:
  				typeName = "UPC/EAN";
  				break;
  			case 9:
  				typeName = "UPC/EAN";
  				break;
  			case 10:
  				typeName = "UPC/EAN";
  				break;
  			case 11:
  				typeName = "Code 128";
  				break;
  			case 12:
  				typeName = "PDF417";
  				break;
  			case 13:
  				typeName = "QR";
  				break;
  			case 14:
  				typeName = "AztecCode";
  				break;
  			case 15:
  				typeName = "Interleaved 2 of 5";
  				break;
  			case 16:
  				typeName = "Code 25";
  				break;
  			case 17:
  				typeName = "Code 93";
  				break;
  			case 18:
  				typeName = "Codabar";
  				break;
  			case 19:
  				typeName = "DotCode";
  				break;
  			case 20:
  				typeName = "Code 128";
  				break;
  			case 21:
  				typeName = "Code 25";
  				break;
  			case 22:
  				typeName = "Code 11";
  				break;
  			case 23:
  				typeName = "MSI";
  				break;
  			case 24:
  				typeName = "Code 25";
  				break;
  			case 25:
  				typeName = "Code 25";
  				break;
  			case 26:
  				typeName = "Code 25";
  				break;
  			case 27:
  				typeName = "Code 25";
  				break;
  			case 28:
  				typeName = "QR";
  				break;
  			case 29:
  				typeName = "MaxiCode";
  				break;
  			case 30:
  				typeName = "POSTNET";
  				break;
  			case 31:
  				typeName = "PLANET";
  				break;
  			case 32:
  				typeName = "USPS OneCode";
  				break;
  			case 33:
  				typeName = "British Post";
  				break;
  			case 34:
  				typeName = "Micro PDF417";
  				break;  				  				  			  				  				
  			default:
  				typeName = "Unknown";
  				break;
  		}
  		return typeName;
  	}
  	
  	/**
  	 * Builds the result XML by joining strings. A null result gives a BAD READ with an empty
  	 * full_string and no symbology element. The text is sent as US-ASCII bytes, so it goes through
  	 * the data branch of returnResult.
  	 */
  	private void returnXMLResult(BarcodeScanner.MWResult result) {
  		String xml = "";
  
  		xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
  		// The same counter fills both id and image_id.
  		xml = XMLaddKeyAndValue(xml, "result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\"", "\r\n");
  		xml = XMLaddKeyAndValue(xml, "general", "\r\n");
  		xml = XMLaddKeyAndValue(xml, "status", result == null ? "BAD READ" : "GOOD READ");
  		xml = XMLcloseKey(xml, "status");
  		// Base64.DEFAULT wraps long output with line breaks, so full_string can span several
  		// lines.
  		xml = XMLaddKeyAndValue(xml, "full_string encoding=\"base64\"", result == null ? "" : android.util.Base64.encodeToString(result.bytes, Base64.DEFAULT));
  		xml = XMLcloseKey(xml, "full_string");
  		if (result != null) {
  			xml = XMLaddKeyAndValue(xml, "symbology", symbologyTypeToStringName(result.type));
  			xml = XMLcloseKey(xml, "symbology");
  		}
  		xml = XMLaddKeyAndValue(xml, "decode_time", "0");
  			xml = XMLcloseKey(xml, "decode_time");
  		xml = XMLcloseKey(xml, "general");
  		// The same statistics block as returnXMLStatistics is nested in the result, so counts
  		// updated before this call are included.
  		xml = addXMLStatisticsToXMLResult(xml);
  		xml = XMLcloseKey(xml, "result");

  		try {
			returnResult(DmccResponseStatusCode.XML_RESULT, xml, xml.getBytes(encoding));
		} catch (Exception e) {
			 e.printStackTrace();
	    }
  	}
  	
  	/**
  	 * Sends only the statistics block inside a status element, framed as XML_STATISTICS.
  	 */
  	private void returnXMLStatistics() {
  		String xml = "";
  		xml = XMLaddKeyAndValue(xml, "?xml version=\"1.0\"?", "\r\n");
  		xml = XMLaddKeyAndValue(xml, "status version = \"2\"", "\r\n");
  		xml = addXMLStatisticsToXMLResult(xml);
  		xml = XMLcloseKey(xml, "status");
  		
  		try {
			returnResult(DmccResponseStatusCode.XML_STATISTICS, xml, xml.getBytes(encoding));
		} catch (Exception e) {
			 e.printStackTrace();
	    }
  	}

  	private String addXMLStatisticsToXMLResult(String xml) {
  		xml = XMLaddKeyAndValue(xml, "statistics", "\r\n");
  		xml = XMLaddKeyAndValue(xml, "read_stats", "\r\n");
  		xml = XMLaddKeyAndValue(xml, "good_reads", String.valueOf(goodReads));
  		xml = XMLcloseKey(xml, "good_reads");
  		xml = XMLaddKeyAndValue(xml, "bad_reads", String.valueOf(badReads));
  		xml = XMLcloseKey(xml, "bad_reads");
  		// Only triggers_missed is counted; the other read_stats fields are fixed at 0.
  		xml = xml + "<passed_validations>0</passed_validations>\r\n<failed_validations>0</failed_validations>\r\n<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n<trigger_overruns>0</trigger_overruns>\r\n<buffer_overflows>0</buffer_overflows>\r\n<item_count>0</item_count>\r\n";
  		xml = XMLcloseKey(xml, "read_stats");
  		xml = XMLcloseKey(xml, "statistics");
  		
  		return xml;
  	}
  	
  	/**
  	 * Appends "<key>value" with no escaping. key may contain attributes, so XMLcloseKey must be
  	 * given the bare element name.
  	 */
  	private String XMLaddKeyAndValue(String XMLString, String key, String value) {
  		XMLString = XMLString + '<' + key + '>' + value;
  		return XMLString;
  	}
  	
  	/**
  	 * Appends "</key>" followed by a newline.
  	 */
  	private String XMLcloseKey(String XMLString, String key) {
  		XMLString = XMLString + '<' + '/' + key + '>' + '\n';
  		return XMLString;
  	}
  	
  	  /**
  	   * Frames a command reply as "||0", an optional ":id", the status value in brackets, the
  	   * message and a CRLF. For example, id 12 with an empty message gives "||0:12[status]\r\n",
  	   * and id -1 gives "||0[status]\r\n".
  	   */
  	  private byte[] completeCommand(int cid, DmccResponseStatusCode status, String message) {
  		  
  		message+="\r\n"; 
  		  
  		String comid = "";

  		if (cid >= 0) {
  			comid = ":" + String.valueOf(cid);
  		 }

  		 String payloadString = "||0" + comid + "[" + String.valueOf(status.getValue()) + "]" + message;

  		return payloadString.getBytes();
  	  }

    /**
     * Adds a framed scan result to readBuffer. When data is given, the header (if any) and the
     * data go out as two writes; without data, one text line is framed. The layout follows
     * param_dmcc_response and param_dmcc_header.
     */
    private void returnResult(DmccResponseStatusCode type, String message, byte[] data) {
	     String endLine = "\r\n";
	     Log.i(TAG,"RESULT TYPE: " + type + " ID: " + resultId);
	     String thePayload = message + endLine;
	     String payloadString = thePayload;
    
	     if (data != null) {
	          int typeValue = type.getValue();
	          int dataLength = data.length;
	          
	  		  // Without the header flag, the binary framing carries no id at all, and the
	  		  // length-only framing keeps a bare "::".
	  		  String resultIdString = (CameraConnector.param_dmcc_header > 0) ? "::" + String.valueOf(resultId) : "";
	  		  
			  // Mixed mode sends only the raw data, binary mode sends "||::id[type]length" then
			  // the data, and length-only mode adds the byte size of the length line. Example:
			  // 1500 bytes with id 7 gives "||::7:6[type]1500\r\n", because "1500\r\n" is 6 bytes.
			  switch (CameraConnector.param_dmcc_response) {
			  
			  	case 0: //mixed mode
			  		// A null header makes the block below skip the header write and send the data
			  		// alone.
			  		payloadString = null; //send the data and result as separate buffers
			  		break;
			  	case 1: //binary mode
			  	default:
			  		payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + endLine;
			  		break;
			  	case 2: //length only
			  		resultIdString = (CameraConnector.param_dmcc_header > 0) ? "::" + String.valueOf(resultId) : "::";
			  		// This counts the bytes of the length line that follows the header, not the
			  		// data itself.
			  		int responseLenght = (String.valueOf(dataLength) + endLine).getBytes().length;
			  		payloadString = "||" + resultIdString + ":" + responseLenght + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + endLine;
			  		break;
			  }
	      
		      // One lock over header and data, so no other reply lands between them.
		      synchronized (readBuffer) {
			      // The header is written before the data under the same lock, so a reader always
			      // gets the header first.
			      if (payloadString != null) {
		    	  
			    	  byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));
		          
			          // writing control message in read buffer 
			          synchronized (readLock) {
			              readLock.notify();
			          }
		          
			          synchronized (readLock) {
			              readLock.notify();
			          }
		
			          try {
			          	readBuffer.write(wrdata);
			          } catch (Exception e) {
			              e.printStackTrace();
			           }
			        }

				 // Readers are woken before the data is appended; they find it on their next
				 // bounded wait.
				 synchronized (readLock) {
				     readLock.notify();
				 }
			
				 synchronized (readLock) {
				    readLock.notify();
				 }
			
				 try {
						readBuffer.write(data);
			     } catch (Exception e) {
			       	e.printStackTrace();
			     }
		      }

		} else {
			// A text result is only sent when read strings are enabled; otherwise only the framing
			// goes out with an empty body.
			thePayload = param_resultTypeArray[0] ? thePayload : ""; 
			String resultIdString = (CameraConnector.param_dmcc_header > 0) ? "::" + String.valueOf(resultId) : "";
	        int typeValue = type.getValue();
	        // The length is the byte count of the text plus CRLF; for example, "ABC" gives 5, so
	        // length-only mode with id 3 sends "||::3:5[type]ABC\r\n".
	        int dataLength = thePayload.getBytes().length;
	        
			switch (CameraConnector.param_dmcc_response) {
			case 0: //mixed mode
				payloadString = thePayload;
				break;
			case 2: //length only
				resultIdString = (CameraConnector.param_dmcc_header > 0) ? "::" + String.valueOf(resultId) : "::";
				payloadString = "||" + resultIdString + ":" + String.valueOf(dataLength) + "[" + String.valueOf(typeValue) + "]" + thePayload;
				break;
			case 1: //binary mode
			default:
				payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + thePayload;
				break;
			}
			
			 // The header and body are built as one string, so the result is appended in a single
			 // write.
			 byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

			 // writing control message in read buffer 
			 synchronized (readLock) {
			    readLock.notify();
			 }
			
			 // This write does not take the readBuffer lock that readImpl and the data branch hold
			 // while using the stream.
			 try {
			    readBuffer.write(wrdata);
			 } catch (Exception e) {
			    e.printStackTrace();
			 }
		}
    }
 
}
