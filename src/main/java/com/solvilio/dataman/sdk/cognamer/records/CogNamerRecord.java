package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * The base for a set of classes that represent individual record types for
 * CogNamer discovery packets.
 * 
 */
@SuppressWarnings("unused")
public class CogNamerRecord extends CogNamerNode {

	/**
	 * Subclass constructors set mType; fromStream assigns it directly only for unrecognised types.
	 */
	protected int mType;
	protected byte[] mData;

	protected CogNamerRecord() { }

	/**
	 * Reads one record: type, then payload length, then that many payload bytes. Returns null if
	 * the header cannot be read, if the length is outside 0..Integer.MAX_VALUE, or if reading the
	 * payload throws.
	 */
	public static CogNamerRecord fromStream(InputStream input) {
		int type;
		int length;
		try {
			// Type and length are each read with readVarInt, matching the makeVarInt calls in
			// createPacketBuffer.
			type = (int) readVarInt(input);
			long rawLength = readVarInt(input);
			if (rawLength < 0 || rawLength > Integer.MAX_VALUE) {
				return null;
			}
			length = (int) rawLength;
		} catch (Exception e) {
			return null;
		}
		
		byte[] data;
		try {
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// Sizing the chunk by min(length, 4096) means a large declared length allocates
			// nothing up front; storage grows only as bytes arrive. A zero length gives a
			// zero-size chunk, the loop is skipped and the data is empty.
			byte[] chunk = new byte[Math.min(length, 4096)];
			int remaining = length;
			while (remaining > 0) {
				int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
				// If the stream ends early, the record keeps only the bytes that arrived, so
				// getLength() can be smaller than the declared length.
				if (count < 0) {
					break;
				}
				received.write(chunk, 0, count);
				remaining -= count;
			}
			data = received.toByteArray();
		} catch (Exception e) {
			return null;
		}
		CogNamerRecord result;
		// Type numbers match the subclass constructors: MacAddressRecord uses 0x20 | 0x01 = 33 and
		// NetworkSettingsRecord uses 0x20 | 0x4 = 36.
		switch (type) {
		case 0:
			result = new NoneRecord();
			break;
		case 1:
			result = new KnownSystemsRecord();
			break;
		case 2:
			result = new CredentialsRecord();
			break;
		case 32:
			result = new DeviceTypeRecord();
			break;
		case 33:
			result = new MacAddressRecord();
			break;
		case 34:
			result = new HostNameRecord();
			break;
		case 35:
			result = new IpAddressRecord();
			break;
		case 36:
			result = new NetworkSettingsRecord();
			break;
		case 37:
			result = new ModelNumberRecord();
			break;
		case 38:
			result = new SerialNumberRecord();
			break;
		case 39:
			result = new FirmwareVersionRecord();
			break;
		case 40:
			result = new DescriptionRecord();
			break;
		case 41:
			result = new GroupNameRecord();
			break;
		case 42:
			result = new OrderingNumberRecord();
			break;
		case 43:
			result = new ServicesRecord();
			break;
		case 44:
			result = new LanguageIDRecord();
			break;
		case 45:
			result = new CommentsRecord();
			break;
		default:
			result = new CogNamerRecord();
			// Unknown types keep their number, so createPacketBuffer writes the same type back
			// out.
			result.mType = type;
		}
		// Replaces any payload the subclass constructor set, such as the empty array from
		// MacAddressRecord().
		result.setData(data);
		return result;
	}

	/**
	 * Returns the record type.
	 * 
	 * @return The value of the record type.
	 */
	public int getType() {
		return mType;
	}
	
	/**
	 * Gets the payload data of the CogNamer record.
	 * 
	 * @return The data.
	 */
	public byte[] getData() {
		return mData;
	}

	/**
	 * Sets the payload data of the CogNamer record.
	 * @param data The data to be set.
	 */
	public void setData(byte[] data) {
		mData = data;
	}

