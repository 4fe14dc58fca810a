/*
 * Runs one scripted job through DataManSystem over each link kind, with a ReaderStandIn answering
 * at the far end. Robolectric shadows and pipes carry the bytes. Over USB, ShadowUsbLink's bulk
 * transfers feed the reader and read its replies from a pipe. For the accessory, a loopback
 * socket's live descriptor is handed to the SDK. Over Bluetooth, the shadow socket's streams are
 * wired to the reader. Each test registers what it opens in links for tearDown, and runJob waits
 * for listener events while idling the main looper.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import org.robolectric.RuntimeEnvironment;
import com.solvilio.standin.ReaderStandIn;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Readers over USB, a USB accessory and Bluetooth: each link carries the reader stand-in's DMCC. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinksTest {
	/**
	 * The second constructor argument is the payload runJob expects back for GET DEVICE.TYPE.
	 */
	final ReaderStandIn reader = new ReaderStandIn("", "DM-Standin");
	/**
	 * Listener callbacks append to it while await polls it with contains; a copy-on-write list
	 * lets both happen without locking.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Closed in insertion order by tearDown, so a pump's join, added after its stream's closer,
	 * waits only once that stream has been closed.
	 */
	final List<Closeable> links = new ArrayList<>();
	/**
	 * Set only by usbDisconnectsWhenSessionCloseGetsNoReply; runJob then shortens the timeout and
	 * silences the reader before disconnecting.
	 */
	boolean silentClose;

	/** Bulk transfers by endpoint direction: OUT goes to the reader, IN reads what it sent. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowUsbLink extends ShadowUsbDeviceConnection {
		/**
		 * Static because Robolectric creates shadow instances itself; each USB test sets both
		 * before the SDK connects.
		 */
		static ReaderStandIn reader;
		static InputStream fromReader;

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			try {
				// IN reads up to length bytes from the pipe, blocking until the reader has written
				// some, and yields -1 once the pipe's writer is closed and drained.
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					return fromReader.read(buffer, 0, length);
				// OUT hands the first length bytes to the reader and reports all of them as sent.
				reader.receive(buffer, 0, length);
				return length;
			} catch (IOException e) {
				// Any I/O failure becomes a negative count, which bulkTransfer uses for failure.
				return -1;
			}
		}
	}

	/** openAccessory hands out the descriptor a test set. */
	@Implements(UsbManager.class)
	public static class ShadowAccessoryLink extends ShadowUsbManager {
		/**
		 * Static for the same reason as ShadowUsbLink's fields; readerOverUsbAccessory sets it
		 * before connecting.
		 */
		static ParcelFileDescriptor descriptor;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			return descriptor;
		}
	}

	/**
	 * Builds a device whose single configuration holds the given interfaces; UsbDiscovererTest
	 * calls it with none.
	 */
	public static UsbDevice device(String name, int vendor, int product, UsbInterface... interfaces) {
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(interfaces);
		return new UsbDevice.Builder(name, vendor, product, 2, 0, 0, "Solvilio", "Reader", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@After
	public void tearDown() throws IOException {
		// A close that throws stops the loop, leaving later links open.
		for (Closeable link : links)
			link.close();
	}

	@Test
	@Config(shadows = ShadowUsbLink.class)
	public void readerOverUsb() throws Exception {
		// A CDC pair: a communication interface plus a data interface with bulk OUT endpoint 0x01
		// and bulk IN endpoint 0x82 (direction bit 0x80 set), both with 64-byte packets.
		UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		PipedOutputStream toHost = new PipedOutputStream();
		// Closing it at teardown ends the stream, so a pending IN transfer returns -1.
		links.add(toHost);
		// 1 << 16 gives a 65536-byte buffer, so the reader's replies need not wait for the SDK to
		// read.
		ShadowUsbLink.fromReader = new PipedInputStream(toHost, 1 << 16);
		ShadowUsbLink.reader = reader;
		reader.startSession(bytes -> flushed(toHost, bytes));
		runJob(DataManSystem.createDataManSystemOverUsb(RuntimeEnvironment.getApplication(),
				device("/dev/bus/usb/001/002", 0x1447, 0x8000, comm, data)), true);
	}

	@Test
	@Config(shadows = ShadowUsbLink.class)
	public void usbDisconnectsWhenSessionCloseGetsNoReply() throws Exception {
		silentClose = true;
		// The same setup as readerOverUsb; only runJob's disconnect path differs.
		readerOverUsb();
	}

	@Test
	@Config(shadows = ShadowAccessoryLink.class)
	public void readerOverUsbAccessory() throws Exception {
		// A duplex descriptor: the SDK's end of a loopback connection (Robolectric's createSocketPair gives no working
		// descriptor; the JVM hands out a channel's descriptor only through Unsafe).
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// near is the SDK's end and far the reader's; the blocking connect and accept return with
		// both ends connected.
		SocketChannel near = SocketChannel.open(server.getLocalAddress()), far = server.accept();
		links.addAll(List.of(server, far));
		java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
		// Reads the channel's private fd field, so the descriptor is near's live one.
		FileDescriptor fd = (FileDescriptor) unsafe.getObject(near, unsafe.objectFieldOffset(near.getClass().getDeclaredField("fd")));
		// fd.valid() is false once near is closed, so this closes near only if the SDK has not.
		links.add(() -> { if (fd.valid()) near.close(); });
		// Wraps that same FileDescriptor, so the SDK's reads and writes go straight to near.
		ShadowAccessoryLink.descriptor = new ParcelFileDescriptor(fd) {
			@Override
			public void close() { // the SDK closes the descriptor's streams, which closes the socket
			}
		};
		OutputStream toHost = Channels.newOutputStream(far);
		// Reader replies go straight to far, and pump gives the reader what the SDK wrote to near.
		reader.startSession(toHost::write);
		pump(Channels.newInputStream(far));
		UsbAccessory accessory = new UsbAccessory("Solvilio", "Reader", "", "1.0", "", "1");
		runJob(DataManSystem.createDataManSystemOverUsbAccessory(RuntimeEnvironment.getApplication(), accessory), true);
	}

	@Test
	public void readerOverBluetooth() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		// Reader replies are fed into the socket's input side, which the SDK reads.
		reader.startSession(bytes -> flushed(socket.getInputStreamFeeder(), bytes));
		PipedInputStream fromHost = new PipedInputStream(1 << 16);
		// Flushing on every write hands each SDK write to the pump without the pipe's wait.
		PipedOutputStream toReader = new PipedOutputStream(fromHost) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		};
		socket.setOutputStream(toReader);
		links.add(toReader);
		pump(fromHost);
		// false: the last-command check on SESSION.CLOSE is skipped for this link.
		runJob(DataManSystem.createDataManSystemOverBlutooth(device), false);
	}

	/** A pipe's reader wakes at once on a flush, else within a second. */
	static void flushed(PipedOutputStream pipe, byte[] data) throws IOException {
		pipe.write(data, 0, data.length);
		pipe.flush();
	}

	/** Hands what the SDK writes to the reader until the stream ends. */
	void pump(InputStream fromHost) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// Stops on end of stream or a zero-byte read; each chunk goes to the reader as it
				// arrives.
				for (int n; (n = fromHost.read(buffer)) > 0;)
					reader.receive(buffer, 0, n);
			} catch (IOException e) {
				// The link was closed.
			}
		}, "link");
		// A daemon thread cannot keep the JVM alive if its stream never ends.
		thread.setDaemon(true);
		thread.start();
		// Waits at most 3000 ms; a thread still blocked after that is left running.
		links.add(() -> {
			try {
				thread.join(3000);
			} catch (InterruptedException e) {
				// Converted because Closeable.close may throw only IOException.
				throw new InterruptedIOException();
			}
		});
	}

	/** Connect, a command and its reply, a read result, disconnect. */
	void runJob(DataManSystem dms, boolean closesSession) throws Exception {
		// Each listener appends a string that await matches exactly, such as "read LINK-42".
		dms.setOnConnectedListener(s -> events.add("connected"));
		dms.setOnConnectionErrorListener((s, e) -> events.add("error " + e));
		dms.setOnReadStringArrivedListener((s, id, text) -> events.add("read " + text));
		dms.setOnDisconnectedListener(s -> events.add("disconnected"));
		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING));
		assertTrue(dms.connect());
		await("connected");
		// Blocks up to 5000 ms for the reply, whose payload must be the reader's name.
		assertEquals("DM-Standin", dms.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
		reader.addCode("LINK-42", "QR");
		dms.sendCommand("TRIGGER ON");
		await("read LINK-42");
		// With a 300 ms timeout the unanswered SESSION.CLOSE expires well inside await's 5000 ms.
		if (silentClose) { // SESSION.CLOSE goes unanswered
			dms.setTimeout(300);
			reader.setSilent(true);
		}
		dms.disconnect();
		await("disconnected");
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
		// The reader's last received command must be SESSION.CLOSE, even when it went unanswered.
		if (closesSession)
			assertEquals("SESSION.CLOSE", new ArrayList<>(reader.received).get(reader.received.size() - 1));
	}

	void await(String event) throws InterruptedException {
		// Polls every 5 ms for up to 5000 ms, idling the main looper on each pass so callbacks
		// posted there run, and fails with the events seen so far once the deadline passes.
		for (long end = System.currentTimeMillis() + 5000; !events.contains(event); Thread.sleep(5)) {
			assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A link on which every bulk transfer fails. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowFailingUsbLink extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Every transfer, IN or OUT, fails.
			return -1;
		}
	}

	@Test
	@Config(shadows = ShadowFailingUsbLink.class)
	public void failedUsbWriteIsReported() throws Exception {
		UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConnector connector = new UsbConnector(RuntimeEnvironment.getApplication(),
				device("/dev/bus/usb/001/003", 0x1447, 0x8000, comm, data));
		// Opens the link through UsbConnector without a DataManSystem; the one-byte write must
		// then report false.
		connector.connectImpl(0);
		assertFalse(connector.write(new byte[] { 'x' }, 0, 1));
	}
}
