/*
 * Builds and runs the settings menu: a list of four tabs (General, Connection, Sync, Advanced),
 * each a form of text fields and On/Off pop-up groups filled from the shared Settings instance.
 * createUi must run before refreshScreen, saveSettings or onShown touch the fields, so onShown and
 * showAlert build it when displayable is still null. Choosing a list entry opens that tab's form
 * with its own listener. The tab's Back records whether a restart is needed and writes the fields
 * into Settings. The list's Back writes them again, calls Settings.save, and then either asks for
 * a restart or goes back. Other list commands reset settings, wipe stored content, show storage,
 * version and user details, or open the installer URL.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.device_protocol.ResponseParser;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.util.ui.FormUtil;
import com.talnoro.util.exceptions.IllegalAddressException;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Relies on the inherited displayable, backCommand, closeCommand, logger and alert and progress
 * helpers of MidletScreen.
 */
public final class SettingsScreen extends MidletScreen {

	// ui stuff
	Hashtable screensByTab = new Hashtable();
	/**
	 * createUi fills this with Back only for the first three tabs and a mode-dependent set for
	 * Advanced, and onShown replaces every entry with Back and Close. Several keys share one array
	 * instance.
	 */
	Hashtable tabCommands = new Hashtable(); // tab name -> array of commands
	
	/**
	 * Every field and choice group is created only in createUi, so they are null until the UI is
	 * built. refreshScreen, saveSettings and checkRestartNeeded use them without null checks.
	 */
	TextField userField, memoryLimitField, maxDownloadSizeField, maxItemAgeField, maxLocalAgeField;
	/**
	 * The entry order Bluetooth, Over the air, Remote Desktop matches the index mapping in
	 * refreshScreen, saveSettings and getConnectionType, so reordering the entries changes the
	 * meaning in all three.
	 */
	ChoiceGroup connectionGroup;
	TextField btNameField;

	/**
	 * Every On/Off group uses index 0 for On and 1 for Off. refreshScreen and saveSettings rely on
	 * that order to convert to and from the "true" and "false" strings.
	 */
	ChoiceGroup autoSyncGroup;
	TextField syncIntervalField, transferLimitField;
	
	ChoiceGroup autoDeleteGroup;
	ChoiceGroup playbackWarningGroup;
	
	/**
	 * checkRestartNeeded compares this field and the service address field with the stored values,
	 * so changing either one sets restartNeeded.
	 */
	TextField mediaPathField;
	ChoiceGroup delaySyncGroup;
	ChoiceGroup soundGroup;
	
	TextField serviceAddressField;
	ChoiceGroup debugLogGroup;
	
	// commands
	private static final Command openCommand = new Command("Open", Command.ITEM, 1); 
	/**
	 * List-level commands, all of type ITEM with priority 1. initCommands picks which of them the
	 * list offers.
	 */
	private static final Command deleteAllCommand = new Command("Delete all content", Command.ITEM, 1);
	private static final Command defaultSettingsCommand = new Command("Default settings", Command.ITEM, 1);
	private static final Command storageInfoCommand = new Command("Storage info", Command.ITEM, 1);
	private static final Command updateApplicationCommand = new Command("Update Application", Command.ITEM, 1);
	/**
	 * The three debug-log commands appear only on the Advanced tab in dev mode, as set up in
	 * createUi.
	 */
	private static final Command sendDebugLogCommand = new Command("Send debug log", Command.ITEM, 1);
	private static final Command showDebugLogCommand = new Command("Show Debug Log", Command.ITEM, 1);
	private static final Command clearDebugLogCommand = new Command("Clear Debug Log", Command.ITEM, 1);
	private static final Command clearHistoryCommand = new Command("Clear history", Command.ITEM, 1);

	private static final Command aboutCommand = new Command("About", Command.ITEM, 1);
	
	private static final Command userDetailsCommand = new Command("User details", Command.ITEM, 1);
	
	private static final Command bluetoothUrlCommand = new Command("Bluetooth URL", Command.ITEM, 1);
	
	private static final Command freeMemoryCommand = new Command("Free Memory", Command.ITEM, 1);

	
	
