/*
 * Lets the user browse the device file system in an implicit list and pick a folder whose
 * "talnoro" subfolder becomes the media directory. The Browse command, which is the list's select
 * command, moves currentPath down or up and rebuilds the list through refreshScreen and
 * listEntries. The Select command verifies the chosen folder, saves its path in Settings, creates
 * the StorageManager and starts the binary store on a background thread. The result listener then
 * notifies any object given to setResult and completes the wizard step.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.MediaStorage;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.events.ResultListener;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * @class FileSelectorScreen
 *
 */
public final class FileSelectorScreen extends WizardPage {

	/**
	 * At this path listEntries lists the file system roots instead of reading a directory.
	 */
	public static String rootPath = "/";
	private String currentPath = rootPath;
	private boolean showAll = false;
	/**
	 * Both system properties may be null, and then the matching shortcut entry is left out at the
	 * root.
	 */
	private String videosDirectory;
	private String privateDirectory;
    /**
     * Its monitor is notified after a successful setup, and null means no object is notified.
     */
    private Object result;
	private Command[] screenCommands;
	
	
	private Image folderIcon;
	private Image folderUpIcon;
	
	
	public FileSelectorScreen(MIDlet midlet) {
		super(midlet,"file selector");
		// The list holds only rootPath until refreshScreen rebuilds it.
		this.displayable = new List("Select Storage Folder", List.IMPLICIT, new String[]{rootPath}, null);
		((List)this.displayable).setSelectCommand(MidletScreen.browseCommand);
		
		this.videosDirectory = System.getProperty("fileconn.dir.videos");
		this.privateDirectory = System.getProperty("fileconn.dir.private");
		
		// If an icon fails to load its field stays null, and List.append accepts a null image, so
		// entries show as text only.
		try {
			this.folderIcon = Image.createImage("/icons/folder.png");
			this.folderUpIcon = Image.createImage("/icons/folder_up.png");
		} catch (IOException ioe) {
		}
		
		initCommands();
	}
	
	
	
	protected final void refreshScreen() {
		final List list = (List)this.displayable;
		list.deleteAll();
		
		// Below the root, the first entry is "Back"; at the root, the shortcut entries come first
		// instead.
		if (!currentPath.equals(rootPath)) {
			list.append("Back", folderUpIcon);
		} else {
			if (videosDirectory != null) {
				list.append("Videos Directory", folderIcon);
			}
			
			if (privateDirectory != null) {
				list.append("Private Directory", folderIcon);
			}
		}
		
		
		// Reading the file system runs on its own thread so the command handler does not block,
		// and entries are appended after the fixed ones; only names ending in "/" (directories)
		// are shown unless showAll is set.
		new Thread(new Runnable() {
			public void run() {
				// Get list of files
				final Enumeration entries = listEntries();
				
				while (entries.hasMoreElements()) {
					final String entry = (String)entries.nextElement();
					
					if (showAll || entry.endsWith("/")) {
						list.append(entry, folderIcon);  
					}
				}
			}
		}).start();
	}
	
	
	private Enumeration listEntries() {
		if (currentPath.equals(rootPath)) {
			return FileUtil.listRoots();
		} else {
			try {
				return FileUtil.listFiles(FileUtil.toDirectoryUrl(currentPath));
			} catch (IOException ioe) {
				// On an IOException an empty enumeration is returned, so the list keeps only its
				// fixed entries.
				return new Vector().elements();
			}
		}
	}
	
	/**
	 * The same array is returned each time, so the identity check in updateCommands does not
	 * remove and re-add the commands.
	 */
	protected final Command[] createCommands() {
		return screenCommands;
	}
	
	
	
	
	public final void commandAction(Command cmd, Displayable screen) {
		if (cmd == MidletScreen.browseCommand) {
			openEntry();
		} else if (cmd == MidletScreen.selectCommand) {
			selectFolder();
		} else if (cmd == MidletScreen.closeCommand) {
			closeMidlet();
		}
	}
	
	
	
