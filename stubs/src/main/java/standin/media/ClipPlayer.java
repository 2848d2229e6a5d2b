/*
 * Stand-in for the phone's video player (an MMAPI Player for video clips), which MicroEmulator
 * lacks: javax.microedition.media.Manager hands it the clip types. It shows no picture. It reads
 * the clip it is given (3GP/MP4): the movie header box 'mvhd' gives the duration, the video
 * track's header 'tkhd' the picture size and its sample size box 'stsz' the number of frames.
 * While started, the media time advances with the wall clock; at the end the player stops and
 * tells its listeners END_OF_MEDIA. It offers VideoControl, VolumeControl and
 * FramePositioningControl.
 */
package standin.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public final class ClipPlayer implements Player {

    public static boolean plays(String type) {
        return "video/3gpp".equals(type) || "video/mpeg".equals(type) || "video/mp4".equals(type);
    }

    private final String type;
    /** Microseconds. */
    private final long duration;
    private final int frames;
    private final int width;
    private final int height;

    private int state = UNREALIZED;
    /** The media time when the player last started or was positioned, in microseconds. */
    private long baseTime;
    /** System.currentTimeMillis() when the player last started. */
    private long startedAt;
    private Thread clock;

    private int level = 100;
    private boolean muted;

    private final Vector listeners = new Vector();
    private final MIDlet midlet = MIDletBridge.getCurrentMIDlet();

    private final Control[] controls = {new Video(), new Volume(), new Frames()};

    public ClipPlayer(InputStream in, String type) throws IOException, MediaException {
        this.type = type;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        byte[] clip = bytes.toByteArray();
        long[] found = new long[5]; // timescale, duration, width, height, frames
        readBoxes(clip, 0, clip.length, found, false);
        if (found[0] <= 0) {
            throw new MediaException("no movie header in the " + clip.length + " bytes given");
        }
        duration = found[1] * 1000000L / found[0];
        width = (int) found[2];
        height = (int) found[3];
        frames = (int) found[4];
    }

    /**
     * Walks the boxes in [off, end); in a video track (a 'trak' whose handler is 'vide') it takes
     * the picture size and the frame count.
     */
    private static void readBoxes(byte[] d, int off, int end, long[] found, boolean videoTrack) {
        while (off + 8 <= end) {
            long size = u32(d, off);
            String kind = new String(d, off + 4, 4);
            int header = 8;
            if (size == 1) {
                size = (u32(d, off + 8) << 32) | u32(d, off + 12);
                header = 16;
            } else if (size == 0) {
                size = end - off;
            }
            if (size < header || off + size > end) {
                return;
            }
            int body = off + header;
            if (kind.equals("mvhd")) {
                boolean v1 = d[body] == 1;
                found[0] = u32(d, body + (v1 ? 20 : 12));
                found[1] = v1 ? (u32(d, body + 24) << 32) | u32(d, body + 28) : u32(d, body + 16);
            } else if (kind.equals("trak")) {
                boolean video = isVideo(d, body, (int) (off + size));
                long[] track = new long[5];
                readBoxes(d, body, (int) (off + size), track, video);
                if (video && found[4] == 0) {
                    found[2] = track[2];
                    found[3] = track[3];
                    found[4] = track[4];
                }
            } else if (videoTrack && kind.equals("tkhd")) {
                int whAt = (int) (off + size - 8);
                found[2] = u32(d, whAt) >> 16;
                found[3] = u32(d, whAt + 4) >> 16;
            } else if (videoTrack && kind.equals("stsz")) {
                found[4] = u32(d, body + 8);
            } else if (kind.equals("moov") || kind.equals("mdia") || kind.equals("minf")
                    || kind.equals("stbl")) {
                readBoxes(d, body, (int) (off + size), found, videoTrack);
            }
            off += (int) size;
        }
    }

    private static boolean isVideo(byte[] d, int off, int end) {
        for (int i = off; i + 12 <= end; i++) {
            if (d[i] == 'h' && d[i + 1] == 'd' && d[i + 2] == 'l' && d[i + 3] == 'r') {
                return d[i + 12] == 'v' && d[i + 13] == 'i' && d[i + 14] == 'd' && d[i + 15] == 'e';
            }
        }
        return false;
    }

    private static long u32(byte[] d, int at) {
        return ((d[at] & 0xffL) << 24) | ((d[at + 1] & 0xff) << 16) | ((d[at + 2] & 0xff) << 8) | (d[at + 3] & 0xff);
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (baseTime >= duration) {
            baseTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final Thread me = new Thread("clip clock") {
            public void run() {
                clockRun(this);
            }
        };
        clock = me;
        me.setDaemon(true);
        me.start();
        post(PlayerListener.STARTED, new Long(baseTime));
    }

    /** Ends the clip when its time is up, unless the player is stopped or positioned first. */
    private void clockRun(Thread me) {
        synchronized (this) {
            while (clock == me) {
                long left = (duration - getMediaTime()) / 1000;
                if (left <= 0) {
                    clock = null;
                    baseTime = duration;
                    state = PREFETCHED;
                    post(PlayerListener.END_OF_MEDIA, new Long(duration));
                    return;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        baseTime = getMediaTime();
        state = PREFETCHED;
        clock = null;
        notifyAll();
        post(PlayerListener.STOPPED, new Long(baseTime));
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // not reached: the player is open
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        clock = null;
        notifyAll();
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        baseTime = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return baseTime;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            return Math.min(duration, baseTime + (System.currentTimeMillis() - startedAt) * 1000);
        }
        return baseTime;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Any count other than 1 throws here. An MMAPI Player also accepts -1 (loop without end) and
     * any count above 1, and throws IllegalArgumentException only for 0.
     */
    public void setLoopCount(int count) {
        if (count != 1) {
            throw new IllegalArgumentException("the clip player plays a clip once");
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkOpen();
        return (Control[]) controls.clone();
    }

    /** The name is the control's interface, e.g. "VideoControl" or its full name. */
    public Control getControl(String name) {
        // Only a closed player is refused here, and a null name fails with a NullPointerException
        // from indexOf. MMAPI's getControl throws IllegalArgumentException for a null name, and
        // IllegalStateException on an unrealized player as well as a closed one.
        checkOpen();
        if (name.indexOf('.') < 0) {
            name = "javax.microedition.media.control." + name;
        }
        for (int i = 0; i < controls.length; i++) {
            if (controls[i].getClass().getInterfaces()[0].getName().equals(name)) {
                return controls[i];
            }
        }
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Events reach the listeners in order, on the MIDlet's event thread, where the emulator's
     * screens are safe to change (its command menus are not safe from two threads at once).
     */
    private void post(final String event, final Object data) {
        Runnable delivery = new Runnable() {
            public void run() {
                Vector to = (Vector) listeners.clone();
                for (int i = 0; i < to.size(); i++) {
                    ((PlayerListener) to.elementAt(i)).playerUpdate(ClipPlayer.this, event, data);
                }
            }
        };
        if (midlet != null) {
            Display.getDisplay(midlet).callSerially(delivery);
        } else {
            delivery.run();
        }
    }

    private final class Video implements VideoControl {
        private int x;
        private int y;
        private int displayWidth;
        private int displayHeight;
        private boolean visible;
        private boolean fullScreen;
        private Object mode;

        public Object initDisplayMode(int mode, Object arg) {
            if (this.mode != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO && mode != USE_GUI_PRIMITIVE) {
                throw new IllegalArgumentException("display mode " + mode);
            }
            this.mode = new Integer(mode);
            displayWidth = width;
            displayHeight = height;
            // Null comes back for both modes and arg is ignored. In MMAPI, USE_GUI_PRIMITIVE
            // returns the GUI object that shows the video (an Item under LCDUI), and
            // USE_DIRECT_VIDEO requires a Canvas as arg, throwing IllegalArgumentException
            // otherwise.
            return null;
        }

        /**
         * No display mode has to be set before this, or before setVisible and setDisplaySize.
         * MMAPI's VideoControl throws IllegalStateException from these until initDisplayMode has
         * been called.
         */
        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("display size " + width + "x" + height);
            }
            displayWidth = width;
            displayHeight = height;
        }

        public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
            this.fullScreen = fullScreen;
        }

        public int getSourceWidth() {
            return width;
        }

        public int getSourceHeight() {
            return height;
        }
    }

    private final class Volume implements VolumeControl {
        public void setMute(boolean mute) {
            if (muted != mute) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            newLevel = Math.max(0, Math.min(100, newLevel));
            if (newLevel != level) {
                level = newLevel;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }
    }

    private final class Frames implements FramePositioningControl {
        /** Frames are spread evenly over the clip; a time outside it has no frame (-1). */
        public int mapTimeToFrame(long time) {
            if (time < 0 || time > duration || frames == 0) {
                return -1;
            }
            return (int) Math.min(frames - 1, time * frames / duration);
        }

        public int skip(int count) {
            synchronized (ClipPlayer.this) {
                int from = mapTimeToFrame(getMediaTime());
                int to = Math.max(0, Math.min(frames - 1, from + count));
                try {
                    setMediaTime(to * duration / frames);
                } catch (MediaException e) {
                    return 0;
                }
                return to - from;
            }
        }
    }
}
