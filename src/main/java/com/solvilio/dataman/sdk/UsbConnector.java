/*
 * Opens an Android USB device as a CDC serial link and moves bytes over its bulk endpoints.
 * connectImpl first calls findEndpoints to pick the data interface, its two endpoints and the
 * communication interface index. It then opens and claims the device, clears any halt on both
 * pipes and raises the control line; every failing step except a status query marks the connector
 * Disconnected and throws. writeImpl and readImpl need that open connection, and disconnectImpl
 * lowers the line and releases it.
 */
package com.solvilio.dataman.sdk;

import static android.hardware.usb.UsbConstants.USB_TYPE_CLASS;
import static android.hardware.usb.UsbConstants.USB_TYPE_STANDARD;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

class UsbConnector extends SystemConnectorBase
{
	/**
	 * These bits are ORed into the request type: recipient interface (1) or endpoint (2),
	 * direction in (0x80) or out (0), so standard | endpoint | in gives 0x82. The two direction
	 * masks also match what getDirection returns in findEndpoints.
	 */
	private static final int REQUEST_TYPE_INTERFACE = 1;
	private static final int REQUEST_TYPE_ENDPOINT = 2;
	private static final int INPUT_ENDPOINT_DIRECTION_MASK = 0x80;
	private static final int OUTPUT_ENDPOINT_DIRECTION_MASK = 0;
	private static final int REQUEST_GET_STATUS = 0x00;
	private static final int REQUEST_CLEAR_FEATURE = 0x01;
	private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;

	private UsbDevice mDevice;
	private UsbManager mUsbManager;
	private UsbInterface mInterface;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mInputEndpoint;
	private UsbEndpoint mOutputEndpoint;
	private int mCommClassInterfaceIndex;

	UsbConnector(Context context, UsbDevice device)
	{
		mDevice = device;
		mUsbManager = (UsbManager)(context.getSystemService(Context.USB_SERVICE));
	}

	@Override
	protected int connectImpl(int timeout) throws Exception
	{
		if(!findEndpoints())
		{
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect","Endpoints not found.");
			throw new IOException("Endpoints not found.");
		}

		// openDevice returns null when the app lacks permission for the device, which is reported
		// as SecurityException.
		mConnection = mUsbManager.openDevice(mDevice);
		if(mConnection == null)
		{
			mConnectionState = ConnectionState.Disconnected;
			throw new SecurityException("Permission denied for the device.");
		}

		if(!mConnection.claimInterface(mInterface,true))
		{
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect","Interface could not be claimed.");
			throw new IOException("Interface could not be claimed.");
		}

		// Timing starts after the interface is claimed, so both the timeout budget and the
		// returned milliseconds cover only the control transfers below.
		Date beginConnectTime = new Date();
		int result;
		byte[] status;

		//Output pipe set
		status = new byte[2];
		// Each transfer gets what is left of the timeout: with timeout 3000 and 200 ms spent it
		// gets 2800, and a timeout of 0 passes 0 to every transfer.
		int remainingTime = (timeout==0)?0:(timeout-(int)(new Date().getTime()-beginConnectTime.getTime()));
		result = mConnection.controlTransfer(
				USB_TYPE_STANDARD | REQUEST_TYPE_ENDPOINT | INPUT_ENDPOINT_DIRECTION_MASK,
				REQUEST_GET_STATUS,
				0,
				mOutputEndpoint.getEndpointNumber(),
				status,
				status.length,
				remainingTime);

		// Endpoint GET_STATUS returns two bytes whose bit 0 is the USB halt flag; only a halted
		// pipe gets CLEAR_FEATURE with selector 0, ENDPOINT_HALT. A failed status query just skips
		// the clear.
		if(result>=0 && (status[0]&0x1)==1)
		{
			remainingTime = (timeout==0)?0:(timeout-(int)(new Date().getTime()-beginConnectTime.getTime()));

			result = mConnection.controlTransfer(
					USB_TYPE_STANDARD | REQUEST_TYPE_ENDPOINT | OUTPUT_ENDPOINT_DIRECTION_MASK,
					REQUEST_CLEAR_FEATURE,
					0,
					mOutputEndpoint.getEndpointNumber(),
					null,
					0,
					remainingTime);
			if(result<0)
			{
				mConnectionState = ConnectionState.Disconnected;
				log("UsbConnector.connect","Output endpoint settings could not be executed.");
				throw new IOException("Output endpoint settings could not be executed.");
			}
		}

		//Input pipe set
		remainingTime = (timeout==0)?0:(timeout-(int)(new Date().getTime()-beginConnectTime.getTime()));
		// The index is the endpoint address, so the input endpoint carries the direction bit
		// (endpoint 1 becomes 0x81), while the output endpoint's bit stays 0.
		result = mConnection.controlTransfer(
				USB_TYPE_STANDARD | REQUEST_TYPE_ENDPOINT | INPUT_ENDPOINT_DIRECTION_MASK,
				REQUEST_GET_STATUS,
				0,
				mInputEndpoint.getEndpointNumber()|INPUT_ENDPOINT_DIRECTION_MASK,
				status,
				status.length,
				remainingTime);

		if(result>=0 && (status[0]&0x1)==1)
		{
			remainingTime = (timeout==0)?0:(timeout-(int)(new Date().getTime()-beginConnectTime.getTime()));

			result = mConnection.controlTransfer(
					USB_TYPE_STANDARD | REQUEST_TYPE_ENDPOINT | OUTPUT_ENDPOINT_DIRECTION_MASK,
					REQUEST_CLEAR_FEATURE,
					0,
					mInputEndpoint.getEndpointNumber()|INPUT_ENDPOINT_DIRECTION_MASK,
					null,
					0,
					remainingTime);
			if(result<0)
			{
				mConnectionState = ConnectionState.Disconnected;
				log("UsbConnector.connect","Input endpoint settings could not be executed.");
				throw new IOException("Input endpoint settings could not be executed.");
			}
		}

		//Interface set
		remainingTime = (timeout==0)?0:(timeout-(int)(new Date().getTime()-beginConnectTime.getTime()));
		// Class request 0x21 SET_CONTROL_LINE_STATE on the communication interface; value 1 sets
		// bit 0, which CDC defines as DTR, and disconnectImpl sends 0 to clear it.
		result = mConnection.controlTransfer(
				USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE | OUTPUT_ENDPOINT_DIRECTION_MASK,
				REQUEST_SET_CONTROL_LINE_STATE,
				0x0001,
				mCommClassInterfaceIndex,
				null,
				0,
				remainingTime);
		if(result<0)
		{
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect","Interface settings could not be executed. result=" + result);
			throw new IOException("Interface settings could not be executed. result=" + result);
		}

		return (int)(new Date().getTime() - beginConnectTime.getTime());
	}

