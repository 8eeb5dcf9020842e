/*
 * Builds a looper window around two equal-sized sample buffers fed from one audio source: the
 * recorder buffer always records, and the overdub buffer feeds an Overdubber. A LoopRecorder cuts
 * loops from the recorder buffer and hands them to the LoopPlayer and then to the Overdubber, and
 * the player's output becomes this object's output. Most public methods pass straight to the
 * player or the recorder, and recordOrOverdub picks between them from the player's state. main
 * wires up a test rig with a step sequencer and MIDI control.
 */
package sl6w.sample.loop;

import com.softsynth.jsyn.AudioDevice;
import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.ChannelOut;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthObject;
import com.softsynth.jsyn.SynthOutput;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import sl6w.inst.StreamSequencerEventHandler;
import sl6w.midi.RealTimeEventHandler;
import sl6w.midi.RealTimeMidiController;
import sl6w.sample.SampleBuffer;
import sl6w.sequence.SequenceListener;
import sl6w.sequence.StepSequencer;

public class Looper extends JFrame {
	
	public SynthOutput output;
	public SynthOutput audioSource;
	SampleBuffer recorderBuffer;
	SampleBuffer overdubBuffer;
	
	Overdubber overdubber;
	LoopPlayer loopPlayer;
	LoopRecorder loopRecorder;
	
	
	
	// Have a fake GUI
	JTextArea textarea = new JTextArea(10, 15);

	public Looper(int bufferSizeFrames, SynthOutput audioSource){
		
		super("SoftLooper");
		
		textarea.setText("w1r3s.und3r.t3ns10n");
		textarea.setEnabled(false);

		this.getContentPane().add(textarea);
		this.setSize(350, 100);
		this.setLocation(0, 100);
		this.setTitle("SoftLooper");
		this.show();
		
		this.audioSource = audioSource;
		// bufferSizeFrames sizes both buffers, so a recorded loop never exceeds it, because
		// LoopRecorder caps numFrames to the array length.
		recorderBuffer = new SampleBuffer(bufferSizeFrames);
		overdubBuffer = new SampleBuffer(bufferSizeFrames);
		overdubber = new Overdubber(overdubBuffer);
		
		//Looper gets audio from audio input or overdub source, depending
		this.audioSource.connect(overdubber.overdubSource);
		
		//Always recording, audio input is source
		this.audioSource.connect(recorderBuffer.input);
		
		loopPlayer = new LoopPlayer(bufferSizeFrames, overdubber);
		
		// Array order is the notification order, so the player receives each finished loop before
		// the overdubber.
		loopRecorder = new LoopRecorder(recorderBuffer, 
										new LoopRecordListener[]{loopPlayer, overdubber});
		
		output = loopPlayer.output;	
	}
	
	/**
	 * Counts sequence events; -1 turns the automatic stop off.
	 */
	public void setQuantizedLoopLength(int sequenceEvents){
		
		loopRecorder.setQuantizedLength(sequenceEvents);
		
	}
	
	public void start(){
		
		loopPlayer.start();
		overdubber.start();
		recorderBuffer.start();
		overdubBuffer.start();
		
	}
	
	public LoopPlayer getLoopPlayer(){
		
		return loopPlayer;
		
	}
	
	public LoopRecorder getLoopRecorder(){
		
		return loopRecorder;
		
	}
	
	public Overdubber getOverdubber(){
		
		return overdubber;
		
	}	
	
	public void overdubOn(){
	    loopPlayer.overdubOn();
	}
	
	public void overdubOff(){
	    loopPlayer.overdubOff();
	}
	
	public void undoOverdub(){
		loopPlayer.undoOverdub();
	}
		
	public void play(){
		loopPlayer.play();
	}
	
	public void stopPlaying(){
		loopPlayer.stopPlaying();
	}
	
	public void reverse(boolean reverse){
		loopPlayer.reverse(reverse);
	}
	
	public void togglePlay(){
		loopPlayer.togglePlay();
	}
	
	public void record(){
		loopRecorder.record();
	}
	
	public void stopRecording(){
		loopRecorder.stopRecording();
	}
	
	/**
	 * Intelligent record OR overdub method!
	 * 
	 * If player is playing we call overdub method, else RECORDER.record()
	 * 
	 * @param enable
	 */
	public void recordOrOverdub(boolean enable){
		
		//If player is playing (PLAYING), overdub what is playing. PLA, PLA!
		if (loopPlayer.playState == LoopPlayer.PLAYING){
			
			// In PLAYING the flag only toggles overdubbing. Otherwise stopRecording() acts only
			// while RECORDING, so a release during RECORD_REQUEST leaves the start pending for the
			// next event.
			if (enable)
				loopPlayer.overdubOn();
			else
				loopPlayer.overdubOff();
		}else{
			
			//Player is not playing, perform regular recording procedures
			if (enable)
				loopRecorder.record();
			else
				loopRecorder.stopRecording();
			
		}
		
	}

	
	
	//Testing method do not delete!
	public static void main( String[] args ) {
        
		Synth.requestVersion(142);
        Synth.initialize();
        Synth.start( 0,         // flags
                44100.0,         // frameRate
                AudioDevice.getDefaultInputDeviceID(),          // inputDeviceID
                2,               // numInputChannels
                AudioDevice.getDefaultOutputDeviceID(),        // outputDeviceID
                AudioDevice.getMaxOutputChannels(AudioDevice.getDefaultOutputDeviceID()) ); // numOutputChannels
        // Arguments: args[0] is the input channel, args[1] the output channel and args[2] the
        // buffer length in seconds. For example, 10 seconds at 44100 frames per second gives
        // 441000 frames per buffer.
        SynthObject.enableTracking( true );
        
        //Setup audio IO
        ChannelIn input = new ChannelIn(Integer.parseInt(args[0])); 
        
        //Total recording time in seconds
        Looper testLooper = new Looper((int)
        		(Synth.getFrameRate()*(Integer.parseInt(args[2]))),
        		input.output);
        
        // THRU MODE TEST
        
        SequenceListener[] listeners = new SequenceListener[]
             {testLooper.getLoopRecorder(),
              testLooper.getOverdubber(),
              testLooper.getLoopPlayer()};
        
        
        // The recorder, overdubber and player each receive every sequence event, which the
        // recorder uses to snap loop start and end to ticks.
        StepSequencer sequence = new StepSequencer(4, .01, listeners);

        ChannelOut out = new ChannelOut(Integer.parseInt(args[1])); 
        
     
        
        testLooper.output.connect(out.input);
        
        
        //FULL LOOPER!!!
		StreamSequencerEventHandler eventHandler = 
			new StreamSequencerEventHandler(null, 
											null,
											sequence,
											null,
											null,
											null,
											null,
											null,
											testLooper);
        // MIDI events reach the looper through the event handler, which is given testLooper and
        // the sequencer.
        new RealTimeMidiController(new RealTimeEventHandler[]
           {eventHandler});
        

		// The sequencer starts last, after the input, looper and output units are running.
		input.start();
		testLooper.start();
		out.start();
		sequence.start();
	}
}
