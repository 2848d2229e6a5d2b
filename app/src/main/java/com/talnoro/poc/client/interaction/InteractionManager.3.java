/*
 * Keeps one InteractionManager per process, bound to a storage key. It records user actions as
 * timestamped events with name/value params and dispatches user commands to handlers by type. The
 * dirty flag tracks unsaved changes: handleCommand, every log method and reset set it, and save
 * writes the record as XML under the key only while it is set. Each single log call chooses
 * through its logAction code whether to save now, on a background thread, or later.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.interaction.command_handlers.MediaHandler;
import com.talnoro.poc.client.interaction.command_handlers.OpenUrlHandler;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.xml.RecordXml;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Logs user interactions into an XML record kept in persistent storage.
 * 
 * The record is loaded from the storage when the manager is created and written
 * back when it is saved.
 */
public final class InteractionManager {
	
	/**
	 * Created once by getInstance or getInstanceForUrl; later calls must use the same key.
	 */
	private static InteractionManager instance;
	private static Object lock = new Object();
	
	
	private static Logger logger = Logger.getLogger("Gen");
	
	private Hashtable commandHandlers;
	
	private InteractionRecord record;
	
	private String url;
	private boolean dirty;

	public static synchronized InteractionManager getInstance() {
		if (instance==null) {
			String url = StorageManager.getInstance().getInteractionData();
			instance = getInstanceForUrl(url);
		}
		
		return instance;
	}

	public static InteractionManager getInstanceForUrl(String url) {
		synchronized (lock) {
			if (instance==null) {
				instance = new InteractionManager(url);
			} else {
				// A request for a different key fails instead of returning a manager bound to
				// another record; the same key returns the existing instance.
				if (!instance.url.equals(url)) {
					throw new IllegalStateException("interaction manager already created with different url");
				}
			}
			return instance;
		}
	}

	private InteractionManager(String url) {
		this.url = url;
		
		// Any load failure, parse errors included, falls back to an empty record, so construction
		// does not fail on bad stored data.
		try {
			load();
		} catch (Exception e) {
			logger.logWithThrowable("load interaction err '" + url + "' using blank record: ",e);
			record = new InteractionRecord();
		}
		
		commandHandlers = new Hashtable(5);
		registerHandlers();
	}

	private void registerHandlers() {
		// Keys are command types; add-med and add-cat share one MediaHandler instance.
		commandHandlers.put("open-url", new OpenUrlHandler());
		
		MediaHandler h = new MediaHandler();
		commandHandlers.put("add-med", h);
		commandHandlers.put("add-cat", h);
	}

	public final void handleCommand(Object source, UserCommand command) {
		if (command==null) {
			logger.log("null cmd");
			return;
		}
		String type = command.getType();

		CommandHandler h = (CommandHandler)commandHandlers.get(type);
		if (h==null) {
			logger.log("no handler for cmd " + type);
			return;
		}
		// Set before the handler runs, even if the handler changes nothing.
		dirty = true;

		h.handle(command);
	}

	public final void logItemPlayed(BinItem itm, int logAction) {
		String idi = itm.getMetadata().getGuid();
		// Single plays are logged with a duration of -1.
		long duration = -1;
		logEvent(idi, duration, logAction);
	}

	private void logEvent(String idi, long duration, int logAction) {
		String[] paramNames = {"guid", "dur"};
		String[] paramValues = {idi, String.valueOf(duration)};
		logAction("item-played", paramNames, paramValues, logAction);
	}

	public final void logItemSaved(BinItem itm, int logAction) {
		String idi = itm.getMetadata().getGuid();
		String[] paramNames = {"guid"};
		String[] paramValues = {idi};
		logAction("item-saved", paramNames, paramValues, logAction);
	}

	public final synchronized void save() throws IOException {
		// Nothing is written while no change is pending.
		if (!dirty) return;

		RmsStorage store = StorageManager.getInstance().getBinaryStore();
		boolean print = false;
		// Serialized without pretty-printing and stored under the same key that load reads from.
		String xml = RecordXml.toXml(record, print);
		
		store.putString(url, xml);
		dirty = false;
		
		MemoryUtil.collectGarbage();
	}
	
