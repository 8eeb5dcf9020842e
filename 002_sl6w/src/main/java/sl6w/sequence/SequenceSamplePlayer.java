/*
 * Plays a ring of samples one per step: a SampleReader_16V1 per slot (whose rate port sets its
 * transposition) on its own output, so each slot can be mixed apart. The player counts its own
 * steps up to totalSteps (which may differ from the sequencer's step count, so two players can
 * run in different lengths over the same samples) and at each step loops its slot's sample from
 * the step's tick, under an amplitude envelope: the slot fades in over the envelope's attack and
 * the slot it leaves fades out over its release, both fractions of the step time. While the ring
 * is sampling, a step landing on the slot being recorded plays the slot recorded just before.
 */
package sl6w.sequence;

import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthOutput;
import com.softsynth.jsyn.SynthSample;

import sl6w.util.IntWrapper;

public class SequenceSamplePlayer implements SequenceListener {

	/** The five envelopes: {attack, release} as fractions of a step. */
	static final double[][] ENVELOPES = {{0, .02}, {.5, .02}, {.02, 1}, {.25, .25}, {1, 1}};

	SynthSample[] samples;
	int frameSize;
	SampleReader_16V1[] players;
	LinearLag[] envelopes;
	SynthOutput[] outputs;
	IntWrapper totalSteps;
	int step = -1;
	/** The slot sounding, or -1. */
	int current = -1;
	int currentEnvelope = 0;
	double level = 1.0;
	boolean sampling = true;

	public SequenceSamplePlayer(SynthSample[] samples, int frameSize) {
		this(samples, frameSize, samples.length);
	}

	/** totalSteps is the number of slots this player steps through before it starts again. */
	public SequenceSamplePlayer(SynthSample[] samples, int frameSize, int totalSteps) {
		this.samples = samples;
		this.frameSize = frameSize;
		this.totalSteps = new IntWrapper(totalSteps);
		players = new SampleReader_16V1[samples.length];
		envelopes = new LinearLag[samples.length];
		outputs = new SynthOutput[samples.length];
		for (int i = 0; i < samples.length; i++) {
			players[i] = new SampleReader_16V1();
			players[i].rate.set(Synth.getFrameRate());
			envelopes[i] = new LinearLag();
			envelopes[i].output.connect(players[i].amplitude);
			outputs[i] = players[i].output;
		}
	}

	public synchronized void sequenceEvent(int sequencePosition, int eventTime, int tickRate) {
		step = (step + 1) % Math.max(1, totalSteps.getValue());
		int n = samples.length;
		int slot = step % n;
		if (sampling && slot == sequencePosition % n) slot = (slot + n - 1) % n;
		double stepSecs = tickRate / Synth.getTickRate();
		double[] env = ENVELOPES[currentEnvelope];
		if (current >= 0 && current != slot) ramp(envelopes[current], env[1] * stepSecs, 0);
		players[slot].samplePort.clear();
		players[slot].samplePort.queueLoop(eventTime, samples[slot], 0, frameSize);
		ramp(envelopes[slot], 0, 0);
		ramp(envelopes[slot], env[0] * stepSecs, level);
		current = slot;
	}

	void ramp(LinearLag lag, double time, double to) {
		lag.time.set(time);
		lag.input.set(to);
	}

	public SynthOutput[] getOutputs() {
		return outputs;
	}

	public SampleReader_16V1[] getPlayers() {
		return players;
	}

	/** The player's step count, shared so that it can be changed while playing. */
	public IntWrapper getTotalSteps() {
		return totalSteps;
	}

	/** Sets how many seconds of each slot are looped, from the next step on. */
	public synchronized void setSampleSize(double seconds) {
		frameSize = Math.min((int) (seconds * Synth.getFrameRate()), samples[0].getNumFrames());
	}

	/** The peak of the envelope, 0 to 1; the sounding slot moves to it at once. */
	public synchronized void setLevel(double level) {
		this.level = level;
		if (current >= 0) envelopes[current].input.set(level);
	}

	/** Tells the player whether the ring is recording, so it keeps off the slot being recorded. */
	public synchronized void setSampling(boolean b) {
		sampling = b;
	}

	/** Selects one of the five envelopes, 0 to 4. */
	public synchronized void setCurrentEnvelope(int envelope) {
		currentEnvelope = envelope;
	}

	public synchronized int getCurrentEnvelope() {
		return currentEnvelope;
	}

	public void start() {
		for (int i = 0; i < players.length; i++) {
			players[i].start();
			envelopes[i].start();
		}
	}
}
