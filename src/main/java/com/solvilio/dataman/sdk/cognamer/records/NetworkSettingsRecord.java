package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * Represents the NetworkSettings record for CogNamer in discovery packets.
 */
public class NetworkSettingsRecord extends CogNamerRecord {

	/**
	 * Represents a set of network settings that can be serialized for use in the
	 * NetworkSettings CogNamer packet record.
	 */
	public static class NetworkSettings {
		private boolean mIsDhcpBased = true;
		private boolean mIsLinkLocalIp = false;
		private InetAddress mSubnetMask;
		private InetAddress mGateway;
		private InetAddress mDnsServer;
		private String mDomain = "";

		/**
		 * Creates a new instance of the <code>NetworkSettings</code> class.
		 */
		public NetworkSettings() {
			try {
				// These are literal addresses, so no name lookup takes place. These values stay in
				// place when a payload carries only the flag byte.
				mSubnetMask = InetAddress.getByName("255.255.0.0");
				mGateway = InetAddress.getByName("0.0.0.0");
				mDnsServer = InetAddress.getByName("0.0.0.0");
			} catch (Exception e) { }
		}

		/**
		 * Gets a <code>NetworkSettings</code> instance from a buffer-backed
		 * <code>byte[]</code> containing a NetworkSettings record that is in
		 * raw on-the-wire format. The values from the specified buffer are
		 * <em>not</em> removed from the buffer.
		 * 
		 * @param rawBytes The raw NetworkSettings record data from a buffer.
		 * 
		 * @return A strongly-typed <code>NetworkSettings</code> representation
		 * 		of the specified buffer's raw NetworkSettings data.
		 */
		static NetworkSettings fromBytes(byte[] rawBytes) {
			// Wire layout: a flag byte (bit 0 is DHCP, bit 1 is link-local), then subnet mask,
			// gateway and DNS server as 4 bytes each in reversed order, then a length-prefixed
			// ASCII domain.
			NetworkSettings result = new NetworkSettings();
			LinkedList<Byte> byteList = new LinkedList<Byte>();
			
			for (int index = 0; index < rawBytes.length; index++) {
				byteList.add(rawBytes[index]);
			}
			
			byte flag = byteList.pollFirst();
			// For example, flag 0x03 sets both values to true, and 0x02 sets only the link-local
			// value.
			result.mIsDhcpBased = ((flag & 0x1) == 1);
			result.mIsLinkLocalIp = ((flag & 0x2) == 2);
			
			// A payload holding only the flag byte keeps the constructor's defaults for the
			// addresses and the domain.
			if (byteList.size() > 0) {
				try {
					byte[] subnetBytes = getBytes(byteList, 4);
					NetworkUtils.swapByteArray(subnetBytes);
					result.mSubnetMask = InetAddress.getByAddress(subnetBytes);
					byte[] gatewayBytes = getBytes(byteList, 4);
					NetworkUtils.swapByteArray(gatewayBytes);
					result.mGateway = InetAddress.getByAddress(gatewayBytes);
					byte[] dnsBytes = getBytes(byteList, 4);
					NetworkUtils.swapByteArray(dnsBytes);
					result.mDnsServer = InetAddress.getByAddress(dnsBytes);
					// If the payload is short, the exception is swallowed below. Fields parsed
					// before that point keep their parsed values, and the rest keep the defaults.
					result.mDomain = getString(byteList);
				} catch (Exception e) {
					// Just swallow it for now
				}
			}
			return result;
		}

		/**
		 * Get the <code>NetworkSettings</code> instance as converted into an array
		 * of raw bytes.
		 * 
		 * @return The <code>NetworkSettings</code> instance as converted into an
		 * 		array of raw bytes.
		 */
		byte[] getAsBytes() {
			// Output size is 1 + 12 + 1 + the domain length. For example, domain "lab" gives 17
			// bytes.
			LinkedList<Byte> bytes = new LinkedList<Byte>();
			byte flags = 0x00;
			if (mIsDhcpBased) flags |= 0x01;
			if (mIsLinkLocalIp) flags |= 0x02;
			bytes.add(flags);
			addBytes(bytes, getAddressBytes(mSubnetMask));
			addBytes(bytes, getAddressBytes(mGateway));
			addBytes(bytes, getAddressBytes(mDnsServer));
			addByte(bytes, (byte) mDomain.length());
			try {
				addBytes(bytes, mDomain.getBytes("US-ASCII"));
			} catch(Exception e) {
				// Also just swallow this one for now
			}
			return getBytes(bytes);
		}
		
		/**
		 * Gets the raw network address bytes in little-endian format from an
		 * <code>InetAddress</code>.
		 * 
		 * @param address The <code>InetAddress</code> from which to get raw
		 * 		bytes.
		 * 
		 * @return The raw bytes of the little-endian network address.
		 */
		private byte[] getAddressBytes(InetAddress address) {
			// A null address is written as four zero bytes.
			if (address == null) return new byte[4];
			byte[] buffer = address.getAddress();
			return new byte[] { buffer[3], buffer[2], buffer[1], buffer[0] };
		}

