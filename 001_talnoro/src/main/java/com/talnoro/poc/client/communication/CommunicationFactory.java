package com.talnoro.poc.client.communication;

import com.talnoro.poc.client.communication.http.HttpTransport;

/**
 * This factory is responsible to create the communication transport.
 * Currently only HTTP is created.
 */
public final class CommunicationFactory {

    public static HttpTransport create() {
        return new HttpTransport();
    }
}
