package com.talnoro.poc.client.util.exceptions;

/**
 * A failure of the client's own storage or state, with a message for the log.
 */
public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}
