/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * An output port: holds a value and the inputs it feeds.
 */
package com.softsynth.jsyn;

import java.util.ArrayList;

public class SynthOutput {

	double value;

	/** The inputs this output is connected to. */
	final ArrayList targets = new ArrayList();

	public void connect(SynthInput input) {
		if (!targets.contains(input)) targets.add(input);
		input.source = this;
	}

	public double get() {
		return value;
	}

	/** The value now; same as get(). */
	public double getCurrent() {
		return get();
	}
}
