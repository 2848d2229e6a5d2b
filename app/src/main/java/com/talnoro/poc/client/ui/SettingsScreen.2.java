/*
 * Settings menu for the application: a List of three tabs, General, Sync and Advanced, each
 * opening a Form whose fields mirror Settings keys, plus menu commands for clearing storage,
 * defaults, storage info, user details, update and about. buildUi creates the fields, forms and
 * per-tab command arrays once, on first show; prepare copies stored values into the fields and
 * saveSettings writes them back. Leaving a tab runs checkSettingsChanged and then saveSettings in
 * memory. Back on the list saves again, persists with Settings.save, and shows a restart alert if
 * a change was flagged. Advanced-tab commands are handled in an anonymous listener, and Send debug
 * log is run by SendDebugLogTask on its own thread.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.communication.http.ServiceRequests;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryManager;
import com.talnoro.poc.client.util.ui.ScreenUtil;
import com.talnoro.util.exceptions.InvalidAddressException;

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
import javax.microedition.rms.RecordStoreException;

public final class SettingsScreen extends BaseScreen {
    
    /**
     * Maps each tab name to its Form; filled by buildUi and read when a list row is opened.
     */
    Hashtable forms = new Hashtable();
    /**
     * Maps each tab name to the Command array shown with that tab's form; buildUi fills it and
     * setEditable may overwrite it.
     */
    Hashtable tabCommands = new Hashtable();
    TextField userField;      
    TextField memoryField;    
    TextField dlSizeField;     
    TextField itemAgeField;   
    TextField localAgeField;  
    ChoiceGroup autoSyncGroup;  
    TextField syncIntervalField;  
    TextField transferLimitField;    
    ChoiceGroup autoDeleteGroup; 
    TextField mediaPathField;   
    TextField serviceAddressField;
    ChoiceGroup debugLogGroup;    

    /**
     * Set as the List's select command, so picking a row delivers this command with the List as
     * source.
     */
    private static final Command openCommand = new Command("Open", Command.ITEM, 1);
    private static final Command deleteAllCommand = new Command("Delete all content", Command.ITEM, 1);
    private static final Command defaultsCommand = new Command("Default settings", Command.ITEM, 1);
    private static final Command storageInfoCommand = new Command("Storage info", Command.ITEM, 1);
    private static final Command updateCommand = new Command("Update application", Command.ITEM, 1);
    private static final Command sendDebugCommand = new Command("Send debug log", Command.ITEM, 1);
    private static final Command showDebugCommand = new Command("Show Debug Log", Command.ITEM, 1);
    private static final Command clearDebugCommand = new Command("Clear Debug Log", Command.ITEM, 1);
    private static final Command clearHistoryCommand = new Command("Clear history", Command.ITEM, 1);
    private static final Command aboutCommand = new Command("About", Command.ITEM, 1);
    private static final Command userDetailsCommand = new Command("User details", Command.ITEM, 1);
    private static final Command freeMemoryCommand = new Command("Free Memory", Command.ITEM, 1);
    
    /**
     * Row order of the List; a selected index looks up the tab name, which keys both forms and
     * tabCommands.
     */
    private String[] tabNames;
    
    private Command[] menuCommands;
    /**
     * Set by checkSettingsChanged when a tab is left and cleared after the restart alert on Back;
     * while true, Back shows the alert instead of leaving.
     */
    private boolean settingsChanged;

    /**
     * The help page and menu commands are set up here; the fields and forms wait until the first
     * show.
     */
    protected SettingsScreen(MIDlet midlet) {
        super(midlet, "setts");
        setHelpPage("http://www.mediabox.example/m/mobile_faq.jsp");
        buildCommands();
    }

    private void buildCommands() {
        // Update application is offered only when an installer URL is configured.
        if (Settings.isSet("installerUrl")) {
            menuCommands = new Command[] {
                deleteAllCommand,
                defaultsCommand,
                storageInfoCommand,           
                userDetailsCommand,
                updateCommand,
                helpCommand,
                aboutCommand,
            };
        } else {
            menuCommands = new Command[] {
                deleteAllCommand,
                defaultsCommand,
                storageInfoCommand, 
                userDetailsCommand,
                helpCommand,
                aboutCommand,
            };
        }
    }

    public final void setEditable(boolean e) {
        // Locks the text fields and leaves only back/close on every tab
        if(e){
            // getCommands then returns an empty array. Only true acts and false leaves everything
            // as it is; the fields must already exist, so buildUi has to have run.
            menuCommands = new Command[0];
            tabCommands.put("General", new Command[] { backCommand, closeCommand });
            tabCommands.put("Sync", new Command[] { backCommand, closeCommand });
            tabCommands.put("Advanced", new Command[] { backCommand, closeCommand });
            // setConstraints replaces the whole constraint value, so NUMERIC and URL are dropped
            // along with editing; the user field and choice groups stay as they are.
            memoryField.setConstraints(TextField.UNEDITABLE);
            itemAgeField.setConstraints(TextField.UNEDITABLE);
            dlSizeField.setConstraints(TextField.UNEDITABLE);
            localAgeField.setConstraints(TextField.UNEDITABLE);
            syncIntervalField.setConstraints(TextField.UNEDITABLE);
            transferLimitField.setConstraints(TextField.UNEDITABLE);
            mediaPathField.setConstraints(TextField.UNEDITABLE);
            serviceAddressField.setConstraints(TextField.UNEDITABLE);
        }
    }

    public final void show(Alert a) {
        // The UI is built once; later shows reuse the same fields and forms.
        if (screen == null) {
            buildUi();
        }
        super.show(a);
    }
    
    public final void showWithoutAlert() {
        show((Alert) null);
    }

    protected final void prepare() {
        // Copies stored values into fields built by buildUi, so it relies on show having built the
        // UI first.
        Settings s = Settings.getInstance();

        String userId = s.getValue("userId");
        // TextField.setString throws when the text exceeds the maximum size, so the user field
        // grows to fit a longer stored id.
        if (userId.length() > userField.getMaxSize()) {
            userField.setMaxSize(userId.length());
        }
        userField.setString(userId);   
        
        String val = s.getValue("binSize");
        memoryField.setString(val);
        
        val = s.getValue("mxDLItemSz");
        dlSizeField.setString(val);

        val = s.getValue("mxDLItemAg");
        itemAgeField.setString(val);
        
        val = s.getValue("mxLocItemAg");
        localAgeField.setString(val);

        val = s.getValue("synchPollInterval");
        // An unset interval shows 24, and an unset transfer limit shows 1000.
        if (val == null) { val = "24"; }
        syncIntervalField.setString(val);

        val = s.getValue("monDatTransLimit");
        if (val == null) { val = "1000"; }
        transferLimitField.setString(val);

        int synchIndex = 0;
        val = s.getValue("synch");
        // Index 0 is On and 1 is Off, matching comboNames in buildUi; the debug and auto-delete
        // groups below use the same mapping.
        if (val.equals("true")) { synchIndex = 0; } else { synchIndex = 1; }
        autoSyncGroup.setSelectedIndex(synchIndex, true);

        String serviceAddress;
        serviceAddress = s.getValue("srvProt") + "://"
                             + s.getValue("serviceHost") + ":"
                             + s.getValue("servicePort")
                             + s.getValue("srvPath");
        serviceAddressField.setString(serviceAddress);

        String mediaPath = Settings.getInstance().getMediaDir();
        mediaPathField.setString(mediaPath);

        int debugLogIndex = 0;
        val = s.getValue("debug");
        if (val.equals("true")) { debugLogIndex = 0; } else { debugLogIndex = 1; }
        debugLogGroup.setSelectedIndex(debugLogIndex, true);

        int autoDeleteIndex = 0;
        val = s.getValue("autoDelItems");
        if (val.equals("true")) { autoDeleteIndex = 0; } else { autoDeleteIndex = 1; }
        autoDeleteGroup.setSelectedIndex(autoDeleteIndex, true);
    }

    protected final Command[] getCommands() {
        return menuCommands;
    }

    private void buildUi() {
       
        // The order matters: saveSettings reads index 0 as true.
        String[] comboNames = { "On", "Off"};

        userField = new TextField("User", "", 15, TextField.ANY);
        // LAYOUT_2 makes the MIDP 2 layout bits take effect; SHRINK and NEWLINE_AFTER keep each
        // field narrow and on its own row.
        userField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        memoryField = new TextField("Max memory usage (MB)", "", 4, TextField.NUMERIC);
        memoryField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        dlSizeField = new TextField("Max DL size (MB)", "", 4, TextField.NUMERIC);
        dlSizeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        itemAgeField = new TextField("Max item age (days)", "", 3, TextField.NUMERIC);
        itemAgeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        localAgeField = new TextField("Max local age (days)", "", 3, TextField.NUMERIC);
        localAgeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        syncIntervalField = new TextField("Sync interval (hours)", "", 5, TextField.NUMERIC);
        syncIntervalField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        transferLimitField = new TextField("Data transfer limit (MB/month)", "", 6, TextField.NUMERIC);
        transferLimitField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);
        autoSyncGroup = new ChoiceGroup("Auto-sync", ChoiceGroup.POPUP, comboNames, null);
        autoSyncGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

        // The service address is editable only in devMode.
        if (Settings.isSet("devMode")) {
            serviceAddressField = new TextField("Service address", "", 80, TextField.URL);
        } else {
            serviceAddressField = new TextField("Service address", "", 80, TextField.URL | TextField.UNEDITABLE);
        }
        mediaPathField = new TextField("Media path", "", 30, TextField.URL | TextField.UNEDITABLE);

        debugLogGroup = new ChoiceGroup("Debug log", ChoiceGroup.POPUP, comboNames, null);
        debugLogGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

        autoDeleteGroup = new ChoiceGroup("Auto-delete old items", ChoiceGroup.POPUP, comboNames, null);
        autoDeleteGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

        Form form;

        form = new Form("General");
        form.append(userField);
        form.append(memoryField);
        form.append(dlSizeField);
        form.append(itemAgeField);
        form.append(localAgeField);
        ScreenUtil.applyFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        forms.put("General", form);

        form = new Form("Sync");
        form.append(autoSyncGroup);
        form.append(syncIntervalField);
        form.append(transferLimitField);
        ScreenUtil.applyFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        forms.put("Sync", form);
        
        form = new Form("Advanced");
        form.append(autoDeleteGroup);
        // Outside devMode these three items are on no form, but prepare still fills them and
        // saveSettings still reads them, so their stored values pass through the fields on every
        // save.
        if (Settings.isSet("devMode")) {
            form.append(debugLogGroup);
            form.append(mediaPathField);
            form.append(serviceAddressField);
        }
        
        ScreenUtil.applyFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        forms.put("Advanced", form);
    
        tabCommands.put("General", new Command[] { backCommand });
        tabCommands.put("Sync", new Command[] { backCommand });
        // Debug-log commands appear on the Advanced tab only in devMode.
        Command[] devCmds = new Command[] { backCommand, sendDebugCommand,  showDebugCommand, clearDebugCommand, clearHistoryCommand, freeMemoryCommand };
        Command[] noncmds = new Command[] { backCommand, clearHistoryCommand, freeMemoryCommand};
        if (Settings.isSet("devMode")) {
            tabCommands.put("Advanced", devCmds);
        } else {
            tabCommands.put("Advanced", noncmds);
        }

        tabNames = new String[] { "General", "Sync", "Advanced" };
        Image[] icons = null;
        // If any icon fails to load, the array is never assigned and the List is built without
        // images.
        try {
            icons = new Image[] {
                Image.createImage("/icons/settings_general.png"),
                Image.createImage("/icons/settings_sync.png"),
                Image.createImage("/icons/settings_adv.png"),
            };
        } catch (IOException ex) {
        }
        screen = new List("Settings", List.IMPLICIT, tabNames, icons);
        ((List)screen).setSelectCommand(openCommand);
    }
    
    /**
     * Every branch runs inside one catch of Throwable, so a failure in any command is logged and
     * the screen stays as it was.
     */
    public final void commandAction(final Command cmd, Displayable disp) {
    	try {
			// Only commands from the tab List are handled here; tab forms use the listener created
			// for openCommand.
			if (disp != screen) {
				return;
			}
			BaseScreen.syncPending();
			final Settings settings = Settings.getInstance();
			if (cmd == backCommand) {
				// An illegal service address leaves the user on the list with the error shown and
				// nothing stored.
				boolean success = saveSettings();
				if (!success) {
					return;
				}
				try {
					Settings.save();
				} catch (Exception ex) {
					showError("Failed to save settings",
							Alert.FOREVER);
					goBack();
				}
				// The alert replaces leaving; clearing the flag lets the next Back call goBack.
				if (settingsChanged) {
					createInfoAlert(
							"Please restart application to apply new settings.",
							Alert.FOREVER);

					settingsChanged = false;
				} else {
					goBack();
				}
			} else if (cmd == defaultsCommand) {
				// Defaults are persisted at once, and prepare refreshes the fields to show them.
				settings.reset();
				try {
					Settings.save();
					createInfoAlert(
							"Settings reset. Please restart application.",
							Alert.FOREVER);
					prepare();
				} catch (Exception ex) {
					log.error("setts save err - 1", ex);
					showError("Failed to save settings", Alert.FOREVER);
				}
			} else if (cmd == deleteAllCommand) {
				showDialog("Clearing Bin", "Deleting all clips");
				// Clearing runs on its own thread behind the dialog; prepare in finally refreshes
				// the fields whether it succeeded or failed.
				new Thread(new Runnable() {
					public final void run() {
						try {
							ChannelRepository.getInstance().clearAll();
							Logger.clear();
							dismissDialog();
							createInfoAlert("Storage cleared", Alert.FOREVER);
						} catch (Exception ex) {
							dismissDialog();
							showError("Failed to clear storage: "
									+ ex.getMessage(), Alert.FOREVER);
							log.error("reset bin err", ex);
						} finally {
							prepare();
						}
					}
				}).start();
			} else if (cmd == aboutCommand) {
				String product = "Mediabox";
				String sp = "";
				String ver = Settings.getProperty("version");
				String build = Settings.getProperty("buildNumber");
				String device = (String) ConfigManager.getInstance()
						.getConfiguration().getValue(
								DeviceConfiguration.KEY_NAME);
				// For version 1.2, build 7 and device X this reads "Mediabox Ver-1.2 (B-7) - X".
				String details = product + " Ver-" + ver + " (B-" + build
						+ ") - " + device + "" + sp;
				createInfoAlert(details, Alert.FOREVER);
			} else if (cmd == userDetailsCommand) {
				String uid = Settings.getProperty("userId");

				String info = "User: " + uid;
				String email = Settings.getProperty("userEmail");
				// The email is added only when present and not blank; otherwise the text is just
				// "User: " plus the id.
				if (email != null && email.trim().length() != 0) {
					info += " Email: " + email;
				}
				createInfoAlert(info, Alert.FOREVER);
			} else if (cmd == updateCommand) {
				String url = ServiceRequests.buildInstallerUrl();
				ScreenUtil.openUrl(MboxMIDlet.getInstance(), url);
			} else if (cmd == storageInfoCommand) {
				// The used size and, for the content store, its RMS size go into one info alert.
				ContentStore store = StorageManager.getInstance()
						.getContentStore();
				long size = store.getSize();
				String info = "Used space: " + size;
				if (store instanceof ContentStore) {
					int rmsSize = ((ContentStore) store).getRmsSize();
					info += " (rms size=" + rmsSize + ")";
				}
				
				createInfoAlert(info,
					Alert.FOREVER);
				// After the alert, the channel repository is reloaded, the interaction log is
				// dumped and the fields are refreshed.
				ChannelRepository cr = ChannelRepository.getInstance();
				cr.reload();
				InteractionManager.getInstance().dumpLog();
				prepare();
			} else if (cmd == openCommand) {
				List l = (List) screen;
				int idx = l.getSelectedIndex();
				// The selected row's name keys both the form and its command array.
				String tabName = tabNames[idx];
	
				Screen form = (Screen) forms.get(tabName);
				final Command[] commands = (Command[]) tabCommands.get(tabName);
				showScreen(form, new CommandListener() {
					public final void commandAction(Command cmd,
							Displayable disp) {
						// The change check must run before saving: once saveSettings writes the
						// fields into Settings, the stored values match them and no change would
						// be seen.
						if (cmd == backCommand) {
							updateRestartFlag(SettingsScreen.this);
							saveFromScreen(SettingsScreen.this);
							showWithoutAlert();
						}
						else if (cmd == getFreeMemoryCommand()) {
							
							// Free and total heap are sampled before and after the collection and
							// shown together in one alert.
							long beforefMemory = Runtime.getRuntime().freeMemory();
					        long beforetMemory = Runtime.getRuntime().totalMemory();
					        
					        MemoryManager.collectGarbage();
					        
					        long afterfMemory = Runtime.getRuntime().freeMemory();
					        long aftertMemory = Runtime.getRuntime().totalMemory();
			                String msg = "Total: before - " + beforetMemory + " after - " + aftertMemory + "\n" + " Free: before - "+ beforefMemory + " after - "+ afterfMemory;
							createInfoAlert(msg, Alert.FOREVER);
							prepare();
						} else if (cmd == getSendDebugCommand()) {
							// Runs on a new thread so the network upload does not block the UI
							// event thread.
							new Thread(new SendDebugLogTask(SettingsScreen.this)).start();
						}
						else if(cmd == getShowDebugCommand()) {
							pushScreenById(11);
						} else if (cmd == getClearDebugCommand()) {
							try {
								// On failure the error shows for two seconds instead of staying
								// until dismissed.
								Logger.clearRecords();
								createInfoAlert("Log Cleared", 2000);
							} catch (RecordStoreException e) {
								showError("Clear Failed " + e.getMessage(), 2000);
							}
						} else if (cmd == getClearHistoryCommand()) {
							try {
								// On success the fields are refreshed; an IOException is logged
								// and shown as an error.
								InteractionManager.getInstance().reset();
								createInfoAlert("Interaction history cleared.", Alert.FOREVER);
								prepare();
							} catch (IOException ex) {
								log.error("clear history err", ex);
								showError("Failed to clear history", Alert.FOREVER);
							}
						}
				}}, commands);
			} else {
				handleCommand(cmd);
			}
			
    	} catch ( Throwable t) {
    		
    		log.error("stngs command err", t);
    		
    	}
		
    }

    /**
     * Validates the address first, so an illegal one returns false before any key is written.
     * Otherwise it writes every field to Settings in memory only; only the Back path on the list
     * persists with Settings.save.
     */
    private boolean saveSettings() {
        boolean newSync = autoSyncGroup.getSelectedIndex() == 0;
        boolean newAutoDelete = autoDeleteGroup.getSelectedIndex() == 0;

        String[] parsedSrvAddr;
        try {
            // Indices 0 to 4 are used below: protocol, host, port and two path parts.
            parsedSrvAddr = TextUtil.parseAddress(serviceAddressField.getString());
        } catch (InvalidAddressException ex) {
            showError("The provided server address is illegal", Alert.FOREVER);
            return false;
        }

        Settings settings = Settings.getInstance();

        settings.putValue("synch", booleanToString(newSync));
        settings.putValue("autoDelItems", booleanToString(newAutoDelete));

        // The connection type is always stored as this fixed value.
        settings.putValue("connection", "Over the air");

        String memorySize = memoryField.getString();
        // Floor of 3: an entry of "1" is stored as "3". An empty field keeps the stored size.
        int val;
        try {
            val = Integer.parseInt(memorySize);
        } catch (NumberFormatException ex) {
            memorySize = Settings.getProperty("binSize");
            val = Integer.parseInt(memorySize);
        }
        if (val < 3) { memorySize = String.valueOf(3); }
        settings.putValue("binSize", memorySize);
        // The size and age fields are stored as typed, with no floor or range check.
        settings.putValue("mxDLItemSz", dlSizeField.getString());
        settings.putValue("mxDLItemAg", itemAgeField.getString());
        settings.putValue("mxLocItemAg", localAgeField.getString());
        String syncInterval = syncIntervalField.getString();
        String oldval = Settings.getProperty("synchPollInterval");
		// True only when the entry differs from the stored interval and is not 24: stored 24 and
		// entered 12 gives true, entering 24 gives false, and leaving 12 unchanged gives false.
		boolean isValEdited = (!syncInterval.equals(oldval) && !syncInterval.equals("24"));
        settings.putValue("synchPollInterval",syncInterval);
        settings.putValue("syncPollIntEdit", booleanToString(isValEdited));
        settings.putValue("monDatTransLimit", transferLimitField.getString());
        
        settings.putValue("userId", userField.getString());
        // The media path goes through the static setter rather than putValue.
        Settings.setMediaDir(mediaPathField.getString());
        settings.putValue("srvProt", parsedSrvAddr[0]);
        settings.putValue("serviceHost", parsedSrvAddr[1]);
        settings.putValue("servicePort", parsedSrvAddr[2]);
        // The two path parts are joined with a slash, matching the srvPath that prepare appends to
        // the address.
        settings.putValue("srvPath", parsedSrvAddr[3] + "/" + parsedSrvAddr[4]);

        boolean newDebug = debugLogGroup.getSelectedIndex() == 0;

        settings.putValue("debug", booleanToString(newDebug));
       
        // Logging follows the choice immediately rather than after a restart.
        Logger.setEnabled(newDebug);
        
        return true;
    }

    private static String booleanToString(boolean b) {
        return (b) ? "true" : "false";
    }

    /**
     * Sets the restart flag if the media dir, service address or poll interval differ from stored
     * values. When none differs, the flag keeps what an earlier tab set.
     */
    private void checkSettingsChanged() {
        Settings s = Settings.getInstance();
        
        String oldmedia = s.getMediaDir();
        String newmedia = mediaPathField.getString();
        if (!oldmedia.equals(newmedia)) {
        	settingsChanged = true;
			return;
		} else {
			// Built the same way as in prepare, so an untouched field compares equal.
			String oldAdr = s.getValue("srvProt") + "://"
			+ s.getValue("serviceHost") + ":"
			+ s.getValue("servicePort")
			+ s.getValue("srvPath");

			if (!oldAdr.equals(serviceAddressField.getString())) {
				settingsChanged = true;
				return;
			}
		}
		// Reached only when the media dir and address match, so a differing interval is the last
		// trigger.
		String val = Settings.getProperty(
				"synchPollInterval");
        if (!val.equals(syncIntervalField.getString())) {
			settingsChanged = true;
			return;
		}
	}

	/**
	 * Static bridges called from the anonymous tab listener in commandAction.
	 */
	static void updateRestartFlag(SettingsScreen settingsScreen) {
		settingsScreen.checkSettingsChanged();
	}

	static boolean saveFromScreen(SettingsScreen settingsScreen) {
		return settingsScreen.saveSettings();
	}

	/**
	 * Give the tab listener access to the private command constants it compares against.
	 */
	static Command getFreeMemoryCommand() {
		return freeMemoryCommand;
	}

	static Command getSendDebugCommand() {
		return sendDebugCommand;
	}

	static Command getShowDebugCommand() {
		return showDebugCommand;
	}

	static Command getClearDebugCommand() {
		return clearDebugCommand;
	}

	static Command getClearHistoryCommand() {
		return clearHistoryCommand;
	}

}
