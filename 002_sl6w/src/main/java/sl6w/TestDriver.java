/*
 * Builds and runs a live JSyn patch from channel numbers given on the command line: args[0] and
 * args[1] are input channels, args[2] and args[3] are output channels, args[4] is the MIDI receive
 * channel, and an optional args[5] sets a quantized loop length. Input 1 is recorded by a ring
 * sampler. Two sequence players read the same ring samples into per-slot mixer channels, and those
 * channels are summed on one bus. The sum is split into a delay path and a dry path and recombined
 * on output 1, while input 2 feeds a looper that goes straight to output 2. A step sequencer
 * drives the recorder, players and looper parts, and one event handler takes both MIDI and key
 * input.
 */
package sl6w;

import com.softsynth.jsyn.AudioDevice;
import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.ChannelOut;
import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthObject;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import sl6w.delay.SingleTapDelay;
import sl6w.inst.StreamSequencerEventHandler;
import sl6w.midi.RealTimeEventHandler;
import sl6w.midi.RealTimeMidiController;
import sl6w.mix.MixerChannel;
import sl6w.sample.RingSampler;
import sl6w.sample.loop.Looper;
import sl6w.sequence.SequenceListener;
import sl6w.sequence.SequenceSamplePlayer;
import sl6w.sequence.StepSequencer;

/**
 * The frame only shows a disabled text area and carries the key listener; all audio wiring happens
 * in the static main.
 */
public class TestDriver extends JFrame {

	JTextArea textarea;

	/**
	 * This is the looper buffer length in seconds; at the 44100 Hz rate started in main it gives
	 * 44100 * 12 = 529200 frames.
	 */
	public static final int LOOPER_MAX_TIME_SECS = 12;

	//array of the controller numbers that you want to keep tabs on.
	int[] controllerNumbers = {1,5,4,6,35,33,34,22 };

	/**
	 * Each array has one mixer per ring slot, and index i of each array matches ring slot i.
	 * mixers takes the main player's outputs and mixers2 takes auxPlayer's outputs; both are
	 * handed to the event handler as one two-row array.
	 */
	MixerChannel[] mixers;
	MixerChannel[] mixers2;



