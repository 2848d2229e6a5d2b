/*
 * Shows a startup form holding an image loaded from the application's resources and a centered
 * status line that callers can change. The form is built on the first show and reused afterwards,
 * while the status item exists from construction, so setStatus works even before show.
 */
package com.talnoro.poc.client.ui;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Splash screen.
 */
public final class SplashScreen
{
    private Form splashForm;
    private javax.microedition.lcdui.Display display;
    private StringItem statusItem;

    /**
     * Create splash screen for display.
     *
     * @param display display
     */
    public SplashScreen(Display display)
    {
        this.display = display;
        statusItem = new StringItem(null, "Starting. Please wait...", Item.PLAIN);
        statusItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        statusItem.setLayout(Item.LAYOUT_CENTER);
    }//end SplashScreen()

    /**
     * Show splash screen.
     */
    public final void show()
    {
        try
        {
            // If loading the image throws an IOException, no form is built or shown, and a later
            // show tries again.
            if (splashForm == null)
            {
                Image splashImg = Image.createImage("/images/splash.png");
                ImageItem splashImgItem = new ImageItem(null, splashImg, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, null);
                splashForm = new Form("Loading...");
                splashForm.append(splashImgItem);
                splashForm.append(new Spacer(10, 10));
                splashForm.append(statusItem);
            }
            display.setCurrent(splashForm);
        }
        catch (IOException e)
        {
        }
    }//end show()

    /**
     * Set status text on splash screen.
     *
     * @param status status string
     */
    public final void setStatus(String status)
    {
        // Updates the same item the form holds, so a splash already on screen changes in place.
        statusItem.setText(status);
    }//end setStatus()

}
