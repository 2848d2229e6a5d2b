package com.talnoro.poc.client.util.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text into an image, so that it can be shown in an ImageItem.
 */
public final class ImageRenderer {

    /**
     * Draws the '\n'-separated lines of the text, one below the other, on a white image.
     * 
     * @param text the text to draw
     * @param width the width of the image
     * @param style font style, e.g. Font.STYLE_PLAIN
     * @param size font size, e.g. Font.SIZE_SMALL
     * @param color the color of the text (0xRRGGBB)
     * @return an image holding the lines
     */
    public static Image renderText(String text, int width, int style, int size, int color) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);

        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));

        int lineHeight = font.getHeight();
        Image image = Image.createImage(Math.max(width, 1), lineHeight * lines.size());
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 0, i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        return image;
    }
}