	public static void main(String[] args) {

		TestDriver driver = new TestDriver();
		
		
		//Setup JSyn for realtime
		Synth.requestVersion( 142 );
		// The engine is initialized and started here, before any unit below is constructed.
		Synth.initialize();
		// The sample rate is fixed at 44100, and channel counts are the maximum of the default
		// devices, so the channel indices in args must fall within those counts.
		Synth.start( 0, 44100.0, AudioDevice.getDefaultInputDeviceID(), AudioDevice.getMaxInputChannels( AudioDevice.getDefaultInputDeviceID() ), AudioDevice.getDefaultOutputDeviceID(), AudioDevice.getMaxOutputChannels( AudioDevice.getDefaultOutputDeviceID() ) );

		SynthObject.enableTracking(true);

		// A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric one throws
		// NumberFormatException before any audio unit starts.
		final ChannelIn input1 = new ChannelIn(Integer.parseInt(args[0]));
		final ChannelIn input2 = new ChannelIn(Integer.parseInt(args[1]));

		final RingSampler ring = new RingSampler(8);
		ring.connectToInput(input1.output);
		ring.setSampleSize(0.25);

		// Both players are built from the ring's own sample array and frame size, so they play
		// back exactly what the ring records.
		final SequenceSamplePlayer player = new SequenceSamplePlayer(ring.getSamples(), ring.getSampleFrameSize());
		
		//2nd player that plays in time over same samples.
		final SequenceSamplePlayer auxPlayer = new SequenceSamplePlayer(ring.getSamples(), ring.getSampleFrameSize(), 6);
	

		
		//12 seconds of looper recording time
		final int frameCount = (int)(Synth.getFrameRate() * LOOPER_MAX_TIME_SECS);
		// The looper records input 2 only, into a buffer of frameCount frames.
		final Looper looper = new Looper(frameCount, input2.output);

		//quantize the initial length of the loop, ignored on loops re-records.
		if (args.length >= 6) looper.setQuantizedLoopLength(Integer.parseInt(args[5]));
		
		
		//Main Sequencer
		final SequenceListener[] listeners =  {
				ring,
				player,
				auxPlayer,
				looper.getLoopRecorder(),
				looper.getOverdubber(),
				looper.getLoopPlayer(),
		};
		// The step count is taken from the ring size. The six listeners above receive this
		// sequencer's steps.
		final StepSequencer sequencer = new StepSequencer(ring.getRingSize(), 0.25, listeners);
		
		

		
		//create channelOuts
		final ChannelOut out1 = new ChannelOut(Integer.parseInt(args[2]));
		final ChannelOut out2 = new ChannelOut(Integer.parseInt(args[3]));

		
		//create a bus Reader for the whole show
		final BusReader outBus = new BusReader();
		
		//create a BusWriter for each mixing channel
		final BusWriter[] writers = new BusWriter[ring.getRingSize()];
		// The writer and mixer arrays are sized by the ring size, so each player's getOutputs()
		// must have at least that many entries for the loop below.
		final BusWriter[] writers2 = new BusWriter[ring.getRingSize()];
		
		//Finally a mixer channel for each one
		driver.mixers = new MixerChannel[ring.getRingSize()];
		driver.mixers2 = new MixerChannel[ring.getRingSize()];
		
		// Each pass wires slot i twice, as player output to mixer to writer to outBus, and
		// likewise for the aux player. Because every writer feeds the single outBus, the bus sums
		// all the slots from both players.
		for(int i=0; i<driver.mixers.length; i++){
						
			//instantiate this mixer
			driver.mixers[i] = new MixerChannel();
			driver.mixers2[i] = new MixerChannel();
			
			//input from player
			player.getOutputs()[i].connect(driver.mixers[i].input);
			auxPlayer.getOutputs()[i].connect(driver.mixers2[i].input);

			//create a BusWriter to put the audio on a bus
			final BusWriter writer = new BusWriter();

			//connect the mixer channel to the writer
			driver.mixers[i].output.connect(writer.input);

			//connect the writer to the outBus
			writer.busOutput.connect(outBus.busInput);

			//add it to our array of writers
			writers[i] = writer;

			//do it all again...
			final BusWriter writer2 = new BusWriter();
			driver.mixers2[i].output.connect(writer2.input);
			writer2.busOutput.connect(outBus.busInput);
			writers2[i] = writer2;
			
		}
		

		//Create a delay
		final SingleTapDelay delay = new SingleTapDelay();

		//create BusWriters to output the delay and the thru signal
		final BusWriter delayWriter = new BusWriter();
		final BusWriter thruWriter = new BusWriter();

		//create a BusReader to take in the delay output and the thru output
		final BusReader delayReader = new BusReader();
		
		//connect everything up
	
		
		//connect sound from the reader array to the outBus and the delay
		outBus.output.connect(delay.input);
		// The mixed bus goes both into the delay and into a dry writer. Both writers land on
		// delayReader, so out1 carries the dry signal plus the delayed one.
		outBus.output.connect(thruWriter.input);
		
		//connect the delay to the delay writer
		delay.output.connect(delayWriter.input);
		
		//connect the looper to one of the outputs
		looper.output.connect(out2.input);
		
		//connect the thru bus writer to the read
		thruWriter.busOutput.connect(delayReader.busInput);
		
		//connect the delay bus writer to the read 
		delayWriter.busOutput.connect(delayReader.busInput);
		
		//connect the delayReader bus to the Line Out
		delayReader.output.connect(out1.input);
		
		//Create the event handler
		final StreamSequencerEventHandler eventHandler = new StreamSequencerEventHandler(
				new MixerChannel[][] {driver.mixers, driver.mixers2}, 
				new SampleReader_16V1[][]{player.getPlayers(), auxPlayer.getPlayers()}, 
				sequencer, 
				ring, 
				new SequenceSamplePlayer[]{player, auxPlayer},
				player.getTotalSteps(),
				auxPlayer.getTotalSteps(),
				new SingleTapDelay[]{delay}, 
				looper);
		// This is the MIDI receive channel, taken from args[4].
		eventHandler.setReceiveChannel(Integer.parseInt(args[4]));
		
		//create the realtime controller
		new RealTimeMidiController(new RealTimeEventHandler[]{eventHandler});
		
		//add the keyListener to the frame
		driver.addKeyListener(eventHandler);

		
		//finally start it all up.
		for(int i=0; i<driver.mixers.length; i++){
			// Mixers, writers, bus readers and channel I/O are started first. The ring, the
			// players and the sequencer start last, so stepping begins only once the whole signal
			// path is running.
			writers[i].start();
			driver.mixers[i].start();
			writers2[i].start();
			driver.mixers2[i].start();
		}
		thruWriter.start();
		delayWriter.start();
		delayReader.start();
		delay.start();
		looper.start();
		outBus.start();
		out1.start();
		out2.start();
		input1.start();
		input2.start();
		
		ring.start();
		player.start();
		auxPlayer.start();
		sequencer.start();
	}



	
	/**
	 * This builds a small fixed-size window titled StreamSequencer and shows it at once.
	 */
	public TestDriver(){
		super("StreamSequencer");
		textarea = new JTextArea(10,15);
		textarea.setText("w1r3s.und3r.t3ns10n");
		textarea.setEnabled(false);
		this.getContentPane().add(textarea);
		this.setSize(350, 100);
		this.setTitle("StreamSequencer");
		this.show();
	}



}
