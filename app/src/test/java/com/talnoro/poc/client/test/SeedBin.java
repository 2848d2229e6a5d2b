/*
 * Builds the media bin, the friend accounts and, if asked, the wizard state in file record stores,
 * using the program's own managers so that a later MboxMIDlet start in the same home reads them
 * back. startApp runs seed once and then ends the process. seed walks the channel folders and
 * turns each clip into an item through item, which stores the clip bytes and parses the segment
 * and command lists. icon stores image files, and load reads the properties files. Storage setup
 * has to come first, because every later step writes through the one binary store it returns.
 */
package com.talnoro.poc.client.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.microedition.midlet.MIDlet;

import com.talnoro.poc.client.account.Account;
import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptors;
import com.talnoro.poc.client.interaction.Parameter;
import com.talnoro.poc.client.interaction.SegmentDescriptor;
import com.talnoro.poc.client.interaction.SegmentsDescriptor;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.GeneralUtils;

import standin.media.ClipPlayer;

/**
 * Fills the media bin the way the program's first sync does, with the program's own storage code,
 * from the content server stand-in's data (system property seed.content, default
 * stubs/data/content): each folder of channels/ becomes a channel (guid = folder name) and each
 * clip in it a new item (guid = folder-file) whose bytes are stored in the bin's record store at
 * the item's URL, the icons they name beside them; the user's friends (friends.<userId> of
 * server.properties) go into the account record. With the system property seed.wizardDone=true it
 * also marks the Startup Wizard as walked.
 * Run it once, in the emulator with file record stores, before MboxMIDlet.
 */
public final class SeedBin extends MIDlet {

