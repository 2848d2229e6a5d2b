/*
 * Defines the first-run wizard as an ordered list of pages with matching titles, chosen from the
 * account type and whether storage selection is wanted. Callers fetch pages by index through
 * getScreen and report completions through finishStep. finishStep saves the next index in
 * settings, so a restarted app resumes where it stopped. The last step, Download Videos, starts a
 * manual sync on a background thread, and completing it starts the sync manager.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.mbin.MBinSyncTask;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.ui.FileSelectorScreen;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.SyncScreen;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

public final class StartupWizard {

	private static Logger logger = Logger.getLogger("Logger");

	private int stepIndex;
	private boolean downloadStarted;

	Vector screens;
	Vector titles;

	String wizardTitle;
	SyncScreen videoStep;

	public StartupWizard(MIDlet mid, boolean selectStorage) {
		this.screens = new Vector();
		this.titles = new Vector();
		this.wizardTitle = "Startup Wizard";

		boolean showStorage = Settings.getBoolean("sWizShowMedia") || selectStorage;
		String accountType = Settings.getString("registration");
		// WebSite accounts skip the license and register steps.
		boolean isWebSite = "WebSite".equals(accountType);

		// A non-website account without storage selection gets five steps: Notice, License,
		// Download Limit, Register and Download Videos; storage selection adds a sixth. A website
		// account gets three to five, depending on storage and the user name check.
		screens.addElement(new ImportantNoticeScreen(mid));
		titles.addElement("Important Notice");
		if(!isWebSite) {
			screens.addElement(new LicenseScreen(mid));
			titles.addElement("License");
		}
		if(showStorage) {
			screens.addElement(new FileSelectorScreen(mid));
			titles.addElement("Storage Location");
		}
		screens.addElement(new DownloadLimitScreen(mid));
		titles.addElement("Set Download Limit");

		if(!isWebSite) {
			screens.addElement(new RegisterScreen(mid));
			titles.addElement("Register");
		}
		// kept once it has stored the password, so a resumed wizard counts the same steps
		else if(Settings.getString("userId").equals("Unknown") || Settings.isSet("userPw")) {
			screens.addElement(new RegistrationWizard(mid));
			titles.addElement("Enter User Name");
		}

		// placeholder, the sync screen is looked up in getScreen
		screens.addElement(videoStep);
		titles.addElement("Download Videos");

		// when clicked this means show in every invocation
		if(selectStorage) {
			Settings.setProperty("sWizShowMedia", "true");
		}

		// The saved step index, so a resumed wizard starts at the first unfinished step.
		stepIndex = Settings.getInt("sWizStep");
	}

	public void showStep(int index) {
		String title = (String)titles.elementAt(index);
		// Titles are compared by reference, which matches only because each check uses the same
		// string literal that the constructor added, and Java interns literals.
		if(title == "Download Videos") {
			if(downloadStarted) {
				// videoStep is set only by getScreen, so getScreen must already have been called
				// for this index.
				startManualSync(videoStep);
			}
			else {
				// On the first visit only, app startup is finished before the first sync begins.
				MboxMIDlet.getInstance().finishStartup(false);
				startManualSync(videoStep);
				downloadStarted = true;
			}
		}
	}

	public int getCurrentStep() {
		return stepIndex;
	}

	public int getStepCount() {
		return titles.size();
	}

	public String getTitle(int index) {
		return (String)titles.elementAt(index);
	}

	public String getWizardTitle() {
		return wizardTitle;
	}

	public WizardPage getScreen(int index) {
		String title = (String)titles.elementAt(index);
		if(title == "Download Videos") {
			// The sync screen comes from the screen manager, not from the list.
			videoStep = (SyncScreen)ScreenManager.peekInstance().getScreen(2);
			return videoStep;
		}
		return (WizardPage)screens.elementAt(index);
	}

	public void finishStep(int index, boolean completed) {
		String title = (String)titles.elementAt(index);
		if(completed) {
			// Completing the last step detaches that page from the wizard and starts the sync
			// manager.
			if(index == screens.size() - 1) { // finish
				getScreen(index).setNavigator(null);
				SyncManager.getInstance().start();
			}
			else if(title == "Storage Location") {
				MboxMIDlet.getInstance().ensureStorage();
			}

			// Saved for every completed step; for example, finishing step 2 stores 3, which
			// isFinished compares with the step count.
			Settings.setProperty("sWizStep", Integer.toString(index + 1));
			try {
				Settings.save();
			} catch (IOException e) {
				logger.logWithThrowable("error saving step to settings", e);
			}
		}
	}

	public Alert createFinishAlert() {
		Alert alert = new Alert(null, "Congratulations\n Startup wizard finished", null, AlertType.CONFIRMATION);
		alert.setTimeout(3000);
		return alert;
	}

	public boolean isFinished() {
		return !(Settings.getInt("sWizStep") < titles.size());
	}

	private void startManualSync(final SyncScreen syncScrn) {
		Thread t = new Thread(new Runnable() {
			private final SyncScreen screen = syncScrn;
			public void run() {
				SyncManager sm = null;
				SyncLock handler = null;

				try {
					sm = SyncManager.getInstance();
					handler = sm.acquire("Manual Sync");
					// Without a lock, no sync runs and only a log line records it.
					if(handler == null) {
						logger.logMessage("manual sync failed");
						return;
					}

					SyncManager.prepareSync();

					screen.reset();
					// reset made new forms; the step already on screen shows the old ones
					screen.showDefaultAlert();
					sm.addListener(screen);
					sm.sync(new MBinSyncTask(),
							screen,
							3,
							true,
							handler,
					false);
				}
				catch (Exception e) {
					logger.logWithThrowable("manual sync failed", e);
				}
				finally {
					// Releases only what was acquired; the early return above leaves the handler
					// null, so nothing is released.
					if(sm != null && handler != null) {
						sm.removeListener(screen);
						sm.release("Manual Sync", handler);
					}
				}
			}
		});
		t.start();
	}

}
