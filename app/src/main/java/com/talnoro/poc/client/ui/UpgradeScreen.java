/*
 * Shows an "Incompatible Version" form with the splash image, when it loads, and a message, then
 * reacts to its commands. Close exits the app. WebInstaller first opens the URL from the JAR_WAP
 * application property and then exits. Ignore passes skipCommand to the MIDlet's own
 * commandAction. showCommands adds Close and WebInstaller to the form, and showIgnore adds Ignore.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.util.ui.FormUtil;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class UpgradeScreen implements CommandListener {
    private MboxMIDlet midlet;
    private String message;
    private boolean showCommands;
    private boolean showIgnore;
    private Command webInstallerCommand;
    private Command ignoreCommand;

    public UpgradeScreen(final MboxMIDlet midlet, final String message, final boolean showCommands, final boolean showIgnore) {
        this.midlet = midlet;
        this.message = message;
        this.showCommands = showCommands;
        this.showIgnore = showIgnore;
        this.webInstallerCommand = new Command("WebInstaller", 4, 1);
        this.ignoreCommand = new Command("Ignore", Command.SCREEN, 2);
    }

    public final void show() {
        final Form form = new Form("Incompatible Version");
        try {
            // A missing or unreadable splash image is skipped, and the form shows only the
            // message.
            final Image image = Image.createImage("/images/splash.png");
            form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
        catch (IOException ex) {}
        final StringItem stringItem;
        (stringItem = new StringItem(null, this.message, Item.PLAIN)).setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        stringItem.setLayout(Item.LAYOUT_CENTER);
        form.append(stringItem);
        if (this.showCommands) {
            form.addCommand(MidletScreen.closeCommand);
            form.addCommand(this.webInstallerCommand);
        }
        if (this.showIgnore) {
            form.addCommand(this.ignoreCommand);
        }
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    /**
     * Commands are compared by identity, so only these three command objects have any effect.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == MidletScreen.closeCommand || command == this.webInstallerCommand) {
            if (command == this.webInstallerCommand) {
                FormUtil.openUrl(this.midlet, this.midlet.getAppProperty("JAR_WAP"));
            }
            this.midlet.exitApp();
        } else if (command == this.ignoreCommand) {
            // Ignore goes on through the MIDlet's skipCommand branch.
            this.midlet.commandAction(MidletScreen.skipCommand, displayable);
        }
    }
}
