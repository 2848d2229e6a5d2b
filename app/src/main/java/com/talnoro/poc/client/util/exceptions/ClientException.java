package com.talnoro.poc.client.util.exceptions;

import java.io.IOException;

/**
 * A failure of the client's own storage or state, with a message for the log.
 */
public class ClientException extends IOException {
    public ClientException(String message) {
        super(message);
    }
}
