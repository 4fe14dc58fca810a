package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents the Services record for CogNamer in discovery packets. The payload repeats, for each
 * service, its name (a variable-length byte count followed by UTF-8 text) and then its TCP port as
 * a variable-length integer. The "telnet" service gives the port for DMCC commands.
 */
public class ServicesRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>ServicesRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public ServicesRecord() {
		// 0x20 | 0x0B = 43, the type that fromStream maps to ServicesRecord.
		mType = 0x20 | 0x0B;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>ServicesRecord</code> class holding the specified
	 * services.
	 * 
	 * @param services The port of each service, keyed by service name.
	 */
	public ServicesRecord(Map<String, Long> services) {
		this();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (Map.Entry<String, Long> service : services.entrySet()) {
			byte[] name = makeString(service.getKey());
			byte[] port = makeVarInt(service.getValue().intValue());
			output.write(name, 0, name.length);
			output.write(port, 0, port.length);
		}
		mData = output.toByteArray();
	}

	/**
	 * Gets the services in the order they appear in the payload.
	 * 
	 * @return The port of each service, keyed by service name.
	 */
	public Map<String, Long> getServices() {
		Map<String, Long> services = new LinkedHashMap<String, Long>();
		ByteArrayInputStream input = new ByteArrayInputStream(mData);
		try {
			while (input.available() > 0) {
				String name = readString(input, (int) readVarInt(input));
				services.put(name, readVarInt(input));
			}
		} catch (IOException e) {
			// Only services read before the error are returned.
		}
		return services;
	}
}
