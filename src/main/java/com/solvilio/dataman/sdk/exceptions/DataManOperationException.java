package com.solvilio.dataman.sdk.exceptions;

public class DataManOperationException extends DataManException {

    private static final long serialVersionUID = 6475467537145191640L;

    /**
     * The command associated with the exception.
     */
    protected String mCommand;

    /**
     * The status code that triggered the exception.
     */
    protected int mStatus;

    /**
     * Constructs an exception that is the result of a command that returned an error response
     * from the reader.
     * @param cmd The associated reader command.
     * @param status The error code received from the reader.
     */
    public DataManOperationException(String cmd, int status)
    {
        // The message carries only the status code; the command is kept separately and is
        // available from getCommand().
        super("Response status: " + status);
        mCommand = cmd;
        mStatus = status;
    }

    /**
     * Gets the command associated with the exception.
     * @return The command string.
     */
    public String getCommand() {
        return mCommand;
    }

    /**
     * Gets the status code of the error received from the reader that triggered the exception.
     * @return The status code.
     */
    public int getStatus() {
        return mStatus;
    }

}
