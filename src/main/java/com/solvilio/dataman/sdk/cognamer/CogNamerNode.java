/*
 * Static helpers that records and packets use for their wire fields: fixed-width unsigned
 * integers, base-128 variable-length integers and UTF-8 strings. The readers return 0 instead of
 * throwing when the stream ends early, and makeString writes a varint byte-length prefix that
 * readString expects the caller to have read.
 */
package com.solvilio.dataman.sdk.cognamer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class CogNamerNode
{
	private static Charset mUtf8Charset = Charset.forName("UTF-8");
	
	protected static long readU8(InputStream input) throws IOException
	{
		int result = input.read();
		
		// End of stream reads as 0, indistinguishable from a zero byte.
		if(result==-1)
			return 0;
		else
			return result;
	}
	
	protected static long readU16(InputStream input) throws IOException
	{
		int[] temp = new int[2];
		
		// Both bytes are read before the check, so a one-byte stream loses that byte and still
		// yields 0.
		temp[0] = input.read();
		temp[1] = input.read();

		if(temp[0]==-1 || temp[1]==-1)
			return 0;
		else
			return ByteArrayConverter.toUInt16(temp);
	}
	
	protected static long readU32(InputStream input) throws IOException
	{
		int[] temp = new int[4];
		
		temp[0] = input.read();
		temp[1] = input.read();
		temp[2] = input.read();
		temp[3] = input.read();
		
		if(temp[0]==-1 || temp[1]==-1 || temp[2]==-1 || temp[3]==-1)
			return 0;
		else
			return ByteArrayConverter.toUInt32(temp);
	}
	
	/**
	 * Low 7-bit group first, high bit set on every byte but the last: bytes 0x96 0x01 give 22,
	 * then 1 times 128, so 150. A stream ending mid-number returns 0.
	 */
	protected static long readVarInt(InputStream input) throws IOException
	{		
		long currentPower = 0;
		long currentNumber = 0;
		int b =0;
		
		while ((b = input.read()) != -1) 
		{
			if (b <= 127) 				
				return  currentNumber + b * (long)Math.pow(128.0,currentPower);
			
			currentNumber += (b-128) * (long)Math.pow(128.0,currentPower);			
			++currentPower;
		}
		
		return 0;
	}
	
	protected static String readString(InputStream input,int length) throws IOException
	{
		if(length<0)
			throw new IOException("Invalid string length: " + length);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads in chunks of at most 1024 bytes and stops early at end of stream, so a short
		// stream yields a shorter string; length 0 gives an empty string.
		byte[] chunk = new byte[Math.min(length, 1024)];
		int remaining = length;
		while(remaining>0)
		{
			int read = input.read(chunk,0,Math.min(remaining,chunk.length));
			if(read==-1)
				break;
			output.write(chunk,0,read);
			remaining -= read;
		}
		return new String(output.toByteArray(),mUtf8Charset);
	}
	
	protected static byte[] makeU8(byte value)
	{
		byte[] temp = new byte[1];
		temp[0] = value;
		return temp;
	}
	
	protected static byte[] makeU16(long value)
	{
		return ByteArrayConverter.getBytes16(value);
	}
	
	protected static byte[] makeU32(long value)
	{
		return ByteArrayConverter.getBytes32(value);
	}
		
	protected static byte[] makeVarInt(int input)
	{	
		// Zero and negative inputs both encode as one zero byte.
		if(input<1)
			return new byte[1];

		//find how many bits we need
		int bits=0;
		// The bit count sizes the output: 150 needs 8 bits, so ceil(8/7) gives 2 bytes, filled as
		// 0x96 then 0x01, the inverse of readVarInt.
		int inputData = input;
		while(inputData>0)
		{
			inputData = inputData >>> 1;
			++bits;
		}
		//find how many bytes
		int numBytes = (int) Math.ceil(bits/7.0);
		
		int currentNumber = input;
		int currentByte = 0;
		byte[] output = new byte[numBytes];
	
		while (true) 
		{					
			if (currentNumber <= 127) 
			{
				output[currentByte] = (byte)currentNumber;
		        break;
		    }
			else
			{
				output[currentByte] = (byte)(currentNumber%128);
				output[currentByte] += 128; 
				currentNumber = currentNumber/128;
			}
			
			++currentByte;
		}
		
		return output;
	}
	
	protected static byte[] makeString(String input)
	{
		byte[] data = input.getBytes(mUtf8Charset);
		// The prefix counts UTF-8 bytes, not characters: "é" becomes 0x02 followed by its two
		// bytes.
		byte[] length = makeVarInt(data.length);
		byte[] output = new byte[length.length+data.length];
		System.arraycopy(length, 0, output, 0, length.length);
		System.arraycopy(data, 0, output, length.length, data.length);
		return output;
	}
}
