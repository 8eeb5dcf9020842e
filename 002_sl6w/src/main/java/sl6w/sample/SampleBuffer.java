/*
 * A buffer that always records: a sample writer loops its input around a SynthSample from
 * start() on. getSampleData() unrolls that ring, so the newest frame comes last.
 */
package sl6w.sample;

import com.softsynth.jsyn.SampleWriter_16F1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthInput;
import com.softsynth.jsyn.SynthSample;

public class SampleBuffer extends SynthCircuit {

	public SynthInput input;
	SampleWriter_16F1 writer;
	SynthSample sample;
	/** Tick at which the writer began at frame 0. */
	int startTick;

	public SampleBuffer(int frames){
		sample = new SynthSample(frames);
		add(writer = new SampleWriter_16F1());
		addPort(input = writer.input);
	}

	public void start(){
		super.start();
		writer.samplePort.queueLoop(sample);
		startTick = Synth.getTickCount();
	}

	/**
	 * The buffer's frames, oldest first: the writer's position, from the ticks since start(),
	 * splits the ring and the part after it comes first.
	 */
	public short[] getSampleData(){
		int frames = sample.getNumFrames();
		int pos = (int)((long)(Synth.getTickCount() - startTick) * Synth.getFramesPerTick() % frames);
		short[] data = new short[frames];
		sample.read(pos, data, 0, frames - pos);
		sample.read(0, data, frames - pos, pos);
		return data;
	}
}
