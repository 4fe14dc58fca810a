package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.exceptions.DataManOperationException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A dmcc command sent to the device and waiting for its response.
 * It completes once: with the device's response, with an error, or on timeout (run() is the
 * timeout task), whichever comes first; later completions are ignored.
 * Waiters in {@link #get(int)} are released directly; the listener, if any, is called on the
 * DataManSystem's handler, for a success as well as for an error.
 */
class CommandInfo implements Runnable {
	private final DataManSystem mDataManSystem;
	private final int mId;
	private final String mCommand;
	private final byte[] mBinaryData;
	private final int mTimeout;
	private final boolean mExpectBinaryResponse;
	private final DataManSystem.OnResponseReceivedListener mListener;

	private final CountDownLatch mCompletedSignal = new CountDownLatch(1);
	private DmccResponse mResponse;

	CommandInfo(DataManSystem dms, int id, String command, byte[] binaryData, int timeout,
			boolean expectBinaryResponse, DataManSystem.OnResponseReceivedListener listener) {
		mDataManSystem = dms;
		mId = id;
		mCommand = command;
		mBinaryData = binaryData;
		mTimeout = timeout;
		mExpectBinaryResponse = expectBinaryResponse;
		mListener = listener;
	}

	int getId() {
		return mId;
	}

	String getCommand() {
		return mCommand;
	}

	byte[] getBinaryData() {
		return mBinaryData;
	}

	int getTimeout() {
		return mTimeout;
	}

	boolean getExpectBinaryResponse() {
		return mExpectBinaryResponse;
	}

	/**
	 * Completes the command with the response of the device.
	 * @param response the response that arrived
	 */
	void setComplete(DmccResponse response) {
		complete(response);
	}

	/**
	 * Completes the command with an error. The response carries the command id and the error;
	 * its status is the reader's error code for a DataManOperationException with one, else
	 * INVALID_STATUS_CODE, never NO_ERROR.
	 * @param error the error the command failed with
	 */
	void setError(Exception error) {
		DmccResponseStatusCode status = DmccResponseStatusCode.INVALID_STATUS_CODE;
		if (error instanceof DataManOperationException) {
			int value = ((DataManOperationException) error).getStatus();
			for (DmccResponseStatusCode code : DmccResponseStatusCode.values()) {
				if (code.getValue() == value && code != DmccResponseStatusCode.NO_ERROR) {
					status = code;
					break;
				}
			}
		}

		DmccResponse response = new DmccResponse();
		response.setCommandId(mId);
		response.setStatus(status);
		response.setError(error);
		complete(response);
	}

	/**
	 * Blocks until the command completes.
	 * @param timeout the longest wait in milliseconds
	 * @return the response; for a failed command its error is set
	 * @throws InterruptedException the waiting thread was interrupted
	 * @throws TimeoutException the command did not complete in time
	 */
	DmccResponse get(int timeout) throws InterruptedException, TimeoutException {
		if (!mCompletedSignal.await(timeout, TimeUnit.MILLISECONDS))
			throw new TimeoutException(String.format("Command \"%s\" [#%d] timed out.", mCommand, mId));

		synchronized (this) {
			return mResponse;
		}
	}

	/**
	 * Timeout task: if no response has arrived, the command leaves the pending list and fails
	 * with a TimeoutException.
	 */
	@Override
	public void run() {
		synchronized (this) {
			if (mResponse != null)
				return;
		}

		mDataManSystem.getPendingCommands().remove(mId);
		setError(new TimeoutException(String.format("Command \"%s\" [#%d] timed out.", mCommand, mId)));
	}

	private void complete(final DmccResponse response) {
		synchronized (this) {
			if (mResponse != null)
				return;
			mResponse = response;
		}

		if (mListener != null) {
			mDataManSystem.getHandler().post(new Runnable() {
				@Override
				public void run() {
					mListener.onResponseReceived(mDataManSystem, response);
				}
			});
		}

		mCompletedSignal.countDown();
	}
}
