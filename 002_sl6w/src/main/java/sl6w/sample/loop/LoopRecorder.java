/*
 * Turns a continuously filled sample buffer into a loop whose start and end fall on sequencer
 * ticks. record() and stopRecording() either act at once, using the last tick seen, or leave a
 * request for the next sequenceEvent() to carry out. While recording, sequenceEvent() also counts
 * events and can stop on its own once quantizedLength is reached. These paths share
 * lastSequenceTick, tickRate and the state field, so they are synchronized.
 */
package sl6w.sample.loop;

import com.softsynth.jsyn.Synth;

import sl6w.sample.SampleBuffer;
import sl6w.sequence.SequenceListener;
import sl6w.util.dsp.Fade;

/**
 * Records loop into a SampleBuffer.
 * When it finishes it notifies a LoopRecordListener with the
 * loop audio data
 */
public class LoopRecorder implements SequenceListener{
	
	SampleBuffer sampleBuffer;
	LoopRecordListener[] listeners;
	private short loopData[];
	int lastSequenceTick;
	int tickRate;
	
	//Length of crossfade on loop boundaries
	public static final int FADE_FRAMES = (int)(.02 * Synth.getFrameRate());
		
	// Recorder states.
	public static final int NOT_RECORDING= 0;
	public static final int RECORD_REQUEST = 1;
	public static final int RECORDING = 2;
	public static final int STOP_REQUEST = 3;
	int recordState;
	int numFrames;
	int loopStart;
	int loopStop;
	int sequenceEventLength = 0;
	int recordedEventLength = 0;
	
	//NOTE! If this is greater than -1 perfromer must not play/overdub within quantize range.
	int quantizedLength = -1;
	
	
	//construct and initialize with a sample Buffer and a Loop suscriber 
	public LoopRecorder(SampleBuffer sampleBuffer, LoopRecordListener[] listeners){
				
		this.listeners = listeners;
		this.sampleBuffer = sampleBuffer;
	}
	
	
	/**
	 * Stop recording.
	 * If the sequencer has not played less than half of 
	 * a tick past the subvention of the last recorder tick
	 * stop immediately. Else, wait one more tick.
	 */
	protected synchronized void stopRecording(){
		
		if (recordState == RECORDING){
			
			//No need to account for jitter as it is
			//sac'ed by the event len mechanism
			int sysTicks = Synth.getTickCount();
			
			// Stops now if less time has passed since the last tick than remains until the next
			// one. Example: lastSequenceTick 100, tickRate 10 and sysTicks 103 give 3 < 7, so the
			// loop ends at tick 100. At 106 the test is 6 < 4, which is false, so the next
			// sequenceEvent ends it.
			if ((sysTicks - lastSequenceTick) < (lastSequenceTick + tickRate - sysTicks)){
				loopStop = lastSequenceTick;
				stopState();
			}else
				recordState = STOP_REQUEST;
				
		}
	}
	
	
	/**
	 * delegate method from sequencer
	 */
	public synchronized void sequenceEvent(int sequencePosition,
							               int eventTime,
							               int tickRate){
		
		//Recorder state machine.
		//Invoke method from last Tick position of sequencer. 
		//Lock recorder state in order for sequencer not to meddle.
		
		lastSequenceTick = Synth.getTickCount();
		this.tickRate = tickRate;
		
		if (recordState == RECORD_REQUEST){
			
			loopStart = lastSequenceTick;
			recordState();
		
		} else  if (recordState == STOP_REQUEST){
			
			loopStop = lastSequenceTick;
			// The deferred tick counts as part of the loop, so recordedEventLength includes it.
			sequenceEventLength++;
			stopState();
		
		} else if (recordState == RECORDING){
			
			sequenceEventLength++;
			// A value of -1 turns the automatic stop off. Otherwise recording ends on the event
			// whose count, reset to 0 at record start, reaches it.
			if (quantizedLength != -1 && sequenceEventLength == quantizedLength){
				loopStop = lastSequenceTick;
				stopState();
			}
			
		}
		
	}
		
	void recordState(){
	
		recordState = RECORDING;
		sequenceEventLength = 0;
		
	}
	
	void stopState(){
		
		finishLoop();
		
		recordState = NOT_RECORDING;
		
	}

	/**
	 * Cut the loop via simple discard 
	 * of the non-loop samples, fade its
	 * boundaries and notify subscribers.
	 */
	void finishLoop(){
		
		loopData = sampleBuffer.getSampleData();
		
		//Remember, we use event len, not pos to calc num frames
		recordedEventLength = sequenceEventLength;
		// Example: 100 events of 10 ticks at 8 frames per tick gives 8000 frames. Adding
		// FADE_FRAMES (882 at 44100 Hz) gives 8882, which is then capped to the array length.
		numFrames = Synth.getFramesPerTick() * tickRate * recordedEventLength;
		
		//Ensure recorded sample is not larger than recorder buffer
		numFrames += FADE_FRAMES;
		// The kept region is the last numFrames entries: the fade-in starts at loopData.length -
		// numFrames, everything before that is zeroed, and the fade-out covers the final
		// FADE_FRAMES entries.
		if (numFrames > loopData.length) 
			numFrames = loopData.length;
			
		//qfade in. iterator works backwards
		
		Fade.equalPowerFadeIn(loopData,
							  loopData,
							  FADE_FRAMES,
							  loopData.length - numFrames);
				
		//empty out unnecessary sampels
		for (int i = 0; i < loopData.length - numFrames; i++)
			loopData[i] = 0;
		
		//qfade out
		Fade.equalPowerFadeOut(loopData, 
							   loopData, 
							   FADE_FRAMES, 
							   loopData.length - FADE_FRAMES);
		
		//Notify all subscribers
		for (int i = 0; i < listeners.length; i++)
			listeners[i].loopRecordDone(loopData,
					                    numFrames,
					                    recordedEventLength,
					                    FADE_FRAMES);
	}
	
	
	/**
	 * 
	 * Start Recording process.
	 * 
	 * If the sequencer has not played less than half of 
	 * a tick past the subvention of the last recorder tick
	 * start immediately. Else, wait one more tick.
	 */
	protected synchronized void record(){
	
		if (recordState == NOT_RECORDING){
			
			//No need to account for jitter as it is
			//sac'ed by the event len mechanism
			int sysTicks = Synth.getTickCount();
			
			// Uses the same nearest-tick test as stopRecording(). Before the first sequence event,
			// both fields are 0, so the test becomes sysTicks < -sysTicks and the start waits for
			// that event.
			if ((sysTicks - lastSequenceTick) < (lastSequenceTick + tickRate - sysTicks)){
				loopStart = lastSequenceTick;
				recordState();
			}else
				recordState = RECORD_REQUEST;
				
		}
	}

	protected int getQuantizedLength() {
		
		return quantizedLength;
		
	}

	protected void setQuantizedLength(int quantizedLength) {
		
		this.quantizedLength = quantizedLength;
		
	}
	
}
