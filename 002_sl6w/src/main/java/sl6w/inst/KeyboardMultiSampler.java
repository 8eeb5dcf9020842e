/*
 * Builds a keyboard-controlled bank of multisamplers inside one JSyn circuit. All samplers are fed
 * from a shared input distributor. Each sampler's output is scaled by its own exponential-lag
 * envelope and written to a bus, and the buses are assigned round-robin over the output readers.
 * When there are exactly two outputs and the filter flag is set, one reader instead feeds a level
 * multiplier and a two-output wandering filter. A MIDI event handler chosen by the sampler count
 * controls the samplers, and a step sequencer sends steps to every sampler's color changer. main
 * strips the -f flag, starts JSyn, connects a live channel or a looping AIFF file, wires outputs
 * and keeps the process alive.
 */
package sl6w.inst;

import com.softsynth.jsyn.AudioDevice;
import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.ChannelOut;
import com.softsynth.jsyn.ExponentialLag;
import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.SampleReader_16F1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthDistributor;
import com.softsynth.jsyn.SynthException;
import com.softsynth.jsyn.SynthInput;
import com.softsynth.jsyn.SynthObject;
import com.softsynth.jsyn.SynthOutput;
import com.softsynth.jsyn.SynthSampleAIFF;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.MidiUnavailableException;

import sl6w.filter.WanderingFilterPattern;
import sl6w.midi.RealTimeEventHandler;
import sl6w.midi.RealTimeMidiController;
import sl6w.sample.MultiSampler;
import sl6w.sequence.SequenceListener;
import sl6w.sequence.StepSequencer;
import sl6w.util.gui.ConsoleRedirectRunnable;

public class KeyboardMultiSampler extends SynthCircuit{


	/**
	 * This defaults to 9; the constructor overwrites it with 3, 7 or 9.
	 */
	int totalKeySamplers = 9;
	
	//the default steps used for the KeyboardSampler *holds*
	public static final double DEFAULT_COLOR_CHNGR_STEP_SIZE = 0.2421875;

	//the default speed used for the KeyboardSampler *envelopes*
	public static final double DEFAULT_COLOR_CHNGR_SEQ_RATE = 0.1171875;

	/**
	 * main removes this flag from the argument array before reading any positional arguments.
	 */
	public static final String FILTER_FLAG = "-f";

	public static final boolean SUSTAINER = false;

	StepSequencer sequencer; 

	MultiplyUnit mainOut;

	LinearLag mainEnv = null;

	WanderingFilterPattern filter = null;
	BusReader[] outReaders;
	SynthOutput[] outs;
	MultiSampler[] samplers;
	ExponentialLag[] playEnvs;
	MultiplyUnit[] playMults;
	BusWriter[] playWriters;

	/**
	 * main uses this to choose between a live input channel and a looping AIFF file.
	 */
	public static boolean LIVE_INPUT = true;

	boolean rec = false;

	RealTimeMidiController midiApp;

	/**
	 * attaqRate is used as each play envelope's half-life, and mainFadeTime is used as the ramp
	 * time of the main level lag.
	 */
	double attaqRate = 0.01;
	double decayRate = 0.1;
	double mainFadeTime = 0.02;

	public SynthDistributor input; 

