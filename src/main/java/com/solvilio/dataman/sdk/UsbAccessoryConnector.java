package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * USB link to a device in accessory mode. All traffic goes through the file descriptor that
 * UsbManager.openAccessory returns.
 */
class UsbAccessoryConnector extends SystemConnectorBase
{
	private UsbManager mUsbManager;
	private UsbAccessory mAccessory;

	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	UsbAccessoryConnector(Context context, UsbAccessory accessory)
	{
		mAccessory = accessory;
		mUsbManager = (UsbManager)(context.getSystemService(Context.USB_SERVICE));
	}

	@Override
	protected int connectImpl(int timeout) throws Exception
	{
		Date startTime = new Date();

		mFileDescriptor = mUsbManager.openAccessory(mAccessory);
		if (mFileDescriptor == null)
		{
			log("UsbAccessoryConnector.connectImpl", "Accessory could not be opened.");
			throw new IOException("Accessory could not be opened.");
		}

		FileDescriptor fd = mFileDescriptor.getFileDescriptor();
		mInputStream = new FileInputStream(fd);
		mOutputStream = new FileOutputStream(fd);

		log("UsbAccessoryConnector.connectImpl", "Accessory opened: " + mAccessory.getModel());

		return (int)(new Date().getTime() - startTime.getTime());
	}

	@Override
	protected void disconnectImpl() throws Exception
	{
		// Each field is nulled, so a second call does nothing.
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

		if (mFileDescriptor != null)
		{
			mFileDescriptor.close();
			mFileDescriptor = null;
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
			// Failures after disconnect come from the closed descriptor and are not logged; -1 is
			// returned either way.
			if (mConnectionState != ConnectionState.Disconnected)
				log("UsbAccessoryConnector.readImpl", "Exception occured: " + e.getMessage());
		}

		return -1;
	}

	/**
	 * The accessory's file stream has no read timeout, so this waits like the untimed read, until
	 * data arrives or the link fails.
	 */
	@Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout)
	{
		return readImpl(buffer, offset, count);
	}
}
