/*
 * Lets the user share an item with friends from the account list or send a recommendation by SMS,
 * on one Form whose content is rebuilt for each mode. When wireless messaging is available the
 * form first offers two options; OK then switches to the friend list or to the phone and message
 * fields, and the next OK shares or sends. Without wireless messaging the friend list is shown at
 * once. Sharing records one InteractionManager entry per ticked friend for the id given to
 * setItemId. Each result alert goes back when dismissed.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.account.Account;
import com.talnoro.poc.client.account.AccountList;
import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.account.AccountRecord;
import com.talnoro.poc.client.communication.wma.SmsSender;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.ui.FormUtil;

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

/**
 * share screen content
 */
public final class ShareScreen extends MidletScreen {
    /**
     * OK and Back are the only screen-specific commands; what OK does depends on shareMode.
     */
    private Command[] commands = {okCommand, backCommand};

    // modes
    private static final int DEFAULT_MODE = 0;
    /**
     * shareMode starts at DEFAULT_MODE as the int default and changes only in showUserShare or
     * showSmsShare; no path sets it back to DEFAULT_MODE.
     */
    private static final int WMA_MODE = 1;
    private static final int SMS_MODE = 2;

    // mode instance
    private int shareMode;

    // shared metadata
    private String shareItemId;

    // ui components
    private Item shareChoice;
    private ChoiceGroup choiceGroup;
    private TextField phoneField;
    private TextField messageField;

    protected ShareScreen(MIDlet midlet) {
        super(midlet, "share");

        Form form = new Form("Share...");
        displayable = form;

        String[] names = loadFriendNames();
        // shareChoice stays null when there are no friends; showUserShare then shows a text instead
        // and OK goes back.
        if (names.length > 0) {
            // generate common icons for choice items
            Image[] icons = loadIcons(names);

            // Friends are listed in account order with one shared icon each, and MULTIPLE allows
            // several to be ticked.
            shareChoice = new ChoiceGroup("Share with:", ChoiceGroup.MULTIPLE, names, icons);
            shareChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        }
        // One message field serves both modes and holds at most 160 characters. Entering a mode
        // writes its default text into it.
        messageField = new TextField("Message:", "", 160, TextField.ANY);
        messageField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

        if (DeviceConfiguration.hasWirelessMessaging()) {
            // prompt for mode
            choiceGroup = new ChoiceGroup("Please select one of the following options and press OK",
                    ChoiceGroup.EXCLUSIVE, new String[]{"Zentavo user", "SMS"}, null);
            // Accepts up to 13 characters in phone-number input mode; the field exists only when
            // wireless messaging is available.
            phoneField = new TextField("Phone number:", "", 13, TextField.PHONENUMBER);
            phoneField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

            form.append(choiceGroup);
        } else {
            // default mode - show list of friends
            showUserShare();
        }
    }

    /**
     * Every entry gets the same Image. If loading throws IOException, each entry gets null, which
     * a ChoiceGroup accepts as no image.
     */
    private static Image[] loadIcons(String[] fnames) {
        Image icon;
        try {
            icon = Image.createImage("/icons/user.png");
        } catch (IOException e) {
            icon = null;
        }

        Image[] icons = new Image[fnames.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = icon;
        }

        return icons;
    }

