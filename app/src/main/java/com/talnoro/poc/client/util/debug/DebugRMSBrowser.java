/*
 * A debug MIDlet whose log form carries eleven commands. They show, clear or dump the "debug_log"
 * record store, list file system roots, time a large file write, show key codes, report the device
 * configuration, and open test screens. startApp must run first because it sets the public display
 * field and logForm, which the other screens and helpers use. commandAction sends each command to
 * a helper or inline code, and any exception becomes an "Error" alert over the log form. Log lines
 * and timing output all go to the same logForm.
 */
package com.talnoro.poc.client.util.debug;

import biz.dsei.mobilezoo.b;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.RecordStoreUtil;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.ui.ProgressBar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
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

public class DebugRMSBrowser extends MIDlet implements CommandListener {

	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	private Command clearCommand = new Command("Clear log", Command.SCREEN, 0);
	private Command loadCommand = new Command("Load log", Command.SCREEN, 0);
	private Command dumpCommand = new Command("Dump to file", Command.SCREEN, 0);
	private Command listRootsCommand = new Command("List Roots", Command.SCREEN, 0);
	private Command speedCommand = new Command("Test JSR75 speed", Command.SCREEN, 0);
	private Command keyCodesCommand = new Command("key codes", Command.SCREEN, 0);
	private Command mobileZooCommand = new Command("MobileZoo", Command.SCREEN, 0);
	private Command platformCommand = new Command("Platform", Command.SCREEN, 0);
	private Command nokiaCommand = new Command("Nokia device", Command.SCREEN, 0);
	private Command guiTestCommand = new Command("Test Gui", Command.SCREEN, 0);

	private Form logForm;
	public Display display;
	
	public DebugRMSBrowser()
	{
		// created but never added to the form
		new Command("BT info", Command.SCREEN, 0);
	}
	
	/**
	 * The display is kept in a field so the key-code canvas, showGuiTest and showMobileZoo can
	 * switch screens later.
	 */
	protected void startApp() throws MIDletStateChangeException {
		try {
			display = Display.getDisplay(this);
			logForm = new Form("log");
			logForm.addCommand(exitCommand);
			logForm.addCommand(clearCommand);
			logForm.addCommand(loadCommand);
			logForm.addCommand(dumpCommand);
			logForm.addCommand(listRootsCommand);
			logForm.addCommand(speedCommand);
			logForm.addCommand(keyCodesCommand);
			logForm.addCommand(platformCommand);
			logForm.addCommand(nokiaCommand);
			logForm.addCommand(mobileZooCommand);
			logForm.addCommand(guiTestCommand);
			logForm.setCommandListener(this);
			display.setCurrent(logForm);
		} catch( Throwable c ) {
			c.printStackTrace();
		}
	}

	/**
	 * Works like a plain log load, but each record goes through appendLine, so log lines use the
	 * small font. Passing true creates an empty store if none exists.
	 */
	private void showLog() throws RecordStoreException {
		StringItem stringMessage;

		stringMessage = new StringItem(null, "^^^^^^^^^");
		stringMessage.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
		logForm.append(stringMessage);
		
		RecordStore rs = RecordStore.openRecordStore("debug_log", true);
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		while(en.hasNextElement()) {
			byte[] record = en.nextRecord();
			String recordString = new String(record);
			appendLine(recordString);
		}
		rs.closeRecordStore();
	}

