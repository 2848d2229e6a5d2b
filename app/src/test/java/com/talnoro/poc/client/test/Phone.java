package com.talnoro.poc.client.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.server.ContentServer;

import com.talnoro.poc.client.util.ui.ThumbList;

/**
 * Runs one MIDlet of the suite in MicroEmulator's headless device, with the suite's JAD (plus
 * overrides), record stores in memory and a temporary folder as the JSR-75 file root (its roots
 * are c/ and e/), and drives its screens as a user would.
 */
public final class Phone {
    public static final String JAD = "src/main/jad/suite.jad";

    /**
     * Folders (paths under the file root, e.g. "e:/videos/talnoro", the media folder of the
     * generic profile) that start makes before the MIDlet starts.
     */
    public static String[] folders = {};

    /** Record stores in files, whose opens and closes pair up as on a phone, rather than in memory. */
    public static boolean fileRecordStores;

    /** The home of the next start (its file roots under .microemulator/filesystem); null: a new one. */
    public static File nextHome;

    public final File home;

    private Phone(File home) {
        this.home = home;
    }

    /**
     * Starts the MIDlet; each pair in overrides replaces (or, with a null value, removes) a JAD
     * property.
     */
    public static Phone start(String midletClass, String[] overrides) throws IOException {
        return start(midletClass, overrides, "org.microemu.cldc.file.FileSystem", false);
    }

    /**
     * Starts the MIDlet with another JSR-75 file system implementation (such as
     * PromptingFileSystem) in place of MicroEmulator's own.
     */
    public static Phone start(String midletClass, String[] overrides, String fileSystem)
            throws IOException {
        return start(midletClass, overrides, fileSystem, false);
    }

    /**
     * With seeded, the record stores are files, and SeedBin first fills the media bin in them as
     * the first sync would (in a JVM of its own) and marks the Startup Wizard as walked.
     */
    public static Phone start(String midletClass, String[] overrides, boolean seeded) throws IOException {
        return start(midletClass, overrides, "org.microemu.cldc.file.FileSystem", seeded);
    }

    private static Phone start(String midletClass, String[] overrides, String fileSystem, boolean seeded)
            throws IOException {
        File home = nextHome != null ? nextHome : File.createTempFile("phone", "");
        nextHome = null;
        home.delete();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        for (int i = 0; i < folders.length; i++) {
            new File(home, ".microemulator/filesystem/" + folders[i]).mkdirs();
        }
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("sms.outbox", new File(home, "sms-outbox.txt").getAbsolutePath());
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream(JAD);
        jad.load(in);
        in.close();
        for (int i = 0; overrides != null && i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                jad.remove(overrides[i]);
            } else {
                jad.setProperty(overrides[i], overrides[i + 1]);
            }
        }
        File jadFile = new File(home, "suite.jad");
        FileOutputStream out = new FileOutputStream(jadFile);
        for (java.util.Iterator it = jad.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            out.write((key + ": " + jad.getProperty(key) + "\n").getBytes("UTF-8"));
        }
        out.close();
        String[] args = {"--appclassloader", "system", "--propertiesjad", jadFile.getAbsolutePath(),
                "--impl", fileSystem, "--impl", "standin.midp.SocketProtocol", "--rms", seeded || fileRecordStores ? "file" : "memory", midletClass};
        if (seeded) {
            String[] seed = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "-Duser.home=" + home, "-Djava.awt.headless=true", "-Dseed.wizardDone=true",
                    "-Dseed.content=" + new File("../stubs/data/content").getAbsolutePath(), Headless.class.getName()};
            java.util.List command = new java.util.ArrayList(java.util.Arrays.asList(seed));
            command.addAll(java.util.Arrays.asList(args));
            command.set(command.size() - 1, SeedBin.class.getName());
            try {
                if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
                    throw new IOException("seeding the media bin failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        Headless.main(args);
        return new Phone(home);
    }

    /**
     * Starts the content server stand-in on a free loopback port with the data in
     * stubs/data/content; a test passes its port as the JAD's servicePort.
     */
    public static ContentServer contentServer() throws IOException {
        File store = File.createTempFile("server", "");
        store.delete();
        ContentServer server = new ContentServer(0, new File("../stubs/data/content"), store);
        server.start();
        return server;
    }

    public File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /**
     * Waits until the current screen's title (or, for an alert-less screen, its class name)
     * contains the text, and returns it.
     */
    public Displayable waitFor(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        Displayable d = null;
        while (System.currentTimeMillis() < end) {
            d = current();
            if (d != null && describe(d).indexOf(text) >= 0) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no screen with \"" + text + "\"; showing " + describe(current()));
    }

    /**
     * Waits until the current screen's title is the text, and returns the screen.
     */
    public Displayable waitForTitle(String title, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no screen titled \"" + title + "\"; showing " + describe(current()));
    }

