/*
 * Stand-in for the phone's native helper (talnoro_jni) that JniClient, JniOutputStream and
 * JniStreamConnection talk to: a server on this machine's loopback that does each request's work
 * on a folder standing for the phone's drives (drive E: is the folder's E:, which is also the
 * emulator's JSR-75 root E:/, so both reach the same files) and answers one big-endian int, 0 or
 * a negative Symbian error code. The request types are the ones the client's call sites send:
 *   3 path                 hand the clip to the phone's own player (-1: no such file)
 *   4 path, padded, length then the padded data: write the file (-12: no such folder)
 *   5 path                 delete the file, or the folder with its files (-1 / -12: not there)
 *   6 path                 create the folder (0 also when it is there)
 *   7                      free memory, in bytes
 *   10                     1 while the player plays a clip, else 0
 * The phone's player is a plain stand-in: it holds the clip's bytes in memory for the play time,
 * so the free memory drops by the clip's size while it plays.
 *   java -cp talnoro-stubs.jar standin.jni.NativeHelper [port [folder [memory [play seconds]]]]
 * defaults: 8100, .run/home/.microemulator/filesystem, 16000000 bytes, 10 seconds.
 */
package standin.jni;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class NativeHelper {
    private final ServerSocket server;
    private final File root;
    private long memory;
    private final long playMillis;
    private byte[] playing;
    private long playingUntil;

    public NativeHelper(int port, File root, long memory, long playMillis) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.root = root;
        this.memory = memory;
        this.playMillis = playMillis;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The phone's memory that the other applications leave free. */
    public synchronized void setMemory(long memory) {
        this.memory = memory;
    }

    public void start() {
        log("listening on localhost:" + port() + ", drives in " + root);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread h = new Thread(() -> serve(s));
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int type = in.readInt();
            int result;
            String path = "";
            if (type == 3 || type == 4 || type == 5 || type == 6) {
                byte[] name = new byte[in.readInt()];
                in.readFully(name);
                path = new String(name, "ISO-8859-1").trim();
            }
            File file = file(path);
            switch (type) {
                case 3:
                    result = play(file);
                    break;
                case 4:
                    byte[] data = new byte[in.readInt()];
                    int length = in.readInt();
                    in.readFully(data);
                    result = write(file, data, length);
                    break;
                case 5:
                    result = delete(file);
                    break;
                case 6:
                    result = file.isDirectory() || file.mkdirs() ? 0 : -12;
                    break;
                case 7:
                    result = (int) Math.min(Integer.MAX_VALUE, freeMemory());
                    break;
                case 10:
                    result = isPlaying() ? 1 : 0;
                    break;
                default:
                    result = -5;
            }
            log("request " + type + " " + path + " -> " + result);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(result);
            out.flush();
        } catch (EOFException e) {
            // a connection that sent no request (a probe whether the helper listens)
        } catch (IOException e) {
            log("request failed: " + e);
        }
    }

    /** A native path (E:\a\b, or \e\a\b) as a file under the folder, where the JSR-75 root E:/ (e/) has it. */
    private File file(String path) {
        return new File(root, path.replace('\\', '/'));
    }

    private synchronized int play(File clip) throws IOException {
        if (!clip.isFile()) {
            return -1;
        }
        playing = Files.readAllBytes(clip.toPath());
        playingUntil = System.currentTimeMillis() + playMillis;
        return 0;
    }

    private synchronized boolean isPlaying() {
        if (playing != null && System.currentTimeMillis() >= playingUntil) {
            playing = null;
        }
        return playing != null;
    }

    private synchronized long freeMemory() {
        return memory - (isPlaying() ? playing.length : 0);
    }

    private static int write(File file, byte[] data, int length) throws IOException {
        if (!file.getParentFile().isDirectory()) {
            return -12;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, length);
        }
        return 0;
    }

    private static int delete(File file) {
        if (!file.exists()) {
            return file.getParentFile().isDirectory() ? -1 : -12;
        }
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        return file.delete() ? 0 : -21;
    }

    private static void log(String message) {
        System.out.println("native helper: " + message);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8100;
        File root = new File(args.length > 1 ? args[1] : ".run/home/.microemulator/filesystem");
        long memory = args.length > 2 ? Long.parseLong(args[2]) : 16000000L;
        long play = args.length > 3 ? Long.parseLong(args[3]) : 10L;
        new NativeHelper(port, root, memory, play * 1000L).start();
        // the server's threads are daemons: keep the process alive
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
