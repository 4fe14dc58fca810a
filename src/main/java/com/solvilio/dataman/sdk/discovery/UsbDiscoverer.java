package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Searches for DataMan system devices over USB. This class can be used to
 * determine the type of USB devices connected and generate a list of
 * <code>UsbDevice</code> instances which can be used to represent a connection
 * to a device.
 */
public class UsbDiscoverer {
	private static final int SolvilioVendorId = 0x1447;
	/**
	 * Holds every enum constant, so the check below reduces to whether fromValue knows the product
	 * ID.
	 */
	private static final EnumSet<UsbProductId> DataManProductIds = EnumSet.allOf(UsbProductId.class);
	private static String ACCESSORY_MANUFACTURER = "Solvilio";

	/**
	 * Get a list of DataMan devices attached over USB.
	 * @param context The calling application's <code>Context</code>. This is
	 *         required in order to have access to the <code>Context</code>'s
	 *         <code>UsbManager</code> service.
	 * @return A list of DataMan devices attached over USB.
	 */
	public static HashMap<String, UsbDevice> getDataManDevices(Context context) {

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		HashMap<String, UsbDevice> solvilioDevices = new HashMap<String, UsbDevice>();

		for (Map.Entry<String, UsbDevice> device: deviceList.entrySet()) {

			// fromValue returns null for unknown IDs, and EnumSet.contains(null) returns false, so
			// those devices are skipped.
			if ((device.getValue().getVendorId() == SolvilioVendorId) && (DataManProductIds
					.contains(UsbProductId.fromValue(device.getValue().getProductId())))) {
				// Keys are the device names from UsbManager's map, kept unchanged.
				solvilioDevices.put(device.getKey(), device.getValue());
			}
		}

		return solvilioDevices;
	}

	/**
	 * Gets an array of Solvilio <code>UsbAccessory</code> devices that exist for
	 * the specified <code>Context</code>.
	 * 
	 * @param context The <code>Context</code> within which to search.
	 * 
	 * @return An array of Solvilio <code>UsbAccessory</code> devices that exist
	 *         for the specified <code>Context</code>.
	 */
	public static UsbAccessory[] getDataManAccessories(Context context) {

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessoryList = manager.getAccessoryList();
		ArrayList<UsbAccessory> compatibleList = new ArrayList<UsbAccessory>();

		// getAccessoryList can return null when no accessory is attached. In that case the result
		// is an empty array.
		if (accessoryList != null) {

			for (UsbAccessory acc : accessoryList) {

				// The manufacturer must match exactly, including case. A null manufacturer never
				// matches.
				if (ACCESSORY_MANUFACTURER.equals(acc.getManufacturer())) {
					compatibleList.add(acc);
				}
			}
		}

		return compatibleList.toArray(new UsbAccessory[compatibleList.size()]);
	}
}
