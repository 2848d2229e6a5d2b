/*
 * Shows the repository's channels as a selectable list on a form and routes this screen's commands
 * to channel actions, manual synchronization and other screens. prepare creates the form on first
 * use and rebuilds the list through rebuildList only when isListChanged finds a different count or
 * a channel missing from itemSnapshot; otherwise it refreshes row states through restoreItemFlags,
 * which reads the rows that rebuildList stored in itemIndexes. Commands and list events both find
 * their channel by using the list's selected position as an index into
 * ChannelRepository.getChannels(). A manual sync acquires a task from SyncManager, pushes the sync
 * screen and runs synchronization on a new thread that releases the task in a finally block.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.communication.http.ServiceRequests;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.mbin.SyncSource;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.collections.ObjectComparator;
import com.talnoro.poc.client.util.collections.Sorter;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Assert;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.exceptions.AppException;
import com.talnoro.poc.client.util.memory.MemoryManager;
import com.talnoro.poc.client.util.ui.ScreenUtil;
import com.talnoro.poc.client.util.ui.SelectableList;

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

public final class ChannelListScreen extends BaseScreen implements EventListener
{
    /**
     * List widget placed on the form; null until the first successful rebuildList, and saveState,
     * onEvent and prepare skip their list work while it is null.
     */
    private SelectableList channelList;
    /**
     * Position copied from the list by saveState; -1 means none, and rebuildList sets it back to
     * -1.
     */
    private int selectedIndex = -1;
    /**
     * Maps each listed Channel object to its Integer row, filled by rebuildList and read by
     * restoreItemFlags.
     */
    private Hashtable itemIndexes;
    /**
     * Maps each listed Channel object to its id at build time; isListChanged tests only key
     * presence, so a channel object absent at the last build forces a rebuild.
     */
    private Hashtable itemSnapshot;

    //main commands
    private static final Command voteCommand = new Command("Vote for channel", Command.ITEM, 1);
    private static final Command playAllCommand = new Command("Play all new clips", Command.ITEM, 1);
    private static final Command markAllViewedCommand = new Command("Mark all viewed", Command.ITEM, 4);
    private static final Command markOkCommand = new Command("Mark OK", Command.ITEM, 4);
    private static final Command markBrokenCommand = new Command("Mark broken", Command.ITEM, 4);
    private static final Command buyFullCommand = new Command("Buy full version at Ovi.com", 8, 4);
    /**
     * mainCommands is used when there are no channels, listCommands adds the per-channel commands,
     * and devCommands adds the test-marking commands when devMode was set at construction; see
     * buildCommands and getCommands.
     */
    private Command mainCommands[];
    private Command listCommands[];
    private Command devCommands[];

    /**
     * Key code sequence passed to the list through setKeyCodes in rebuildList.
     */
    private static final int devModeKeys[] = {54, 51, 51, 52, 50, 55, 57, 52, 56, 50, 52};

    /**
     * The tables and command arrays are created here, but the list itself is only built when
     * prepare runs.
     */
    protected ChannelListScreen(MIDlet midlet)
    {
        super(midlet, "main");
        itemIndexes = new Hashtable();
        itemSnapshot = new Hashtable();
        setHelpPage("http://www.clipiti.com/m/mobile_faq.jsp");
        buildCommands();
    }//end ChannelListScreen()

    /**
     * Copies the list's selection into selectedIndex; before the first build there is no list and
     * the stored value is left unchanged.
     */
    public final void saveState()
    {
        if (channelList != null)
        {
            selectedIndex = channelList.getSelectedIndex();
        }
    }//end saveState()

    /**
     * Ignores commands from any displayable other than this screen's own. Navigation commands go
     * to the base handler; the rest look up the channel at the selected row, which stays null when
     * nothing is selected or the row is past the repository's current size. Any throwable is
     * logged, not propagated, so a failing action leaves the screen in place.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (displayable != super.screen)
        {
            return;
        }
        BaseScreen.syncPending();
        try
        {
            if (BaseScreen.isNavigationCommand(command))
            {
                handleCommand(command);
            }
            else
            {
                int currentIndex = -1;
                if (channelList != null)
                {
                    currentIndex = channelList.getSelectedIndex();
                }
                // Select with no selection does nothing, not even the memory collection; every
                // other command goes on with channel possibly null.
                if ((currentIndex != -1) || (command != BaseScreen.selectCommand))
                {
                    Channel channel = null;
                    ChannelRepository channelRepository = ChannelRepository.getInstance();
                    Vector channels = channelRepository.getChannels();
                    // The bound is checked against the live vector, which can hold fewer channels
                    // than the list shows.
                    if ((currentIndex >= 0) && (currentIndex < channels.size()))
                    {
                        channel = (Channel)channels.elementAt(currentIndex);
                    }//end if
                    if (command == BaseScreen.selectCommand)
                    {
                        if (channel != null)
                        {
                            openChannel(channel);
                        }
                    }
                    else if (command == BaseScreen.downloadVideosCommand)
                    {
                        startManualSync(false);
                    }
                    else if (command == BaseScreen.selectAndDownloadCommand)
                    {
                        startManualSync(true);
                    }
                    else if (command == playAllCommand)
                    {
                        ;
                    }
                    else if (command == voteCommand)
                    {
                        voteChannel(channel);
                    }
                    else if (command == BaseScreen.detailsCommand)
                    {
                        openChannelDetail(channel);
                    }
                    else if (command == markAllViewedCommand)
                    {
                        markAllRead();
                    }
                    else if (command == markOkCommand)
                    {
                        markChannelStatus(channel, true);
                    }
                    else if (command == BaseScreen.phoneCommand)
                    {
                        clearDisplay();
                    }
                    else if (command == buyFullCommand)
                    {
                        showSettings();
                    }
                    else if (command == markBrokenCommand)
                    {
                        markChannelStatus(channel, false);
                    }
                    // Collection runs after each non-navigation command that gets this far.
                    MemoryManager.collect();
                }//end if
            }//end if
        }
        catch (Throwable throwable)
        {
            BaseScreen.log.error("msc command err", throwable);
        }
    }//end commandAction()

    /**
     * Opens the URL returned by ServiceRequests through the MIDlet singleton rather than this
     * screen's MIDlet; used by the buy command.
     */
    private static void showSettings()
    {
        String url = ServiceRequests.getOviHomeUrl();
        ScreenUtil.openUrl(MboxMIDlet.getInstance(), url);
    }//end showSettings()

    /**
     * Marks every channel read in the repository, then fetches all items and reports them as
     * played to InteractionManager, and confirms with a one-second alert. The declared
     * AppException reaches commandAction, which logs it.
     */
    private void markAllRead() throws AppException
    {
        ChannelRepository channelRepository = ChannelRepository.getInstance();
        channelRepository.markAllRead();
        MediaItem items[] = ChannelRepository.getInstance().getAllItems();
        InteractionManager interactionManager = InteractionManager.getInstance();
        interactionManager.logItemsPlayed(items);
        createInfoAlert("All items marked as 'read'", 1000);
    }//end markAllRead()

    /**
     * Logs a rating for the channel's id with the fixed arguments 1 and 1, then shows a one-second
     * thanks alert.
     */
    private void voteChannel(Channel channel)
    {
        InteractionManager interactionManager = InteractionManager.getInstance();
        interactionManager.logChannelRated(channel.getId(), 1, 1);
        createInfoAlert("Thank You!", 1000);
    }//end voteChannel()

    /**
     * Reports the passed or failed result for the channel's id through InteractionManager; reached
     * only from the two dev-mode commands.
     */
    private void markChannelStatus(Channel channel, boolean passedTest)
    {
        InteractionManager interactionManager = InteractionManager.getInstance();
        interactionManager.logChannelTest(channel.getId(), passedTest, 1);
        createInfoAlert("Status marked", 1000);
    }//end markChannelStatus()

    /**
     * Acts only once a list exists. Type 20 with value -1 opens the channel at the selected row,
     * with the same bounds check as commandAction; type 20 with value -3 stores devMode as true
     * and confirms it. The command arrays are built once in the constructor, so the mark commands
     * appear only if devMode was already set when this screen was created.
     */
    public final void onEvent(Event event)
    {
        if (channelList == null)
        {
            return;
        }
        if ((event.getType() == 20) && (event.getValue() == -1))
        {
            int currentIndex = channelList.getSelectedIndex();
            ChannelRepository channelRepository = ChannelRepository.getInstance();
            Vector channels = channelRepository.getChannels();
            if ((currentIndex >= 0) && (currentIndex <= (channels.size() - 1)))
            {
                Channel channel = (Channel)channels.elementAt(currentIndex);
                openChannel(channel);
            }
        }
        else if ((event.getType() == 20) && (event.getValue() == -3))
        {
            Settings.setProperty("devMode", "true");
            createInfoAlert("Dev Mode is turned on!", 1000);
        }
    }//end onEvent()

    /**
     * Clears both tables, then gives each channel a row index, a snapshot entry, its state, its
     * title and description as the two text lines, and an icon. An exception while reading
     * channels is logged and the method returns, leaving channelList as it was and the tables
     * partly filled.
     */
    private void rebuildList()
    {
        itemIndexes.clear();
        itemSnapshot.clear();
        Vector channels = ChannelRepository.getInstance().getChannels();
        sortChannels(channels);
        int itemsNumber = channels.size();
        // One row per channel: index 0 holds the title, index 1 the description.
        String texts[][] = new String[itemsNumber][2];
        Image icons[] = new Image[itemsNumber];
        int channelStates[] = new int[itemsNumber];
        int channelIndex = 0;

        try
        {
            ContentStore contentStore = StorageManager.getInstance().getContentStore();
            Enumeration channelsEnum = channels.elements();

            while (channelsEnum.hasMoreElements())
            {
                Channel channel = (Channel)channelsEnum.nextElement();
                // Keyed by the Channel object, so later lookups depend on Channel's equals and
                // hashCode, not on the id.
                itemIndexes.put(channel, new Integer(channelIndex));
                itemSnapshot.put(channel, channel.getId());
                channelStates[channelIndex] = channel.getState();
                texts[channelIndex][0] = channel.getTitle();
                texts[channelIndex][1] = channel.getDescription();
                String iconFile = channel.getIconFile();
                Image image = AppIcons.icon;
                // The default icon stays in place when thumbnails are off or the stored image
                // cannot be loaded or decoded.
                if (Settings.isSet("showThumbnails"))
                {
                    try
                    {
                        image = contentStore.loadImage(iconFile);
                    }
                    catch (Exception appException)
                    {
                    }
                }
                icons[channelIndex] = image;
                ++channelIndex;
            }//end while
        }
        catch (Exception exception)
        {
            log.error("init list err", exception);
            return;
        }
        // The new list replaces the old one only after every row was prepared; this screen becomes
        // its event listener so list events reach onEvent.
        channelList = new SelectableList("", texts, icons, channelStates, getMidlet());
        channelList.setTitleFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        channelList.setTextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        channelList.setHeight(getScreen().getHeight());
        channelList.setEventListener(this);
        channelList.setKeyCodes(devModeKeys);
        channelList.setEmptyText("No content available.");
        selectedIndex = -1;
        MemoryManager.collect();
    }//end rebuildList()

    private void sortChannels(Vector channels)
    {
        Channel channelsArray[] = new Channel[channels.size()];
        channels.copyInto(channelsArray);
        Sorter.sort(channelsArray, new ObjectComparator()
        {
            // Orders by title with String.compareTo, which compares character codes, so "Zoo"
            // comes before "apple"; a null title would throw.
            public final int compare(Object obj1, Object obj2)
            {
                Channel channel1 = (Channel)obj1;
                Channel channel2 = (Channel)obj2;
                return channel1.getTitle().compareTo(channel2.getTitle());
            }//end compare()

        });
    }//end sortChannels()

    /**
     * Reports a change when no list exists yet, when the row count differs from the repository's
     * channel count, or when any repository channel is absent from itemSnapshot. Example: with
     * three rows built and a fourth channel added, 3 and 4 differ and the list is rebuilt; a
     * channel replaced by another keeps the count at 3 but fails the snapshot lookup.
     */
    private boolean isListChanged()
    {
        ChannelRepository channelRepository = ChannelRepository.getInstance();
        Vector oldVector = channelRepository.getChannels();
        if (channelList == null)
        {
            return true;
        }
        int oldSize = oldVector.size();
        if (channelList.getItemCount() != oldSize)
        {
            return true;
        }
        for (Enumeration channelsElems = oldVector.elements(); channelsElems.hasMoreElements(); )
        {
            Channel channel = (Channel)channelsElems.nextElement();
            if (itemSnapshot.get(channel) == null)
            {
                return true;
            }
        }//end for
        return false;
    }//end isListChanged()

    /**
     * Creates the form once, titled unless the device configuration asks for untitled forms. On a
     * change the form is emptied and refilled with the rebuilt list, which also takes focus;
     * without a change only the row states are refreshed.
     */
    protected final void prepare()
    {
        if (super.screen == null)
        {
            if (ConfigManager.isEnabled(DeviceConfiguration.UNTITLED_FORMS))
            {
                super.screen = new Form(null);
            }
            else
            {
                super.screen = new Form("Channels");
            }
        }
        Form form = (Form)super.screen;
        ChannelRepository channelRepository = ChannelRepository.getInstance();
        Vector vector = channelRepository.getChannels();
        if (isListChanged())
        {
            rebuildList();
            form.deleteAll();
            MemoryManager.collect();
            // a first build that failed left no list, and the form shows none
            if (channelList != null)
            {
                form.append(channelList);
                setFocusedItem(channelList);
            }
            if ((selectedIndex != -1) && (channelList != null))
            {
                channelList.setSelectedIndex(selectedIndex, true);
            }
        }
        else
        {
            // restoreItemFlags needs an index for every channel; isListChanged has just found each
            // channel in itemSnapshot, and rebuildList fills that table and itemIndexes in the
            // same pass.
            restoreItemFlags(vector);
        }
    }//end prepare()

    /**
     * Builds the three arrays as growing prefixes of one vector: the main set, with select and
     * phone commands only when the device configuration enables them; the list set adds vote,
     * details and mark-all-viewed; the dev set adds mark-broken and mark-OK only if devMode is set
     * now. Example: with both device options on, the arrays hold 7, 10 and, in dev mode, 12
     * commands.
     */
    private void buildCommands()
    {
        Vector commands = new Vector(16);
        if (ConfigManager.isEnabled(DeviceConfiguration.SELECT_COMMAND))
        {
            commands.addElement(BaseScreen.selectCommand);
        }
        commands.addElement(BaseScreen.downloadVideosCommand);
        commands.addElement(BaseScreen.selectAndDownloadCommand);
        commands.addElement(BaseScreen.settingsCommand);
        commands.addElement(BaseScreen.helpCommand);
        commands.addElement(BaseScreen.closeCommand);
        if (ConfigManager.isEnabled(DeviceConfiguration.PHONE_COMMAND))
        {
            commands.addElement(BaseScreen.phoneCommand);
        }
        mainCommands = new Command[commands.size()];
        commands.copyInto(mainCommands);
        commands.addElement(voteCommand);
        commands.addElement(BaseScreen.detailsCommand);
        commands.addElement(markAllViewedCommand);
        listCommands = new Command[commands.size()];
        commands.copyInto(listCommands);
        if (Settings.isSet("devMode"))
        {
            commands.addElement(markBrokenCommand);
            commands.addElement(markOkCommand);
        }
        devCommands = new Command[commands.size()];
        commands.copyInto(devCommands);
    }//end buildCommands()

    private void restoreItemFlags(Vector vector)
    {
        Enumeration elements = vector.elements();

        while (elements.hasMoreElements())
        {
            Channel channel = (Channel)elements.nextElement();
            Integer itemIndex = (Integer)itemIndexes.get(channel);
            // Only the lowest bit of the channel's state is passed here, whereas rebuildList
            // passed the whole state.
            channelList.setItemState(itemIndex.intValue(), channel.getState() & 0x1);
        }
    }//end restoreItemFlags()

    /**
     * Chooses by the repository's channel count and the devMode setting at call time: no channels
     * gives mainCommands, otherwise devCommands in dev mode and listCommands elsewhere.
     */
    protected final Command[] getCommands()
    {
        ChannelRepository channelRepository = ChannelRepository.getInstance();
        Vector channels = channelRepository.getChannels();
        if (channels.size() > 0)
        {
            if (Settings.isSet("devMode"))
            {
                return devCommands;
            }
            return listCommands;
        }
        return mainCommands;
    }//end getCommands()

    /**
     * Looks up the screen registered under 1, hands it the channel id and pushes it; if the lookup
     * returns null nothing is pushed.
     */
    private void openChannel(Channel channel)
    {
        ChannelScreen channelScreen = (ChannelScreen)getScreen(1);
        Assert.check((channelScreen != null), "controller != null");
        if (channelScreen != null)
        {
            channelScreen.setChannelId(channel.getId());
            pushScreen(channelScreen);
        }
    }//end openChannel()

    /**
     * Same pattern with the screen under 7, passing only the channel's description.
     */
    private void openChannelDetail(Channel channel)
    {
        DetailsScreen detailsScreen = (DetailsScreen)getScreen(7);
        Assert.check((detailsScreen != null), "controller != null");
        if (detailsScreen != null)
        {
            detailsScreen.setDescription(channel.getDescription());
            pushScreen(detailsScreen);
        }
    }//end openChannelDetail()

    /**
     * The help action on this screen starts a plain manual sync, the same as the download-videos
     * command.
     */
    public final void showHelpPage()
    {
        startManualSync(false);
    }//end showHelpPage()

    /**
     * When acquire returns null an alert naming the current task stays until dismissed and nothing
     * else happens. Otherwise the sync screen is reset, registered as a listener and pushed before
     * the worker thread starts, so it is listening from the first progress event. fullSync is
     * passed as the last synchronize argument and is true only for the select-and-download
     * command.
     */
    private void startManualSync(final boolean fullSync)
    {
        final SyncManager syncManager = SyncManager.getInstance();
        final Object mySyncTask = syncManager.acquire("Manual Sync");
        if (mySyncTask == null)
        {
            String status = SyncManager.getInstance().getCurrentTask();
            Alert alert = new Alert("In progress", new StringBuffer().append(status).append(" in progress. Please wait").toString(), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(getMidlet()).setCurrent(alert);
            return;
        }
        SyncManager.prepare();
        final SyncScreen syncScreen = (SyncScreen)getScreen(2);
        syncScreen.reset();
        syncManager.addListener(syncScreen);
        pushScreen(syncScreen);
        Thread thread = new Thread(new Runnable()
        {
            private final SyncManager manager = syncManager;
            private final SyncScreen screen = syncScreen;
            private final Object task = mySyncTask;
            private final boolean full = fullSync;

            public final void run()
            {
                try
                {
                    manager.synchronize(new SyncSource(), screen, 3, true, task, full);
                }
                catch (Exception exception)
                {
                    log.error("manual sync failed", exception);
                }
                finally
                {
                    // The listener is removed and the task released even when synchronize throws,
                    // so a failed sync does not hold the task.
                    manager.removeListener(screen);
                    manager.release("Manual Sync", task);
                }//end finally
            }//end run()

        });
        thread.start();
    }//end startManualSync()

}
