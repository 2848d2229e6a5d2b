/*
 * Wizard step that shows a fixed notice about data use with an info icon, and completes the step
 * when OK is chosen. Its content never changes, so refreshScreen does nothing.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ImportantNoticeScreen extends WizardPage implements CommandListener {

	private static Command[] commands = 
		new Command[] {MidletScreen.okCommand, MidletScreen.closeCommand};

	public ImportantNoticeScreen(MIDlet dlet) {
		super(dlet, "Important Notice");
		Form form = new Form("Important Notice");

		// form items
		// info icon
		try {
			// If the icon cannot be loaded, the error is logged and the notice is built without
			// it.
			form.append(new ImageItem(null,
				Image.createImage("/icons/info.png"),
				Item.LAYOUT_2, ""));
		} catch (IOException e) {
			logger.logException(e);
		}

		// label
		String label = "Please Note:\n";
		StringItem itemLabel = new StringItem(null, label);
		// Bold at medium size, used only for the heading line.
		Font largeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		itemLabel.setFont(largeBold);
		itemLabel.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(itemLabel);

		// notice
		label = "Clipwave is a free application, However it is data intensive.\n";
		itemLabel = new StringItem(null, label);
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		itemLabel.setFont(plain);
		form.append(itemLabel);

		// The gap is 8 pixels unless the text item's minimum height is between 1 and 7, in which
		// case that height is used; for example, a minimum height of 5 gives a 5 pixel gap, while
		// 20 or 0 keeps 8.
		Spacer spacer = new Spacer(0, 8);
		int spaceHeight = itemLabel.getMinimumHeight();
		if(spaceHeight > 0 && spaceHeight < 8) {
			spacer = new Spacer(0, spaceHeight);
		}
		form.append(spacer);


		// recommendation
		label = "We recommend an unlimited data plan from your carrier, or using a mobile phone with wireless connection.\n";
		itemLabel = new StringItem(null, label);
		plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		itemLabel.setFont(plain);
		form.append(itemLabel);

		// Same rule, measured on the recommendation text.
		spacer = new Spacer(0, 8);
		spaceHeight = itemLabel.getMinimumHeight();
		if(spaceHeight > 0 && spaceHeight < 8) {
			spacer = new Spacer(0, spaceHeight);
		}
		form.append(spacer);

		label = "If you have limited data plan, Clipwave will allow you to set a monthly download limit.";
		itemLabel = new StringItem(null, label);
		itemLabel.setFont(plain);
		form.append(itemLabel);

		displayable = form;
	}

	protected void refreshScreen() {
	}

	protected Command[] createCommands() {
		return commands;
	}

	public void commandAction(Command command, Displayable screen) {
		handleCommand(command);
		// Only OK advances the wizard; every command has already gone through handleCommand.
		if (command == MidletScreen.okCommand) {
			getNavigator().completeStep(true);
		}
	}

	public boolean canFinish() {
		return true;
	}

}
