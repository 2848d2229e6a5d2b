/*
 * Keeps an in-memory log of user actions and persists it as XML in the binary record store under a
 * single URL key, loaded once when the single shared instance is built. Each log method turns its
 * arguments into a timestamped action through recordEvent, marks the log dirty, and then saves at
 * once, in a low-priority thread, or not at all, depending on the when argument. dispatchCommand
 * routes user commands by name to registered handlers. save, recordEvent and logItemsPlayed
 * synchronize on the instance, so a background save waits for any event being recorded.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.interaction.command_handlers.AddItemHandler;
import com.talnoro.poc.client.interaction.command_handlers.OpenUrlHandler;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.xml.FeedXml;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Records user interaction events and keeps them in persistent storage.
 * 
 * <p>
 * Depending on the mode passed with an event, it is saved right away (1), 
 * in a background thread (2), or left for a later call to {@link #save()}.
 */
public final class InteractionManager
{
  private static InteractionManager instance;
  private String url; 
  private InteractionData state;
  /**
   * Set whenever the log or a command changes something to persist; save writes only when it is
   * true and clears it after a successful write.
   */
  private boolean dirty;
  private static Logger log = Logger.getLogger("Gen");
  private Hashtable handlers;
  private static Object lock = new Object();
  
  /**
   * Takes the stored interaction URL from StorageManager on first use; later calls return the
   * existing instance without reading it again.
   */
  public static synchronized InteractionManager getInstance()
  {
    if (instance == null)
    {
      final StorageManager storage = StorageManager.getInstance();
      final String url = storage.getInteractionData();
      instance = getInstanceForUrl(url);
    }
    return instance;
  }
  
  public static InteractionManager getInstanceForUrl(String url)
  {
    synchronized (lock)
    {
      if (instance == null)
      {
        instance = new InteractionManager(url);
      }
      else
      {
        // A second caller asking for another URL is refused, since the one instance is already
        // bound to its own storage key.
        if (instance.url.equals(url) == false)
          throw new IllegalStateException("interaction manager already created with different url");
      }
      return instance;
    }
  }
  
  private InteractionManager(String url)
  {
    this.url = url;
    try
    {
      load();
    }
    catch (Exception e)
    {
      // Any load failure, such as a missing or unparsable record, falls back to an empty log;
      // dirty stays false, so the blank log is not written until something is recorded.
      log.error("load interaction err '" + url + "' using blank record: ", e);
      state = new InteractionData();
    }
    handlers = new Hashtable(5);
    registerHandlers();
  }
  
  private void registerHandlers()
  {
    handlers.put("open-url", new OpenUrlHandler());
    AddItemHandler addMedHandler = new AddItemHandler();
    // add-med and add-cat share one AddItemHandler instance.
    handlers.put("add-med", addMedHandler);
    handlers.put("add-cat", addMedHandler);
  }
  
  public final void dispatchCommand(Object context, UserCommand cmd)
  {
    if (cmd == null)
    {
      log.info("null cmd");
      return;
    }
    
    final String type = cmd.getName();
    final CommandHandler handler = (CommandHandler) handlers.get(type);
    if (handler == null)
    {
      log.info("no handler for cmd " + type);
      return;
    }
    // Marked dirty before the handler runs, but nothing is saved here; the change goes out with
    // the next save.
    dirty = true;
    handler.handle(cmd);
  }
  
  public final void logItemPlayed(BinItem item, int when)
  {
    final String guid = item.getMediaEntry().getUid();
    // -1 stands for an unknown play duration, the same value logItemsPlayed uses.
    final long dur = -1L;
    recordItemPlayed(guid, dur, when);
  }
  
  private void recordItemPlayed(String guid, long duration, int when)
  {
    recordEvent("item-played", 
      new String[] { "guid", "dur" }, 
      new String[] { guid, String.valueOf(duration) }, 
      when);
  }
  
  public final void logItemSaved(BinItem item, int when)
  {
    final String guid = item.getMediaEntry().getUid();
    recordEvent("item-saved", 
      new String[] { "guid" }, 
      new String[] { guid }, 
      when);
  }
  
