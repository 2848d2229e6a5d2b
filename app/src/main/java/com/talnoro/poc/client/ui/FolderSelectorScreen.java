/*
 * Lets the user browse the file system and pick a folder under which a "clipiti" media directory
 * is set up for storage. At the root level, the list shows shortcut rows for the videos and
 * private directories; below the root, it shows a "Back" row. Folder entries are then added by a
 * background thread. browseCommand, the list's select action, moves currentPath into or out of
 * folders. selectCommand verifies the chosen location, saves it in Settings and creates storage.
 * When the binary store reports its result, the page notifies the optional lock and completes the
 * navigator step.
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

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class FolderSelectorScreen extends WizardPage {
  /**
   * When currentPath equals this, the list shows file system roots instead of folder contents.
   */
  public static String ROOT_PATH = "/";
  /**
   * Always ends with '/', since joinPath and parentPath both return paths ending in '/'.
   */
  private String currentPath = ROOT_PATH;
  private String videosDir;
  private String privateDir;
  /**
   * With showFiles false, refreshScreen lists only entries ending in '/'.
   */
  private boolean showFiles = false;
  private Command[] commands;
  /**
   * Optional monitor set by setLock, notified only when storage setup succeeds.
   */
  private Object lock;
  private Image folderIcon;
  private Image folderUpIcon;

  public FolderSelectorScreen(MIDlet midlet) {
    super(midlet, "file selector");

    // The list starts with just the root entry, and refreshScreen() replaces it. Pressing an entry
    // triggers the browse command, which descends into it. Choosing the storage location is the
    // separate select command.
    List listScreen = new List("Select Storage Folder",
        Choice.IMPLICIT, new String[] { ROOT_PATH }, null);
    listScreen.setSelectCommand(MidletScreen.browseCommand);
    displayable = listScreen;

    // Either property may be null, and refreshScreen() then leaves out the matching shortcut entry.
    videosDir = System.getProperty("fileconn.dir.videos");
    privateDir = System.getProperty("fileconn.dir.private");

    try {
      folderIcon = Image.createImage("/icons/folder.png");
      folderUpIcon = Image.createImage("/icons/folder_up.png");
    } catch (IOException e) {
      //ignore
    }

    initCommands();
  }

  protected final void refreshScreen() {
    final List list = (List) displayable;
    list.deleteAll();
    if (!currentPath.equals(ROOT_PATH)) {
      list.append("Back", folderUpIcon);
    } else {
      if (videosDir != null) {
        list.append("Videos Directory", folderIcon);
      }
      if (privateDir != null) {
        list.append("Private Directory", folderIcon);
      }
    }

    // The listing runs on its own thread, so rows can still be arriving while the user acts on the
    // list.
    new Thread(new Runnable() {
        public final void run() {
          Enumeration entries = listEntries();
          while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            if (showFiles || entry.endsWith("/")) {
              list.append(entry, folderIcon);
            }
          }
        }
      }).start();
  }

  /**
   * Roots are listed at the top level, and otherwise the contents of currentPath as a directory
   * URL. A listing IOException yields an empty enumeration, so the folder shows no entries.
   */
  private Enumeration listEntries() {
    if (currentPath.equals(ROOT_PATH)) {
      return FileUtil.listRoots();
    } else {
      try {
        return FileUtil.listFiles(FileUtil.toDirectoryUrl(currentPath));
      } catch (IOException e) {
        return new Vector().elements();
      }
    }
  }

  protected final Command[] createCommands() {
    return commands;
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == browseCommand) {
      enterFolder();
    } else if (c == selectCommand) {
      selectFolder();
    } else if (c == closeCommand) {
      closeMidlet();
    }
  }

  private void selectFolder() {
    List list = (List) displayable;
    int selectedIndex = list.getSelectedIndex();
    String selected = list.getString(selectedIndex);
    // "Back" is not a storage location, so choosing it does nothing.
    if (selected.equals("Back")) {
      return;
    }

    String base = null;
    if (selected.equals("Videos Directory")) {
      base = videosDir;
    } else if (selected.equals("Private Directory")) {
      base = privateDir;
    } else {
      // Example: currentPath "/" and selected "E:/" give "/E:/", and the media dir below becomes
      // "/E:/clipiti/".
      base = joinPath(currentPath, selected);
    }

    String mediaDir = joinPath(base, "clipiti");
    String mediaDirPath = GeneralUtils.toFileUrl(mediaDir);
    DeviceConfiguration config = DeviceConfiguration.getInstance();
    // A location that fails verification keeps the page open with a 3-second prompt.
    if (!MediaStorage.verifyMediaStorage(mediaDirPath, config.hasFileConnection())) {
      showInfoAlert("Please select another location", 3000, AlertType.INFO);
      return;
    }

    final String storedAt = GeneralUtils.toFilePath(mediaDirPath);
    // The setting is saved before StorageManager.create() and is not undone when a later step
    // returns early.
    Settings.getInstance().setMediaDir(storedAt);
    try {
      StorageManager.create();
    } catch (IOException e) {
      showInfoAlert("Failed to initialize storage", 3000, AlertType.INFO);
      logger.logWithThrowable("failed to initialize storage", e);
      return;
    }

    MboxMIDlet midlet = (MboxMIDlet)getMidlet();
    try {
      // A false result from checkMemory stops here without a message. An IOException is only
      // logged, and setup continues.
      if (!midlet.checkMemory()) {
        return;
      }
    } catch (IOException e) {
      logger.logException(e);
    }
    final RmsStorage store = StorageManager.getInstance().getBinaryStore();
    store.setRootPath(mediaDirPath);

    // On success, the stored path is shown and the lock is notified. On failure, an error alert is
    // shown. In both cases the navigator step completes with the result.
    final ResultListener listener = new ResultListener() {
        public final void onResult(boolean success, String error) {
          if (success) {
            showInfoAlert("Videos will be stored at: " + storedAt, 3000, AlertType.INFO);
            if (lock != null) {
              synchronized (lock) {
                lock.notify();
              }
            }
          } else {
            logger.log("Failed to setup media folder: " + error);
            showErrorAlert("Failed to setup media folder: " + error, -2);
          }
          if (getNavigator() != null) {
            getNavigator().completeStep(success);
          }
        }
      };
    new Thread(new Runnable() {
        public final void run() {
          // The binary store's setup runs off the caller's thread and reports back through the
          // listener.
          store.onEvent(listener);
        }
      }).start();
  }

  private void enterFolder() {
    List list = (List) displayable;
    int selectedIndex = list.getSelectedIndex();
    String selected = list.getString(selectedIndex);
    String path = null;
    if (selected.equals("Back")) {
      // Example: "/E:/music/" goes up to "/E:/", and "/E:/" goes up to "/", the root.
      path = parentPath(currentPath);
    } else if (selected.equals("Videos Directory") || selected.equals("Private Directory")) {
      // Shortcut rows can only be selected, not browsed into.
      return;
    } else {
      path = joinPath(currentPath, selected);
    }
    currentPath = path;
    refreshScreen();
  }

  public final boolean isRoot() {
    return true;
  }

  public final void setLock(Object lock) {
    this.lock = lock;
  }

  private void initCommands() {
    commands = new Command[] { selectCommand, closeCommand };
  }

  /**
   * Appends '/' to each part when it is missing; e.g. joinPath("/E:", "clips") gives "/E:/clips/".
   */
  private static String joinPath(String p1, String p2) {
    if (!p1.endsWith("/")) {
      p1 = p1 + "/";
    }
    if (!p2.endsWith("/")) {
      p2 = p2 + "/";
    }
    return p1 + p2;
  }

  /**
   * Drops one trailing '/' and cuts after the last remaining '/'; "/" itself has no parent and
   * yields null.
   */
  private static String parentPath(String path) {
    if (path.equals("/")) {
      return null;
    }

    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(0, path.lastIndexOf('/') + 1);
  }
}
