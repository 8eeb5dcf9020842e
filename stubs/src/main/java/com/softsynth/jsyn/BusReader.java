/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Reads the bus that bus writers feed into busInput.
 */
package com.softsynth.jsyn;

public class BusReader extends SynthObject {
	public final SynthInput busInput = new SynthInput();
	public final SynthOutput output = new SynthOutput();
}
