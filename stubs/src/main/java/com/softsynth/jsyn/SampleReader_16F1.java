/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Plays the 16-bit mono samples queued on samplePort at the frame rate, scaled by amplitude.
 */
package com.softsynth.jsyn;

public class SampleReader_16F1 extends SynthObject {
	public final SynthInput amplitude = new SynthInput();
	public final SynthOutput output = new SynthOutput();
	public final SynthSampleQueue samplePort = new SynthSampleQueue();
}