	@Override
	protected void disconnectImpl() throws Exception
	{
		synchronized (this)
		{
			if(mConnection!=null)
			{
				// The result is ignored and the wait is capped at 5000 ms, so release and close
				// still happen if the device does not answer; mConnection is then null, so a
				// second call does nothing.
				mConnection.controlTransfer(
						USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE | OUTPUT_ENDPOINT_DIRECTION_MASK,
						REQUEST_SET_CONTROL_LINE_STATE,
						0,
						mCommClassInterfaceIndex,
						null,
						0,
						5000);

				mConnection.releaseInterface(mInterface);
				mConnection.close();
				mConnection = null;
			}
		}
	}

	@Override
	protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
		// bulkTransfer here sends from index 0, so the requested slice is copied first; the 1000
		// ms timeout is fixed and a negative result becomes IOException.
		byte[] data = Arrays.copyOfRange(buffer, offset, offset + count);
		if(mConnection.bulkTransfer(mOutputEndpoint, data, count, 1000) < 0)
			throw new IOException("Bulk transfer to the device failed.");
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count) {
		// Timeout 0 is passed on to bulkTransfer, which Android treats as no limit.
		return readImpl(buffer, offset, count, 0);
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
		int transfered;
		// Bytes land in a scratch array and only the count received is copied to buffer at offset;
		// a negative result skips the copy and is returned as is.
		byte[] received = new byte[count];
		transfered = mConnection.bulkTransfer(mInputEndpoint, received, count, timeout);
		for(int i=0;i<transfered;++i)
			buffer[offset+i] = received[i];
		return transfered;
	}

	private boolean findEndpoints()
	{
		// Every interface is scanned: the last communication-class one sets the index for
		// line-state requests (0 if none) and the last CDC data one supplies mInterface, where the
		// last endpoint of each direction wins. Success needs both endpoints set.
		for(int i=0; i<mDevice.getInterfaceCount(); i++)
		{
			if(mDevice.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_COMM)
			{
				mCommClassInterfaceIndex = i;
			}
			if(mDevice.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_CDC_DATA)
			{
				mInterface = mDevice.getInterface(i);

				for(int j=0; j<mInterface.getEndpointCount(); j++)
				{
					switch(mInterface.getEndpoint(j).getDirection())
					{
						case OUTPUT_ENDPOINT_DIRECTION_MASK:
							mOutputEndpoint = mInterface.getEndpoint(j);
							break;

						case INPUT_ENDPOINT_DIRECTION_MASK:
							mInputEndpoint = mInterface.getEndpoint(j);
							break;

					}
				}
			}
		}

		if(mInputEndpoint!=null && mOutputEndpoint!=null)
			return true;
		else
			return false;
	}
}