	/**
	 * outputs is the number of output channels. filterFlag takes effect only when outputs equals
	 * 2.
	 */
	public KeyboardMultiSampler(int totalKeySamplers, int samplersPerKey, int subSamplers, double maxRecTimeSeconds, int outputs, int midiReceiveChannel, boolean filterFlag) throws MidiUnavailableException{
		KeyboardSamplerEventHandler handler;
		// Only 3 and 7 get their own handlers; any other count, such as 5, falls back to 9
		// samplers with the general handler.
		if(totalKeySamplers==3){
			this.totalKeySamplers = totalKeySamplers;
			handler = new KeyboardSamplerEventHandler3Samplers(this);
		} else 	if(totalKeySamplers==7){
			this.totalKeySamplers = totalKeySamplers;
			handler = new KeyboardSamplerEventHandler7Samplers(this);
		} else {
			this.totalKeySamplers = 9;
			handler = new KeyboardSamplerEventHandler(this);
		}

		//set the receive channel
		handler.setReceiveChannel(midiReceiveChannel);

		// The handler already holds this circuit at this point, while samplers is still null.
		midiApp = new RealTimeMidiController(new RealTimeEventHandler[]{handler});

		System.out.println("Midishare connected with refNumber: "+midiApp.refnum);

		input = new SynthDistributor(this, "input");
		
		// This is the filtered path. One reader gathers every sampler, mainEnv's constant 1.0
		// target scales it through mainOut, and the filter's two outputs become outs.
		if(outputs == 2 && filterFlag){
			outReaders = new BusReader[1];
			outReaders[0] = new BusReader();
			add(outReaders[0]);
			
			filter = new WanderingFilterPattern(2, 6);
			
			// The Q is set to 0.00 here.
			filter.setQ(0.00);

			add(filter);
			
			mainEnv = new LinearLag();
			mainEnv.input.set(1.0);
			
			
			mainEnv.time.set(mainFadeTime);
			add(mainEnv);


			mainOut = new MultiplyUnit();
			
			
			add(mainOut);
		
			
			outReaders[0].output.connect(mainOut.inputA);
			mainEnv.output.connect(mainOut.inputB);
			mainOut.output.connect(filter.input);
			
			
			outs = new SynthOutput[]{filter.getOutputs()[0], filter.getOutputs()[1]};
			System.out.println("Main level control && Wandering Band-Pass Filters created.");
		} else {
			// This is the plain path, with one reader per output. Each reader's output is exposed
			// directly as an out.
			outs = new SynthOutput[outputs];
			outReaders = new BusReader[outs.length];
			for(int i=0; i<outputs; i++){
				outReaders[i] = new BusReader();
				outs[i] = outReaders[i].output;
				add(outReaders[i]);
			}
		}

		samplers = new MultiSampler[this.totalKeySamplers];
		playEnvs = new ExponentialLag[samplers.length];
		playMults  = new MultiplyUnit[samplers.length];
		playWriters = new BusWriter[samplers.length];
		// nextReader deals the samplers round-robin. With 2 readers and 9 samplers, samplers 0, 2,
		// 4, 6 and 8 go to reader 0 and samplers 1, 3, 5 and 7 go to reader 1. On the filtered
		// path there is one reader, so all samplers go to reader 0.
		int nextReader = 0;

		for(int i=0; i<samplers.length; i++){

			samplers[i] = new MultiSampler(samplersPerKey, subSamplers, maxRecTimeSeconds, true, true, false);

			input.connect(samplers[i].input);

			add(samplers[i]);

			playEnvs[i] = new ExponentialLag();
			add(playEnvs[i]);
			playEnvs[i].halfLife.set(attaqRate);
			// Each envelope target starts at 0, so its sampler is silent until something raises
			// the lag input.
			playEnvs[i].input.set(0.0);

			playMults[i] = new MultiplyUnit();

			samplers[i].output.connect(playMults[i].inputA);
			playEnvs[i].output.connect(playMults[i].inputB);

			playWriters[i] = new BusWriter();
			playMults[i].output.connect(playWriters[i].input);
			playWriters[i].busOutput.connect(outReaders[nextReader].busInput);
			nextReader++;
			nextReader%=outReaders.length;

			add(playWriters[i]);
			add(playMults[i]);

			// Each sampler's amplitude starts at 0.7.
			getKeySamplerAmplitude(i).set(0.7);

		}
		
		
		
		
		
		// The color changers are collected in sampler order and used as the sequencer's listeners.
		// After that, each changer gets the default step size and the sequencer gets the default
		// rate.
		ArrayList colorChangers = new ArrayList(getSamplers().length);
		for(int i=0; i<getSamplers().length; i++){
			colorChangers.add(getSamplers()[i].getColorChanger());
		}
		SequenceListener[] listeners =
			(SequenceListener[])colorChangers.toArray( new SequenceListener[colorChangers.size()]);
		
		sequencer = new StepSequencer(8, 0.25, listeners);
		
		for(int i=0; i<getSamplers().length; i++){
			getSamplers()[i].getColorChanger().setColorChangeOnStep(DEFAULT_COLOR_CHNGR_STEP_SIZE);
		}

		sequencer.setRate(DEFAULT_COLOR_CHNGR_SEQ_RATE);
	}

	/**
	 * Returns null for an index at or beyond the sampler count; a negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public SynthInput getKeySamplerAmplitude(int keySampler){
		SynthInput toReturn = null;
		if(keySampler<samplers.length){
			toReturn = samplers[keySampler].amplitude;
		}
		return toReturn;
	}

	public void setAllSamplersColor(double color){
		for(int i=0; i<samplers.length; i++){
			setKeySamplerColor(i, color);
		}
	}

	/**
	 * Indices at or beyond the sampler count are ignored.
	 */
	public void setKeySamplerColor(int keySampler, double color){
		if(keySampler<samplers.length){
			samplers[keySampler].setColor(color);
		}
	}

	/*
	 * Starts the sequenced stuff
	 */

	public void start(){
		// The circuit starts first, then the filter automation if a filter exists, then the color
		// sequencer.
		super.start();
		if(filter!=null){
			filter.startAutomation();
		}
		sequencer.start();
	}

