/*
 * Shows a form saying that permissions are missing. The message joins device-specific help text
 * from the key profile with a fixed instruction to close, change the settings and restart. It
 * remembers the displayable that was current at construction so Back can return to it. Skip moves
 * on to a given continuation screen and starts a background restart. The form is built on the
 * first show() and reused after that.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class PermissionsScreen implements CommandListener {
    private MboxMIDlet midlet;
    private Displayable previousScreen;
    private StringItem messageItem;
    private Form form;
    private Displayable continueScreen;

    public PermissionsScreen(MboxMIDlet midlet, Displayable continueScreen) {
        this.continueScreen = continueScreen;
        this.midlet = midlet;
        // Captured at construction time, not at show(), so Back returns to whatever was current
        // when this object was created.
        previousScreen = Display.getDisplay(midlet).getCurrent();
        DeviceConfiguration globalConf = DeviceConfiguration.getInstance();
        DeviceProfile conf = globalConf.getKeyProfile();
        // If the profile has no entry, string concatenation puts the text "null" at the start of
        // the message.
        String help = (String) conf
            .getValue(DeviceProfile.KEY_PERMISSION_HELP);
        String msg = help
            + " "
            + "Please close the application (right button), change the settings (using app manager), and restart it.";
        messageItem = new StringItem(null, msg, Item.PLAIN);
        messageItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        messageItem.setLayout(Item.LAYOUT_LEFT);
    }

    public Displayable show() {
        // The form is built once, so repeated show() calls reuse the same form and commands.
        if (form == null) {
            form = new Form("Permissions Required");
            form.append(messageItem);
            // add "skip" command...
            form.addCommand(MidletScreen.skipCommand);
            form.addCommand(MidletScreen.closeCommand);
            form.addCommand(MidletScreen.backCommand);
            form.setCommandListener(this);
        }
        Display.getDisplay(midlet).setCurrent(form);
        return form;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == MidletScreen.skipCommand) {
            // The continuation screen is made current before the background restart is requested.
            Display.getDisplay(midlet).setCurrent(continueScreen);
            SecuritySettingsScreen.restartInBackground(midlet);
            return;
        }
        else if (cmd == MidletScreen.backCommand) {
            Display.getDisplay(midlet).setCurrent(previousScreen);
            return;
        }
        else if (cmd == MidletScreen.closeCommand) {
            // notifyDestroyed ends the MIDlet directly; per MIDP, destroyApp is not called first.
            MboxMIDlet.getInstance().notifyDestroyed();
            return;
        }
    }

}
