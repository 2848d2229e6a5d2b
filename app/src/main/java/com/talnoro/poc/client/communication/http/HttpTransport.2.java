/*
 * Fetches, posts and streams data over HTTP through the Java ME connection framework. fetch and
 * post open the shared connection field, require status 200 and let readResponse collect the body,
 * and closeConnections closes whichever shared streams and connection are set; because these
 * fields are shared, an instance carries one transfer at a time. download copies a body into a
 * caller's stream, either through HttpConnection or, when a device setting asks for it, through a
 * raw socket that writes its own GET and parses headers by hand. Listeners get progress through
 * eventSupport, and setCancelled stops the loops through the volatile aborted flag.
 */
package com.talnoro.poc.client.communication.http;

import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.events.EventSupport;
import com.talnoro.util.exceptions.InvalidAddressException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Provides methods to GET/POST or plainly download data from a HTTP service.
 */
public final class HttpTransport {
    /**
     * Set by readResponse or download and closed by closeConnections, which setCancelled may call
     * from another thread.
     */
    private DataInputStream inputStream;

    private DataOutputStream outputStream;

    private HttpConnection connection;

    /**
     * Read before each read in both download loops; volatile so a value written by setCancelled on
     * another thread is seen by the loop.
     */
    private volatile boolean aborted;

    private static Logger LOG = Logger.getLogger("Comm");

    private EventSupport eventSupport = new EventSupport(this);

    /**
     * If the platform lacks UTF-8, the bytes are decoded with the default encoding and a warning
     * is logged.
     */
    public final String fetchString(String url) throws IOException {
        byte[] byteData = fetch(url);
        String retVal = null;
        try {
            retVal = new String(byteData, 0, byteData.length, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            LOG.warn("Failed to decode server response. Using default encoding.",
                    uee);
            retVal = new String(byteData);
        }
        return retVal;
    }

    public final String getProtocolName() {
        return "Http";
    }

    /**
     * The expected total is -1 when the server sent no Content-Length.
     */
    private void reportProgress(int bytesIncrement, int bytesFetched,
            int totalSize) {
        eventSupport.fireProgress(bytesIncrement, bytesFetched, totalSize);
    }

    /**
     * Connects to the host and port parts of the split URL, requests parts 3 and 4 joined by '/',
     * requires status 200 and a Content-Length header, then copies up to that many bytes to out.
     * Its streams are locals closed in its own finally block, so only the aborted flag links it to
     * the rest of the class.
     */
    private void downloadViaSocket(String url, OutputStream out)
            throws IOException {
        DataInputStream inputStream = null;
        SocketConnection streamConnection = null;
        PrintStream outputStream = null;

        try {
            String[] urlParts = null;
            try {
                urlParts = TextUtil.splitUrl(url);
            } catch (InvalidAddressException iae) {
                LOG.error("failed to split url:" + url);
                // The split failure becomes an IOException so callers see a single exception type.
                throw new IOException("failed to split url:" + url);
            }

            // connect to host (part 1) and port (part 2) of the url
            String interminalAddress = "socket://" + urlParts[1] + ":"
                    + urlParts[2];

            streamConnection = (SocketConnection) Connector
                    .open(interminalAddress);

            outputStream = new PrintStream(streamConnection.openOutputStream());
            String body = "GET " + urlParts[3] + "/" + urlParts[4]
                    + " HTTP/1.1\n" + "Host: " + urlParts[1] + '\n' + '\n';

            outputStream.print(body);
            outputStream.flush();

            inputStream = new DataInputStream(streamConnection
                    .openInputStream());

            // readHeaders stops at the blank line, so the body stays unread in inputStream for the
            // loop below.
            String responseHeaders = readHeaders(inputStream);
            // the status line reads "HTTP/1.1 200 OK"; any other status is an error page
            if (!responseHeaders.startsWith("200", responseHeaders.indexOf(' ') + 1)) {
                throw new IOException("HTTP response: " + responseHeaders);
            }
            String contentLengthStr = findHeaderValue(responseHeaders,
                    "content-length:");
            // A non-numeric value throws NumberFormatException rather than IOException.
            final long contentLength = Long.parseLong(contentLengthStr);
            int bytesAvailable = 0;
            final int MAX_BUFFER_SIZE = 8192;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            int bytesRead = 0;
            do {

                if (aborted) {
                    throw new IOException("tranfer aborted");
                }

                // Never asks past the body: a Content-Length of 20000 gives reads of at most 8192,
                // 8192 and 3616 bytes; with 0 the first read asks for 0 bytes and the loop ends at
                // once.
                bytesRead = inputStream.read(buffer, 0, (int) Math.min(
                        MAX_BUFFER_SIZE, contentLength - bytesAvailable));
                if (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead);
                    bytesAvailable += bytesRead;
                    reportProgress(bytesRead, bytesAvailable, (int) contentLength);
                }

            } while (bytesRead != -1 && bytesAvailable < contentLength);

        } finally {
            // PrintStream.close reports no IOException, so it needs no try.
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    LOG.warn("inputStream.close", ioe);
                }
            }