	private void load() throws IOException, org.xmlpull.v1.XmlPullParserException {
		RmsStorage store = StorageManager.getInstance().getBinaryStore();
		String xml = store.getString(url);

		record = RecordXml.parseRecord(xml);
		dirty = false;
		MemoryUtil.collectGarbage();
	}

	

	public final InteractionRecord getRecord() {
		return record;
	}
	
	private synchronized void logAction(String action, String[] paramNames, String[] paramValues, int logAction) {
		InteractionEvent event = new InteractionEvent(action, System.currentTimeMillis());
		// paramNames drives the loop, so paramValues needs at least as many entries.
		for (int i = 0; i < paramNames.length; i++) {
			InteractionParam p = new InteractionParam(paramNames[i], paramValues[i]);
			event.addParam(p);
		}
		
		record.getEvents().add(event);
		dirty = true;

		try {
			// 1 saves synchronously, 2 starts a low-priority save thread, and any other value
			// leaves the event pending for a later save; save errors are only logged.
			switch (logAction) {
			case 1: // save now
				save();
				break;
			case 2: // save in a background thread
				saveAsync();
				break;
			default:
				//do nothing, as-is
				break;
			}
		} catch (IOException e) {
			logger.logWithThrowable("log user action err", e);
		}
	}

	private void saveAsync() {
		// save is synchronized, so this thread waits until the logAction call that started it
		// releases the lock.
		Thread t = new Thread(new Runnable() {
			
			public final void run() {
				try {
					save();
				} catch (IOException e) {					
					InteractionManager.getLogger().logWithThrowable("failed to save int-inf",e);
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public final void logItemDownloaded(BinItem itm, int logAction) {
		String idi = itm.getMetadata().getGuid();
		String[] paramNames = {"guid"};
		String[] paramValues = {idi};
		logAction("item-downloaded", paramNames, paramValues, logAction);
	}

	public final void reset() throws IOException{
		record = new InteractionRecord();
		// Marking dirty makes save write the empty record instead of skipping it.
		dirty = true;
		save();
	}

	public final void dumpRecord() throws IOException {
		RmsStorage store = StorageManager.getInstance().getBinaryStore();
		// Reads the stored copy, so events not yet saved do not appear.
		String xml = store.getString(url);
		
		logger.log(xml);
	}

	public final void logItemRated(String idi, int rating, int logAction) {
		String[] paramNames = {"guid", "rating"};
		String[] paramValues = {idi, String.valueOf(rating)};
		logAction("rate-item", paramNames, paramValues, logAction);
	}

	public final void logItemShared(String idi, String to, String comment, int logAction) {
		String[] paramNames = {"guid", "user-id", "comment"};
		String[] paramValues = {idi, to, comment};
		logAction("share-item", paramNames, paramValues, logAction);
	}

	public final void logChannelRated(String channelGuid, int rating, int logAction) {
		String[] paramNames = {"channel-guid", "rating"};
		String[] paramValues = {channelGuid, String.valueOf(rating)};
		logAction("rate-channel", paramNames, paramValues, logAction);
	}

	public final void logChannelTest(String idi, boolean qa, int logAction) {
		String[] paramNames = {"guid", "channel-qa"};
		String[] paramValues = {idi, String.valueOf(qa)};
		logAction("mark-channel-test", paramNames, paramValues, logAction);
	}

	public final synchronized void logItemsPlayed(BinItem[] binItems) {
		// All events are added first and then saved with one write.
		for (int i = 0; i < binItems.length; i++) {
			
			BinItem itm = binItems[i];
			InteractionEvent event = new InteractionEvent("item-played", System.currentTimeMillis());
	        event.addParam(new InteractionParam("guid", itm.getMetadata().getGuid()));
	        event.addParam(new InteractionParam("dur", "-1"));
	        record.getEvents().add(event);
		}
		dirty = true;
		
		try {
			save();
	    } catch (IOException e) {
	    	logger.logWithThrowable("log user action err", e);
	    }
	}

	static Logger getLogger() {
		return logger;
	}

}
