package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The base for CogNamer discovery packets. On the wire a packet is a 3-byte header, the protocol
 * version as one byte and the command as an unsigned 16-bit little-endian value, followed by its
 * records up to the end of the datagram.
 * <p>
 * Hello and bootup, the commands a host receives, are among those the listener accepts from the
 * local address; the commands a host sends are not, so their echoes are dropped.
 */
public class CogNamerPacket extends CogNamerNode
{
	public static final int COMMAND_IDENTIFY = 1;
	public static final int COMMAND_HELLO = 2;
	public static final int COMMAND_FLASH = 3;
	public static final int COMMAND_BOOTUP = 4;
	public static final int COMMAND_IP_ASSIGN = 5;
	public static final int COMMAND_RESTART = 6;

	private static final int PROTOCOL_VERSION = 1;
	private static final int HEADER_LENGTH = 3;

	private int mCommand;
	private List<CogNamerRecord> mRecords = new ArrayList<CogNamerRecord>();

	protected CogNamerPacket(int command)
	{
		mCommand = command;
	}

	/**
	 * Parses the first length bytes of data; the array itself is not kept. Identify, hello and
	 * bootup packets come back as their own classes, any other command as a plain CogNamerPacket.
	 * 
	 * @return The packet, or null if the data is shorter than the header or has another protocol
	 * 		version.
	 */
	public static CogNamerPacket fromBytes(byte[] data, int length)
	{
		if(length<HEADER_LENGTH)
			return null;

		ByteArrayInputStream input = new ByteArrayInputStream(data, 0, length);
		CogNamerPacket packet;
		try
		{
			if(readU8(input)!=PROTOCOL_VERSION)
				return null;
			int command = (int) readU16(input);
			switch(command)
			{
			case COMMAND_IDENTIFY:
				packet = new IdentifyPacket();
				break;
			case COMMAND_HELLO:
				packet = new HelloPacket();
				break;
			case COMMAND_BOOTUP:
				packet = new BootupPacket();
				break;
			default:
				packet = new CogNamerPacket(command);
			}
		}
		catch(IOException e)
		{
			return null;
		}

		// Stops at the end of the data: past it fromStream would keep returning empty type 0
		// records rather than null.
		while(input.available()>0)
		{
			CogNamerRecord record = CogNamerRecord.fromStream(input);
			if(record==null)
				break;
			packet.mRecords.add(record);
		}
		return packet;
	}

	public int getCommand()
	{
		return mCommand;
	}

	/**
	 * Returns the packet's own list, so records added to it are sent with the packet.
	 */
	public List<CogNamerRecord> getRecords()
	{
		return mRecords;
	}

	/**
	 * The header followed by each record's buffer, in list order.
	 */
	public byte[] createPacketBuffer()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] version = makeU8((byte) PROTOCOL_VERSION);
		byte[] command = makeU16(mCommand);
		output.write(version, 0, version.length);
		output.write(command, 0, command.length);
		for(CogNamerRecord record : mRecords)
		{
			byte[] buffer = record.createPacketBuffer();
			output.write(buffer, 0, buffer.length);
		}
		return output.toByteArray();
	}
}
