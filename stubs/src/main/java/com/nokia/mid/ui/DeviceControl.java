/*
 * Stand-in for the Nokia UI API's DeviceControl: the emulator has no backlight, so setLights only
 * keeps the last level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int level;

    public static void setLights(int num, int level) {
        DeviceControl.level = level;
    }
}
