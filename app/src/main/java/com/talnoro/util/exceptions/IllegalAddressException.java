package com.talnoro.util.exceptions;

/**
 * A URL or record address that cannot be split into its parts.
 */
public class IllegalAddressException extends Exception {
    public IllegalAddressException(String message) {
        super(message);
    }
}
