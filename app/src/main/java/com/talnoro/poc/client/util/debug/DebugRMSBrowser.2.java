/*
 * Runs as a debug MIDlet whose form offers commands to inspect the debug log record store and to
 * test device features. startApp builds the log form and registers this object as listener;
 * commandAction sends each command to a helper and reports the result or any Exception through
 * showAlert, which returns to the log form once the user dismisses the alert. loadLog,
 * dumpLogToFile and clearLog all work on the same debug log store, reading it into the form,
 * writing it to a file, or deleting it. The remaining commands switch to a key-code canvas or a
 * choice-group form, or run file-system tests that append roots or timing lines to the log form.
 */
package com.talnoro.poc.client.util.debug;

import biz.dsei.mobilezoo.b;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.RecordStoreUtil;
import com.talnoro.poc.client.util.StringUtil;
import com.talnoro.poc.client.util.configuration.Configuration;
import com.talnoro.poc.client.util.io.FileUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own command listener, so every command added in startApp and showGuiTest is handled
 * by commandAction, which matches commands by identity through equals.
 */
public class DebugRMSBrowser extends MIDlet implements CommandListener {

    /**
     * The only EXIT-type command; it is also added to the GUI test form, so choosing Exit there
     * ends the whole MIDlet rather than returning to the log form.
     */
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private Command clearLogCommand = new Command("Clear log", Command.SCREEN, 0);
    private Command loadLogCommand = new Command("Load log", Command.SCREEN, 0);
    private Command dumpCommand = new Command("Dump to file", Command.SCREEN, 0);

    private Command listRootsCommand = new Command("List Roots", Command.SCREEN, 0);
    private Command speedTestCommand = new Command("Test JSR75 speed", Command.SCREEN, 0);
    private Command keyCodesCommand = new Command("key codes", Command.SCREEN, 0);
    private Command mobileZooCommand = new Command("MobileZoo", Command.SCREEN, 0);
    private Command platformCommand = new Command("Platform", Command.SCREEN, 0);
    private Command nokiaCommand = new Command("Nokia device", Command.SCREEN, 0);
    private Command guiTest1Command= new Command("Test Gui 1", Command.SCREEN, 0);
    private Command guiTest2Command= new Command("Test Gui 2", Command.SCREEN, 0);
    private Command guiTest3Command= new Command("Test Gui 3", Command.SCREEN, 0);

    /**
     * Holds every line appended by loadLog, listRoots and dumpBufferToFile, and is the screen that
     * showAlert returns to.
     */
    private Form logForm;
    public Display display;

    public DebugRMSBrowser() {
        // Created but never added to the form
        new Command("BT info", Command.SCREEN, 0);
    }

