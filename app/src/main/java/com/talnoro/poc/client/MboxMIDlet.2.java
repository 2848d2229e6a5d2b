/*
 * Runs the startup and lifecycle of a MIDP application. startApp shows a splash screen, creates
 * the screen manager and settings, and checks the device identity and configuration against
 * settings, saved record stores or a server request. It then opens storage, either through a
 * startup wizard or on a background thread that may block for a media folder choice. Both paths
 * end in finishStartup, which loads the repositories and managers and shows the first screen. The
 * instance, state and storageReady fields are shared by the lifecycle callbacks, so exit and
 * destroyApp save state only after startup has completed.
 */
package com.talnoro.poc.client;

import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.media_directory.DirectoryLoader;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.ui.AlertDialog;
import com.talnoro.poc.client.ui.BaseScreen;
import com.talnoro.poc.client.ui.ErrorScreen;
import com.talnoro.poc.client.ui.FolderSelectorScreen;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.SettingsScreen;
import com.talnoro.poc.client.ui.SplashScreen;
import com.talnoro.poc.client.ui.wizards.StartupWizard;
import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.memory.MemoryManager;
import com.talnoro.poc.client.util.midlet.MidletUtil;
import com.talnoro.poc.client.util.ui.ScreenUtil;
import com.talnoro.poc.client.util.ui.Screen;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.http.ServiceRequests;
import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.MediaStorage;
import com.talnoro.poc.client.synch.SyncManager;

/**
 * This is the main application class, it gets instantiated and initialized by
 * the device's AMS.
 * 
 */
public class MboxMIDlet extends MIDlet implements CommandListener {

    /**
     * Set on the first startApp call; its being non-null is how startApp tells a resume after
     * pauseApp from a first launch, and getInstance hands it to other classes.
     */
    protected static MboxMIDlet instance = null;

    /**
     * Obtained once in initDisplay and kept for the life of the MIDlet.
     */
    protected static Display display;
    
    /**
     * Progress screen for startup steps; finishStartup sets it to null in its finally block, which
     * is why showScreen and the error handlers check it for null.
     */
    protected SplashScreen statusScreen;

    /**
     * Assigned in startApp after Settings.initialize; static so saveState and the update alert's
     * listener can log without an instance.
     */
    protected static Logger logger;

    // 0 = inactive, 1 = active, 2 = exiting
    private int state = 0;

    /**
     * initFromStorage loads preferences and copies the device values only while this is false.
     */
    private boolean initialized = false;

	/**
	 * commandAction and the update alert listener compare commands by identity, so alerts must
	 * carry these same instances.
	 */
	private static final Command showSettingsCommand = new Command("Show Settings", Command.SCREEN, 3);

	private static final Command releaseNotesCommand = new Command("Release Notes", Command.SCREEN, 3);

	/**
	 * Set only at the end of a successful finishStartup; destroyApp and exit save state only when
	 * it is true, so data from a half-finished startup is not written back.
	 */
	private boolean storageReady;

	/**
	 * Chooses the path in initApp: the startup wizard when true, otherwise the background thread
	 * that runs initStorageAndStart.
	 */
	private boolean autoSyncEnabled = true;

	/**
	 * Set once openStorage succeeds, so resumeApp opens storage only if no earlier path has
	 * already done so.
	 */
	private boolean storageOpened;

	/**
	 * Device name recovered from a record store or the server in verifyInstallation;
	 * initFromStorage writes it into the settings when it differs.
	 */
	private String deviceName;

	/**
	 * Device configuration recovered from a record store or the server; initFromStorage writes it
	 * into the settings when it differs.
	 */
	private String deviceConfig;

	/**
	 * Record store name for the device name; the device configuration uses the literal store name
	 * "deviceConfigFromServer".
	 */
	private String deviceNameKey = "deviceFromServer";
	
    /**
     * The first call does the full startup and stops as soon as a step fails. Any later call is a
     * resume after pauseApp and only reactivates the MIDlet and redraws the current screen. A
     * SecurityException from any step shows the error screen instead of propagating to the AMS.
     */
    protected void startApp() throws MIDletStateChangeException {
    	try {
            if (instance == null) {
            	instance = this;                
            	initDisplay();
            	try {
            		// The screen manager is created before any step that pushes screens or alerts;
            		// if this fails, startup ends with only the splash screen visible.
            		initControls();
            	}
            	catch (Exception e) {
            		logger.error(e);
            		return;	// stop here
            	}
				// Settings must be initialized before verifyInstallation reads the deviceName and
				// deviceConfig properties from them.
				Settings.initialize(this);
            	logger = Logger.getLogger("Gen");
            	// Every failing path in verifyInstallation has already shown an alert, so startup
            	// simply stops here.
            	if (!verifyInstallation()) {
            		return;
            	}
            	checkStorageThenStart();
            } else {
                // resumed after pauseApp: active again, so an exit saves state
                state = 1;
                ScreenManager.getInstance().refreshCurrent();
            }
    	}
    	catch(SecurityException se) {
    		showErrorScreen();
    		return;
    	}
    }

