/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * The audio devices: one default device of two input and two output channels.
 */
package com.softsynth.jsyn;

public class AudioDevice {

	public static int getDefaultInputDeviceID() {
		return 0;
	}

	public static int getDefaultOutputDeviceID() {
		return 0;
	}

	public static int getMaxInputChannels(int deviceID) {
		return 2;
	}

	public static int getMaxOutputChannels(int deviceID) {
		return 2;
	}
}
