package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader does not know the command.
 */
public class InvalidCommandException extends DataManOperationException {

    private static final long serialVersionUID = 3390247718820561273L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public InvalidCommandException(String cmd, int status)
    {
        super(cmd, status);
    }

}