    /**
     * The application manager may call startApp again after a pause, and each call builds a fresh
     * log form, so lines appended earlier are dropped. Any Throwable is only printed, which can
     * leave no screen set.
     */
    protected void startApp() throws MIDletStateChangeException {
        try {
            display = Display.getDisplay(this);
            logForm = new Form("log");
            logForm.addCommand(exitCommand);
            logForm.addCommand(clearLogCommand);
            logForm.addCommand(loadLogCommand);
            logForm.addCommand(dumpCommand);
            logForm.addCommand(listRootsCommand);
            logForm.addCommand(speedTestCommand);
            logForm.addCommand(keyCodesCommand);
            logForm.addCommand(platformCommand);
            logForm.addCommand(nokiaCommand);
            logForm.addCommand(mobileZooCommand);
            logForm.addCommand(guiTest1Command);
            logForm.addCommand(guiTest2Command);
            logForm.addCommand(guiTest3Command);
            logForm.setCommandListener(this);
            display.setCurrent(logForm);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * The separator line is appended before the records, so repeated loads stay visually apart on
     * the same form. The store is opened with create set to true, so a missing store is created
     * empty and a load then shows only the separator.
     */
    private void loadLog() throws RecordStoreException {
        StringItem item = new StringItem(null, "^^^^^^^^^");
        item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        logForm.append(item);

        RecordStore store = RecordStore.openRecordStore("debug_log", true);
        // With no filter and no comparator, the enumeration order is left to the implementation,
        // so lines need not appear in the order they were written.
        RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
        while (recordEnum.hasNextElement()) {
            byte[] record = recordEnum.nextRecord();
            // Decodes the record bytes with the platform default encoding.
            appendLogLine(new String(record));
        }
        store.closeRecordStore();
    }

    /**
     * Uses the same layout as the separator and root lines, but adds a small plain font so long
     * log lines take less space.
     */
    private void appendLogLine(String text) {
        StringItem textItem = new StringItem(null, text);
        textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        textItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        logForm.append(textItem);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Exceptions from any branch become an "Error" alert plus a stack trace. Errors that are not
     * Exceptions are not caught here. The alert in each branch is shown only after its helper has
     * returned without throwing.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command.equals(exitCommand)) {
                this.notifyDestroyed();
            } else if (command.equals(loadLogCommand)) {
                loadLog();
                showAlert("Messages loaded", "Done loading messages");
            } else if (command.equals(clearLogCommand)) {
                clearLog();
                showAlert("Cleared", "Log Cleared");
            } else if (command.equals(listRootsCommand)) {
                listRoots();
            } else if (command.equals(platformCommand)) {
                showAlert("Platform", Configuration.getInstance().getPlatform());
            } else if (command.equals(nokiaCommand)) {
                showAlert("Nokia Device", Configuration.getInstance().getNokiaDevice());
            } else if (command.equals(keyCodesCommand)) {
                Canvas canvas = new Canvas() {

                    private String keyText = "[Press keys]";
                    private Font font;

                    {
                        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    }

                    // The white fill and black border cover the canvas, and the text is centred
                    // horizontally with its baseline at half the height.
                    public final void paint(Graphics graphics) {
                        int w = this.getWidth();
                        int h = this.getHeight();
                        graphics.setGrayScale(255);
                        graphics.fillRect(0, 0, w - 1, h - 1);
                        graphics.setGrayScale(0);
                        graphics.drawRect(0, 0, w - 1, h - 1);
                        graphics.setFont(font);
                        int x = w / 2;
                        int y = h / 2;
                        graphics.drawString(this.keyText, x, y, Graphics.HCENTER | Graphics.BASELINE);
                    }

                    // getGameAction returns 0 for keys the device maps to no game action, which
                    // falls to the default case. For example, a key with code 53 that the device
                    // maps to FIRE shows "FIRE:53".
                    protected final void keyPressed(int code) {
                        int gameCode = this.getGameAction(code);
                        switch (gameCode) {
                            case Canvas.DOWN:
                                keyText = "DOWN";
                                break;
                            case Canvas.UP:
                                keyText = "UP";
                                break;
                            case Canvas.LEFT:
                                keyText = "LEFT";
                                break;
                            case Canvas.RIGHT:
                                keyText = "RIGHT";
                                break;
                            case Canvas.FIRE:
                                keyText = "FIRE";
                                break;
                            case Canvas.GAME_A:
                                keyText = "GAME_A";
                                break;
                            case Canvas.GAME_B:
                                keyText = "GAME_B";
                                break;
                            case Canvas.GAME_C:
                                keyText = "GAME_C";
                                break;
                            case Canvas.GAME_D:
                                keyText = "GAME_D";
                                break;
                            default:
                                keyText = "OTHER";
                        }

                        keyText = keyText + ":" + code;
                        this.repaint();
                    }
                };
                display.setCurrent(canvas);
            } else if (command.equals(speedTestCommand)) {
                // This command writes a large zero buffer to a file and logs timestamps, rather
                // than dumping the log.
                dumpBufferToFile();
            } else if (command.equals(mobileZooCommand)) {
                showMobileZoo();
            } else if (command.equals(guiTest1Command)) {
                showGuiTest();
            } else if (command.equals(guiTest2Command)) {
                showGuiTest();
            } else if (command.equals(guiTest3Command)) {
                showGuiTest();
            } else if (command.equals(dumpCommand)) {
                dumpLogToFile();
                // The path in this message must match the one hard-coded in dumpLogToFile.
                showAlert("File Dumped", "Dumped log file at: " + "file:///E:/Temp/debug_log.txt");
            }


        } catch (Exception e) {
            showAlert("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The choice group allows multiple selections and wraps text, so the long first entry is shown
     * over several lines. setFont takes an element index, so it has to follow append for that
     * index to exist.
     */
    private void showGuiTest() {
        String[] limitParameters= {"50 bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla", "100", "200", "300", "500"};
        Form guiForm= new Form("Gui Test");
        final ChoiceGroup monthlyLimitGroup =
                new ChoiceGroup("Monthly Download Limit (MB):",
                Choice.MULTIPLE);
        Font smallPlainFont;
        smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        monthlyLimitGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int count= 0; count < limitParameters.length; count++) {
            String limitParameter= limitParameters[count];
            monthlyLimitGroup.append(limitParameter, null);
            monthlyLimitGroup.setFont(count, smallPlainFont);
        }

        guiForm.append(monthlyLimitGroup);
        guiForm.addCommand(exitCommand);
        guiForm.setCommandListener(this);
        display.setCurrent(guiForm);
    }

    private void showMobileZoo() {
        // Settings has to be initialised here because the version and build number properties are
        // read a few lines below.
        Settings.initialize(this);
        Canvas canvas = new Canvas() {

            private String keyText = "[Press keys]";
            private Font font;

            {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }

            public final void paint(Graphics graphics) {
                int w = this.getWidth();
                int h = this.getHeight();
                graphics.setGrayScale(255);
                graphics.fillRect(0, 0, w - 1, h - 1);
                graphics.setGrayScale(0);
                graphics.drawRect(0, 0, w - 1, h - 1);
                graphics.setFont(font);
                int x = w / 2;
                int y = h / 2;
                graphics.drawString(this.keyText, x, y, Graphics.HCENTER | Graphics.BASELINE);
            }

            protected final void keyPressed(int code) {
                int gameCode = this.getGameAction(code);
                switch (gameCode) {
                    case Canvas.DOWN:
                        keyText = "DOWN";
                        break;
                    case Canvas.UP:
                        keyText = "UP";
                        break;
                    case Canvas.LEFT:
                        keyText = "LEFT";
                        break;
                    case Canvas.RIGHT:
                        keyText = "RIGHT";
                        break;
                    case Canvas.FIRE:
                        keyText = "FIRE";
                        break;
                    case Canvas.GAME_A:
                        keyText = "GAME_A";
                        break;
                    case Canvas.GAME_B:
                        keyText = "GAME_B";
                        break;
                    case Canvas.GAME_C:
                        keyText = "GAME_C";
                        break;
                    case Canvas.GAME_D:
                        keyText = "GAME_D";
                        break;
                    default:
                        keyText = "OTHER";
                }

                keyText = keyText + ":" + code;
                this.repaint();
            }
        };
        display.setCurrent(canvas);

        // The version argument joins the version and build number properties with a slash, giving
        // for example "1.2/345".
        new b("vendor.example", "Example Messenger", Settings.getProperty("version") + "/" + Settings.getProperty("buildNumber"), null, this, canvas, true).a();
    }

    /**
     * Logs a timestamp before the write, after the flush and after the close, so the gaps between
     * the three lines give the write time and the close time for the 200000 zero bytes.
     */
    private void dumpBufferToFile() throws IOException {
        byte[] buffer = new byte[200000];
        String filePath = "file:///E:/Videos/test.3gp";
        FileConnection file = FileUtil.openFile(filePath, true);
        OutputStream out = file.openOutputStream();
        appendLogLine("dumping buffer to " + file.getPath());
        appendLogLine(StringUtil.format((Object) new Date()));
        out.write(buffer);
        out.flush();
        appendLogLine(StringUtil.format((Object) new Date()));
        out.close();
        appendLogLine(StringUtil.format((Object) new Date()));
    }

    private void listRoots() {
        // Runs on its own thread so commandAction returns at once. Each root is appended to the
        // log form from that thread as a separate line.
        Thread thread = new Thread(new Runnable() {

            public final void run() {
                String[] roots = FileUtil.listRoots();

                for (int i = 0; i < roots.length; i++) {
                    String root = roots[i];
                    StringItem item = new StringItem(null, root);
                    item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                    logForm.append(item);
                }

            }
        });
        thread.start();
    }

    /**
     * Alert.FOREVER keeps the alert up until the user dismisses it. Passing logForm as the next
     * screen means the display returns to the log form even if the command came from the canvas or
     * the GUI test form.
     */
    private void showAlert(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display display2 = Display.getDisplay(this);
        display2.setCurrent(alert, logForm);
    }

    /**
     * Only the form is cleared first. If deleting the store throws, commandAction shows the error
     * and the records remain.
     */
    private void clearLog() throws RecordStoreException {
        logForm.deleteAll();
        RecordStoreUtil.deleteStore("debug_log");
    }

    /**
     * Static because it uses only the file and the record store, not the form. An existing file is
     * deleted and created again, so each dump replaces the previous contents.
     */
    private static void dumpLogToFile() throws IOException, RecordStoreException {
        FileConnection file = (FileConnection) Connector.open("file:///E:/Temp/debug_log.txt", Connector.READ_WRITE);
        if (file.exists()) {
            file.delete();
        }
        file.create();
        DataOutputStream dataOut = file.openDataOutputStream();


        RecordStore store = RecordStore.openRecordStore("debug_log", true);
        RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
        while (recordEnum.hasNextElement()) {
            byte[] record = recordEnum.nextRecord();
            String line = new String(record);
            // writeChars writes each character as two big-endian bytes with no length prefix. For
            // example, a record "ab" produces six bytes including the newline.
            dataOut.writeChars(line + "\n");
        }

        // The data stream is closed before the file connection and the record store is closed
        // last, once every record has been written.
        dataOut.flush();
        dataOut.close();
        file.close();
        store.closeRecordStore();
    }
}
