package com.solvilio.dataman.sdk;

/**
 * A response from a DataMan device: to a command, or an unsolicited one. A command that failed
 * (error status, timeout, write failure, cancel) gets a response whose error is set.
 */
public class DmccResponse {
	private int mCommandId = -1;
	private int mResponseId = -1;
	private DmccResponseStatusCode mStatus;
	private String mPayLoad;
	private byte[] mBinaryData;
	private Exception mError;

	/**
	 * Gets the id of the command this response answers.
	 * @return the command id, -1 for an unsolicited response
	 */
	public int getCommandId() {
		return mCommandId;
	}

	void setCommandId(int commandId) {
		mCommandId = commandId;
	}

	/**
	 * Gets the response (result) id of an unsolicited response.
	 * @return the response id, -1 if none was given
	 */
	public int getResponseId() {
		return mResponseId;
	}

	void setResponseId(int responseId) {
		mResponseId = responseId;
	}

	/**
	 * Gets the status code of the response.
	 * @return the status code; never NO_ERROR when {@link #getError()} is set
	 */
	public DmccResponseStatusCode getStatus() {
		return mStatus;
	}

	void setStatus(DmccResponseStatusCode status) {
		mStatus = status;
	}

	/**
	 * Gets the text payload of the response.
	 * @return the payload text, null for a failed command
	 */
	public String getPayLoad() {
		return mPayLoad;
	}

	void setPayLoad(String payLoad) {
		mPayLoad = payLoad;
	}

	/**
	 * Gets the binary data that followed the response.
	 * @return the binary data, empty if none came, null for a failed command
	 */
	public byte[] getBinaryData() {
		return mBinaryData;
	}

	void setBinaryData(byte[] binaryData) {
		mBinaryData = binaryData;
	}

	/**
	 * Gets the error the command failed with.
	 * @return the error, or null if the command succeeded
	 */
	public Exception getError() {
		return mError;
	}

	void setError(Exception error) {
		mError = error;
	}
}
