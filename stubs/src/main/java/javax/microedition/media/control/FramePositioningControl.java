/*
 * Stand-in for the MMAPI (JSR-135) FramePositioningControl, which MicroEmulator 2.0.4 does not
 * provide.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
    int skip(int framesToSkip);

    int mapTimeToFrame(long mediaTime);
}
