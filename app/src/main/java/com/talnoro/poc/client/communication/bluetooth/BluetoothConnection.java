package com.talnoro.poc.client.communication.bluetooth;

import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.memory.MemoryUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Encapsulates a connection to the desktop over Bluetooth. A request is
 * written as a UTF string followed by the method ("get" or "post"); the
 * response starts with an integer giving the number of bytes that follow.
 */
public final class BluetoothConnection implements ServerConnection {
    private static Logger log = Logger.getLogger("BT");

    private EventDispatcher events;
    private BluetoothDiscovery discovery;
    private StreamConnection connection;
    private DataOutputStream out;
    private DataInputStream in;

    // flags that are set once release or setAborted methods have been called to
    // control what state the object can be in.
    private boolean aborted;

    /**
     * Creates a new bluetooth connection object with its own discovery
     * object and event dispatcher. Actual connection will not be made until
     * either of the negotiate methods of this class are invoked, but the
     * setAborted and release methods are implemented.
     */
    public BluetoothConnection() {
        this.events = new EventDispatcher(this, false);
        discovery = new BluetoothDiscovery();
        discovery.setEvents(events);
    }

    /**
     * Creates a new bluetooth connection object using the given stream
     * connection. Will create the appropriate output and input streams.
     *
     * This method will typically be invoked from
     * {@link BluetoothDiscovery#pair(String)} to preserve
     * the connection to the server and run {@link #fetchString(String)}
     *
     * Stream connection must support the
     * {@link javax.microedition.io.OutputConnection} and
     * {@link javax.microedition.io.InputConnection} interfaces.
     *
     * @param connection
     * @throws IOException if output or input streams can't be created.
     */
    public BluetoothConnection(StreamConnection connection)
            throws IOException {
        // Runs the default constructor first so the dispatcher and discovery object exist even for
        // a connection opened elsewhere.
        this();
        this.connection = connection;
        // The casts throw ClassCastException unless the connection implements both
        // OutputConnection and InputConnection.
        this.out = ((OutputConnection)connection).openDataOutputStream();
        this.in  = ((InputConnection)connection).openDataInputStream();
    }

    public String fetchString(String request) throws IOException {
        // Bytes are decoded with the platform default charset.
        return new String(fetchBytes(request));
    }

    /**
     * Download a file from the desktop. The client must pass the path of the
     * file to download exactly as it is on the desktop, along with the
     * OutputStream upon which to write the file data.
     *
     * @param fileName the name of the file to download.
     * @param out an output stream upon which to write the downloaded file.
     *
     * @throws IOException if a problem occurs transmitting the request to the
     * desktop or receiving or writing the response data.
     */
    public void download(String fileName, OutputStream out) throws IOException {
        // Connects lazily on first use; later calls reuse the open streams.
        if (connection == null) {
            negotiate();
        }

        // The request is the path followed by "get", the same framing as mode 1 of request.
        this.out.writeUTF(fileName);
        this.out.writeUTF("get");
        this.out.flush();

        int len = this.in.readInt();
        // A negative length is rejected before any data is read.
        if (len < 0) {
            throw new IOException("Invalid response length: " + len);
        }
        MemoryUtil.collect();

        int readBytes = 0;
        int chunk = 2048;
        byte[] buffer = new byte[chunk];

        int readCount = 0;
        while (readBytes != len) {
            readCount++;

            // chunk is fixed at 2048, so each read asks for at most 2048 bytes or the remainder;
            // for len 5000 that is 2048, 2048, then 904 when each read fills.
            int bytesToRead = Math.min(len - readBytes, (chunk < 0) ? len : chunk);
            int bytesRead;

            // read may return fewer bytes than asked; the loop runs until exactly len bytes have
            // been copied.
            if ((bytesRead = this.in.read(buffer, 0, bytesToRead)) == -1) {
                throw new IOException("Can't read data");
            } else {
                out.write(buffer, 0, bytesRead);
            }

            readBytes += bytesRead;

            // Every 200th read collects garbage and reports progress; with full 2048-byte reads
            // that is about every 409,600 bytes.
            if (readCount % 200 == 0) {
                MemoryUtil.collect();
                progress(bytesRead, readBytes, len);
            }
        }

        // A length of 0 skips the loop and lands here, so an empty file is reported as an error.
        if (readBytes == 0) {
            throw new IOException("no data available at" + fileName);
        }

        // The caller's stream is flushed but never closed.
        out.flush();
    }

    public byte[] fetchBytes(String request) throws IOException {
        // Mode 1 sends a get request.
        return request(1, request, null);
    }

    public String postString(String request, String content) throws IOException {
        // Mode 2 sends the body with writeUTF, which throws UTFDataFormatException when the
        // encoded body exceeds 65535 bytes.
        return new String(request(2, request, content));
    }

    /**
     * Sends raw bytes with an int length prefix instead of a UTF string; errors here reach the
     * caller without the logging and status event that request adds.
     */
    public String postData(String request, byte[] data) throws IOException {
       if (connection == null) {
           negotiate();
       }

       out.writeUTF(request);
       out.writeUTF("post");
       out.writeInt(data.length);
       out.write(data);
       out.flush();

       return new String(readResponse());
    }

