/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * An input port: holds the value last set and the output it is connected to.
 */
package com.softsynth.jsyn;

public class SynthInput {

	double value;

	/** The output this input was last connected to, or null. */
	SynthOutput source;

	public void set(double value) {
		this.value = value;
	}

	public double get() {
		return value;
	}

	public void connect(SynthOutput output) {
		output.connect(this);
	}
}
