/*
 * Feeds DMCC frames to a DmccParser one ASCII byte at a time and checks both the state it reaches
 * and the message it builds. The cases cover response and command headers, escapes, status codes,
 * a trailing checksum byte, binary data that completes a message, and frames that must fail. One
 * parser is shared and reset before each frame.
 */
package com.solvilio.dataman.sdk;

import static com.solvilio.dataman.sdk.DmccParser.DmccParserState.*;
import static org.junit.Assert.*;

import com.solvilio.dataman.sdk.DmccParser.DmccParserState;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The DMCC framing rules, byte by byte. */
public class DmccParserTest {
	final DmccParser parser = new DmccParser(null);

	/** Feeds a fresh message; stops at the first error. */
	DmccMessage feed(String frame, DmccParserState end) {
		// reset drops the previous message so each frame is parsed on its own; for an empty frame,
		// state stays null.
		parser.reset();
		DmccParserState state = null;
		for (byte b : frame.getBytes(StandardCharsets.US_ASCII))
			if ((state = parser.parseByte(b)) == ERROR)
				break;
		assertEquals(frame, end, state);
		return parser.getLastDmccMessage();
	}

	@Test
	public void headersEscapesAndChecksumByte() {
		// Response id 7 with no command id gives -1. The escapes decode to backslash, LF, CR, tab,
		// quote and pipe, while an unknown escape such as \q is kept as written.
		DmccMessage m = feed("||::7[1]a\\\\b\\nc\\rd\\te\\\"f\\|g\\qh\r\n", FOOTER_LF);
		assertEquals(7, m.getResponseId());
		assertEquals(-1, m.getCommandId());
		assertEquals(DmccResponseStatusCode.READ_STRING, m.getResponseStatusCode());
		assertEquals("a\\b\nc\rd\te\"f|g\\qh", m.getPayLoad());

		m = feed("||1:12[0]OK*\r\n", FOOTER_LF); // the byte before CR LF is the checksum, taken off
		assertEquals(12, m.getCommandId());
		assertEquals("OK", m.getPayLoad());
		assertEquals(DmccResponseStatusCode.READER_OFFLINE, feed("||:3[103]\r\n", FOOTER_LF).getResponseStatusCode());
		assertEquals(DmccResponseStatusCode.INVALID_STATUS_CODE, feed("||:3[999]\r\n", FOOTER_LF).getResponseStatusCode());
		assertEquals("a\nb", feed("||:3[0]a\nb\r\n", FOOTER_LF).getPayLoad()); // a bare LF is data

		// Each of these malformed frames must reach ERROR, which stops the feed at that byte.
		for (String bad : new String[] { "|x", "||2:5[0]", "||::7:5[0]", "||:5[]", "||:5;2>", "||1:5[0]\r\n" })
			feed(bad, ERROR);
	}

	@Test
	public void binaryDataCompletesTheMessage() {
		feed("||::2[2]5\r\n", FOOTER_LF);
		// After the header the parser expects 5 bytes: 3 arrive in bulk and the last 2 byte by
		// byte, and the fifth ends the message.
		parser.setExpectedBinaryDataSize(5);
		parser.storeBinaryDataBytes("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);
		assertEquals(BINARY_DATA, parser.parseByte((byte) 'd'));
		assertEquals(AT_MESSAGE_END, parser.parseByte((byte) 'e'));
		assertEquals("abcde", parser.getLastDmccMessage().getBinaryData().toString());

		feed("||::2[2]1\r\n", FOOTER_LF);
		parser.setExpectedBinaryDataSize(1);
		// Storing more bytes than are still expected sends the parser to ERROR.
		parser.storeBinaryDataBytes(new byte[2], 0, 2); // more than is left
		assertEquals(ERROR, parser.getState());
		feed("||::2[2]x\r\n", FOOTER_LF);
		parser.setExpectedBinaryDataSize(0); // no binary data: the message is complete
		assertEquals(AT_MESSAGE_END, parser.getState());
	}

	@Test
	public void everyCommandHeaderMakesACommand() {
		for (String frame : new String[] { "||>GET A\r\n", "||0>GET A\r\n", "||:5;1>GET A\r\n" })
			assertEquals(frame, DmccMessageType.Command, feed(frame, FOOTER_LF).getType());
	}
}
