/*
 * A Form that shows progress with a bar, a title line, a message line and an optional image of
 * rendered text. The bar is the custom ProgressBar when the device profile maps
 * CUSTOM_PROGRESS_BAR, otherwise a standard Gauge; the constructor sets only one of the two. The
 * owner updates the screen through setMessages and setImages and ends it with onAlert or onDone,
 * which hand the result to resultCallback. Cancel goes back through cancelCallback, and Close
 * exits the whole application. After cancel, an alert or done, the custom bar is reset.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.ImageRenderer;
import com.talnoro.poc.client.util.ui.Navigable;
import com.talnoro.poc.client.util.ui.ProgressBar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ProgressScreen extends Form implements CommandListener
{
	private static Logger LOG = Logger.getLogger("Sync");
	private Gauge gauge;
	private ProgressBar progressBar;
	private StringItem titleItem;
	private StringItem messageItem;
	private ImageItem imageItem;
	private CancelAction cancelAction;
	private Navigable cancelCallback;
	private Navigable resultCallback;
	private MIDlet midlet;

	/**
	 * A null midlet is refused at once, because show and the Close command use it. The cancel
	 * command is added only when a CancelAction is given. Items are appended in display order:
	 * bar, spacer, title, message, spacer, image.
	 */
	public ProgressScreen(String title, int maxValue, int initialValue, CancelAction cancelAction, Navigable cancelCallback, Navigable resultCallback, MIDlet midlet) throws IllegalArgumentException
	{
		super(title);
		
		if(midlet == null)
		{
			throw new IllegalArgumentException("midlet cannot be null [" + title + "]");
		}
		
		this.midlet = midlet;
		
		this.cancelAction = cancelAction;
		
		setCommandListener(this);
		
		if(cancelAction != null)
		{
			addCommand(MidletScreen.cancelCommand);
			setCommandListener(this);
		}
		
		addCommand(MidletScreen.closeCommand);
		
		this.cancelCallback = cancelCallback;
		this.resultCallback = resultCallback;
		
		titleItem = new StringItem(null, null, StringItem.PLAIN);
		titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VSHRINK);
		titleItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		messageItem = new StringItem(null, null, StringItem.PLAIN);
		messageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VSHRINK);
		messageItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		imageItem = new ImageItem(null, null, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_EXPAND | ImageItem.LAYOUT_VSHRINK, null);
		
		if(DeviceConfiguration.isKeyMapped(DeviceProfile.CUSTOM_PROGRESS_BAR))
		{
			progressBar = new ProgressBar(null, maxValue, initialValue);
			progressBar.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
			append(progressBar);
			append(new Spacer(1, 5));
		}
		else
		{
			gauge = new Gauge(null, false, maxValue, initialValue);
			gauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
			append(gauge);
			append(new Spacer(1, 5));
		}
		
		append(titleItem);
		append(messageItem);
		append(new Spacer(1, 5));
		append(imageItem);
	}
	
	/**
	 * Null texts become empty strings, so both items are always set and an empty text clears the
	 * old one. Each text gets a trailing newline before it is set.
	 */
	public final void setMessages(String title, String message)
	{
		if(title == null) { title = ""; }
		if(message == null) { message = ""; }

		GeneralUtils.truncateToWidth(title, getWidth(), titleItem.getFont());
		title += "\n";
			
		GeneralUtils.truncateToWidth(message, getWidth(), messageItem.getFont());
		message += "\n";
		
		titleItem.setText(title);
		messageItem.setText(message);
	}
	
	/**
	 * Joins the lines with newlines, with none after the last, e.g. {"a","b"} becomes "a\nb". The
	 * result is rendered in the given color at the form's width into one image. Null clears the
	 * image.
	 */
	public final void setImages(String[] imageLines, int color)
	{
		Image img;
		
		if(imageLines != null)
		{
			String imageText = "";
			
			for(int i = 0; i < imageLines.length; i++)
			{
				String line = imageLines[i];
				imageText += line + ((i < imageLines.length - 1) ? "\n" : "");
			}
			
			img = ImageRenderer.renderText(imageText, getWidth(), Font.STYLE_PLAIN, Font.SIZE_SMALL, color);
		}
		else
		{
			img = null;
		}

		imageItem.setImage(img);
	}
	
	public final void show()
	{
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Any Throwable from cancel or exit is logged and swallowed, so this handler never throws to
	 * the display system.
	 */
	public final void commandAction(Command c, Displayable s)
	{
		try
		{
			if(c == MidletScreen.cancelCommand)
			{
				runCancel();
			}
			else if(c == MidletScreen.closeCommand)
			{
				((MboxMIDlet) midlet).exitApp();
			}
		}
		catch(Throwable e)
		{
			LOG.logWithThrowable("prgs command err", e);
		}
	}
	
	/**
	 * Goes back through cancelCallback when one is set, then resets the custom bar.
	 */
	private void runCancel()
	{
		if(cancelAction != null)
		{
			// the thread is created but never started
			new Thread(new Runnable()
			{
				public void run()
				{
				}
			});
		}
		
		if(cancelCallback != null)
		{
			cancelCallback.goBack();
		}
		
		resetProgress();
	}

	/**
	 * Hands the alert to resultCallback.showAlert when a callback exists, then resets the custom
	 * bar.
	 */
	public final void onAlert(Alert a)
	{
		if(resultCallback != null)
		{
			resultCallback.showAlert(a);
		}
		
		resetProgress();
	}
	
	public final void onDone()
	{
		// The screen that showed the progress comes back, as onAlert brings it back with its alert.
		if(resultCallback != null)
		{
			resultCallback.showDefaultAlert();
		}
		
		resetProgress();
	}

	/**
	 * Adds the cancel command, which the constructor adds only when it gets a CancelAction; under
	 * MIDP, adding a command that is already present has no effect.
	 */
	public final void setCancelAction(final CancelAction cancelActionHandler)
	{
		this.cancelAction = cancelActionHandler;
		
		addCommand(MidletScreen.cancelCommand);
		setCommandListener(this);
	}
	
	/**
	 * Only the custom bar is reset; a Gauge keeps its current value.
	 */
	private void resetProgress()
	{
		if(progressBar != null)
		{
			progressBar.reset();
		}
	}
}
