package com.solvilio.dataman.sdk;

/**
 * Receives the SDK's log messages and traffic dumps. The application implements it and hands it
 * to the SDK with setLogger; nothing is logged while {@link #isEnabled()} returns false.
 */
public interface Logger
{
	boolean isEnabled();

	void log(String function, String message);

	void log(String function, String message, Exception e);

	void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count);

	int getNextUniqueSessionId();
}
