package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader refuses the user name and password, or does not answer the login.
 */
public class LoginFailedException extends DataManException {

    private static final long serialVersionUID = 5190432678813502417L;

    public LoginFailedException()
    {
        super("Login failed");
    }

}
