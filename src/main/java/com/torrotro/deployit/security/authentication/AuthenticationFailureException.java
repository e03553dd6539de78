/*
 * Unchecked exception with a plain message that signals a password mismatch during authentication.
 */
package com.torrotro.deployit.security.authentication;

/**
 * Thrown by a UserService when a password does not match.
 */
@SuppressWarnings("serial")
public class AuthenticationFailureException extends RuntimeException {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