    public void addListener(EventListener listener) {
        events.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        events.removeListener(listener);
    }

    public synchronized void setAborted(boolean abort) {
        // Aborting discovery interrupts any thread blocked in a search or port scan.
        aborted = true;
        discovery.abort();
    }

    public synchronized void release() {
        aborted = false;
        // Clears the abort flag so later connect calls can search again.
        discovery.clearAbort();
    }

    public String getProtocol() {
        return "Bluetooth";
    }

    /**
     * This is the main communication method of this class and it works
     * together with
     * {@link BluetoothDiscovery#connectToDesktop(int)} to send.
     *
     * @param mode an integer representing the communication mode. One of
     *          1, 2
     * @return byte array representing the result of the transaction.
     * @throws IOException if any server communication errors occur.
     */
    private byte[] request(int mode, String fileName, String body) throws IOException {
        // Any IOException is logged and sent to listeners as a status, then rethrown.
        try {
            if (connection == null) {
                negotiate();
            }

            switch (mode) {
                case 1:
                    out.writeUTF(fileName);
                    out.writeUTF("get");
                    break;
                case 2:
                    out.writeUTF(fileName);
                    out.writeUTF("post");
                    out.writeUTF(body);
                    break;
            }

            // The response is read only after flushing, so the whole request has left the buffer.
            out.flush();
            return readResponse();
        } catch (IOException e) {
            log.logWithThrowable("getFully failed", e);

            String msg = Logger.describeThrowable(e);
            notifyStatus("getFully failed [" + msg + "]");
            throw e;
        }
    }

    /**
     * Read the server response from the input stream that has already been
     * created by the
     * {@link com.talnoro.poc.client.communication.bluetooth.BluetoothConnection#negotiate()}
     * method. This method first reads an integer indicating the total number
     * of bytes that follow, and then progresses to read exactly that number
     * . It's important that this integer represent the exact total bytes of
     * the message or subsequent transactions won't work appropriately.
     *
     * @return a byte array containing the response that was provided by the
     *         desktop server.
     *
     * @throws IOException if any communication errors occur.
     */
    private byte[] readResponse() throws IOException {
        int len = this.in.readInt();
        if (len < 0) {
            throw new IOException("Invalid response length: " + len);
        }

        int readBytes = 0;
        int chunk = 2048;
        // Initial capacity is capped at 2048 so a large announced length does not allocate its
        // full size up front.
        ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(len, chunk));
        byte[] buffer = new byte[chunk];
        // Listeners get a start event, one on every 30th read, and a final (0, len, len); the
        // first value is always 0 here.
        progress(0, 0, len);

        int readCount = 0;
        while (readBytes != len) {
            int bytesToRead = Math.min(len - readBytes, (chunk < 0) ? len : chunk);
            int bytesRead = this.in.read(buffer, 0, bytesToRead);

            // readCount starts at 0 and the check precedes the end-of-stream test, so the first read also
            // reports progress.
            if (readCount % 30 == 0) {
                MemoryUtil.collect();
                progress(0, readBytes, len);
            }

            if (bytesRead == -1) {
                throw new IOException("Can't read data");
            }

            result.write(buffer, 0, bytesRead);
            readBytes += bytesRead;
            readCount++;
        }

        progress(0, len, len);
        return result.toByteArray();
    }    

    /**
     * Logs the status message and sends it to the listeners.
     */
    private void notifyStatus(String message) {
        log.log(message);
        this.events.fireStringArray(message, null, null);
    }

    /**
     * Sends a progress event to the listeners.
     */
    private void progress(int bytesRead, int totalRead, int totalBytes) {
        // Progress is sent as three ints: last read size, total read so far, and expected total.
        this.events.fireThreeInts(bytesRead, totalRead, totalBytes);
    }

    /**
     * Connects to the desktop if no connection is open yet, searching for it
     * via {@link BluetoothDiscovery#connectToDesktop(int)}.
     *
     * @throws IOException if either the connect to service fails or one of the
     * input or output streams can't be opened.
     */
    public void negotiate() throws IOException {
        // Each discovery search gets up to 3 attempts.
        negotiatePeer(3);
    }

    public void negotiatePeer(int totalTries) throws IOException {

        // The status is sent even when a connection is already open.
        notifyStatus("Connecting via Bluetooth");

        if (this.connection != null) {
            return;
        }

        // Blocks through the port scan and searches; returns null when they fail or are aborted.
        this.connection = discovery.connectToDesktop(totalTries);

        // if setAborted was called while it was sleeping in the synchronized BT
        // method, this will be true: a connection it opened is closed and the request fails.
        if (aborted) {
            shutdown();
            throw new IOException("Connect aborted");
        }

        if (this.connection == null) {
            notifyStatus("Connect to service failed");
            throw new IOException("Connect to service failed");
        }

        // Streams are opened only for a new connection; an existing one keeps its streams.
        out = this.connection.openDataOutputStream();
        in  = this.connection.openDataInputStream();
    }

    /**
     * Closes in, out and the connection, ignoring close errors, and clears discovery results.
     */
    public void shutdown() {

        try {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing                    
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // nothing
                }
            }

            if (discovery != null) {
                discovery.clearResults();
            }

        } finally {
            in = null;
            out = null;
            connection = null;
        }
    }

}
