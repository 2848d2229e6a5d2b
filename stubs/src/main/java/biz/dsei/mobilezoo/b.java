/*
 * Stand-in for a vendor library's about dialog: a() shows the vendor, the product and its version
 * in an alert, then returns to the screen that was given.
 */
package biz.dsei.mobilezoo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class b {
    private final String vendor;
    private final String product;
    private final String version;
    private final MIDlet midlet;
    private final Displayable returnTo;

    public b(String vendor, String product, String version, Object unused, MIDlet midlet,
            Displayable returnTo, boolean modal) {
        this.vendor = vendor;
        this.product = product;
        this.version = version;
        this.midlet = midlet;
        this.returnTo = returnTo;
    }

    public void a() {
        final Alert about = new Alert("About", product + "\n" + version + "\n" + vendor, null,
                AlertType.INFO);
        about.setTimeout(Alert.FOREVER);
        final Display display = Display.getDisplay(midlet);
        // After the screen change the caller has just asked for, so that the dialog stays on top.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(about, returnTo);
            }
        });
    }
}
