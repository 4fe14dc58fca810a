package com.solvilio.dataman.sdk;

/**
 * JPEG quality (0..100) of the images sent by the DataMan device (the quality argument of
 * "LIVEIMG.SEND").
 */
public enum ImageQuality {
	LOW(25),
	MEDIUM(50),
	HIGH(75);

	private final int mValue;

	ImageQuality(int value) {
		mValue = value;
	}

	/**
	 * Gets the quality as used in dmcc commands.
	 * @return the quality, 0..100
	 */
	public int getValue() {
		return mValue;
	}
}