    public static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuffer s = new StringBuffer(d.getClass().getName()).append(": ").append(d.getTitle());
        if (d instanceof javax.microedition.lcdui.Alert) {
            s.append(": ").append(((javax.microedition.lcdui.Alert) d).getString());
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) {
                s.append(" [").append(list.getString(i)).append(']');
            }
        } else if (d instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) d;
            for (int i = 0; i < form.size(); i++) {
                javax.microedition.lcdui.Item item = form.get(i);
                s.append(" [").append(item.getLabel());
                if (item instanceof javax.microedition.lcdui.StringItem) {
                    s.append(' ').append(((javax.microedition.lcdui.StringItem) item).getText());
                } else if (item instanceof ThumbList) {
                    String[][] rows = (String[][]) field(item, "texts");
                    int[] marks = (int[]) field(item, "statuses");
                    for (int k = 0; k < rows.length; k++) {
                        s.append(" {").append(rows[k][0]).append(" | ").append(rows[k][1]).append(" | ")
                                .append(marks[k]).append('}');
                    }
                }
                if (item instanceof ChoiceGroup) {
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                        s.append(" <").append(((ChoiceGroup) item).getString(j)).append('>');
                    }
                }
                s.append(']');
            }
        }
        return s.toString();
    }

    public static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
            m.setAccessible(true);
            return (Vector) m.invoke(d, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the command with this label on the current screen.
     */
    public void command(String label) {
        Displayable d = current();
        Vector cmds = commands(d);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (label.equals(c.getLabel())) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + describe(d));
    }

    /**
     * Selects the row of the current List that starts with the text and fires its select command.
     */
    public void select(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                display().commandAction(selectCommand(list), list);
                return;
            }
        }
        throw new AssertionError("no row \"" + row + "\" in " + describe(list));
    }

    /**
     * Selects the entry that starts with the text in the first choice group of the current Form.
     */
    public void choose(String entry) {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).startsWith(entry)) {
                        group.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice \"" + entry + "\" on " + describe(form));
    }

    /** The command a select key fires on the list: SELECT_COMMAND or the one set by setSelectCommand. */
    private static Command selectCommand(List list) {
        try {
            java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
            f.setAccessible(true);
            return (Command) f.get(list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves to the row of the current form's thumbnail list whose title starts with the text, as
     * the phone's arrow keys do (MicroEmulator gives a CustomItem no focus, so no key reaches it).
     */
    public ThumbList highlightRow(String row) {
        ThumbList list = (ThumbList) ((javax.microedition.lcdui.Form) current()).get(0);
        String[][] rows = (String[][]) field(list, "texts");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].startsWith(row)) {
                list.setSelectedIndex(i, true);
                return list;
            }
        }
        throw new AssertionError("no row \"" + row + "\" in " + describe(current()));
    }

    /**
     * Moves to the row and presses the select key on it.
     */
    public void pick(String row) {
        ThumbList list = highlightRow(row);
        try {
            Method select = javax.microedition.lcdui.Item.class.getDeclaredMethod("select", new Class[0]);
            select.setAccessible(true);
            select.invoke(list, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Highlights the row of the current List that starts with the text, without choosing it.
     */
    public void highlight(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row \"" + row + "\" in " + describe(list));
    }

    /**
     * The item of the current Form with this label.
     */
    public javax.microedition.lcdui.Item item(String label) {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item \"" + label + "\" on " + describe(form));
    }

    /**
     * Enters the text into the current Form's text field with this label.
     */
    public void type(String label, String text) {
        ((javax.microedition.lcdui.TextField) item(label)).setString(text);
    }

    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /**
     * Reads the stream to its end, in buffers, as a player or a copy loop does.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
