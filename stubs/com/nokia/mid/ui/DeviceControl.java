/*
 * Stand-in for the phone's Nokia UI API: the device's controls. Its one light is the display's
 * backlight, number 0, with a level from 0 to 100; it has nothing to light.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		if (num != 0 || level < 0 || level > 100)
			throw new IllegalArgumentException("no light " + num + " at " + level);
	}
}
