package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when a parameter of the command is invalid or the feature is missing.
 */
public class InvalidParameterException extends DataManOperationException {

    private static final long serialVersionUID = -6051274493617730418L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public InvalidParameterException(String cmd, int status)
    {
        super(cmd, status);
    }

}