	/**
	 * Shared by showLog and dumpVideo to add one full-width line in a small proportional font,
	 * with a line break after it.
	 */
	private void appendLine(String recordString) {
		StringItem stringMessage = new StringItem(null, recordString);
		stringMessage.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
		
		Font myFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		stringMessage.setFont(myFont);
		logForm.append(stringMessage);
	}	
	
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Only Load, Clear and Dump show a confirmation alert. List Roots and the speed test write
	 * their output into the form instead, and the other branches switch to a new screen.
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
			else if( command.equals(listRootsCommand) ) { 
				listRoots();
			}
			else if( command.equals(platformCommand) ) {
				String platform = DeviceConfiguration.getInstance().getPlatform();
				showAlert("Platform", platform);
			}
			else if( command.equals(nokiaCommand) ) {
				showAlert("Nokia Device", DeviceConfiguration.getInstance().getVendor());
			}
			else if( command.equals(keyCodesCommand) ) {
				// A throwaway canvas that maps each pressed key through getGameAction and shows
				// the action name plus the raw code. For example, a key with code -5 that maps to
				// FIRE shows "FIRE:-5".
				Canvas c = new Canvas() {

					private String text = "[Press keys]";
					private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					
					public final void paint(Graphics g) {
						int width = getWidth();
						int height = getHeight();
						g.setGrayScale(255);
						// The background is filled in white and a black outline is drawn one pixel
						// in from the canvas edge.
						g.fillRect(0,0,width-1,height-1);
						g.setGrayScale(0);
						g.drawRect(0,0,width-1,height-1);
						g.setFont(font);
						g.drawString(text,width/2,height/2,Graphics.HCENTER | Graphics.BASELINE);
					}

					protected final void keyPressed(int keyCode) {
						int gameAction = getGameAction(keyCode);
						switch( gameAction ) {
						case Canvas.UP:
							text = "UP";
							break;
						case Canvas.RIGHT:
							text = "RIGHT";
							break;
						case Canvas.DOWN:
							text = "DOWN";
							break;
						case Canvas.LEFT:
							text = "LEFT";
							break;
						case Canvas.FIRE:
							text = "FIRE";
							break;
						case Canvas.GAME_A:
							text = "GAME_A";
							break;
						case Canvas.GAME_B:
							text = "GAME_B";
							break;
						case Canvas.GAME_C:
							text = "GAME_C";
							break;
						case Canvas.GAME_D:
							text = "GAME_D";
							break;
						default:
							text = "OTHER";
							break;
						}
						// The raw key code is appended whatever the mapping was, and repaint
						// schedules paint to show the new text.
						text += ":"+keyCode;
						repaint();
					}
				};
				display.setCurrent(c);
			}
			else if( command.equals(speedCommand) ) {
				dumpVideo();
			}
			else if( command.equals(mobileZooCommand) ) {
				showMobileZoo();
			}
			else if( command.equals(guiTestCommand) ) {
				showGuiTest();
			}
			else if( command.equals(dumpCommand) ) {
				dumpLog();
				showAlert("File Dumped", "Dumped log file at: file:///E:/Temp/debug_log.txt");
			}
		}  // END: outer try
		catch(Exception ex)
		{
			showAlert("Error", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a form holding a progress bar and the Exit command. A background thread calls step
	 * every 200 ms for as long as the application runs.
	 */
	private void showGuiTest() {
		Form form = new Form("Gui Test");
		final ProgressBar progressBar = new ProgressBar("Making progress",100,1);
		form.append(progressBar);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
		(new Thread(new Runnable(){
			public final void run() {
				while(true) {
					try {
						// An interrupt only cuts the sleep short; the loop still steps and keeps
						// going.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					progressBar.step();
				}
			}
		})).start();
	}

	/**
	 * Settings is initialized here because the version text passed to b is read from it. The
	 * key-code canvas is made current first and is then handed to b along with this MIDlet before
	 * a() is called.
	 */
	private void showMobileZoo() {
		Settings.initialize(this);
		Canvas c = new Canvas() {

			private String text = "[Press keys]";
			private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			
			public final void paint(Graphics g) {
				int width = getWidth();
				int height = getHeight();
				g.setGrayScale(255);
				g.fillRect(0,0,width-1,height-1);
				g.setGrayScale(0);
				g.drawRect(0,0,width-1,height-1);
				g.setFont(font);
				g.drawString(text,width/2,height/2,Graphics.HCENTER | Graphics.BASELINE);
			}

			protected final void keyPressed(int keyCode) {
				int gameAction = getGameAction(keyCode);
				switch( gameAction ) {
				case Canvas.UP:
					text = "UP";
					break;
				case Canvas.RIGHT:
					text = "RIGHT";
					break;
				case Canvas.DOWN:
					text = "DOWN";
					break;
				case Canvas.LEFT:
					text = "LEFT";
					break;
				case Canvas.FIRE:
					text = "FIRE";
					break;
				case Canvas.GAME_A:
					text = "GAME_A";
					break;
				case Canvas.GAME_B:
					text = "GAME_B";
					break;
				case Canvas.GAME_C:
					text = "GAME_C";
					break;
				case Canvas.GAME_D:
					text = "GAME_D";
					break;
				default:
					text = "OTHER";
					break;
				}
				text += ":"+keyCode;
				repaint();
			}
		};
		display.setCurrent(c);	
		// The version argument joins two settings with a slash, e.g. "1.2" and "345" give
		// "1.2/345".
		b aboutDialog = new b("vendor.example", "Sample Communicator", 
				Settings.getProperty("version")+"/"+Settings.getProperty("buildNumber"), 
				null, 
				this,
				c,
				true);
		
		aboutDialog.a();
	}
	
	/**
	 * Writes a new 200000-byte buffer, which is all zeros, to a file and logs a timestamp after
	 * opening, after the write and flush, and after close. The gaps between the three times show
	 * how long the write and the close took.
	 */
	private void dumpVideo() throws IOException {
		byte[] buffer = new byte[200000];
		FileConnection file = FileUtil.openFileOrCreate("file:///E:/Videos/test.3gp", true);
		OutputStream out = file.openOutputStream();
		appendLine("dumping buffer to "+file.getPath());
		appendLine(GeneralUtils.format(new Date()));
		out.write(buffer);
		out.flush();
		appendLine(GeneralUtils.format(new Date()));
		out.close();
		appendLine(GeneralUtils.format(new Date()));
	}

	/**
	 * Runs on a new thread so commandAction returns without waiting for FileUtil.getRoots. Each
	 * root is appended to the log form as its own line.
	 */
	private void listRoots() {
		Thread t = new Thread(new Runnable() {
			public final void run() {
				String[] roots = FileUtil.getRoots();
				for( int index = 0; index < roots.length; index++ ) {
					String root = roots[index];
					StringItem item = new StringItem(null, root);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
					logForm.append(item);
				}
			}
		});
		t.start();
	}

	/**
	 * With a FOREVER timeout the alert stays until dismissed, and then logForm is shown again.
	 */
	private void showAlert(String title, String message)
	{
		Alert alert = new Alert(title, message, null,AlertType.INFO);
		alert.setTimeout(Alert.FOREVER); // User has to dismiss the alert
		Display.getDisplay(this).setCurrent(alert, logForm);
	}
	
	
	/**
	 * The whole store is deleted rather than emptied. showLog and dumpLog open it with create set
	 * to true, so the next use starts with a new empty store.
	 */
	private void clearLog() throws RecordStoreException
	{
		logForm.deleteAll();
		RecordStoreUtil.deleteStore("debug_log");
	}
	
	/**
	 * Any existing file is deleted and recreated so the dump never keeps old content. writeChars
	 * stores each character as two bytes, so a record "ok" plus its newline becomes 6 bytes rather
	 * than 3.
	 */
	private static void dumpLog() throws IOException, RecordStoreException
	{
		FileConnection fileConnection = (FileConnection)Connector.open("file:///E:/Temp/debug_log.txt", Connector.READ_WRITE);
		if( fileConnection.exists() ) {
			fileConnection.delete();
		}
		fileConnection.create();
		
		DataOutputStream out = fileConnection.openDataOutputStream();
		// The record store is opened only after the file is ready, and it is closed last, after
		// the file connection.
		RecordStore recordStore = RecordStore.openRecordStore("debug_log", true);
		RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
		while( e.hasNextElement() ) {
			byte[] element = e.nextRecord();
			String line = new String(element);
			out.writeChars(line+"\n");
		}
		out.flush();
		out.close();
		fileConnection.close();
		recordStore.closeRecordStore();
	}

}
