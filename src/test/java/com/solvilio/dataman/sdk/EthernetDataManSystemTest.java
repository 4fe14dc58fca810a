/*
 * Runs DataManSystem over TCP against a ReaderStandIn listening on loopback. The tests cover
 * login, commands with text and binary replies, error statuses and timeouts, batches, result and
 * status events, split frames, charsets, wire settings, logging, live images, heartbeat and
 * disconnects. watch() registers every listener so each event becomes a line in the events queue,
 * and next() takes lines while pumping the main looper, where systems built without a Handler
 * deliver; open() instead posts events to a HandlerThread. What the reader received is read from
 * its received queue, through cmd() or by draining it.
 */
package com.solvilio.dataman.sdk;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.solvilio.dataman.sdk.exceptions.*;
import com.solvilio.standin.ReaderStandIn;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reader on the network, end to end: DataManSystem over TCP to the reader stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class EthernetDataManSystemTest {
	static final InetAddress LOOP = InetAddress.getLoopbackAddress();
	static final String PW = "secret";
	/**
	 * A thread-safe queue, since listeners add to it from the HandlerThread or the main looper
	 * while the test thread polls.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	final ReaderStandIn reader = new ReaderStandIn(PW, "DM-Standin");
	/**
	 * Started in setUp and quit in tearDown; systems from open() post their events to its looper.
	 */
	final HandlerThread thread = new HandlerThread("events");
	int port;
	DataManSystem dms;

	@Before
	public void setUp() throws Exception {
		// listen returns the port the ReaderStandIn accepts on, and every system built in the test
		// uses it.
		port = reader.listen();
		thread.start();
	}

	@After
	public void tearDown() throws Exception {
		if (dms != null) {
			dms.disconnect();
			// Waits up to 500 x 10 ms for the link to go down before the reader is closed.
			for (int i = 0; i < 500 && dms.getConnectionState() != ConnectionState.Disconnected; i++)
				Thread.sleep(10);
		}
		reader.close();
		thread.quitSafely();
	}

	/** The next event, pumping the main looper while waiting (events go to the main looper by default). */
	String next() throws InterruptedException {
		// Polls in 5 ms slices and idles the main looper in between so events posted there can
		// run. The whole wait is bounded at 5 s and then fails.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			String e = events.poll(5, TimeUnit.MILLISECONDS);
			if (e != null)
				return e;
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no event");
	}

	String cmd() throws InterruptedException {
		// Returns the next command the reader got, in arrival order, waiting up to 5 s.
		String c = reader.received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no command", c);
		return c;
	}

	void ev(String e) {
		events.add(e);
	}

	DataManSystem watch(DataManSystem d) {
		d.setOnConnectedListener(s -> ev("connected"));
		d.setOnConnectionErrorListener((s, e) -> ev("error " + e.getClass().getSimpleName()));
		d.setOnDisconnectedListener(s -> ev("disconnected"));
		d.setOnReadStringArrivedListener((s, id, t) -> ev("read " + id + " " + t));
		d.setOnXmlResultArrivedListener((s, id, x) -> ev("xml " + id + " " + x));
		d.setOnXmlStatisticsArrivedListener((s, x) -> ev("stats " + x));
		d.setOnImageArrivedListener((s, id, b) -> ev("image " + id + " " + b.getWidth() + "x" + b.getHeight()));
		d.setOnImageGraphicsArrivedListener((s, id, x) -> ev("graphics " + id + " " + x));
		d.setOnTrainingResultArrivedListener((s, t) -> ev("training " + t));
		d.setOnCodeQualityDataArrivedListener((s, t) -> ev("quality " + t));
		d.setOnStatusEventArrivedListener((s, x) -> ev("status " + x));
		d.setOnSystemWentOnlineListener(s -> ev("online"));
		d.setOnSystemWentOfflineListener(s -> ev("offline"));
		d.setOnHeartbeatResponseMissedListener(s -> ev("missed"));
		// Bytes outside any frame are reported one by one and shown here as characters.
		d.setOnOffProtocolByteReceivedListener((s, b) -> ev("off " + (char) b));
		return d;
	}

	/** A system whose events go to a HandlerThread. */
	DataManSystem open() {
		// Stored in dms so that tearDown disconnects it.
		return dms = watch(DataManSystem.createDataManSystemOverEthernet(LOOP, port, new Handler(thread.getLooper())));
	}

	/** Connects and returns the commands the reader got while connecting. */
	List<String> connect() throws Exception {
		if (dms == null)
			open();
		// A true result only means the connect was started; success shows up as the connected
		// event.
		assertTrue(dms.connect("admin", PW));
		assertEquals("connected", next());
		List<String> got = new ArrayList<>();
		// Drains what the reader got during login so that later cmd() calls see only commands sent
		// after connecting.
		reader.received.drainTo(got);
		return got;
	}

	DmccResponse sync(String command) throws Exception {
		return dms.sendCommandSync(command, null, 2000, false);
	}

	/**
	 * An all-black PNG of the given size, used where only its size or its bytes matter.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void connectsOrReportsWhyNot() throws Exception {
		int closed;
		// Binding port 0 and closing the socket again leaves a port nothing listens on, so
		// connecting to it fails with ConnectException.
		try (ServerSocket s = new ServerSocket(0, 1, LOOP)) {
			closed = s.getLocalPort();
		}
		DataManSystem none = watch(DataManSystem.createDataManSystemOverEthernet(LOOP, closed));
		assertTrue(none.connect());
		assertEquals("error ConnectException", next());
		assertEquals(ConnectionState.Disconnected, none.getConnectionState());

		dms = watch(DataManSystem.createDataManSystemOverEthernet(LOOP, port));
		assertTrue(dms.connect()); // admin with an empty password
		// The empty password fails the login, and this is reported as an error event, not through
		// connect's return value.
		assertEquals("error LoginFailedException", next());
		assertTrue(dms.connect("admin", PW));
		// A second connect while the first is still running returns false.
		assertFalse(dms.connect("admin", PW));
		assertEquals("connected", next());
		assertTrue(dms.isConnected());
		// Connecting sends these setup commands; COM.BUFFER-START-SEND is among them while buffer
		// flushing is enabled.
		assertTrue(reader.received.containsAll(Arrays.asList("SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1",
				"SET COM.DMCC-EVENT 255", "COM.BUFFER-START-SEND")));
	}

	@Test
	public void sendsCommandsWithTextAndBinaryReplies() throws Exception {
		connect();
		dms.sendCommand("SET LIGHT.INTERNAL-ENABLE ON");
		dms.sendCommand("GET LIGHT.INTERNAL-ENABLE", (s, r) -> ev(r.getStatus() + " " + r.getPayLoad()));
		assertEquals("NO_ERROR ON", next());
		byte[] png = png(4, 3);
		// The PNG bytes follow the command as binary data; the listener gets NO_ERROR once the
		// reader has them.
		dms.sendCommand("IMAGE.LOAD " + png.length, png, 2000, false, (s, r) -> ev("loaded " + r.getStatus()));
		assertEquals("loaded NO_ERROR", next());
		// The test expects the reply's binary data to be the same PNG, byte for byte.
		DmccResponse r = dms.sendCommandSync("LIVEIMG.SEND 0 2 75", null, 2000, true);
		assertArrayEquals(png, r.getBinaryData());
		// The reply is the device type the ReaderStandIn was built with.
		assertEquals("DM-Standin", sync("GET DEVICE.TYPE").getPayLoad());
	}

	@Test
	public void errorStatusesAndSilenceBecomeExceptions() throws Exception {
		connect();
		// sendCommandSync throws the exception class that matches the error status: an unknown
		// command, a bad parameter value and a refused parameter each have their own.
		assertThrows(InvalidCommandException.class, () -> sync("BOGUS"));
		assertThrows(InvalidParameterException.class, () -> sync("SET SYMBOL.QR MAYBE"));
		ParameterRejectedException e = assertThrows(ParameterRejectedException.class, () -> sync("SET DEVICE.TYPE X"));
		assertEquals(DmccResponseStatusCode.PARAMETER_REJECTED.getValue(), e.getStatus());
		// Asynchronous replies carry the error as an exception object instead of throwing it; the
		// listener records the status and the exception's class.
		DataManSystem.OnResponseReceivedListener l = (s, r) -> ev(r.getStatus() + " " + r.getError().getClass().getSimpleName());
		dms.sendCommand("BOGUS", l);
		assertEquals("INVALID_COMMAND InvalidCommandException", next());

		// While silent, the reader answers nothing itself. The test waits until each command
		// arrives, then writes a reply by hand with the chosen status, using the command id the
		// reader just received.
		reader.setSilent(true);
		reader.received.clear();
		for (String code : new String[] { "103", "105", "999" }) {
			dms.sendCommand("GET DEVICE.TYPE", l);
			cmd();
			reader.sendRaw(("||:" + reader.lastCommandId + "[" + code + "]\r\n").getBytes(US_ASCII));
		}
		// Statuses 103, 105 and 999 map to READER_OFFLINE, INCORRECT_CHECKSUM and
		// INVALID_STATUS_CODE, each with its own exception, in the order sent.
		assertEquals("READER_OFFLINE SystemOfflineException", next());
		assertEquals("INCORRECT_CHECKSUM IncorrectChecksumException", next());
		assertEquals("INVALID_STATUS_CODE UnknownErrorException", next());

		// With the reader still silent, a 200 ms timeout ends the request with a TimeoutException
		// under INVALID_STATUS_CODE, well within 2 s; sendCommandSync throws the same exception.
		dms.setTimeout(200);
		long start = System.currentTimeMillis();
		dms.sendCommand("GET DEVICE.TYPE", l);
		assertEquals("INVALID_STATUS_CODE TimeoutException", next());
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertThrows(TimeoutException.class, () -> dms.sendCommandSync("GET DEVICE.TYPE", null, 200, false));
	}

	@Test
	public void batchRunsInOrderThenCompletes() throws Exception {
		connect();
		List<String> batch = Arrays.asList("SET LIGHT.INTERNAL-ENABLE ON", "BOGUS", "GET LIGHT.INTERNAL-ENABLE");
		// An error reply (BOGUS) does not stop the batch. All three commands reach the reader in
		// list order before the completion listener runs.
		dms.sendBatchCommands(batch, s -> ev("batch done"));
		assertEquals("batch done", next());
		assertEquals(batch, new ArrayList<>(reader.received));
	}

	@Test
	public void secondBatchWhileFirstRunsSendsEachCommandOnce() throws Exception {
		dms = watch(DataManSystem.createDataManSystemOverEthernet(LOOP, port)); // replies wait for the main looper
		connect();
		// The second batch starts while the first is still waiting for replies. The reader must
		// still get each of the three commands exactly once; their order is not fixed, hence the
		// sort below.
		dms.sendBatchCommands(Arrays.asList("SET LIGHT.INTERNAL-ENABLE ON", "GET LIGHT.INTERNAL-ENABLE"), s -> ev("a done"));
		dms.sendBatchCommands(Arrays.asList("GET DEVICE.TYPE"), s -> ev("b done"));
		// The order in which the two batches complete is not fixed either, so the events are
		// compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("a done", "b done")), new HashSet<>(Arrays.asList(next(), next())));
		List<String> got = new ArrayList<>(reader.received);
		Collections.sort(got);
		assertEquals(Arrays.asList("GET DEVICE.TYPE", "GET LIGHT.INTERNAL-ENABLE", "SET LIGHT.INTERNAL-ENABLE ON"), got);
	}

	@Test
	public void resultTypesBringResultEvents() throws Exception {
		// Result types set before connecting are sent during connect as one bit mask, 3 for
		// READ_STRING and READ_XML. Changing them while connected sends the new mask at once, 31
		// for these five types.
		open().setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
		assertTrue(connect().contains("SET DATA.RESULT-TYPE 3"));
		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.XML_STATISTICS,
				ResultType.IMAGE, ResultType.IMAGE_GRAPHICS));
		assertEquals("SET DATA.RESULT-TYPE 31", cmd());
		// The reader answers TRIGGER ON with this code and image. The events arrive as read
		// string, xml, stats, image and graphics, all under response id 1.
		reader.setImage(png(4, 3));
		reader.addCode("hello", "QR");
		dms.sendCommand("TRIGGER ON");
		assertEquals("read 1 hello", next());
		String xml = next();
		assertTrue(xml, xml.startsWith("xml 1 <?xml") && xml.contains("aGVsbG8=") && xml.contains("QR"));
		assertEquals("stats <statistics><read_stats><good_reads>1</good_reads></read_stats></statistics>", next());
		assertEquals("image 1 4x3", next());
		assertTrue(next().startsWith("graphics 1 <svg id=\"1\">"));

		// Frames with other statuses reach their own listeners. Training and code-quality payloads
		// come through as text, and a status event whose connection status is online or offline
		// becomes the went-online or went-offline event; any other status event is passed on as
		// XML.
		reader.sendFrame(DmccResponseStatusCode.TRAINIG_RESULT, 2, "trained".getBytes(US_ASCII), false);
		assertEquals("training trained", next());
		reader.sendFrame(DmccResponseStatusCode.CODE_QUALITY_DATA, 2, "<quality/>".getBytes(US_ASCII), true);
		assertEquals("quality <quality/>", next());
		for (String s : new String[] { "online", "offline" })
			reader.sendFrame(DmccResponseStatusCode.STATUS_EVENT, 0,
					("<event><connection><status>" + s + "</status></connection></event>").getBytes(US_ASCII), true);
		assertEquals("online", next());
		assertEquals("offline", next());
		reader.sendFrame(DmccResponseStatusCode.STATUS_EVENT, 0, "<event><trigger/></event>".getBytes(US_ASCII), true);
		assertEquals("status <event><trigger/></event>", next());
		// Bytes outside a DMCC frame raise one off-protocol event per byte.
		reader.sendRaw("ok".getBytes(US_ASCII));
		assertEquals("off o", next());
		assertEquals("off k", next());
	}

	@Test
	public void framesSplitAcrossReadsWithProgress() throws Exception {
		connect();
		dms.setOnBinaryDataTransferProgressListener((s, d, total, done) -> ev("progress " + d + " " + done + "/" + total));
		// A frame split across two writes 50 ms apart is still joined into one read string.
		reader.sendRaw("||::4[1]hel".getBytes(US_ASCII));
		Thread.sleep(50);
		reader.sendRaw("lo\r\n".getBytes(US_ASCII));
		assertEquals("read 4 hello", next());

		char[] big = new char[100000]; // more than one read of the SDK takes
		Arrays.fill(big, 'x');
		// A 100000-byte payload sent as binary data raises progress events from 0 up to its full
		// size before the statistics event. Only the first and the last progress events are
		// checked, since the steps in between depend on how the bytes are read.
		reader.sendFrame(DmccResponseStatusCode.XML_STATISTICS, 0, new String(big).getBytes(US_ASCII), true);
		assertEquals("progress Incoming 0/100000", next());
		String e, last = null;
		while ((e = next()).startsWith("progress"))
			last = e;
		assertEquals("progress Incoming 100000/100000", last);
		assertEquals("stats " + new String(big), e);
	}

	@Test
	public void charsetDecodesTextPayloadsBeforeAndAfterConnect() throws Exception {
		// A charset set before connecting still applies once connected: the UTF-8 bytes decode to
		// ü, and the reader receives the command text unchanged. After the switch to ISO-8859-1,
		// the same two bytes decode as two separate characters.
		open().setCharset(UTF_8);
		connect();
		reader.sendFrame(DmccResponseStatusCode.READ_STRING, 1, "Zürich".getBytes(UTF_8), false);
		assertEquals("read 1 Zürich", next());
		dms.sendCommand("SET DEVICE.NAME Zürich");
		assertEquals("SET DEVICE.NAME Zürich", cmd());
		dms.setCharset(ISO_8859_1);
		reader.sendFrame(DmccResponseStatusCode.READ_STRING, 2, "Zürich".getBytes(UTF_8), false);
		assertEquals("read 2 ZÃ¼rich", next());
	}

	@Test
	public void settingsShowOnTheWire() throws Exception {
		// With flushing disabled, connect leaves out COM.BUFFER-START-SEND.
		open().setFlushBufferEnabled(false);
		assertFalse(connect().contains("COM.BUFFER-START-SEND"));
		// The extra header data appears in the header of the next command the reader gets.
		dms.setExtraHeaderData("abc");
		sync("GET DEVICE.TYPE");
		assertEquals("abc", reader.lastExtraHeader);
		// This keeps the CR LF inside the payload as part of the read string.
		dms.setExpectReadStringAsResponse(true); // read strings come as binary data
		reader.sendFrame(DmccResponseStatusCode.READ_STRING, 3, "a\r\nb".getBytes(US_ASCII), true);
		assertEquals("read 3 a\r\nb", next());
	}

	// A slow logger holds the writer between a command and its binary data; the reply comes meanwhile.
	@Test
	public void loggerSeesTrafficAndNoReplyIsLost() throws Exception {
		connect();
		StringBuffer in = new StringBuffer(), out = new StringBuffer();
		dms.setLogger(new Logger() {
			public boolean isEnabled() {
				return true;
			}

			public void log(String function, String message) {
			}

			public void log(String function, String message, Exception e) {
			}

			public void logTraffic(int session, boolean isRead, byte[] buffer, int offset, int count) {
				String s = new String(buffer, offset, count, US_ASCII);
				(isRead ? in : out).append(s);
				// Matches the CR LF that the request below sends as binary data, and any other
				// logged chunk that is exactly CR LF.
				if (s.equals("\r\n"))
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
			}

			public int getNextUniqueSessionId() {
				return 1;
			}
		});
		DmccResponse r = dms.sendCommandSync("GET DEVICE.TYPE", "\r\n".getBytes(US_ASCII), 2000, false);
		assertEquals("DM-Standin", r.getPayLoad());
		String id = reader.lastCommandId;
		// Both the logged outgoing header and the logged reply carry the command id the reader
		// saw, so the logger got the traffic in both directions.
		assertTrue(out.toString().contains("||0:" + id + ";1>GET DEVICE.TYPE\r\n"));
		assertTrue(in.toString().contains("||:" + id + "[0]DM-Standin\r\n"));
	}

	@Test
	public void liveImagesArriveUntilDisabled() throws Exception {
		connect();
		reader.setImage(png(4, 3));
		int[] n = { 0 };
		// The listener disables live images on its third image. The reader must then have seen
		// mode 2, three LIVEIMG.SEND requests (one per image) and mode 0, and nothing more after a
		// further 100 ms.
		dms.enableLiveImage(ImageFormat.PNG, ImageSize.HALF, ImageQuality.HIGH, (s, b) -> {
			ev("live " + b.getWidth() + "x" + b.getHeight());
			if (++n[0] == 3)
				s.disableLiveImage();
		});
		for (int i = 0; i < 3; i++)
			assertEquals("live 4x3", next());
		List<String> wire = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			wire.add(cmd());
		String send = "LIVEIMG.SEND 1 2 75";
		assertEquals(Arrays.asList("SET LIVEIMG.MODE 2", send, send, send, "SET LIVEIMG.MODE 0"), wire);
		Thread.sleep(100);
		assertTrue(reader.received.isEmpty() && events.isEmpty());
	}

	@Test
	public void heartbeatPollsAndReportsMissedReplies() throws Exception {
		connect();
		// With a 500 ms interval, each beat sends GET DEVICE.TYPE. No event is raised while the
		// reader answers; once it goes silent, a missed event follows.
		dms.enableHeartbeat(500);
		assertEquals("GET DEVICE.TYPE", cmd());
		assertEquals("GET DEVICE.TYPE", cmd());
		assertNull(events.poll(100, TimeUnit.MILLISECONDS));
		reader.setSilent(true);
		assertEquals("missed", next());
		dms.disableHeartbeat();
		// After disabling, 700 ms pass so that any beat already sent can arrive before the queue
		// is cleared; the next 700 ms, longer than one interval, must bring no command.
		Thread.sleep(700);
		reader.received.clear();
		Thread.sleep(700);
		assertTrue(reader.received.isEmpty());
	}

	// The logger holds the connect thread after the login, before the link's threads exist, until the disconnect ends.
	@Test
	public void disconnectWhileConnectingEndsTheConnect() throws Exception {
		open().setLogger(new Logger() {
			public boolean isEnabled() {
				return true;
			}

			public void log(String function, String message) {
				// The disconnect is called inside the connect thread's log call and awaited there
				// for up to 3 s, so the connect goes on only after the disconnect has ended; the
				// test then expects a disconnected event instead of connected.
				if (message.equals("Connection succeeded."))
					try {
						dms.disconnect();
						for (int i = 0; i < 300 && dms.getConnectionState() != ConnectionState.Disconnected; i++)
							Thread.sleep(10);
					} catch (InterruptedException e) {
					}
			}

			public void log(String function, String message, Exception e) {
			}

			public void logTraffic(int session, boolean isRead, byte[] buffer, int offset, int count) {
			}

			public int getNextUniqueSessionId() {
				return 1;
			}
		});
		assertTrue(dms.connect("admin", PW));
		assertEquals("disconnected", next());
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}

	@Test
	public void disconnectsOnRequestAndWhenReaderCloses() throws Exception {
		connect();
		dms.disconnect();
		assertEquals("disconnected", next());
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
		open(); // a new system: the old one's reader thread may still call disconnect() and end a quick reconnect
		connect();
		// Closing the connection from the reader's side also ends in a disconnected event and the
		// Disconnected state.
		reader.closeConnection();
		assertEquals("disconnected", next());
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}
}