		/**
		 * Gets the value indicating whether the device is set to obtain
		 * addressing information from DHCP.
		 * 
		 * @return <strong>true</strong> if the device is set to obtain
		 * 		addressing information from DHCP; otherwise
		 * 		<strong>false</strong>.
		 */
		public boolean isDhcpBased() {
			return mIsDhcpBased;
		}
		
		/**
		 * Gets the value indicating whether the device has a link-local IP
		 * address.
		 * 
		 * @return <strong>true</strong> if the device has a link-local IP
		 * 		address; otherwise <strong>false</strong>.
		 */
		public boolean isLinkLocalIp() {
			return mIsLinkLocalIp;
		}
		
		/**
		 * Gets the subnet mask assigned to the device.
		 * 
		 * @return The subnet mask assigned to the device.
		 */
		public InetAddress getSubnetMask() {
			return mSubnetMask;
		}
		
		/**
		 * Gets the default gateway assigned to the device.
		 * 
		 * @return The default gateway assigned to the device.
		 */
		public InetAddress getGateway() {
			return mGateway;
		}
		
		/**
		 * Gets the address of the DNS server with which the device is configured.
		 * 
		 * @return The address of the DNS server with which the device is
		 * 		configured.
		 */
		public InetAddress getDnsServer() {
			return mDnsServer;
		}
		
		/**
		 * Gets the domain name with which the device is configured.
		 * 
		 * @return The domain name with which the is configured.
		 */
		public String getDomain() {
			return mDomain;
		}
		
		/**
		 * Sets a value indicating whether the device is set to obtain
		 * addressing information from DHCP.
		 * 
		 * @param value The new value for the whether the device is set to obtain
		 * 		addressing information from DHCP.
		 */
		public void setDhcpBased(boolean value) {
			mIsDhcpBased = value;
		}
		
		/**
		 * Sets the value indicating whether the device has a link-local IP
		 * address.
		 * 
		 * @param value The new value for the whether the device has a link-local
		 * 		IP address.
		 */
		public void setLinkLocalIp(boolean value) {
			mIsLinkLocalIp = value;
		}

		/**
		 * Sets the subnet mask assigned to the device.
		 * 
		 * @param value The new subnet mask assigned to the device.
		 */
		public void setSubnetMask(InetAddress value) {
			mSubnetMask = value;
		}
		
		/**
		 * Sets the default gateway assigned to the device.
		 * 
		 * @param value The new default gateway assigned to the device.
		 */
		public void setGateway(InetAddress value) {
			mGateway = value;
		}
		
		/**
		 * Sets the address of the DNS server with which the device is configured.
		 * 
		 * @param value The new address of the DNS server with which the device
		 * 		is configured.
		 */
		public void setDnsServer(InetAddress value) {
			mDnsServer = value;
		}
		
		/**
		 * Sets the domain name with which the device is configured.
		 * 
		 * @param value The new domain name with which the device is configured.
		 */
		public void setDomain(String value) {
			mDomain = value;
		}
	}
	
	/**
	 * Creates a new instance of the <code>NetworkSettingsRecord</code> class.
	 * <p>
	 * Since this constructor does not populate the network settings data, which
	 * should be assigned using the {@link #setNetworkSettings(NetworkSettings)}
	 * method, this constructor should only be called by the
	 * {@link CogNamerRecord} class using the
	 * {@link CogNamerRecord#fromStream(java.io.InputStream)} method.
	 */
	public NetworkSettingsRecord() {
		// 0x20 | 0x4 = 36, the type that fromStream maps to NetworkSettingsRecord.
		mType = 0x20 | 0x4;
	}

	/**
	 * Creates a new instance of the <code>NetworkSettingsRecord</code> class
	 * with addressing information specified in the
	 * <code>NetworkSettings</code>.
	 * 
	 * @param settings The set of network settings.
	 */
	public NetworkSettingsRecord(NetworkSettings settings) {
		// The type is set before the payload.
		this();
		setNetworkSettings(settings);
	}

	/**
	 * Gets the network settings as a strongly-typed <code>NetworkSettings</code>
	 * structure.
	 * 
	 * @return The strongly-typed <code>NetworkSettings</code> structure
	 * 		representing the network addressing information for the device.
	 */
	public NetworkSettings getNetworkSettings() {
		// Parses mData again on each call, so the returned object is a new one. Changes to it take
		// effect only after they are passed to setNetworkSettings.
		return NetworkSettings.fromBytes(mData);
	}

	/**
	 * Sets the network settings to those represented in the specified
	 * <code>NetworkSettings</code> structure.
	 * 
	 * @param value The new network settings to be used.
	 */
	public void setNetworkSettings(NetworkSettings value) {
		// Stores the serialised bytes, so later changes to value do not reach this record.
		mData = value.getAsBytes();
	}
}
