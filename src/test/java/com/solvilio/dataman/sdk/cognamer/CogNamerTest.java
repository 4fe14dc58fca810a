/*
 * Exercises CogNamer against a CogNamerStandIn over loopback UDP: hello replies, bootup notices,
 * and the flash, IP-assign and restart commands. setUp sets the broadcast property before building
 * either side, and tearDown closes both and clears it. Packets the SDK hears land in arrived
 * through the CogNamer callback, while the reader's received queue holds what it accepted. next
 * takes from either queue, waiting up to 5 s, and checks the command.
 */
package com.solvilio.dataman.sdk.cognamer;

import static org.junit.Assert.*;

import com.solvilio.dataman.sdk.cognamer.packets.*;
import com.solvilio.dataman.sdk.cognamer.records.*;
import com.solvilio.standin.CogNamerStandIn;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs over loopback UDP: a stand-in reader on 127.0.0.2:1069, the SDK on the wildcard address. */
public class CogNamerTest {
	/**
	 * Both the reader's own address and the target of every MAC-addressed command; 0xab is cast
	 * because it exceeds Byte.MAX_VALUE.
	 */
	static final byte[] MAC = { 0x00, 0x1a, (byte) 0xab, 0x03, 0x04, 0x05 };
	/**
	 * A blocking queue lets next wait for packets the callback adds.
	 */
	final BlockingQueue<CogNamerPacket> arrived = new LinkedBlockingQueue<>();
	CogNamerStandIn reader;
	CogNamer cogNamer;

	static InetAddress ip(String a) throws Exception {
		return InetAddress.getByName(a);
	}

	/**
	 * Returns the first record of that class, so only the first of several counts; fails the test
	 * if there is none.
	 */
	static <T extends CogNamerRecord> T record(CogNamerPacket p, Class<T> type) {
		for (CogNamerRecord r : p.getRecords())
			if (type.isInstance(r))
				return type.cast(r);
		throw new AssertionError("no " + type.getSimpleName());
	}

	static CogNamerPacket next(BlockingQueue<CogNamerPacket> q, int command) throws Exception {
		// poll returns null after 5 s, which the assertion turns into a failure instead of a hang.
		CogNamerPacket p = q.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", p);
		assertEquals(command, p.getCommand());
		return p;
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("solvilio.cognamer.broadcast", "127.0.0.2");
		// Host name reader-1 and port 2323 are the values discoversReader expects in the hello.
		reader = new CogNamerStandIn(ip("127.0.0.2"), MAC, "reader-1", 2323);
		cogNamer = new CogNamer((packet, from) -> arrived.add(packet));
	}

	@After
	public void tearDown() {
		cogNamer.close();
		reader.close();
		// Cleared so the property cannot leak into later test classes.
		System.clearProperty("solvilio.cognamer.broadcast");
	}

	@Test
	public void discoversReader() throws Exception {
		// Sent to the reader's address directly; its HELLO reply comes back through the callback.
		cogNamer.sendIdentifier(ip("127.0.0.2"));
		CogNamerDevice dev = new CogNamerDevice((HelloPacket) next(arrived, CogNamerPacket.COMMAND_HELLO));
		assertEquals("reader-1", dev.getName());
		assertEquals(ip("127.0.0.2"), dev.getIpAddress());
		assertEquals(2323, dev.getPort());
		assertEquals("00:1a:ab:03:04:05", dev.getMacAddressFormatted());
		assertEquals("Barcode reader", dev.getType());
		assertEquals(CogNamerStandIn.MODEL, dev.getModelNumber());
		assertEquals(CogNamerStandIn.SERIAL, dev.getSerialNumber());
		assertEquals(CogNamerStandIn.FIRMWARE, dev.getFirmwareVersion());
		assertEquals(CogNamerStandIn.DESCRIPTION, dev.getSystemDescription());
	}

	@Test
	public void hearsBootup() throws Exception {
		reader.sendBootup(ip("127.0.0.1"));
		CogNamerDevice dev = new CogNamerDevice((BootupPacket) next(arrived, CogNamerPacket.COMMAND_BOOTUP));
		assertEquals("reader-1", dev.getName());
		assertArrayEquals(MAC, dev.getMacAddress());
	}

	// The stand-in keeps only packets carrying its own MAC address.
	@Test
	public void flashesReader() throws Exception {
		cogNamer.sendFlash(MAC);
		next(reader.received, CogNamerPacket.COMMAND_FLASH);
	}

	@Test
	public void assignsIpAddress() throws Exception {
		NetworkSettingsRecord.NetworkSettings s = new NetworkSettingsRecord.NetworkSettings();
		// Static settings, so every address field set below must survive the round trip.
		s.setDhcpBased(false);
		s.setSubnetMask(ip("255.255.255.0"));
		s.setGateway(ip("127.0.0.1"));
		s.setDnsServer(ip("127.0.0.53"));
		s.setDomain("lab");
		// The new address, settings, host name and credentials travel in one IP_ASSIGN packet,
		// each as its own record.
		cogNamer.sendIpAssign(MAC, ip("127.0.0.9"), s, "reader-2", "admin", "secret");
		CogNamerPacket p = next(reader.received, CogNamerPacket.COMMAND_IP_ASSIGN);
		assertEquals(ip("127.0.0.9"), record(p, IpAddressRecord.class).getAddress());
		NetworkSettingsRecord.NetworkSettings got = record(p, NetworkSettingsRecord.class).getNetworkSettings();
		assertFalse(got.isDhcpBased());
		assertEquals(ip("255.255.255.0"), got.getSubnetMask());
		assertEquals(ip("127.0.0.1"), got.getGateway());
		assertEquals(ip("127.0.0.53"), got.getDnsServer());
		assertEquals("lab", got.getDomain());
		assertEquals("reader-2", record(p, HostNameRecord.class).getHostName());
		// Credentials are compared as encoded bytes built from the same strings.
		assertArrayEquals(new CredentialsRecord("admin", "secret").getData(), record(p, CredentialsRecord.class).getData());
	}

	@Test
	public void restartsReader() throws Exception {
		cogNamer.sendReboot(MAC, "admin", "secret");
		CogNamerPacket p = next(reader.received, CogNamerPacket.COMMAND_RESTART);
		assertArrayEquals(new CredentialsRecord("admin", "secret").getData(), record(p, CredentialsRecord.class).getData());
	}
}
