package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayOutputStream;

/**
 * Represents the Credentials record for CogNamer in discovery packets. The payload is the user
 * name and then the password, each as a variable-length byte count followed by UTF-8 text.
 */
public class CredentialsRecord extends CogNamerRecord {
	/**
	 * Creates a new instance of the <code>CredentialsRecord</code> class with an empty payload.
	 * fromStream then assigns the received payload.
	 */
	public CredentialsRecord() {
		// 2, the type that fromStream maps to CredentialsRecord.
		mType = 2;
		mData = new byte[0];
	}

	/**
	 * Creates a new instance of the <code>CredentialsRecord</code> class holding the specified
	 * user name and password.
	 * 
	 * @param userName The user name.
	 * @param password The password.
	 */
	public CredentialsRecord(String userName, String password) {
		this();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] user = makeString(userName);
		byte[] pass = makeString(password);
		output.write(user, 0, user.length);
		output.write(pass, 0, pass.length);
		mData = output.toByteArray();
	}
}
