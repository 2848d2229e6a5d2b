/*
 * Shows progress as either a custom progress bar or a standard non-interactive gauge, chosen by
 * device configuration, followed by status and detail text and an optional image drawn from text
 * lines. A close command that exits the MIDlet is always present, and a cancel command is added
 * once a cancel action is set. onCancel, onAlert and onDone notify the matching callback and then
 * stop the custom bar when one is in use.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.ProgressBar;
import com.talnoro.poc.client.util.ui.ProgressCallback;
import com.talnoro.poc.client.util.ui.TextImageFactory;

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
    /**
     * Shared by all instances and set in the static block at the end of the class.
     */
    private static Logger logger;
    private Gauge progressGauge;
    private ProgressBar progressBar;
    private StringItem statusText;
    private StringItem detailText;
    private ImageItem imageItem;
    /**
     * Its presence decides whether the cancel command is added.
     */
    private CancelAction listener;
    private ProgressCallback cancelListener;
    /**
     * Called on completion, with the alert when onAlert ends the run.
     */
    private ProgressCallback doneListener;
    private MIDlet midlet;

    /**
     * Throws IllegalArgumentException, with the title in its message, when midlet is null, before
     * anything is stored. Items are appended in a fixed order: progress indicator, spacer, status,
     * detail, spacer, image.
     */
    public ProgressScreen(final String title, final int maxValue, final int currentValue, final CancelAction listener,
                          final ProgressCallback cancelListener, final ProgressCallback doneListener, final MIDlet midlet) throws IllegalArgumentException
    {
        super(title);
        if (midlet == null)
        {
            throw new IllegalArgumentException(new StringBuffer().append("midlet cannot be null [").append(title)
                                               .append("]").toString());
        }
        this.midlet = midlet;
        this.listener = listener;
        setCommandListener(this);
        if (this.listener != null)
        {
            addCommand(BaseScreen.cancelCommand);
            setCommandListener(this);
        }
        addCommand(BaseScreen.closeCommand);
        this.cancelListener = cancelListener;
        this.doneListener = doneListener;
        this.statusText = new StringItem(null, null, StringItem.PLAIN);
        this.statusText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VSHRINK);
        this.statusText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.detailText = new StringItem(null, null, StringItem.PLAIN);
        this.detailText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_VSHRINK);
        this.detailText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.imageItem = new ImageItem(null, null, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_EXPAND | ImageItem.LAYOUT_VSHRINK, null);
        // Only one of progressBar and progressGauge is created; the other stays null, which
        // refreshGauge relies on.
        if (ConfigManager.isEnabled(DeviceConfiguration.CUSTOM_PROGRESS_BAR))
        {
            this.progressBar = new ProgressBar(null, maxValue, currentValue);
            this.progressBar.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
            append(this.progressBar);
            append(new Spacer(1, 5));
        }
        else
        {
            this.progressGauge = new Gauge(null, false, maxValue, currentValue);
            this.progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
            append(this.progressGauge);
            append(new Spacer(1, 5));
        }
        append(this.statusText);
        append(this.detailText);
        append(new Spacer(1, 5));
        append(this.imageItem);
    }//end ProgressScreen()

    /**
     * A null status or detail is shown as empty text, and each text is set with a trailing
     * newline.
     */
    public final void setStatus(final String status, final String details)
    {
        String text = status;
        if (status == null)
        {
            text = "";
        }

        TextUtil.wrap(text, getWidth(), this.statusText.getFont());
        this.statusText.setText(new StringBuffer().append(text).append("\n").toString());

        String detailText = details;
        if (details == null)
        {
            detailText = "";
        }

        TextUtil.wrap(detailText, getWidth(), this.detailText.getFont());
        this.detailText.setText(new StringBuffer().append(detailText).append("\n").toString());
    }//end setStatus()

    /**
     * Joins the lines with a newline between each pair and none after the last, so {"a", "b"}
     * becomes "a\nb", and renders that as an image as wide as the form in the given color; null
     * lines clear the image.
     */
    public final void setPreviewImage(String[] lines, int color)
    {
        if (lines != null)
        {
            String text = "";
            for (int i = 0; i < lines.length; i++)
            {
                text = new StringBuffer().append(text).append(lines[i]).append((i < (lines.length - 1)) ? "\n" : "").toString();
            }
            this.imageItem.setImage(TextImageFactory.createImage(text, getWidth(), Font.STYLE_PLAIN, Font.SIZE_SMALL, color));
        }
        else
        {
            this.imageItem.setImage(null);
        }
    }//end setPreviewImage()

    public final void show()
    {
        Display display = Display.getDisplay(this.midlet);
        display.setCurrent(this);
    }//end show()

    /**
     * Cancel runs onCancel; close exits through the MIDlet, which must be an MboxMIDlet or the
     * cast throws and the error is logged. Any other command is ignored.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        try
        {
            if (command == BaseScreen.cancelCommand)
            {
                onCancel();
            }
            else if (command == BaseScreen.closeCommand)
            {
                ((MboxMIDlet)this.midlet).exit();
            }
        }
        catch (Throwable throwable)
        {
            logger.error("prgs command err", throwable);
        }
        return;
    }//end commandAction()

    private void onCancel()
    {
        if (this.listener != null)
        {
            final Thread thread = new Thread(new Runnable()
            {
                public final void run()
                {
                }
            });
        }
        // cancelListener is told first, then the custom bar is stopped.
        if (this.cancelListener != null)
        {
            this.cancelListener.finish();
        }
        refreshGauge();
    }//end onCancel()

    /**
     * Passes the alert on to doneListener, then stops the custom bar.
     */
    public final void onAlert(Alert alert)
    {
        if (this.doneListener != null)
        {
            this.doneListener.finish(alert);
        }
        refreshGauge();
    }//end onAlert()

    public final void onDone()
    {
        if (this.doneListener != null)
        {
            this.doneListener.finish();
        }
        refreshGauge();
    }//end onDone()

    /**
     * In LCDUI, adding a command the form already has has no further effect, so calling this after
     * the constructor added cancel leaves one cancel command.
     */
    public final void setListener(CancelAction listener)
    {
        this.listener = listener;
        addCommand(BaseScreen.cancelCommand);
        setCommandListener(this);
    }//end setListener()

    /**
     * Only the custom bar is stopped; with a standard gauge this does nothing.
     */
    private void refreshGauge()
    {
        if (this.progressBar != null)
        {
            this.progressBar.stop();
        }
    }//end refreshGauge()

    static
    {
        logger = Logger.getLogger("Sync");
    }//end static{}

}
