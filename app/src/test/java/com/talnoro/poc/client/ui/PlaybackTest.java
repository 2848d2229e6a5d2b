/*
 * Drives the internal video player through the phone driver and reads VideoScreen's private
 * player, playlist and flags by reflection. The checks cover the Media playback sync lock, the
 * stored resume position and the recorded interactions. The tests run in name order and pass state
 * on. c_ leaves Harbour in the morning with a resume point past 2 s, which d_ resumes. d_ adds an
 * in-media command to that clip, and e_ and f_ add clips to the bin while the app runs. Messages
 * the emulator shows are gathered in messages, which d_ searches.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.interaction.Parameter;
import com.talnoro.poc.client.interaction.SegmentDescriptor;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.xml.FeedXml;

/**
 * Plays the seeded clips in the internal player (VideoScreen over the clip player stand-in). The
 * methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackTest {
    /**
     * Key codes as the emulator delivers them: FIRE pauses and resumes, UP toggles full screen,
     * and LEFT and RIGHT step the volume by 10.
     */
    private static final int FIRE = -5, UP = -1, LEFT = -3, RIGHT = -4;
    private static Phone phone;
    /**
     * Filled by the listener on the emulator's thread and read by the test thread; a Vector's
     * methods are synchronized.
     */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"userId", "demo"}, true);
        phone.waitFor("Channels", 20000);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
    }

    private static VideoScreen video() {
        // Returns the VideoScreen held by the screen manager, the object that player() and
        // playing() read through.
        return (VideoScreen) ScreenManager.peekInstance().getScreen(10);
    }

    private static Player player() {
        return (Player) Phone.field(video(), "player");
    }

    private static BinItem playing() {
        return ((com.talnoro.poc.client.playback.PlaybackQueue) Phone.field(video(), "playlist")).current();
    }

    /** Opens the channel and plays the clip, or with no clip all its new clips. */
    private static void play(String channel, String clip) {
        phone.pick(channel);
        phone.waitFor("Form: " + channel, 5000);
        if (clip == null) {
            phone.command("Play All");
        } else {
            phone.pick(clip);
        }
        phone.waitFor("VideoScreen", 5000);
    }

    /** Keys reach the screen on the emulator's event thread. */
    private static void press(int key) {
        phone.key(key);
        Phone.pause(300);
    }

    private static void waitForState(int state) {
        // Polls up to 40 times at 50 ms, about 2 s, for a player in that state; the assert then
        // reports the state it stayed in. PREFETCHED is the paused state and STARTED is playing.
        for (int i = 0; i < 40 && (player() == null || player().getState() != state); i++) {
            Phone.pause(50);
        }
        assertEquals(state, player().getState());
    }

    /** The labels of the current screen's commands, as its menu lists them. */
    private static String menu() {
        StringBuffer s = new StringBuffer();
        // Reads the screen's commands through the driver, in the order its menu shows them.
        Vector commands = Phone.commands(phone.current());
        for (int i = 0; i < commands.size(); i++) {
            s.append('[').append(((Command) commands.elementAt(i)).getLabel()).append(']');
        }
        return s.toString();
    }

    @Test
    public void a_playAllAndNextClip() {
        play("Harbour News", null);
        // Play All begins with the channel's first new clip.
        assertEquals("harbour-harbour-morning.3gp", playing().getMediaEntry().getUid());
        press(FIRE);
        waitForState(Player.PREFETCHED);
        // the paused menu offers the clip's chapters: "2: Market" plays on from 6 s
        phone.command("2: Market");
        waitForState(Player.STARTED);
        // Media time is in microseconds, so this range is the second that starts at 6 s.
        assertTrue(player().getMediaTime() >= 6000000 && player().getMediaTime() < 7000000);
        press('*'); // back to its start, where c_ resumes it
        press(FIRE);
        waitForState(Player.PREFETCHED);
        phone.command("Next Clip");
        Phone.pause(1000);
        // Next Clip moves the playlist on to Market day and starts it playing.
        assertEquals("harbour-market-day.3gp", playing().getMediaEntry().getUid());
        assertEquals(Player.STARTED, player().getState());
        // a clip without chapters offers none
        press(FIRE);
        waitForState(Player.PREFETCHED);
        // Waits until the paused menu has Resume before checking that no label contains ": ", the
        // shape chapter entries have.
        for (int i = 0; i < 40 && menu().indexOf("[Resume]") < 0; i++) {
            Phone.pause(50);
        }
        assertEquals(-1, menu().indexOf(": "));
        press(FIRE);
        waitForState(Player.STARTED);
        press('#'); // to the end of the last clip: back to the channel
        phone.waitFor("Form: Harbour News [ {Harbour in the morning | Fishing boats come in at dawn | 16}"
                + " {Market day | Stalls along the quay | 16}]", 5000);
        assertNull(SyncManager.getInstance().getCurrentOperation());
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
    }

    @Test
    public void b_playAllAdvancesAtTheEndOfAClip() {
        play("Town Sports", null);
        Phone.pause(500);
        // Skipping to the end of the first clip moves Play All on to Training session.
        press('#');
        for (int i = 0; i < 40 && playing().getMediaEntry().getUid().indexOf("training") < 0; i++) {
            Phone.pause(50);
        }
        assertEquals("sports-training.3gp", playing().getMediaEntry().getUid());
        waitForState(Player.STARTED);
        // The lock stays held while the next clip plays.
        assertEquals("Media playback", SyncManager.getInstance().getCurrentOperation());
        press('#');
        phone.waitFor("Form: Town Sports", 5000);
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
    }

    @Test
    public void c_controlsOfTheInternalPlayer() {
        play("Harbour News", "Harbour in");
        Phone.pause(1500);
        assertEquals("Media playback", SyncManager.getInstance().getCurrentOperation());
        long t = player().getMediaTime();
        // '#' seeks 10 s ahead, the same step the menu command is checked for below; more than 8.5
        // s allows for a shown position up to 1 s old.
        press('#');
        // the seek starts from the position last shown, at most a second old
        assertTrue(player().getMediaTime() - t > 8500000);
        press('*');
        // '*' seeks 10 s back, landing within 1.5 s of where it started.
        assertTrue(Math.abs(player().getMediaTime() - t) < 1500000);
        VolumeControl volume = (VolumeControl) player().getControl("VolumeControl");
        press(LEFT);
        // LEFT takes the volume from 100 to 90, RIGHT brings it back, and '0' then mutes.
        assertEquals(90, volume.getLevel());
        press(RIGHT);
        assertEquals(100, volume.getLevel());
        press('0');
        assertTrue(volume.isMuted());
        press(FIRE);
        waitForState(Player.PREFETCHED);
        Phone.pause(300);
        // While paused, the current screen is still VideoScreen, now with its paused menu, whose
        // labels name each command's key.
        assertTrue(Phone.describe(phone.current()).startsWith("com.talnoro.poc.client.ui.VideoScreen"));
        phone.command("Enable Sound (0)");
        assertFalse(volume.isMuted());
        t = player().getMediaTime();
        phone.command("Fast Forward (#)");
        // Checked with a 1.5 s tolerance, measured from the paused position t.
        assertEquals(t + 10000000, player().getMediaTime(), 1500000);
        phone.command("Rewind (*)");
        assertEquals(t, player().getMediaTime(), 1500000);
        phone.command("Toggle Screen (Up)");
        waitForState(Player.STARTED);
        // The command switched to full screen, and the UP key switches back.
        assertEquals(Boolean.TRUE, Phone.field(video(), "fullScreen"));
        press(UP);
        assertEquals(Boolean.FALSE, Phone.field(video(), "fullScreen"));
        press(FIRE);
        waitForState(Player.PREFETCHED);
        Phone.pause(300);
        phone.command("Restart");
        waitForState(Player.STARTED);
        // Restart plays from the beginning, within the first second.
        assertTrue(player().getMediaTime() < 1000000);
        Phone.pause(2500);
        phone.command("Back");
        phone.waitFor("Form: Harbour News", 5000);
        assertNull(SyncManager.getInstance().getCurrentOperation());
        long kept = MbinManager.getInstance().getChannel("harbour").getItem(0).getTimestamp();
        // Back stored the position, in microseconds, as the item's timestamp; after 2.5 s of play
        // from Restart it must be at least 2 s, and reopening the clip resumes from there.
        assertTrue(kept >= 2000000);
        phone.pick("Harbour in");
        phone.waitFor("VideoScreen", 5000);
        waitForState(Player.STARTED);
        assertTrue(player().getMediaTime() >= kept);
    }

    @Test
    public void d_digitsRunInVideoCommandsOrJumpToChapters() {
        phone.command("Back");
        phone.waitFor("Form: Harbour News", 5000);
        // A command on key 3 that opens a URL, for the segment from 0 to 15.
        InMediaCommandDescriptor site = new InMediaCommandDescriptor("3", "site", "The harbour's site", "open-url");
        site.setSegment(new SegmentDescriptor(0, 15, null));
        site.addParam(new Parameter("url", "http://localhost/harbour"));
        MbinManager.getInstance().getChannel("harbour").getItem(0).getCommands().addDescriptor(site);
        phone.pick("Harbour in");
        phone.waitFor("VideoScreen", 5000);
        waitForState(Player.STARTED); // from where c_ left it, past the first second
        press('2'); // no command has key 2: chapter 2, "Market", starts at 6 s
        assertTrue(player().getMediaTime() >= 6000000 && player().getMediaTime() < 7000000);
        // Key 1 runs a command the clip already had: it records an add-med user command for Market
        // day and shows Done.
        press('1');
        phone.waitFor("Done.", 5000);
        phone.waitFor("VideoScreen", 5000);
        String sent = FeedXml.interactionsToXml(InteractionManager.getInstance().getState(), false);
        assertTrue(sent.indexOf("<ib:user-cmd type='add-med'><ib:param name='med-uid' value='harbour-market-day.3gp'/>") > 0);
        waitForState(Player.STARTED);
        // playing again after the message, so the time overlay and the resume position follow it
        assertTrue(((Boolean) Phone.field(video(), "playing")).booleanValue());
        press('3');
        phone.waitFor("Done.", 5000);
        // Opening the URL is reported through the message listener; up to 2 s is allowed for it to
        // arrive.
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Phone.pause(50);
        }
        assertTrue(messages.toString().indexOf("following URL: http://localhost/harbour") > 0);
    }

    @Test
    public void e_aChannelOpensAfterTheLastClipOfALongerOneWasPlayed() {
        phone.waitFor("VideoScreen", 5000);
        phone.command("Back");
        phone.waitFor("Form: Harbour News", 5000);
        BinItem market = MbinManager.getInstance().getChannel("harbour").getItem(1);
        MediaItem media = new MediaItem();
        media.setUid("sports-extra-time.3gp");
        media.setName("Extra time");
        media.setDescription("The last minutes");
        // Reusing Market day's stored bytes and type keeps the new clip playable.
        media.setUrl(market.getUrl());
        media.setType(market.getMimeType());
        media.setIconUrl("");
        // Sports now has three clips to harbour's two, so its last clip sits at an index harbour
        // lacks.
        MbinManager.getInstance().getChannel("sports").addItem(new BinItem(media, null, null));
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
        play("Town Sports", "Extra time");
        press('#'); // to its end: back to the channel
        phone.waitFor("Form: Town Sports", 5000);
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
        play("Harbour News", "Market day");
        press('#');
        phone.waitFor("Form: Harbour News", 5000);
        // a delete after that plays out on the shortened list
        phone.highlightRow("Harbour in");
        phone.command("Delete (c)");
        // Only the prefix is matched: Harbour in the morning is gone and Market day leads the
        // list.
        phone.waitFor("Harbour News [ {Market day", 5000);
    }

    @Test
    public void f_aClipThatDoesNotPlayFreesTheSyncLock() throws Exception {
        MediaItem media = new MediaItem();
        media.setUid("harbour-notes.3gp");
        media.setName("Notes");
        media.setDescription("Not a clip");
        // Plain text labelled video/3gpp cannot be played; the error must still leave the sync
        // lock free.
        media.setUrl(StorageManager.getInstance().getBinaryStore().storeBytes("no movie here".getBytes()));
        media.setType("video/3gpp");
        media.setIconUrl("");
        MbinManager.getInstance().getChannel("harbour").addItem(new BinItem(media, null, null));
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
        phone.pick("Harbour News");
        phone.waitFor("Form: Harbour News", 5000);
        phone.pick("Notes");
        phone.waitFor("Unable to play media.", 5000);
        assertNull(SyncManager.getInstance().getCurrentOperation());
    }
}
