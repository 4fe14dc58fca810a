package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader reports an incorrect checksum for a command.
 */
public class IncorrectChecksumException extends DataManOperationException {

    private static final long serialVersionUID = 7734012955310248461L;

    /**
     * @param cmd The associated reader command.
     * @param status The status code received from the reader.
     */
    public IncorrectChecksumException(String cmd, int status)
    {
        super(cmd, status);
    }

}
