/*
 * One mixer channel: input times a level, on output. The level glides to each new setting over
 * LAG_TIME seconds so fader moves do not click.
 */
package sl6w.mix;

import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthInput;

public class MixerChannel extends SynthCircuit {

	public static final double LAG_TIME = 0.02;

	public SynthInput input;
	MultiplyUnit gain = new MultiplyUnit();
	LinearLag level = new LinearLag();

	public MixerChannel() {
		add(gain);
		add(level);
		input = gain.inputA;
		output = gain.output;
		addPort(input);
		addPort(output);
		level.output.connect(gain.inputB);
		level.time.set(LAG_TIME);
		level.input.set(1.0);
	}

	/** Level from 0 to 1. */
	public void setLevel(double l) {
		level.input.set(l);
	}
}
