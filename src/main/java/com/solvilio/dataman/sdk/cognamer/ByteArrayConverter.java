package com.solvilio.dataman.sdk.cognamer;

/**
 * Converts unsigned 16-bit and 32-bit values to and from bytes in little-endian order, lowest
 * byte first, like the variable-length integers and the addresses on the wire.
 */
public class ByteArrayConverter
{
	/**
	 * Each element holds one byte as a value from 0 to 255.
	 */
	public static long toUInt16(int[] bytes)
	{
		return bytes[0] | (bytes[1] << 8);
	}

	public static long toUInt32(int[] bytes)
	{
		return bytes[0] | (bytes[1] << 8) | (bytes[2] << 16) | ((long) bytes[3] << 24);
	}

	public static byte[] getBytes16(long value)
	{
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] getBytes32(long value)
	{
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
