package com.solvilio.dataman.sdk;

/**
 * Format of the images sent by the DataMan device (the format argument of "LIVEIMG.SEND").
 */
public enum ImageFormat {
	BITMAP(0),
	JPEG(1),
	PNG(2);

	private final int mValue;

	ImageFormat(int value) {
		mValue = value;
	}

	/**
	 * Gets the number of this format as used in dmcc commands.
	 * @return the format number
	 */
	public int getValue() {
		return mValue;
	}
}
