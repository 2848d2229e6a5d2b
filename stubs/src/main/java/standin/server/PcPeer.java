/*
 * Stand-in for the PC program that the phone pairs and syncs with over Bluetooth: a Bluetooth
 * device (JSR-82 through BlueCove; bluecove-emu's emulated stack with bluecove.stack=emulator) that
 * is discoverable, offers the RFCOMM service the client searches for on an authenticated link (the
 * phone pairs only with a PC that authenticates) and answers the framed requests of each
 * connection, one connection after the other:
 *   request: writeUTF(url or path), writeUTF("get" | "post"); a post carries writeUTF(text), or
 *            writeInt(n) and n bytes for setUserDebugInfo (the only request that posts bytes).
 *   reply:   writeInt(n) and n bytes.
 * A request URL (RequestUrls: reqType and the other parameters in its query) is answered by
 * ContentService, as the content server answers it, from the same data folder (get-username gives
 * server.properties' peerUser). Anything else is a clip's enclosure URL, which names the clip file
 * under this PC's clip folder; a clip it has not is answered with 0 bytes.
 *   java -Dbluecove.stack=emulator ... standin.server.PcPeer [data folder [store folder]]
 * defaults: stubs/data/content, .run/server.
 */
package standin.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class PcPeer implements Runnable {
    /** The 128-bit UUID of the service the client searches for. */
    public static final String SERVICE_UUID = "402882E40E50F913010E50F918660013";

    private final ContentService service;
    private final String clipDir;
    private StreamConnectionNotifier notifier;

    public PcPeer(ContentService service, File dataDir) {
        this.service = service;
        clipDir = new File(dataDir, "channels").getAbsoluteFile().toPath().normalize().toString();
        service.setClipBase(clipDir);
    }

    /** Makes this device discoverable and offers the service, on authenticated links. */
    public void open() throws IOException {
        open(true);
    }

    /**
     * As open(); with authenticate false the links are not authenticated, as with a PC that fails
     * or refuses the phone's authentication.
     */
    public void open(boolean authenticate) throws IOException {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:"
                + SERVICE_UUID + ";name=PC sync;authenticate=" + authenticate);
        ContentService.log("PC peer \"" + local.getFriendlyName() + "\" offers "
                + local.getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }

    /** Answers the connections, one after the other, until the service is closed. */
    public void run() {
        try {
            while (true) {
                StreamConnection conn = notifier.acceptAndOpen();
                try {
                    serve(conn.openDataInputStream(), conn.openDataOutputStream());
                } catch (EOFException e) {
                    // the phone closed the connection
                } catch (IOException e) {
                    ContentService.log("connection failed: " + e);
                } finally {
                    conn.close();
                }
            }
        } catch (IOException e) {
            ContentService.log("PC peer closed: " + e);
        }
    }

    public void close() throws IOException {
        notifier.close();
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            String request = in.readUTF();
            String method = in.readUTF();
            int query = request.indexOf('?');
            Map<String, String> params = ContentService.parseQuery(query < 0 ? null : request.substring(query + 1));
            byte[] reply;
            if (!params.containsKey("reqType")) {
                // a clip's enclosure URL: it names the clip by its fileName parameter, or by its
                // path under the clip folder
                String name = params.containsKey("fileName") ? params.get("fileName")
                        : request.startsWith(clipDir + "/") ? request.substring(clipDir.length() + 1) : null;
                File clip = name == null ? null : service.clip(name);
                reply = clip == null ? new byte[0] : Files.readAllBytes(clip.toPath());
            } else {
                byte[] body = null;
                if ("post".equals(method)) {
                    // setUserDebugInfo posts its bytes; every other post is one writeUTF string,
                    // handed on as written.
                    boolean bytes = "setUserDebugInfo".equals(params.get("reqType"));
                    int n = bytes ? in.readInt() : in.readUnsignedShort();
                    int at = bytes ? 0 : 2;
                    body = new byte[at + n];
                    if (!bytes) {
                        body[0] = (byte) (n >> 8);
                        body[1] = (byte) n;
                    }
                    in.readFully(body, at, n);
                }
                try {
                    reply = service.answer(params, body);
                } catch (IOException | RuntimeException e) {
                    reply = ("<error>" + ContentService.escape(String.valueOf(e)) + "</error>").getBytes(StandardCharsets.UTF_8);
                }
            }
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data/content");
        File store = new File(args.length > 1 ? args[1] : ".run/server");
        PcPeer peer = new PcPeer(new ContentService(data, store), data);
        peer.open();
        peer.run();
    }
}
