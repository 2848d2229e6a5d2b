/*
 * Stand-in for the content server: an HTTP server on this machine that answers the client's
 * requests through ContentService and serves the clip files as /clips?fileName=<clip id> (the
 * form MediaStorage takes the stored file's name from) with their Content-Length.
 *   java -cp talnoro-stubs.jar standin.server.ContentServer [port [data folder [store folder]]]
 * defaults: 8765, stubs/data/content, .run/server.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {
    private final HttpServer http;
    private final ContentService service;
    private volatile long clipPause;

    public ContentServer(int port, File dataDir, File storeDir) throws IOException {
        service = new ContentService(dataDir, storeDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = http.getAddress().getPort();
        service.setClipBase("http://localhost:" + bound + "/clips");
        service.setPeerAddress("localhost:" + bound);
        http.createContext("/", this::handle);
    }

    public ContentService service() {
        return service;
    }

    /** Sends the clips 8 KB at a time with this pause (ms) after each part, as a slow link does. */
    public void setClipPause(long millis) {
        clipPause = millis;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
        ContentService.log("listening on localhost:" + port());
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] reply;
            if (path.equals("/clips")) {
                File clip = service.clip(ContentService.parseQuery(ex.getRequestURI().getRawQuery()).get("fileName"));
                if (clip == null) {
                    send(ex, 404, "no such clip".getBytes());
                    return;
                }
                sendClip(ex, Files.readAllBytes(clip.toPath()));
                return;
            } else {
                byte[] body = null;
                if ("POST".equals(ex.getRequestMethod())) {
                    body = readAll(ex.getRequestBody());
                }
                reply = service.answer(ContentService.parseQuery(ex.getRequestURI().getRawQuery()), body);
            }
            send(ex, 200, reply);
        } catch (RuntimeException | IOException e) {
            ContentService.log("failed: " + e);
            send(ex, 500, String.valueOf(e).getBytes());
        }
    }

    private static void send(HttpExchange ex, int status, byte[] reply) throws IOException {
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private void sendClip(HttpExchange ex, byte[] clip) throws IOException {
        ex.sendResponseHeaders(200, clip.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < clip.length; off += 8192) {
                out.write(clip, off, Math.min(8192, clip.length - off));
                out.flush();
                Thread.sleep(clipPause);
            }
        } catch (IOException | InterruptedException e) {
            ContentService.log("clip not sent: " + e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/content");
        File store = new File(args.length > 2 ? args[2] : ".run/server");
        new ContentServer(port, data, store).start();
    }
}
