package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader answers with a status code the SDK does not know.
 */
public class UnknownErrorException extends DataManOperationException {

    private static final long serialVersionUID = -8526634119827304915L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public UnknownErrorException(String cmd, int status)
    {
        super(cmd, status);
    }

}
