package com.solvilio.dataman.sdk.exceptions;

/**
 * Base class of the exceptions raised by the DataMan SDK.
 */
public class DataManException extends Exception {

    private static final long serialVersionUID = -2318765490134471202L;

    /**
     * Constructs an exception with the given message.
     * @param message The detail message.
     */
    public DataManException(String message)
    {
        super(message);
    }

}
