/*
 * Records its input into a ring of samples, one slot per sequencer step: at each step the slot of
 * that position (modulo the ring size) is recorded for the current sample size. Sampling can be
 * switched off to freeze the ring, or set to switch itself off after one pass of the ring. A slot
 * marked reverse holds its frames back to front: they are flipped when it is marked or unmarked
 * and again each time a recording into it ends.
 */
package sl6w.sample;

import com.softsynth.jsyn.SampleWriter_16F1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthOutput;
import com.softsynth.jsyn.SynthSample;

import sl6w.sequence.SequenceListener;

public class RingSampler implements SequenceListener {

	/** Each slot holds up to this many seconds; longer sample sizes are cut to it. */
	public static final double MAX_SAMPLE_SECS = 10.0;

	SynthSample[] samples;
	SampleWriter_16F1 writer = new SampleWriter_16F1();
	boolean[] reversed;
	int sampleFrameSize;
	boolean sampling = true;
	boolean autoOff = false;
	/** Slots recorded since sampling was switched on, for autoOff. */
	int recorded = 0;
	/** The slot being recorded, or -1. */
	int recording = -1;

	public RingSampler(int ringSize) {
		samples = new SynthSample[ringSize];
		for (int i = 0; i < ringSize; i++) samples[i] = new SynthSample((int) (MAX_SAMPLE_SECS * Synth.getFrameRate()));
		reversed = new boolean[ringSize];
		setSampleSize(0.25);
	}

	public void connectToInput(SynthOutput output) {
		output.connect(writer.input);
	}

	/** Sets how many seconds each step records, from the next step on. */
	public synchronized void setSampleSize(double seconds) {
		sampleFrameSize = Math.min((int) (seconds * Synth.getFrameRate()), samples[0].getNumFrames());
	}

	public SynthSample[] getSamples() {
		return samples;
	}

	public int getSampleFrameSize() {
		return sampleFrameSize;
	}

	public int getRingSize() {
		return samples.length;
	}

	/** Ends the recording of the last step, then records the slot of this position if sampling. */
	public synchronized void sequenceEvent(int sequencePosition, int eventTime, int tickRate) {
		if (recording >= 0 && reversed[recording]) flip(recording);
		recording = -1;
		writer.samplePort.clear();
		if (!sampling) return;
		recording = sequencePosition % samples.length;
		writer.samplePort.queue(samples[recording], 0, sampleFrameSize);
		if (autoOff && ++recorded >= samples.length) sampling = false;
	}

	public synchronized void toggleSampleReverse(int i) {
		reversed[i] = !reversed[i];
		if (i != recording) flip(i);
	}

	public synchronized void setSampleReverse(int i, boolean b) {
		if (reversed[i] != b) toggleSampleReverse(i);
	}

	/** Switching on records from the next step on; switching off freezes the ring. */
	public synchronized void setSampling(boolean b) {
		sampling = b;
		recorded = 0;
	}

	/** With autoOff, sampling switches itself off once every slot has been recorded. */
	public synchronized void setAutoOff(boolean b) {
		autoOff = b;
	}

	public void start() {
		writer.start();
	}

	/** Puts the frames of slot i (the current sample size) in reverse order. */
	void flip(int i) {
		short[] d = new short[sampleFrameSize];
		samples[i].read(0, d, 0, d.length);
		for (int a = 0, b = d.length - 1; a < b; a++, b--) {
			short t = d[a]; d[a] = d[b]; d[b] = t;
		}
		samples[i].write(0, d, 0, d.length);
	}
}