	/**
	 * Without an available file system, startup ends on the error screen; otherwise it continues
	 * with initApp.
	 */
	public final void checkStorageThenStart() {
		if (!FileUtil.isFileSystemAvailable()) {
			showErrorScreen();
			return;
		}
		initApp();
	}

	/**
	 * Appends the given data as a record to the named record store.
	 * @param data the value to store
	 * @param name the record store name
	 */	
	private static void saveRecord(String data, String name) {
		try {
			RecordStore rs = null;
			try {
				// The true flag creates the store if it is missing; each call appends a new record
				// rather than replacing one, and any RecordStoreException is dropped silently.
				rs = RecordStore.openRecordStore(name, true);
				rs.addRecord(data.getBytes(), 0, data.length());
			}
			finally {
				// Closing in finally keeps the store from staying open when addRecord throws.
				if (rs != null) { rs.closeRecordStore(); }
			}
		}
		catch (RecordStoreException rse) {
			/* Ignore */
		}
	}
	/**
	 * Reads the first record of the named record store.
	 * @return the first record, or null if there is none
	 */
	private static String readRecord(String name) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			// The false flag means a missing store throws RecordStoreException, which is
			// swallowed, so the method returns null.
			rs = RecordStore.openRecordStore(name, false);				
			// With no filter or comparator, the enumeration order is left to the implementation,
			// and the first record it yields is returned.
			re = rs.enumerateRecords(null,null,false);
			if (re.hasNextElement()) {			
				String deviceName = new String(re.nextRecord());				
				return deviceName;
			}
		}
		catch (RecordStoreException rse) {
			/* Ignore */
		}
		finally {
			// Runs on the early return as well, so the enumeration and the store are released on
			// every path.
			if (re != null) { re.destroy(); }
			if (rs != null) { try { rs.closeRecordStore(); } catch (RecordStoreException e) { /* Ignore */} }
		}
		return null;
	}

	/**
	 * Returns true only when startup may continue. The device id and config come first from the
	 * settings, which are copied to record stores. Next come the record stores, kept in the
	 * deviceName and deviceConfig fields. Last comes a verify request to the server when either
	 * value is still unknown. Each failure shows an alert with its own numeric code and returns
	 * false.
	 */
	private boolean verifyInstallation() {

		statusScreen.setStatus("Verifying installation");
		
		boolean verifiedId = false;
		boolean verifiedConfig = false;
		
		// device name from the settings
		String devId = Settings.getProperty("deviceName");

		// A null, blank or "Unknown" value counts as missing.
		if (devId != null && devId.trim().length() > 0 && !devId.equals("Unknown")) {
			// Copied to a record store so a later launch can recover the id if the settings lose
			// it.
			saveRecord(devId, 
					deviceNameKey);

			verifiedId = true;
		}
				
		// attempt to read previously saved key
		if (!verifiedId) {
			// Only a value read back from the record store goes into the deviceName field; a value
			// taken from the settings is already there.
			devId = readRecord(deviceNameKey);
			if (devId != null) {
				deviceName = devId;
				verifiedId = true;
			}
		}
		
		// device config from the settings
		String devConfig = Settings.getProperty("deviceConfig");
		
		if (devConfig != null && devConfig.trim().length() > 0 && !devConfig.equals("Unknown")) {
			saveRecord(devConfig, "deviceConfigFromServer");

			verifiedConfig = true;			
		} 		
		
		if (!verifiedConfig) {
			devConfig = readRecord("deviceConfigFromServer");
			if (devConfig != null) {
				deviceConfig = devConfig;
				verifiedConfig = true;
			}
		}
		
		
		// checkVersionCompatible also applies the config and its flags, so a known config is in
		// effect before the jar-size check and any server request.
		if (verifiedConfig) {
			if (!checkVersionCompatible(devConfig)) {
				showErrorAlert(devId, devConfig, "Incompatible Version", "You have downloaded a wrong version of Vidora\nSelect WebInstaller to get the correct one.", true, false, 100, null);
				return false;
			}
		}
				
		// get the jar size from the application descriptor
		String deviceSize = getAppProperty("MIDlet-Jar-Size");

		// without a jar size the jad file is missing
		if (deviceSize == null || deviceSize.trim().length() == 0) {
			showErrorAlert(devId, devConfig, "Jad File Missing", "Vidora wasn't installed properly\n(jad file missing)\nSelect WebInstaller to get the full version.", true, false, 101, null);
			return false;
		} else {					
			// When both values are known locally, no network request is made.
			if (verifiedId && verifiedConfig) {
				return true;
			} else {				
				if (!verifiedId) {
					// Falls back to the id reported by ConfigManager; without a usable one, the
					// request cannot be built and code 102 is shown.
					devId = ConfigManager.getInstance().getDeviceId();
					if (devId == null || devId.equals("Unknown")) {
						showErrorAlert(devId, devConfig, "Unknown Device", "You have downloaded a wrong version of Vidora\nSelect WebInstaller to get the correct one.", true, false, 102, null);
						return false;
					}						
				}
				
				// devConfig is still null here when no config was found locally.
				String devVerifyReq = ServiceRequests.buildVerifyRequest(devId, devConfig);
				
				try {															
					String response;
					response = CommunicationFactory.create().sendRequest(devVerifyReq);
					// An "ok" reply carries the device name as its second newline-separated token;
					// that name is stored both in the field and in the record store.
					if (response != null && response.startsWith("ok")) {
						Vector responseTokens = TextUtil.split(response, '\n', true, false);
						
						// save the device name in the local storage
						deviceName = (String) responseTokens.elementAt(1);
						saveRecord(deviceName, deviceNameKey);
						
						return true;
					}
					else if (response != null && response.startsWith("unsupported")) {
						showErrorAlert(devId, devConfig, "Not Supported", "We're sorry, but your Phone is not supported yet.", false, false, 103, null);
						return false;
					}
					else {
						// A reply containing "html" in any letter case is thrown as an
						// IOException, so the catch below shows the connection alert rather than a
						// verification failure.
						if (response != null && response.toLowerCase().indexOf("html") != -1) {
							throw new IOException(response);
						}
						// A reply of only whitespace gets code 108, and its alert offers Ignore as
						// well as WebInstaller.
						if (response != null && response.trim().length() == 0) {
							showErrorAlert(devId, devConfig, "Verification Failed",	"The verification request returned an empty response.\nIs networking enabled for applications?\nSelect WebInstaller to re-install or select Ignore to continue.", true, true, 108, null);
							return false;
						}
						
						// first try to restore the config
						if (!verifiedConfig && response != null) {
							Vector responseTokens = TextUtil.split(response, '\n', true, false);
							if (responseTokens.size() == 0) {
								showErrorAlert(devId, devConfig, "Verification Failed",	"The verification request returned a bad response\nIs networking enabled for applications?\nSelect WebInstaller to re-install or select Ignore to continue. (" + response + ")", true, true, 107, null);													
							}
							devConfig = (String) responseTokens.elementAt(0);
							devId = (String) responseTokens.elementAt(1);					
							
							if (!checkVersionCompatible(devConfig)) {
								showErrorAlert(devId, devConfig, "Incompatible Version", "You have downloaded a wrong version of Vidora\nSelect WebInstaller to get the correct one. (dev info:" + devId + "/" + devConfig + ")", true, false, 104, null);
								return false;
							} else {
								saveRecord(devId, deviceNameKey);
								deviceName = devId;
								
								saveRecord(devConfig, "deviceConfigFromServer");
								deviceConfig = devConfig;
								
								return true;
							}			
						} else {
							// The config was known but the server did not answer "ok", so this is
							// reported as a wrong version with code 105.
							showErrorAlert(devId, devConfig, "Verification Failed", "You have downloaded a wrong version of Vidora\nSelect WebInstaller to get the correct one.", true, false, 105, null);	
							return false;
						}
					}
				}
				catch (IOException ioe) {	
					showAlert("Connection Error", "Vidora failed to connect to vidora.example, please try again (Perhaps in a few minutes).", false);
					
					return false;
				}
				catch (SecurityException se) {
					showAlert("Permission Required", "Vidora requires more permissions. Please restart and allow access.", false);
					
					return false;
				}
				catch (Exception e) {	
					showErrorAlert(devId, devConfig, "Verification Failed", "Vidora wasn't installed properly\nSelect WebInstaller to re-install.", true, true, 106, e);					
					return false;
				}
			}
		}
	}

	/**
	 * A config that ConfigManager rejects with IllegalArgumentException means incompatible. On
	 * success, the config and its flags stay applied, so this check has side effects.
	 */
	private static boolean checkVersionCompatible(String devConfig) {
		try {
			ConfigManager.getInstance().applyConfig(devConfig);
			Settings.getInstance().applyConfigFlags();

			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * 
	 * @param code numeric error code
	 * @param e optional exception
	 */
	private void showErrorAlert(String devId, String devConfig, String title,
			String message, boolean showLocal, boolean showIgnore, int code, Exception e) {
		// Builds the suffix appended to the message. For example, devId "X1", devConfig "c2" and
		// code 104 give " (dev info:X1/c2) (code=104)". With only the config set it reads " (dev
		// info:/c2)". An exception adds " (details= ...)" with its toString text.
		String devInfo = "";
		
		if (devId != null || devConfig != null) {
			devInfo += " (dev info:"; 
			if (devId != null) {					
				devInfo += devId;
			}
			if (devConfig != null) {
				devInfo += "/" + devConfig;
			}	
			devInfo += ")";
		}
		
		String stackTrace = "";
		
		if (e != null) {
			stackTrace = " (details= " + e + ")";
		}
		
		message += devInfo + " (code=" + code + ")" + stackTrace;
		
		AlertDialog alert = new AlertDialog(this, title, message, showLocal, showIgnore);
		alert.show();
	}

	/**
	 * Configures storage and debug logging, marks the MIDlet active, and then hands off to one of
	 * the two storage paths. A running auto-sync stops startup here with an alert.
	 */
	public final void initApp() {
		try {
			Settings.getInstance().configureStorage();
			
			// check the debug allowed config flag
			if (ConfigManager.getInstance().getFlags().hasFlag(DeviceConfiguration.DEBUG_ALLOWED)) {
				// The DEBUG_ALLOWED config flag forces the debug setting on before logging reads
				// it on the next line.
				Settings.setProperty("debug", "true");
			}
			Logger.setDebugEnabled(Settings.isSet("debug"));
			logger.info("startApp");
			// From here on, isActive is true, so exit saves state once storageReady is also set.
			state = 1;

			if (!checkAutoSync()) {
				return;
			}
		
			if (autoSyncEnabled) {
				loadAndShowWizard();
				return;
			} else {
				// initStorageAndStart may wait for the user's choice of a media location, whose
				// commands the thread that runs startApp delivers, so it runs on a thread of its own
				new Thread(new Runnable() {
					public void run() {
						initStorageAndStart();
					}
				}).start();
			}	
		}
		catch(SecurityException se) {
			showPermissionError(se, false);
			return;
		}
	}

	private void showErrorScreen() {
		ErrorScreen error = new ErrorScreen(this);
		error.showWithoutAlert();
	}

	/**
	 * Marks the MIDlet inactive, so an exit while paused skips saving; startApp sets it back to
	 * active on resume.
	 */
	protected void pauseApp() {
		state = 0;
	}

	/**
	 * Saves state and marks the MIDlet destroyed. Any Throwable is ignored, so this callback
	 * always returns normally.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

		// nothing to save until startup has finished
		if (!storageReady) {
			return;
		}

		try {	
			logger.info("destroyApp");
			saveState();
			markDestroyed();

		} catch (Throwable t) {
			/* Ignore */
		}
	}

	/**
	 * Saves in a fixed order: channel repository, interactions, then settings. An IOException from
	 * any step skips the steps after it and is only logged.
	 */
	private static void saveState() {
		try {
			logger.info("saving state");
			ChannelRepository.getInstance().persist(1);
			
			InteractionManager im = InteractionManager.getInstance();
			im.save();

			Settings.save();
			logger.info("save state done");
		} catch (IOException e) {
			logger.warn(e);
		}
	}

	/**
	 * Looks up the screen registered under screenId and pushes it, showing the alert first when
	 * one is given. Any failure is logged and shown on the splash screen, and null is returned.
	 */
	private Screen showScreen(int screenId, Alert alert) {

		try {
			// setup the middle pane to show the active screen
			ScreenManager screenManager = ScreenManager.getInstance();
			Screen next = screenManager.getScreen(screenId);
			screenManager.pushScreenWithAlert(next, alert);
			return next;

		} catch (Throwable t) {
			// this is to avoid an invisible exception, lets try to log it
			logger.error(t);
			if (statusScreen != null) {
				statusScreen.setStatus(Logger.toDisplayString(t));
			}
			return null;
		}
	}

	/**
	 * Opens storage, loads the preferences and checks the saved media directory. Any failure other
	 * than a SecurityException sets showMediaLocation, so the wizard includes the media location
	 * step. If the wizard can be skipped, startup finishes at once; otherwise the free-space check
	 * runs first and then the wizard is pushed.
	 */
	protected final void loadAndShowWizard() {		
		try {	
			boolean showMediaLocation = false;
			try {
				StorageManager storageManager = openStorage();
				storageOpened = true;

				initFromStorage(storageManager);
				
				// get the media directory
				String mediaDir = Settings.getInstance().getMediaDir();
				mediaDir = TextUtil.normalizePath(mediaDir);
				
				ConfigManager.getInstance();
				if (!MediaStorage.verifyMedia(mediaDir, ConfigManager.getStorageConfig())) {
					showMediaLocation = true;
				}
			}
			catch(SecurityException se) {
				showPermissionError(se, false);
				return;
			} 
			catch (Exception e) {
				// attempt recovery
				showMediaLocation = true;
			}
			catch (Throwable t) {
				// this is to avoid an invisible exception, lets try to log it
				logger.error(t);
				if (statusScreen != null) {
					statusScreen.setStatus("Application Error...");
				}
			}
			
			// free memory used to load the storage
			MemoryManager.freeMemory();

			StartupWizard wizard = new StartupWizard(this, showMediaLocation);

			boolean skipWizard = wizard.canSkip();	
			if (skipWizard) {

				// start up finishes here
				finishStartup(true);

			} else {
				try {	
					// The free-space check runs only when the media location is already valid. Low
					// space stops startup with an alert, and an IOException from the check is
					// printed before the wizard is shown anyway.
					if (!showMediaLocation && !checkMemory()) {
						return;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				showWizard(wizard);
			}
		}
		catch(SecurityException se) {
			showPermissionError(se, true);
		}		
	}

	/**
	 * Opens storage and loads the settings only if no earlier path did, then runs the free-space
	 * check again. Errors other than SecurityException are only logged.
	 */
	public final void resumeApp() {
		try {

			if (!storageOpened) {			
				StorageManager storageManager = openStorage();
				storageOpened  = true;

				initFromStorage(storageManager);
			}
			checkMemory();
		} 
		catch(SecurityException se) {
			showPermissionError(se, true);
		}
		catch (Exception e) {	
			logger.warn(e);
		}		
	}

	/**
	 * Runs on its own thread. If storage cannot be opened, it shows alerts and blocks in
	 * promptMediaLocation until a folder is chosen, then continues with
	 * StorageManager.getInstance. After loading, low free space stops startup; an unverified media
	 * location prompts once more before finishStartup.
	 */
	protected final void initStorageAndStart() {
		try {	
			StorageManager storageManager = null;
			String mediaLocation = null;

			try {
				storageManager = openStorage();
				storageOpened = true;
		
			} catch (Exception e) {

				BaseScreen.showTimedAlert("Failed to init storage", 5000, AlertType.INFO, this);
				BaseScreen.showTimedAlert("Please select a location for storing the media", Alert.FOREVER, AlertType.ERROR, this);				

				// prompt for media directory location
				mediaLocation = promptMediaLocation();

				storageManager = StorageManager.getInstance();
			}
			
			// free memory used to load the storage
			MemoryManager.freeMemory();

			initFromStorage(storageManager);
			if (!checkMemory()) {
				return;
			}
			if (mediaLocation == null) {
				mediaLocation = Settings.getInstance().getMediaDir();
				mediaLocation = TextUtil.normalizePath(mediaLocation);
			}

			ConfigManager.getInstance();
			if (!MediaStorage.verifyMedia(mediaLocation, ConfigManager.getStorageConfig())) {
				promptMediaLocation();
			}

			finishStartup(true);
		}
		catch(SecurityException se) {
			showPermissionError(se, true);
		}
		catch (Throwable t) {
			// this is to avoid an invisible exception, lets try to log it
			logger.error(t);
			if (statusScreen != null) {
				statusScreen.setStatus("Application Error...");
			}
		}
	}

	/**
	 * Loads the preferences, then copies the device name and config from verifyInstallation into
	 * the settings when they differ. It saves at most once, and a failed save is only logged. It
	 * ends with checkMemory, which may show the low-space alert.
	 */
	public final void initFromStorage(StorageManager manager) throws Exception {

		if (!initialized) {
			boolean saveStep = false;

			// load settings from persistence
			loadPreferences(manager);
			Logger.setDebugEnabled(Settings.isSet("debug"));
			
			if (deviceName != null) {
				String devId = Settings.getProperty("deviceName");
				if (!deviceName.equals(devId)) {
					Settings.setProperty("deviceName", deviceName);
					saveStep = true;
				}
			} 
			
			if (deviceConfig != null) {			
				String devConfig = Settings.getProperty("deviceConfig");
				if (!deviceConfig.equals(devConfig)) {
					Settings.setProperty("deviceConfig", deviceConfig);
					saveStep = true;
				}
			}
				
			if (saveStep) {
				try {
					Settings.save();
				}
				catch (IOException ioe) {
					logger.log("Error saving step to settings", ioe);
				}
			}
		}
		
		checkMemory();
	}

	/**
	 * Wraps the wizard in a WizardScreen, passing along the screen registered under id 0.
	 */
	private void showWizard(StartupWizard wizard) {

		ScreenManager controls = ScreenManager.getInstance();
		Screen currentScreen = controls.getScreen(0);

		WizardScreen wizardScreen = new WizardScreen(this, wizard, currentScreen);
		controls.pushScreen(wizardScreen);
	}

	/**
	 * Loads components in order: media directory into the content store, channel repository,
	 * directory, feedback, account, then sync. An exception from any step skips the rest, so
	 * storageReady stays false. The finally block clears statusScreen on every outcome.
	 */
	public final void finishStartup(boolean showSplash) {
		try {						
			StorageManager manager = StorageManager.getInstance();
			
			String dirName = Settings.getInstance().getMediaDir();			
			dirName = TextUtil.normalizePath(dirName);
			ContentStore contentStore = manager.getContentStore();
			contentStore.setMediaDir(dirName);
			
			loadMBinStorage(manager);
			loadDirectory(manager);
			
			initFeedbackManager(manager);
			
			// free memory used only during startup, then continue with initializing other components
			MemoryManager.freeMemory();
			
			initAccountManager(manager);
		
			initSyncManager();

			clearMemory();
		
			statusScreen.setStatus("Done.");
			
			// free memory used only during startup
			MemoryManager.freeMemory();
		
			// Reached only after every component has loaded; from here on, exit and destroyApp
			// save state.
			storageReady = true;
	
			if (showSplash) {
				// The showSplash flag decides whether the login or home screen is shown and sync
				// is started.
				checkUserAndUpdate();
			}
		}		
		catch(SecurityException se) {
			logger.info(se.toString());
			showAlert("Permission required", "Vidora requires more permissions. Please restart and allow access. (" + se.getMessage() + ", media path: " + Settings.getInstance().getMediaDir() + ")", true);
			return;
		}
		catch (Throwable t) {
			// this is to avoid an invisible exception, lets try to log it
			logger.error(t);
			if (statusScreen != null) {
				statusScreen.setStatus("Application Error");
			}
		}		
		finally {
			// Avoid memory leaks	
			statusScreen= null;

			MemoryManager.freeMemory();
		}
	}

	/**
	 * Requires at least 32 MiB (33,554,432 bytes) of free file space. For example, 20,000,000
	 * bytes available shows the alert and returns false.
	 */
	public final boolean checkMemory() throws IOException {
		long fileMem = FileUtil.getAvailableSpace();
		if (fileMem < (32L * 1024 * 1024)) {
			showAlert("Not Enough Memory", "You do not have enough memory on your phone to store video files. Please consider a memory card upgrade.", false);
			return false;
		}
		return true;
	}

	/**
	 * Shows the folder selector and hands it this MIDlet as a lock, then blocks in wait until
	 * another thread calls notify on this object. Afterwards it pops the selector, shows the
	 * splash screen again and returns the normalized media directory now held in the settings.
	 */
	private String promptMediaLocation() throws InterruptedException {
		
		ScreenManager controls = ScreenManager.getInstance();

		FolderSelectorScreen screen = (FolderSelectorScreen) showScreen(12, null);
		screen.setLock(this);
		synchronized(this) {
			wait();
		}
		controls.popScreen(false);
		statusScreen.show();
		
        Settings settings = Settings.getInstance();
		String mediaDir = settings.getMediaDir();
		mediaDir = TextUtil.normalizePath(mediaDir);		
		return mediaDir;
	}

	/**
	 * The alert stays up until a command is chosen; commands go to commandAction, where Close
	 * exits the app and Show Settings opens the editable settings screen.
	 */
	private void showAlert(String title, String message, boolean showSettings) {
		Alert alert = new Alert(title, message, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(BaseScreen.closeCommand);
		if (showSettings) {
			alert.addCommand(showSettingsCommand);		
		}
		alert.setCommandListener(this);
		Display.getDisplay(this).setCurrent(alert);
	}
	
	/**
	 * While the userId setting is "Unknown" and debug is not allowed, only the screen with id 8 is
	 * shown and sync is not started. Otherwise the screen with id 0 is shown, with the update
	 * alert first when updateAvail is set, and the SyncManager is started.
	 */
	public final void checkUserAndUpdate() {
		String userName = Settings.getProperty("userId");

		if ("Unknown".equals(userName) && !ConfigManager.isFlagSet(DeviceConfiguration.DEBUG_ALLOWED)) {
			// if the login is still unknown, skip the home screen and show login immediately
			showScreen(8, null);
			return;
		}

		Alert alert = null;
		if (Settings.isSet("updateAvail")) {	
			alert = buildUpdateAlert();
		}
		showScreen(0, alert);
		SyncManager.getInstance().start();
	}

	/**
	 * Every command except Release Notes removes updateAvail and saves the settings, so Yes and No
	 * end the prompt for good, while viewing the notes leaves it to appear on a later startup. Yes
	 * opens the installer URL, and Release Notes opens the notes file on the configured
	 * serviceHost. Each command then redisplays the top screen.
	 */
	private Alert buildUpdateAlert() {
		Alert alert = new Alert("New version available", "A new version of Vidora is available (" + Settings.getProperty("availVer") + "). Install?", null, AlertType.INFO);
		alert.addCommand(BaseScreen.yesCommand);
		alert.addCommand(BaseScreen.noCommand);
		alert.addCommand(releaseNotesCommand);		
		alert.setCommandListener(new CommandListener(){
			public final void commandAction(Command c, Displayable d) {
				if (c != releaseNotesCommand) {
					try {
						Settings.removeProperty("updateAvail");
						Settings.save();
					}
					catch (IOException ioe) {
						logger.log("save settings failed", ioe);
					}
				}
				if (c == BaseScreen.yesCommand) {
					// open browser to download the upgrade .jad
					String url = ServiceRequests.buildInstallerUrl();
					ScreenUtil.openUrl(getInstance(), url);
				}
				if (c == releaseNotesCommand) {
                    Settings settings = Settings.getInstance();
                    String hostPort = settings.getValue("serviceHost");

                    StringBuffer notesUrl = new StringBuffer();
					notesUrl.append("http://").append(hostPort);
					notesUrl.append("/download/releases/current/device_notes.txt");
            		ScreenUtil.openUrl(instance, notesUrl.toString());
            	}
				ScreenManager sm = ScreenManager.getInstance();
				sm.peekScreen().showWithoutAlert();
			}
		});
		return alert;
	}

	/**
	 * Must run before initControls and verifyInstallation, which report progress through
	 * statusScreen.
	 */
	protected final void initDisplay() {
		display = Display.getDisplay(this);
		statusScreen = new SplashScreen(display);
		statusScreen.show();
	}

	/**
	 * Saves and marks the MIDlet destroyed only when it is active and startup has finished;
	 * notifyDestroyed is called in every case.
	 */
	public final void exit() {
		if (isActive() && storageReady) {
			saveState();
			
			markDestroyed();
			
			// don't forget to call notifyDestroyed(), or app is left in background
			logger.info("Exiting...");
		} 
		notifyDestroyed();
	}

	public static MboxMIDlet getInstance() {
		return instance;
	}

	public final boolean isActive() {
		if (state == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Close exits, Skip goes on to the login or home screen, and Show Settings pushes the settings
	 * screen in editable mode.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == BaseScreen.closeCommand) {
			exit();
		}
		if (command == BaseScreen.skipCommand) {
			checkUserAndUpdate();
		}
		if (command == showSettingsCommand) {
			ScreenManager screenManager = ScreenManager.getInstance();
			SettingsScreen settings = (SettingsScreen) screenManager.getScreen(3);
			settings.setEditable(true);
			screenManager.pushScreen(settings);			
		}
	}

	private static void clearMemory() {
		ClientApp.clear();
	}

	/**
	 * Sets state 2, after which isActive is false, so an exit following destroyApp does not save a
	 * second time.
	 */
	private synchronized void markDestroyed() {
		if (state == 2) {
			return;
		}
		state = 2;
	}

	/**
	 * Returns false and shows an alert when MidletUtil reports that this MIDlet may not run now.
	 */
	private boolean checkAutoSync() {
		boolean canRun = true;

		// if its auto synch, don't do anything until the synch is complete
		if (!MidletUtil.canRun("MboxMIDlet")){
			showAlert("AutoSynch in progress?", "Auto-synch active. Please restart application after sync is complete.", true);
			canRun = false;
		}

		return canRun;
	}

	private void initSyncManager() {
		showLoadingStatus("sync manager");
		SyncManager.initialize();
		MemoryManager.freeMemory();
	}

	/**
	 * Creates the InteractionManager from the feedback store; saveState later fetches and saves it
	 * through getInstance.
	 */
	private InteractionManager initFeedbackManager(StorageManager manager) {
		showLoadingStatus("feedback manager");
		InteractionManager im = InteractionManager.create(manager.getFeedbackStore());	
		MemoryManager.freeMemory();
		return im;
	}

	private AccountManager initAccountManager(StorageManager manager) {
		showLoadingStatus("account manager");		
		return AccountManager.getInstanceForUrl(manager.getAccountUrl());
	}

	/**
	 * A load failure triggers recoverStorage, which resets all storage; if recovery also fails,
	 * the exception propagates into finishStartup's Throwable handler.
	 */
	private void loadDirectory(StorageManager manager) throws Exception {
		showLoadingStatus("directory");
		
		// load the directory
		try {
			DirectoryLoader.getInstance(manager.getDirectoryStore());
		}
		catch (Exception e) {
			logger.log("load dir err", e);
			
			recoverStorage("directory", manager);
		}
		MemoryManager.freeMemory();
	}

	private StorageManager openStorage() throws IOException {
		showLoadingStatus("storage");
		return StorageManager.open();
	}
	
	private ScreenManager initControls() {		
		showLoadingStatus("controls");
		return ScreenManager.create(this);
	}

	/**
	 * A failure to read or parse the settings XML is logged and triggers recoverStorage.
	 */
	private void loadPreferences(StorageManager manager) throws Exception {
		showLoadingStatus("preferences");
		
		try {
			String path = manager.getSettingsPath();
			ContentStore contentStore = manager.getContentStore();
			String prefXml = contentStore.read(path);
			Settings.getInstance().fromXml(prefXml);
		}
		catch (Exception e) {
			logger.log("load setts err", e);
			
			recoverStorage("settings", manager);
		}
	}

	private void showLoadingStatus(String componentName) {
		StringBuffer sb = new StringBuffer("Loading ");
		sb.append(componentName);
		statusScreen.setStatus(sb.toString());
	}

	/**
	 * A failure to load the channel repository is logged and triggers recoverStorage.
	 */
	private void loadMBinStorage(StorageManager manager) throws Exception {
		showLoadingStatus("storage manager");
		
		// load the clip configurations
		try {
			ChannelRepository.load(manager.getChannelStore(), manager.getClipStore(), manager.getContentStore());
		}
		catch (Exception e) {
			logger.log("mbin load err", e);
			
			recoverStorage("mbin", manager);
		}
		
		MemoryManager.freeMemory();
	}

	/**
	 * attempt to recover from storage errors by clearing the storage to start with a clean slate
	 * @param where indicates what storage had problems
	 * @param manager current storage manager
	 * @throws Exception
	 */
	private void recoverStorage(String where, StorageManager manager) throws Exception {
		// Recovers in a fixed order: show the alert, reset the settings, reset the storage
		// manager, clear the channel repository (loading it first if there is no instance), then
		// reload the directory. Any failure is logged and rethrown to the caller.
		try {
			showCorruptedStorageAlert(where);
			
			Settings.getInstance().reset();
			
			manager.reset();
			
			ChannelRepository config = ChannelRepository.getInstance();
			if (config == null) {
				config = ChannelRepository.load(manager.getChannelStore(), manager.getClipStore(), manager.getContentStore());
			}			
			config.clear();
			
			DirectoryLoader.getInstance(manager.getDirectoryStore());
			
		} catch (Exception e) {
			logger.log("storage reset err", e);
			throw e;
		}
	}

	private void showCorruptedStorageAlert(String where) {
		Alert corruptedAlert = new Alert("Corrupted storage", "An error was detected in the mBin storage (" + where + "). Recovering.", null, AlertType.ERROR);
		corruptedAlert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(corruptedAlert);		
	}
	
	/**
	 * The media path is added to the message only when showMediaLocation is set and both the
	 * settings and the media directory are non-null.
	 */
	private void showPermissionError(SecurityException se, boolean showMediaLocation) {
		logger.info(se.toString());
        Settings settings;
        String mediaDir;
        String pathInfo = "";
        if (showMediaLocation && (settings = Settings.getInstance()) != null && (mediaDir = settings.getMediaDir()) != null) {
        	pathInfo = ", media path: " + mediaDir;
        }
		showAlert("Permission required", "Vidora requires more permissions. Please restart and allow access. (" + se.getMessage() + pathInfo + ")", false);		
	}

	/**
	 * Package-level access to the shared Release Notes command, so other classes can compare
	 * against the same instance.
	 */
	static Command getReleaseNotesCommand() {		
		return releaseNotesCommand;
	}
}
