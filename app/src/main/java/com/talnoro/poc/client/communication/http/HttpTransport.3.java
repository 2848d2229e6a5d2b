/*
 * Implements Transport over HTTP through the Java ME connection framework. fetchText and
 * fetchBytes go through fetchRaw, postText through postRequest; both open the shared connection
 * field, require status 200 and read the body with readResponse, and closeConnections then closes
 * the shared streams and connection, so an instance handles one transfer at a time. fetchToStream
 * copies a body into a caller's stream, through HttpConnection or, when a device key asks for it,
 * through a raw socket that sends its own GET. Progress reaches listeners through the dispatcher,
 * setAborted stops transfers through a volatile flag, and connectWithRetries looks up a peer host
 * and port in remote desktop mode.
 */
package com.talnoro.poc.client.communication.http;

import com.talnoro.poc.client.communication.Transport;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.UrlUtil;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.util.exceptions.UrlException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * A Transport implementation that uses HTTP to send requests and download resources.
 */
public final class HttpTransport implements Transport {
    private static Logger log = Logger.getLogger("Comm");

    /**
     * Shared by fetchRaw, postRequest, fetchToStream and readResponse, and closed by
     * closeConnections.
     */
    private DataOutputStream output;
    private DataInputStream input;
    private javax.microedition.io.HttpConnection connection;

    private EventDispatcher listeners = new EventDispatcher(this);
    /**
     * Read before each read in both download loops; volatile so a value set by setAborted on
     * another thread is seen.
     */
    private volatile boolean aborted;

    public String getName() {
        return "Http";
    }