	private void selectFolder() {
		final List list = (List)this.displayable;
		final int index = list.getSelectedIndex();
		final String entry = list.getString(index);
		
		// Exit if "back" selected
		if (entry.equals("Back")) {
			// "Back" names no folder, so nothing is selected.
			return;
		}
		
		// Resolve the folder selected
		String basePath = null;
		
		if (entry.equals("Videos Directory")) {
			basePath = videosDirectory;
		} else if (entry.equals("Private Directory")) {
			basePath = privateDirectory;
		} else {
			basePath = joinPath(currentPath, entry);
		}
		
		// Example: currentPath "/E:/" and entry "Videos/" give "/E:/Videos/", then
		// "/E:/Videos/talnoro/".
		final String url = joinPath(basePath, "talnoro");
		final String fileUrl = GeneralUtils.toFileUrl(url);
		// Verify the folder selected
		if (!MediaStorage.verifyMediaStorage(fileUrl, DeviceConfiguration.hasFileConnection())) {
			showInfoAlert("Please select another location", 3000, AlertType.INFO);
			return;
		}
		
		
		// Settings get the plain path form, while the binary store below is rooted at the URL
		// form.
		final String filePath = GeneralUtils.toFilePath(fileUrl);
		
		Settings.getInstance();
		Settings.setMediaDir(filePath);
		
		// Initialize Storage Manager and prepare storage engines.
		try {
			// The manager must exist before getInstance is used further down; on failure, setup
			// stops before the store is touched.
			StorageManager.create();
		} catch (IOException e) {
			showInfoAlert("Failed to initialize storage", 3000, AlertType.INFO);
			logger.logWithThrowable("failed to initialize storage", e);
			return;
		}
		
		MboxMIDlet midlet = (MboxMIDlet) getMidlet();
		try {
			// A false result stops setup without an alert, while an IOException is only logged and
			// setup goes on.
			if(!midlet.checkMemory()) {
				return;
			}
		} catch (IOException e) {
		     logger.logException(e);
		}
		final RmsStorage rmsStorage = StorageManager.getInstance().getBinaryStore();
		rmsStorage.setRootPath(fileUrl);
		
		
		final ResultListener resultListener = new ResultListener() {
			public void onResult(boolean success, String detail) {
				if (success) {
					showInfoAlert("Videos will be stored at: " + filePath, 3000, AlertType.INFO);
					
					if (result != null) {
                        synchronized(result) {
                            result.notify();
                        }
                    }
				} else {
					logger.log("Failed to setup media folder: " + detail);
					
					showErrorAlert("Failed to setup media folder: " + detail, Alert.FOREVER);
				}
				
				// The wizard step completes on both outcomes, on whichever thread onEvent calls
				// the listener from.
				if (getNavigator() != null) {
					getNavigator().completeStep(success);
				}
			}
		};
		
		
		// onEvent runs on a new thread so selectFolder returns at once; its outcome arrives only
		// through resultListener.
		new Thread(new Runnable(){
			public void run(){
				rmsStorage.onEvent(resultListener);
			}
		}).start();
		
	}
	
	
	private void openEntry() {
		final List list = (List)this.displayable;
		final int index = list.getSelectedIndex();
		final String entry = list.getString(index);
		
		if (entry.equals("Back")) {
			// Example: "/E:/Videos/" loses its trailing slash to give "/E:/Videos", then is cut
			// after the last '/' to give "/E:/".
			currentPath = parentPath(currentPath);
		} else if (entry.equals("Videos Directory") || entry.equals("Private Directory")) {
			// Shortcut entries can only be selected, not browsed into.
			return;
		} else {
			currentPath = joinPath(currentPath, entry);
		}
		
		refreshScreen();
	}
	
	public final void setResult(Object result) {
	       this.result = result;
	   }
	
	
	private void initCommands() {
		this.screenCommands  = new Command[] {
				MidletScreen.selectCommand,
				MidletScreen.closeCommand
				
		};
	}
	
	
	/**
	 * A slash is appended to each part that lacks one, so "/" and "E:/" give "/E:/".
	 */
	private static String joinPath(String path, String name) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		
		if (!name.endsWith("/")) {
			name += "/";
		}
		
		return path + name;
	}
	
	
	
	private static String parentPath(String path) {
		if (path.equals("/")) {
			// At the root there is no parent; openEntry does not reach this case because "Back" is
			// listed only below the root.
			return null;
		}
		
		if (path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		
		return path.substring(0, path.lastIndexOf('/')+1);
	}
	
	
	
	/**
	 * Returning true makes updateCommands add Close instead of Back.
	 */
	public final boolean isRoot() {
		return true;
	}
                
   
}
