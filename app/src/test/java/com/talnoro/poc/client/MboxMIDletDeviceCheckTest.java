package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

/**
 * The install check of a phone whose JAD names its device but not its configuration: MboxMIDlet
 * asks the service whether the device is installable and ends on the screen each reply leads to.
 */
public class MboxMIDletDeviceCheckTest {
    private static volatile String reply;
    private static volatile String request;
    private static volatile int requests;

    @Test
    public void eachReplyEndsOnItsScreen() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                request = ex.getRequestURI().toString();
                byte[] body = reply.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
                requests++;
            }
        });
        server.start();
        String[] jad = {"deviceConfig", null, "servicePort", String.valueOf(server.getAddress().getPort())};
        // In this order: a profile, once taken, stays for the VM, and a known one is not asked again.
        String[][] cases = {
            {"unsupported", "(code=103)"},
            {"", "(code=108)"},
            {"<html><body>Service unavailable</body></html>", "Connection Error"},
            {"ok", "(code=106)"},
            {"error\nunknown phone Generic Phone", "(code=104)"},
            {"ok\nGeneric Phone", "Startup Wizard"},
            {"gnr\nGeneric Phone", "Startup Wizard"},
        };
        for (int i = 0; i < cases.length; i++) {
            reply = cases[i][0];
            if (i > 0) {
                MboxMIDlet.instance = null; // a new start of the application
            }
            Phone phone = Phone.start(MboxMIDlet.class.getName(), jad);
            for (int wait = 0; wait < 200 && requests == i; wait++) {
                Phone.pause(50);
            }
            assertEquals("asked for reply " + i, i + 1, requests);
            phone.waitFor(cases[i][1], 20000);
        }
        server.stop(0);
        // the configuration of the last reply is the one the phone keeps
        for (int wait = 0; wait < 200 && !"gnr".equals(Settings.getString("deviceConfig")); wait++) {
            Phone.pause(50);
        }
        assertEquals("gnr", Settings.getString("deviceConfig"));
        assertEquals("//rest/controller?module=account&protocol-version=1.2&userId=Unknown"
                + "&reqType=is-device-installable&deviceName=Generic%20Phone", request);
    }
}
