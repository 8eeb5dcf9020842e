/*
 * Plays the recorded loop through a sample reader. A finished recording becomes the loop: its
 * tail is laid over its head, so the boundary fades cross-fade and the loop is as long as the
 * recording. Playing starts on a sequence event and, while playing, the loop restarts every
 * recordedEventLength events, so it stays on the sequencer's steps. Overdubs and their undo go
 * through the Overdubber; reverse writes the loop backwards into the sample.
 */
package sl6w.sample.loop;

import com.softsynth.jsyn.SampleReader_16F1;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthSample;

import sl6w.sequence.SequenceListener;
import sl6w.util.dsp.Fade;

public class LoopPlayer extends SynthCircuit implements SequenceListener, LoopRecordListener {

	// Player states.
	public static final int STOPPED = 0;
	public static final int PLAY_REQUEST = 1;
	public static final int PLAYING = 2;
	int playState;

	SampleReader_16F1 reader;
	SynthSample sample;
	Overdubber overdubber;
	/** The loop in recorded order; loopFrames of it play. */
	short[] loop;
	int loopFrames;
	int loopEvents;
	int eventCount;
	int loopStartTick;
	/** Ticks from one start of the loop to the next, which may differ from loopFrames. */
	int cycleTicks;
	boolean reversed;

	public LoopPlayer(int bufferSizeFrames, Overdubber overdubber){
		this.overdubber = overdubber;
		sample = new SynthSample(bufferSizeFrames);
		loop = new short[bufferSizeFrames];
		add(reader = new SampleReader_16F1());
		reader.amplitude.set(1.0);
		output = reader.output;
	}

	/** Takes the new loop and plays it from the next sequence event. */
	public synchronized void loopRecordDone(short[] loopData, int numFrames,
			int recordedEventLength, int fadeFrames){
		int start = loopData.length - numFrames;
		loopFrames = numFrames - fadeFrames;
		System.arraycopy(loopData, start, loop, 0, loopFrames);
		for (int i = 0; i < fadeFrames && i < loopFrames; i++)
			loop[i] = Fade.clip(loop[i] + loopData[start + loopFrames + i]);
		loopEvents = recordedEventLength;
		writeLoop();
		playState = PLAY_REQUEST;
		if (loopFrames == 0)
			stopPlaying();
	}

	public synchronized void sequenceEvent(int sequencePosition, int eventTime, int tickRate){
		if (playState == PLAYING && ++eventCount == loopEvents)
			playState = PLAY_REQUEST;
		if (playState == PLAY_REQUEST){
			reader.samplePort.clear();
			reader.samplePort.queueLoop(eventTime, sample, 0, loopFrames);
			loopStartTick = eventTime;
			cycleTicks = loopEvents * tickRate;
			eventCount = 0;
			playState = PLAYING;
		}
	}

	void writeLoop(){
		short[] data = loop;
		if (reversed){
			data = new short[loopFrames];
			for (int i = 0; i < loopFrames; i++)
				data[i] = loop[loopFrames - 1 - i];
		}
		sample.write(0, data, 0, loopFrames);
	}

	public synchronized void play(){
		if (playState == STOPPED && loopFrames > 0)
			playState = PLAY_REQUEST;
	}

	public synchronized void stopPlaying(){
		overdubOff();
		reader.samplePort.clear();
		playState = STOPPED;
	}

	public synchronized void togglePlay(){
		if (playState == STOPPED)
			play();
		else
			stopPlaying();
	}

	public synchronized void reverse(boolean reverse){
		reversed = reverse;
		writeLoop();
	}

	/** Overdubs only over a playing loop. */
	public synchronized void overdubOn(){
		if (playState == PLAYING)
			overdubber.overdubOn();
	}

	public synchronized void overdubOff(){
		if (overdubber.overdubOff(loop, loopFrames, loopStartTick, cycleTicks, reversed))
			writeLoop();
	}

	public synchronized void undoOverdub(){
		short[] old = overdubber.undo();
		if (old != null){
			loop = old;
			writeLoop();
		}
	}
}
