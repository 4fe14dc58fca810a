package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the app may not use the camera.
 */
public class CameraPermissionException extends DataManException {

    private static final long serialVersionUID = -1950377284126650198L;

    /**
     * @param message The detail message.
     */
    public CameraPermissionException(String message)
    {
        super(message);
    }

}
