/*
 * Applies a layout, a font or spacers to every item of a Form, and opens URLs through the
 * platform. Opening a URL exits the MIDlet when the platform requires that before the request can
 * be handled.
 */
package com.talnoro.poc.client.util.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.ui.MidletScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Utility functions around MIDP form (LCDC) UI.
 */
public final class FormUtil {

    public static void setFormLayout(Form form, int layout) {
        for (int l = 0, max = form.size(); l < max; l++) {
            Item item = form.get(l);
            item.setLayout(layout);
        }
    }

    /**
     * Only StringItem entries take the font, and every other item is left unchanged.
     */
    public static void setFormFont(Form form, Font font) {
        for (int l = 0, max = form.size(); l < max; l++) {
            Item item = form.get(l);
            if (item instanceof StringItem) {
                ((StringItem)item).setFont(font);
            }
        }
    }

    /**
     * max is fixed at the original size, and inserting at l*2 places a spacer before each original
     * item. For items A,B the first pass gives S,A,B and the second gives S,A,S,B.
     */
    public static void insertSpacers(Form form, int width, int height) {
        for (int l = 0, max = form.size(); l < max; l++) {
            form.insert(l * 2, new Spacer(width, height));
        }
    }

    public static void openUrl(MIDlet midlet, String url) {
        try {
            // In MIDP, a false result means the request can be handled while the MIDlet keeps
            // running, so there is no exit in that case.
            if (!midlet.platformRequest(url)) {
                return;
            }

            // MboxMIDlet is shut down through exitApp instead of a bare notifyDestroyed.
            if (!(midlet instanceof MboxMIDlet)) {
                midlet.notifyDestroyed();
            } else {
                ((MboxMIDlet)midlet).exitApp();
            }
        } catch (ConnectionNotFoundException e) {
            // If the URL can't be handled, a three-second error alert is shown instead.
            MidletScreen.showTimedAlert("Couldn't connect to the internet", 3000, AlertType.ERROR, midlet);
        }
    }
}
