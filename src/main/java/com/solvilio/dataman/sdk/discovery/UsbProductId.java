package com.solvilio.dataman.sdk.discovery;

/**
 * Represents the various inactive (non-bootstrapped or pre-USB HID) and
 * fully-operational product ID values for DataMan hardware systems.
 */
enum UsbProductId {
	/**
	 * Each family uses base + 0 for COM, + 1 for HID and + 2 for COM_ESD. The BASE family is the
	 * exception.
	 */
	DM7500_COM(0x8000),
	DM7500_HID(0x8001),
	DM7500_COM_ESD(0x8002),

	DM7x0_COM(0x8010),
	DM7x0_HID(0x8011),
	DM7x0_COM_ESD(0x8012),

	DM100_COM(0x8020),
	DM100_HID(0x8021),
	DM100_COM_ESD(0x8022),

	DM60_COM(0x8030),
	DM60_HID(0x8031),
	DM60_COM_ESD(0x8032),

	DM8x00_COM(0x8060),
	DM8x00_HID(0x8061),
	DM8x00_COM_ESD(0x8062),

	/**
	 * These share their values with the DM8x00 constants. Because fromValue returns the first
	 * match in declaration order, it never returns a DM8050 constant.
	 */
	DM8050_COM(0x8060),
	DM8050_HID(0x8061),
	DM8050_COM_ESD(0x8062),
	
	BASE_HID(0x8071),
	BASE_COM(0x8073),
	BASE_COM_ESD(0x8074),

	DM300_COM(0x8080),
	DM300_HID(0x8081),
	DM300_COM_ESD(0x8082),

	DM50_COM(0x8090),
	DM50_HID(0x8091),
	DM50_COM_ESD(0x8092),

	DM9x00_COM(0x80A0),
	DM9x00_HID(0x80A1),
	DM9x00_COM_ESD(0x80A2),

	DMAE50_COM(0x80B0),
	DMAE50_HID(0x80B1),
	DMAE50_COM_ESD(0x80B2);

	private int value;

	/**
	 * Initializes a new instance of this <code>UsbProductId</code> that can be
	 * retrieved using the {@link #fromValue(int)} method.
	 * 
	 * @param value The value of the product ID.
	 */
	UsbProductId(int value) {
		this.value = value;
	}

	/**
	 * Gets the enumerated USB product ID for the specified USB product ID
	 * value.
	 * 
	 * @param value The unenumerated value of the product ID for which to search.
	 * 
	 * @return The enumerated <code>UsbProductId</code> instance for the
	 *         specified product ID value, or <code>null</code> if none matches.
	 */
	static UsbProductId fromValue(int value) {

		// Linear search in declaration order. Returns null when no constant has this value.
		for (UsbProductId item : values()) {

			if (item.value == value) {
				return item;
			}
		}

		return null;
	}

	int getValue() {
		return value;
	}
}
