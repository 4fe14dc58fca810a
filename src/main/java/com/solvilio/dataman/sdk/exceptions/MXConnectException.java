package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the connection through the MX Connect service fails.
 */
public class MXConnectException extends DataManException {

    private static final long serialVersionUID = 6617290345118260734L;

    /**
     * @param message The detail message.
     */
    public MXConnectException(String message)
    {
        super(message);
    }

}
