/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A unit or circuit of the synthesis engine; start() and stop() only record whether it runs.
 */
package com.softsynth.jsyn;

public class SynthObject {

	static boolean tracking;

	protected boolean running;

	public static void enableTracking(boolean enable) {
		tracking = enable;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}
}
