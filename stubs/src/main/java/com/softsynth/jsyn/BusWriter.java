/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Writes its input onto the bus that busOutput is connected to.
 */
package com.softsynth.jsyn;

public class BusWriter extends SynthObject {
	public final SynthInput input = new SynthInput();
	public final SynthOutput busOutput = new SynthOutput();
}
