/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Records its input into the samples queued on samplePort.
 */
package com.softsynth.jsyn;

public class SampleWriter extends SynthObject {
	public final SynthInput input = new SynthInput();
	public final SynthSampleQueue samplePort = new SynthSampleQueue();
}
