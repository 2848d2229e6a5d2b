/*
 * Screen for sharing an item with friends from the stored account list, or for recommending the
 * service by SMS. The constructor builds a single Form. When sharing is enabled, it shows an
 * exclusive choice between the two routes at step 0; otherwise it goes straight to the friends
 * view. OK is routed by step: step 0 swaps the form contents for the chosen route, step 1 records
 * one share per selected friend for the next sync, and step 2 sends the SMS. Results appear in
 * modal alerts, and any command on them pops this screen.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.account.Account;
import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.account.AccountRecord;
import com.talnoro.poc.client.communication.wma.SmsSender;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.ui.ScreenUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ShareScreen extends BaseScreen {
    private Item friendsChoice;
    private TextField phoneField;
    private TextField messageField;
    private String itemId;
    // 0: choosing how to share, 1: sharing with users, 2: sharing by SMS
    private int step;
    private ChoiceGroup optionsGroup;
    /**
     * The same array instance is returned on every show, so updateCommands does not re-install
     * these commands each time.
     */
    private Command[] commands = new Command[] {
        okCommand, backCommand
    };

    protected ShareScreen(MIDlet midlet) {
        super(midlet, "share");
        screen = new Form("Share...");
        Form form = (Form) screen;
        // With an empty account list, friendsChoice stays null. showUserShare and the OK handler
        // check for that.
        String[] friendNames = getFriendNames();
        if (friendNames.length > 0) {
            Image[] imgs = createUserIcons(friendNames);
            // Multiple selection lets one share go to several friends, with one icon per name.
            friendsChoice = new ChoiceGroup("Share with:", ChoiceGroup.MULTIPLE,
                    friendNames, imgs);
            friendsChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        }
        messageField = new TextField("Message:", "", 160,
                TextField.ANY);
        messageField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        ConfigManager globalConf = ConfigManager.getInstance();
        if (globalConf.isSharingEnabled()) {
            optionsGroup = new ChoiceGroup("Please select one of the following options and press OK", ChoiceGroup.EXCLUSIVE,
                    new String[] {
                        "Vidmo user", "SMS"
                    },
                    null);
            // Only created when sharing is enabled, and only used on the SMS route; at most 13
            // characters.
            phoneField = new TextField("Phone number:", "", 13, TextField.PHONENUMBER);
            phoneField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
            form.append(optionsGroup);
        }
        else {
            // This sets step 1, so OK goes straight to the share branch with no option screen.
            showUserShare();
        }
    }

    /**
     * If the icon fails to load, every entry is null and the choice group shows text only.
     * Otherwise all entries share one Image object.
     */
    private static Image[] createUserIcons(String[] strings) {
        Image icon = null;
        try {
            icon = Image.createImage("/icons/user.png");
        } catch (IOException e) {
            // ignored...
        }
        Image[] images = new Image[strings.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = icon;
        }
        return images;
    }

    /**
     * Rebuilds the form from scratch. The message text is reset each time, overwriting anything
     * typed earlier.
     */
    private void showUserShare() {
        step = 1;
        Form form = (Form) screen;
        form.deleteAll();
        form.setTitle("Vidmo Sharing");
        if (friendsChoice != null) {
            form.append(friendsChoice);
            messageField.setString("Checkout this clip...");
            form.append(messageField);
            ScreenUtil.setFont(form, Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        else {
            // With no friends there is nothing to select, and OK at step 1 then just goes back.
            form.append("Your friends list is empty.\nIf your friends are on Vidmo, you should first find them on our website... you can also recommend Vidmo to anyone via SMS from the previous screen :)");
        }
    }

    private void showSmsShare() {
        step = 2;
        Form form = (Form) screen;
        form.deleteAll();
        form.setTitle("SMS Recommendation");
        form.append(phoneField);
        messageField.setString("Checkout this cool mobile video service at: http://m.vidmo.example or use it from your computer at http://www.vidmo.example");
        form.append(messageField);
        ScreenUtil.setFont(form, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Names keep the account list order. shareItem later uses these labels as account identifiers.
     */
    private static String[] getFriendNames() {
        AccountRecord account = AccountManager.getInstance().getRecord();
        Account[] al = account.getAccountList().toArray();
        String[] names = new String[al.length];
        for (int i = 0; i < al.length; i++) {
            names[i] = al[i].getName();
        }
        return names;
    }

    public final void setItemId(String id) {
        this.itemId = id;
    }

    protected final void prepare() {
        // nothing to do
    }

    protected final Command[] getCommands() {
        return commands;
    }

    public final void commandAction(final Command cmd, final Displayable scrn) {
        try {
            // Commands from any other displayable are ignored.
            if (scrn != this.screen) {
                return;
            }
            syncPending();
            if (cmd == okCommand) {
                if (step == 0) {
                    handleOptionChosen();
                }
                else if (step == 2) { // we're on the phone screen.
                    sendSms();
                }
                else {
                    if (friendsChoice == null) {
                        goBack();
                    }
                    else{
                        shareItem();
                    }
                }
            }
            else if (cmd == backCommand) {
                goBack();
            }
            else {
                super.handleCommand(cmd);
            }
        } catch (Throwable th) {
            ShareScreen.log.error("shrng command err", th);
        }
    }

    private void handleOptionChosen() {
        // An exclusive ChoiceGroup with elements always has one selected entry, so the index is
        // valid here. The label is compared, so these strings must match the ones built in the
        // constructor.
        int selectedIndex = optionsGroup.getSelectedIndex();
        String optionName = optionsGroup.getString(selectedIndex);
        if (optionName.equals("Vidmo user")) {
            showUserShare();
        }
        else if (optionName.equals("SMS")) {
            showSmsShare();
        }
    }

    private void sendSms() {
        try {
            // An empty number shows an error that stays up until dismissed, and the form remains
            // at step 2.
            if (phoneField.getString() == null || phoneField.getString().equals("")) {
                showError("Please enter a phone number", Alert.FOREVER);
                return;
            }
            // Only IOException is handled here; other throwables reach commandAction's catch and
            // are logged.
            SmsSender.sendSms(phoneField.getString(), messageField.getString());
            showAlert("SMS sent to " + phoneField.getString());
        } catch (IOException e) {
            log.error(e);
            showError("Failed to send SMS to "
                    + phoneField.getString(), Alert.FOREVER);
        }
    }

    private void shareItem() {
        Vector accounts = new Vector();
        Item friends = friendsChoice;
        if (friends instanceof TextField) {
            String friend = ((TextField) friends).getString();
            if (friend == null) {
                showError("Please enter user Id to send to", 5000);
                return;
            }
            accounts.addElement(friend);
        }
        else {
            // Collects the labels of checked entries in list order. Example: with names [a, b, c]
            // and b and c checked, accounts becomes [b, c].
            ChoiceGroup cg = (ChoiceGroup) friends;
            boolean[] selected = new boolean[cg.size()];
            cg.getSelectedFlags(selected);
            for (int i = 0; i < selected.length; i++) {
                boolean isSelected = selected[i];
                if (isSelected) {
                    String accountName = cg.getString(i);
                    accounts.addElement(accountName);
                }
            }
        }
        InteractionManager im = InteractionManager.getInstance();
        Enumeration e = accounts.elements();
        // Builds a comma-separated list: for [b, c] the alert reads "Item will be shared with b, c
        // on next sync!". With nothing checked, no share is logged and the name list is empty.
        String names = "";
        while (e.hasMoreElements()) {
            String account = (String) e.nextElement();
            // Logs one share per account, all with the same item id and message. The item id is
            // null unless setItemId was called.
            im.logItemShared(this.itemId, account, messageField.getString(), 1);
            names = names.equals("") ? account : names + ", " + account;
        }
        showAlert("Item will be shared with "
                + names
                + " on next sync!");
    }

    /**
     * Setting a listener replaces the default dismiss behaviour, so any command on this alert pops
     * this screen through goBack instead.
     */
    private void showAlert(String message) {
        Alert a = new Alert(null, message, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        a.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                goBack();
            }
        });
        Display.getDisplay(getMidlet()).setCurrent(a);
    }

}
