package com.solvilio.dataman.sdk;

import java.util.Date;

/**
 * The link a DataManSystem talks through: connect with credentials, then read and write raw
 * bytes.
 */
interface SystemConnector
{
	void connect(String userName, String password, int timeout) throws Exception;

	boolean disconnect();

	int read(byte[] buffer, int offset, int count);

	boolean write(byte[] buffer, int offset, int count);

	Logger getLogger();

	void setLogger(Logger logger);

	Date getLastOperationTime();
}