            if (streamConnection != null) {
                try {
                    streamConnection.close();
                } catch (IOException ioe) {
                    LOG.warn("streamConnection.close", ioe);
                }
            }
        }
    }

    /**
     * GET of url; readResponse already closes everything, so this finally matters mainly when the
     * status check throws.
     */
    private byte[] fetch(String url) throws IOException {
        try {
            connection = (HttpConnection) Connector.open(url);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            return readResponse();
        } finally {
            closeConnections();
        }
    }

    /**
     * Decodes the reply with the platform default encoding, unlike fetchString.
     */
    public final String postString(String url, String body) throws IOException {
        return new String(post(url, body));
    }

    private byte[] post(String url, String body) throws IOException {
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            outputStream = new DataOutputStream(
                    connection.openOutputStream());
            // writeUTF sends a two-byte length before the text in modified UTF-8, and text
            // encoding to more than 65535 bytes throws UTFDataFormatException.
            outputStream.writeUTF(body);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            return readResponse();
        } finally {
            closeConnections();
        }
    }

    /**
     * With a Content-Length it reads exactly that many bytes, failing with EOFException if the
     * stream ends first; without one it reads to end of stream.
     */
    private byte[] readResponse() throws IOException {

        long len = connection.getLength();

        byte[] data = null;
        int actual = -1;
        try {

            if (len != -1) {
                // Read exactly Content-Length bytes, growing the buffer
                // only as the data arrives
                if (len < 0 || len > Integer.MAX_VALUE) {
                    throw new IOException("invalid content length: " + len);
                }
                int expected = (int) len;
                inputStream = connection.openDataInputStream();
                int chunkLen = 8192;
                actual = 0;
                data = new byte[Math.min(chunkLen, expected)];
                while (actual < expected) {
                    if (actual == data.length) {
                        // Doubles the buffer, growing by at least one chunk and never past
                        // expected: for 50000 the sizes run 8192, 16384, 32768, 50000.
                        int newLen = Math.min(expected,
                                Math.max(actual * 2, actual + chunkLen));
                        byte[] tmp = new byte[newLen];
                        System.arraycopy(data, 0, tmp, 0, actual);
                        data = tmp;
                    }
                    // Asks only for the free space left, so no more than expected bytes are held;
                    // this path sends no progress events.
                    int n = inputStream.read(data, actual,
                            data.length - actual);
                    if (n == -1) {
                        throw new EOFException();
                    }
                    actual += n;
                }
            } else {
                // Content-Length not available: grow the buffer while
                // reading, then trim after reading
                inputStream = new DataInputStream(
                        connection.openInputStream());
                int bufLen = 8192;
                actual = 0;
                int bytesRead = -1;
                data = new byte[bufLen];
                do {
                    // Keeps room for a full chunk after the bytes read, e.g. after 5000 bytes the
                    // array grows to 13192.
                    if (data.length < actual + bufLen) {
                        int newLen = actual + bufLen;
                        byte[] tmp = new byte[newLen];
                        System.arraycopy(data, 0, tmp, 0, data.length);
                        data = tmp;
                    }

                    bytesRead = inputStream.read(data, actual, bufLen);

                    if (bytesRead != -1) {
                        actual += bytesRead;
                        reportProgress(bytesRead, actual, (int)len);
                    }

                } while (bytesRead != -1);

                // Trims the spare room so the array length equals the bytes read.
                byte[] tmp = new byte[actual];
                System.arraycopy(data, 0, tmp, 0, actual);
                data = tmp;
            }
            return data;
        } finally {
            closeConnections();
        }
    }

    /**
     * Each close runs only if its field is set, and any Throwable is logged and dropped so the
     * later closes still run. The fields keep their values, so a later call closes the same
     * objects again and only logs any error.
     */
    private void closeConnections() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable t) {
                LOG.warn("outputStream.close", t);
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {
                LOG.warn("inputStream.close", t);
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable t) {
                LOG.warn("connection.close", t);
            }
        }
    }

    /**
     * Downloads data from a remote server and writes these to the specified
     * stream.
     * 
     * @param url
     *            an URL pointing to someplace on a remote server that the client
     *            has the right to access.
     * @param out
     *            a stream to write the data to
     * @throws IOException
     *             if the transfer fails or not all data could be read
     */
    public final void download(String url, OutputStream out) throws IOException {

        try {

            // When this device setting is on, the HttpConnection code below is skipped entirely.
            if (ConfigManager.isEnabled(DeviceConfiguration.USE_SOCKET_DOWNLOAD)) {
                downloadViaSocket(url, out);
                return;
            }

            connection = (HttpConnection) Connector.open(url);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }

            int bytesIncrement = 0;
            int bytesAvailable = 0;
            final int MAX_BUFFER_SIZE = 8192;
            inputStream = connection.openDataInputStream();
            // -1 without a Content-Length; used for progress and the final length check.
            long contentLength = connection.getLength();
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            int nrTimes = 0;
            do {

                if (aborted) {
                    throw new IOException("tranfer aborted");
                }

                // Unlike the socket path, this reads full chunks until end of stream and does not
                // stop at Content-Length.
                bytesIncrement = inputStream
                        .read(buffer, 0, MAX_BUFFER_SIZE);
                if (bytesIncrement != -1) {
                    out.write(buffer, 0, bytesIncrement);
                    bytesAvailable += bytesIncrement;
                    reportProgress(bytesIncrement, bytesAvailable,
                            (int) contentLength);
                }

                // Pauses 500 ms every 15th pass, about every 15 × 8192 = 122880 bytes when reads
                // fill the buffer; the final pass that reads -1 also counts.
                if (ConfigManager.isEnabled(
                        DeviceConfiguration.THROTTLE_DOWNLOAD)) {
                    nrTimes++;
                    if ((nrTimes % 15) == 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ire) {
                            // ignore
                        }
                    }
                }

            } while (bytesIncrement != -1);

            // An empty body fails even when the server declared a length of 0.
            if (bytesAvailable == 0) {
                throw new IOException("no data available at" + url);
            }

            // without a Content-Length (-1) the body ends with the stream
            if (contentLength != -1 && bytesAvailable != contentLength) {
                throw new IOException("not all data read from " + url);
            }
        } catch (IOException e) {
            LOG.error("downloadResource failed: " + e);
            throw e;
        } finally {
            closeConnections();
        }
    }

    /**
     * true ends the running transfer and refuses later ones; false lets transfers run again.
     */
    public final synchronized void setCancelled(boolean cancelled) {
        aborted = cancelled;
        if (cancelled) {
            // Closes the shared HTTP streams; the socket path holds its own and sees only the
            // flag.
            closeConnections();
        }
    }

    /**
     * Not supported by this transport.
     * 
     * @return always null
     */
    public final String getData() throws IOException {
        return null;
    }

    public final void addListener(final EventListener listener) {
        eventSupport.addListener(listener);
    }

    public final void removeListener(final EventListener listener) {
        eventSupport.removeListener(listener);
    }

    public final byte[] fetchBytes(String url) throws IOException {
        return fetch(url);
    }

    /**
     * Reads one byte at a time so nothing after the header block is consumed. The four-slot window
     * holds the last bytes seen; on CR LF CR LF the loop breaks before counting the final LF, so
     * the text ends with CR LF CR and every header line keeps its LF. If the stream ends first,
     * whatever was read is returned.
     */
    private static String readHeaders(InputStream dataIn) throws IOException {
        // Reads the HTTP headers byte by byte into a buffer that grows
        // by a fixed amount whenever it is full.
        int incrementalSize = 1024;
        byte[] buffer = new byte[incrementalSize];

        int dataRead = 0;
        int totalDataRead = 0;
        int[] lookupBuffer = new int[] { 0, 0, 0, 0 };
        do {
            if (totalDataRead == buffer.length) {
                // increase the buffer size with the same amount
                int arraySize = totalDataRead + incrementalSize;
                byte[] b2 = new byte[arraySize];
                System.arraycopy(buffer, 0, b2, 0, buffer.length);
                buffer = b2;
            }

            // read 1 byte at a time into the buffer
            dataRead = dataIn.read();
            if (dataRead != -1) {

                buffer[totalDataRead] = (byte) dataRead;

                // shift all characters in the lookup bufer
                lookupBuffer[0] = lookupBuffer[1];
                lookupBuffer[1] = lookupBuffer[2];
                lookupBuffer[2] = lookupBuffer[3];
                lookupBuffer[3] = buffer[totalDataRead];

                if (lookupBuffer[0] == 0x0D && lookupBuffer[1] == 0x0A
                        && lookupBuffer[2] == 0x0D && lookupBuffer[3] == 0x0A) {
                    // <CR><LF><CR><LF> means that a complete HTTP Header was
                    // just read
                    break;
                }

                totalDataRead++;
            }

        } while (dataRead != -1);

        byte[] b = new byte[totalDataRead];
        System.arraycopy(buffer, 0, b, 0, totalDataRead);

        return new String(b, "UTF-8");
    }

    /**
     * Searches a lowercased copy, so key must be lowercase, and returns the rest of the first
     * matching line trimmed: "Content-Length: 1234" followed by CR LF gives " 1234" plus CR, which
     * trim turns into "1234". An LF must follow the value, and any missing key gives the message
     * "content length not found".
     */
    private static String findHeaderValue(String headers, String key)
            throws IOException {
        String tmpHeaders = headers.toLowerCase();
        int contentLengthVal = tmpHeaders.indexOf(key);
        if (contentLengthVal == -1) {
            throw new IOException("content length not found");
        }

        int endOfLineToContentLengthValue = contentLengthVal + key.length();

        String contentVal = tmpHeaders.substring(endOfLineToContentLengthValue);
        int endLineIndex = contentVal.indexOf('\n');
        contentVal = contentVal.substring(0, endLineIndex).trim();
        return contentVal;
    }

}
