/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Multiplies inputA by inputB; output.get() gives the product of the values set.
 */
package com.softsynth.jsyn;

public class MultiplyUnit extends SynthObject {
	public final SynthInput inputA = new SynthInput();
	public final SynthInput inputB = new SynthInput();
	public final SynthOutput output = new SynthOutput() {
		public double get() {
			return inputA.get() * inputB.get();
		}
	};
}
