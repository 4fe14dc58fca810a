package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the requested camera mode is not supported.
 */
public class UnsupportedCameraModeException extends DataManException {

    private static final long serialVersionUID = 4087512296634178390L;

    /**
     * @param message The detail message.
     */
    public UnsupportedCameraModeException(String message)
    {
        super(message);
    }

}
