package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.SynchMIDlet$1;
import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandFactory;
import com.talnoro.poc.client.interaction.ChapterList;
import com.talnoro.poc.client.interaction.InMediaCommand;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.interaction.TimeRange;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.playback.Playlist;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.configuration.ConfigKeys;
import com.talnoro.poc.client.util.configuration.Configuration;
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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that plays the items of a playlist on a canvas.
 */
public final class VideoScreen extends MidletScreen implements PlayerListener {

   /** system log */
   private static Logger log = Logger.getLogger("Med");

   /** player commands */
   private static final Command resumeCommand = new Command("Resume", Command.SCREEN, 3);
   private static final Command pauseCommand = new Command("Pause", Command.SCREEN, 3);
   private static final Command restartCommand = new Command("Restart", Command.SCREEN, 3);
   private static final Command toggleScreenCommand = new Command("Toggle Screen (Up)", Command.SCREEN, 3);
   private static final Command normalScreenCommand = new Command("Normal Screen", Command.SCREEN, 3);
   private static final Command muteCommand = new Command("Mute (0)", Command.SCREEN, 3);
   private static final Command enableSoundCommand = new Command("Enable Sound (0)", Command.SCREEN, 3);
   private static final Command volumeUpCommand = new Command("Volume up (->)", Command.SCREEN, 3);
   private static final Command volumeDownCommand = new Command("Volume down (<-)", Command.SCREEN, 3);
   private static final Command fastForwardCommand = new Command("Fast Forward (#)", Command.SCREEN, 3);
   private static final Command rewindCommand = new Command("Rewind (*)", Command.SCREEN, 3);

   /** jsr135 player */
   private Player player = null;

   /** fullscreen status */
   private boolean fullScreen = false;

   /** main interaction manager */
   private InteractionManager interactionManager = InteractionManager.getInstance();

   /** media cache */
   private RmsStorage mediaStorage = StorageManager.getInstance().getBinaryStore();

   /** the media to play */
   private Playlist playlist;

   /** stream used by the player */
   private InputStream mediaStream;

   /** the volume control if any */
   private VolumeControl volumeControl;

   /** the video control if any */
   private VideoControl videoControl;

   /** frame positioning control */
   private FramePositioningControl framePositioning;

   /** menu containing control commands */
   private Command[] menu;

   /** saved volume for restart */
   private int savedVolume = -1;

   /** true if player is currently playing */
   private boolean playing;

   /** width of the display */
   private int displayWidth;

   /** height of the display */
   private int displayHeight;

   /** media display status update task */
   private Thread statusThread;

   /** keep-alive thread */
   private Thread keepAliveThread;

   /** true if status should be updated */
   private boolean updatingStatus;

   /** true if keep alive task is running */
   private boolean keepAliveRunning;

   /** media duration if known */
   private long mediaDuration = -1;

   /** current media position */
   private long mediaPosition = -1;

   /** font to use for time display */
   Font timeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /** width of the video display */
   private int videoWidth;

   /** height of the video display */
   private int videoHeight;

   /** used to disable status update if frame seek is known not to work */
   private boolean frameSeekFailed;

   /** pending skip in seconds targeted by user keypress during chapter seek */
   private int pendingSkip;

   /** canvas */
   private class VideoCanvas extends Canvas {

      /** Create new canvas */
      VideoCanvas() {
         displayWidth = getWidth();
         displayHeight = getHeight();
      }

      /**
       * UI callback to draw the screen.
       *
       * @param g graphics to use
       */
      protected final void paint(Graphics g) {
         g.setColor(0x00000000);
         g.fillRect(0, 0, displayWidth, displayHeight);

         // redraw status if visible
         if (!fullScreen && statusThread != null && !frameSeekFailed) {
            // Nothing is drawn until a positive position is known.
            if (mediaPosition > 0) {
               g.setColor(0x00FFFFFF);
               g.setFont(timeFont);
               g.drawString(formatTime(mediaPosition) + "/" + formatTime(mediaDuration),
                     displayWidth, displayHeight - 20, Graphics.TOP | Graphics.RIGHT);
            }
         }
      }

      /**
       * Scales video when screen size changes.
       * <p>See MIDP2.0 javadoc.
       *
       * @param width new width
       * @param height new height
       */
      public final void sizeChanged(int width, int height) {
         displayWidth = getWidth();
         displayHeight = getHeight();
         try {
            // Failures are ignored; this can run before a video control exists.
            scaleVideoFrame();
         } catch (Throwable t) {
         }
         repaint();
      }

