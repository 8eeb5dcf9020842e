/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Like SampleReader_16F1, but plays at a variable rate in frames per second.
 */
package com.softsynth.jsyn;

public class SampleReader_16V1 extends SampleReader_16F1 {
	public final SynthInput rate = new SynthInput();
}
