package com.talnoro.poc.client;

import com.talnoro.poc.client.util.debug.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Class for holding icons used through the application
 * This class caches icons for faster loading.
 * 
 */
public final class AppIcons {

	
    public static Image icon;
    private static Logger log = Logger.getLogger("Gen");
    static {
    	// Loaded once, when the class is first used. If loading fails, icon stays null and the
    	// error is only logged.
    	try {
    		icon = Image.createImage("/icons/talnoro.png");
    	} catch (IOException ex) {
            log.logException(ex);
         }
    }
}
