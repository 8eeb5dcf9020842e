/*
 * Groups several LoopingSamplers that all take the same input and amplitude through distributors.
 * Recording moves round-robin through them by way of nextSampler, and mute, color, pitch-bend and
 * fade settings are sent to every group member alike. With fanOut, each member's output is exposed
 * separately. Otherwise the outputs are summed on one bus that becomes this circuit's output. Each
 * member owns its own recorded take and play state, and the methods with an index act on one
 * member only.
 */
package sl6w.sample;

import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthDistributor;
import com.softsynth.jsyn.SynthOutput;

/*
 * SL6W MultiSampler
 *
 */
public class MultiSampler extends SynthCircuit{

    /**
     * Index that the no-argument recordStart uses next; it wraps to 0 after the last sampler.
     */
    int nextSampler = 0;

    LoopingSampler samplers[];
    /**
     * Distributors let one port feed the matching port of every inner sampler.
     */
    public SynthDistributor input = new SynthDistributor(this, "input");

    /**
     * Holds one entry per sampler with fanOut, or just the summed output otherwise.
     */
    SynthOutput[] outputs;

    BusReader mixOut;

    SequenceColorChanger colorChanger;

    public SynthDistributor amplitude = new SynthDistributor(this, "amplitude");

    /* Creates a multisampler
     */
    public MultiSampler(int samplers, int innerSamplers, double totalTime,
			boolean asynchronous, boolean autoPlay, boolean fanOut){

	this.samplers = new LoopingSampler[samplers];

	for(int i = 0; i < samplers; i++){
	    this.samplers[i] = new LoopingSampler(innerSamplers, totalTime, asynchronous, autoPlay);
	    input.connect(this.samplers[i].input);
	    amplitude.connect(this.samplers[i].amplitude);
	    this.add(this.samplers[i]);
	}

	this.addPort(input);

	colorChanger = new SequenceColorChanger( this.samplers );

	// interface outputs if fan out is desired
	if(fanOut){
	    outputs = new SynthOutput[this.samplers.length];
	    for(int i = 0; i < this.samplers.length; i++)
		outputs[i] = this.samplers[i].output;
	} else {

	    // if no fan out, creates a mix from individual outputs
	    mixOut = new BusReader();
	    this.add(mixOut);
	    for(int i = 0; i < this.samplers.length; i++){
		BusWriter writer = new BusWriter();
		this.add(writer);
		this.samplers[i].output.connect(writer.input);
		writer.busOutput.connect(mixOut.busInput);
	    }
	    super.output = mixOut.output;

	    outputs = new SynthOutput[1];
	    outputs[0] = super.output;
	}

    }

    public void unmuteSampler(){
	for(int i = 0; i < this.samplers.length; i++)
	    samplers[i].unmuteSampler();
    }

    public void muteSampler(){
	for(int i = 0; i < this.samplers.length; i++)
	    samplers[i].muteSampler();
    }

    public void setUnmutedSamplers(int activeCount){
	for(int i = 0; i < this.samplers.length; i++)
	    samplers[i].setUnmutedSamplers(activeCount);
    }

    public SynthOutput[] getOutputs(){

	return outputs;

    }

    /*
     * Sets the same color on all samplers
     * @param  color   the color to set
     */
    public void setColor( double color ){
	for(int i = 0; i < this.samplers.length; i++)
	    samplers[i].setColor(color);

    }

    /**
     * With 3 samplers, 2 wraps to 0.
     */
    public void incrementNextSampler(){
	nextSampler++;
	if( nextSampler >= samplers.length )
	    nextSampler = 0;
    }

    /*
     * Starts recording to a specific sampler
     * TODO: differ types of polyphonic recording for each inner smapler strategy (asynch;
     *       low polyphony; true ployphony)
     * @param  sampler  sampler index
     */
    public void recordStart(int sampler){
	// After recording sampler s, the next no-argument call moves on to s+1, wrapping;
	// recordStart(2) of 3 leaves nextSampler at 0.
	samplers[sampler].recordStart();
	nextSampler = sampler;
	this.incrementNextSampler();
    }

    /**
     * Stops playback everywhere and restarts the round-robin at sampler 0. Recording is not
     * stopped here.
     */
    public void clear(){
	for(int i = 0; i < this.samplers.length; i++)
	    samplers[i].playStop();
	nextSampler = 0;
    }

    public void recordStart(){
	this.recordStart(nextSampler);
    }

    public void recordStop(int sampler){
	// The isRecording check makes a stop on an idle sampler do nothing.
	if(samplers[sampler].isRecording()){
	    samplers[sampler].recordStop();
	}
    }

    /**
     * Stops every sampler still recording, so each ongoing take is closed in one call.
     */
    public void recordStop(){

	for(int i = 0; i < this.samplers.length; i++){
	    if(samplers[i].isRecording())
		samplers[i].recordStop();
	}
    }

    public void playStop(int sampler){

	samplers[sampler].playStop();
    }

    public void playStop(){

	for(int i = 0; i < this.samplers.length; i++){
	    if(samplers[i].isPlaying())
		samplers[i].playStop();
	}
    }

    public void setPitchBend(double pitchBendSemitones){
	for(int i = 0; i < samplers.length; i++)
	    samplers[i].setPitchBend(pitchBendSemitones);
    }

    public int getTotalInnerSamplers(){
	// Each member is built with the same innerSamplers count, so sampler 0 speaks for all; with
	// zero samplers this index throws.
	return this.samplers[0].getTotalSamplers();
    }

    public SequenceColorChanger getColorChanger() {
	return colorChanger;
    }

    public void setMuteFadeIn(double muteFadeIn) {
	for(int i = 0; i < samplers.length; i++)
	    samplers[i].setMuteFadeIn(muteFadeIn);
    }

    public void setMuteFadeOut(double muteFadeOut) {
	for(int i = 0; i < samplers.length; i++)
	    samplers[i].setMuteFadeOut(muteFadeOut);
    }

}