    protected void startApp() {
        try {
            seed(new File(System.getProperty("seed.content", "stubs/data/content")));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Ends the emulator's JVM outright, so the process that launched the seeding returns to
        // whoever waits on it.
        notifyDestroyed();
        System.exit(0);
    }

    private void seed(File content) throws Exception {
        // Settings must be initialized and storage configured before StorageManager.create, and
        // the store and record ids used below come from that manager.
        Settings.initialize(this).configureStorage();
        StorageManager sm = StorageManager.create();
        RmsStorage store = sm.getBinaryStore();
        // Reads the settings record back into Settings before the bin opens over the same store.
        Settings.getInstance().fromXml(store.getString(sm.getSettings()));
        MbinManager bin = MbinManager.open(sm.getListData(), sm.getHashtable(), store);

        File[] folders = new File(content, "channels").listFiles();
        // listFiles gives no defined order, so sorting makes the channels come out in the same
        // order on every run.
        Arrays.sort(folders);
        for (int i = 0; i < folders.length; i++) {
            Properties p = load(new File(folders[i], "channel.properties"));
            Channel channel = new Channel();
            channel.setKey(p.getProperty("title"));
            channel.setTitle(p.getProperty("link"));
            channel.setImageUrl(p.getProperty("description"));
            channel.setCategory(icon(folders[i], p.getProperty("icon"), store));
            channel.setDescription(folders[i].getName());
            channel.setTimestamp(new Date());
            String[] clips = folders[i].list();
            // The clips are sorted for the same reason, and only names ending in .3gp become
            // items, so channel.properties and the icon files are skipped.
            Arrays.sort(clips);
            for (int k = 0; k < clips.length; k++) {
                if (clips[k].endsWith(".3gp")) {
                    channel.addItem(item(folders[i], clips[k], p, Files.readAllBytes(new File(folders[i], clips[k]).toPath()), store));
                }
            }
            bin.addChannel(channel);
        }
        // Persists the bin once, after every channel has been added.
        bin.persist(true, 1);

        // With a userId of u, this reads friends.u, and a missing key yields no friends at all.
        String friends = load(new File(content, "server.properties")).getProperty("friends." + Settings.getString("userId"));
        AccountManager accounts = AccountManager.getInstance(sm.getAccount());
        // Splitting "ann, bob" on commas and trimming each name gives the accounts "ann" and
        // "bob".
        for (StringTokenizer names = new StringTokenizer(friends == null ? "" : friends, ","); names.hasMoreTokens();) {
            accounts.getRecord().getAccountList().add(new Account(names.nextToken().trim()));
        }
        accounts.save();

        // Boolean.getBoolean reads the system property, and it is true only for the text "true",
        // ignoring case.
        if (Boolean.getBoolean("seed.wizardDone")) {
            Settings.setProperty("sWizStep", "6"); // past the last of the wizard's (at most 6) steps
            Settings.save();
        }
    }

    private static BinItem item(File channel, String file, Properties p, byte[] clip, RmsStorage store) throws Exception {
        // All properties of one clip share this prefix: for clip.3gp, its title is read from
        // item.clip.3gp.title.
        String key = "item." + file + ".";
        MediaItem media = new MediaItem();
        media.setUid(channel.getName() + "-" + file);
        media.setName(p.getProperty(key + "title"));
        media.setDescription(p.getProperty(key + "description"));
        media.setCreated(GeneralUtils.parseDate(p.getProperty(key + "date")));
        media.setModified(new Date());
        media.setType("video/3gpp");
        // Priority is set to the clip's byte length, and file size to the player's duration
        // divided by 1000.
        media.setPriority(clip.length);
        media.setFileSize(new ClipPlayer(new ByteArrayInputStream(clip), "video/3gpp").getDuration() / 1000);
        media.setIconUrl(icon(channel, p.getProperty(key + "icon"), store));

        // The clip goes into a new empty record opened with a length of -1. The same record id
        // then serves as the URL, the stream name and the meta name.
        String url = store.createEmptyRecord();
        OutputStream out = store.openConnection(url, -1).openOutputStream();
        out.write(clip);
        out.close();
        media.setUrl(url);
        media.setStreamName(url);
        media.setStreamMetaName(url);

        SegmentsDescriptor segments = new SegmentsDescriptor("s");
        // Each segment token has the form name:start-end, so "intro:0-5" becomes segment intro
        // from 0 to 5. The name is the text before the first colon.
        for (StringTokenizer t = new StringTokenizer(p.getProperty(key + "segments", ""), ","); t.hasMoreTokens();) {
            String s = t.nextToken();
            segments.addSegment(segment(s.substring(s.indexOf(':') + 1), s.substring(0, s.indexOf(':'))));
        }
        InMediaCommandDescriptors commands = new InMediaCommandDescriptors();
        for (StringTokenizer t = new StringTokenizer(p.getProperty(key + "commands", ""), ","); t.hasMoreTokens();) {
            // Each command token holds at least five |-separated fields: four constructor
            // arguments, then an unnamed start-end range, then optionally k=v pairs joined by
            // semicolons, each split at its first equals sign.
            String[] f = t.nextToken().split("\\|");
            InMediaCommandDescriptor command = new InMediaCommandDescriptor(f[0], f[1], f[2], f[3]);
            command.setSegment(segment(f[4], null));
            for (StringTokenizer q = new StringTokenizer(f.length > 5 ? f[5] : "", ";"); q.hasMoreTokens();) {
                String pair = q.nextToken();
                command.addParam(new Parameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)));
            }
            commands.addDescriptor(command);
        }
        BinItem item = new BinItem(media, segments, commands);
        item.setFlags(1);
        return item;
    }

    /** The icon file of the channel's folder stored as the sync stores it, or "" for none. */
    private static String icon(File channel, String file, RmsStorage store) throws Exception {
        // A null or empty icon name stores nothing and yields "". Otherwise the reference returned
        // for the stored bytes is kept.
        return file == null || file.length() == 0 ? "" : store.storeBytes(Files.readAllBytes(new File(channel, file).toPath()));
    }

    /** "start-end" in seconds. */
    private static SegmentDescriptor segment(String range, String name) {
        // Splits at the first dash, so "3-10" gives 3 and 10. A range with no dash throws.
        int dash = range.indexOf('-');
        return new SegmentDescriptor(Long.parseLong(range.substring(0, dash)), Long.parseLong(range.substring(dash + 1)), name);
    }

    private static Properties load(File file) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            // Closes the stream even when parsing fails.
            in.close();
        }
        return p;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
