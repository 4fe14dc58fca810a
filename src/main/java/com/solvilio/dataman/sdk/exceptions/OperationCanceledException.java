package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown for a command that was still pending when the connection closed.
 */
public class OperationCanceledException extends DataManOperationException {

    private static final long serialVersionUID = 1846203375591904736L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code (0: no reader status).
     */
    public OperationCanceledException(String cmd, int status)
    {
        super(cmd, status);
    }

}
