/*
 * Stand-in for the WMA (JSR-120) message connection, which MicroEmulator 2.0.4 does not provide.
 * Connector.open("sms://<number>") reaches org.microemu.cldc.sms.Connection, which returns one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
