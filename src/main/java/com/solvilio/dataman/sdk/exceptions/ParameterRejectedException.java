package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader rejects a parameter of the command.
 */
public class ParameterRejectedException extends DataManOperationException {

    private static final long serialVersionUID = -4412860073318951627L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public ParameterRejectedException(String cmd, int status)
    {
        super(cmd, status);
    }

}
