/*
 * Records overdubs over the playing loop. Its source passes through a gate, open only while
 * overdubbing, into its own always-recording SampleBuffer. overdubOn() opens the gate on the next
 * sequence event; overdubOff() mixes what the buffer took in since then onto the player's loop, at
 * the loop frames that were playing meanwhile, and keeps the loop as it was for one undo. A new
 * recorded loop drops that undo and ends an overdub.
 */
package sl6w.sample.loop;

import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthInput;

import sl6w.sample.SampleBuffer;
import sl6w.sequence.SequenceListener;
import sl6w.util.dsp.Fade;

public class Overdubber extends SynthCircuit implements SequenceListener, LoopRecordListener {

	public SynthInput overdubSource;
	SampleBuffer sampleBuffer;
	MultiplyUnit gate;

	// Overdub states.
	public static final int NOT_OVERDUBBING = 0;
	public static final int OVERDUB_REQUEST = 1;
	public static final int OVERDUBBING = 2;
	int overdubState;
	int overdubStart;
	/** The loop before the last overdub, or null when there is nothing to undo. */
	short[] undoLoop;

	public Overdubber(SampleBuffer sampleBuffer){
		this.sampleBuffer = sampleBuffer;
		add(gate = new MultiplyUnit());
		addPort(overdubSource = gate.inputA);
		gate.output.connect(sampleBuffer.input);
	}

	synchronized void overdubOn(){
		if (overdubState == NOT_OVERDUBBING)
			overdubState = OVERDUB_REQUEST;
	}

	/** A requested overdub starts on the sequence event. */
	public synchronized void sequenceEvent(int sequencePosition, int eventTime, int tickRate){
		if (overdubState == OVERDUB_REQUEST){
			overdubStart = Synth.getTickCount();
			gate.inputB.set(1.0);
			overdubState = OVERDUBBING;
		}
	}

	/**
	 * Ends the overdub. If one was running, mixes it into loop, whose loopFrames frames play in
	 * a loop (backwards when reversed) that restarts every cycleTicks, last at loopStartTick,
	 * keeps the old loop for undo and returns true.
	 */
	synchronized boolean overdubOff(short[] loop, int loopFrames, int loopStartTick, int cycleTicks,
			boolean reversed){
		boolean layered = overdubState == OVERDUBBING && loopFrames > 0;
		if (layered){
			undoLoop = (short[]) loop.clone();
			int now = Synth.getTickCount(), fpt = Synth.getFramesPerTick();
			short[] in = sampleBuffer.getSampleData();
			int frames = Math.min((now - overdubStart) * fpt, in.length);
			// Loop frame under the first kept overdub frame; older ones were overwritten.
			int pos = (now - loopStartTick) * fpt - frames;
			for (int i = 0; i < frames; i++){
				int p = Math.floorMod(pos + i, cycleTicks * fpt) % loopFrames;
				if (reversed) p = loopFrames - 1 - p;
				loop[p] = Fade.clip(loop[p] + in[in.length - frames + i]);
			}
		}
		gate.inputB.set(0.0);
		overdubState = NOT_OVERDUBBING;
		return layered;
	}

	/** The loop before the last overdub, once; null if there is none. */
	synchronized short[] undo(){
		short[] loop = undoLoop;
		undoLoop = null;
		return loop;
	}

	public synchronized void loopRecordDone(short[] loopData, int numFrames,
			int recordedEventLength, int fadeFrames){
		undoLoop = null;
		gate.inputB.set(0.0);
		overdubState = NOT_OVERDUBBING;
	}
}
