/*
 * Stand-in for the MMAPI (JSR-135) GUIControl, which MicroEmulator 2.0.4 does not provide.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
