/*
 * Shares the Market clip from Harbour News by SMS and with friends. An SMS share is checked
 * through the outbox file in the phone's home folder. A friend share is checked through the queued
 * interactions rendered as XML. b_ continues on the SMS form that a_ leaves open.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.xml.FeedXml;

/**
 * "Share clip" on a seeded clip, as user demo, whose friends (bob, carol) the seed put in the
 * account record. The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"userId", "demo"}, true);
        phone.waitFor("Channels", 20000);
        phone.pick("Harbour");
        phone.waitFor("Form: Harbour News", 5000);
    }

    /**
     * Opens Share clip on the Market row and picks an option: index 0 if its label equals how,
     * otherwise index 1. A label that matches neither option therefore also selects the second.
     */
    private static Form share(String how) {
        phone.highlightRow("Market");
        phone.command("Share clip");
        Form form = (Form) phone.waitFor("Share...", 5000);
        ChoiceGroup options = (ChoiceGroup) form.get(0);
        options.setSelectedIndex(options.getString(0).equals(how) ? 0 : 1, true);
        phone.command("OK");
        return form;
    }

    @Test
    public void a_anEmptyNumberGetsTheScreensAlert() {
        share("SMS");
        phone.waitFor("SMS Recommendation", 5000);
        phone.command("OK");
        phone.waitFor("Please enter a phone number", 5000);
        phone.command("OK");
        phone.waitFor("SMS Recommendation", 5000);
        // An empty number must not send anything, so no outbox file exists yet.
        assertTrue(!new File(phone.home, "sms-outbox.txt").exists());
    }

    @Test
    public void b_bySms() throws Exception {
        // Takes the SMS form a_ returned to, whose first item is the number field.
        Form form = (Form) phone.current();
        ((TextField) form.get(0)).setString("5551234");
        phone.command("OK");
        phone.waitFor("SMS sent to 5551234", 5000);
        phone.command("OK");
        phone.waitFor("Form: Harbour News", 5000);
        // The outbox line is tab-separated: field 1 is the number and field 2 the message text.
        String[] sent = new String(Files.readAllBytes(new File(phone.home, "sms-outbox.txt").toPath()), "UTF-8").split("\t");
        assertEquals("5551234", sent[1]);
        assertTrue(sent[2].startsWith("Checkout this cool FREE mobile video service"));
    }

    @Test
    public void c_toTwoFriendsForTheNextSync() {
        Form form = share("Zentavo user");
        phone.waitFor("Zentavo Sharing [Share with: <bob> <carol>] [Message:]", 5000);
        ChoiceGroup friends = (ChoiceGroup) form.get(0);
        assertEquals("bob", friends.getString(0));
        assertEquals("carol", friends.getString(1));
        // Ticks both friends, after the list has been checked to hold bob and then carol.
        friends.setSelectedFlags(new boolean[] {true, true});
        ((TextField) form.get(1)).setString("Look at the stalls");
        phone.command("OK");
        phone.waitFor("Item will be shared with bob, carol on next sync!", 5000);
        // Renders the queued interactions as XML so the share can be checked without a sync.
        String upload = FeedXml.interactionsToXml(InteractionManager.getInstance().getState(), true);
        // For each friend, the XML must hold a share-item act and a param run naming the clip,
        // that friend and the comment.
        for (int i = 0; i < 2; i++) {
            assertTrue(upload.indexOf("<ib:act type='share-item' time='") > 0);
            assertTrue(upload.indexOf("<ib:param name='guid' value='harbour-market-day.3gp'/><ib:param name='user-id' value='"
                    + friends.getString(i) + "'/><ib:param name='comment' value='Look at the stalls'/>") > 0);
        }
    }
}
