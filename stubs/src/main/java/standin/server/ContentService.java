/*
 * Stand-in for the content service that the phone client talks to: it answers the client's
 * requests (module + reqType, as RequestUrls builds them) from the data folder beside it
 * (stubs/data/content: server.properties with the accounts, known phones, friends and latest
 * version; channels/<guid>/channel.properties with the clip files and PNG icons of each
 * channel). A sign-in (verify-user-device, create-user) posts its password as the body. What the
 * client posts (interactions, debug logs) is written under a store folder so a run can read it
 * back. The HTTP server (ContentServer) and the PC peer share this class.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ContentService {
    private static final String IB = "http://www.talnoro.com";

    private final File dataDir;
    private final File storeDir;
    private final Properties data = new Properties();
    private String clipBase = "";
    private String peerAddress = "";

    public ContentService(File dataDir, File storeDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        storeDir.mkdirs();
        try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
            data.load(in);
        }
    }

    /** The address the clips are fetched from, e.g. http://localhost:8765/clips. */
    public void setClipBase(String clipBase) {
        this.clipBase = clipBase;
    }

    /** The host:port that get-peer-addr answers (the PC peer for Remote Desktop). */
    public void setPeerAddress(String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(pair);
                }
            }
        }
        return params;
    }

    /**
     * Answers one request. body is what a POST carried (null for a GET). Returns the reply's bytes
     * (UTF-8 text).
     */
    public synchronized byte[] answer(Map<String, String> q, byte[] body) throws IOException {
        String reply = answerText(q, body);
        log(q.get("reqType") + " -> " + reply.replace('\n', '|'));
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private String answerText(Map<String, String> q, byte[] body) throws IOException {
        String req = String.valueOf(q.get("reqType"));
        String user = q.get("userId");
        switch (req) {
        case "is-device-installable":
            return deviceInstallable(q.get("deviceName"), q.get("deviceConfig"));
        case "verify-user-device":
            return password(user) != null && body != null && password(user).equals(readUtf(body)) ? "OK" : "Unverified";
        case "create-user":
            return createUser(user, body == null ? null : readUtf(body), q.get("userEmail"));
        case "get-channel":
            return channels(q.get("channelGuid"), number(q.get("avail")), number(q.get("maxItemSize")),
                    number(q.get("maxItemAge")));
        case "get-friends-list":
            return friends(user);
        case "get-latest-device-app-ver":
            return data.getProperty("latestVersion", "");
        case "get-peer-addr":
            return peerAddress;
        case "get-username":
            return data.getProperty("peerUser", "");
        case "setUserInput":
        case "setUserDebugInfoLine":
            store(req, user, readUtf(body).getBytes(StandardCharsets.UTF_8));
            return "<ok/>";
        case "setUserDebugInfo":
            store(req, user, body);
            return "<ok/>";
        default:
            return "<error>unknown request " + req + "</error>";
        }
    }

    private String password(String user) {
        return user == null ? null : data.getProperty("user." + user);
    }

    private String deviceInstallable(String name, String config) {
        if (Arrays.asList(data.getProperty("unsupported", "").split(",")).contains(name)) {
            return "unsupported";
        }
        String known = name == null ? null : data.getProperty("device." + name);
        if (known == null) {
            return "error\nunknown phone " + name;
        }
        // A phone that already knows its configuration only learns its name; otherwise it gets both.
        return config != null ? "ok\n" + name : known + "\n" + name;
    }

    private String createUser(String user, String password, String email) {
        if (user == null || user.trim().isEmpty() || password == null || password.length() < 6) {
            return "Error\nInvalid registration\nA user name and a password of six or more characters are needed.";
        }
        if (password(user) != null) {
            return "Error\nUser exists\nThe user name " + user + " is taken.";
        }
        data.setProperty("user." + user, password);
        return "OK";
    }

    private String friends(String user) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><accnt><cnts>");
        String list = user == null ? "" : data.getProperty("friends." + user, "");
        for (String friend : list.split(",")) {
            if (!friend.trim().isEmpty()) {
                xml.append("<cnt user-id=\"").append(escape(friend.trim())).append("\"/>");
            }
        }
        return xml.append("</cnts></accnt>").toString();
    }

    /**
     * The channels (one, when a channel guid is given) as RSS, holding the clips that fit: none
     * larger than maxItemSize bytes, none older than maxItemAge days, and no more in all than avail
     * bytes (a limit below 1 is no limit).
     */
    private String channels(String guid, long avail, long maxItemSize, long maxItemAge) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\" xmlns:ib=\"" + IB + "\">");
        File[] dirs = new File(dataDir, "channels").listFiles(File::isDirectory);
        Arrays.sort(dirs);
        long used = 0;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        for (File dir : dirs) {
            if (guid != null && !guid.equals("null") && !guid.equals(dir.getName())) {
                continue;
            }
            Properties ch = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "channel.properties"))) {
                ch.load(in);
            }
            xml.append("<channel>").append(text("title", ch.getProperty("title")))
                    .append(text("link", ch.getProperty("link"))).append(text("description", ch.getProperty("description")))
                    .append(text("lastBuildDate", day.format(new Date())))
                    .append(text("ib:icon", icon(dir, ch.getProperty("icon")))).append(text("ib:guid", dir.getName()));
            File[] clips = dir.listFiles((d, n) -> !n.endsWith(".properties") && !n.endsWith(".png"));
            Arrays.sort(clips);
            for (File clip : clips) {
                String k = "item." + clip.getName() + ".";
                String date = ch.getProperty(k + "date", day.format(new Date(clip.lastModified())));
                long ageDays = 0;
                try {
                    ageDays = (System.currentTimeMillis() - day.parse(date).getTime()) / 86400000L;
                } catch (java.text.ParseException e) {
                    throw new IOException("bad date " + date + " of " + clip);
                }
                if ((maxItemSize > 0 && clip.length() > maxItemSize) || (maxItemAge > 0 && ageDays > maxItemAge)
                        || (avail > 0 && used + clip.length() > avail)) {
                    continue;
                }
                used += clip.length();
                xml.append("<item>").append(text("title", ch.getProperty(k + "title", clip.getName())))
                        .append(text("description", ch.getProperty(k + "description", "")))
                        .append(text("guid", dir.getName() + "-" + clip.getName())).append(text("pubDate", date))
                        .append("<enclosure url=\"").append(escape(clipBase + "?fileName=" + clipId(dir.getName() + "-" + clip.getName())))
                        .append("\" type=\"").append(mimeType(clip.getName())).append("\" length=\"").append(clip.length())
                        .append("\">").append(text("ib:icon", icon(dir, ch.getProperty(k + "icon"))))
                        .append(text("ib:duration", String.valueOf(durationMillis(clip))))
                        .append("</enclosure>");
                segments(xml, ch.getProperty(k + "segments"));
                commands(xml, ch.getProperty(k + "commands"));
                xml.append("</item>");
            }
            xml.append("</channel>");
        }
        return xml.append("</rss>").toString();
    }

    /** The address an icon file of the channel's folder is fetched from (as a clip is), or "" for none. */
    private String icon(File dir, String file) {
        return file == null || file.isEmpty() ? "" : clipBase + "?fileName=" + dir.getName() + "-" + file;
    }

    /** "name:start-end,…" (seconds) as an ib:seg-des list. */
    private static void segments(StringBuilder xml, String spec) {
        if (spec == null) {
            return;
        }
        xml.append("<ib:seg-des ib:units=\"s\">");
        for (String seg : spec.split(",")) {
            int colon = seg.indexOf(':');
            segment(xml, seg.substring(0, colon), seg.substring(colon + 1));
        }
        xml.append("</ib:seg-des>");
    }

    private static void segment(StringBuilder xml, String name, String range) {
        String[] se = range.split("-");
        xml.append("<ib:seg ib:name=\"").append(escape(name)).append("\" ib:start=\"").append(se[0])
                .append("\" ib:end=\"").append(se[1]).append("\"/>");
    }

    /** "key|name|description|type|start-end|param=value;…" entries, comma separated, as ib:cmd-des. */
    private static void commands(StringBuilder xml, String spec) {
        if (spec == null) {
            return;
        }
        xml.append("<ib:cmd-des>");
        for (String cmd : spec.split(",")) {
            String[] f = cmd.split("\\|", -1);
            xml.append("<ib:cmd ib:key=\"").append(f[0]).append("\" ib:name=\"").append(escape(f[1]))
                    .append("\" ib:desc=\"").append(escape(f[2])).append("\" ib:type=\"").append(f[3]).append("\">");
            segment(xml, f[1], f[4]);
            for (String param : f[5].split(";")) {
                if (!param.isEmpty()) {
                    int eq = param.indexOf('=');
                    xml.append("<ib:param name=\"").append(escape(param.substring(0, eq))).append("\" value=\"")
                            .append(escape(param.substring(eq + 1))).append("\"/>");
                }
            }
            xml.append("</ib:cmd>");
        }
        xml.append("</ib:cmd-des>");
    }

    /** The clip (or icon) file of an item guid (<channel>-<file name>) or of its clip id, or null. */
    public File clip(String name) {
        for (File dir : new File(dataDir, "channels").listFiles(File::isDirectory)) {
            for (File f : dir.listFiles((d, n) -> !n.endsWith(".properties"))) {
                String guid = dir.getName() + "-" + f.getName();
                if (guid.equals(name) || clipId(guid).equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The name the enclosure URL gives a clip (fileName=): a clip id made from the item guid, 34
     * characters before the extension with '-' at 7, 14 and 24, the form the client keeps its
     * clip files by.
     */
    static String clipId(String guid) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(guid.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            int dot = guid.lastIndexOf('.');
            return hex.substring(0, 7) + "-" + hex.substring(7, 13) + "-" + hex.substring(13, 22) + "-"
                    + hex.substring(22, 31) + (dot < 0 ? "" : guid.substring(dot));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String mimeType(String name) {
        return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mpg") ? "video/mpeg" : "video/3gpp";
    }

    /** The duration in ms from the clip's movie header box (mvhd): duration / timescale. */
    static long durationMillis(File clip) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(clip, "r")) {
            return boxDuration(f, 0, f.length());
        }
    }

    private static long boxDuration(RandomAccessFile f, long from, long to) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            String type = new String(new byte[] {f.readByte(), f.readByte(), f.readByte(), f.readByte()},
                    StandardCharsets.ISO_8859_1);
            if (size == 1) {
                size = f.readLong();
            } else if (size == 0) {
                size = to - pos;
            }
            if (type.equals("moov")) {
                return boxDuration(f, pos + 8, pos + size);
            }
            if (type.equals("mvhd")) {
                int version = f.readByte();
                f.skipBytes(3);
                if (version == 1) {
                    f.skipBytes(16);
                    long scale = f.readInt() & 0xffffffffL;
                    return f.readLong() * 1000 / scale;
                }
                f.skipBytes(8);
                long scale = f.readInt() & 0xffffffffL;
                return (f.readInt() & 0xffffffffL) * 1000 / scale;
            }
            pos += size;
        }
        return -1;
    }

    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A body the client wrote with writeUTF. */
    private static String readUtf(byte[] body) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
    }

    /** Appends what the client posted to store/<reqType>-<userId>, one post after the other. */
    private void store(String req, String user, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(storeDir, req + "-" + user), true)) {
            out.write(bytes);
            out.write('\n');
        }
    }

    private static String text(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void log(String line) {
        System.out.println("[content server] " + line);
    }
}