    /**
     * Fetches a document at the specified URL and returns it as UTF8 text.
     */
    public String fetchText(String url) throws IOException {
        // Falls back to the platform default encoding if UTF-8 is not supported.
        byte[] data = fetchBytes(url);
        try {
            return new String(data, 0, data.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Fetches a binary document at the specified URL and stores it in the specified output
     * stream.
     */
    public void fetchToStream(String url, OutputStream out) throws IOException {
        try {
            // A mapped profile key selects the socket path and skips the HttpConnection code
            // below.
            if (DeviceConfiguration.isKeyMapped(DeviceProfile.USE_DOWNLOAD_OVER_SOCKET)) {
                downloadViaSocket(url, out);
                return;
            }
            connection = (HttpConnection) Connector.open(url);
            int response = connection.getResponseCode();
            if (response != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + response);
            }
            int size = 0;
            int total = 0;
            input = connection.openDataInputStream();
            // -1 without a Content-Length; then only the empty-body check applies.
            long len = connection.getLength();

            int chunkSize = 8 * 1024;
            byte[] temp = new byte[chunkSize];

            int callCount = 0;
            do {
                if (aborted) {
                    throw new IOException("tranfer aborted");
                }
                // Reads full chunks until end of stream, whatever the Content-Length.
                size = input.read(temp, 0, chunkSize);
                if (size != -1) {
                    out.write(temp, 0, size);
                    total += size;
                    notifyProgress(size, total, (int) len);
                }
                // With the slow-download key mapped, sleeps 500 ms every 15th pass, about every
                // 122880 bytes when each read fills the buffer.
                if (DeviceConfiguration.isKeyMapped(DeviceProfile.DOWNLOAD_TRY_SLOWLY)) {
                    callCount++;
                    if ((callCount % 15) == 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                }

            } while (size != -1);
            
            if (total == 0) {
                //size read was 0
                throw new IOException("no data available at" + url);
            }
            // without a Content-Length (-1) the body ends with the stream
            if (len != -1 && total != len) {
                throw new IOException("not all data read from " + url);
            }
        } catch (IOException e) {
            // Logged and rethrown unchanged; finally still closes the shared resources.
            log.error("downloadResource failed: " + e);
            throw e;
        } finally {
            closeConnections();
        }
    }

    /**
     * Connects to the host and port parts of the split URL, asks for parts 3 and 4 joined by '/',
     * requires status 200 and a Content-Length header, then copies up to that many bytes to out.
     * Its streams are locals closed in its own finally block, so only the aborted flag ties it to
     * the class.
     */
    private void downloadViaSocket(String url, OutputStream out) throws IOException {
        DataInputStream inputStream = null;
        PrintStream output = null;
        SocketConnection streamConnection = null;
        try {
            String tokens[] ;
            try {
                tokens = UrlUtil.splitUrl(url);
            } catch (UrlException e) {
                log.error("failed to split url:" + url);
                throw new IOException("failed to split url:" + url);
            }
            String connectionUrl = new StringBuffer("socket://").append(tokens[1]).append(":").append(
                    tokens[2]).toString();
            streamConnection = (SocketConnection) Connector.open(connectionUrl);
            output = new PrintStream(streamConnection.openOutputStream());
            String resourceUrl = new StringBuffer("GET ").append(tokens[3]).append("/").append(
                    tokens[4]).append(" HTTP/1.1\nHost: ").append(tokens[1]).append("\n\n")
                    .toString();
            output.print(resourceUrl);
            output.flush();
            inputStream = new DataInputStream(streamConnection.openInputStream());
            // readHeaders stops at the blank line, leaving the body unread for the loop.
            String headers = readHeaders(inputStream);
            // the status line reads "HTTP/1.1 200 OK"; any other status is an error page
            if (!headers.startsWith("200", headers.indexOf(' ') + 1)) {
                throw new IOException("HTTP response: " + headers);
            }
            String contentLength = findHeaderValue(headers, "content-length:");
            // A non-numeric value throws NumberFormatException rather than IOException.
            long dwnLength = Long.parseLong(contentLength);
            int chunkSize = 8 * 1024;
            byte[] temp = new byte[chunkSize];
            int size;
            int total = 0;
            do {
                // Never asks past the body: a Content-Length of 10000 gives reads of at most 8192
                // then 1808; with 0 the single read asks for 0 bytes and the loop ends.
                int toRead = (int) Math.min(chunkSize, dwnLength - total);
                if (aborted) {
                    throw new IOException("tranfer aborted");
                }
                size = inputStream.read(temp, 0, toRead);
                if (size != -1) {
                    out.write(temp, 0, size);
                    total += size;
                    notifyProgress(size, total, (int) dwnLength);
                }
            } while ((size != -1) && (total < dwnLength));
        } finally {
            if (output != null) {
                // PrintStream.close reports no IOException, so it needs no try.
                output.close();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("inputStream.close", e);
                }
            }
            if (streamConnection != null) {
                try {
                    streamConnection.close();
                } catch (IOException e) {
                    log.warn("streamConnection.close", e);
                }
            }
        }
    }

    /**
     * Lowercases the headers, so headerName must be lowercase, and returns the rest of the first
     * matching line trimmed: "Content-Length: 512" then CR LF gives "512". An LF must follow the
     * value, and the error message names content length whatever header is asked for.
     */
    private static String findHeaderValue(String headers, String headerName) throws IOException {
        headers = headers.toLowerCase();
        int nameLocation = headers.indexOf(headerName);
        if (nameLocation == -1) {
            throw new IOException("content length not found");
        }
        String substring = headers.substring(nameLocation + headerName.length());
        int end = substring.indexOf('\n');
        String value = substring.substring(0, end).trim();
        return value;
    }

    /**
     * Reads one byte at a time so bytes after the header block stay in the stream. On CR LF CR LF
     * the loop breaks before size++, so the final LF is left out and each header line keeps its
     * LF; end of stream returns what was read so far.
     */
    private static String readHeaders(InputStream is) throws IOException {
        byte[] dest = new byte[1024];
        int size = 0;
        int b;
        int end1[] = new int[4];
        do {
            // Grows by 1024 bytes each time the buffer fills.
            if (size == dest.length) {
                //resize
                byte[] temp = new byte[size + 1024];
                System.arraycopy(dest, 0, temp, 0, dest.length);
                dest = temp;
            }
            b = is.read();
            if (b == -1) {
                break;
            }
            dest[size] = (byte) b;
            end1[0] = end1[1];
            end1[1] = end1[2];
            end1[2] = end1[3];
            end1[3] = dest[size];
            if (end1[0] == '\r' && end1[1] == '\n' && end1[2] == '\r' && end1[3] == '\n') {
                break;
            }
            size++;
        } while (b != -1);
        byte[] temp = new byte[size];
        System.arraycopy(dest, 0, temp, 0, size);

        return new String(temp, "UTF-8");
    }

    /**
     * Fetches a binary document at the specified URL and returns it as an array of bytes.
     */
    public byte[] fetchBytes(String url) throws IOException {
        return fetchRaw(url);
    }

    public synchronized void setAborted(boolean entirely) {
        // true ends the running transfer and refuses later ones; false
        // lets transfers run again.
        aborted = entirely;
        // Closes the shared HTTP streams; the socket path uses its own and sees only the flag.
        if (entirely) {
            closeConnections();
        }

    }

    public void clearAborted() {
    }

    /**
     * GET of url; readResponse already closes everything, so this finally matters when the status
     * check throws.
     */
    private byte[] fetchRaw(String url) throws IOException {
        try {
            connection = (HttpConnection) Connector.open(url);
            int response = connection.getResponseCode();
            if (response != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + response);
            }
            return readResponse();
        } finally {
            closeConnections();
        }
    }

    public String postText(String url, String text) throws IOException {
        // Decodes the reply with the platform default encoding, unlike fetchText.
        return new String(postRequest(url, text));
    }

    public String postBytes(String url, byte[] data) throws IOException {
        return null;
    }

    public void addListener(EventListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.removeListener(listener);
    }

    public void connect() throws IOException {
        connectWithRetries(3);
    }

    /**
     * Only in remote desktop mode: expects the reply "host:port", splits at the first colon and
     * stores the parts as peerHost and peerPort, e.g. "pc:5000" gives "pc" and "5000". Each failed
     * attempt but the last is swallowed and the next starts at once; the last failure is rethrown.
     * With retriesNumber of 0 or less no request is made and the method returns normally.
     */
    public void connectWithRetries(int retriesNumber) throws IOException {

        if (Settings.isRemoteDesktop()) {
            // we need to figure out addressInfo and store it in memory
            String peerAddressQueryUrl = RequestUrls.peerAddressQuery();
            for (int i = 0; i < retriesNumber; i++) {
                try {
                    // get responses returns addrPort in the following form:
                    // ip:port
                    String addrPort = fetchText(peerAddressQueryUrl).trim();
                    if (addrPort == null) {
                        throw new IOException("illegal response (null)");
                    }
                    int separatorIndex = addrPort.indexOf(":");
                    if (separatorIndex == -1) {
                        throw new IOException("illegal response: " + addrPort);
                    }
                    String hostResp = addrPort.substring(0, separatorIndex);
                    String portResp = addrPort.substring(addrPort.indexOf(":") + 1);
                    Settings.setProperty("peerHost", hostResp);
                    Settings.setProperty("peerPort", portResp);
                    break;
                } catch (IOException e) {
                    if (i == retriesNumber - 1) {
                        throw e;
                    }
                }
            }
        }
    }

    public void disconnect() {
    }

    /**
     * writeUTF prefixes the text with its two-byte encoded length in modified UTF-8, and text
     * encoding to more than 65535 bytes throws UTFDataFormatException.
     */
    private byte[] postRequest(String url, String content) throws IOException {
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            output = new DataOutputStream(connection.openOutputStream());
            output.writeUTF(content);

            int response = connection.getResponseCode();
            if (response != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + response);
            }
            return readResponse();
        } finally {
            closeConnections();
        }
    }

    private byte[] readResponse() throws IOException {
        // -1 means no Content-Length; the cast keeps -1 as -1.
        int len = (int) connection.getLength();
        byte[] raw = null;
        int size = 0;
        try {
            if (len != -1) {
                // read response whose size is known in advance
                raw = new byte[len];
                input = connection.openDataInputStream();
                // readFully fills the array exactly, throwing EOFException if the stream ends
                // first; no progress events are sent here.
                input.readFully(raw);
            } else {
                // read responses whose size is unknown
                input = new DataInputStream(connection.openInputStream());
                int total = 0;
                int chunkSize = 8 * 1024;
                raw = new byte[chunkSize];
                do {
                    // Keeps room for a full chunk past the bytes read; after 3000 bytes the array
                    // grows to 11192.
                    if (raw.length < total + chunkSize) {
                        byte[] temp = new byte[total + chunkSize];
                        System.arraycopy(raw, 0, temp, 0, raw.length);
                        raw = temp;
                    }
                    size = input.read(raw, total, chunkSize);
                    if (size != -1) {
                        total += size;
                        // len is -1 here, so listeners get -1 as the total.
                        notifyProgress(size, total, len);
                    }
                } while (size != -1);
                // Trims the array to the bytes actually read.
                byte[] temp = new byte[total];
                System.arraycopy(raw, 0, temp, 0, total);
                raw = temp;
            }
        } finally {
            closeConnections();
        }
        return raw;
    }

    private void notifyProgress(int size, int total, int len) {
        listeners.fireProgress(size, total, len);
    }

    /**
     * Each close runs only if its field is set, and any Throwable is logged and dropped so the
     * later closes still run; fields keep their values, so a repeat call closes the same objects
     * again.
     */
    private void closeConnections() {
        if (output != null) {
            try {
                output.close();
            } catch (Throwable e) {
                log.warn("outputStream.close", e);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (Throwable e) {
                log.warn("inputStream.close", e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
                log.warn("connection.close", e);
            }
        }
    }
}
