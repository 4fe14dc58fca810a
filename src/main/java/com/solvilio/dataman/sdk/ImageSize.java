package com.solvilio.dataman.sdk;

/**
 * Size of the images sent by the DataMan device (the size argument of "LIVEIMG.SEND"): each step
 * halves both sides.
 */
public enum ImageSize {
	FULL(0),
	HALF(1),
	QUARTER(2),
	EIGHTH(3);

	private final int mValue;

	ImageSize(int value) {
		mValue = value;
	}

	/**
	 * Gets the number of this size as used in dmcc commands.
	 * @return the size number
	 */
	public int getValue() {
		return mValue;
	}
}
