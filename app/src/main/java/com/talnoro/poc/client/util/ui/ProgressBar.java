/*
 * A form item that draws a bar filled in proportion to progress over max. The value comes from
 * setProgress or step, or, when max is -1, from a background ProgressTicker that calls step every
 * 300 ms. The bar and the ticker share progress and max. startTicker forces a 0..100 range, and
 * reset or setMax with a real maximum stops the thread.
 */
package com.talnoro.poc.client.util.ui;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends CustomItem {

    /**
     * These defaults are replaced by sizeChanged, and paint draws with these fields rather than
     * its own w and h.
     */
    int     width    = 400;
    int     height   = 20;
    int     progress;
    int     max;

    ProgressTicker ticker;

    public ProgressBar(String text, int max, int current) {
        super(text);
        // A maximum of -1 means the progress is unknown: animate instead
        if (max == -1) {
            startTicker();
            return;
        }
        this.max = max;
        this.progress = current;
    }

    public final void setProgress(int value) {
        // Values outside 0..max are ignored, with no repaint.
        if (value >= 0 && value <= max) {
            progress = value;
            repaint();
        }
    }

    public final void step() {
        progress++;
        // Wrapping keeps the animation looping: with max 100, progress goes from 100 to 101 and
        // then back to 0.
        if (progress > max)
            progress = 0;
        repaint();
    }

    protected final int getMinContentWidth() {
        return 400;
    }

    protected final int getMinContentHeight() {
        return 20;
    }

    protected final int getPrefContentWidth(int width) {
        return 400;
    }

    protected final int getPrefContentHeight(int height) {
        return 20;
    }

    protected final void paint(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        g.setColor(0x0000ff);
        g.drawRect(0, 0, width - 1, height - 1);

        int value = 0;
        if (max != 0) {
            // Multiplying before dividing keeps integer precision; for example progress 25, width
            // 400 and max 100 give a 100 px fill. The max check avoids division by zero.
            value = progress * width / max;
        }
        // The fill is inset 2 px so the blue border stays visible.
        g.fillRect(2, 2, value - 2, height - 4);
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    public final void reset() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
            progress = 0;
        }
    }

    public final void setMax(int max) {
        this.max = max;
        // Passing -1 here switches an existing bar to the animated, unknown-progress mode.
        if (max == -1) {
            startTicker();
            return;
        }

        // A real maximum stops any running animation before progress is clamped to the new range.
        if (ticker != null) {
            reset();
        }
        if (progress > max)
            progress = 0;
    }

    /**
     * Animation uses a fixed 0..100 range. At most one ticker thread runs per bar until reset.
     */
    private void startTicker() {
        max = 100;
        progress = 1;
        if (ticker == null) {
            ticker = new ProgressTicker(this);
            new Thread(ticker).start();
        }
    }
}
