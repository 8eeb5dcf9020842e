/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A circuit port that passes every value set on to each input it is connected to.
 */
package com.softsynth.jsyn;

import java.util.ArrayList;

public class SynthDistributor extends SynthInput {

	final ArrayList inputs = new ArrayList();

	public SynthDistributor(SynthCircuit owner, String name) {
	}

	public void connect(SynthInput input) {
		inputs.add(input);
	}

	public void set(double value) {
		super.set(value);
		for (int i = 0; i < inputs.size(); i++) ((SynthInput) inputs.get(i)).set(value);
	}
}
