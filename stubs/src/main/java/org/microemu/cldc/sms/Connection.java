/*
 * Stand-in for the phone's SMS sender: the handler that MicroEmulator's Connector finds for
 * "sms://" URLs. A sent text message is appended, one line each, to the outbox file named by the
 * system property "sms.outbox" (default sms-outbox.txt in the working folder) as
 * time<TAB>number<TAB>text, so that a run can read it back.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.number = name.substring("sms://".length());
        if (conn.number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return conn;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        String text = ((Text) msg).text;
        if (text == null) {
            throw new NullPointerException("no payload");
        }
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(System.currentTimeMillis() + "\t" + number + "\t"
                    + text.replace('\n', ' ') + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
