package com.solvilio.dataman.sdk;

/**
 * Result types a DataMan device can send back. The values are bit flags; their sum is the
 * argument of "SET DATA.RESULT-TYPE".
 */
public enum ResultType {
	NONE(0),
	READ_STRING(1),
	READ_XML(2),
	XML_STATISTICS(4),
	IMAGE(8),
	IMAGE_GRAPHICS(16),
	TRAINING_RESULTS(32),
	CODE_QUALITY_DATA(64);

	private final int mValue;

	ResultType(int value) {
		mValue = value;
	}

	/**
	 * Gets the bit flag of this result type.
	 * @return the flag value
	 */
	public int getValue() {
		return mValue;
	}
}
