/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Ramps linearly to input over time seconds.
 */
package com.softsynth.jsyn;

public class LinearLag extends SynthLag {

	public final SynthInput time = port();

	double lag(double from, double to, double seconds) {
		double t = time.get();
		return seconds >= t ? to : from + (to - from) * seconds / t;
	}
}