	public void stop(){
		super.stop();
		// The filter automation is stopped only when the filtered path was built.
		if(filter!=null) filter.stopAutomation();
		sequencer.stop();
	}

	public SynthOutput[] getOuts(){
		return outs;
	}

	/**
	 * The same bend in semitones is applied to every sampler.
	 */
	public void setPitchBend(double pitchBendSemitones){
		for(int i=0; i< samplers.length; i++){
			samplers[i].setPitchBend(pitchBendSemitones);
		}
	}
	
	public static void main(String[] args) {

		int totalKeySamplers = 9;
		// From here on, args is the array returned by the console-redirect extraction.
		args = ConsoleRedirectRunnable.extractConsoleRedirectArgument(args, "Mnemonica");

		boolean filterFlag = false;
		for(int i=0; i<args.length; i++){
			// Removing the flag shifts the later entries down by one, so {"-f","0","1","5"}
			// becomes {"0","1","5"}.
			if(args[i].equals(FILTER_FLAG)){
				filterFlag=true;
				
				String[] newArgs = new String[args.length -1];
				for(int j=0; j<i; j++){
					newArgs[j]=args[j];
				}
				for(int j=i+1; j<args.length; j++){
					newArgs[j-1]=args[j];
				}
				args = newArgs;
			}
		}


		//need an input channel, at least one output channel, plus Midi number.
		if(args.length < 3) {
			System.err.println("Need arguments for audio input channel, audio output channel(s), and midi receive channel");
			System.exit(1);
		}

		//Set up JSyn for realtime
		Synth.requestVersion( 142 );
		Synth.initialize();
		Synth.start( 0, 44100.0, 
				AudioDevice.getDefaultInputDeviceID(),
				AudioDevice.getMaxInputChannels( AudioDevice.getDefaultInputDeviceID() ), 
				AudioDevice.getDefaultOutputDeviceID(), 
				AudioDevice.getMaxOutputChannels( AudioDevice.getDefaultOutputDeviceID() ));

		SynthObject.enableTracking(true);


		SynthOutput source;

		// LIVE_INPUT starts as true, so the live channel branch runs unless the field is changed.
		if(!LIVE_INPUT){

			SynthSampleAIFF sample = null;
			try (FileInputStream stream = new FileInputStream("//Users//user//classWork//generals//piece//soft//samples//pianoTest2.aif")) {
				
				sample = new SynthSampleAIFF(stream);
			} catch (FileNotFoundException  e) {
				e.printStackTrace();
			} catch (SynthException s){
				s.printStackTrace();
			} catch (IOException i){
				i.printStackTrace();
			}
			// Without a loaded sample there is no source to loop, so the program ends.
			if(sample == null) System.exit(1);

			SampleReader_16F1 sampler = new SampleReader_16F1();
			sampler.amplitude.set(1.0);
			source = sampler.output;
			sampler.start();
			// The loaded sample is queued as a loop, so it repeats as the source signal.
			sampler.samplePort.queueLoop(sample);

		} else {
			//inputs assigned before outputs
			int thisIn = Integer.parseInt(args[0]);
			ChannelIn in = new ChannelIn(thisIn);
			source = in.output;
			in.start();
			System.out.println("input channel: "+thisIn+" assigned.");
		}

		KeyboardMultiSampler keySampler = null;
		
		
		try {
			// Each key sampler is built from 2 samplers per key, 8 sub-samplers and 10 seconds of
			// maximum record time. The output count and MIDI channel come from the argument
			// layout.
			keySampler = new KeyboardMultiSampler(totalKeySamplers, 2, 8, 10.0, args.length-2, Integer.parseInt(args[args.length-1]), filterFlag);
		} catch (MidiUnavailableException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		source.connect(keySampler.input);

		
		// args[i] for i from 1 to length-2 is mapped onto outs[i-1], which skips the input channel
		// at index 0 and the MIDI channel at the end.
		for(int i=1; i<(args.length-1); i++){
			//outputs assigned after all sampler objects.
			int thisOut = Integer.parseInt(args[i]);
			ChannelOut out = new ChannelOut(thisOut);
			keySampler.getOuts()[i-1].connect(out.input);
			out.start();
			System.out.println("output channel: "+thisOut+" assigned.");
		}
		
		// The sampler starts only after its outputs are connected. The initial color 0.5 is
		// applied after the start.
		keySampler.start();
		keySampler.setAllSamplersColor(0.5);

		//now do nothing
		while(true) {
			try {
				Thread.sleep( 3000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected MultiSampler[] getSamplers() {
		return samplers;
	}
	
	protected StepSequencer getSequencer(){
		return sequencer;
	}


}
