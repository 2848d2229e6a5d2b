/*
 * Sends one SMS text message through the wireless messaging API: it opens a message connection to
 * the number, builds a text message carrying the given payload and sends it.
 */
package com.talnoro.poc.client.communication.wma;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    public static void sendSms(final String phoneNo,
                               final String message) throws IOException {

        final String destAddress = new StringBuffer()
                .append("sms://")
                .append(phoneNo)
                .toString();
        // Open the message connection.
        final MessageConnection conn = (MessageConnection) Connector.open(destAddress);
        try {
            // Create the message.
            final TextMessage msg = (TextMessage) conn
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);

            // Finally, send the message.
            conn.send(msg);
        } finally {
            // Closing in finally frees the connection even when creating or sending the message
            // throws; a failure in open itself propagates before the try, with nothing to close.
            conn.close();
        }
    }
}