	/**
	 * createUi sets this in the same order as the list entries, so the list's selected index maps
	 * straight to the tab name when openCommand is handled.
	 */
	private String[] tabNames;
	/**
	 * createCommands returns this array. It starts as the set chosen by initCommands and onShown
	 * empties it.
	 */
	private Command[] commands;
	/**
	 * checkRestartNeeded sets this when a tab is left, and the list's Back clears it after showing
	 * the restart alert.
	 */
	private boolean restartNeeded; // flag to inform user that restart is needed

	
	/**
	 * Builds only the command set. The forms and the list are created later, on the first onShown
	 * or showAlert.
	 */
	protected SettingsScreen(MIDlet midlet) {
		super(midlet, "setts");
		
		initCommands();
	}
	
	
	/**
	 * The array length depends on the installerUrl flag. With the flag there are six commands and
	 * Update Application comes before About; without it there are five and About sits at index 4.
	 * The first four slots are the same in both cases.
	 */
	private void initCommands() {
		Command[] arr;
		
		if (Settings.isEnabled("installerUrl")) {
			arr = new Command[6];
			arr[4] = updateApplicationCommand;
			arr[5] = aboutCommand;
		} else {
			arr = new Command[5];
			arr[4] = aboutCommand;
		}
		arr[0] = deleteAllCommand;
		arr[1] = defaultSettingsCommand;
		arr[2] = storageInfoCommand;
		arr[3] = userDetailsCommand;
		
		this.commands = arr;
	}
	
	
	/**
	 * When the flag is set, drops the screen commands, gives every tab the back and
	 * close commands and makes the text fields read-only.
	 */
	public void onShown(boolean shown) {
		// The field setters below need the fields, which only createUi assigns, so the UI is built
		// here when the screen has not been shown yet.
		if (shown) {
			if (displayable == null) {
				createUi();
			}

			// get rid of screen-specific commands and add tab commands instead
			Command[] tabCommands = {backCommand, closeCommand};
			
			// After this, createCommands returns an empty array, so the list's own commands are no
			// longer supplied.
			this.commands = new Command[]{};
			
			// All four tabs share this one array, so each opened form shows Back and Close. The
			// tab listener sends Close on to handleCommand.
			this.tabCommands.put("General", tabCommands);
			this.tabCommands.put("Connection", tabCommands);
			this.tabCommands.put("Sync", tabCommands);
			this.tabCommands.put("Advanced", tabCommands);
			
			// make text fields read-only
			memoryLimitField.setConstraints(TextField.UNEDITABLE);
			// setConstraints replaces the whole constraint value, so these fields become ANY plus
			// UNEDITABLE rather than keeping the NUMERIC or URL input mode set in createUi.
			maxItemAgeField.setConstraints(TextField.UNEDITABLE);
			maxDownloadSizeField.setConstraints(TextField.UNEDITABLE);
			maxLocalAgeField.setConstraints(TextField.UNEDITABLE);
			
			btNameField.setConstraints(TextField.UNEDITABLE);
			
			syncIntervalField.setConstraints(TextField.UNEDITABLE);
			transferLimitField.setConstraints(TextField.UNEDITABLE);
			mediaPathField.setConstraints(TextField.UNEDITABLE);
			serviceAddressField.setConstraints(TextField.UNEDITABLE);
			
		}
	}

	
	/**
	 * Overrides the base method so the list exists before an alert is shown over it. A null alert
	 * takes the same path, as showDefaultAlert shows.
	 */
	public void showAlert(Alert alert) {
		// build the UI first if it has not been created yet
		if (displayable == null) {
			createUi();
		}
		
		super.showAlert(alert);
	}
	
	
	/**
	 * Passes a null alert to the overridden showAlert. The tab listener calls this after saving,
	 * to return to the list.
	 */
	public void showDefaultAlert() {
		showAlert((Alert) null);
	}
	
	
	/**
	 * Copies stored settings into the fields, so createUi must have run first. The values for
	 * userId, connection and the On/Off keys are dereferenced without a null check, so those keys
	 * must be present.
	 */
	protected void refreshScreen() {
		// refresh entries with current settings
		Settings settings = Settings.getInstance();
		
		String value = settings.getString("userId");
		int valueLength = value.length();
		// Example: a stored id of 20 characters exceeds the initial maximum of 15, so the maximum
		// is raised to 20 before setString, which would otherwise reject the longer text.
		if (valueLength > this.userField.getMaxSize()) {
			// increase the max size of the text field so that it accepts the stored value
			this.userField.setMaxSize(valueLength);
		}
		this.userField.setString(value);
		
		value = settings.getString("binSize");
		this.memoryLimitField.setString(value);
		
		value = settings.getString("mxDLItemSz");
		this.maxDownloadSizeField.setString(value);
		
		String mxDLItemAg = settings.getString("mxDLItemAg");
		this.maxItemAgeField.setString(mxDLItemAg);

		String mxLocItemAg = settings.getString("mxLocItemAg");
		this.maxLocalAgeField.setString(mxLocItemAg);

		value = settings.getString("synchPollInterval");
		// Only a missing key falls back to 24; an empty stored string is shown as it is.
		if (value == null) {
			// set default
			value = "24";
		}
		this.syncIntervalField.setString(value);
		
		value = settings.getString("monDatTransLimit");
		if (value == null) {
			// set default
			value = "1000";
		}
		this.transferLimitField.setString(value);

		String bluetoothName = settings.getString("btDeskPair");
		// MicroEmulator's TextField rejects null (MIDP shows it as empty); no name is paired yet
		this.btNameField.setString(bluetoothName == null ? "" : bluetoothName);
		
		// Any stored value other than exactly "true" selects Off, index 1.
		boolean autoSync = settings.getString("synch").equals("true");
		int index = autoSync ? 0 : 1;
		this.autoSyncGroup.setSelectedIndex(index, true);
		
		value = settings.getString("connection");
		// "Over the air" maps to 1. Any name other than the first two, including an unknown one,
		// falls to index 2, Remote Desktop.
		index = value.equals("Bluetooth") ? 0 : (value.equals("Over the air") ? 1 : 2);
		this.connectionGroup.setSelectedIndex(index, true);
		
		String svcProtocol = settings.getString("srvProt");
		String svcHost = settings.getString("serviceHost");
		String svcPort = settings.getString("servicePort");
		String svcPath = settings.getString("srvPath");
		// Rebuilds the address as protocol, "://", host, ":", port and then srvPath appended with
		// no separator. checkRestartNeeded builds the same string for its comparison.
		StringBuffer svcAddress = new StringBuffer().append(svcProtocol).append("://")
			.append(svcHost).append(":").append(svcPort).append(svcPath);
		this.serviceAddressField.setString(svcAddress.toString());
		
		// Read through getMediaPath rather than getString, matching the Settings.setMediaDir call
		// in saveSettings.
		String mediaPath = Settings.getInstance().getMediaPath();
		this.mediaPathField.setString(mediaPath);
		
		boolean logOn = settings.getString("debug").equals("true");
		index = logOn ? 0 : 1;
		this.debugLogGroup.setSelectedIndex(index, true);
		
		boolean warningOn = settings.getString("killWrn").equals("true");
		index = warningOn ? 0 : 1;
		this.playbackWarningGroup.setSelectedIndex(index, true);
		
		boolean autoDelete = settings.getString("autoDelItems").equals("true");
		index = autoDelete ? 0 : 1;
		this.autoDeleteGroup.setSelectedIndex(index, true);
		
		boolean delaySync = settings.getString("delaySyncOnPlayback").equals("true");
		index = delaySync ? 0 : 1;
		this.delaySyncGroup.setSelectedIndex(index, true);
		
		boolean playSounds = settings.getString("sound").equals("true");
		index = playSounds ? 0 : 1;
		this.soundGroup.setSelectedIndex(index, true);
	}

	
	/**
	 * Hands the base class the current command array: the list set until onShown empties it.
	 */
	protected Command[] createCommands() {
		return this.commands;
	}
	