    /**
     * Shows the friends to share with
     */
    private void showUserShare() {
        // WMA_MODE is set even with no friends; OK then takes the shareChoice == null branch and
        // goes back.
        shareMode = WMA_MODE;
        Form form = (Form) displayable;
        form.deleteAll();
        form.setTitle("Zentavo Sharing");

        if (shareChoice != null) {
            form.append(shareChoice);

            // add default share message
            messageField.setString("Checkout this clip...");
            form.append(messageField);
            FormUtil.setFormFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else {
            form.append("Your friends list is empty.\n" +
                    "If your friends are on Zentavo, you should first find them on our website... "
                    + "you can also recommend Zentavo to anyone via SMS from the previous screen :)");
        }
    }

    private void showSmsShare() {
        shareMode = SMS_MODE;
        Form smsForm = (Form) displayable;
        smsForm.deleteAll();
        smsForm.setTitle("SMS Recommendation");
        smsForm.append(phoneField);
        messageField.setString("Checkout this cool FREE mobile video service at: http://m.zentavo.example " +
                "or use it from your computer at http://www.zentavo.example");
        smsForm.append(messageField);
        FormUtil.setFormFont(smsForm, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Names come out in account order; an empty account list gives an empty array, and shareChoice
     * then stays null.
     */
    private static String[] loadFriendNames() {
        AccountRecord record = AccountManager.getInstance().getRecord();
        AccountList friends = record.getAccountList();
        Account[] frList = friends.getAccounts();
        String[] fnames = new String[frList.length];

        for (int i = 0; i < frList.length; i++) {
            fnames[i] = frList[i].getName();
        }

        return fnames;
    }

    public void setItemId(String id) {
        shareItemId = id;
    }

    /**
     * Nothing to refresh on this screen.
     *
     * @see com.talnoro.poc.client.ui.MidletScreen#refreshScreen()
     */
    protected void refreshScreen() {
    }

    /**
     * @return the Command[]
     * @see com.talnoro.poc.client.ui.MidletScreen#createCommands()
     */
    protected Command[] createCommands() {
        return commands;
    }

    /**
     * @param c the Command
     * @param d the Displayable
     * @see com.talnoro.poc.client.ui.MidletScreen#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable d) {
        try {
            // Result alerts have their own listener in showShareAlert, so only commands from this
            // form reach the code below.
            if (d != displayable) return;

            flushAppCache();

            // Example with messaging available: the first OK in DEFAULT_MODE opens the chosen
            // mode. A second OK sends in SMS_MODE, shares in WMA_MODE, or goes back when there are
            // no friends.
            if (c == okCommand) {
                if (shareMode == DEFAULT_MODE) {
                    onOptionSelected();
                } else if (shareMode == SMS_MODE) {
                    sendSms();
                } else if (shareChoice == null) {
                    goBack();
                } else {
                    shareItem();
                }
            } else if (c == backCommand) {
                goBack();
            } else {
                handleCommand(c);
            }
        } catch (Throwable t) {
            logger.logWithThrowable("shrng command err", t);
        }
    }

    private void onOptionSelected() {
        // An EXCLUSIVE group with entries always has one selected, so idx is 0 or 1 here.
        int idx = choiceGroup.getSelectedIndex();
        String option = choiceGroup.getString(idx);

        if (option.equals("Zentavo user")) {
            showUserShare();
        } else if (option.equals("SMS")) {
            showSmsShare();
        }
    }

    private void sendSms() {
        try {
            // check for msisdn
            if (phoneField.getString() == null || phoneField.getString().equals("")) {
                showErrorAlert("Please enter a phone number", Alert.FOREVER);
                return;
            }

            // sending sms
            SmsSender.sendSms(phoneField.getString(), messageField.getString());
            // On success, the alert goes back when dismissed; an IOException shows an error alert
            // naming the number instead.
            showShareAlert("SMS sent to " + phoneField.getString());
        } catch (IOException t) {
            logger.logThrowable(t);
            showErrorAlert("Failed to send SMS to " + phoneField.getString(), Alert.FOREVER);
        }
    }

    private void shareItem() {
        // parse the selected user list
        Vector users = new Vector();
        if (shareChoice instanceof TextField) {
            String text = ((TextField) shareChoice).getString();

            if (text == null) {
                showErrorAlert("Please enter user Id to send to", 5000);
                return;
            }
            users.addElement(text);
        } else {
            // getSelectedFlags fills one flag per entry, and the name of each ticked entry is
            // collected in list order.
            ChoiceGroup cg = (ChoiceGroup) shareChoice;
            boolean[] selectedFlags = new boolean[cg.size()];
            cg.getSelectedFlags(selectedFlags);
            for (int i = 0; i < selectedFlags.length; i++) {
                boolean selected = selectedFlags[i];
                if (selected) {
                    String user = cg.getString(i);
                    users.addElement(user);
                }
            }
        }

        // record the share for each selected user
        InteractionManager im = InteractionManager.getInstance();
        Enumeration usersIter = users.elements();
        String usersStr = "";
        while (usersIter.hasMoreElements()) {
            String destUserId = (String) usersIter.nextElement();

            // One record per selected user, each with the same item id and the message text as it
            // stands now.
            im.logItemShared(shareItemId, destUserId, messageField.getString(), 1);

            // Names are joined with ", ": ticking entries x and z gives "x, z". With nothing
            // ticked, nothing is recorded and the alert shows an empty list.
            usersStr = ("".equals(usersStr)) ? destUserId : (usersStr + ", " + destUserId);
        }

        // confirm
        showShareAlert("Item will be shared with " + usersStr + " on next sync!");
    }

    /**
     * The alert stays until dismissed, and its listener calls goBack for any command, so every
     * result shown here leaves this screen.
     */
    private void showShareAlert(String message) {
        Alert alert = new Alert(null, message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command cmd, Displayable d) {
                goBack();
            }
        });
        Display display = Display.getDisplay(getMidlet());
        display.setCurrent(alert);
    }
}