      /**
       * Respond to key repeats.
       *
       * @param keyCode the key code
       */
      protected final void keyRepeated(int keyCode)  {
         int shift = 0;
         if (Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS)) {
            // Chapter keys need a known duration to clamp the target.
            if (mediaDuration == -1) return;
            if (keyCode == Canvas.KEY_POUND) {
               shift = 10;
            } else if (keyCode == Canvas.KEY_STAR) {
               shift = -10;
            } else {
               return;
            }
            seekBy(shift);
         }
      }

      /**
       * Apply the seek and start playback.
       *
       * @param keyCode the key code
       */
      protected final void keyReleased(int keyCode) {
         if (Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS)) {
            if (mediaDuration == -1) return;
            if ((keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR)) {
               applySeek();
            }
         }
      }

      /**
       * UI callback to process key presses.
       * <p>See MIDP2.0 javadoc.
       *
       * @param keyCode the key pressed
       */
      protected final void keyPressed(int keyCode) {
         try {
             // All key handling requires a volume control; without one, keys do nothing.
             if (volumeControl != null) {
                 int gameAction = getGameAction(keyCode);
                 if (gameAction == Canvas.RIGHT) {
                     int level = volumeControl.getLevel();
                     // Volume steps by 10; JSR-135 clamps the level to 0 to 100.
                     volumeControl.setLevel(level + 10);
                     return;
                 } else if (gameAction == Canvas.LEFT) {
                     int level = volumeControl.getLevel();
                     volumeControl.setLevel(level - 10);
                     return;
                 } else if (gameAction == Canvas.FIRE) {
                     if (player.getState() == Player.STARTED) {
                         pausePlayback();
                     } else {
                         resumePlayback();
                     }
                     return;
                 } else if (gameAction == Canvas.UP) {
                     fullScreen = !fullScreen;
                     applyFullScreen(fullScreen);
                     return;
                 } else if ((keyCode == Canvas.KEY_NUM0)) {
                     volumeControl.setMute(!volumeControl.isMuted());
                     return;

                     // handle fast forward
                 } else if ((Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS) &&
                       keyCode == Canvas.KEY_POUND) && mediaDuration != -1) {
                     seekBy(10);
                     return;

                     // handle rewind
                 } else if ((Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS) &&
                       keyCode == Canvas.KEY_STAR) && mediaDuration != -1) {
                     seekBy(-10);
                     return;
                 }
                 // Number keys first try an in-media command active at the current time; only when
                 // none matches are they treated as a chapter hop.
                 if (!handleInMediaKey(keyCode)) {
                     hopToChapter(keyCode);
                 }
             }
         } catch (Throwable t) {
            log.logWithThrowable("key press command failed", t);
         }
      }

      /**
       * Asks to regenerate status screen
       */
      public final void refreshScreen() {
         // Only the 20-pixel status strip is repainted.
         if (!frameSeekFailed) {
            ((VideoCanvas) displayable).repaint(0, displayHeight - 20, displayWidth, 20);
            serviceRepaints();
         }
      }
   }

   /**
    * Create new midlet screen with default name 'vid'
    *
    * @param parent parent midlet for screen switching
    */
   public VideoScreen(MIDlet parent) {
      super(parent, "vid");
      VideoCanvas canvas = new VideoCanvas();
      canvas.repaint();
      displayable = canvas;

      // Initially only back and pause are shown; player state events change the rest.
      menu = new Command[] {
         backCommand,
            pauseCommand,
      };
   }

   /**
    * Sets the playlist and initializes the next item
    *
    * @param playlist the playlist
    */
   public final void loadPlaylist(Playlist playlist) throws MediaException {
      // An empty playlist is rejected after being stored; otherwise the first item becomes
      // current.
      this.playlist = playlist;
      if (!playlist.hasNext()) {
         throw new MediaException("empty playlist");
      }
      playlist.advance();
      buildHopCommands();
   }

   /**
    * Recreates the canvas displayable if needed.
    */
   protected final void refreshScreen() {
      if (displayable == null) {
         displayable = new VideoCanvas();
      }
   }

   /**
    * Returns the commands to be displayed on screen.
    *
    * @return command list
    */
   protected final Command[] createCommands() {
      return menu;
   }

   /**
    * Processes UI commands.
    *
    * @param comm the command
    * @param disp the screen
    */
   public final void commandAction(Command comm, Displayable disp) {
      // Commands from any other displayable are ignored.
      if (disp == displayable) {
         try {
            if (comm == backCommand) {
               // Closing saves the position before leaving the screen.
               close(true);
               goBack();
            } else if (comm == pauseCommand) {
               pausePlayback();
            } else if (comm == resumeCommand) {
               resumePlayback();
            } else if (comm == restartCommand) {
               // Restart stops and plays again from time 0.
               stopPlayer();
               startPlayback(0);
            } else if (comm == normalScreenCommand) {
               fullScreen = false;
               applyFullScreen(false);
               resumePlayback();
            } else if (comm == toggleScreenCommand) {
               fullScreen = true;
               applyFullScreen(true);
               resumePlayback();
            } else if (comm == muteCommand) {
                displayable.removeCommand(muteCommand);
                displayable.addCommand(enableSoundCommand);
                muteAudio();
            } else if (comm == enableSoundCommand) {
                displayable.removeCommand(enableSoundCommand);
                displayable.addCommand(muteCommand);
                // Volume steps are hidden when sound is re-enabled; STOPPED adds them back.
                displayable.removeCommand(volumeUpCommand);
                displayable.removeCommand(volumeDownCommand);
                unmuteAudio();
            } else if (comm == volumeUpCommand) {
                int level = volumeControl.getLevel();
                volumeControl.setLevel(level + 20);
            } else if (comm == volumeDownCommand) {
                int level = volumeControl.getLevel();
                volumeControl.setLevel(level - 20);
            } else if (hopCommands != null) {
                for (int i=0; i< hopCommands.length; i++) {
                    if (comm  == hopCommands[i]) {
                        // Command i maps to key KEY_NUM1 + i, and hopToChapter accepts only keys
                        // up to KEY_NUM9, so only the first nine hop commands have any effect.
                        hopToChapter(Canvas.KEY_NUM1 + i);
                    }
                }
            }
         } catch (Throwable t) {
            log.logWithThrowable("video command err", t);
         }
      }
   }

   /**
    * Pauses the player
    */
   private void pausePlayback() {
      stopPlayer();
   }

   /**
    * Resumes playback; closes the player and shows an alert on failure.
    */
   private void resumePlayback() throws MediaException {
      try {
         // -1 continues from the current position.
         startPlayback(-1);
      } catch (MediaException ae) {
         close(true);
         Alert alert = new Alert(
            null, "Error playing media", null, AlertType.INFO);
         alert.setTimeout(5000);
         showScreenAlert(alert);
      }
   }

   /**
    * Removes commands that should only appear when a player is started.
    */
   private void removeControlCommands() {
      displayable.removeCommand(resumeCommand);
      displayable.removeCommand(restartCommand);
      displayable.removeCommand(muteCommand);
      displayable.removeCommand(enableSoundCommand);
      displayable.removeCommand(volumeUpCommand);
      displayable.removeCommand(volumeDownCommand);
      displayable.removeCommand(toggleScreenCommand);
      displayable.removeCommand(normalScreenCommand);
      // Seek commands only exist when chapter keys are enabled.
      if (Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS)) {
         displayable.removeCommand(fastForwardCommand);
         displayable.removeCommand(rewindCommand);
      }
   }

   /**
    * Mutes the volume if supported by the device.
    */
   private void muteAudio() {
      volumeControl.setMute(true);
   }

   /**
    * Unmutes the volume if supported by the device.
    */
   private void unmuteAudio() {
      volumeControl.setMute(false);
   }

   /**
    * Handles in-media hops
    */
   private boolean handleInMediaKey(int keyCode) {
      if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9)) {
         if (playlist.getCurrent().getInMediaCommands().size() == 0 ||
             player == null) return false;
         long mediaTime = player.getMediaTime();
         // The first second of media is ignored. After that the time is truncated to whole seconds
         // (12,500,000 becomes 12) and compared inclusively with each range's start and end.
         if (mediaTime < 1000000) return false;
         // KEY_NUM1 to KEY_NUM9 map to 1 to 9, matched against the command's number string.
         int number = keyCode - Canvas.KEY_NUM1 + 1;
         int curTime = (int) (mediaTime/1000000);
         InMediaCommand[] commands = playlist.getCurrent().getInMediaCommands().getItems();
         for (int i=0; i<commands.length; i++) {
            final InMediaCommand inMedia = commands[i];
            TimeRange timeRange = inMedia.getRange();
            if (timeRange.getStart() <= curTime && curTime <= timeRange.getEnd() && number == Integer.parseInt(inMedia.getNumber())) {
               final Object inMediaLock = new Object();
               Thread thread = new Thread(new Runnable() {
                  public void run() {
                     try {
                        showMessage("Executing inMediaCommand...", true);
                        UserCommand command = CommandFactory.create(inMedia);
                        interactionManager.handleCommand(this, command);
                        showTimedMessage("Done.", true, 1000);
                     } catch (MediaException me) {
                        log.logWithThrowable("inMediaCommand err", me);
                     }
                  }
               });
               thread.start();
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Shows message, optionally pausing the media.
    *
    * @param text the message text
    * @param pause if true pauses playback
    * @throws MediaException if playlist play fails
    */
   private void showMessage(String text, boolean pause) throws MediaException {
      showTimedMessage(text, pause, -1);
   }

   /**
    * Shows message for a timed period, optionally pausing the media.
    *
    * @param text the message text
    * @param pause if true pauses playback
    * @param timeout length of time to show alert
    * @throws MediaException if playlist play fails
    */
   private void showTimedMessage(String text, boolean pause, int timeout) throws MediaException {
      if (pause) {
         stopPlayer();
      }
      Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
      alert.setTimeout(timeout);
      showAlertNow(alert);
      // With a timeout, the calling thread is blocked for that long and then the player is
      // restarted. With -1 the alert stays until dismissed and the player stays stopped.
      if (timeout != -1) {
         try {
            Thread.sleep(timeout);
         } catch (InterruptedException ie) {}
         player.start();
      }
   }

   /**
    * Hop to a specific chapter if available.
    */
   private void hopToChapter(int keyCode) {
      // reset player and go
      if (keyCode >= Canvas.KEY_NUM1 && Canvas.KEY_NUM9 >= keyCode) {
         if (player == null) return;
         int size = playlist.getCurrent().getChapters().size();
         if (size == 0) return;

         // Chapters are zero-based here: KEY_NUM3 gives hop 2 and needs at least three chapters.
         int hop = keyCode - Canvas.KEY_NUM1;
         if (hop + 1 > size) return;

         // The chapter start is passed unchanged to setMediaTime through startPlayback.
         long offset = playlist.getCurrent().getChapters().get(hop).getStart();

         try {
            stopPlayer();
            startPlayback(offset);
         } catch (MediaException me) {
            log.logWithThrowable("hop err", me);
         }
      }
   }

   /**
    * Build a list of commands corresponding to chapter hops.
    */
   private void buildHopCommands() {
      ChapterList list = playlist.getCurrent().getChapters();
      if (list.size() == 0) return;
      TimeRange[] timeRanges = list.items();
      // Left unchanged when the current item has no chapters.
      hopCommands = new Command[timeRanges.length];
      for (int i=0; i<timeRanges.length; i++) {
         TimeRange timeRange = timeRanges[i];
         // Labels are one-based, for example "1: " followed by the chapter title.
         String commandName = Integer.toString(i+1) + ": " + timeRange.getTitle();
         hopCommands[i] = new Command(commandName, Command.ITEM, 1);
      }
   }

   private Command[] hopCommands = null;

   /**
    * Sets fullscreen mode.
    *
    * @param mode true for fullscreen
    */
   public final void setFullScreen(boolean mode) {
      this.fullScreen = mode;
   }

   /**
    * Opens the player for the current item and sets up the video display.
    *
    * @throws MediaException if media fails to setup
    * @throws IOException if failure occurs while reading media
    */
   public final void showSettings() throws MediaException, IOException {
      try {

         // alloc the player and set default options
         MemoryUtil.collectGarbage();
         log.logMemoryWithTag("open video canvas");
         ((Canvas) displayable).setFullScreenMode(false);
         fullScreen = false;
         frameSeekFailed = false;
         // Creates a player only if none exists; close sets it back to null for the next item.
         synchronized(this) {
            if (player == null) {
               player = createPlayer();
               player.addPlayerListener(this);
            }
         }

         // Controls can only be read once the player is realized, and the duration is read after
         // prefetch.
         player.realize();
         videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");

         // get the volume control if it exists
         Control[] controls = ((Controllable) player).getControls();
         for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof VolumeControl) {
                volumeControl = (VolumeControl) controls[i];
            }
            if (controls[i] instanceof FramePositioningControl) {
               framePositioning = (FramePositioningControl) controls[i];
            }
         }

         MemoryUtil.collectGarbage();
         log.logMemoryWithTag("prefetch media");
         player.prefetch();
         // Player.TIME_UNKNOWN (-1) here disables the chapter keys, seeking and the status thread.
         mediaDuration = player.getDuration();

         if (videoControl != null) {
            // USE_DIRECT_VIDEO draws onto the canvas held in displayable.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, displayable);
            scaleVideoFrame();
            videoControl.setVisible(true);
         }

         // give chance for pause
         if (videoControl == null) {
            displayable.addCommand(pauseCommand);
         }
      } catch (IOException ae) {
         log.logWithThrowable("open err", ae);
         // Releases the player and stream and records the item state without a position, then
         // rethrows.
         close(false);
         throw ae;
      }  catch (MediaException e) {
          log.logWithThrowable("open err", e);
          close(false);
          throw e;
      }  catch (RuntimeException re) {
         log.logWithThrowable("caught runtime exception in video canvas", re);
         throw re;
      }

      /* set start time if any, when it is more than three seconds
       * before the end of the media or the duration is unknown.
       */
      try {
         long position = playlist.getCurrent().getStartPosition();
         // Both 0 and -1 mean there is no stored start position.
         if (position != 0 && position != -1) {
            // Times are in microseconds, so 3000000 is three seconds. For example, with a duration
            // of 60,000,000 and a start of 58,000,000, only 2,000,000 remain and no seek is done.
            boolean canSeek = mediaDuration == -1 || mediaDuration - position > 3000000;
            if (canSeek) {
               player.setMediaTime(position);
            }
         }
      } catch (MediaException me) {
         log.logWithThrowable("open err", me);
      }

   }

   /**
    * Scale video frame to fit display size.
    */
   private void scaleVideoFrame() throws MediaException {
      float videoHeight = videoControl.getSourceHeight();
      float videoWidth = videoControl.getSourceWidth();
      // Without scaleVideo, the source size is used as is and no display location is set.
      if (!Settings.getBoolean("scaleVideo")) {
         this.videoHeight = (int)videoHeight;
         this.videoWidth = (int)videoWidth;
         return;
      }
      // The bottom 20 pixels are kept for the time line drawn by paint, unless in fullscreen or
      // when frame seek failed. For example, a 320-pixel display leaves 300 for video.
      float height = (fullScreen || frameSeekFailed) ? displayHeight : displayHeight - 20;
      float width = displayWidth;
      // The source is scaled up or down to the limiting side. For example, 176x144 into 240x300
      // gives scale 1.36 and 240x196.
      float scale = Math.min(width/videoWidth, height/videoHeight);
      this.videoWidth = (int)(scale * videoWidth);
      this.videoHeight = (int)(scale * videoHeight);
      // Centering is applied only when the frame fits; fullscreen uses the origin.
      if (this.videoWidth <= width && this.videoHeight <= height) {
         if (!fullScreen) {
            int x = (int)(width - this.videoWidth) / 2;
            int y = (int)(height - this.videoHeight) / 2;
            videoControl.setDisplayLocation(x, y);
         } else {
            videoControl.setDisplayLocation(0, 0);
         }
      }
      videoControl.setDisplaySize(this.videoWidth, this.videoHeight);
   }

   /**
    * Creates a media player.
    *
    * @return the player
    * @throws IOException if failure occurs while reading media
    * @throws MediaException if media fails to setup
    */
   private Player createPlayer() throws IOException, MediaException {
      Player player = null;
      String source = playlist.getCurrent().getSource().getUrl();
      InputStream in = null;
      String mime = Configuration.isEnabled(ConfigKeys.FORCE_MPEG_MIME_TYPE) ? "video/mpeg" :
              playlist.getCurrent().getSource().getMimeType();
      log.log("create player: " + source + " mime:" + mime);
      // Sources starting with "rms" come from the local store, read whole into memory unless
      // multiblkStrms is set. Only this check ignores case; the URL is opened as it is.
      if (source.toLowerCase().startsWith("rms")) {
         if (!Settings.getBoolean("multiblkStrms")) {
            in = new ByteArrayInputStream(mediaStorage.getResource(source));
         } else {
            InputConnection conn = mediaStorage.openStream(source, -1);
            in = conn.openInputStream();
         }
         // Kept so close can close the stream after the player.
         mediaStream = in;
         player = Manager.createPlayer(mediaStream, mime);
      } else if (Configuration.isEnabled(ConfigKeys.DIRECT_URL_PLAYER)) {
         // The player opens the URL itself, so no stream is kept.
         player = Manager.createPlayer(source);
      } else {
         InputConnection conn = mediaStorage.openStream(source, -1);
         in = conn.openInputStream();
         mediaStream = in;
         player = Manager.createPlayer(mediaStream, mime);
      }
      return player;
   }


   /**
    * Starts playback.
    *
    * @param startTime the start offset to start at
    */
   public final void startPlayback(long startTime) throws MediaException {

      // Without an open player this does nothing.
      if (player == null) {
         return;
      }

      try {
         if (startTime != -1) {
            mediaPosition = player.setMediaTime(startTime);
         }

         // use the last volume if any, in case user has changed it
         if (savedVolume != -1) {
            // savedVolume is only set from VOLUME_CHANGED, which reads volumeControl.
            volumeControl.setLevel(savedVolume);
         }

         // start playback
         player.start();
         // The status thread is started before playing is set and only refreshes once it sees
         // playing.
         startScreenUpdates();
         playing = true;
         startKeepAlive();
      } catch (MediaException me) {
         log.logWithThrowable("video start err", me);
         // The player is closed and dropped, so later playback calls do nothing until showSettings
         // opens a new one.
         player.close();
         player = null;
         playing = false;
         throw me;
      } catch (Throwable t) {
         log.logWithThrowable("video start err", t);
         player.close();
         player = null;
         playing = false;
         // Other failures are wrapped so callers only handle MediaException.
         throw new MediaException("video canvas start failed");
      }
   }

   /**
    * Starts the keep-alive thread that sets the lights every three seconds while playing.
    */
   private void startKeepAlive() {
      // Only one keep-alive thread runs at a time.
      if (keepAliveThread != null) return;
      keepAliveThread = new Thread(new Runnable() {
         public void run() {
            // The setting is read once. When disabled, the thread ends at once but stays
            // referenced until stopKeepAlive.
            if (Configuration.isEnabled(ConfigKeys.KEEP_ALIVE)) {
               while (keepAliveRunning) {
                  try {
                     Thread.sleep(3000);
                     if (playing) {
                        setLights(90);
                     }
                  } catch (InterruptedException e) { ; }
               }
            }
         }
      });
      // Set before start so the loop does not see false and exit at once.
      keepAliveRunning = true;
      keepAliveThread.start();
   }

   /**
    * Stops the keep alive thread.
    */
   private void stopKeepAlive() {
      if (keepAliveThread != null) {
         keepAliveRunning = false;
         // Interrupt wakes the thread from its three-second sleep.
         keepAliveThread.interrupt();
         keepAliveThread = null;
      }
   }

   /**
    * Starts status management thread.
    */
   private void startScreenUpdates() {
      // only start if not already started
      if (statusThread != null) return;
      // The status thread runs only when the duration is known.
      if (mediaDuration != -1) {
         statusThread = new Thread(new Runnable() {
               public void run() {
                  while (player != null && updatingStatus) {
                     try {
                        // No updates while a seek is pending, when stopped, in fullscreen, or
                        // after frame seek failed.
                        if (!frameSeekFailed && playing && pendingSkip == 0 && !fullScreen) {
                           long nextV = player.getMediaTime();
                           // 0, -1 and the full duration are ignored, so the last good position
                           // stays shown.
                           if (nextV != 0 && nextV != -1 && nextV != mediaDuration) {
                              mediaPosition = nextV;
                           }
                           // repainted on the UI thread, which may be waiting in
                           // stopScreenUpdates for this thread to end
                           runOnUiThread(new Runnable() {
                              public void run() {
                                 ((VideoCanvas) displayable).refreshScreen();
                              }
                           });
                        }
                        do {
                           try {
                              Thread.sleep(1000);
                           } catch (InterruptedException i) {
                              // don't care if interrupted
                          }
                           // wait while stopped in fullscreen mode
                        } while (player != null && !playing && updatingStatus && fullScreen);
                     } catch (Exception t) {
                        // Any other exception ends the thread; non-exception throwables are logged
                        // and the loop goes on.
                        if (t instanceof InterruptedException) continue;
                        log.log("screen update task failed");
                        log.logException(t);
                        return;
                     } catch (Throwable t) {
                        log.log("screen update task failed");
                        log.logException(t);
                     }
                  }
               }
            });
         // Set before start so the loop condition holds on first entry.
         updatingStatus = true;
         statusThread.start();
      }
   }

   /**
    * Stops the status update thread.
    */
   private void stopScreenUpdates() {
      if (statusThread != null) {
         // Cleared only after a successful join; if the join is interrupted the reference stays,
         // and no second thread is started.
         updatingStatus = false;
         statusThread.interrupt();
         try {
            statusThread.join();
            statusThread = null;
         } catch (InterruptedException ie) {
            log.log("failed to join status thread");
         }
      }
   }

   /**
    * This is called when MIDlet releases the screen.
    */
   public final synchronized void close(boolean savePosition) {
      // Cleared first so the STOPPED handler does not treat this stop as an unexpected one.
      playing = false;
      try {
         stopPlayer();
      } finally {
         // Threads, player and stream are released even if stopping fails.
         stopScreenUpdates();
         stopKeepAlive();
         if (player != null) {
            try {
                // Deallocate before close; errors are ignored so cleanup goes on.
                player.deallocate();
                player.close();
            } catch (Throwable t) { ; }
            player = null;
            MemoryUtil.collectGarbage();
         }
         if (mediaStream != null) {
            try {
               mediaStream.close();
            } catch (IOException ioe) {}
            mediaStream = null;
         }
      }
      try {
         // With savePosition, the last displayed position is stored with the item.
         if (savePosition) {
            MbinManager.getInstance().setItemSizeAndState(
                  playlist.getCurrent(), mediaPosition, 3);
         } else {
            MbinManager.getInstance().updateItemState(
                  playlist.getCurrent(), 3);
         }
         InteractionManager.getInstance().logItemPlayed(
               playlist.getCurrent(), 3);
      } catch (ClientException ce) {
         log.logWithThrowable("log playback err", ce);
      }

      // Reset only after the position has been recorded above.
      mediaPosition = -1;
      SyncManager.getInstance().unregister("Media playback" + '5', synchCallback);
      synchCallback = null;
   }

   /**
    * Stops the player if there is one.
    */
   private void stopPlayer() {
      if (player != null) {
         try {
            // Cleared before stop, so the STOPPED handler sees a user stop.
            playing = false;
            player.stop();
         } catch (MediaException me) {
            log.logWithThrowable("pause err", me);
         }
      }
   }

   /**
    * Applies fullscreen mode to the canvas
    *
    * @param mode true for fullscreen mode
    */
   private void applyFullScreen(final boolean mode) {
      try {
         ((Canvas) displayable).setFullScreenMode(mode);
         // Any failure, including a missing video control, is ignored.
         videoControl.setDisplayFullScreen(mode);
         scaleVideoFrame();
      } catch (Throwable t) { ; }
   }


   /** Formats micro-seconds in [hh:]mm:ss format. */
   private static String formatTime(long microSec) {
      // Microseconds to whole seconds, then wrapped: 3,725,000,000 gives 3725 seconds, shown as
      // "01:02:05". Hours wrap at 24 and are left out when zero, so 65 seconds shows "01:05".
      long totalSeconds = microSec/1000000;
      int secLeft = (int) (totalSeconds % 60);
      int minLeft = (int) (totalSeconds/60%60);
      int hrLeft = (int) (totalSeconds/3600%24);
      String sec = (secLeft< 10 ? "0":"") + secLeft;
      String min = (minLeft < 10 ? "0":"") + minLeft;
      String hr = (hrLeft < 10 ? "0":"") + hrLeft;
      String result = "";
      if (hrLeft != 0) {
         result = hr + ":";
      }
      result = result + min + ":" + sec;
      return new String(result);
   }

   /** synch callback */
   private SynchMIDlet$1 synchCallback;

   /**
    * Sets synchronization callback.
    *
    * @param syncCallback the synchronization callback to set
    */
   public final void setSynchCallback(SynchMIDlet$1 syncCallback) {
      this.synchCallback = syncCallback;
   }

   /**
    * Applies the pending seek.
    */
   private synchronized void applySeek() {
      if (framePositioning == null) {
         try {
            // setMediaTime returns the time actually reached, which becomes the new displayed
            // position.
            mediaPosition = player.setMediaTime(mediaPosition);
            startPlayback(-1);
         } catch (MediaException me) {
         }
      } else if (Configuration.isEnabled(ConfigKeys.FRAME_SEEK_MODE)) {
         framePositioning.skip(pendingSkip*6);
      } else {
         long curTime = player.getMediaTime();
         int curFrame = framePositioning.mapTimeToFrame(curTime);
         int nextFrame = framePositioning.mapTimeToFrame(mediaPosition);
         // mapTimeToFrame returns -1 when it cannot map a time. Setting frameSeekFailed then hides
         // the time display and stops the status refreshes.
         if (curFrame == -1 || nextFrame == -1) {
            frameSeekFailed = true;
         } else {
            // The skip is relative, so a negative difference moves backwards.
            framePositioning.skip(nextFrame - curFrame);
         }
      }
      // Cleared on every path so the status thread resumes updating.
      pendingSkip = 0;
   }

   /**
    * Seek forwards or backwards in the video.
    */
   private synchronized void seekBy(int seconds) {
      // Seconds build up across key repeats until keyReleased calls applySeek, which resets this
      // to 0. While it is non-zero the status thread stops overwriting mediaPosition, so the seek
      // target stays on screen.
      pendingSkip += seconds;
      // Without frame positioning the player is paused while seeking, and applySeek restarts it at
      // the new position.
      if (playing && framePositioning == null) {
         stopPlayer();
      }
      if (Configuration.isEnabled(ConfigKeys.FRAME_SEEK_MODE)) {
         frameSeekFailed = true;
      }
      // Position is in microseconds; the long multiply avoids int overflow. For example,
      // 50,000,000 plus 10 seconds gives 60,000,000, and the result is then clamped to the range 0
      // to mediaDuration.
      mediaPosition += seconds*1000000L;
      if (mediaPosition < 0) {
         mediaPosition = 0;
      } else if (mediaPosition > mediaDuration) {
         mediaPosition = mediaDuration;
      }
      ((VideoCanvas) displayable).refreshScreen();
   }

   /**
    * JSR-135 callback that fires on player status notifications.
    *
    * @param player the player that fired this callback
    * @param event the name of the event
    * @param eventData the event data
    */
   public final void playerUpdate(Player player, String event, Object eventData) {

      // play next item if available
      if (event.equals(PlayerListener.END_OF_MEDIA)) {
         // Moves on to the next item with a freshly opened player, once the finished one is closed
         // with the sync callback kept for the next. If that fails, playback closes without saving
         // position and the screen goes back.
         if (playlist.hasNext()) {
            SynchMIDlet$1 callback = synchCallback;
            synchCallback = null;
            close(true);
            synchCallback = callback;
            playlist.advance();
            try {
               showSettings();
               startPlayback(-1);
            } catch (Throwable cae) {
               log.logWithThrowable("play next err", cae);
               close(false);
               goBack();
            }
         } else {
            close(true);
            goBack();
         }

      // record current volume in case it is changed
      } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
         // Reapplied by startPlayback so a restarted player keeps the user's level.
         savedVolume = volumeControl.getLevel();

      // show pause command if state changes to started
      } else if (event.equals(PlayerListener.STARTED)) {
         // Commands are reset now on the listener thread and again later on the UI thread.
         // Removing the control commands first leaves pause as the only player command.
         getDisplay().callSerially(new Runnable() {
            public void run() {
               removeControlCommands();
               displayable.addCommand(pauseCommand);
            }
         });

         // reset commands
         removeControlCommands();
         displayable.addCommand(pauseCommand);

      // show start commands if user stopped playback
      } else if (event.equals(PlayerListener.STOPPED)) {
         getDisplay().callSerially(new Runnable() {
            public void run() {
               displayable.removeCommand(pauseCommand);
               displayable.addCommand(resumeCommand);
               displayable.addCommand(restartCommand);

               displayable.addCommand(fullScreen ? normalScreenCommand : toggleScreenCommand);
               displayable.removeCommand(fullScreen ? toggleScreenCommand : normalScreenCommand);
               // The menu offers unmute when muted, otherwise mute and the volume steps.
               if (volumeControl.isMuted()) {
                  displayable.addCommand(enableSoundCommand);
               } else {
                  displayable.addCommand(muteCommand);
                  displayable.addCommand(volumeUpCommand);
                  displayable.addCommand(volumeDownCommand);
               }
               if (Configuration.isEnabled(ConfigKeys.CHAPTER_KEYS)) {
                  displayable.addCommand(fastForwardCommand);
                  displayable.addCommand(rewindCommand);
               }

               /* stopped while still marked as playing, likely because of
                * an incoming call: close the player and go back to the
                * previous screen
                */
               if (playing && (VideoScreen.this.player.getDuration() == -1
                     || VideoScreen.this.player.getMediaTime() == 0)) {
                  // Playing is still true only if the player stopped without going through
                  // stopPlayer, which clears the flag before calling stop. With an unknown
                  // duration or a media time of zero, the item is closed with its position saved
                  // and the screen goes back.
                  log.log("stopped because of incoming call");
                  close(true);
                  goBack();
               }
            }
         });
      }
   }
}
