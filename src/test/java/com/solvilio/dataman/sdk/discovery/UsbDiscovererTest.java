/*
 * Checks UsbDiscoverer's filters against devices and accessories added to Robolectric's UsbManager
 * shadow. Of three devices, only the one with both the first vendor number and product 0x8060 is
 * listed, keyed by device name. A device differing only in product, and one differing only in
 * vendor, are left out. An accessory is listed while its manufacturer string matches exactly, and
 * dropped when it differs only in letter case.
 */
package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import com.solvilio.dataman.sdk.UsbLinksTest;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDiscovererTest {
	@Test
	public void listsOnlyTheMakersReadersAndAccessories() {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usb = context.getSystemService(UsbManager.class);
		shadowOf(usb).addOrUpdateUsbDevice(UsbLinksTest.device("/dev/bus/usb/001/002", 0x1447, 0x8060), true);
		shadowOf(usb).addOrUpdateUsbDevice(UsbLinksTest.device("/dev/bus/usb/001/003", 0x1447, 0x1234), true);
		shadowOf(usb).addOrUpdateUsbDevice(UsbLinksTest.device("/dev/bus/usb/001/004", 0x0781, 0x8060), true);
		assertEquals(Set.of("/dev/bus/usb/001/002"), UsbDiscoverer.getDataManDevices(context).keySet());

		UsbAccessory ours = new UsbAccessory("Solvilio", "Reader", "", "1.0", "", "1");
		shadowOf(usb).setAttachedUsbAccessory(ours);
		assertArrayEquals(new UsbAccessory[] { ours }, UsbDiscoverer.getDataManAccessories(context));
		shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("solvilio", "Reader", "", "1.0", "", "1"));
		assertEquals(0, UsbDiscoverer.getDataManAccessories(context).length);
	}
}
