/*
 * Exercises HttpTransport's GET, POST and download paths against a loopback HttpServer started
 * once for the class, plus a one-shot raw socket for the socket download. The handler records each
 * POST's body and exchange in static fields, which the POST tests read right after their call, so
 * the tests share that state. Bodies are chosen to expose faults: non-ASCII text for decoding, a
 * 20000-byte pattern for lost or reordered bytes, and a real clip file for downloads.
 */
package com.talnoro.poc.client.communication.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnoro.poc.client.test.IdleMIDlet;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;

/**
 * Against a loopback server: /sized/... answers with a Content-Length, /chunked/... without one,
 * /failing/... with status 500; the rest of the path names the body (text, big, clip); a POST is
 * answered with "<ok/>" and kept.
 */
public class HttpTransportTest {
    /**
     * Accented letters and a check mark, so a decode that is not UTF-8 changes the string; the
     * newline checks that it is kept.
     */
    private static final String TEXT = "Zo\u00eb \u2713 r\u00e9sum\u00e9\n";
    private static byte[] big = new byte[20000];
    private static byte[] clip;
    private static HttpServer server;
    private static String base;
    private static byte[] posted;
    private static HttpExchange post;

    @BeforeClass
    public static void serve() throws Exception {
        IdleMIDlet.startWithStorage();
        for (int i = 0; i < big.length; i++) {
            // Each byte is i*7 cut to 8 bits, so the pattern repeats only every 256 bytes and a
            // dropped or shifted byte changes the array.
            big[i] = (byte) (i * 7);
        }
        // Relative path, resolved against the working directory the tests run in.
        clip = Files.readAllBytes(Paths.get("../stubs/data/content/channels/harbour/harbour-morning.3gp"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A path like /chunked/big splits into "", chunked and big, so index 1 picks the
                // reply mode and index 2 the body.
                String[] path = ex.getRequestURI().getPath().split("/");
                byte[] body = path[2].equals("big") ? big : path[2].equals("clip") ? clip : TEXT.getBytes("UTF-8");
                // Any POST, whatever its path, is answered with <ok/> and leaves its body and
                // exchange in the static fields for the test to inspect.
                if (ex.getRequestMethod().equals("POST")) {
                    posted = Phone.readAll(ex.getRequestBody());
                    post = ex;
                    body = "<ok/>".getBytes("UTF-8");
                }
                // With HttpServer a length of 0 sends a chunked body with no Content-Length, which
                // is what the /chunked paths rely on.
                ex.sendResponseHeaders(path[1].equals("failing") ? 500 : 200,
                        path[1].equals("chunked") ? 0 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void getReadsTheWholeBodyWithOrWithoutContentLength() throws Exception {
        assertEquals(TEXT, new HttpTransport().fetchString(base + "/sized/text"));
        assertArrayEquals(big, new HttpTransport().fetchBytes(base + "/sized/big"));
        // Same bytes as the sized case, so reading must go on to the end of a chunked body rather
        // than stop at a missing length.
        assertArrayEquals(big, new HttpTransport().fetchBytes(base + "/chunked/big"));
    }

    @Test
    public void postStringSendsTheTextAsWriteUtfAndNeeds200() throws Exception {
        assertEquals("<ok/>", new HttpTransport().postString(base + "/sized/text", TEXT));
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        // writeUTF puts a two-byte length before the modified UTF-8 bytes, so the posted body must
        // match that framing exactly, not plain UTF-8.
        new DataOutputStream(utf).writeUTF(TEXT);
        assertArrayEquals(utf.toByteArray(), posted);
        assertEquals("Profile/MIDP-2.0 Configuration/CLDC-1.0", post.getRequestHeaders().getFirst("User-Agent"));
        assertEquals("en-US", post.getRequestHeaders().getFirst("Content-Language"));
        try {
            // A 500 status must surface as an IOException even though the server still sends a
            // body.
            new HttpTransport().postString(base + "/failing/text", TEXT);
            fail("a 500 reply was taken");
        } catch (IOException expected) {
        }
    }

    @Test
    public void postDataSendsTheBytesAsTheyAre() throws Exception {
        assertEquals("<ok/>", new HttpTransport().postData(base + "/sized/text", big));
        // Unlike postString, the bytes arrive with no length prefix.
        assertArrayEquals(big, posted);
    }

    @Test
    public void downloadNeeds200AndReadsTheWholeBodyWithOrWithoutContentLength() throws Exception {
        String[] urls = {"/sized/clip", "/chunked/clip"};
        for (int i = 0; i < urls.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new HttpTransport().download(base + urls[i], out);
            assertArrayEquals(clip, out.toByteArray());
        }
        try {
            new HttpTransport().download(base + "/failing/clip", new ByteArrayOutputStream());
            fail("downloaded /failing/clip");
        } catch (IOException expected) {
        }
    }

    /** The socket download (a profile's choice) reads the status line: an error page is no clip. */
    @Test
    public void theSocketDownloadNeeds200() throws Exception {
        // Backlog 1 on the loopback address; the thread serves one connection and ends.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket s = socket.accept()) {
                    // Reads once to take the request before answering; a 404 with a nine-byte body
                    // is the error page.
                    s.getInputStream().read(new byte[1024]);
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes());
                } catch (IOException e) {
                }
            }
        }.start();
        // The key profile's private Hashtable is reached through Phone.field, so the setting can
        // be switched for this test only.
        Hashtable profile = (Hashtable) Phone.field(DeviceConfiguration.getInstance().getKeyProfile(), "profile");
        profile.put(DeviceProfile.USE_SOCKET_DOWNLOAD, Boolean.TRUE);
        try {
            new HttpTransport().download("http://127.0.0.1:" + socket.getLocalPort() + "/clips/a.3gp", new ByteArrayOutputStream());
            fail("an error page was taken for the clip");
        } catch (IOException expected) {
        } finally {
            // Removed in finally, so later tests get the default download path even when the
            // assertion fails.
            profile.remove(DeviceProfile.USE_SOCKET_DOWNLOAD);
            socket.close();
        }
    }

    /** Cancelling (true) ends the transport's transfers until they are allowed again (false). */
    @Test
    public void anAbortedTransportDownloadsNothingUntilItIsResumed() throws Exception {
        HttpTransport transport = new HttpTransport();
        transport.setAborted(true);
        try {
            transport.download(base + "/sized/clip", new ByteArrayOutputStream());
            fail("an aborted transport downloaded");
        } catch (IOException expected) {
        }
        // Reset on the same object; the same URL must then give the full clip.
        transport.setAborted(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transport.download(base + "/sized/clip", out);
        assertArrayEquals(clip, out.toByteArray());
    }

}
