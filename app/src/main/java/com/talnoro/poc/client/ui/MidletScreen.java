package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppRoot;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.talnoro_jni.JniClient;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.Navigable;
import com.talnoro.poc.client.util.ui.Refreshable;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * @class MidletScreen
 */
public abstract class MidletScreen implements Navigable, CommandListener {

	protected static Logger logger = Logger.getLogger("Gen");
	
	// Globally defined commands
	final static protected Command[] noCommands = new Command[0];
	public final static Command selectCommand = new Command("Select", Command.ITEM, 1);
	public static final Command downloadVideosCommand = new Command("Download Videos", Command.ITEM, 1);
	public static final Command selectAndDownloadCommand = new Command("Select'n Download", Command.ITEM, 1);
	public static final Command detailsCommand = new Command("Details", Command.ITEM, 1);
	public static final Command deleteCommand = new Command("Delete (c)", Command.ITEM, 2);
	public static final Command alwaysCommand = new Command("Always", Command.ITEM, 2);
	public static final Command skipCommand = new Command("Skip", Command.ITEM, 3);
	public static final Command browseCommand = new Command("Browse", Command.ITEM, 3);
	public static final Command continueCommand = new Command("Continue", Command.ITEM, 3);
	public static final Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	public static final Command noCommand = new Command("No", Command.SCREEN, 1);
	public static final Command searchAgainCommand = new Command("Search again",Command.SCREEN, 2);
	public static final Command settingsCommand = new Command("Settings", Command.SCREEN, 3);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 2);
	public static final Command nextCommand = new Command("Next", Command.BACK, 2);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	public static final Command helpCommand = new Command("Help", Command.HELP, 3);
	public static final Command closeCommand = new Command("Close", Command.EXIT, 3);
	public static final Command phoneCommand  = new Command("Phone",Command.EXIT, 1);
	public static final Command continueCommandAlt = new Command("Continue", Command.OK, 1);
	public static final Command selectAllCommand = new Command("Select All", Command.OK, 2);
	public static final Command clearAllCommand = new Command("Clear All", Command.OK, 3);
	
	
	/** screen name **/
	private String name;
	protected String title;
	protected Displayable displayable;
	
	private Command[] currentCommands;
	private MIDlet midlet;
	private ScreenManager screenManager;
	private ProgressScreen progressScreen;
	private Form form;	
	
	/**
	 * The screen manager is captured once here. getScreen re-reads it, but setScreen and
	 * showScreenById push onto this captured instance.
	 */
	protected MidletScreen(MIDlet midlet, String name) {
		this.name = name;
		this.setMidlet(midlet);
		this.screenManager = ScreenManager.peekInstance();
	}
	
	
	/**
	 * Order is: refresh subclass data, build commands, then show. A null alert shows the screen
	 * directly. Any Throwable is logged and swallowed, so callers never see a failure.
	 */
	public void showAlert(Alert alert) {
		try {
			refreshScreen();
			Command[] commands = createCommands();
			showWithAlert(displayable, this, commands, alert);
		} catch (Throwable t) {
			logger.logWithThrowable("exception caught in showScreen (" + name + ")", t);
		}      
	}
	
	public void showDefaultAlert() {
		showAlert(null);
	}
	
	
	
	/**
	 * Refresh screen specific data, but presentation
	 */
	protected abstract void refreshScreen();
	
	
	/**
	 * Create commands array for Append commands functionality
	 * @return
	 */
	protected abstract Command[] createCommands();
	
	/**
	 * Replace existing commands with new array
	 * @param commands
	 */
	protected final void setCommands(Command[] commands) {
		updateCommands(displayable, commands);
	}
	

	
	public final void onShow() {
		
	}
	
	public void onHide() {
	}
	
	
	/**
	 * Default false. When a previous screen exists, updateCommands then adds Back instead of
	 * Close.
	 */
	public boolean isRoot() {
		return false;
	}
	
	public final String getTitle() {
		return this.title;
	}
	
	/**
	 * Return the displayable at this instant
	 */
	public final Displayable getDisplayable() {
		return displayable;
	}
		
	/**
	 * Update commands for templated object
	 * @param newCmds
	 */
	private void updateCommands(Displayable displayable, Command[] newCmds) {
		try {
			if (displayable == null) {
				return;
			}
			
			// Arrays are compared by identity. Passing the same array again skips the remove and
			// add pass, even if its elements have changed.
			if (currentCommands != newCmds) {
				/* Update command list */
				
				
				// Remove current commands 
				if (currentCommands != null) {
					for (int i = 0; i < currentCommands.length; i++) {
						displayable.removeCommand(currentCommands[i]);
					}
				}  
				
				// Add new command
				if (newCmds != null) {
					for (int i = 0; i < newCmds.length; i++) {
						if (newCmds[i] != null) {
							// Null entries in the array are skipped.
							displayable.addCommand(newCmds[i]);
						}
					}
				}
				
				// Remembered so that the next different array removes exactly these commands.
				currentCommands = newCmds;
			}
			
			/* Add standard commands */
			if (!screenManager.hasPreviousScreen() || isRoot()) {
				// Close is added when there is no previous screen or isRoot returns true, and
				// Back otherwise. This runs on every call, not only when the array changes. MIDP
				// ignores adding a command that is already present.
				displayable.addCommand(closeCommand);
			} else {
				displayable.addCommand(backCommand);
			}
			
			
		} catch (Throwable t) {
			logger.logWithThrowable("scrn hlp update cmds err", t);
		}
	}
	
	
	
	public final void showWithCommands(Displayable displayable, CommandListener cmdListener, Command[] commands) {
		this.showWithAlert(displayable, cmdListener, commands, null);
	}
	
	
	// accepts an optional alert
	public final void showWithAlert(Displayable displayable, CommandListener cmdListener, Command[] commands, Alert alert) {
		
		try {
			if (displayable == null) {
				return;
			}
			
			// A null listener keeps whatever listener the displayable already has.
			if (cmdListener != null) {
				displayable.setCommandListener(cmdListener);
			}
			
			updateCommands(displayable, commands);
			
			if (alert == null) {
				Display.getDisplay(midlet).setCurrent(displayable);
			} else {
				// MIDP shows the alert first and switches to displayable once the alert is
				// dismissed or times out.
				Display.getDisplay(midlet).setCurrent(alert, displayable);
			}
			
		} catch (Throwable t) {
			logger.logWithThrowable("scrn hlp show err", t);
		}
		
	}
	
	/** 
	 * Sets the lights in device on or off. Note that this method can be used only 
	 * in MIDlets that are running in the foreground
	 * 
	 * @param level
	 * -1: Leave light setting as is.
	 * 0: Turn light off.
	 * 1 - 100: An implementation-specific value indicating light setting that is not full off or full on. The possible values are from 1 to 100.
	 * 100: Turn light on full.
	 */
	public static void setLights(int level) {
		// Light 0 is the display backlight in the Nokia UI API. Nothing happens unless the LIGHTS
		// configuration key is enabled.
		if (DeviceConfiguration.isKeyMapped(DeviceProfile.LIGHTS)) {
			DeviceControl.setLights(0,level);
		}
	}
	
	/**
	 * Handles general navigation and associated error messages.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(Command, 
	 * javax.microedition.lcdui.Displayable)
	 */
	public final void handleCommand(Command cmd) {
		// Runs for every command, including ones that none of the branches below handle. Commands
		// not matched below are ignored.
		flushAppCache();
		
		try {
			if (cmd == backCommand) {
				goBack();        	
			} else if (cmd == helpCommand) {
				showHelpForm("Help", getTitle());
			} else if (cmd == settingsCommand) {
				showSettings();
			} else if (cmd == MidletScreen.closeCommand) {
				closeMidlet();
			} 
			
		} catch (Throwable t) {
			logger.logWithThrowable("scrn hlp default command err", t);
		}
	}
	
	
	public abstract void commandAction(Command cmd, Displayable disp);
	
	
	
	/**
	 * Flushes the application cache.
	 */
	public static void flushAppCache() {
		AppRoot.getInstance().flush();
	}
	
	/** 
	 * Returns a reference to the screen with the id specified.
	 *
	 */
	public final Navigable getScreen(int id) {
		screenManager =  ScreenManager.peekInstance();
		return screenManager.getScreen(id);
	}

	
	/**
	 * Test if the passed command is one of the standard ones
	 * @param cmd
	 * @return
	 */
	protected static boolean isStandardCommand(Command cmd) {
		// These are the four commands handleCommand acts on.
		if (cmd == backCommand || cmd == helpCommand || cmd == settingsCommand  || cmd == closeCommand) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
	private void showHelpForm(String helpTitle, String help) {
		// Null or empty help text shows nothing.
		if (help != null && !help.equals("")) {
			form = new Form(helpTitle);
			form.append(help);
			form.addCommand(MidletScreen.backCommand);
			form.setCommandListener(new CommandListener(){
				public void commandAction(Command cmd, Displayable disp) {
					// Back from the help form redraws this screen through showDefaultAlert; other
					// commands go to the shared handler.
					if (cmd == backCommand) {
						showDefaultAlert();
					} else{
						handleCommand(cmd);
					}
				}
			});
			Display.getDisplay(midlet).setCurrent(form);
		}
	}
	
	
	
	protected final void closeMidlet() {
		// Requires midlet to be an MboxMIDlet. A null midlet makes this a no-op.
		if(midlet != null){
			((MboxMIDlet)midlet).exitApp();
		}
	}
	
	
	private void showSettings() {
		showScreenById(3);
	}

	
	public final MIDlet getMidlet() {
		return midlet;
	}
	
	
	
	/**
	 * Display progress screen
	 * 
	 * @param title
	 * @param label
	 */
	public final void showProgress(String title, String label) {
		// Any earlier progress screen reference is replaced without onDone or onAlert being called
		// on it.
		progressScreen = new ProgressScreen("", -1, 2, null, null, this, midlet);
		progressScreen.setTitle(title);
		progressScreen.setMessages(label, null);
		progressScreen.show();
	}
	
	
	
	/**
	 * Change progress screen over to alert
	 * @param alert
	 */
	public final void finishProgress(Alert alert) {
		// Clearing the field makes a second finishProgress or hideProgress a no-op.
		if(progressScreen != null){
			progressScreen.onAlert(alert);
			progressScreen = null;
		}
	}
	
	
	
	/**
	 * Die progress screen
	 */
	public final void hideProgress() {
		if(progressScreen != null){
			progressScreen.onDone();
			progressScreen = null;
		}
	}
	
	
	
	
	
	/**
	 * SerialCallback is invoked on the UI thread queue 
	 * @param r
	 */
	public final void runOnUiThread(final Runnable r) {		
		// Returns at once. r runs later on the event thread, serialised with paint and event
		// callbacks.
		Display.getDisplay(midlet).callSerially(r);
	}
	
	
	/**
	 * Goes back to the immediately previous screen.
	 * @see MidletScreen#showScreenAlert(javax.microedition.lcdui.Alert)
	 */
	public final void goBack() {
		showScreenAlert(null);
	}
	
	
	/**
	 * Goes back to the immediately previous screen with sends the alert to the screen.
	 */
	public final void showScreenAlert(Alert alert) {
		screenManager.popScreen(alert);
	}
	
	
	/** 
	 * Creates and returns a timed INFO alert
	 * @param message
	 * @param timeout
	 */
	public final Alert createAlert(String message, int timeout) {
		// createTimedAlert also makes the alert current, so the returned alert is already on
		// screen.
		return createTimedAlert(message, AlertType.INFO, timeout,midlet);
		
	}
	
	
	public final void showInfoAlert(String message, int timeout, AlertType type) {
		showTimedAlert(message, timeout, type, midlet);
	}
	
	
	public static void showTimedAlert(String message, int timeout, AlertType type, MIDlet midlet) {
		Alert a = createTimedAlert(message, type, timeout, midlet);
		// Blocks the calling thread for up to 10 s while the alert appears and is dismissed.
		waitUntilShown(a, 10000);
	}
	
	
	
	public static void waitUntilShown(Displayable d, int maxTimeMillis) {
		// ms counts nominal sleep time and is shared by both phases. If the alert appears after
		// 400 ms, 9600 ms remain for dismissal. An interrupted sleep adds nothing to ms, so
		// interrupts lengthen the real wait.
		int ms = 0;
		
		// Wait for alert to display
		while (!d.isShown() && ms < maxTimeMillis) {
			try {
				Thread.sleep(200);
				ms += 200;
			} catch (InterruptedException ie) {
			}
		}
		
		// Wait for alert to be dismissed
		while (d.isShown() && ms < maxTimeMillis) {
			try {
				Thread.sleep(500);
				ms += 500;
			} catch (InterruptedException ie) {
			}
		}
	}
	
	
	
	
	
	
	

	
	public static void playSound(String sound, String type)  {
		Player soundPlayer = null;
		InputStream soundStream=null;
		try {
			Object file = new Object();
			// Resolved through java.lang.Object's class, so a name without a leading '/' is looked
			// up relative to java/lang.
			soundStream = file.getClass().getResourceAsStream(sound);
			soundPlayer = Manager.createPlayer(soundStream ,type); 
			// the player closes itself, and with it its stream, once the sound has played
			final InputStream stream = soundStream;
			soundPlayer.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player player, String event, Object data) {
					if (event.equals(PlayerListener.END_OF_MEDIA)) {
						player.close();
						closeQuietly(stream);
					}
				}
			});
			// prefetch already realizes the player, so the realize call that follows has no
			// further effect. A missing resource or an unsupported type ends in the catch, which
			// logs it and releases what was opened.
			soundPlayer.prefetch();
			soundPlayer.realize();
			soundPlayer.start();			
		} catch (Exception e)  {
			logger.logWithThrowable("sound err",e);
			if (soundPlayer != null) {
				soundPlayer.close();
			}
			closeQuietly(soundStream);
		}
		
	}
	
	private static void closeQuietly(InputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioe) {
		}
	}
	
	
	
	
	/** 
	 * Convenience method for displaying an ERROR severity message.
	 * @param message
	 */
	public final void showErrorAlert(String message, int timeout) {
		// The alert is not kept, because createTimedAlert has already made it current. Unlike
		// showInfoAlert, this call does not block.
		createTimedAlert(message, AlertType.ERROR, timeout , midlet);
	}
	
	
	/**
	 * Pushes the given screen onto the screen manager.
	 */	
	public final void setScreen(Navigable screen) {
		screenManager.pushScreen(screen);
	}
	
	
	public final void showScreenById(int screenId) {
		// The lookup uses the current manager instance, while the push goes to the one captured in
		// the constructor.
		ScreenManager screenMgr = ScreenManager.peekInstance();
		Navigable screen = screenMgr.getScreen(screenId);
		screenManager.pushScreen(screen);
	}
	
	
	
	/** 
	 * Creates and returns a timed alert with the specified severity
	 * @param message
	 * @param type
	 * @param timeout
	 */
	public static Alert createTimedAlert(String message, AlertType type, int timeout, MIDlet midlet) {
		// No title or image. Display.setCurrent(Alert) returns to the previously current
		// displayable when the alert ends.
		Alert alert = new Alert(null,message,null,type); 
		alert.setTimeout(timeout);
		Display.getDisplay(midlet).setCurrent(alert);
		return alert;
	}
	
	
	
	public final void showConfirmation(String title, String message) {
		Alert a = new Alert(title, message, null, AlertType.CONFIRMATION);
		// Stays until the user acts. No listener is set, so Close here is handled by the alert's
		// default listener, never by handleCommand.
		a.setTimeout(Alert.FOREVER);
		a.addCommand(MidletScreen.closeCommand);
		Display.getDisplay(midlet).setCurrent(a);
	}
	
	
	
	public final void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}
	
	
	
	public final void startPolling(final Refreshable refreshTarget, final long initialDelay, final long interval, final boolean runOnce) {
		// Parameters are copied into the runnable's fields before the thread starts.
		new Thread(new Runnable() {
			private Refreshable target;      
			private boolean once;
			private long firstDelay;
			private long period;
			{
				this.target = refreshTarget;
				this.once = runOnce;
				this.firstDelay = initialDelay;
				this.period = interval;
			}
			
			public void run() {
				
				try {
					Thread.sleep(firstDelay);
				} catch (InterruptedException ie) {
				}
				
				while (true) {
					// While external playback is active, the refresh is skipped and the loop only
					// sleeps.
					if (!MidletScreen.isExternalPlayback()) {
						target.refresh();
						// A true runOnce stops after the first refresh that actually runs.
						// False refreshes forever with no way to stop. Example: initialDelay 1000,
						// interval 5000 and false refresh near 1 s, 6 s, 11 s and so on.
						if (once) {
							break;
						}
					}
					
					try {
						Thread.sleep(period);
					} catch (InterruptedException ie) {
					}
				}
			}
		}).start();
	}
	
	
	
	
	public static boolean isExternalPlayback() {
		boolean st;
		try{
			st = JniClient.isPlaying();
		} catch (IOException e) {
			logger.logWithThrowable("external playback check failed", e);
			st = false;
		}
		
		return st;
	}
	
	
	/**Clear the display - provide a way for top level screens that call the displayable to clear 
	 * it at the appropriate point in code
	 */
	public final void clearDisplay(){
		// In MIDP, a null current displayable asks for the application to be moved to the
		// background.
		Display.getDisplay(midlet).setCurrent(null);
	}
	
	/**Set value on the display 
	 * 
	 */
	public final void setDisplayable(Displayable d){
		
		
		Display.getDisplay(midlet).setCurrent(d);
	}
	
	

	/**
	 * Show alert
	 * @param alert
	 */
	public final void showAlertNow(Alert alert) {
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	
	
	public final void setCurrentItem(Item item) {
		// MIDP makes the Form holding item current and focuses it. An item that is not in a Form
		// throws IllegalStateException.
		Display.getDisplay(midlet).setCurrentItem(item);
	}
	
	
	// Display of the running MIDlet
	public static Display getDisplay() {
		// Uses the singleton MIDlet rather than a screen's midlet, so it works without a screen
		// instance.
		MboxMIDlet midlet  = MboxMIDlet.getInstance();
		return  Display.getDisplay(midlet);
	}
	
	
	
	
	
}
