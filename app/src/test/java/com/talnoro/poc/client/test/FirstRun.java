package com.talnoro.poc.client.test;

import javax.microedition.lcdui.List;

import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;

/**
 * Walks MboxMIDlet's first-run wizard as a user does (JAD userId set, so it has no user-name step).
 */
public final class FirstRun {

    /** From the start to the Storage Location step, once the roots are listed. */
    public static void toStorageStep(Phone phone) {
        phone.waitFor("WizardStepList: Startup Wizard", 20000);
        phone.command("Next");
        phone.waitFor("Form: Important Notice", 5000);
        phone.command("OK");
        phone.waitFor("WizardStepList", 5000);
        phone.command("Next");
        phone.waitFor("Select Storage Folder [c/] [e/]", 5000);
    }

    /** Chooses the highlighted row of the folder list with the Select command. */
    public static void choose(Phone phone, String row) {
        List list = (List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
            }
        }
        phone.command("Select");
    }

    /**
     * From the wizard after the storage step to the channel list. The last step waits for the
     * first download; while no sync answers it, it gets the event of a sync that found nothing new.
     */
    public static void finish(Phone phone) {
        phone.waitFor("WizardStepList", 10000);
        phone.command("Next");
        phone.waitFor("Form: Set Download Limit", 5000);
        phone.command("OK");
        phone.waitFor("WizardStepList", 5000);
        phone.command("Next");
        phone.waitFor("Transfer info", 5000);
        Phone.pause(2000);
        SyncLock free = SyncManager.getInstance().acquire("test");
        SyncManager.getInstance().release("test", free);
        if (free != null && phone.current().getTitle().equals("Transfer info")) {
            EventDispatcher sync = new EventDispatcher(SyncManager.getInstance());
            sync.addListener((EventListener) ScreenManager.peekInstance().currentScreen());
            sync.fireLabelFlag("", false);
        }
    }

    /** The whole wizard, keeping the media on root e/. */
    public static void toChannelList(Phone phone) {
        toStorageStep(phone);
        choose(phone, "e/");
        finish(phone);
        phone.waitFor("Form: Channels", 5000);
    }
}
