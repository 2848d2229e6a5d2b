/*
 * Plays the items of a playlist one after another through the JSR 135 media API, on a Canvas that
 * shows the video, a time overlay and key and menu controls. The caller first calls loadPlaylist
 * and then openPlayer, which opens the current item, realizes and prefetches the player, finds its
 * controls, lays out the video and may restore a saved position; startAt then starts playback
 * along with a status thread and a backlight thread. Player events come back through playerUpdate:
 * it swaps the pause menu with the paused menu, moves to the next item or closes at the end. close
 * releases the player, records progress or marks the item played, and can release the sync lock.
 * The fields player, playing, mediaPosition, duration, pendingSkip and seekFallback are shared by
 * the key handlers, the listener and the two worker threads.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandFactory;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.interaction.SegmentDescriptor;
import com.talnoro.poc.client.interaction.SegmentsDescriptor;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.playback.PlaybackQueue;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.memory.MemoryUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Media screen that owns one player at a time and rebuilds its menu from player events.
 */
public final class VideoScreen extends MidletScreen implements PlayerListener {

    /**
     * Builds the canvas, with its paint, resize and key handling, and requests a first paint.
     * baseCommands holds back and pause, and createCommands returns it.
     */
    public VideoScreen(MIDlet owner) {
        super(owner, "vid");

        // Interaction and storage singletons are looked up once; storage serves the items whose
        // URL starts with "rms".
        interactionManager = InteractionManager.getInstance();
        storage = StorageManager.getInstance().getBinaryStore();
        ((Canvas) (displayable = new Canvas() {

            // track the canvas size for the overlay
            {
                // The size is read once when the canvas is made and again in sizeChanged; paint,
                // the overlay repaints and layoutVideo use these fields.
                canvasWidth = getWidth();
                canvasHeight = getHeight();
            }

            // Clears to black, then draws "position/duration" right-aligned in the bottom 20 px
            // strip, only when not full screen, with a status thread running, no seek fallback and
            // a positive position. Example: 65000000 and 3725000000 µs give "01:05/01:02:05".
            protected final void paint(Graphics g) {
                g.setColor(0x000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                // draw time overlay
                if (!fullScreen && statusThread != null && !seekFallback && mediaPosition > 0) {
                    g.setColor(0xFFFFFF);
                    g.setFont(overlayFont);
                    g.drawString(
                            formatTime(mediaPosition) + "/" + formatTime(duration),
                            canvasWidth, canvasHeight - 20, Graphics.RIGHT | Graphics.TOP
                            );
                }
            }

            public final void sizeChanged(int width, int height) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                // layoutVideo fails while videoControl is still null; the failure is dropped so
                // the canvas is repainted anyway.
                try {
                    layoutVideo();
                } catch (Throwable t) {
                }
                this.repaint();
            }

            // Holding # or * keeps adding 10 s to the target through seekBy. This only moves
            // mediaPosition and pendingSkip; the player is moved when the key is released.
            protected final void keyRepeated(int keyCode) {

                //if sequential seeking is enabled
                if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
                    // An unknown duration turns seeking off, because seekBy clamps the target to
                    // duration.
                    if (duration == -1) return;
                    if (keyCode == Canvas.KEY_POUND) {
                        seekBy(10);
                    } else if (keyCode == Canvas.KEY_STAR) {
                        seekBy(-10);
                    }
                }
            }


            // Releasing # or * runs applySeek once for everything the presses and repeats added
            // up.
            protected final void keyReleased(int keyCode) {
                //if sequential seeking is enabled
                if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
                    if (duration == -1) return;
                    if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
                        applySeek();
                    }
                }
            }

            // Order of checks: volume with right and left, play or pause with fire, full screen
            // with up, mute with 0, seek with # and *, then a digit goes to an in-media command
            // and, if none matches, to a chapter. Every failure is logged here and goes no
            // further.
            protected final void keyPressed(int keyCode) {
                try {
                    // Until openPlayer has found a VolumeControl, every key is ignored, pause and
                    // seek included.
                    if (volumeControl == null)
                        return;

                    int action = getGameAction(keyCode);

                    if (action == Canvas.RIGHT) {
                        // JSR 135 clamps the level to 0..100, so 95 + 10 gives 100.
                        volumeControl.setLevel(volumeControl.getLevel() + 10);
                    } else if (action == Canvas.LEFT) {
                        volumeControl.setLevel(volumeControl.getLevel() - 10);
                    } else if (action == Canvas.FIRE) {
                        // The player state decides between pause and resume, not the playing flag.
                        if (player.getState() == Player.STARTED)
                            pausePlayback();
                        else
                            resumePlayback();
                    } else if (action == Canvas.UP) {
                        fullScreen = !fullScreen;
                        applyFullScreen(fullScreen);

                    } else if (keyCode == Canvas.KEY_NUM0) {
                        volumeControl.setMute(!volumeControl.isMuted());
                    } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK) && keyCode == Canvas.KEY_POUND
                            && duration != -1) {
                        seekBy(10);
                    } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK) && keyCode == Canvas.KEY_STAR
                            && duration != -1) {
                        seekBy(-10);
                    } else if (!handleInMediaKey(keyCode)) {
                        seekToChapter(keyCode);
                    }
                }
                catch (Throwable ex) {
                    log.error("key press command failed", ex);
                }
            }

            // Repaints only the 20 px overlay strip and paints it at once; nothing happens while
            // the seek fallback is on.
            public final void updateOverlay() {
                if (!seekFallback) {
                    ((Canvas) displayable).repaint(0, canvasHeight - 20, canvasWidth, 20);
                    serviceRepaints(); // let system draw everything
                }
            }
        })).repaint();

        // Back and pause are the menu this screen starts with; the paused menu is added and taken
        // away in playerUpdate.
        baseCommands = new Command[] {
                MidletScreen.backCommand, pauseCommand,
        };
    }

    private static Logger log = Logger.getLogger("Med");

    private RmsStorage storage;
    private PlaybackQueue playlist;
    /**
     * The stream the player reads from, kept so that close can close it after the player; it is
     * not set when the player opens the URL itself.
     */
    private InputStream inputStream;
    /**
     * Null before openPlayer, after close and after a failed startAt; startAt, seekToChapter and
     * handleInMediaKey check for null.
     */
    private Player player = null;

    /**
     * Found in openPlayer. With no VideoControl, openPlayer adds pauseCommand itself; with no
     * FramePositioningControl, applySeek sets the media time instead.
     */
    private VolumeControl volumeControl;
    private VideoControl videoControl;
    private FramePositioningControl framePositioning;

    private Command[] baseCommands;

    /**
     * Rebuilt from the current item's segments on each STOPPED event; entry i stands for key '1' +
     * i.
     */
    private Command[] chapterCommands = null;

    /**
     * Labels name the key that does the same thing; all have SCREEN type and priority 3.
     */
    private static final Command resumeCommand = new Command("Resume", Command.SCREEN, 3);
    private static final Command pauseCommand = new Command("Pause", Command.SCREEN, 3);
    private static final Command nextClipCommand = new Command("Next Clip", Command.SCREEN, 3);
    private static final Command restartCommand = new Command("Restart", Command.SCREEN, 3);
    private static final Command toggleScreenCommand = new Command("Toggle Screen (Up)", Command.SCREEN, 3);
    private static final Command normalScreenCommand = new Command("Normal Screen", Command.SCREEN, 3);
    private static final Command muteCommand = new Command("Mute (0)", Command.SCREEN, 3);
    private static final Command enableSoundCommand = new Command("Enable Sound (0)", Command.SCREEN, 3);
    private static final Command volumeUpCommand = new Command("Volume up (->)", Command.SCREEN, 3);
    private static final Command volumeDownCommand = new Command("Volume down (<-)", Command.SCREEN, 3);
    private static final Command fastForwardCommand = new Command("Fast Forward (#)", Command.SCREEN, 3);
    private static final Command rewindCommand = new Command("Rewind (*)", Command.SCREEN, 3);

    /**
     * Flipped by the up key and the screen menu commands, and set back to false by openPlayer.
     */
    private boolean fullScreen = false;
    /**
     * Set true by startAt and false by stopPlayer and close. Because stopPlayer clears it before
     * stopping, a STOPPED event with it still true means the stop did not come from this class.
     */
    private boolean playing;
    /**
     * Stays -1 until the first VOLUME_CHANGED event; after that startAt applies it to each new
     * player, so the level carries from clip to clip.
     */
    private int savedVolume = -1;

    /**
     * Duration in microseconds from getDuration, where -1 means unknown; the status thread and
     * seeking stay off while it is -1.
     */
    private long duration = -1;
    /**
     * Position in microseconds used for the overlay, seeking and saving the location; seekBy moves
     * it ahead of the player, and close sets it back to -1.
     */
    private long mediaPosition = -1;

    Font overlayFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Thread statusThread;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * The status loop runs while this is true; it is set before the thread starts and cleared in
     * stopStatusThread.
     */
    private boolean updating;
    /**
     * Display size that layoutVideo last worked out, in pixels.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Once set, the overlay and its repaints stop and layoutVideo gives the video the strip too;
     * openPlayer clears it.
     */
    private boolean seekFallback = false; // seek using position

    private Thread keepAliveThread; // keeps the backlight on during playback
    private boolean keepAlive;

    /**
     * Sum of the seconds added by seek keys since the last applySeek, e.g. three presses of # give
     * 30. While it is not 0, the status thread does not overwrite mediaPosition.
     */
    private int pendingSkip; // amount to skip when seek is applied (for seq seek)
    /**
     * Given to SyncManager.release when close reports to the server, then cleared.
     */
    private SyncLock onFinish; // task passed to the sync when close finishes

    private InteractionManager interactionManager;

    /**
     * Must run before openPlayer, which reads playlist.current(). An empty queue throws
     * MediaException before next() is called.
     */
    public final void loadPlaylist(PlaybackQueue playlist) throws MediaException {
        this.playlist = playlist;
        if (!playlist.hasNext())
            throw new MediaException("empty playlist");
        playlist.next(); // set media index to first item
    }

    /**
     * Builds a canvas that behaves like the one from the constructor, but only when displayable
     * has been cleared to null.
     */
    protected final void refreshScreen() {
        if (displayable == null) {
            displayable = new Canvas() {

                // track the canvas size for the overlay
                {
                    canvasWidth = getWidth();
                    canvasHeight = getHeight();
                }

                protected final void paint(Graphics g) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);

                    if (!fullScreen && statusThread != null && !seekFallback && mediaPosition > 0) {
                        g.setColor(0xFFFFFF);
                        g.setFont(overlayFont);
                        g.drawString(
                                formatTime(mediaPosition) + "/" + formatTime(duration),
                                canvasWidth, canvasHeight - 20, Graphics.RIGHT | Graphics.TOP
                                );
                    }
                }

                public final void sizeChanged(int width, int height) {
                    canvasWidth = getWidth();
                    canvasHeight = getHeight();
                    try {
                        layoutVideo();
                    } catch (Throwable t) {
                    }
                    this.repaint();
                }

                protected final void keyRepeated(int keyCode) {
                    //if sequential seeking is enabled
                    if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
                        if (duration == -1) return;
                        if (keyCode == Canvas.KEY_POUND) {
                            seekBy(10);
                        } else if (keyCode == Canvas.KEY_STAR) {
                            seekBy(-10);
                        }
                    }
                }

                protected final void keyReleased(int keyCode) {
                    //if sequential seeking is enabled
                    if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
                        if (duration == -1) return;
                        if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
                            applySeek();
                        }
                    }
                }

                protected final void keyPressed(int keyCode) {
                    try {
                        if (volumeControl == null)
                            return;

                        int action = getGameAction(keyCode);

                        if (action == Canvas.RIGHT) {
                            volumeControl.setLevel(volumeControl.getLevel() + 10);
                        } else if (action == Canvas.LEFT) {
                            volumeControl.setLevel(volumeControl.getLevel() - 10);
                        } else if (action == Canvas.FIRE) {
                            if (player.getState() == Player.STARTED)
                                pausePlayback();
                            else
                                resumePlayback();
                        } else if (action == Canvas.UP) {
                            fullScreen = !fullScreen;
                            applyFullScreen(fullScreen);

                        } else if (keyCode == Canvas.KEY_NUM0) {
                            volumeControl.setMute(!volumeControl.isMuted());
                        } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK) && keyCode == Canvas.KEY_POUND
                                && duration != -1) {
                            seekBy(10);
                        } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK) && keyCode == Canvas.KEY_STAR
                                && duration != -1) {
                            seekBy(-10);
                        } else if (!handleInMediaKey(keyCode)) {
                            seekToChapter(keyCode);
                        }
                    }
                    catch (Throwable ex) {
                        log.error("key press command failed", ex);
                    }
                }

                public final void updateOverlay() {
                    if (!seekFallback) {
                        ((Canvas) displayable).repaint(0, canvasHeight - 20, canvasWidth, 20);
                        serviceRepaints(); // let system draw everything
                    }
                }
            };
        }
    }

    /**
     * Always the back and pause pair built in the constructor.
     */
    protected final Command[] createCommands() {
        return baseCommands;
    }

    /**
     * Events from any other displayable are ignored. Any failure, such as a null volumeControl on
     * the volume commands, is logged here.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d != displayable)
            return;

        try {
            if (c == backCommand) {
                // Back records the current position and releases the sync lock before leaving the
                // screen.
                close(true, true);
                goBack();
            } else if (c == pauseCommand) {
                pausePlayback();

            } else if (c == nextClipCommand) {
                playNextClip();

            } else if (c == resumeCommand) {
                resumePlayback();

            } else if (c == restartCommand) {
                // Restart stops the player and starts it again at media time 0.
                stopPlayer();
                startAt(0);

            } else if (c == normalScreenCommand) {
                // Both screen commands set the mode explicitly, lay the video out again and resume
                // playback from the paused menu.
                fullScreen = false;
                applyFullScreen(fullScreen);
                resumePlayback();

            } else if (c == toggleScreenCommand) {
                fullScreen = true;
                applyFullScreen(fullScreen);
                resumePlayback();

            } else if (c == muteCommand) {
                // Mute and sound commands swap with each other so the menu matches the mute state.
                displayable.removeCommand(muteCommand);
                displayable.addCommand(enableSoundCommand);
                muteAudio();

            } else if (c == enableSoundCommand) {
                // After sound comes back, the volume commands stay out of the menu until the next
                // STOPPED event rebuilds it.
                displayable.removeCommand(enableSoundCommand);
                displayable.addCommand(muteCommand);
                displayable.removeCommand(volumeUpCommand);
                displayable.removeCommand(volumeDownCommand);
                unmuteAudio();

            } else if (c == volumeUpCommand) {
                // The menu changes the volume by 20, the arrow keys by 10; the control clamps the
                // level to 0..100.
                volumeControl.setLevel(volumeControl.getLevel() + 20);

            } else if (c == volumeDownCommand) {
                volumeControl.setLevel(volumeControl.getLevel() - 20);

            } else if (c == fastForwardCommand || c == rewindCommand) {
                // as the # and * keys do: 10 s on, or back, from the position shown
                seekBy(c == fastForwardCommand ? 10 : -10);
                applySeek();

            } else if (chapterCommands != null) {
                // Entry i is turned into key '1' + i, so the third entry gives '3' and segment
                // index 2. From the tenth entry on, the key is past '9', and seekToChapter returns
                // without seeking.
                for (int i = 0; i < chapterCommands.length; i++) {
                    if (c == chapterCommands[i]) {
                        seekToChapter(i + '1');
                    }
                }
            }

        } catch (Throwable ex) {
            log.error("video command err", ex);
        }
    }

    /**
     * Skips to the next item from the paused menu. The new player is opened later on the UI thread
     * through callSerially.
     */
    private void playNextClip() {
        // The listener is removed first, so the stop and close of this player no longer reach
        // playerUpdate.
        player.removePlayerListener(this);

        // Records where the clip stopped but does not release the sync lock, since playback goes
        // on.
        close(true, false);
        playlist.next();
        MidletScreen.getDisplay().callSerially(new Runnable() {

            public final void run() {
                try {
                    openPlayer();
                    startAt(-1);
                } catch (Throwable t) {
                    log.error("play next err", t);
                    // If the next item cannot open, it is marked played, the lock is released and
                    // the screen is left.
                    close(false, true);
                    goBack();
                }
            }
        });
    }

    private void pausePlayback() {
        stopPlayer();
    }

    /**
     * Continues from the current position. If the start fails, startAt has already dropped the
     * player; the screen then closes with the position recorded and shows a five-second alert.
     */
    private void resumePlayback() throws MediaException {
        try {
            startAt(-1);
        } catch (MediaException ex) {
            close(true, true);
            final Alert alert = new Alert(null,
                    "Error playing media",
                    null, AlertType.INFO);
            alert.setTimeout(5000);
            showScreenAlert(alert);
        }
    }

    /**
     * Takes away every command of the paused menu, so only back and pause are left. Seek commands
     * are removed only when sequential seek is mapped, the only case in which STOPPED adds them.
     */
    private void clearCommands() {
        displayable.removeCommand(resumeCommand);
        displayable.removeCommand(restartCommand);
        displayable.removeCommand(muteCommand);
        displayable.removeCommand(enableSoundCommand);
        displayable.removeCommand(volumeUpCommand);
        displayable.removeCommand(volumeDownCommand);
        displayable.removeCommand(toggleScreenCommand);
        displayable.removeCommand(normalScreenCommand);
        displayable.removeCommand(nextClipCommand);
        for (int i = 0; chapterCommands != null && i < chapterCommands.length; i++)
            displayable.removeCommand(chapterCommands[i]);

        if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
            displayable.removeCommand(fastForwardCommand);
            displayable.removeCommand(rewindCommand);
        }

    }

    private void muteAudio() {
        volumeControl.setMute(true);
    }

    private void unmuteAudio() {
        volumeControl.setMute(false);
    }

    /**
     * Returns true only when a digit matches an in-media command whose segment covers the current
     * second. False sends the key on to seekToChapter.
     */
    private boolean handleInMediaKey(int keyCode) {
        if ('1' <= keyCode && keyCode <= '9') {
            // No descriptors, or no player, leaves the digit to chapter seeking.
            if (playlist.current().getCommands().getDescriptorCount() == 0 || player == null) {
                return false;
            }
            else {
                long mediaTime = player.getMediaTime();
                // In the first second of media time the digit always goes to chapter seeking.
                if (mediaTime < 1000000) {
                    return false;
                }
                int digit = keyCode - '0';
                // getMediaTime is in microseconds, so seconds holds whole seconds; e.g. 12500000
                // gives 12.
                int seconds = (int)(mediaTime / 1000000);
                InMediaCommandDescriptor[] ds = playlist.current().getCommands().getDescriptors();
                for (int i = 0; i < ds.length; i++) {
                    final InMediaCommandDescriptor d = ds[i];
                    SegmentDescriptor segment = d.getSegment();
                    // Segment bounds are in whole seconds and count at both ends. A descriptor key
                    // that is not a number throws here, and keyPressed catches it.
                    if (segment.getStart() <= seconds && seconds <= segment.getEnd() && digit == Integer.parseInt(d.getKey())) {
                        // The command runs on its own thread, because showTimedMessage stops the
                        // player and sleeps a second before restarting it.
                        new Thread (new Runnable() {
                            public final void run() {
                                try {
                                    showMessage("Executing inMediaCommand...", true);
                                    UserCommand command = CommandFactory.createCommand(d);

                                    // The Runnable itself is passed as the source of the dispatch.
                                    interactionManager.dispatchCommand(this, command);
                                    showTimedMessage("Done.", true, 1000);
                                } catch (MediaException e) {
                                    log.error("inMediaCommand err", e);
                                }
                            }
                                }
                           ).start();
                        // True is returned at once, while the command still runs on its thread.
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Shows an alert that stays until dismissed, stopping playback first when asked.
     */
    private void showMessage(String text, boolean doPause) throws MediaException {
        showTimedMessage(text, doPause, -1);
    }

    /**
     * With timeOut -1 the alert stays until dismissed and playback is not restarted here.
     * Otherwise the calling thread sleeps timeOut ms and then starts playback again.
     */
    private void showTimedMessage(String text, boolean doPause, int timeOut) throws MediaException {
        if (doPause) {
            // Stopping through stopPlayer clears playing, so the listener sees an ordinary pause.
            stopPlayer();
        }
        final Alert alert = new Alert(null, text,
                null, AlertType.CONFIRMATION);
        // -1 means the alert stays until dismissed
        alert.setTimeout(timeOut == -1 ? Alert.FOREVER : timeOut);
        // back to the video when it ends, not to a message shown before it
        Display.getDisplay(getMidlet()).setCurrent(alert, displayable);

        if (timeOut != -1) {
            try {
                Thread.sleep(timeOut);
            } catch (InterruptedException ignored) {
            }
            // Restarts from the position where playback stopped, on the thread that called.
            startAt(-1);
        }
    }

    /**
     * Keys '1'..'9' pick segment 0..8. Example: '3' needs at least three segments; a start of 90 s
     * becomes 90000000 µs, and playback stops and starts again there.
     */
    private void seekToChapter(int key) {
        if ('1' > key || key > '9') return;
        if (null == player) return;
        int segmentCount = playlist.current().getSegments().getSegmentCount();
        if (segmentCount == 0) return;
        int segmentIndex = key - '1';
        // A key beyond the number of segments is ignored.
        if (segmentIndex + 1 > segmentCount) return;
        SegmentDescriptor segment =
            playlist.current().getSegments().getSegment(segmentIndex);
        // segments are in seconds, as handleInMediaKey reads them; media time is in microseconds
        long time = segment.getStart() * 1000000;
        try {
            stopPlayer();
            startAt(time);
        } catch (MediaException e) {
            log.error("hop err", e);
        }
    }

    /**
     * Labels read "1: name", "2: name" and so on; the array stays null when the item has no
     * segments, and the loops that use it skip it then.
     */
    private void buildChapterCommands() {
        chapterCommands = null;
        SegmentsDescriptor segmentsDescriptor = playlist.current().getSegments();
        int segmentCount = segmentsDescriptor.getSegmentCount();
        if (segmentCount == 0) return;
        SegmentDescriptor[] segments =
            segmentsDescriptor.getSegments();
        chapterCommands = new Command[segments.length];
        for (int i = 0; i < segments.length; i++) {
            SegmentDescriptor segment = segments[i];
            String label = Integer.toString(i + 1) + ": " + segment.getName();
            chapterCommands[i] =
                new Command(label, Command.ITEM, 1);
        }
    }


    /**
     * Sets only the flag; openPlayer sets it back to false.
     */
    public final void setFullScreen(boolean val) {
        fullScreen = val;
    }

    /**
     * Opens the current item. An existing player is reused, otherwise createPlayer makes one and
     * this screen listens to it. The player is then realized, its controls are found, it is
     * prefetched, its duration is read, the video is laid out and a saved position may be
     * restored.
     */
    public final void openPlayer() throws MediaException, IOException {
        try {
            MemoryUtil.collect();

            log.debug("open video canvas");
            ((Canvas)displayable).setFullScreenMode(false);
            fullScreen = false;
            seekFallback = false;

            boolean newPlayer = false;

            // Runs under the same lock as close, so making a player does not overlap releasing
            // one.
            synchronized (this) {
                if (player == null) {
                    player = createPlayer();
                    player.addPlayerListener(this);
                    newPlayer = true;
                }
            }

            // The controls are read only after realize.
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");

            final Control[] controls = player.getControls();

            for (int i = 0; i < controls.length; i++) {
                // When several controls match, the last one found is kept.
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl)controls[i];
                }
                if (controls[i] instanceof FramePositioningControl) {
                    framePositioning = (FramePositioningControl) controls[i];
                }
            }

            MemoryUtil.collect();
            log.debug("prefetch media");
            // Prefetch comes before getDuration.
            player.prefetch();
            duration = player.getDuration();

            if (videoControl != null) {
                // initDisplayMode is called only for a newly created player, since a VideoControl
                // can be set up only once.
                if (newPlayer) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, displayable);
                }
                layoutVideo();
                videoControl.setVisible(true);
            }

            if (videoControl == null) {
                displayable.addCommand(pauseCommand);
            }
        }  catch (IOException ex) {
            log.error("open err", ex);
            close(false, true);
            throw ex;
        } catch (MediaException ex) {
            log.error("open err", ex);
            close(false, true);
            throw ex;
        } catch (RuntimeException e) {
            log.error("caught runtime exception in video canvas", e);
            throw e;
        } try {
            // The saved position comes back only when it is set and more than 3 s remain, or when
            // the duration is unknown. Example: 58 s saved in a 60 s item leaves 2 s, so playback
            // starts from 0. A failure here is only logged.
            long savedPosition = playlist.current().getTimestamp();
            if (savedPosition != 0 && savedPosition != -1 && (duration == -1 || (duration - savedPosition) > 3000000)) {
                player.setMediaTime(savedPosition);
            }
        }
        catch (MediaException ex) {
            log.error("open err", ex);
        }
    }

    /**
     * Needs a non-null videoControl; sizeChanged and applyFullScreen swallow any failure. Scaling
     * fits the source to the area, up or down, by the smaller ratio. Example: 176x144 on a
     * 240x300 canvas with the 20 px overlay strip gives an area of 240x280 and factors 1.36 and
     * 1.94, so about 240x196 placed at (0, 42).
     */
    private void layoutVideo() throws MediaException {
        float sourceImageHeight = videoControl.getSourceHeight();
        float sourceImageWidth = videoControl.getSourceWidth();

        //when scaling of video is disabled, then use actual pixels
        if (!Settings.getBoolean("scaleVideo")) {
            videoHeight = (int)sourceImageHeight;
            videoWidth = (int)sourceImageWidth;
            return;
        }

        //overlay is hidden in the full screen mode
        float appImageHeight = fullScreen || seekFallback ? canvasHeight : canvasHeight - 20;
        float appImageWidth = canvasWidth;

        // size to fill.
        float scaleFactor = Math.min(appImageWidth / sourceImageWidth, appImageHeight / sourceImageHeight);

        videoWidth = (int)(scaleFactor * sourceImageWidth);
        videoHeight = (int)(scaleFactor * sourceImageHeight);

        // center
        if (videoWidth <= appImageWidth &&
                videoHeight <= appImageHeight) {
            int offsetX;
            int offsetY;
            // In full screen the video sits at (0, 0); otherwise it is centred in the area.
            if (!fullScreen) {
                offsetX = (int)(appImageWidth - videoWidth) / 2;
                offsetY = (int)(appImageHeight - videoHeight) / 2;
            } else {
                offsetX = 0;
                offsetY = 0;
            }

            videoControl.setDisplayLocation(offsetX, offsetY);

        }

        // set the display size
        videoControl.setDisplaySize(videoWidth, videoHeight);
    }

    /**
     * Picks the MIME type and builds a player by one of three routes: from the binary store for
     * "rms" URLs, from the URL itself when the device profile asks for it, or from a stream opened
     * through the store.
     */
    private Player createPlayer() throws IOException, MediaException {
        final Player player;

        String urlStr = playlist.current().getUrl();
        InputConnection conn = null;

        String mime;
        // The device profile can force "video/mpeg" instead of the item's own type.
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.FORCE_MPEG_MIME)) {
            mime = "video/mpeg";
        } else {
            mime = playlist.current().getMimeType();
        }

        log.info("create player: " + urlStr +" mime:"+ mime);

        // With multiblkStrms the item streams through a connection; otherwise it is read fully
        // into memory first. inputStream is kept so close can close it. Only the prefix test
        // ignores case; the URL is opened as it is.
        if (urlStr.toLowerCase().startsWith("rms")) {
            if ((Settings.getBoolean("multiblkStrms"))) {
                conn = storage.openConnection(urlStr, -1);
                inputStream = conn.openInputStream();
            } else {
                byte[] buf = storage.getBytes(urlStr);
                inputStream = new ByteArrayInputStream(buf);
            }
            // The player reads the stream; the stream stays open and is closed by close.
            player = Manager.createPlayer(inputStream, mime);

        } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.DIRECT_URL_PLAYER)) {
            //let jsr135 layer take care of it
            player = Manager.createPlayer(urlStr);

        } else {
            // Any other URL is also opened through the store's connection and streamed to the
            // player.
            conn = storage.openConnection(urlStr, -1);
            inputStream = conn.openInputStream();
            player = Manager.createPlayer(inputStream, mime);
        }

        return player;
    }

    /**
     * time is a media time in microseconds, or -1 to continue from the current position. Returns
     * silently once the player is released. A failure closes and drops player and videoControl and
     * is rethrown as a MediaException, so later calls return early until openPlayer makes a new
     * player.
     */
    public final void startAt(long time) throws MediaException {
        // Nothing happens when the player is gone.
        if (player == null)
            return; // already closed.

        try {
            if (time != -1) {
                // setMediaTime returns the time actually set, and that value becomes the overlay
                // position.
                mediaPosition = player.setMediaTime(time);
            }

            // Reapplies the last level the player reported; this needs volumeControl whenever a
            // level was saved.
            if (savedVolume != -1)
                volumeControl.setLevel(savedVolume);

            // Both worker threads return at once when they are already running, so resuming does
            // not start duplicates.
            player.start();
            startStatusThread();
            playing = true;
            startKeepAlive();

        } catch (MediaException e) {
            log.error("video start err", e);
            // Any failure releases the player and clears the flags, so later calls return early
            // until openPlayer runs again.
            player.close();
            player = null;
            videoControl = null;
            playing = false;
            throw e;
        }
        catch (Throwable e) {
            log.error("video start err", e);
            player.close();
            player = null;
            videoControl = null;
            playing = false;
            throw new MediaException("video canvas start failed");
        }
    }

    /**
     * Starts at most one backlight thread, and none while the field is set.
     */
    private void startKeepAlive() {
        if (keepAliveThread != null) {
            return;
        }

        keepAliveThread = new Thread(new Runnable() {
            public final void run() {
                // The profile is checked once: if the key is not mapped, the thread ends at once
                // but the field stays set, so no new thread starts until stopKeepAlive.
                if (DeviceConfiguration.isKeyMapped(DeviceProfile.BACKLIGHT_KEEPALIVE)) {
                    while (keepAlive) {
                        try {
                            Thread.sleep(3000);
                            if (playing) {
                                // Turns the backlight to 90 every 3 s while playing; stopKeepAlive
                                // clears the flag and interrupts the sleep.
                                setLights(90);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });
        keepAlive = true;
        keepAliveThread.start();
    }

    private void stopKeepAlive() {
        if (keepAliveThread != null) {
            keepAlive = false;
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
    }

    /**
     * Starts the thread that updates the overlay once a second. Nothing starts when a thread is
     * already set or the duration is unknown.
     */
    private synchronized void startStatusThread() {
        if (statusThread != null) {
            return;
        }

        if (duration == -1) // unknown duration
            return;

        statusThread = new Thread(new Runnable() {

            public final void run() {
                // The loop ends when close drops the player or stopStatusThread clears updating.
                while (player != null && updating) {
                    try {
                        // update the playing time.
                        if (!seekFallback && playing &&
                                pendingSkip == 0 &&
                                !fullScreen // don't encumber full screen playback
                                ) {
                            long newMediaPosition = player.getMediaTime();
                            // Readings of 0, -1 or the full duration are skipped, so the overlay
                            // keeps its last real position.
                            if (newMediaPosition != 0 && newMediaPosition != -1 && newMediaPosition != duration) {
                                mediaPosition = newMediaPosition;
                            }

                            // repaint the overlay from a runnable
                            runOnUiThread(
                                    new Runnable() {

                                        public final void run() {
                                            if (!seekFallback) {
                                                ((Canvas) displayable).repaint(0, canvasHeight - 20, canvasWidth, 20);
                                                ((Canvas) displayable).serviceRepaints(); // let system draw everything
                                            }
                                        }

                                    }
                                        );
                        }

                        // Sleeps a second; when paused in full screen it keeps sleeping here until
                        // playback goes on or the loop is told to stop.
                        do {
                            // update every second
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }

                            // wait for resume if there was a pause
                        } while (player != null && !playing && updating && fullScreen);

                    } catch (Exception ex) {
                        // Any other Exception ends the thread, but statusThread stays set, so no
                        // new one starts until stopStatusThread clears it; Errors are logged and
                        // the loop goes on.
                        if (ex instanceof InterruptedException) {
                            continue;
                        } else {
                            log.info("screen update task failed");
                            log.logException(ex);
                            break;
                        }
                    }
                    catch (Throwable ex) { // log and keep going
                        log.info("screen update task failed");
                        log.logException(ex);
                    }
                }
            }
        });

        // Set before start, so the loop does not find it false and end at once.
        updating = true;
        statusThread.start();
    }

    /**
     * The interrupt cuts the one-second sleep short, and join waits for the loop to end; if the
     * join is interrupted, the field keeps the thread.
     */
    private synchronized void stopStatusThread() {
        updating = false;
        if (statusThread != null) {
            try {
                if (statusThread.isAlive()) {
                    statusThread.interrupt();
                    statusThread.join();
                }
                statusThread = null;
            } catch (InterruptedException e) {
                log.info("failed to join status thread");
            }
        }
    }

    /**
     * Stops and releases the player and its stream, then records progress. recordLocation picks
     * between saving mediaPosition and marking the item played; reportToServer releases the sync
     * lock with onFinish.
     */
    public final synchronized void close(boolean recordLocation, boolean reportToServer) {
        playing = false;
        try {
            stopPlayer();
        }
        catch (RuntimeException ex) {
            log.error("pause failed", ex);
            throw ex;
        }
        finally {
            stopStatusThread();
            stopKeepAlive();
            if (player != null) {
                try {
                    // deallocate comes before close; errors in either are logged and the player is
                    // dropped anyway.
                    player.deallocate();
                    player.close();
                } catch (Throwable t) {
                    log.error("got exception while cleaning up player", t);
                }
                player = null;
                videoControl = null;
                MemoryUtil.collect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    //best effort only
                    log.error("got exception while closing input stream", ex);
                }
                inputStream = null;
            }
        }

        try {
            if (recordLocation) {
                // Progress is recorded before mediaPosition is set back to -1 below, which needs
                // this order.
                MbinManager.getInstance().updateTimestamp(
                        playlist.current(), mediaPosition, 3
                        );
            } else {
                MbinManager.getInstance().markPlayed(
                        playlist.current(), 3
                        );
            }
            InteractionManager.getInstance().logItemPlayed(
                    playlist.current(), 3
                    );
        } catch (ClientException e) {
            log.error("log playback err", e);
        }
        mediaPosition = -1;

        if (reportToServer) {
            SyncManager sm = SyncManager.getInstance();
            // The lock is released once, and onFinish is cleared so a later close cannot pass it
            // again.
            sm.release("Media playback5", onFinish);
            onFinish = null;
        }

    }

    /**
     * playing is cleared before stop, so the STOPPED handler knows the stop came from here; media
     * errors are logged only.
     */
    private void stopPlayer() {
        if (player != null) {
            try {
                playing = false;
                player.stop();
            } catch (MediaException e) {
                log.error("pause err", e);
            }
        }
    }


    /**
     * Fails quietly when videoControl is null; the canvas mode may be set even so.
     */
    private void applyFullScreen(final boolean mode) {
        try {
            ((Canvas)displayable).setFullScreenMode(mode);
            videoControl.setDisplayFullScreen(mode);
            layoutVideo();
        } catch (Throwable t) {
            // videoControl might not have been created yet
        }
    }

    /**
     * Turns microseconds into "mm:ss", or "hh:mm:ss" from one hour on, with hours taken modulo 24.
     * Example: 3725000000 → 3725 s → "01:02:05"; 65000000 → "01:05".
     */
    private static String formatTime(long time) {
        time /= 1000000;
        int seconds = (int)(time % 60);
        int minutes = (int)((time / 60) % 60);
        int hours = (int)((time / 3600) % 24);

        String secStr = (seconds < 10 ? "0" : "") + seconds;
        String minStr = (minutes < 10 ? "0" : "") + minutes;
        String hourStr = (hours < 10 ? "0" : "") + hours;
        return (hours == 0 ? "" : hourStr + ":") + minStr + ":" + secStr;
    }

    /**
     * The lock passed to SyncManager.release when close reports to the server.
     */
    public final void setOnFinish(SyncLock onFinish) {
        this.onFinish = onFinish;
    }

    /**
     * Moves the player to mediaPosition. Without frame positioning it sets the media time and
     * resumes. With frame-skip seek it skips pendingSkip * 6 frames, e.g. 20 → 120. Otherwise it
     * skips the difference between the frames mapped from both times.
     */
    private synchronized void applySeek() {
        if (framePositioning == null) {
            try {
                // Media errors are dropped, and the player stays paused at its old position.
                mediaPosition = player.setMediaTime(mediaPosition);
                startAt(-1);
            } catch (MediaException e) {
                //No client intervention required
            }
        } else if (DeviceConfiguration.isKeyMapped(DeviceProfile.FRAME_SKIP_SEEK)) {
            framePositioning.skip(pendingSkip * 6);
        } else {
            int frame = framePositioning.mapTimeToFrame(player.getMediaTime());
            int newFrame = framePositioning.mapTimeToFrame(mediaPosition);
            // mapTimeToFrame gives -1 when a time can't be mapped. Setting seekFallback then hides
            // the overlay and stops its repaints until openPlayer clears it for the next clip.
            if (frame == -1 || newFrame == -1) {
                seekFallback = true;
            } else {
                framePositioning.skip(newFrame - frame);
            }
        }
        // Clearing the sum lets the status thread take player positions again.
        pendingSkip = 0;
    }

    /**
     * Adds delta seconds to the target and to pendingSkip without seeking. Example: at 5 s, delta
     * -10 gives -5 s, which is clamped to 0.
     */
    private synchronized void seekBy(int delta) {
        pendingSkip += delta;

        // Without frame positioning, the player is paused so applySeek can set the time and start
        // again.
        if (playing && framePositioning == null) {
            stopPlayer();
        }

        // Frame-skip seek turns the overlay off for the rest of the clip.
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.FRAME_SKIP_SEEK)) {
            seekFallback = true;
        }
        mediaPosition += delta * 1000000L;
        if (mediaPosition < 0) mediaPosition = 0;
        else if (mediaPosition > duration) {
            mediaPosition = duration;
        }
        if (!seekFallback) {
            ((Canvas) displayable).repaint(0, canvasHeight - 20, canvasWidth, 20);
            ((Canvas) displayable).serviceRepaints(); // let system draw everything
        }
    }

    // player listener
    public final void playerUpdate(Player source, String event, Object eventData) {
        // At the end of an item, the next one plays if there is one; otherwise the screen closes,
        // recording the position, and goes back.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            if (playlist.hasNext()) {
                advancePlaylist();
            }
            else {
                close(true, true);
                goBack();
            }
        } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            // The level is kept so startAt can apply it to the next player.
            savedVolume = volumeControl.getLevel();
        } else if (event.equals(PlayerListener.STARTED)) {
            // Switches the menu to pause at once and again on the UI thread through callSerially.
            MidletScreen.getDisplay().callSerially(new Runnable() {
                public final void run() {
                    clearCommands();
                    displayable.addCommand(pauseCommand);
                }
                });
            clearCommands();
            displayable.addCommand(pauseCommand);

        } else if (event.equals(PlayerListener.STOPPED)) {
            MidletScreen.getDisplay().callSerially(
                    new Runnable() {

                        // Paused menu: resume, restart, next clip only if more items remain, the
                        // command for the other screen mode, mute or sound commands by mute state,
                        // and the chapters of the clip that plays.
                        public final void run() {
                            // Builds the paused menu on the UI thread, which needs a non-null
                            // volumeControl.
                            displayable.removeCommand(pauseCommand);
                            displayable.addCommand(resumeCommand);
                            if (playlist.hasNext())
                                displayable.addCommand(nextClipCommand);
                            displayable.addCommand(restartCommand);
                            displayable.addCommand(fullScreen ? normalScreenCommand : toggleScreenCommand);
                            displayable.removeCommand(fullScreen ? toggleScreenCommand : normalScreenCommand);
                            if (volumeControl.isMuted()) {
                                displayable.addCommand(enableSoundCommand);
                            } else {
                                displayable.addCommand(muteCommand);
                                displayable.addCommand(volumeUpCommand);
                                displayable.addCommand(volumeDownCommand);
                            }

                            if (DeviceConfiguration.isKeyMapped(DeviceProfile.SEQUENTIAL_SEEK)) {
                                displayable.addCommand(fastForwardCommand);
                                displayable.addCommand(rewindCommand);
                            }
                            buildChapterCommands();
                            for (int i = 0; chapterCommands != null && i < chapterCommands.length; i++)
                                displayable.addCommand(chapterCommands[i]);

                            // playing still true means the stop did not come through stopPlayer;
                            // with an unknown duration or media time 0, the screen then closes and
                            // goes back.
                            if (playing && (player.getDuration() == -1 || player.getMediaTime() ==0)) {
                                    log.info("stopped because of incoming call");
                                    close(true, true);
                                    goBack();
                            }
                        }
                    }
                    );
        }
    }

    /**
     * Runs on the listener's thread. It records where the finished item ended without releasing
     * the lock, then opens and starts the next item; if that fails, the new item is marked played,
     * the lock is released and the screen is left.
     */
    private void advancePlaylist() {
        close(true, false);
        playlist.next();

        try {
            openPlayer();
            startAt(-1);
        } catch (Throwable t) {
            log.error("play next err", t);
            close(false, true);
            goBack();
        }
    }
}
