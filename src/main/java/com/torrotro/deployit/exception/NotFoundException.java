/*
 * Unchecked exception for a missing item; the message is filled in the way String.format does it,
 * so "[%s]" with "admin" gives "[admin]".
 */
package com.torrotro.deployit.exception;

/**
 * Thrown when a requested item does not exist. The message is built with String.format.
 */
@SuppressWarnings("serial")
public class NotFoundException extends RuntimeException {
    public NotFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