  /**
   * Save interaction log in persistent storage immediately, if anything changed. 
   * @throws IOException if failed to write values
   */
  public final synchronized void save()
    throws IOException
  {
    if (!dirty)
      return;
        
    RmsStorage storage = StorageManager.getInstance().getBinaryStore();
    final String interactionXml = FeedXml.interactionsToXml(state, false);
    storage.putString(url, interactionXml);
    
    // Cleared only after putString returns, so a failed write leaves the log dirty and the next
    // save writes it again.
    dirty = false;
    MemoryUtil.collect();
  }

  private void load()
    throws IOException, XmlPullParserException
  {
    RmsStorage storage = StorageManager.getInstance().getBinaryStore();
    final String interactionXml = storage.getString(url);
    state = FeedXml.parseInteractions(interactionXml);
    dirty = false;
    MemoryUtil.collect();
  }
  
  public final InteractionData getState()
  {
    return state;
  }

  private synchronized void recordEvent(String evt, String[] keys, String[] vals, int when)
  {
    final UserAction action = new UserAction(evt, System.currentTimeMillis());
    // keys drives the loop, so vals must be at least as long; keys[n] pairs with vals[n].
    for (int n = 0; n < keys.length; n++)
    {
      final String key = keys[n];
      final String val = vals[n];
      action.addParam(new Parameter(key, val));
    }
    final UserActionList actions = state.getActionList();
    actions.addAction(action);
    dirty = true;
    try
    {
      // when 1 saves on this thread (save re-enters the same monitor), 2 starts a background save,
      // and any other value leaves the log dirty for a later save; a save failure is logged, not
      // thrown, and the action stays in memory.
      switch (when)
      {
        case 1:
          save();
          break;
        case 2:
          saveInBackground();
          break;
        default:
          // left for a later call to save()
          break;
      }
    }
    catch (IOException e)
    {
      log.error("log user action err", e);
    }
  }

  private void saveInBackground()
  {
      Runnable r = new Runnable()
      {
        public void run()
        {
          try
          {
            save();
          }
          catch (IOException e)
          {
            log.error("failed to save int-inf", e);
          }
        }
      };
      Thread t = new Thread(r);
      // The thread's save blocks until the recording thread leaves the synchronized recordEvent.
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
  }

  public final void logItemDownloaded(BinItem item, int when)
  {
    final String guid = item.getMediaEntry().getUid();
    recordEvent("item-downloaded", 
      new String[] { "guid" }, 
      new String[] { guid }, 
      when);
  }

  public final void reset()
    throws IOException
  {
    // The new empty log is marked dirty so save really overwrites the stored record.
    state = new InteractionData();
    dirty = true;
    save();
  }

  public final void logStoredState()
    throws IOException
  {
    // Logs what is in storage, which can lag behind the in-memory state until the next save.
    final RmsStorage storage = StorageManager.getInstance().getBinaryStore();
    final String contents = storage.getString(url);
    log.info(contents);
  }

  public final void logItemRated(String guid, int rating, int when)
  {
    recordEvent("rate-item", 
      new String[] { "guid", "rating" }, 
      new String[] { guid, String.valueOf(rating) }, 
      when);
  }

  public final void logItemShared(String guid, String senderId, String comment, int when)
  {
    recordEvent("share-item", 
      new String[] { "guid", "user-id", "comment" }, 
      new String[] { guid, senderId, comment }, 
      when);
  }

  public final void logChannelRated(String chanGuid, int rating, int when)
  {
    recordEvent("rate-channel", 
      new String[] { "channel-guid", "rating" }, 
      new String[] { chanGuid, String.valueOf(rating) }, 
      when);
  }

  public final void logChannelTestMark(String chanGuid, boolean isTest, int when)
  {
    recordEvent("mark-channel-test", 
      new String[] { "guid", "channel-qa" }, 
      new String[] { chanGuid, String.valueOf(isTest) }, 
      when);
  }

  /**
   * Adds one item-played action per item, then saves once for the whole batch, with no when mode
   * to defer it.
   */
  public final synchronized void logItemsPlayed(BinItem[] items)
  {
    for (int n = 0; n < items.length; n++)
    {
      final BinItem item = items[n];
      
      final UserAction action = new UserAction("item-played", System.currentTimeMillis());
      action.addParam(new Parameter("guid", item.getMediaEntry().getUid()));
      action.addParam(new Parameter("dur", "-1"));

      final UserActionList actions = state.getActionList();
      actions.addAction(action);
    }
    dirty = true;
    try
    {
      save();
    }
    catch (IOException e)
    {
      log.error("log user action err", e);
    }
  }

}