	/**
	 * Gets the length of the data of the CogNamer record.
	 * @return The length of the data buffer.
	 */
	public int getLength() {
		// A null payload counts as length 0.
		return ((mData != null) ? mData.length : 0);
	}

	/**
	 * Compiles the packet buffer for this record.
	 * 
	 * @return The packet buffer.
	 */
	public byte[] createPacketBuffer() {
		// Layout is type, length, payload. The length is taken from mData, so it always matches
		// the payload written.
		byte[] recordType = makeVarInt(mType);
		byte[] recordLength = makeVarInt(this.getLength());
		byte[] recordData = mData;
		byte[] toReturn = new byte[recordType.length + recordLength.length + recordData.length];
		System.arraycopy(recordType, 0, toReturn, 0, recordType.length);
		System.arraycopy(recordLength, 0, toReturn, recordType.length, recordLength.length);
		System.arraycopy(recordData, 0, toReturn, recordType.length+recordLength.length, recordData.length);
		return toReturn;
	}

	/**
	 * Take the specified number of bytes from the head of an array-backed buffer.
	 * 
	 * @param buffer The buffer from which bytes should be removed.
	 * @param length The number of bytes to remove.
	 * @return The removed bytes.
	 */
	protected static byte[] getBytes(LinkedList<Byte> buffer, int length) {
		// Consumes the bytes: each one is removed from the head of the list.
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = buffer.pollFirst();
		}
		return result;
	}

	/**
	 * Removes and returns the first string from the head of the specified
	 * array-backed buffer.
	 * <p>
	 * Note that this method is intended to be used on buffers containing
	 * strings in a very specific format: a single byte for string length
	 * followed by a string of <code>char</code> data that could be decoded
	 * using the US-ASCII encoding.
	 * <p>
	 * This method was included only for code reuse within this library and is
	 * not intended to be used outside of this library.
	 * 
	 * @param buffer The <code>LinkedList</code> for a buffer from which the
	 *         first string should be removed.
	 * @return The first string as contained in the specified array-backed
	 *         buffer.
	 */
	protected static String getString(LinkedList<Byte> buffer) {
		// The length prefix byte is consumed before the string bytes.
		int length = buffer.pollFirst() & 0xFF;
		byte[] stringData = getBytes(buffer, length);
		try {
			// US-ASCII is a standard charset on every Java platform.
			return new String(stringData, "US-ASCII");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Add a single <code>byte</code> to the end of a <code>LinkedList</code>
	 * that acts a buffer.
	 * 
	 * @param buffer The buffer-acting <code>LinkedList</code> to which the
	 *         byte should be added.
	 * @param value The value of the byte that should be added.
	 */
	protected static void addByte(LinkedList<Byte> buffer, byte value) {
		buffer.add(value);
	}

	/**
	 * Adds all of the bytes from an array of bytes to the end of a
	 * <code>LinkedList</code> that acts a buffer.
	 * 
	 * @param buffer The buffer-acting <code>LinkedList</code> to which the
	 *         bytes should be added.
	 * @param values An array of the bytes that should be added.
	 */
	protected static void addBytes(LinkedList<Byte> buffer, byte[] values) {
		for (byte value : values) {
			buffer.add(value);
		}
	}

	/**
	 * Gets an array of <code>byte</code>s from a <code>LinkedList</code> that
	 * acts as a buffer.
	 * 
	 * @param buffer The buffer-acting <code>LinkedList</code> from which to
	 *         build a <code>byte[]</code>.
	 * @return The array of <code>byte</code>s as represented in the specified
	 *         buffer.
	 */
	protected static byte[] getBytes(LinkedList<Byte> buffer) {
		// Unlike getBytes(buffer, length), this leaves the list unchanged.
		byte[] result = new byte[buffer.size()];
		for (int i = 0; i < buffer.size(); i++) {
			result[i] = buffer.get(i);
		}
		return result;
	}
}
