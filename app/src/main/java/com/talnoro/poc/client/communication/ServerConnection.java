package com.talnoro.poc.client.communication;

import java.io.IOException;
import java.io.OutputStream;

import com.talnoro.poc.client.util.events.EventListener;

/**
 * A way to reach the content server's requests: over HTTP, or through the PC over Bluetooth.
 * Listeners get progress events (type 10) and status messages (type 30).
 */
public interface ServerConnection {
    String getProtocol();

    String fetchString(String url) throws IOException;

    byte[] fetchBytes(String url) throws IOException;

    void download(String url, OutputStream out) throws IOException;

    String postString(String url, String content) throws IOException;

    String postData(String url, byte[] data) throws IOException;

    void setAborted(boolean aborted);

    void release();

    void negotiate() throws IOException;

    void negotiatePeer(int retriesCount) throws IOException;

    void shutdown();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);
}
