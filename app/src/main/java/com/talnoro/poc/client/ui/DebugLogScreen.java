/*
 * Shows the persisted debug log in a form and lets the user write it to a file or erase it.
 * refreshScreen appends one text item for each record in the Logger's record store. commandAction
 * handles dump and clear, then passes every command from this form on to handleCommand.
 */
package com.talnoro.poc.client.ui;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import com.talnoro.poc.client.util.debug.Logger;

public final class DebugLogScreen extends MidletScreen {

	private static final Command dumpCommand = new Command("Dump to file", Command.SCREEN, 0);
	private static final Command gotoEndCommand = new Command("Goto end", Command.SCREEN, 0);
	private static final Command clearCommand = new Command("Clear log", Command.SCREEN, 0);

	/**
	 * Built once in the constructor by initCommands and returned unchanged by createCommands.
	 */
	private Command[] commands;

	public DebugLogScreen(MIDlet dlet) {
		super(dlet, "debug");
		displayable = new Form("Debug Log");
		initCommands();
	}

	/**
	 * The form is not emptied first, so the caret marker separates this load from items left by
	 * earlier refreshes.
	 */
	protected void refreshScreen() {
		Form log = ((Form)displayable);
		StringItem si = new StringItem(null,  "^^^^^^^^^");
		si.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER | StringItem.LAYOUT_LEFT);
		log.append(si);

		try {
			RecordEnumeration re = Logger.getRecords();
			while(re.hasNextElement()) {
				byte[] rec = re.nextRecord();
				// Decodes with the platform default charset, the same way dumpLogToFile does.
				String textRec = new String(rec);
				si = new StringItem(null, textRec);
				si.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER | StringItem.LAYOUT_LEFT);
				log.append(si);
			}
		}
		catch (RecordStoreException e) {
			// A store failure stops the listing after the last record read and appends the error
			// text in its place.
			log.append("failed to load log " + e);
		}
	}

	protected Command[] createCommands() {
		return commands;
	}

	private void initCommands() {
		commands = new Command[]{dumpCommand, clearCommand, backCommand};
	}

	public void commandAction(Command c, Displayable d) {
		if(displayable == d) {
			Form log = ((Form)displayable);

			try {
				if(c == dumpCommand) {
					dumpLogToFile();
					createAlert("Dumped log file at: file:///E:/Temp/debug_log.txt", 2000);
				}
				else if(c == clearCommand) {
					// Clears both the items on screen and the stored records, so a later refresh
					// starts from an empty store.
					log.deleteAll();
					Logger.deleteStore();
					createAlert("Log Cleared", 2000);
				}
			}
			catch (Exception e) {
				// A failed dump or clear stays on screen until dismissed, and handleCommand still
				// runs afterwards.
				createAlert("failed to dump " + e, Alert.FOREVER);
			}
			handleCommand(c);
		}
	}

	private static void dumpLogToFile() throws IOException, RecordStoreException {
		String tmpFile = "file:///E:/Temp/debug_log.txt";
		FileConnection fc = (FileConnection)Connector.open(tmpFile, Connector.READ_WRITE);
		// Deleting and then creating the file makes each dump start from an empty file.
		if (fc.exists())
			fc.delete(); 
		fc.create();
		DataOutputStream strm = fc.openDataOutputStream();

		RecordEnumeration re = Logger.getRecords();
		while(re.hasNextElement()) {
			byte[] rec = re.nextRecord();
			String textRec = new String(rec);
			// writeChars writes each char as two bytes, high byte first, so a record "ab" plus its
			// newline becomes six bytes.
			strm.writeChars(textRec + "\n");
		}

		strm.flush();
		strm.close();
		fc.close();
	}
}
