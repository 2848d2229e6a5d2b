/*
 * Stand-in for the phone's "socket://" connections, registered with MicroEmulator through
 * "--impl standin.midp.SocketProtocol". The emulator's own socket connection hands out the
 * socket's streams as they are, so closing the output stream closes the whole socket; on the
 * phone (MIDP 2.0) a connection's input and output streams close independently and the connection
 * stays open until it is closed itself. The native helper's requests rely on that: the client
 * closes its output stream, then reads the answer.
 */
package standin.midp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SocketProtocol extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("socket", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String address = name.substring("socket://".length());
        int colon = address.lastIndexOf(':');
        return new Client(new Socket(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))));
    }

    static class Client implements SocketConnection {
        private final Socket socket;

        Client(Socket socket) {
            this.socket = socket;
        }

        public InputStream openInputStream() throws IOException {
            return new FilterInputStream(socket.getInputStream()) {
                public void close() throws IOException {
                    if (!socket.isClosed() && !socket.isInputShutdown()) {
                        socket.shutdownInput();
                    }
                }
            };
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            return new FilterOutputStream(socket.getOutputStream()) {
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    if (!socket.isClosed() && !socket.isOutputShutdown()) {
                        out.flush();
                        socket.shutdownOutput();
                    }
                }
            };
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() throws IOException {
            socket.close();
        }

        public void setSocketOption(byte option, int value) throws IOException {
            if (option == SNDBUF) {
                socket.setSendBufferSize(value);
            }
        }

        public int getSocketOption(byte option) throws IOException {
            return option == SNDBUF ? socket.getSendBufferSize() : -1;
        }

        public String getLocalAddress() {
            return socket.getLocalAddress().getHostAddress();
        }

        public int getLocalPort() {
            return socket.getLocalPort();
        }

        public String getAddress() {
            return socket.getInetAddress().getHostAddress();
        }

        public int getPort() {
            return socket.getPort();
        }
    }
}
