/*
 * Loads the application icon image once, when the class initializes; if the resource cannot be
 * read, the failure is only logged and icon stays null.
 */
package com.talnoro.poc.client;

import com.talnoro.poc.client.util.debug.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AppIcons {
	
	private static Logger log = Logger.getLogger("Gen");
	
	public static Image icon;
	
	static {
		try {	
			icon = Image.createImage("/icons/clipiti.png");
		} catch (IOException ioe) {
			log.warn(ioe);
		}
	}

}
