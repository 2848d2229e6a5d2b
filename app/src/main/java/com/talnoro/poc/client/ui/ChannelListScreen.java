/*
 * Shows the channels from MbinManager as a thumbnail list on a Form and sends menu commands and
 * list events to actions on the selected channel. refreshScreen rebuilds the whole list through
 * reloadList when isListStale reports a change. Otherwise it only updates the NEW marks through
 * updateItemStates. Both paths rely on indexByEntry and titleByEntry, which reloadList fills. The
 * commands offered depend on whether any channels exist and on the devMode setting. A manual sync
 * takes a SyncLock, shows the sync screen and runs MBinSyncTask on a new thread, which releases
 * the lock when it ends.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MBinSyncTask;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.collections.ArraySorter;
import com.talnoro.poc.client.util.collections.ObjectComparator;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Assert;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.util.ui.ThumbList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ChannelListScreen extends MidletScreen implements EventListener
{
	private static final Command voteCommand = new Command("Vote for channel", Command.ITEM, 1);
	
	static
	{
		new Command("Play All", Command.ITEM, 1);
	}
	
	/**
	 * Null until reloadList first builds it, and still null after a failed first load; onHide,
	 * commandAction, onEvent and refreshScreen check for that.
	 */
	private ThumbList channelList;
	/**
	 * Row saved from the list by onHide when the screen is hidden; -1 means no row is saved.
	 */
	private int selectedIndex;
	private static final Command markAllViewedCommand = new Command("Mark all viewed", Command.ITEM, 4);
	private static final Command markOkCommand = new Command("Mark OK", Command.ITEM, 4);
	private static final Command markBrokenCommand = new Command("Mark broken", Command.ITEM, 4);
	/**
	 * Maps each Channel to its row in the list. reloadList fills it, and updateItemStates uses it
	 * to find the row whose status it sets. As a Hashtable, it finds entries through the Channel's
	 * equals and hashCode.
	 */
	private Hashtable indexByEntry;
	/**
	 * Maps each Channel to its description; only isListStale reads it, to see whether each current
	 * channel was present at the last reload.
	 */
	private Hashtable titleByEntry;
	
	/**
	 * Three nested command sets built once by buildCommands; each later array holds every command
	 * of the one before plus more.
	 */
	private Command[] mainCommands;
	private Command[] listCommands;
	private Command[] devCommands;
	
	protected ChannelListScreen(MIDlet midlet) {
		super(midlet, "main");
		
		this.channelList = null;
		this.selectedIndex = -1;
		this.indexByEntry = new Hashtable();
		this.titleByEntry = new Hashtable();
		
		buildCommands();
	}

	public final void onHide()
	{
		if(channelList != null)
		{
			selectedIndex = channelList.getSelectedIndex();
		}
	}

	/**
	 * Ignores commands from any other displayable. Standard commands go to handleCommand. All
	 * others act on the channel at the list's selected row, looked up in MbinManager's channel
	 * vector. Any Throwable is logged and swallowed, so a failing action leaves the screen as it
	 * was.
	 */
	public final void commandAction(final Command command, final Displayable disp)
	{
		if(disp != displayable)
		{
			return;
		}
		
		flushAppCache();
		
		try
		{
			if(isStandardCommand(command))
			{
				handleCommand(command);
				return;
			}
			
			int selectedIndex = -1;
			
			if(channelList != null)
			{
				selectedIndex = channelList.getSelectedIndex();
			}
			
			if(selectedIndex == -1 && command == MidletScreen.selectCommand)
			{
				// this happens when the user presses the select button when the
				// screen has no items and it can be ignored
				return;
			}
			
			final Vector entries = MbinManager.getInstance().getChannels();
			
			Channel entry = null;
			
			// The bounds check keeps a stale row from reaching elementAt, e.g. row 5 after the
			// channels shrink to 3; entry then stays null.
			if(selectedIndex >= 0 && selectedIndex < entries.size())
			{
				entry = (Channel)entries.elementAt(selectedIndex);
			}
			
			// Select with no resolved entry matches none of the branches below and does nothing.
			if(command == MidletScreen.selectCommand && entry != null)
			{
				openEntryScreen(entry);
			}
			else if(command == MidletScreen.downloadVideosCommand)
			{
				startSync(false);
			}
			else if(command == MidletScreen.selectAndDownloadCommand)
			{
				startSync(true);
			}
			else if(command == voteCommand)
			{
				vote(entry);
			}
			else if(command == MidletScreen.detailsCommand)
			{
				openDetails(entry);
			}
			else if(command == markAllViewedCommand)
			{
				markAllViewed();
			}
			else if(command == markOkCommand)
			{
				setEntryStatus(entry, true);
			}
			else if(command == MidletScreen.phoneCommand)
			{
				clearDisplay();
			}
			else if(command == markBrokenCommand)
			{
				setEntryStatus(entry, false);
			}
		
			MemoryUtil.collect();
		}
		catch(final Throwable e)
		{
			logger.logWithThrowable("msc command err", e);
		}
	}

	/**
	 * Marks every item played in MbinManager and reports all items to InteractionManager in one
	 * call. Then it rebuilds the screen state and confirms with an alert.
	 */
	private void markAllViewed() throws ClientException
	{
		MbinManager.getInstance().markAllPlayed();
		
		final BinItem[] items = MbinManager.getInstance().getAllItems();

		InteractionManager.getInstance().logItemsPlayed(items);

		// the NEW marks of the list follow at once
		refreshScreen();
		
		createAlert("All items marked as 'read'", 1000);
	}

	/**
	 * Records a rating of 1 for the channel's description through InteractionManager and thanks
	 * the user.
	 */
	private void vote(final Channel entry)
	{
		InteractionManager.getInstance().logChannelRated(entry.getDescription(), 1, 1);
		
		createAlert("Thank You!", 1000);
	}

	/**
	 * Logs a test mark for the channel, true from Mark OK and false from Mark broken; the Channel
	 * object itself is not changed here.
	 */
	private void setEntryStatus(final Channel entry, final boolean active)
	{
		InteractionManager.getInstance().logChannelTestMark(entry.getDescription(), active, 1);

		createAlert("Status marked", 1000);
	}

	/**
	 * Receives events from the ThumbList, which reloadList registers this screen with. Type 20
	 * with code -1 opens the selected channel, using the same bounds check as commandAction.
	 */
	public final void onEvent(final Event e)
	{
		if(channelList == null)
		{
			return;
		}
		
		if(e.getType() == 20 && e.getCode() == -1)
		{
			final int selectedIndex = channelList.getSelectedIndex();
			
			final Vector entries = MbinManager.getInstance().getChannels();
			final int itemCount = entries.size();
			
			if(selectedIndex >= 0 && selectedIndex <= itemCount - 1)
			{
				openEntryScreen((Channel)entries.elementAt(selectedIndex));
			}
		}
		else if(e.getType() == 20 && e.getCode() == -3)
		{
			// devCommands was fixed when the constructor ran, so the mark commands appear only on
			// a screen built after this setting is saved.
			Settings.setProperty("devMode", "true");
		
			createAlert("Dev Mode is turned on!", 1000);
		}
	}
	
	/**
	 * Rebuilds the ThumbList from MbinManager's channels. For each row, the key and the image URL
	 * become the two cell texts, and the NEW bit becomes the state. When showThumbnails is on, an
	 * image from the binary store, named by the channel's category, replaces the app icon. The
	 * lookup tables are cleared first and refilled row by row, so they match the new list.
	 */
	private void reloadList()
	{
		this.indexByEntry.clear();
		this.titleByEntry.clear();
		
		final Vector entryVector = MbinManager.getInstance().getChannels();
		
		sortEntries(entryVector);
		
		final int count = entryVector.size();
		
		RmsStorage storage = null;
		
		// Row i of each array below describes element i of the channel vector, in vector order.
		final String[][] cellNames = new String[count][2];
		final Image[] thumbnails = new Image[count];
		final int[] itemState = new int[count];
		
		try
		{
			storage = StorageManager.getInstance().getBinaryStore();
		
			for(int i = 0; i < count; i++)
			{
				final Channel entry = (Channel)entryVector.elementAt(i);
				
				this.indexByEntry.put(entry, new Integer(i));
				this.titleByEntry.put(entry, entry.getDescription());
				
				// only the NEW mark, as updateItemStates shows it: a channel of new and played clips is 17
				itemState[i] = entry.getFlags() & 1;
				cellNames[i][0] = entry.getKey();
				cellNames[i][1] = entry.getImageUrl();
				
				final String thumbnailUrl = entry.getCategory();
				
				Image thumb = AppIcons.icon;
				
				// A thumbnail that fails to load, or is no image this phone decodes, keeps the app
				// icon for that row only. Any other exception abandons the whole reload.
				if(Settings.getBoolean("showThumbnails"))
				{
					try
					{
						thumb = storage.getImage(thumbnailUrl);
					}
					catch(final Exception e)
					{
						// keep the default icon
					}
				}
					
				thumbnails[i] = thumb;
			}
		}
		catch(final Exception e)
		{
			logger.logWithThrowable("init list err", e);
			
			return;
		}
			
		// The old list is replaced only after every row has been built without an escaping
		// exception.
		this.channelList = new ThumbList("", cellNames, thumbnails, itemState, this.getMidlet());
		
		logger.log("entries.length = " + cellNames.length);
			
		channelList.setAllTopFonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		channelList.setAllBottomFonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		channelList.addListener(this);
		channelList.setKeySequence(devModeKeys);
		channelList.setEmptyText("No content available.");
		
		selectedIndex = -1;
		
		MemoryUtil.collect();
	}

	private void sortEntries(final Vector entries)
	{
		Channel[] entriesArray = new Channel[entries.size()];
		
		entries.copyInto(entriesArray);
		
		ArraySorter.sort(entriesArray, new ObjectComparator()
		{
			public final int compare(Object o1, Object o2)
			{
				// String.compareTo orders by character code, so for example the key "B" sorts
				// before "a".
				return ((Channel)o1).getKey().compareTo(((Channel)o2).getKey());
			}
		});
		
	}

	/**
	 * Returns true when no list exists or its row count differs from the channel count. It also
	 * returns true when some current channel has no title recorded at the last reload. It checks
	 * only that a title is present and does not compare it with the channel's current description.
	 */
	private boolean isListStale()
	{
		final Vector entries = MbinManager.getInstance().getChannels();

		if(channelList == null)
		{
			return true;
		}
		
		// checking the labels and titles of list
		
		final int count = entries.size();
		
		if(channelList.getCount() != count)
		{
			// size is changed
			return true;
		}
		
		final Enumeration en = entries.elements();
		
		while(en.hasMoreElements())
		{
			final Channel entry = (Channel)en.nextElement();
			
			final String title = (String)titleByEntry.get(entry);
			
			if(title == null)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Creates the Form once, titled Channels unless the device profile maps NO_MAIN_TITLE. A stale
	 * list is rebuilt and replaces everything on the form. Otherwise the existing list object and
	 * its selection are kept, and only the rows' NEW marks are set again.
	 */
	protected final void refreshScreen()
	{
		if(displayable == null)
		{
			if(DeviceConfiguration.isKeyMapped(DeviceProfile.NO_MAIN_TITLE))
			{
				super.displayable = new Form(null);
			}
			else
			{
				super.displayable = new Form("Channels");
			}
		}
		
		final Form form = (Form)displayable;
		
		final Vector entryVector = MbinManager.getInstance().getChannels();
		
		if(isListStale())
		{
			reloadList();
			
			form.deleteAll();
			
			MemoryUtil.collect();
			
			// a first load that failed left no list, and the form shows none
			if(channelList != null)
			{
				form.append(channelList);
				
				setCurrentItem(channelList);
			}
			
			if(selectedIndex != -1)
			{
				if(channelList != null)
				{
					channelList.setSelectedIndex(selectedIndex, true);
				}
			}
		}
		else
		{
			// a screen update only
			
			updateItemStates(entryVector);
		}
	}
	
	// key codes of the sequence that turns on the dev mode
	private static final int[] devModeKeys =
	{
		54, 51, 51, 52, 50, 55, 57, 52, 56, 50, 52
	};

	/**
	 * Builds the three arrays from one growing vector. mainCommands holds download, select and
	 * download, settings and close, plus select and phone when the profile maps them. listCommands
	 * adds vote, details and mark all viewed. devCommands adds the two mark commands only if
	 * devMode was on when this ran. Example: with both profile keys mapped and devMode on, the
	 * arrays hold 6, 9 and 11 commands.
	 */
	private void buildCommands()
	{
		final Vector cmds = new Vector(16);

		if(DeviceConfiguration.isKeyMapped(DeviceProfile.SELECT_COMMAND))
		{
			cmds.addElement(MidletScreen.selectCommand);
		}
		
		cmds.addElement(MidletScreen.downloadVideosCommand);
		cmds.addElement(MidletScreen.selectAndDownloadCommand);
		cmds.addElement(MidletScreen.settingsCommand);
		cmds.addElement(MidletScreen.closeCommand);
		
		if(DeviceConfiguration.isKeyMapped(DeviceProfile.PHONE_COMMAND))
		{
			cmds.addElement(MidletScreen.phoneCommand);
		}
			
		this.mainCommands = new Command[cmds.size()];
		cmds.copyInto(this.mainCommands);

		cmds.addElement(voteCommand);
		cmds.addElement(MidletScreen.detailsCommand);
		cmds.addElement(markAllViewedCommand);
		
		this.listCommands = new Command[cmds.size()];
		cmds.copyInto(this.listCommands);
		
		if(Settings.getBoolean("devMode"))
		{
			cmds.addElement(markBrokenCommand);
			cmds.addElement(markOkCommand);
		}
		
		this.devCommands = new Command[cmds.size()];
		cmds.copyInto(this.devCommands);
	}

	/**
	 * Sets each row's status to the channel's NEW bit, e.g. flags 17 give 1 and flags 16 give 0.
	 * The row comes from indexByEntry, which reloadList fills together with titleByEntry.
	 * refreshScreen calls this only when isListStale found every channel in titleByEntry.
	 */
	private void updateItemStates(final Vector entries)
	{
		final Enumeration en = entries.elements();
		
		while(en.hasMoreElements())
		{
			final Channel entry = (Channel)en.nextElement();
			
			final Integer entryIndexFromTable = (Integer)indexByEntry.get(entry);
			
			int mask = 0;
			
			mask |= (entry.getFlags() & 1);
			
			this.channelList.setStatus(entryIndexFromTable.intValue(), mask);
		}
	}

	/**
	 * With any channel present, this returns listCommands, or devCommands when devMode is on now.
	 * With no channels it returns mainCommands, which has none of the per-channel commands.
	 */
	protected final Command[] createCommands()
	{
		final Vector entries = MbinManager.getInstance().getChannels();
		
		if(entries.size() > 0)
		{
			if(Settings.getBoolean("devMode"))
			{
				return this.devCommands;
			}
			else
			{
				return this.listCommands;
			}
		}
		
		return this.mainCommands;
	}

	/**
	 * Hands the channel's description to the ChannelScreen from getScreen(1) and switches to it.
	 * If that screen is null, the assertion reports it and the current screen stays.
	 */
	private void openEntryScreen(Channel entry)
	{
		final ChannelScreen controller = (ChannelScreen)getScreen(1);
		
		Assert.check(controller != null, "controller != null");
		
		if(controller != null)
		{
			controller.setChannelName(entry.getDescription());
			setScreen(controller);
		}
	}
	
	/**
	 * Passes the channel's image URL as the text of the DetailsScreen from getScreen(7), then
	 * switches to that screen.
	 */
	private void openDetails(Channel entry)
	{
		final DetailsScreen detailsController = (DetailsScreen)getScreen(7);
		
		Assert.check(detailsController != null, "controller != null");
		
		if(detailsController != null)
		{
			detailsController.setInfo(entry.getImageUrl());
			setScreen(detailsController);
		}
	}
	

	/**
	 * Starts a sync without item selection, the same as the download videos command.
	 */
	public final void startManualSync()
	{
		startSync(false);
	}
	
	/**
	 * Only one sync holds the lock at a time: acquire returns null while another holds it, and the
	 * user then gets an alert that stays until dismissed, naming that operation. With the lock,
	 * the sync screen is reset, added as a listener and shown before the worker thread starts.
	 */
	private void startSync(final boolean selectItems)
	{
		final SyncManager manager = SyncManager.getInstance();
		
		final SyncLock key = manager.acquire("Manual Sync");
		
		if(key == null)
		{
			final String currentSyncType = SyncManager.getInstance().getCurrentOperation();
			final Alert a = new Alert("In progress", currentSyncType + " in progress. Please wait", null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(this.getMidlet()).setCurrent(a);
			return; // do nothing.
		}
		
		SyncManager.prepareSync();
		
		final SyncScreen screen = (SyncScreen)getScreen(2);
		
		screen.reset();
		
		manager.addListener(screen);
		
		setScreen(screen);

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// selectItems is true only for the select and download command.
					manager.sync(new MBinSyncTask(), screen, 3, true, key, selectItems);
				}
				catch(final Exception e)
				{
					logger.logWithThrowable("manual sync failed", e);
				}
				finally
				{
					// The finally block runs even when sync throws, so the listener is removed and
					// the lock is released under the name it was acquired with; a lock left held
					// would make every later acquire return null.
					manager.removeListener(screen);
					manager.release("Manual Sync", key);
				}
			}
		}).start();
	}
}
