package com.solvilio.dataman.sdk;

/**
 * Status code carried in the brackets of a DMCC response header, e.g. "||:5[0]".
 * Command responses carry NO_ERROR or an error code; unsolicited frames carry the kind of result
 * they hold (read string, XML result, image...).
 */
public enum DmccResponseStatusCode {
	/**
	 * The command succeeded.
	 */
	NO_ERROR(0),
	/**
	 * Unsolicited read string.
	 */
	READ_STRING(1),
	/**
	 * Unsolicited XML result; binary data follows.
	 */
	XML_RESULT(2),
	/**
	 * Unsolicited XML statistics; binary data follows.
	 */
	XML_STATISTICS(3),
	/**
	 * Unsolicited image; binary data follows.
	 */
	IMAGE(4),
	/**
	 * Unsolicited image graphics (SVG); binary data follows.
	 */
	IMAGE_GRAPHICS(5),
	/**
	 * Unsolicited training result.
	 */
	TRAINIG_RESULT(6),
	/**
	 * Unsolicited code quality data; binary data follows.
	 */
	CODE_QUALITY_DATA(7),
	/**
	 * Unsolicited status event XML; binary data follows.
	 */
	STATUS_EVENT(8),
	/**
	 * The command is not known to the reader.
	 */
	INVALID_COMMAND(101),
	/**
	 * A parameter is invalid or the feature is missing.
	 */
	INVALID_PARAM_OR_MISSING_FEATURE(102),
	/**
	 * The reader is offline.
	 */
	READER_OFFLINE(103),
	/**
	 * The reader rejected the parameter.
	 */
	PARAMETER_REJECTED(104),
	/**
	 * The checksum of the command was wrong.
	 */
	INCORRECT_CHECKSUM(105),
	/**
	 * The status number is not one of the codes above. No frame can carry it, since the parser
	 * accepts only digits.
	 */
	INVALID_STATUS_CODE(-1);

	private final int mValue;

	DmccResponseStatusCode(int value) {
		mValue = value;
	}

	/**
	 * Gets the number of this status code as it appears on the wire.
	 * @return the status number
	 */
	public int getValue() {
		return mValue;
	}
}