	/**
	 * Creates every field, places the fields on the four forms and fills tabCommands. It sets
	 * displayable to the list last, and that is the value the null checks in onShown and showAlert
	 * test.
	 */
	private void createUi() {
		// create entries
		this.userField = new TextField("User", "", 15, TextField.ANY);
		this.userField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

		// Four digits allow values up to 9999 MB to be typed.
		this.memoryLimitField = new TextField("Max memory usage (MB)", "", 4, TextField.NUMERIC);
		this.memoryLimitField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.maxDownloadSizeField = new TextField("Max DL size (MB)", "", 4, TextField.NUMERIC);
		this.maxDownloadSizeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.maxItemAgeField = new TextField("Max item age (days)", "", 3, TextField.NUMERIC);
		this.maxItemAgeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.maxLocalAgeField = new TextField("Max local age (days)", "", 3, TextField.NUMERIC);
		this.maxLocalAgeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.syncIntervalField = new TextField("Sync interval (hours)", "", 5, TextField.NUMERIC);
		this.syncIntervalField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.transferLimitField = new TextField("Data transfer limit (MB/month)", "", 6, TextField.NUMERIC);
		this.transferLimitField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.btNameField = new TextField("PC Bluetooth Name", "", 32, TextField.ANY);
		this.btNameField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		// Every On/Off group uses this array, so index 0 always means On.
		final String[] onOffEntries = {"On", "Off"};
		this.autoSyncGroup = new ChoiceGroup("Auto-sync", ChoiceGroup.POPUP, onOffEntries, null);
		this.autoSyncGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		final String[] connectionEntries = {"Bluetooth", "Over the air", "Remote Desktop"};
		this.connectionGroup = new ChoiceGroup("Connection", ChoiceGroup.POPUP, connectionEntries, null);
		this.connectionGroup.setLayout(Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
				
		// Editable only in dev mode; otherwise the address is shown but cannot be typed into.
		this.serviceAddressField = Settings.isEnabled("devMode") ? 
				new TextField("Service address", "", 80, TextField.URL) : 
					new TextField("Service address", "", 80, TextField.URL | TextField.UNEDITABLE);
		
		// Always uneditable, so the media path is changed only by code that sets its text.
		this.mediaPathField = new TextField("Media path", "", 30, TextField.URL | TextField.UNEDITABLE);
		
		this.debugLogGroup = new ChoiceGroup("Debug log", ChoiceGroup.POPUP, onOffEntries, null);
		this.debugLogGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.playbackWarningGroup = new ChoiceGroup("Playback memory warning", ChoiceGroup.POPUP, onOffEntries, null);
		this.playbackWarningGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.autoDeleteGroup = new ChoiceGroup("Auto-delete old items", ChoiceGroup.POPUP, onOffEntries, null);
		this.autoDeleteGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.delaySyncGroup = new ChoiceGroup("Delay sync on playback", ChoiceGroup.POPUP, onOffEntries, null);
		this.delaySyncGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		this.soundGroup = new ChoiceGroup("Play sounds", ChoiceGroup.POPUP, onOffEntries, null);
		this.soundGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
		
		// add entries to their corresponding forms
		Form general = new Form("General");
		general.append(userField);

		general.append(memoryLimitField);
		
		general.append(maxDownloadSizeField);
		general.append(maxItemAgeField);
		general.append(maxLocalAgeField);

		// One small proportional font is applied to every form through FormUtil.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		FormUtil.setFormFont(general, font);
		
		Form connection = new Form("Connection");
		connection.append(connectionGroup);
		connection.append(btNameField);

		FormUtil.setFormFont(connection, font);
		
		Form sync = new Form("Sync");
		sync.append(autoSyncGroup);
		sync.append(syncIntervalField);
		sync.append(transferLimitField);
		
		FormUtil.setFormFont(sync, font);
		
		Form advanced = new Form("Advanced");
		advanced.append(autoDeleteGroup);
		advanced.append(soundGroup);
		advanced.append(playbackWarningGroup);
		advanced.append(delaySyncGroup);
		// Outside dev mode these three items are created but not appended. refreshScreen,
		// saveSettings and checkRestartNeeded still read and write them, so the stored service
		// address still passes through parseUrl on every save.
		if (Settings.isEnabled("devMode")) {
			advanced.append(debugLogGroup);
			advanced.append(mediaPathField);
			advanced.append(serviceAddressField);
		}
		
		FormUtil.setFormFont(advanced, font);
		
		this.screensByTab.put("General", general);
		this.screensByTab.put("Connection", connection);
		this.screensByTab.put("Sync", sync);
		this.screensByTab.put("Advanced", advanced);
		
		// set tab commands
		Command[] backOnly = {backCommand};
		// General, Connection and Sync share this Back-only array until onShown replaces their
		// entries.
		this.tabCommands.put("General", backOnly);
		this.tabCommands.put("Connection", backOnly);
		this.tabCommands.put("Sync", backOnly);
		
		// create special commands that will be used for some of the tabs
		Command[] devAdv = new Command[]{backCommand, sendDebugLogCommand, showDebugLogCommand, clearDebugLogCommand, clearHistoryCommand, bluetoothUrlCommand, freeMemoryCommand};
		// Outside dev mode the Advanced tab offers only Back, Clear history and Free Memory.
		Command[] userAdv = new Command[]{backCommand, clearHistoryCommand, freeMemoryCommand};

		// if not in dev mode, remove some of the commands
		if (Settings.isEnabled("devMode")) {
			this.tabCommands.put("Advanced", devAdv);
		} else {
			this.tabCommands.put("Advanced", userAdv);
		}
		
		// create main screen (list of the forms)
		Image[] listIcons = null;
		// The order must match the keys used in screensByTab and tabCommands, because openCommand
		// looks both up by the name at the selected index.
		this.tabNames = new String[]{"General", "Connection", "Sync", "Advanced"};
		// If any icon fails to load, the array is never assigned, listIcons stays null, and the
		// list is built without icons.
		try {
			listIcons = new Image[]{Image.createImage("/icons/settings_general.png"), Image.createImage("/icons/settings_conn.png"), Image.createImage("/icons/settings_sync.png"), Image.createImage("/icons/settings_adv.png")};
		} catch (IOException ioe) {
			// ignore
		}
		// An IMPLICIT list with openCommand as its select command, so choosing an entry reaches
		// commandAction as openCommand.
		List listScreen = new List("Settings", List.IMPLICIT, tabNames, listIcons);
		listScreen.setSelectCommand(openCommand);
		
		this.displayable = listScreen;
	}
	
	
	/**
	 * Handles commands from the list only; commands on the tab forms go to the anonymous listener
	 * created for openCommand. Every Throwable is logged and swallowed, so a failing handler
	 * leaves the current screen in place.
	 */
	public void commandAction(final Command command, Displayable displayable) {
		try {
			if (displayable != this.displayable) {
				// only commands of the settings list are handled here
				return;
			}
			
			flushAppCache();
	
			final Settings settings = Settings.getInstance();
	
			// If saveSettings rejects the service address, it has already shown its error alert,
			// and returning here keeps the list on screen.
			if (command == backCommand) {
				// save settings
				boolean saveResult = saveSettings();
				if (!saveResult) {
					return;
				}
	
				// save to persistent storage
	
				try {
					Settings.save();
				} catch (Exception e) {
					showErrorAlert("Failed to save settings", Alert.FOREVER);
					goBack();
				}
				
				// if restart is needed then show message
				if (restartNeeded) {
					// While restartNeeded is set, the screen stays on the alert instead of going
					// back. Clearing the flag means the next Back leaves.
					createAlert("Please restart application to apply new settings.", Alert.FOREVER);
					// set flag to false so that restart message will be displayed only once
					restartNeeded = false;
					
				} else {
					goBack();
				}
			
			} else if (command == defaultSettingsCommand) {
				// reset
				settings.reset();
	
				try {
					// The reset values are saved first and the fields are refreshed from them
					// afterwards. If saving throws, the fields are not refreshed.
					Settings.save();
					createAlert("Settings reset. Please restart application.", Alert.FOREVER);
					refreshScreen();
				} catch (Exception e) {
					logger.logWithThrowable("setts save err - 1", e);
					showErrorAlert("Failed to save settings", Alert.FOREVER);
				}
			
			} else if (command == deleteAllCommand) {
				// delete all clips from binary store
				showProgress("Clearing Bin", "Deleting all clips");
				// Runs on a worker thread so the clearing does not block the UI callback. The
				// progress indicator is hidden on both paths, and the fields are refreshed in
				// finally.
				new Thread(new Runnable() {
					public void run() {
						try {
							// Clears the binary store first and then the log store; if resetAll
							// throws, the log store is left as it is.
							MbinManager.getInstance().resetAll();
							Logger.resetStore();
							
							hideProgress();
							createAlert("Storage cleared", Alert.FOREVER);
						} catch (Exception e) {
							hideProgress();
							showErrorAlert("Failed to clear mBin: " + e.getMessage(), Alert.FOREVER);
							
							logger.logWithThrowable("reset bin err", e);
						} finally {
							refreshScreen();
						}
					}
				}).start();
				
				
			} else if (command == aboutCommand) {
				// String concatenation turns a null version, build number or description into the
				// text null.
				String sClientVer = Settings.getString("version");
				String sClientBuild = Settings.getString("buildNumber");
				String sDesc = (String)DeviceConfiguration.getInstance().getKeyProfile().getValue(DeviceProfile.DESCRIPTION);
				
				createAlert("Ver-" + sClientVer + " (B-" + sClientBuild + ") - " + sDesc, Alert.FOREVER);
				
			} else if (command == userDetailsCommand) {
				String sUserId = Settings.getString("userId");
				String userDetails = "User: " + sUserId;
				
				String password = Settings.getString("userPw");
				// The password part is added only when a non-blank password is stored.
				if (password != null && password.trim().length() != 0) {
					userDetails += " Password: " + password;
				}
				
				createAlert(userDetails, Alert.FOREVER);
				
			} else if (command == updateApplicationCommand) {
				// open update URL
				String url = RequestUrls.installerUrl();
				FormUtil.openUrl(MboxMIDlet.getInstance(), url);
				
				
			} else if (command == storageInfoCommand) {
				// Shows the used size and the RMS size in one alert, then calls dumpIndex and
				// logStoredState and refreshes the fields.
				RmsStorage store = StorageManager.getInstance().getBinaryStore();
				
				long size = store.getSize();
				String str = "Used space: " + size;
				if (store instanceof RmsStorage) {
					int rmsSize = store.getRmsSize();
					str += " (rms size=" + rmsSize + ")";
				}
				
				createAlert(str, Alert.FOREVER);				
				
				MbinManager.getInstance().dumpIndex();

				InteractionManager.getInstance().logStoredState();
				
				refreshScreen();

			} else if (command == openCommand) {
				// get selected item
				int selectedTab = ((List)this.displayable).getSelectedIndex();
				String tabName = this.tabNames[selectedTab];
				Screen screen = (Screen)this.screensByTab.get(tabName);
				Command[] commands = (Command[])this.tabCommands.get(tabName);

				// The form gets its own listener, so its commands skip the displayable check at
				// the top of this method.
				showWithCommands(screen, new CommandListener() {
					public void commandAction(Command tabCommand, Displayable displ) {
						if (tabCommand == backCommand) {
							// Order matters: checkRestartNeeded compares the fields with the
							// stored values, so it must run before saveSettings overwrites them.
							checkRestartNeeded();
							saveSettings();
							
							showDefaultAlert(); // for refreshing the screen
						
						} else if (tabCommand == freeMemoryCommand) {
							// Samples free and total heap before and after MemoryUtil.collect and
							// shows both pairs in one alert.
							long freeBefore = Runtime.getRuntime().freeMemory();
							long totalBefore = Runtime.getRuntime().totalMemory();
							MemoryUtil.collect();
							
							long freeAfter = Runtime.getRuntime().freeMemory();
							long totalAfter = Runtime.getRuntime().totalMemory();
							String statStr = "Total: before - " + totalBefore + " after - " + totalAfter + "\n Free: before - " + freeBefore + " after - " + freeAfter;
							
							createAlert(statStr, Alert.FOREVER);
							
							refreshScreen();
							
						} else if (tabCommand == sendDebugLogCommand) {
							// send debug log file
							
							new Thread(new SendDebugLogTask(SettingsScreen.this)).start();
							
						} else if (tabCommand == bluetoothUrlCommand) {
							// Shows the stored btDeskAddr value; a missing key appears as the text
							// null.
							createAlert("URL: " + Settings.getString("btDeskAddr"), Alert.FOREVER);
							
						} else if (tabCommand == showDebugLogCommand) {
							showScreenById(11); // debug log screen
							
						} else if (tabCommand == clearDebugLogCommand) {
							// clear debug log
							try {
								Logger.deleteStore();
								// Shown for 2000 ms rather than until dismissed, unlike most
								// alerts here.
								createAlert("Log Cleared", 2000);
							}
							catch(RecordStoreException e) {
								showErrorAlert("Clear Failed " + e.getMessage(), 2000);
							}

						} else if (tabCommand == clearHistoryCommand) {
							try {
								// If reset throws an IOException, the error is logged and
								// reported, and the fields are not refreshed.
								InteractionManager.getInstance().reset();
								
								createAlert("Interaction history cleared.", Alert.FOREVER);
								refreshScreen();
								
							} catch (IOException ioe) {
								logger.logWithThrowable("clear history err", ioe);
								showErrorAlert("Failed to clear history", Alert.FOREVER);
							}
							
						} else {
							handleCommand(tabCommand); // Close on the read-only tabs
						}
					}
				}, commands);
			
			} else {
				// Any other list command, such as one supplied by the base class, goes to the base
				// handler.
				handleCommand(command);
			}
		} catch (Throwable t) {
			logger.logWithThrowable("stngs command err", t);
		}
	}
	
	
	/**
	 * Writes every field into the in-memory Settings and leaves persistence to the caller. The
	 * service address is parsed first, so an illegal address returns false before any value is
	 * written; otherwise it returns true.
	 */
	private boolean saveSettings() {
		String svcAddress = this.serviceAddressField.getString();
		String[] svcParts = null;
		try {
			// The parsed parts are read by index 0 to 4 below: protocol, host, port, and two
			// pieces that are joined by a slash into srvPath.
			svcParts = GeneralUtils.parseUrl(svcAddress);
		} catch (IllegalAddressException iae) {
			showErrorAlert("The provided server address is illegal", Alert.FOREVER);
			return false;
		}
		Settings settings = Settings.getInstance();
		
		boolean autoSync = this.autoSyncGroup.getSelectedIndex() == 0;
		settings.setString("synch", boolToString(autoSync));
		
		boolean autoDelItems = this.autoDeleteGroup.getSelectedIndex() == 0;
		settings.setString("autoDelItems", boolToString(autoDelItems));
		
		boolean warningOn = this.playbackWarningGroup.getSelectedIndex() == 0;
		settings.setString("killWrn", boolToString(warningOn));
		
		boolean delayOn = this.delaySyncGroup.getSelectedIndex() == 0;
		settings.setString("delaySyncOnPlayback", boolToString(delayOn));
		
		boolean playSounds = this.soundGroup.getSelectedIndex() == 0;
		settings.setString("sound", boolToString(playSounds));

		// connection type
		int selectedIndex = this.connectionGroup.getSelectedIndex();
		// Only the Bluetooth choice sets skipBTSetup to "false"; Over the air and Remote Desktop
		// both set it to "true".
		if (selectedIndex == 0) {
			settings.setString("connection", "Bluetooth");
			Settings.setString("skipBTSetup", "false");
			
		} else if (selectedIndex == 1) {
			settings.setString("connection", "Over the air");
			Settings.setString("skipBTSetup", "true");
		} else {
			settings.setString("connection", "Remote Desktop");
			Settings.setString("skipBTSetup", "true");
		}
		
		// mem limit
		String memLimit = this.memoryLimitField.getString();
		int limit;
		try {
			// If the stored binSize also fails to parse, the NumberFormatException leaves this
			// method and no later value is written.
			limit = Integer.parseInt(memLimit);
		} catch (NumberFormatException nfe) {
			// an empty field keeps the stored limit
			memLimit = settings.getString("binSize");
			limit = Integer.parseInt(memLimit);
		}
		// Example: "2" or "-1" is stored as "3", while "5" stays "5".
		if (limit < 3) {
			memLimit = String.valueOf(3); // minimal bin size is 3 MB
		}
		// memory limit is stored in MB
		settings.setString("binSize", memLimit);
		
		// max download items size
		String dlItemSize = this.maxDownloadSizeField.getString();
		// Stored as typed, without parsing, so an empty field stores an empty string; the two age
		// fields below work the same way.
		settings.setString("mxDLItemSz", dlItemSize);
		
		// max download items age
		String dlItemAg = this.maxItemAgeField.getString();
		settings.setString("mxDLItemAg", dlItemAg);

		// max locally stored items age
		String locItemAg = this.maxLocalAgeField.getString();
		settings.setString("mxLocItemAg", locItemAg);

		
		// sync interval
		String syncInterval = this.syncIntervalField.getString();
		String currentSyncInterval = Settings.getString("synchPollInterval");
		boolean hasEdited = true;
		// The interval counts as edited only when it differs from the stored value and is not 24,
		// the default that refreshScreen shows. Example: stored 24 and typed 12 gives "true";
		// typed 24 gives "false".
		if (syncInterval.equals(currentSyncInterval) || syncInterval.equals("24")) {
			hasEdited = false;
		}
		settings.setString("synchPollInterval", syncInterval);
		
		settings.setString("syncPollIntEdit", boolToString(hasEdited));
		
		
		// data transfer limit
		String transferLimit = this.transferLimitField.getString();
		settings.setString("monDatTransLimit", transferLimit);
		
		// bluetooth name
		String btName = this.btNameField.getString();
		settings.setString("btDeskPair", btName);
		
		// user id
		String userId = this.userField.getString();
		settings.setString("userId", userId);

		// media path
		String mediaPath = mediaPathField.getString();
		// Goes through Settings.setMediaDir rather than setString, mirroring getMediaPath in
		// refreshScreen.
		Settings.setMediaDir(mediaPath);
		
		// service address
		settings.setString("srvProt", svcParts[0]);
		settings.setString("serviceHost", svcParts[1]);
		settings.setString("servicePort", svcParts[2]);

		// srvPath is stored as part 3, a slash, then part 4.
		settings.setString("srvPath", new StringBuffer().append(svcParts[3]).append("/").append(svcParts[4]).toString());
		
		// logging
		boolean logOn = this.debugLogGroup.getSelectedIndex() == 0;
		settings.setString("debug", boolToString(logOn));
		Logger.setSuppressed(logOn);
		
		return true;
	}
	
	
	/**
	 * Maps the group index to the same names saveSettings stores, so checkRestartNeeded can
	 * compare the selection with the stored connection.
	 */
	private String getConnectionType() {
		int connIndex = this.connectionGroup.getSelectedIndex();
		return connIndex == 0 ? "Bluetooth" : (connIndex == 1 ? "Over the air" : "Remote Desktop");
	}
	
	
	/**
	 * Produces the exact strings that refreshScreen tests with equals("true").
	 */
	private static String boolToString(boolean bln) {
		return bln ? "true" : "false";
	}
	
	
	/**
	 * Compares the form fields with the stored settings and stops at the first difference: media
	 * path, service address, sync interval, then connection. When nothing differs, the flag keeps
	 * what an earlier tab set; the list's Back clears it once the restart message is shown.
	 */
	private void checkRestartNeeded() {
		Settings settings = Settings.getInstance();
		
		// check if media path has been changed
		String mediaPath = settings.getMediaPath();
		// The value from getMediaPath is dereferenced, so it must not be null here.
		if (!mediaPath.equals(this.mediaPathField.getString())) {
			this.restartNeeded = true;
			return;
		}
		
		// check if service address has been changed
		String svcProtocol = settings.getString("srvProt");
		String svcHost = settings.getString("serviceHost");
		String svcPort = settings.getString("servicePort");
		String svcPath = settings.getString("srvPath");
		StringBuffer svcAddress = new StringBuffer().append(svcProtocol).append("://")
			.append(svcHost).append(":").append(svcPort).append(svcPath);
		// Built the same way as in refreshScreen, so a field nobody edited compares equal.
		if (!svcAddress.toString().equals(this.serviceAddressField.getString())) {
			this.restartNeeded = true;
			return;
		}

		// check if sync interval has been changed
		String syncInterval = Settings.getString("synchPollInterval");
		// The comparison is on strings, so "024" differs from "24" and sets the flag.
		if (!syncInterval.equals(this.syncIntervalField.getString())) {
			this.restartNeeded = true;
			return;
		}
		
		// check if connection has been changed
		String connectionType = Settings.getString("connection");
		String selectedConnectionType = getConnectionType();
		// A missing stored connection also counts as a change.
		if (connectionType == null || !connectionType.equals(selectedConnectionType)) {
			this.restartNeeded = true;
			return;
		}
	}
}
