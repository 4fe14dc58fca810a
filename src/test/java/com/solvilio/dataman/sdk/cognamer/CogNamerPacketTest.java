package com.solvilio.dataman.sdk.cognamer;

import static org.junit.Assert.*;

import com.solvilio.dataman.sdk.cognamer.packets.*;
import com.solvilio.dataman.sdk.cognamer.records.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

/** Record and packet encodings; timeouts catch a parse loop that never ends. */
public class CogNamerPacketTest {

	static CogNamerPacket parse(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		return CogNamerPacket.fromBytes(b, b.length);
	}

	@Test(timeout = 5000)
	public void wireLayout() throws Exception {
		IdentifyPacket identify = new IdentifyPacket();
		identify.getRecords().add(new DeviceTypeRecord(1280));
		// version 1, command 1 (U16 LE); record 32, length 4, 1280 as U32 LE
		assertArrayEquals(new byte[] { 1, 1, 0, 32, 4, 0, 5, 0, 0 }, identify.createPacketBuffer());
		// address bytes reversed, as in the network settings record
		assertArrayEquals(new byte[] { 35, 4, 2, 0, 0, 127 },
				new IpAddressRecord(InetAddress.getByName("127.0.0.2")).createPacketBuffer());
	}

	@Test(timeout = 5000)
	public void recordsSurviveRoundTrip() throws Exception {
		String longName = "n\u00e9" + "x".repeat(200); // byte count needs a two-byte varint
		Map<String, Long> services = new LinkedHashMap<>();
		services.put("telnet", 23L);
		services.put("http", 300L);
		HelloPacket hello = new HelloPacket();
		hello.getRecords().add(new DeviceTypeRecord(1280));
		hello.getRecords().add(new HostNameRecord(longName));
		hello.getRecords().add(new IpAddressRecord(InetAddress.getByName("127.0.0.7")));
		hello.getRecords().add(new ServicesRecord(services));
		hello.getRecords().add(new CredentialsRecord("u", "p"));
		// an unknown type (300) keeps its number and bytes
		hello.getRecords().add(CogNamerRecord.fromStream(new ByteArrayInputStream(new byte[] { (byte) 0xAC, 2, 2, 9, 8 })));
		byte[] wire = hello.createPacketBuffer();

		// the listener's buffer is reused: bytes past the length are stale and must be ignored
		byte[] buffer = Arrays.copyOf(wire, 1024);
		Arrays.fill(buffer, wire.length, 1024, (byte) 0x7f);
		CogNamerPacket p = CogNamerPacket.fromBytes(buffer, wire.length);
		Arrays.fill(buffer, (byte) 0);

		assertTrue(p instanceof HelloPacket);
		assertEquals(6, p.getRecords().size());
		assertEquals(1280, ((DeviceTypeRecord) p.getRecords().get(0)).getDeviceType());
		assertEquals(longName, ((HostNameRecord) p.getRecords().get(1)).getHostName());
		assertEquals(InetAddress.getByName("127.0.0.7"), ((IpAddressRecord) p.getRecords().get(2)).getAddress());
		assertEquals(services, ((ServicesRecord) p.getRecords().get(3)).getServices());
		assertEquals(300, p.getRecords().get(5).getType());
		assertArrayEquals(new byte[] { 9, 8 }, p.getRecords().get(5).getData());
		assertArrayEquals(wire, p.createPacketBuffer());
	}

	@Test(timeout = 5000)
	public void shortOrForeignDatagrams() {
		assertNull(parse());
		assertNull(parse(1, 2));
		assertNull(parse(2, 2, 0)); // other protocol version
		CogNamerPacket bootup = parse(1, 4, 0);
		assertTrue(bootup instanceof BootupPacket);
		assertTrue(bootup.getRecords().isEmpty());
		// a record cut short keeps the bytes that arrived, and parsing ends
		CogNamerPacket cut = parse(1, 2, 0, 34, 10, 'a', 'b');
		assertEquals(1, cut.getRecords().size());
		assertEquals("ab", ((HostNameRecord) cut.getRecords().get(0)).getHostName());
		// commands without a class of their own come back as plain packets
		assertEquals(CogNamerPacket.COMMAND_FLASH, parse(1, 3, 0).getCommand());
	}
}
