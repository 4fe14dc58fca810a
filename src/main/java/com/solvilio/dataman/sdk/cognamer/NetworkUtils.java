package com.solvilio.dataman.sdk.cognamer;

/**
 * Byte order helpers for the network addresses carried in CogNamer records.
 */
public class NetworkUtils
{
	/**
	 * Reverses the whole array in place, turning a big-endian address into the little-endian
	 * order used on the wire and back.
	 */
	public static void swapByteArray(byte[] array)
	{
		for(int i = 0, j = array.length - 1; i < j; i++, j--)
		{
			byte temp = array[i];
			array[i] = array[j];
			array[j] = temp;
		}
	}
}
