/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Moves exponentially towards input, half the remaining way per halfLife seconds.
 */
package com.softsynth.jsyn;

public class ExponentialLag extends SynthLag {

	public final SynthInput halfLife = port();

	double lag(double from, double to, double seconds) {
		double h = halfLife.get();
		return h <= 0 ? to : to + (from - to) * Math.pow(0.5, seconds / h);
	}
}
