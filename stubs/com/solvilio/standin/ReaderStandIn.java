package com.solvilio.standin;

import com.solvilio.dataman.sdk.DmccResponseStatusCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a barcode reader (the device is not rebuilt here): the reader's side of the DMCC
 * protocol, over any link. The link hands in what the SDK writes ({@link #receive}) and sends on
 * what the reader answers (an {@link Output}); {@link #listen()} serves it over TCP on a free
 * loopback port, the way a reader on the network is reached.
 * <p>
 * It takes the login lines (user, password) and answers "Login succeeded" or, for a wrong
 * password, "Login failed"; answers each "||0:&lt;id&gt;;1&gt;command" with "||:&lt;id&gt;[status]payload":
 * GET and SET of the settings it knows keep their values, an unknown command is answered
 * INVALID_COMMAND. On "TRIGGER ON" it sends the result frames that DATA.RESULT-TYPE asks for
 * (read string, XML result, statistics, image, image graphics) for the next code it was given, or
 * for the next codes given together: one result whose XML holds a result element per code.
 */
public class ReaderStandIn
{
	/** Where the reader's bytes go. */
	public interface Output
	{
		void send(byte[] data) throws IOException;
	}

	private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d+))?(?:;[01])?(?:;([^>]*))?>(.*)");
	private static final Map<String, String> DEFAULTS = new HashMap<>();
	static {
		DEFAULTS.put("DEVICE.TYPE", "DM-Standin");
		DEFAULTS.put("BATTERY.CHARGE", "85");
		DEFAULTS.put("DATA.RESULT-TYPE", "0");
		DEFAULTS.put("COM.DMCC-RESPONSE", "0");
		DEFAULTS.put("COM.DMCC-HEADER", "0");
		DEFAULTS.put("COM.DMCC-EVENT", "0");
		DEFAULTS.put("LIGHT.INTERNAL-ENABLE", "OFF");
		DEFAULTS.put("LIGHT.DIRECT", "OFF OFF OFF OFF");
		DEFAULTS.put("LIVEIMG.MODE", "0");
	}
	private static final String READ_ONLY = "DEVICE.TYPE BATTERY.CHARGE";

	/** Command texts received after the login, in order. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/** The extra header data of the last command, or null. */
	public volatile String lastExtraHeader;
	/** The id of the last command, or null if it had none. */
	public volatile String lastCommandId;

	private final String mPassword;
	private final Map<String, String> mSettings = new HashMap<>(DEFAULTS);
	private final Deque<String[][]> mCodes = new ArrayDeque<>();
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
	private final ByteArrayOutputStream mBinary = new ByteArrayOutputStream();
	private Output mOutput;
	private int mLoginLines;
	private int mBinaryLeft;
	private String mBinaryCommandId;
	private int mNextResultId = 1;
	private byte[] mImage;
	private volatile boolean mSilent;
	private ServerSocket mServer;
	private volatile Socket mClient;

	public ReaderStandIn(String password, String deviceType)
	{
		mPassword = password;
		mSettings.put("DEVICE.TYPE", deviceType);
	}

	/** The picture sent as IMAGE results and live images (bytes of a PNG, JPEG or BMP file). */
	public synchronized void setImage(byte[] image)
	{
		mImage = image;
	}

	/** The next TRIGGER ON reads this code; symbology as the reader names it in its XML, e.g. "QR". */
	public synchronized void addCode(String text, String symbology)
	{
		mCodes.add(new String[][] { { text, symbology } });
	}

	/** The next TRIGGER ON reads all these codes in one result; each is { text, symbology }. */
	public synchronized void addCodes(String[]... codes)
	{
		mCodes.add(codes);
	}

	/** A silent reader takes commands and answers none. */
	public void setSilent(boolean silent)
	{
		mSilent = silent;
	}

	public synchronized String getSetting(String name)
	{
		return mSettings.get(name);
	}

	/** Starts a session on a new link: the next two lines are the login. */
	public synchronized void startSession(Output output)
	{
		mOutput = output;
		mLoginLines = 0;
		mBinaryLeft = 0;
		mLine.reset();
	}

	/** Takes bytes the SDK wrote. */
	public synchronized void receive(byte[] data, int offset, int count) throws IOException
	{
		for (int i = offset; i < offset + count; i++) {
			if (mBinaryLeft > 0) {
				mBinary.write(data[i]);
				if (--mBinaryLeft == 0) {
					mImage = mBinary.toByteArray();
					reply(mBinaryCommandId, DmccResponseStatusCode.NO_ERROR, "");
				}
			} else if (data[i] == '\n') {
				String line = new String(mLine.toByteArray(), StandardCharsets.UTF_8);
				mLine.reset();
				handleLine(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
			} else {
				mLine.write(data[i]);
			}
		}
	}

	/** Sends an unsolicited frame: text payloads are escaped, binary ones follow their length. */
	public synchronized void sendFrame(DmccResponseStatusCode status, int responseId, byte[] data, boolean binary) throws IOException
	{
		String header = "||::" + responseId + "[" + status.getValue() + "]";
		if (binary) {
			send(concat((header + data.length + "\r\n").getBytes(StandardCharsets.US_ASCII), data));
		} else {
			send((header + escape(new String(data, StandardCharsets.UTF_8)) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sends bytes as they are: frames made by hand, or bytes outside any frame. */
	public synchronized void sendRaw(byte[] data) throws IOException
	{
		send(data);
	}

	private void handleLine(String line) throws IOException
	{
		if (mLoginLines < 2) {
			if (++mLoginLines == 2)
				send((line.equals(mPassword) ? "Login succeeded\r\n" : "Login failed\r\n").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		Matcher m = COMMAND.matcher(line);
		if (!m.matches())
			return;
		String id = m.group(1), command = m.group(3).trim();
		lastExtraHeader = m.group(2);
		lastCommandId = id;
		received.add(command);
		String[] words = command.split(" ");
		if (words[0].equals("IMAGE.LOAD") && words.length == 2) {
			mBinaryLeft = Integer.parseInt(words[1]);
			mBinaryCommandId = id;
			mBinary.reset();
			if (mBinaryLeft > 0)
				return;
		}
		if (mSilent || id == null)
			return;
		String key = words.length > 1 ? words[1] : "";
		String value = command.substring(Math.min(command.length(), words[0].length() + key.length() + 2));
		boolean known = mSettings.containsKey(key) || key.startsWith("SYMBOL.");
		if (words[0].equals("GET") && known) {
			reply(id, DmccResponseStatusCode.NO_ERROR, mSettings.getOrDefault(key, "OFF"));
		} else if (words[0].equals("SET") && known) {
			if (READ_ONLY.contains(key))
				reply(id, DmccResponseStatusCode.PARAMETER_REJECTED, "");
			else if (key.startsWith("SYMBOL.") && !value.matches("ON|OFF"))
				reply(id, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
			else {
				mSettings.put(key, value);
				reply(id, DmccResponseStatusCode.NO_ERROR, "");
			}
		} else if (command.equals("TRIGGER ON")) {
			reply(id, DmccResponseStatusCode.NO_ERROR, "");
			String[][] codes = mCodes.poll();
			if (codes != null)
				sendResults(codes);
		} else if (words[0].equals("LIVEIMG.SEND") && mImage != null) {
			send(concat(("||:" + id + "[" + DmccResponseStatusCode.NO_ERROR.getValue() + "]" + mImage.length + "\r\n").getBytes(StandardCharsets.US_ASCII), mImage));
		} else if (command.equals("CONFIG.DEFAULT")) {
			String deviceType = mSettings.get("DEVICE.TYPE");
			mSettings.clear();
			mSettings.putAll(DEFAULTS);
			mSettings.put("DEVICE.TYPE", deviceType);
			reply(id, DmccResponseStatusCode.NO_ERROR, "");
		} else if (command.matches("TRIGGER OFF|BEEP \\d+ \\d+|COM.BUFFER-START-SEND|SESSION.CLOSE|IMAGE.LOAD.*")) {
			reply(id, DmccResponseStatusCode.NO_ERROR, "");
		} else {
			reply(id, DmccResponseStatusCode.INVALID_COMMAND, "");
		}
	}

	private void sendResults(String[][] codes) throws IOException
	{
		int types = Integer.parseInt(mSettings.get("DATA.RESULT-TYPE"));
		int id = mNextResultId;
		mNextResultId += codes.length;
		StringBuilder text = new StringBuilder(), results = new StringBuilder(), groups = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			text.append(i > 0 ? "," : "").append(codes[i][0]);
			results.append("<result id=\"" + (id + i) + "\" image_id=\"" + id + "\" version=\"1\">\r\n<general>\r\n"
					+ "<status>GOOD READ</status>\r\n<full_string encoding=\"base64\">"
					+ Base64.getEncoder().encodeToString(codes[i][0].getBytes(StandardCharsets.UTF_8)) + "</full_string>\r\n"
					+ "<symbology>" + codes[i][1] + "</symbology>\r\n</general>\r\n</result>\r\n");
			groups.append("<g id=\"" + (id + i) + "\"><polygon points=\"1,1 3,1 3,2 1,2\"/></g>");
		}
		if ((types & 1) != 0)
			sendFrame(DmccResponseStatusCode.READ_STRING, id, text.toString().getBytes(StandardCharsets.UTF_8), false);
		if ((types & 2) != 0) {
			String xml = "<?xml version=\"1.0\"?>\r\n" + (codes.length > 1 ? "<results>\r\n" + results + "</results>\r\n" : results);
			sendFrame(DmccResponseStatusCode.XML_RESULT, id, xml.getBytes(StandardCharsets.UTF_8), true);
		}
		if ((types & 4) != 0) {
			String stats = "<statistics><read_stats><good_reads>" + id + "</good_reads></read_stats></statistics>";
			sendFrame(DmccResponseStatusCode.XML_STATISTICS, 0, stats.getBytes(StandardCharsets.UTF_8), true);
		}
		if ((types & 8) != 0 && mImage != null)
			sendFrame(DmccResponseStatusCode.IMAGE, id, mImage, true);
		if ((types & 16) != 0) {
			String svg = "<svg id=\"" + id + "\">" + groups + "</svg>";
			sendFrame(DmccResponseStatusCode.IMAGE_GRAPHICS, id, svg.getBytes(StandardCharsets.UTF_8), true);
		}
	}

	private void reply(String id, DmccResponseStatusCode status, String payload) throws IOException
	{
		if (id != null)
			send(("||:" + id + "[" + status.getValue() + "]" + escape(payload) + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private void send(byte[] data) throws IOException
	{
		if (mOutput != null)
			mOutput.send(data);
	}

	private static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Serves the reader over TCP on a free loopback port, one connection at a time; returns the port. */
	public int listen() throws IOException
	{
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			byte[] buffer = new byte[4096];
			while (!mServer.isClosed()) {
				try (Socket client = mServer.accept()) {
					mClient = client;
					OutputStream out = client.getOutputStream();
					startSession(data -> {
						synchronized (out) {
							out.write(data);
							out.flush();
						}
					});
					InputStream in = client.getInputStream();
					int n;
					while ((n = in.read(buffer)) > 0)
						receive(buffer, 0, n);
				} catch (IOException e) {
					// The connection or the server was closed.
				}
			}
		}, "ReaderStandIn");
		acceptor.setDaemon(true);
		acceptor.start();
		return mServer.getLocalPort();
	}

	/** The reader closes the current connection. */
	public void closeConnection() throws IOException
	{
		Socket client = mClient;
		if (client != null)
			client.close();
	}

	public void close() throws IOException
	{
		if (mServer != null)
			mServer.close();
		closeConnection();
	}
}
