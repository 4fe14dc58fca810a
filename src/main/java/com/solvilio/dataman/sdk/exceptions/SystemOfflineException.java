package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader reports that it is offline.
 */
public class SystemOfflineException extends DataManOperationException {

    private static final long serialVersionUID = 2975163064409128853L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public SystemOfflineException(String cmd, int status)
    {
        super(cmd, status);
    }

}
