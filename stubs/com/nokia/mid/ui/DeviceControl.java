/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It has only the
 * method the game calls; there is no backlight to drive here, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Ignores both arguments, unlike Nokia's, which sets that light.
     */
    public static void setLights(int num, int level) {
    }
}
