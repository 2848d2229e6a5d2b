package com.talnoro.poc.client.test;

import javax.microedition.lcdui.List;

/**
 * Walks MboxMIDlet's first-run wizard as a user does (JAD userId set, so it has no user-name step).
 */
public final class FirstRun {

    /**
     * Starts MboxMIDlet against the content server stand-in, which the wizard's last step syncs
     * with; the overrides are the JAD's, as for Phone.start.
     */
    public static Phone start(String[] overrides) throws java.io.IOException {
        String[] all = new String[overrides.length + 2];
        System.arraycopy(overrides, 0, all, 0, overrides.length);
        all[overrides.length] = "servicePort";
        all[overrides.length + 1] = String.valueOf(Phone.contentServer().port());
        return Phone.start("com.talnoro.poc.client.MboxMIDlet", all);
    }

    /** From the start through the Important Notice step. */
    public static void notice(Phone phone) {
        phone.waitFor("WizardStepList: Startup Wizard", 20000);
        phone.command("Next");
        phone.waitFor("Form: Important Notice", 5000);
        phone.command("OK");
    }

    /** From the start to the Storage Location step, once the roots are listed. */
    public static void toStorageStep(Phone phone) {
        notice(phone);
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

    /** From the wizard after the storage step to the start of its last step, the first download. */
    public static void startDownload(Phone phone) {
        phone.waitFor("WizardStepList", 10000);
        phone.command("Next");
        phone.waitFor("Form: Set Download Limit", 5000);
        phone.command("OK");
        phone.waitFor("WizardStepList", 5000);
        phone.command("Next");
    }

    /**
     * From the wizard after the storage step to the end of its last step, the first download.
     */
    public static void finish(Phone phone) {
        startDownload(phone);
        phone.waitFor("Transfer info", 5000);
        phone.waitFor("Form: Channels", 60000);
    }

    /** The whole wizard, keeping the media on root e/. */
    public static void toChannelList(Phone phone) {
        toStorageStep(phone);
        choose(phone, "e/");
        finish(phone);
    }
}
