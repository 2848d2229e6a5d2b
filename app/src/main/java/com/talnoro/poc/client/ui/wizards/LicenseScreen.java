/*
 * Wizard step where the user must tick three agreements before the Agree command completes it. Two
 * links open the terms and privacy pages in a browser. Screen commands arrive at the Displayable
 * overload of commandAction and link activations at the Item overload. The link addresses are
 * built from the serviceHost setting each time a link is opened.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.util.ui.FormUtil;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class LicenseScreen extends WizardPage implements CommandListener, ItemCommandListener {

	private static final Command AGREE_COMMAND = new Command("Agree",  Command.OK, 1);

	private static Command[] commands = new Command[] {AGREE_COMMAND, MidletScreen.closeCommand};

	private static final String[] checkboxLabels = new String[]{
		"I'm over 18",
		"Agree to terms",
		"Agree to privacy"};

	ChoiceGroup agreeChoices;
	StringItem termsLink;
	StringItem privacyLink;

	public LicenseScreen(MIDlet dlet) {
		super(dlet, "License");
		// Box indices follow checkboxLabels: 0 is the age check, 1 the terms and 2 the privacy
		// policy, and validateAgreements relies on this order.
		agreeChoices = new ChoiceGroup(null, Choice.MULTIPLE, checkboxLabels, null);

		Form form = new Form("License");

		// form items
		// choice
		agreeChoices.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
		agreeChoices.setFitPolicy(Choice.TEXT_WRAP_ON);
		form.append(agreeChoices);

		// terms link

		termsLink = new StringItem("", "Terms of Use", StringItem.HYPERLINK);
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		termsLink.setFont(plain);
		termsLink.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		// Selecting the link fires browseCommand on this item, which the Item overload of
		// commandAction below handles.
		termsLink.setDefaultCommand(MidletScreen.browseCommand);
		termsLink.setItemCommandListener(this);

		// Vertical gap of two link heights between the checkboxes and the first link.
		Spacer spacer = new Spacer(1, termsLink.getPreferredHeight() * 2);
		form.append(spacer);
		form.append(termsLink);

		// privacy link
		privacyLink = new StringItem("", "Privacy Policy", StringItem.HYPERLINK);
		privacyLink.setFont(plain);
		privacyLink.setDefaultCommand(MidletScreen.browseCommand);
		privacyLink.setItemCommandListener(this);
		form.append(privacyLink);

		displayable = form;
	}

	protected void refreshScreen() {

	}

	protected Command[] createCommands() {
		return commands;
	}

	public void commandAction(Command command, Displayable screen) {
		handleCommand(command);
		if (command == AGREE_COMMAND) {
			// An unchecked box shows an alert and leaves the wizard on this step.
			if(!validateAgreements()) {
				return;
			}

			WizardScreen wizard = getNavigator();
			wizard.completeStep(true);
		}
	}

	/**
	 * Checks the boxes in label order and reports only the first unchecked one; with only the
	 * privacy box unticked, the privacy alert is shown.
	 */
	private boolean validateAgreements() {
		if(agreeChoices.isSelected(0) == false) {
			showErrorAlert("You must be over 18 years old to use the service.", 5000);
			return false;
		}
		if(agreeChoices.isSelected(1) == false) {
			showErrorAlert("You must accept the Terms of Use.", 5000);
			return false;
		}
		if(agreeChoices.isSelected(2) == false) {
			showErrorAlert("You must accept the privacy policy.", 5000);
			return false;
		}
		return true;
	}

	public void commandAction(Command c, Item item) {
		if(c == MidletScreen.browseCommand) {
			Settings s = Settings.getInstance();
			// Read on each activation, so a changed host setting applies without rebuilding the
			// screen.
			String url = s.getValue("serviceHost");
			if(item == privacyLink) {
				FormUtil.openUrl(getMidlet(), "http://" + url + "/ibservice/about/privacy.jsp");
			}
			else if(item == termsLink) {
				FormUtil.openUrl(getMidlet(), "http://" + url + "/ibservice/about/terms.jsp");
			}
		}
	}

	public boolean canFinish() {
		return true;
	}

}
