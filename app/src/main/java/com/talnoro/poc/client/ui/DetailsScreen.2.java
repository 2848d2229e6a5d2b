/*
 * Shows a details form for one entry. The setters store a description and an optional MediaItem,
 * and prepare builds a new Form from what they hold at that moment. The description comes first;
 * only when an item is set do a spacer and six labelled fields follow, filled from the item's
 * directory entry and status. ScreenUtil then sets layout, margins and a small proportional font
 * on the form. The screen has no commands of its own, and commands from its form go to the
 * inherited handler.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.ui.ScreenUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class DetailsScreen extends BaseScreen {
   
    private String description;
    private MediaItem mediaItem;
  
    public DetailsScreen(MIDlet midlet) {
        super(midlet, "desc");
    }

    /**
     * Replaces screen on every call, so values set after an earlier prepare show only when it runs
     * again.
     */
    protected final void prepare() {
        screen = new Form("Details");
        Form form = (Form) screen;        
        StringItem descriptionItem = new StringItem(null, description);
        descriptionItem.setText(description);
        form.append(descriptionItem);
        
        // With no media item the form holds only the description.
        if (mediaItem != null) {
        	StringItem name = new StringItem("Name", "");
        	
        	StringItem date = new StringItem("Date", "");
        	StringItem syncDate = new StringItem("Sync Date", "");        	
        	StringItem duration = new StringItem("Duration", "");
        	StringItem size = new StringItem("Size", "");
        	StringItem status = new StringItem("Status", "");
        	
        	// Every field but status reads this directory entry through its getters, so a set item
        	// needs a directory entry.
        	com.talnoro.poc.client.media_directory.DirectoryItem mDirItem = mediaItem.getDirectoryItem();

        	name.setText(mDirItem.getName());
        	date.setText(TextUtil.formatDate(mDirItem.getCreated(), ""));
        	syncDate.setText(TextUtil.formatDate(mDirItem.getModified(), ""));
        	duration.setText(TextUtil.formatDuration(mDirItem.getFileSize(), true));
        	size.setText(TextUtil.formatSize(mDirItem.getPriority(), 1024, 1, true));
        	// Status is read from the MediaItem itself and turned into text by statusName.
        	status.setText(statusName(mediaItem.getStatus()));;
        	
            // A 10-pixel-high spacer separates the description from the field block.
            form.append(new Spacer(0, 10));
            form.append(name);
            form.append(date);
            form.append(syncDate);
            form.append(duration);
            form.append(size);
            form.append(status);	
        }
        
        ScreenUtil.setLayout(form, Item.LAYOUT_NEWLINE_AFTER);
        ScreenUtil.setMargins(form, 0, 3);
       
        ScreenUtil.applyFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    protected final Command[] getCommands() {
        return noCommands;
        
    }

    /**
     * Matches the code exactly: 1, 2, 4 and 8 have names, and any other value, such as 0 or 3,
     * gives "Unknown", so the result is never null.
     */
    private static String statusName(int status) {
    	String name = null;
    	if (status == 1) {
    		name = "New";
    	} else if (status == 2) {
    		name = "Old";
    	} else if (status == 4) {
    		name = "Saved";
    	} else if (status == 8) {
    		name = "Marked for delete";

    	} else {
    		name = "Unknown";
    	}
    	return name;
    }
    
    public final void setDescription(String description) {
        this.description = description;
    }
    
    public final void setMediaItem(MediaItem mediaItem) {
    	this.mediaItem = mediaItem;
    	
    }

    /**
     * Events whose source is not the current form are dropped; the rest go to handleCommand.
     */
    public final void commandAction(Command cmd, Displayable disp) {        
        if (disp != screen) {
            return;
        }
        handleCommand(cmd);
    }
}
