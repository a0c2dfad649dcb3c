/*
 * Stand-in for the phone's Nokia UI API: the device's controls. It has no lights to set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
