/*
 * Shows the RMS record store "debug_log" on a form and lets the user load it, clear it, or write
 * it to a file. startApp initializes Settings, builds the form with four commands and registers
 * this MIDlet as the listener. commandAction sends each command to a private helper. Every helper
 * except Exit ends with a modal alert that returns to the log form, and any exception is turned
 * into an "Error" alert.
 */
package com.talnoro.poc.client.util.debug;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.talnoro_jni.JniStreamConnection;
import com.talnoro.poc.client.util.RecordStoreUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DebugRMS6600 extends MIDlet implements CommandListener {

	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	private Command clearCommand = new Command("Clear log", Command.SCREEN, 0);
	private Command loadCommand = new Command("Load log", Command.SCREEN, 0);
	private Command dumpCommand = new Command("Dump to file", Command.SCREEN, 0);

	private Form logForm;
	
	public DebugRMS6600()
	{
	}
	
	protected void startApp() throws MIDletStateChangeException {
		// Any Throwable here is only printed, so a failure before setCurrent leaves the log form
		// unshown.
		try {
			// the settings give the native helper's address (the JAD's jniUrl)
			Settings.initialize(this);
			Display display = Display.getDisplay(this);
			logForm = new Form("log-6600");
			logForm.addCommand(exitCommand);
			logForm.addCommand(clearCommand);
			logForm.addCommand(loadCommand);
			logForm.addCommand(dumpCommand);
			logForm.setCommandListener(this);
			display.setCurrent(logForm);
		} catch( Throwable c ) {
			c.printStackTrace();
		}
	}

	/**
	 * Each Load first appends a separator item and then one StringItem per record, so repeated
	 * loads stack up and the separator marks where each load begins. Records are decoded with the
	 * platform default encoding, and the enumeration has no filter or comparator, so their order
	 * is not fixed.
	 */
	private void showLog() throws RecordStoreException {
		StringItem stringMessage;

		stringMessage = new StringItem(null, "^^^^^^^^^");
		stringMessage.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
		logForm.append(stringMessage);
		
		// Passing true creates the store if it is absent, so loading before anything was logged
		// shows only the separator.
		RecordStore rs = RecordStore.openRecordStore("debug_log", true);
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		while(en.hasNextElement()) {
			byte[] record = en.nextRecord();
			String recordString = new String(record);
			stringMessage = new StringItem(null, recordString);
			stringMessage.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
			logForm.append(stringMessage);
		}
		rs.closeRecordStore();
	}
	
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Exit ends the MIDlet without an alert; Load, Clear and Dump confirm with an alert only if
	 * their helper did not throw.
	 */
	public void commandAction(Command command, Displayable displayable) 
	{ 
		try {
			if (command.equals(exitCommand)) {
				notifyDestroyed();
			} else if (command.equals(loadCommand)) {
				showLog();
				showAlert("Messages loaded", "Done loading messages");
			}
			else if( command.equals(clearCommand) ) {
				clearLog();
				showAlert("Cleared","Log Cleared");
			}
			else if( command.equals(dumpCommand) ) {
				dumpLog();
				showAlert("File Dumped", "Dumped log file at: file:///E:/Temp/debug_log.txt");
			}
		} 
		catch(Exception ex) 
		{
			showAlert("Error", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Because the timeout is FOREVER, setCurrent(alert, logForm) shows the form again only after
	 * the user dismisses the alert.
	 */
	private void showAlert(String title, String message)
	{
		Alert alert = new Alert(title, message, null,AlertType.INFO);
		alert.setTimeout(Alert.FOREVER); // User has to dismiss the alert
		Display.getDisplay(this).setCurrent(alert, logForm);
	}
	
	
	/**
	 * The store is emptied first and then the form items are removed, so the screen matches the
	 * now empty log.
	 */
	private void clearLog() throws RecordStoreException
	{
		RecordStoreUtil.clearStore("debug_log");
		logForm.deleteAll();
	}
	
	/**
	 * The file is written in two passes because JniStreamConnection takes the total length up
	 * front. For example, records of 10 and 4 bytes give 11 + 5 = 16 bytes, since each record also
	 * gets one newline.
	 */
	private static void dumpLog() throws IOException, RecordStoreException
	{
		RecordStore recordStore = RecordStore.openRecordStore("debug_log", true);
		RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
		// total size of all records, one newline each
		int length = 0;
		while( e.hasNextElement() ) {
			byte[] element = e.nextRecord();
			length += element.length + 1;
		}
		// The first enumeration is already used up by the size pass, so a fresh one is needed to
		// write the records.
		e = recordStore.enumerateRecords(null, null, false);
		JniStreamConnection fc = new JniStreamConnection("file:///E:/Temp/debug_log.txt", length);
		OutputStream out = fc.openOutputStream();
		while( e.hasNextElement() ) {
			byte[] element = e.nextRecord();
			out.write(element);
			out.write('\n');
		}
		out.flush();
		out.close();
		fc.close();
		
	}

}
