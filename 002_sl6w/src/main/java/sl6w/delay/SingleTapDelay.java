/*
 * A delay with one tap and feedback. The input (times the input level) and the tap (times the
 * feedback level) are summed on a bus and written round a delay line as long as the delay time,
 * while a reader plays the same line round in step with the writer: each frame is read one whole
 * turn, the delay time, after it was written. The tap is the output.
 */
package sl6w.delay;

import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.SampleReader_16F1;
import com.softsynth.jsyn.SampleWriter;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthInput;
import com.softsynth.jsyn.SynthSample;

public class SingleTapDelay extends SynthCircuit {

	/** Longer delay times are cut to this. */
	public static final double MAX_DELAY_SECS = 10.0;

	public SynthInput input;
	MultiplyUnit inputGain = new MultiplyUnit();
	MultiplyUnit feedbackGain = new MultiplyUnit();
	BusWriter inputWriter = new BusWriter();
	BusWriter feedbackWriter = new BusWriter();
	BusReader sum = new BusReader();
	SampleWriter writer = new SampleWriter();
	SampleReader_16F1 tap = new SampleReader_16F1();
	SynthSample line = new SynthSample((int) (MAX_DELAY_SECS * Synth.getFrameRate()));

	public SingleTapDelay() {
		add(inputGain); add(feedbackGain); add(inputWriter); add(feedbackWriter);
		add(sum); add(writer); add(tap);
		input = inputGain.inputA;
		output = tap.output;
		addPort(input);
		addPort(output);
		inputGain.output.connect(inputWriter.input);
		tap.output.connect(feedbackGain.inputA);
		feedbackGain.output.connect(feedbackWriter.input);
		inputWriter.busOutput.connect(sum.busInput);
		feedbackWriter.busOutput.connect(sum.busInput);
		sum.output.connect(writer.input);
		tap.amplitude.set(1.0);
		setInputLevel(1.0);
		setFeedbackLevel(0.0);
		setDelayTime(1.0, 0.0);
	}

	/**
	 * The writer and the tap start round a line of the new length together, lagTime seconds from
	 * now.
	 */
	public void setDelayTime(double time, double lagTime) {
		int frames = Math.max(1, Math.min((int) (time * Synth.getFrameRate()), line.getNumFrames()));
		int tick = Synth.getTickCount() + (int) Math.round(lagTime * Synth.getTickRate());
		writer.samplePort.clear();
		tap.samplePort.clear();
		writer.samplePort.queueLoop(tick, line, 0, frames);
		tap.samplePort.queueLoop(tick, line, 0, frames);
	}

	public void setFeedbackLevel(double level) {
		feedbackGain.inputB.set(level);
	}

	public void setInputLevel(double level) {
		inputGain.inputB.set(level);
	}
}
