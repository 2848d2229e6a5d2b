package com.talnoro.poc.client.util.ui;

import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public final class ThumbList extends CustomItem implements ItemCommandListener{
	
	private static final int NEW = 1;
	private static final int LOCK = 4;
	
	private final Font defaultFont = Font.getDefaultFont();
	private static Logger log = Logger.getLogger("Gen");	
	private MIDlet midlet;
	private static final Object lock = new Object();
	private int visibleCount = -1;
	private EventDispatcher notifier;
	
	private static Image lockIcon;
	private static Image newIcon;
	private Font smallFont;
	private String emptyText;
	private int[] keySequence;
	private int[] keyBuffer;
	private int keyBufferPos;
	/* Maximum preferred content height in pixels, 0 for no limit. */
	private int maxHeight;
	
	private String[][] texts;
	private Image[] images;
	private int[] statuses;
	private int count;
	private int focusedIndex = -1;
	private int lastFocusedIndex = -1;
	private int cachedWidth;
	private int[] elementHeights;
	private int firstVisibleIndex = -1;
	private int width;
	private boolean entered;
	private Font[][] fonts;
	private int selectedIndex = -1;
	
	public ThumbList(String label, String[][] texts, Image[] images, int[] statuses, MIDlet midlet)
	{
		super(label);

		try {
			notifier = new EventDispatcher(this);
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			this.midlet = midlet;
			count = texts.length;

			for (int i = 0; i < count; i++) {
				// A null row fails at once and reports its index.
				if (texts[i] == null) {
					throw new NullPointerException("string(" + i + ")==null(-1)");
				}
			}
			
			if (images != null) {
				if (texts.length != images.length) {					
					throw new IllegalArgumentException("str len != img len(-2)");
				}
			}
			else {
				// Without images, every element gets a null image, so rows draw without the icon
				// column.
				images = new Image[count];
			}

			if (statuses != null) {
				if (texts.length != statuses.length) {
					throw new IllegalArgumentException("str len != stat len(-3)");
				}
			}
			else {
				// Without statuses, every element gets 0, which maps to no status icon.
				statuses = new int[count];
			}

			synchronized (lock) {				
				this.texts = new String[count][2];
				this.images = new Image[count];
				this.statuses = new int[count];				
				this.fonts = new Font[count][2];
				// The copy takes the caller's row arrays by reference, replacing the fresh rows.
				// So truncateTexts on the caller's array below also shortens the strings this list
				// draws.
				System.arraycopy(texts, 0, this.texts, 0, count);
				System.arraycopy(images, 0, this.images, 0, count);
				System.arraycopy(statuses, 0, this.statuses, 0, count);
				focusedIndex = 0;
				truncateTexts(texts);
			}

			
			// Icons are shared by every instance and loaded only while lockIcon is null. A load
			// failure is logged, not thrown, and a null icon is simply not drawn.
			if (lockIcon == null) {
				try {
					lockIcon = Image.createImage("/icons/lock.png");
					newIcon = Image.createImage("/icons/new.png");
				}
				catch(IOException e){
					logError("stat img (-10)", e);
				}
			}
		}
		catch (RuntimeException e) {
			logError("ThumbList", e);
			throw e;
		}
		// The select command reaches commandAction only when DEFAULT_SELECT_COMMAND is enabled.
		if(DeviceConfiguration.isKeyMapped(DeviceProfile.DEFAULT_SELECT_COMMAND)){
			this.setDefaultCommand(MidletScreen.selectCommand);
			this.setItemCommandListener(this);
		}
	}	
	/*
	 * Sets the text to be displayed if there are no elements in the list.
	 * 
	 * @param emptyText Text message to display if the list contains no
	 * elements.
	 */
	public final void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}	
	/**
	 * Registers listener with the dispatcher; this sends no event itself.
	 */
	public final void addListener(EventListener listener){
		if (notifier != null){
			notifier.addListener(listener);
		}
	}	
	/*
	 * Sets the key sequence to recognize when pressed on the keypad. The
	 * registered listeners will be notified whenever this sequence is pressed.
	 * 
	 * @param keySequence Key codes to use for recognizing a key sequence.
	 */
	public final void setKeySequence(int[] keySequence) {		
		this.keySequence = keySequence;
		// The buffer has the length of the sequence, so keySequence must not be null.
		keyBuffer = new int[keySequence.length];
		keyBufferPos = 0;
	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#getMinContentWidth()
	 */
	public final int getMinContentWidth() {
		try {			
			int maxLen = 0;
			
			// The label needs its width plus 20, and the widest line needs 35 more for icon and
			// gaps. A 150-pixel line and a 40-pixel label give max(185, 60) = 185. The result
			// never exceeds 320.
			int minWidth = (getLabel() != null ? Font.getDefaultFont().stringWidth(getLabel()) : 0) + 20;
			Font topFont = defaultFont;
			Font bottomFont = defaultFont;

			for (int i = 0; i < count; i++) {
				if (fonts != null) {
					topFont = (fonts[i][0] != null) ? fonts[i][0] : defaultFont;
					bottomFont = (fonts[i][1] != null) ? fonts[i][1] : defaultFont;
				}

				maxLen = Math.max(maxLen, Math.max(topFont.stringWidth(texts[i][0]), bottomFont.stringWidth(texts[i][1])));
			}

			// With no elements, the empty text alone sets the width.
			if ((count == 0) && (emptyText != null)) {
				maxLen = smallFont.stringWidth(emptyText);
			}
			
			int retWidth = maxLen + 35 /* icon and gaps */;
			return Math.min(Math.max(retWidth, minWidth), 320);
		}
		catch (RuntimeException e) {
			logError("getMinContW", e);
			throw e;
		}
	}

	/*
	 * @see javax.microedition.lcdui.CustomItem#getMinContentHeight()
	 */
	protected final int getMinContentHeight() {
		try {
			// The minimum height is the preferred height at the minimum width.
			return getPrefContentHeight(getMinContentWidth());
		}
		catch (RuntimeException e) {
			logError("getMinContentHeight", e);
			throw e;
		}
	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#getPrefContentWidth(int)
	 */
	protected final int getPrefContentWidth(int width) {
		return 320;
	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#getPrefContentHeight(int)
	 */
	protected final int getPrefContentHeight(int width) {
		try {
			// A width of -1 means no constraint, so the preferred width of 320 is used.
			if (width == -1) {
				width = getPrefContentWidth(-1);
			}
			
			int labelHeight = 0;			
			if ((getLabel() != null) && !getLabel().equals("")) {
				labelHeight = Font.getDefaultFont().getHeight();
			}

			// Also refreshes elementHeights and cachedWidth, which painting and visibleCount rely
			// on.
			int elementsHeight = computeElementHeights(width - 35 /* icon and gaps */);

			if (labelHeight == 0) {
				if (elementsHeight == 0) {
					return 0;
				}
			}
			else {
				// Two pixels separate the label from the first row.
				labelHeight += 2;
			}
			
			int retheight;
			
			// An 18-pixel label and three 34-pixel rows give 120. With LIMIT_LIST_HEIGHT on and
			// maxHeight 100, the result is 100. A maxHeight of 0 or less never limits.
			if(DeviceConfiguration.isKeyMapped(DeviceProfile.LIMIT_LIST_HEIGHT)){
				retheight = ((maxHeight > 0) ?
									Math.min(maxHeight, labelHeight + elementsHeight) :
									labelHeight + elementsHeight);
			}
			else {
				retheight = labelHeight + elementsHeight;
			}
			
			return retheight;
		}
		catch (RuntimeException e) {
			logError("getPrefContH", e);			
			throw e;
		}
	}

	/*
	 * @see javax.microedition.lcdui.CustomItem#paint(Graphics, int, int)
	 */
	protected final void paint(Graphics g, int w, int h) {
		try {
			if (count == 0) {
				paintEmptyText(g, w, h);
			}
			else {
				paintElements(g, w, h);
			}
		}
		catch (RuntimeException e) {
			logError("paint", e);
			/* paint() must never throw an exception. */
		}
	}
	
	/*
	 * Gets the number of elements in this thumb list.
	 * 
	 * @return The number of elements.
	 */
	public final int getCount() {
		return count;
	}

	/*
	 * Gets the status of the element at {@code index}. The status acts as a
	 * secondary icon for an element, and is used for marking an item as new
	 * or locked.
	 * 
	 * @param index The list index of the element to retrieve the status for.
	 * 
	 * @return The status of the element at {@code index}.
	 * 
	 * @see #setStatus(int, int)	 
	 */
	public final int getStatus(int index) {
		try {
				synchronized (lock) {
					return statuses[index];
				}
		}
		catch (RuntimeException e) {
			logError("getStatus", e);
			throw e;
		}
	}

	/*
	 * Sets the status of the element at {@code index}. The status acts as a
	 * secondary icon for an element, and is used for marking an item as new
	 * or locked.
	 * 
	 * @param index The list index of the element to set the status for.
	 * @param status The new status of the element at {@code index}.
	 * 
	 * @see #getStatus(int)	 
	 */
	public final void setStatus(int index, int status) {
		try {
			synchronized (lock) {
				checkIndex(index);

				if (statuses != null) {
					// Only an actual change triggers invalidate and a new layout. Errors,
					// including a bad index, are logged but not rethrown, unlike in getStatus.
					if (statuses[index] != status) {
						statuses[index] = status;
						invalidate();
					}
				}
			}			
		}
		catch (RuntimeException e) {
			logError("setStatus", e);
		}
	}	
	
	/*
	 * Gets the element that has been selected (marked for opening).
	 * 
	 * @return Index of the selected element.
	 * 
	 * @see #setSelectedIndex(int, boolean)
	 */
	public final int getSelectedIndex() {
		synchronized (lock) {
			return selectedIndex;
		}
	}	
	
	/*
	 * Marks the element at {@code index} as selected.
	 * 
	 * @param index Index of the element to select.
	 * @param mark Selection marking: {@code true} marks this element as
	 * selected, {@code false} leaves the selection unchanged.

	 * @see #getSelectedIndex()
	 */
	public final void setSelectedIndex(int index, boolean mark) {		
		try {
				synchronized (lock) {
					setSelectedIndexImpl(index, mark);
				}
		}
		catch (RuntimeException e) {
			logError("setSelectedIndex", e);
			throw e;
		}
	}
	
	/*
	 * Sets the font of the top line in the element at {@code index}.
	 * 
	 * @param index Index of the element to change the top line font for.
	 * 
	 * @param font Font to use for the top line of the element at
	 * {@code index}, or {@code null} to restore the default font.
	 */
	private void setTopFont(int index, Font font) {
		synchronized (lock) {
			setFont(index, 0, font);
		}		
	}
	
	/*
	 * Sets the top font for all the elements
	 * 
	 * @param aFont Font to use for the top line of all elements,
	 * or {@code null} to restore the default font.
	 */
	public final void setAllTopFonts(Font aFont){
		synchronized (lock) {
			// setTopFont takes the same lock again. Java monitors are reentrant, so this nesting
			// does not block.
			for(int i = 0; i < count; i++){
				setTopFont(i, aFont);
			}
		}
	}
	
	/*
	 * Sets the bottom font for all the elements
	 * 
	 * @param aFont Font to use for the bottom line of all elements,
	 * or {@code null} to restore the default font.
	 */
	public final void setAllBottomFonts(Font aFont){
		synchronized (lock) {
			for(int i = 0; i < count; i++){
				setBottomFont(i, aFont);
			}
		}
	}
	
	/*
	 * Sets the font of the bottom line in the element at {@code index}.
	 * 
	 * @param index Index of the element to change the bottom line font for.
	 * 
	 * @param font Font to use for the bottom line of the element at
	 * {@code index}, or {@code null} to restore the default font.
	 * 
	 * @see #setTopFont(int, Font)
	 * @see #getBottomFont(int)
	 */
	private void setBottomFont(int index, Font font) {
		synchronized (lock) {
			setFont(index, 1, font);
		}
	}	
	
	/*
	 * Gets the font of the top line of the element at {@code index}.
	 * 
	 * @param index Index of the element to retrieve the top line font for.
	 * 
	 * @return Font of the top line of the specified element.
	 * 
	 * @see #getBottomFont(int)
	 * @see #setTopFont(int, Font)
	 */
	private Font getTopFont(int index) {
		synchronized (lock) {
			return getFont(index, 0);
		}
	}	
	
	/*
	 * Gets the font of the bottom line of the element at {@code index}.
	 * 
	 * @param index Index of the element to retrieve the bottom line font for.
	 * 
	 * @return Font of the bottom line of the specified element.
	 * 
	 * @see #getTopFont(int)
	 * @see #setBottomFont(int, Font)
	 */
	private Font getBottomFont(int index) {
		synchronized (lock) {
			return getFont(index, 1);
		}
	}	
	
	/*
	 * Notifies the listeners that the focused element was selected.
	 * 
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(Command, Item)	 
	 */
	public final void commandAction(Command c, Item item) {
		if (notifier == null) {
			return;
		}
		
		try {
			synchronized (this) {
				// -1 is also the code keyReleased sends for FIRE.
				notifier.fireInt(-1);
			}
		}
		catch (RuntimeException e) {
			logError("commandAction", e);
			throw e;
		}
	}

	/*
	 * Throws an {@code IndexOutOfBoundsException} if {@code index} is not a
	 * valid element index.
	 */
	private void checkIndex(int index) {
		if ((index < 0) || (index >= count)) {
			throw new IndexOutOfBoundsException("i=" + index + " (-6)");
		}		
	}
	
	/*
	 * Internal implementation for {@code setSelectedIndex(int, boolean)}.
	 * 
	 * @see #setSelectedIndex(int, boolean)
	 */
	private void setSelectedIndexImpl(int index, boolean mark) {
		try {
			checkIndex(index);
			
			// With mark false the index is still checked, so a bad index throws, but nothing else
			// changes.
			if (! mark) {
				return;
			}

			this.selectedIndex = index; 
			// The old focus is kept so its highlight is painted over on the next paint.
			lastFocusedIndex = focusedIndex;
			focusedIndex = index;
			repaint();
		}
		catch (RuntimeException e) {
			logError("setSelIdxImpl", e);
			throw e;
		}
	}	
	/*
	 * Internal implementation for
	 * {@code getTopFont(int)} and
	 * {@code getBottomFont(int)}.
	 * 
	 * @see #getBottomFont(int)
	 */
	private Font getFont(int index, int line) {
		try {		
				synchronized (lock) {
					checkIndex(index);

					if ((fonts == null) || (fonts[index][line] == null)) {
						return Font.getDefaultFont();
					}
					
				return fonts[index][line];
			}
		}
		catch (RuntimeException e) {
			logError("getFont", e);
			throw e;
		}
	}
	/*
	 * Internal implementation for
	 * {@code setTopFont(int, Font)} and
	 * {@code setBottomFont(int, Font)}.
	 * 
	 * @see #setBottomFont(int, Font)
	 */
	private void setFont(int index, int line, Font font) {
		try {
				synchronized (lock) {
					checkIndex(index);

					if(fonts == null){
						fonts = new Font[count][line];
					}
				
				fonts[index][line] = font;					
			}
		}
		catch (RuntimeException e) {
			logError("setFont", e);
			throw e;
		}
	}
	/*
	 * Updates the internal variable for number of visible elements.
	 * @param h Available height, in pixels.
	 */
	private void updateVisibleCount(int h) {
		if (count == 0) {
			throw new IllegalArgumentException("must have at least 1 item to calculate number of elements (-7)");
		}
		// Every row is taken to be as tall as the first. With h 200 and a first height of 34 this
		// gives 5 visible rows. elementHeights must already be filled by computeElementHeights.
		visibleCount = h / elementHeights[0];
	}
		
	/*
	 * Calculates the height of each element for the list. Calculated height
	 * value will be stored in {@code elementHeights}.
	 * 
	 * @param width Available width, in pixels, when calculating the element height.
	 * @return Sum of all element heights.
	 */
	private int computeElementHeights(int width) {
		try {
			cachedWidth = width;
			int heights = 0;
			/* Make room for the height of each element. */
			if ((elementHeights == null) || (elementHeights.length < count)) {			
				elementHeights = new int[count];
			}

			/* Element height is 5 pixels padding plus the heights of both
			 * lines, but at least 34 pixels.
			 */
			if ((count == 0) && (emptyText != null)) {
				// With no elements and an empty text, one small-font line is reserved. With no
				// empty text the loop does not run and 0 is returned.
				return smallFont.getHeight();
			}
			else {
				for (int i = 0; i < count; i++) {
					elementHeights[i] = 5;

					Font topFont = ((fonts != null) && (fonts[i][0] != null)) ? fonts[i][0] : defaultFont;
					elementHeights[i] += topFont.getHeight();
					
					Font bottomFont = ((fonts != null) && (fonts[i][1] != null)) ? fonts[i][1] : defaultFont;
					elementHeights[i] += bottomFont.getHeight();
					// With 15-pixel fonts, 5 + 15 + 15 = 35 is kept. Two 12-pixel fonts give 29,
					// which is raised to 34.
					elementHeights[i] = Math.max(elementHeights[i], 34);
					heights += elementHeights[i];
				}				
			}

			return heights;
		}
		catch (RuntimeException e) {
			logError("calcElH", e);
			throw e;
		}
	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#traverse(int, int, int, int[])
	 */
	protected final boolean traverse(int dir, int vpWidth, int vpHeight, int[] visRect_inout) {
		this.width = vpWidth;

		try {
			// With no elements, returning false lets focus pass over this item.
			if (count == 0) {
				return false;
			}

			updateVisibleCount(vpHeight);

			// The first traversal into the item only marks it entered and keeps the current focus,
			// so entering does not skip a row.
			if (! entered) {
				entered = true;
			}
			else if (dir == Canvas.UP) {
				// Returning true at either end keeps focus inside the item instead of letting it
				// move to a neighbouring item.
				if (focusedIndex <= 0) {
					return true;
				}

				lastFocusedIndex = focusedIndex;
				focusedIndex--;

				if (focusedIndex < firstVisibleIndex) {
					firstVisibleIndex--;
				}
			}
			else if (dir == Canvas.DOWN) {
				if (focusedIndex >= count - 1) {
					return true;
				}

				lastFocusedIndex = focusedIndex;
				focusedIndex++;

				// Scrolls one row once focus passes the bottom of the window. With visibleCount 5
				// and a first visible index of 0, focus moving to 5 makes it 1.
				if (focusedIndex > firstVisibleIndex + visibleCount - 1) {
					firstVisibleIndex++;
				}
			}
			else {
				// Left and right are consumed without moving focus.
				return true;
			}
			
			// Selection always follows focus during traversal.
			selectedIndex = focusedIndex;
			repaint();
			
			return true;
		}
		catch (RuntimeException e) {
			logError("trav", e);
			throw e;
		}

	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#traverseOut()
	 */
	protected final void traverseOut() {
		try {
			super.traverseOut();
			// Cleared so the next traversal into the item is again treated as the first one.
			entered = false;
			repaint();
		}
		catch (RuntimeException e) {
			logError("travO", e);
			throw e;
		}
	}

	/*
	 * @see javax.microedition.lcdui.CustomItem#keyPressed(int)
	 */
	protected final void keyPressed(int keyCode) {		
		try {
			if (notifier == null) {
				log.logMessage("notificationSupport==null in keyReleased (-8)");
				return;
			}

			if (keySequence != null) {
				recordKey(keyCode);
			}
			
			// Keys are recorded for the sequence before this check, so game-action keys still
			// count towards a sequence.
			int gameAction = getGameAction(keyCode);

			// Keys with a game action are left to traverse and keyReleased.
			if (gameAction != 0) {
				return;
			}
			/* Non-standard key code -8 without a game action. */
			if (keyCode == -8) {
				// Key -8 sends -2 on press only when CLEAR_KEY_ON_PRESS is enabled. keyReleased
				// may send it again on release when KEY_RELEASE_EVENTS is enabled.
				synchronized (this) {
					if(DeviceConfiguration.isKeyMapped(DeviceProfile.CLEAR_KEY_ON_PRESS)){
						notifier.fireInt(-2);
					}
				}
				return;
			}
		}
		catch (RuntimeException e) {
			logError("keyPressed", e);
			throw e;
		}
		
	}
	
	/*
	 * Records a key press. If there is a match against the set key
	 * sequence, a key sequence press message is sent to all the registered
	 * listeners, and the key buffer is reset. If there is no match against
	 * the key sequence, the key buffer is reset. If there is a partial match,
	 * nothing happens.
	 * 
	 * @param keyCode Key code of a key press.
	 */
	private void recordKey(int keyCode) {
		// A mismatch drops the whole buffer, including the key that broke it. With sequence
		// {1,2,3}, the presses 1,1,2,3 never fire: the second 1 resets the buffer, and 2 then
		// fails against the first slot.
		keyBuffer[keyBufferPos++] = keyCode;
		
		/* Sequence match boolean. */
		boolean match = true;

		/* Check for a match. */
		for(int i = 0; i < keyBufferPos; i++) {
			if (keySequence[i] != keyBuffer[i]) {
				match = false;
			}
		}
		
		/* Process results. */
		if (match) {
			// Only a full-length prefix match sends -3. The buffer is reset so the next sequence
			// starts from the first slot.
			if (keyBufferPos == keyBuffer.length) {	
				synchronized (this) {
					keyBufferPos = 0;
					notifier.fireInt(-3);
				}
			}			
		}
		else {
			keyBufferPos = 0;
		}
	}
	
	/*
	 * @see javax.microedition.lcdui.CustomItem#keyReleased(int)
	 */
	protected final void keyReleased(int keyCode) {
		if(DeviceConfiguration.isKeyMapped(DeviceProfile.KEY_RELEASE_EVENTS)){
			try {
				if (notifier == null) {
					log.logMessage("notificationSupport==null in keyReleased (-9)");
					return;
				}

				int gameAction = getGameAction(keyCode);

				// Release events are sent only when KEY_RELEASE_EVENTS is enabled.
				if (gameAction == Canvas.FIRE) {
					synchronized (this) {
						notifier.fireInt(-1);
					}
				}
				/* Non-standard key code -8 without a game action. */
				else if (gameAction == 0 && keyCode == -8) {
					synchronized (this) {
						notifier.fireInt(-2);
					}
				}
			}
			catch (RuntimeException e) {
				logError("keyReleased2", e);
				throw e;
			}
			
		}
	}
	
	/*
	 * Internal implementation of {@code paint(Graphics, int, int)}.
	 * This method is called when an empty item is to be rendered.
	 * 
	 * @param g Graphics object to paint to.
	 * @param w Maximum width of the {@code ThumbList} object.
	 * @param h Maximum height of the {@code ThumbList} object.
	 */
	private void paintEmptyText(Graphics g, int w, int h) {		
		int bgColor;
		
		if(DeviceConfiguration.isKeyMapped(DeviceProfile.WHITE_BACKGROUND)){
			bgColor = 0xFFFFFF;
		}
		else {
			bgColor = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);
		}

		int oldColor = g.getColor();
		g.setColor(bgColor);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(smallFont);
		// A BOTTOM anchor at y equal to the font height puts the text fully inside the first line,
		// 3 pixels from the left.
		g.drawString(emptyText, 3 /* padding */, smallFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(oldColor);
	}
		
	/*
	 * Internal implementation of {@code paint(Graphics, int, int)}.
	 * 
	 * @param g Graphics object to paint to.
	 * @param w Maximum width of the ThumbList object.
	 * @param h Maximum height of the ThumbList object.
	 */
	private void paintElements(Graphics g, int w, int h) {
		try {
			/* Draw elements. */
			int y = 0;

			// visibleCount is computed here if traverse has not set it yet.
			if (visibleCount == -1) {
				updateVisibleCount(h);
			}
			
			if (width == 0) {
				this.width = w;
			}

			// Before any traversal, the first element is taken as selected.
			if ((visibleCount != -1) && (selectedIndex == -1)) {
				selectedIndex = 0;
			}

			// Scrolls so that a focus past the first window lands on the bottom row: focus 7 with
			// 5 visible rows gives a first visible index of 3. A focus inside the first window
			// always shows from the top.
			if (focusedIndex >= visibleCount) {
				if (firstVisibleIndex < focusedIndex - visibleCount + 1) {
					firstVisibleIndex = focusedIndex - visibleCount +1;				
				}
			}
			else {
				firstVisibleIndex = 0;
			}

			// Heights are recomputed when the paint width differs from the width they were
			// computed for, or when the element count changed.
			if ((w != cachedWidth) || (elementHeights.length != count)) {
				computeElementHeights(w);
			}			
			
			int bgColor;			
			if(DeviceConfiguration.isKeyMapped(DeviceProfile.WHITE_BACKGROUND)){
				bgColor = 0xFFFFFF;
			}
			else {
				bgColor = Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND);
			}
			
			int oldColor = g.getColor();
			g.setColor(bgColor);
			g.fillRect(0, 0, w, h);
			g.setColor(oldColor);
			int elementOffsetX = 0; /* Offset for text elements from the left margin,
			                         * in case images are present. */
			int stopElement = Math.min(firstVisibleIndex + visibleCount, count);
			
			for (int i = firstVisibleIndex; i < stopElement; i++) {
				if ((images != null) && (images[i] != null)) {
					// The 35 pixels leave room for the 30-pixel icon frame and the gap before the
					// text.
					elementOffsetX = 35 /* icon and image-text gap */;
				}
				else {
					elementOffsetX = 0;
				}
				
				if (i == focusedIndex) {
					drawHighlighted(g, w, 0, elementOffsetX, i);
				}
				else {
					drawUnhighlighted(i, g, bgColor, elementOffsetX, 0);
				}
				
				if ((images != null) && (images[i] != null)) {
					drawElementIcon(g, i);
				}
				
				// Each row is drawn at y 0 after translating by the heights of the rows above. The
				// closing translate by -y must undo exactly this sum so the origin is left as
				// found.
				g.translate(0, elementHeights[i]);
				y += elementHeights[i];
			}

			g.translate(0, -y);

		}
		catch (RuntimeException e) {
			logError("paintEls", e);
			throw e;
		}
		
	}
	
	/*
	 * Draw the unhighlighted element.
	 * 
	 * @param i The index of the element being drawn.
	 * @param g Graphics Object.
	 * @param aBackgroundColour The Color used for the background
	 * @param elementOffsetX The pixels to offset the x coordinate in preparation for an image 
	 * @param extraOffsetX Additional offset used when clearing the highlight
	 */
	private void drawUnhighlighted(int i, Graphics g, int aBackgroundColour, int elementOffsetX, int extraOffsetX) {
		try {			
			// Only the row that last held focus needs its highlight painted over before its text
			// is drawn.
			if (i == lastFocusedIndex) {
				clearHighlight(g, aBackgroundColour, elementOffsetX, extraOffsetX, i);				
			}
			
			Font topFont = getTopFont(i);
			Font bottomFont = getBottomFont(i);

			g.setFont(topFont);			
			// Text is cut to the width recorded by traverse or the first paint, less the icon
			// offset.
			g.drawString(GeneralUtils.truncateToWidth(texts[i][0], width - elementOffsetX, topFont),
					elementOffsetX, topFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);			
			// The bottom line is drawn 2 pixels below the top line's height. The translate is
			// undone afterwards so the row origin is unchanged.
			g.translate(0, topFont.getHeight() + 2);

			g.setFont(bottomFont);
			g.drawString(GeneralUtils.truncateToWidth(texts[i][1], width - elementOffsetX, bottomFont),
					elementOffsetX,
					bottomFont.getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);			
			g.translate(0, -(topFont.getHeight() + 2));
		}
		catch (RuntimeException e) {
			logError("drawUnhighlighted", e);
			throw e;
		}
	}
	
	/*
	 * Draw the image for the current element, and the corresponding status icon.
	 * 
	 * @param g Graphics object.
	 * @param i The index of the current element being drawn.	  
	 */
	private void drawElementIcon(Graphics g, int i) {
		try {
			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldW = g.getClipWidth();
			int oldH = g.getClipHeight();
			// Centres the 30-pixel frame vertically. With a row height of 34, y is 2 and the frame
			// spans rows 1 to 31.
			int y = (elementHeights[i] / 2) - 15;
			g.drawRect(1, y - 1, 30, 30);
			// Clips to the inside of the frame, so a larger image or status icon is cropped to 28
			// by 28. The saved clip is restored after drawing.
			g.clipRect(2, y, 28, 28);
			g.drawImage(images[i], 2, y, Graphics.LEFT | Graphics.TOP);						
			Image sImg = null;
			if (statuses != null){				
				sImg = statusIcon(statuses[i]);				
				if (sImg != null) {
					g.drawImage(sImg, 2, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			g.setClip(oldX, oldY, oldW, oldH);
		}
		catch (RuntimeException e) {
			logError("drawImage", e);
			throw e;
		}
	}
	
	/*
	 * Returns the image corresponding to a status code.
	 * 
	 * @param status Status code to get the image for.
	 * 
	 * @return The image for {@code status}, or {@code null} if the {@code 
	 * status} value is unknown.
	 */
	private static Image statusIcon(final int status) {
		Image ret = null;
		
		// Statuses are matched as whole values, not as bit flags. Only 1 and 4 have an icon, so 0,
		// 5 or any other value draws none.
		switch (status) {
			case NEW:
				ret = newIcon;
				break;
			case LOCK:
				ret = lockIcon;
				break;
		}
		
		return ret;
	}
	
	/*
	 * Clears the highlighting for the previously-highlighted item.
	 * @param g Graphics object.
	 * @param aBackgroundColour Background Colour to paint over the highlight.
	 * @param startLeftX The left most x position 
	 * @param elementOffsetX Pixels subtracted from the cleared width 
	 * @param index The index of the element being drawn
	 */
	private void clearHighlight(Graphics g, int aBackgroundColour, int startLeftX, int elementOffsetX, int index) {
		try {
			int oldColor = g.getColor();
			g.setColor(aBackgroundColour);
			
			/*
			 * The whole element must be painted over.
			 */
			g.fillRect(startLeftX - 1 - 1, 0, g.getClipWidth() - elementOffsetX - startLeftX, elementHeights[index] - 1);
			g.drawRect(0, 0, 32, 32);
			g.setColor(oldColor);
		}
		catch (RuntimeException e) {
			logError("clearHighlighting", e);
			throw e;
		}
	}
	/*
	 * Draw the highlighted region for the current element.
	 * 
	 * @param g Graphics object.
	 * @param w Width of the item.  
	 * @param startLeftX The left most x position 
	 * @param elementOffsetX The pixels to offset the x coordinate in preparation for an image 
	 * @param index The index of the element being drawn.
	 */
	private void drawHighlighted(Graphics g, int w, int startLeftX, int elementOffsetX, int index) {
		try {
			Font topFont = getTopFont(index);
			Font bottomFont = getBottomFont(index);
			int oldColor = g.getColor();

			
			// The highlight colour is fixed and does not follow the background setting.
			g.setColor(254, 253, 165);

			/*
			 * The whole element must be painted over.
			 */
			g.fillRect(0, 0, 32 + w - startLeftX - elementOffsetX, elementHeights[index] - 1);
			g.setColor(oldColor);
			g.setFont(topFont);
			g.drawString(GeneralUtils.truncateToWidth(texts[index][0], width - elementOffsetX, topFont),
					elementOffsetX,
					topFont.getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
			g.translate(0, topFont.getHeight() + 2);

			g.setFont(bottomFont);
			g.drawString(GeneralUtils.truncateToWidth(texts[index][1], width - elementOffsetX, bottomFont),
					elementOffsetX,
					bottomFont.getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
			g.translate(0, -(topFont.getHeight() + 2));
		}
		catch (RuntimeException e) {
			logError("drawHighlightedElement", e);
			throw e;
		}
	}
	
	/*
	 * Utility method, truncates a string to a specified value.
	 * 
	 * @param text String to truncate.
	 * @param length Desired length of the string.
	 * 
	 * @return Truncated string, or the original string if it is not longer
	 * than {@code length}.
	 */
	private static String truncate(String text, int length) {
		return text.substring(0, Math.min(length, text.length()));
	}
	
	private void truncateTexts(String[][] aTexts) {
		for (int i = 0; i < aTexts.length; i++){
			// Each line keeps at most 36 characters. A 50-character title keeps its first 36; a
			// shorter one is kept whole.
			aTexts[i][0] = truncate(aTexts[i][0], 36);
			aTexts[i][1] = truncate(aTexts[i][1], 36);
		}
	}
	private static void logError(String s, Exception e){
		log.logWithThrowable(s, e);	
	}
	
	/**
	 * Takes effect only when LIMIT_LIST_HEIGHT is enabled; 0 or a negative value means no limit.
	 */
	public final void setMaxHeight(int height){
		maxHeight = height;
	}	
}
