/*
 * Shows a Details form with a free text line and, once a BinItem has been set, that item's media
 * fields and status. Callers set the content through setInfo and setEntry before the screen is
 * shown. refreshScreen builds a new Form from these fields each time it runs, so any later change
 * appears on the next refresh. The screen offers no commands of its own and passes every command
 * from its current form to handleCommand.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.ui.FormUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class DetailsScreen extends MidletScreen
{
	private String info;
	private BinItem entry;
	
	public DetailsScreen(MIDlet midlet) {
		super(midlet, "desc");
	}

	protected final void refreshScreen()
	{
		super.displayable = new Form("Details");
		
		Form form = (Form)displayable;
		
		StringItem infoItem = new StringItem(null, this.info);
		infoItem.setText(this.info);
		
		form.append(infoItem);
		
		if(entry != null)
		{
			StringItem nameItem = new StringItem("Name", "");
			StringItem dateItem = new StringItem("Date", "");
			StringItem syncItem = new StringItem("Sync Date", "");
			StringItem durationItem = new StringItem("Duration", "");
			StringItem sizeItem = new StringItem("Size", "");
			StringItem statusItem = new StringItem("Status", "");
			
			// Spacer 10 pixels high that separates the info text from the item fields below it.
			Spacer space = new Spacer(0, 10);
			
			MediaItem mediaEntry = entry.getMediaEntry();
			
			nameItem.setText(mediaEntry.getName());
			dateItem.setText(GeneralUtils.formatDate(mediaEntry.getCreated(), ""));
			syncItem.setText(GeneralUtils.formatDate(mediaEntry.getModified(), ""));
			durationItem.setText(GeneralUtils.formatDuration(mediaEntry.getFileSize(), true));
			sizeItem.setText(GeneralUtils.formatSize(mediaEntry.getPriority(), 1024, 1, true));

			// The whole flags value is mapped, not single bits.
			int status = entry.getFlags();
			
			statusItem.setText(statusText(status));
			
			form.append(space);
			form.append(nameItem);
			form.append(dateItem);
			form.append(syncItem);
			form.append(durationItem);
			form.append(sizeItem);
			form.append(statusItem);
		}
		
		
		FormUtil.setFormLayout(form, Item.LAYOUT_NEWLINE_AFTER);
		FormUtil.insertSpacers(form, 0, 3);
		FormUtil.setFormFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	protected final Command[] createCommands()
	{
		return MidletScreen.noCommands;
	}
	
	/**
	 * Names only a value equal to one single bit. A value with several bits set, such as 17 (16
	 * plus 1), gives Unknown, and so does 0.
	 */
	private static String statusText(int status)
	{
		String statusText = "Unknown";
		
		if(status == 1)
		{
			statusText = "New";
		}
		else if(status == 2)
		{
			statusText = "Old";
		}
		else if(status == 4)
		{
			statusText = "Saved";
		}
		else if(status == 8)
		{
			statusText = "Marked for delete";
		}
		
		return statusText;
	}

	public final void setInfo(final String info)
	{
		this.info = info;
	}
	
	public final void setEntry(final BinItem entry)
	{
		this.entry = entry;
	}

	/**
	 * Commands from an older form, which a later refresh has replaced, are ignored here.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if
		(
			d != displayable
		)
		{
			return;
		}
		
		handleCommand(c);
	}
}
