/*
 * Drives the MX reader through ReaderDevice under Robolectric, with MXConnectServiceStandIn bound
 * as the service the device reaches and ReaderStandIn answering as the reader behind it. setUp
 * binds the service component, posts a sticky battery broadcast and registers the test as the
 * device's listener, whose three callbacks count availability and state changes and collect read
 * results. waitFor pumps the main looper between polls and is how every asynchronous step is
 * awaited; connect and scan build on it, and tearDown disconnects and waits for Disconnected after
 * every test.
 */
package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.LoginFailedException;
import com.solvilio.dataman.sdk.exceptions.MXConnectException;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Availability;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;
import com.solvilio.standin.MXConnectServiceStandIn;
import com.solvilio.standin.ReaderStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

/** The MX reader through ReaderDevice, reached through the MX Connect service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MXReaderDeviceTest implements ReaderDevice.ReaderDeviceListener {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The second argument is what the connected device reports as deviceType (MX-1502); the
	 * service wraps this same reader, so codes, images and settings given to reader reach the
	 * device.
	 */
	final ReaderStandIn reader = new ReaderStandIn("", "MX-1502");
	final MXConnectServiceStandIn service = new MXConnectServiceStandIn(reader);
	/**
	 * Connection outcomes: the device on success, else the exception. Copy-on-write lists let the
	 * test read while callbacks append.
	 */
	final List<Object> done = new CopyOnWriteArrayList<>();
	final List<ReadResults> results = new CopyOnWriteArrayList<>();
	/**
	 * Bumped by the listener from setUp on, so expected totals include every change since the
	 * device was made.
	 */
	int availabilityChanges, stateChanges;
	ReaderDevice device;

	/** Pumps the main looper until the condition holds (at most 10 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 10000);
	}

	/**
	 * The condition is checked first, so one already true returns without pumping. Otherwise each
	 * round fails once the deadline has passed, runs the tasks queued on the main looper, then
	 * sleeps 5 ms. Running the looper is what lets callbacks posted there happen while the test
	 * thread waits.
	 */
	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Override public void onAvailabilityChanged(ReaderDevice r) { availabilityChanges++; }
	@Override public void onConnectionStateChanged(ReaderDevice r) { stateChanges++; }
	@Override public void onReadResultReceived(ReaderDevice r, ReadResults rr) { results.add(rr); }

	@Before
	public void setUp() {
		// A bindService from the device for this component lands on service; a test that needs
		// another service must rebind before connecting.
		shadowOf(app).setComponentNameAndServiceForBindService(MXConnectServiceStandIn.COMPONENT, service.getBinder());
		// The phone battery reads 50 of 100 from the start; the battery answers checked below are
		// the reader's 85, not this.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		device = ReaderDevice.getMXDevice(app);
		device.setReaderDeviceListener(this);
	}

	@After
	public void tearDown() throws Exception {
		// Also runs for tests that never connected or whose connect failed; there the wait ends as
		// soon as the state reads Disconnected.
		device.disconnect();
		waitFor(() -> device.getConnectionState() == ConnectionState.Disconnected);
	}

	void connect() throws Exception {
		// Records the device on success or the error otherwise, and returns once the first outcome
		// is in; callers read done.get(0).
		device.connect((r, e) -> done.add(e == null ? r : e));
		waitFor(() -> !done.isEmpty());
	}

	ReadResult scan() throws Exception {
		// The count taken before triggering makes the wait end on the first new ReadResults, whose
		// first ReadResult is returned even when earlier scans left results in the list.
		int before = results.size();
		device.startScanning();
		waitFor(() -> results.size() > before);
		return results.get(before).getResultAt(0);
	}

	@Test
	public void availabilityFollowsAttachedReaders() {
		ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
		usb.addOrUpdateUsbDevice(usbDevice(0x1234), true);
		// An attached USB device with another vendor id leaves the MX device unavailable; vendor
		// 0x1447 makes it available.
		assertEquals(Availability.UNAVAILABLE, device.getAvailability());
		UsbDevice mx = usbDevice(0x1447);
		usb.addOrUpdateUsbDevice(mx, true);
		assertEquals(Availability.AVAILABLE, device.getAvailability());
		usb.removeUsbDevice(mx);
		// After the USB device is removed, an attached accessory alone keeps the device available.
		usb.setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX", null, "1", null, (String) null));
		assertEquals(Availability.AVAILABLE, device.getAvailability());
	}

	static UsbDevice usbDevice(int vendor) {
		// The name's last digit is the vendor id mod 10: 0x1234 (4660) gives /dev/bus/usb/001/000
		// and 0x1447 (5191) gives /dev/bus/usb/001/001, so the two devices get distinct names.
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + vendor % 10, vendor, 0x8000, 0, 0, 0, null, null, "1",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Test
	public void attachBroadcastsReachTheListenerWhileListening() {
		// Each broadcast received while listening counts one availability change, attach and
		// detach alike; after stopAvailabilityListening the same broadcast adds nothing.
		assertTrue(device.startAvailabilityListening());
		app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
		app.sendBroadcast(new Intent(MXHelper.ACTION_MX_DETACHED));
		// Idled so the queued broadcasts reach the receiver before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, availabilityChanges);
		device.stopAvailabilityListening();
		app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, availabilityChanges);
	}

	@Test
	public void connectsThroughTheServiceAndDisconnects() throws Exception {
		connect();
		// The callback's first argument is the device itself. Two state changes are counted by the
		// time connect completes, and disconnect adds two more, giving the four waited for below.
		assertSame(device, done.get(0));
		assertEquals(ConnectionState.Connected, device.getConnectionState());
		assertEquals("MX-1502", device.deviceType);
		assertEquals(2, stateChanges);
		device.disconnect();
		waitFor(() -> device.getConnectionState() == ConnectionState.Disconnected && stateChanges == 4);
		// The service records the flag of the disconnect it was sent; the device sends false.
		assertEquals(Boolean.FALSE, service.fullDisconnect);
	}

	@Test
	public void refusedConnectionGivesMXConnectException() throws Exception {
		// With the service set to fail connections, the callback gets an MXConnectException and
		// the device ends in Disconnected.
		service.setFailConnection(true);
		connect();
		assertTrue(done.get(0) instanceof MXConnectException);
		assertEquals(ConnectionState.Disconnected, device.getConnectionState());
	}

	@Test
	public void loginGetsNoAnswerAndTheTimedReadsEndTheConnect() throws Exception {
		// This service drops DATA (102), so the login is never answered and its timed reads (5 s) see none.
		MXConnectServiceStandIn mute = new MXConnectServiceStandIn(reader) {
			@Override public void handleMessage(Message msg) { if (msg.what != 102) super.handleMessage(msg); }
		};
		// Replaces setUp's binding with the silent service before connecting; it wraps the same
		// reader, so only DATA traffic is lost.
		shadowOf(app).setComponentNameAndServiceForBindService(MXConnectServiceStandIn.COMPONENT, mute.getBinder());
		device.connect((r, e) -> done.add(e == null ? r : e));
		// Thirty seconds instead of the default ten leave room for the login's timed reads to run
		// out before the LoginFailedException arrives.
		waitFor(() -> !done.isEmpty(), 30000);
		assertTrue(done.get(0) instanceof LoginFailedException);
		assertEquals(ConnectionState.Disconnected, device.getConnectionState());
	}

	@Test
	public void scansDeliverReadResults() throws Exception {
		connect();
		reader.addCode("HELLO", "QR");
		ReadResult r = scan();
		assertEquals("HELLO", r.getReadString());
		assertEquals(Symbology.QR, r.getSymbology());
		assertTrue(r.isGoodRead());
		// The XML carries the full string base64-encoded while getReadString gives it decoded; no
		// image was enabled, so getImage is null.
		assertTrue(r.getXml().contains("<full_string encoding=\"base64\">SEVMTE8=</full_string>"));
		assertNull(r.getImage());

		// Two codes queued together arrive as one ReadResults with one ReadResult each, in queued
		// order; the reader's names Code 128 and Data Matrix map to C128 and DATAMATRIX.
		reader.addCodes(new String[] { "A1", "Code 128" }, new String[] { "B2", "Data Matrix" });
		scan();
		ReadResults two = results.get(1);
		assertEquals(2, two.getCount());
		assertEquals("A1", two.getResultAt(0).getReadString());
		assertEquals(Symbology.C128, two.getResultAt(0).getSymbology());
		assertEquals("B2", two.getResultAt(1).getReadString());
		assertEquals(Symbology.DATAMATRIX, two.getResultAt(1).getSymbology());

		device.stopScanning();
		// stopScanning reaches the reader as TRIGGER OFF, which arrives asynchronously, hence the
		// wait.
		waitFor(() -> reader.received.contains("TRIGGER OFF"));
	}

	@Test
	public void imageAndGraphicsJoinTheirRead() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// The reader is given a 4 x 3 PNG, which comes back as the ReadResult's bitmap with the
		// same size.
		reader.setImage(png.toByteArray());
		connect();
		device.enableImage(true);
		device.enableImageGraphics(true);
		reader.addCode("HELLO", "QR");
		ReadResult r = scan();
		// With image and graphics enabled the device has set DATA.RESULT-TYPE to 26; with both off
		// it is 2, and the read then has neither image nor graphics.
		assertEquals("26", reader.getSetting("DATA.RESULT-TYPE"));
		Bitmap image = r.getImage();
		assertEquals(4, image.getWidth());
		assertEquals(3, image.getHeight());
		assertTrue(r.getImageGraphics().startsWith("<svg id=\"1\"><g id=\"1\">"));
		assertEquals("HELLO", r.getReadString());

		device.enableImage(false);
		device.enableImageGraphics(false);
		reader.addCode("HELLO", "QR");
		r = scan();
		assertEquals("2", reader.getSetting("DATA.RESULT-TYPE"));
		assertNull(r.getImage());
		assertNull(r.getImageGraphics());
	}

	@Test
	public void commandsReachTheReaderAndListenersGetAnswers() throws Exception {
		connect();
		List<String> answers = new CopyOnWriteArrayList<>();
		ReaderDevice.OnSymbologyListener symbology = (r, s, on, e) -> answers.add(s + " " + on + " " + name(e));
		ReaderDevice.OnLightsListener lights = (r, on, e) -> answers.add("lights " + on + " " + name(e));
		// beep has no listener; the eight answers come from the other eight calls, and the list
		// check shows they arrive in call order.
		device.beep();
		// The level is the reader's 85, not the phone's 50 from setUp.
		device.getDeviceBatteryLevel((r, level, e) -> answers.add("battery " + level + " " + name(e)));
		device.setSymbologyEnabled(Symbology.QR, true, symbology);
		device.isSymbologyEnabled(Symbology.QR, symbology);
		// UNKNOWN gets an InvalidCommandException, with the requested value still passed to the
		// listener.
		device.setSymbologyEnabled(Symbology.UNKNOWN, true, symbology);
		device.setLightsOn(true, lights);
		device.isLightsOn(lights);
		// resetConfig sends CONFIG.DEFAULT, after which the lights read back false though they
		// were set on just before.
		device.resetConfig((r, e) -> answers.add("reset " + name(e)));
		device.isLightsOn(lights);
		waitFor(() -> answers.size() == 8);
		assertEquals(List.of("battery 85 null", "QR true null", "QR true null", "Unknown true InvalidCommandException",
				"lights true null", "lights true null", "reset null", "lights false null"), answers);
		// containsAll checks only that each command was sent, not their order or that nothing else
		// was.
		assertTrue(reader.received.containsAll(List.of("BEEP 1 1", "SET SYMBOL.QR ON", "SET LIGHT.DIRECT ON ON ON ON",
				"GET LIGHT.DIRECT", "CONFIG.DEFAULT")));
	}

	static String name(Throwable e) {
		// Simple class name of the error, or null when the call succeeded, so answers compare as
		// plain strings.
		return e == null ? "null" : e.getClass().getSimpleName();
	}

	@Test
	public void mxSystemReportsTheReadersBatteryToTheService() throws Exception {
		// A DataManSystem made for the MX device, without ReaderDevice, connects through the same
		// service and passes the reader's 85% battery to it.
		DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(app);
		dms.connect();
		waitFor(() -> service.batteryPercentage == 85);
		dms.disconnect();
		waitFor(() -> dms.getConnectionState() == ConnectionState.Disconnected);
	}

	@Test
	public void mxHelperTellsWhetherTheServiceIsInstalled() {
		// False until the package manager knows the service component, then true.
		assertFalse(MXHelper.isMXConnectInstalled(app));
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(MXConnectServiceStandIn.COMPONENT);
		assertTrue(MXHelper.isMXConnectInstalled(app));
	}
}
