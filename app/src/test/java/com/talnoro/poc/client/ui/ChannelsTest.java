/*
 * Exercises the channel list and channel screens of a running app through the phone driver. The
 * checks cover the rendered forms, the flags stored on bin items and the interactions recorded for
 * commands. The tests depend on one another's state. a_ adds a Weather channel that later lists
 * show, d_ leaves flags that f_ checks again, and g_ removes the sports channel. The helper back
 * presses Back and waits for the named form. interactions serializes the current interaction state
 * so the tests can search it for the acts a command recorded.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.util.ui.ThumbList;
import com.talnoro.poc.client.xml.FeedXml;

/**
 * The channel and clip jobs of the running MboxMIDlet on a bin of two seeded channels (harbour:
 * "Harbour in the morning", "Market day"; sports: "Cup final highlights", "Training session").
 * The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelsTest {
    /**
     * Started once for the class and shared by every test in order.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // The array holds name/value pairs, userId demo and devMode true; the wait allows 20 s for
        // the first screen.
        phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"userId", "demo", "devMode", "true"}, true);
        phone.waitFor("Channels", 20000);
    }

    private static void back(String to) {
        phone.command("Back");
        // Fails the test if the named form does not show within 5 s.
        phone.waitFor("Form: " + to, 5000);
    }

    private static MbinManager bin() {
        return MbinManager.getInstance();
    }

    private static String interactions() {
        // Serialized afresh on each call, so e_ takes one snapshot when it checks several acts.
        return FeedXml.interactionsToXml(InteractionManager.getInstance().getState(), false);
    }

    @Test
    public void a_listShowsChannelsWithThumbnailsAndNewMarks() throws Exception {
        // Each row renders as {title | description | mark}; both seeded channels start with mark
        // 1.
        assertEquals("javax.microedition.lcdui.Form: Channels [ {Harbour News | Daily news from the harbour town | 1}"
                + " {Town Sports | Local football and training | 1}]", Phone.describe(phone.current()));
        // a channel that the sync brings with a stored thumbnail and no clips yet
        InputStream in = getClass().getResourceAsStream("/icons/lock.png");
        // The icon's bytes serve as a real PNG thumbnail for the added channel.
        byte[] png = new byte[in.available()];
        in.read(png);
        Channel empty = new Channel();
        // As the later row "Weather | Forecasts | 0" shows, the setKey value is the title and the
        // setImageUrl value the second field; setCategory gets the store key of the PNG.
        empty.setKey("Weather");
        empty.setImageUrl("Forecasts");
        empty.setDescription("weather");
        empty.setTimestamp(new Date());
        empty.setCategory(StorageManager.getInstance().getBinaryStore().storeBytes(png));
        bin().addChannel(empty);
        // Leaving and re-entering the list makes it build again, now with the added channel.
        phone.pick("Harbour");
        phone.waitFor("Form: Harbour News", 5000);
        back("Channels");
        phone.waitFor("Weather | Forecasts | 0", 5000);
        // Reads the private images array of the first form item: row 0 (Harbour) has no thumbnail
        // and falls back to AppIcons.icon, while row 2 (Weather) has its decoded PNG, 28 px wide.
        Image[] thumbs = (Image[]) Phone.field(((javax.microedition.lcdui.Form) phone.current()).get(0), "images");
        assertSame(AppIcons.icon, thumbs[0]);
        assertNotSame(AppIcons.icon, thumbs[2]);
        assertEquals(28, thumbs[2].getWidth());
    }

    @Test
    public void b_openChannelListsItsClipsAndAnEmptyOneSaysSo() {
        phone.pick("Weather");
        // A channel with no clips shows one item with a null label and text saying the channel is
        // empty.
        phone.waitFor("Weather [null Weather is empty.]", 5000);
        back("Channels");
        phone.pick("Town");
        phone.waitFor("Town Sports [ {Cup final highlights | Goals of the cup final | 1}"
                + " {Training session | The team trains for the new season | 1}]", 5000);
    }

    @Test
    public void c_detailsAndVotesOfAClip() {
        phone.highlightRow("Training");
        phone.command("Details");
        // Details render as [label value] pairs; the second part is checked apart from the first
        // because what lies between them is not fixed.
        phone.waitFor("[Name Training session] [null] [Date 20261215]", 5000);
        assertTrue(Phone.describe(phone.current())
                .indexOf("[Duration 00:00:06] [null] [Size 73.3KB] [null] [Status New]") > 0);
        back("Town Sports");
        phone.highlightRow("Training");
        phone.command("Vote for clip");
        phone.waitFor("Thank You!", 5000);
        // Voting records a rate-item act whose parameters carry the clip's uid and a rating of 1.
        assertTrue(interactions().indexOf("<ib:act type='rate-item'") >= 0);
        assertTrue(interactions().indexOf("value='sports-training.3gp'/><ib:param name='rating' value='1'/>") > 0);
    }

    @Test
    public void d_keepAndDontKeep() {
        phone.waitFor("Form: Town Sports", 5000);
        phone.highlightRow("Cup");
        phone.command("Keep");
        phone.highlightRow("Training");
        phone.command("Don't Keep");
        // After Keep the row's mark is 4 and after Don't Keep it is 16; the same values are stored
        // as the bin items' flags.
        phone.waitFor("{Cup final highlights | Goals of the cup final | 4} {Training session | The team trains for the new season | 16}", 5000);
        Channel sports = bin().getChannel("sports");
        assertEquals(4, sports.getItem(0).getFlags());
        assertEquals(16, sports.getItem(1).getFlags());
        assertTrue(interactions().indexOf("<ib:act type='item-saved'") >= 0);
    }

    @Test
    public void e_detailsVoteAndMarksOfAChannel() {
        back("Channels");
        phone.highlightRow("Harbour");
        phone.command("Details");
        phone.waitFor("Details [null] [null Daily news from the harbour town]", 5000);
        back("Channels");
        phone.highlightRow("Harbour");
        phone.command("Vote for channel");
        phone.waitFor("Thank You!", 5000);
        phone.waitFor("Form: Channels", 5000);
        phone.highlightRow("Harbour");
        phone.command("Mark OK");
        phone.waitFor("Status marked", 5000);
        phone.waitFor("Form: Channels", 5000);
        phone.highlightRow("Town");
        phone.command("Mark broken");
        phone.waitFor("Status marked", 5000);
        phone.waitFor("Form: Channels", 5000);
        String acts = interactions();
        assertTrue(acts.indexOf("name='channel-guid' value='harbour'/><ib:param name='rating' value='1'/>") > 0);
        assertTrue(acts.indexOf("value='harbour'/><ib:param name='channel-qa' value='true'/>") > 0);
        assertTrue(acts.indexOf("value='sports'/><ib:param name='channel-qa' value='false'/>") > 0);
    }

    @Test
    public void f_markAllViewedClearsTheNewMarks() {
        phone.waitFor("Form: Channels", 5000);
        phone.pick("Harbour");
        phone.waitFor("Form: Harbour News", 5000);
        phone.highlightRow("Harbour in");
        // Keeping Harbour in the morning gives it flag 4, so Mark all viewed meets one kept clip
        // in each channel.
        phone.command("Keep");
        back("Channels");
        phone.command("Mark all viewed");
        phone.waitFor("All items marked as 'read'", 5000);
        phone.waitFor("Channels [ {Harbour News | Daily news from the harbour town | 0}"
                + " {Town Sports | Local football and training | 0} {Weather | Forecasts | 0}]", 5000);
        // Mark all viewed set the still-new Market day to 16, while the kept Cup final from d_
        // stays at 4.
        assertEquals(16, bin().getChannel("harbour").getItem(1).getFlags());
        assertEquals(4, bin().getChannel("sports").getItem(0).getFlags());
        // a channel shown before shows its clips' marks as they now are
        phone.pick("Harbour");
        phone.waitFor("Harbour News [ {Harbour in the morning | Fishing boats come in at dawn | 4}"
                + " {Market day | Stalls along the quay | 16}]", 5000);
        back("Channels");
    }

    @Test
    public void g_deletingTheLastClipRemovesTheChannel() throws Exception {
        // the clips were stored before this start, which read only their URLs
        int stored = StorageManager.getInstance().getBinaryStore().getRmsSize();
        phone.pick("Town");
        phone.waitFor("Form: Town Sports", 5000);
        phone.highlightRow("Training");
        // Removes the highlighted clip; the channel form then lists only Cup final highlights.
        phone.command("Delete (c)");
        phone.waitFor("Town Sports [ {Cup final highlights | Goals of the cup final | 4}]", 5000);
        phone.highlightRow("Cup");
        phone.command("Delete (c)");
        // Deleting the channel's last clip goes straight back to a list without Town Sports.
        phone.waitFor("Channels [ {Harbour News | Daily news from the harbour town | 0} {Weather | Forecasts | 0}]", 5000);
        // The channel is gone from the bin too, not only from the list.
        assertNull(bin().getChannel("sports"));
        // the clips' bytes (75071 and 25676) have left the store
        assertTrue(stored - StorageManager.getInstance().getBinaryStore().getRmsSize() > 100000);
    }

    @Test
    public void h_aThumbnailThatIsNoImageKeepsTheAppIcon() throws Exception {
        // Six bytes that do not decode as an image, used as both the channel thumbnail and the
        // clip icon.
        String notImage = StorageManager.getInstance().getBinaryStore().storeBytes("GIF89a".getBytes());
        Channel notes = new Channel();
        notes.setKey("Notes");
        notes.setImageUrl("Short notes");
        notes.setDescription("notes");
        notes.setTimestamp(new Date());
        notes.setCategory(notImage);
        MediaItem media = new MediaItem();
        media.setUid("notes-first.3gp");
        media.setName("First note");
        media.setDescription("A clip");
        media.setIconUrl(notImage);
        // The item has only its media entry, and the nulls leave its other two parts unset.
        notes.addItem(new BinItem(media, null, null));
        bin().addChannel(notes);
        phone.pick("Harbour");
        phone.waitFor("Form: Harbour News", 5000);
        back("Channels");
        phone.waitFor("{Notes | Short notes | 0}", 5000);
        phone.pick("Notes");
        // Both lists must still render, each falling back to the app icon, with the clip row at
        // mark 0.
        phone.waitFor("Notes [ {First note | A clip | 0}]", 5000);
    }

    @Test
    public void i_aListWithoutALabelLaysOut() {
        // A list built with a null label must still report a minimum content width above 35.
        ThumbList list = new ThumbList(null, new String[][] {{"First note", "A clip"}}, null, null, MboxMIDlet.getInstance());
        assertTrue(list.getMinContentWidth() > 35);
    }
}
