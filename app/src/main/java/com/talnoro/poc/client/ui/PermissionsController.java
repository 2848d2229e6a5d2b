/*
 * Shows a form telling the user to change the application's permissions, using the device
 * profile's permission help text followed by fixed instructions. The constructor records the
 * screen current at that moment. commandAction returns to it on Back; on Skip it shows the given
 * return screen and calls SecuritySettingsScreen.restartInBackground; and on Close it ends the
 * MIDlet.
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

public final class PermissionsController implements CommandListener {
    private MboxMIDlet midlet;
    private Displayable previousScreen;

    private StringItem messageItem;
    private Form form;
    private Displayable returnScreen;

    public PermissionsController(final MboxMIDlet midlet, Displayable returnScreen) {
        this.returnScreen = returnScreen;

        this.midlet = midlet;

        Display display = Display.getDisplay(midlet);
        // Captured at construction rather than when the form is shown, so Back returns to the
        // screen that was current when this controller was made.
        previousScreen = display.getCurrent();

        // The help value is concatenated as is, so a missing profile entry would appear in the
        // message as "null".
        String help = (String) DeviceConfiguration.getInstance().getKeyProfile().getValue(DeviceProfile.KEY_PERMISSION_HELP);

        String info = help + " "
                + "Please close the application (right button), change the settings (using app manager), and restart it.";
        this.messageItem = new StringItem(null, info, Item.PLAIN);

        this.messageItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.messageItem.setLayout(Item.LAYOUT_LEFT);
    }

    public Displayable showPermissionsForm() {
        Display display = Display.getDisplay(midlet);

        // The form is built on the first call and reused afterwards, and it sends its own commands
        // to this controller.
        if (this.form == null) {
            this.form = new Form("Permissions Required");
            this.form.append(this.messageItem);
            this.form.addCommand(MidletScreen.skipCommand);
            this.form.addCommand(MidletScreen.closeCommand);
            this.form.addCommand(MidletScreen.backCommand);
            this.form.setCommandListener(this);
        }

        display.setCurrent(this.form);
        return this.form;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == MidletScreen.skipCommand) {
            // go back to the return screen and restart in the background
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(this.returnScreen);
            SecuritySettingsScreen.restartInBackground(this.midlet);
        } else if (command == MidletScreen.backCommand) {
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(this.previousScreen);
        } else if (command == MidletScreen.closeCommand) {
            // Close goes through the MboxMIDlet singleton rather than the midlet field.
            MboxMIDlet.getInstance().notifyDestroyed();
        }
    }
}
