/*
 * Records the circuit input into one shared table, then builds one loop per inner sampler from
 * that take and plays all of them at once, summed on a bus. recordStart queues the whole table to
 * the writer and notes the tick. recordStop turns the elapsed ticks into a frame count and builds
 * each loop with a crossfade. playStart then queues the loops with staggered start times. Each
 * sampler's output passes through a gain driven by its own lag, which gives the mute fades.
 * samplerRates, mutedSamplers and color tie together setColor, the mute methods and setPitchBend.
 */
package sl6w.sample;

import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.SampleWriter;
import com.softsynth.jsyn.SampleWriter_16F1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthInput;
import com.softsynth.jsyn.SynthSample;

import java.util.Random;

import sl6w.util.dsp.Fade;

/**
 * Gravador para múltiplas amostras com looping
 */
public class LoopingSampler extends SynthCircuit{

    public SynthInput input;
    BusReader mixOut;

    LinearLag lag;

    MultiplyUnit inputScaler;
    MultiplyUnit amplitudeScaler;

    /**
     * Tick counts from Synth.getTickCount; their difference gives the length of the take.
     */
    int startTick = -1, endTick = -1;

    double pitchBendSemitones = 0;

    /**
     * Per-sampler gain stages whose second input is driven by muteLags, so a lag moving between 0
     * and 1 fades that sampler.
     */
    MultiplyUnit[] outputScalars;
    LinearLag[] muteLags;

    /**
     * Chunk size, in frames, used by segmentedRead.
     */
    public static int SEGMENT_READ_SIZE = 5000;

    SampleReader_16V1 samplers[];

    SynthSample playSamples[];
    SynthSample recSample;
    SampleWriter writer;

    /**
     * Fraction of the take each sampler loops: 1 for all samplers unless the asynchronous
     * constructor randomises them.
     */
    float playbackLengths[];

    BusWriter mixIns[];

    public SynthInput amplitude;

    /**
     * Frequency ratio of one equal-tempered semitone, about 1.0595.
     */
    public static double SEMITONE_COEF = Math.pow(2.0, 1.0/12.0);

    boolean playing = false;
    boolean recording = false;

    int samplesRecorded = 0;
    boolean autoPlay;

    int prevFramesMoved = 0;

    /**
     * Base playback rate per sampler before pitch bend, set by setColor as a multiple of the frame
     * rate.
     */
    double[] samplerRates;
    /**
     * Used by setColor to count active samplers as the array length minus this value, and by the
     * mute methods to pick which lag to move.
     */
    int mutedSamplers = 1;

    double color = 0.5;

    public static double MUT_FADE_IN = 0.03;
    public static double MUT_FADE_OUT = 0.03;

    double muteFadeIn = MUT_FADE_IN;
    double muteFadeOut = MUT_FADE_OUT;

    /** Cria uma nova instância de LoopingSampler
     *
     * @param totalSamplers número total de amostras
     * @param maximumTableSizeSeconds tempo total de gravação
     * @param inAutoPlay ativa o auto-play
     */
    public LoopingSampler(int totalSamplers, double maximumTableSizeSeconds, boolean inAutoPlay){

	amplitudeScaler = new MultiplyUnit();
	this.add(amplitudeScaler);
	this.addPort(amplitude = amplitudeScaler.inputA);
	// The sampler gain is 1/sqrt(n): for 4 samplers, 2/4 = 0.5.
	amplitudeScaler.inputB.set( Math.pow(totalSamplers, .5) / totalSamplers);

	autoPlay = inAutoPlay;
	mixOut = new BusReader();
	this.add(mixOut);

	samplers = new SampleReader_16V1[totalSamplers];
	mixIns = new BusWriter[totalSamplers];
	playbackLengths = new float[totalSamplers];
	samplerRates = new double[ totalSamplers ];
	outputScalars = new MultiplyUnit[totalSamplers];
	muteLags = new LinearLag[totalSamplers];
	playSamples = new SynthSample[totalSamplers];
	// Table capacity is seconds times frame rate; recordStop only builds loops from a take shorter
	// than this.
	recSample = new SynthSample((int)(maximumTableSizeSeconds * Synth.getFrameRate()));

	// Per sampler, the chain is reader, then gain stage (scaled by the mute lag), then bus writer,
	// then the shared mixOut bus.
	for(int i = 0; i < samplers.length; i++){

	    samplers[i] = new SampleReader_16V1();
	    this.add(samplers[i]);
	    amplitudeScaler.output.connect(samplers[i].amplitude);

	    outputScalars[i] = new MultiplyUnit();
	    this.add(outputScalars[i]);

	    muteLags[i] = new LinearLag();
	    this.add(muteLags[i]);
	    muteLags[i].output.connect(outputScalars[i].inputB);
	    muteLags[i].input.set(1.0);
	    muteLags[i].time.set(MUT_FADE_OUT);

	    mixIns[i] = new BusWriter();

	    playSamples[i] = new SynthSample();
	    playbackLengths[i] = 1;

	    mixOut.busInput.connect(mixIns[i].busOutput);
	    this.add(mixIns[i]);
	    samplers[i].output.connect(outputScalars[i].inputA);
	    mixIns[i].input.connect(outputScalars[i].output);

	}

	writer = new SampleWriter_16F1();
	this.add(writer);
	this.addPort(input = writer.input);
	super.output = mixOut.output;

    }

    /**
     * The bend is linear in semitones around the base rate. With a rate of 44100 and a bend of 1,
     * one semitone is about 2622, so the rate becomes about 46722.
     */
    protected void setSamplerRate(int sampler){
	double semiTone = samplerRates[sampler] * SEMITONE_COEF - samplerRates[sampler];
	samplers[sampler].rate.set(samplerRates[sampler] + pitchBendSemitones * semiTone);
    }

    public void unmuteSampler(){
	if(mutedSamplers > 1){
	    muteLags[muteLags.length-mutedSamplers].time.set(muteFadeIn);
	    muteLags[muteLags.length-mutedSamplers].input.set( 1.0 );
	    mutedSamplers--;
	}
    }

    /**
     * Muting works down from the top index. With 4 samplers and mutedSamplers at 1, a call raises
     * the count to 2 and fades lag 2 to zero over muteFadeOut.
     */
    public void muteSampler(){
	if(mutedSamplers < ( samplers.length - 1) ){
	    mutedSamplers++;
	    muteLags[muteLags.length-mutedSamplers].time.set(muteFadeOut);
	    muteLags[muteLags.length-mutedSamplers].input.set(0.0);
	}
    }

    public void setUnmutedSamplers(int activeCount){
	// Counts outside 1..length are ignored. The first activeCount lags fade in and the rest fade
	// out, and then setColor reruns so rates follow the new active count.
	if((activeCount > 0) && (activeCount <= muteLags.length)){

	    int i;
	    for(i = 0; i < activeCount; i++){
		muteLags[i].input.set(1.0);
		muteLags[i].time.set(muteFadeIn);
	    }
	    for(; i < muteLags.length; i++){
		muteLags[i].time.set(muteFadeOut);
		muteLags[i].input.set(0.0);
	    }

	    mutedSamplers = muteLags.length - activeCount;

	    setColor(this.color);
	}
    }

    public void setColor(double newColor){

	// Rates are multiples of the frame rate: 2x, 1x, 0.5x and 0.25x. Only indexes below the active
	// count get a new rate. color itself is stored whatever the range.
	if((newColor >= 0) && (newColor <= 1.0)){

	    double rate = Synth.getFrameRate();
	    double centeredColor = (newColor - 0.5) * 2.0;

	    int activeSamplers = samplers.length - mutedSamplers;
	    long samplers = Math.round( centeredColor * activeSamplers);
	    int moved = 0;

	    // Color 0.75 with 4 active gives centered 0.5, so samplers 0 and 1 run at double speed and
	    // 2 and 3 at normal speed.
	    if(samplers > 0){
		for(int i = 0; i < samplers; i++){
		    double upSpeed = rate * 2.0;
		    samplerRates[i] = upSpeed;
		    this.setSamplerRate(i);
		    moved++;
		}

	    }else if(samplers < 0){
		int halfSpeed = (int) Math.round( (-centeredColor / 0.5 ) * activeSamplers);
		if(halfSpeed > activeSamplers)
		    halfSpeed = activeSamplers;
		int quarterSpeed = (int) Math.round( (-(centeredColor + 0.5) / 0.5 ) * activeSamplers);
		if(quarterSpeed < 0)
		    quarterSpeed = 0;
		halfSpeed -= quarterSpeed;
		int i;

		for(i = 0; i < quarterSpeed; i++){
		    double downSpeed = rate * 0.25;
		    samplerRates[i] = downSpeed;
		    this.setSamplerRate(i);
		    moved++;
		}

		for(;i < quarterSpeed + halfSpeed; i++){
		    double downSpeed = rate * 0.5;
		    samplerRates[i] = downSpeed;
		    this.setSamplerRate(i);
		    moved++;
		}
            }

            // Whatever was not moved above returns to normal speed, so a centered color of 0
            // resets every active sampler.
            for(int i = moved; i < activeSamplers; i++){
		samplerRates[i] = rate;
		this.setSamplerRate(i);
            }
        }

	color = newColor;
    }

    /** Cria uma nova instância de LoopingSampler
     *
     * @param totalSamplers número total de amostras
     * @param maximumTableSizeSeconds tempo total de gravação
     * @param asynchronous usa comprimentos de loop aleatórios a partir da segunda amostra
     * @param inAutoPlay ativa o auto-play
     */
    public LoopingSampler(int totalSamplers, double maximumTableSizeSeconds, boolean asynchronous, boolean inAutoPlay){

	this(totalSamplers, maximumTableSizeSeconds, inAutoPlay);

	if(asynchronous){
	    Random rand = new Random();

	    playbackLengths[0] = 1;

	    for(int i = 1; i < playbackLengths.length; i++){
		// nextFloat is in [0,1), so every sampler after the first loops between half and all of
		// the take.
		playbackLengths[i] = (float)(rand.nextFloat()/2.0 + 0.5);
	    }
	}

    }

    protected void normalizeOverdub(short in1[], short in2[]){
	short toReturn[] = new short[in1.length];

	for(int i = 0; i< in1.length; i++){
	    toReturn[i] = (short)((in1[i] + in2[i])*0.7071);
	}

    }

    public void recordStart(){

	if(!recording){
	    recording = true;
	    // The writer is given the whole table. The take's length comes from ticks, not from the
	    // writer.
	    writer.samplePort.queue(recSample, 0, recSample.getNumFrames());
	    startTick = Synth.getTickCount();
	}

    }

    protected void segmentedRead(SynthSample source, short[] outputData){

	boolean lastRead = false;
	int readFrames;
	int outPos = 0;

	while(!lastRead){
	    // For a 12000-frame buffer this reads 5000, 5000 and 2000 frames. An exact multiple ends
	    // with a read of zero frames.
	    int endPoint = outPos + SEGMENT_READ_SIZE;
	    readFrames = SEGMENT_READ_SIZE;

	    if(endPoint > outputData.length){
		endPoint = outputData.length;
		readFrames = outputData.length - outPos;
		lastRead = true;
	    }
	    source.read(outPos, outputData, outPos, readFrames);
	    outPos = endPoint;
	    }
    }

    public void recordStop(){
	if(recording){
	    endTick = Synth.getTickCount();
	    writer.samplePort.clear();

	    // Elapsed ticks times frames per tick; for example, 1000 ticks at 64 frames per tick gives
	    // 64000 frames.
	    samplesRecorded = ((endTick - startTick) * Synth.getFramesPerTick());
	    // A take of zero frames, or one at or over capacity, skips loop building; either way
	    // recording ends.
	    if( (samplesRecorded > 0) &&
		( samplesRecorded < recSample.getNumFrames() ) ){
		short[] sourceData = new short[samplesRecorded];
		recSample.read(0, sourceData, 0, sourceData.length);

		for( int i = 0; i < playSamples.length; i++){
		    // For example, a 64000-frame take with length 0.75 gives a 48000-frame loop and an
		    // offset of 8000.
		    int loopFrames = (int) (samplesRecorded * playbackLengths[i]);
		    int offset = (int)((samplesRecorded - loopFrames)/2.0);
		    playSamples[i] = overlapFadeSample(sourceData, loopFrames, offset, playSamples[i]);
		    setColor( this.color );
		}

		if(autoPlay){
		    this.playStart();
		}
	    }
	    recording = false;
	}
    }

    public void playStart( ){
	// Take length in ticks, used to spread the start times over one take.
	float tickTotal = ( (float) samplesRecorded / Synth.getFramesPerTick());
	int now = Synth.getTickCount();

	for(int i = 0; i < samplers.length; i++){
	    // Sampler i starts i/n of the take after now, so the loops are evenly staggered.
	    int startTime = (int) (now + (double) (tickTotal * i) / (double) samplers.length);
	    int pos = i;
	    // Odd indexes are remapped. With 4 samplers, the queue order is 0, 3, 2, 1, and the one
	    // started i/4 in is pos.
	    if( (i % 2) == 1)
		pos = ( i + samplers.length / 2) % samplers.length;
	    samplers[pos].samplePort.queueLoop(startTime,
					       playSamples[pos], 0, playSamples[pos].getNumFrames());
	}

	playing = true;
    }

    protected SynthSample overlapFadeSample( short[] sourceData, int outputLength, int offset, SynthSample toReturn){

	// The length is rounded down to even and split into two halves. For 48001 frames, the halves
	// are 24000 each.
	int frameCount = outputLength;

	if( frameCount % 2 !=0)
	    frameCount--;
	frameCount /= 2;

	short[] firstHalf = new short[frameCount];
	short[] secondHalf = new short[frameCount];
	System.arraycopy(sourceData, offset, firstHalf, 0, frameCount);
	System.arraycopy(sourceData, frameCount + offset, secondHalf, 0, frameCount);

	// One extra slot holds a copy of the first frame, so the loop ends on the value it starts
	// with.
	short fade[] = new short[ firstHalf.length + 1];
	Fade.equalPowerFade(firstHalf, secondHalf, fade);
	fade[fade.length-1] = fade[0];

	// The crossfade is written twice in a row, so the sample is 2*(half+1) frames; 48002 in the
	// example above.
	short[] destData = new short[fade.length*2];

	for(int i = 0; i < destData.length; i++){
	    if(i<fade.length)
		destData[i] = fade[i];
	    else
		destData[i] = fade[i - fade.length];
	}

	// The sample passed in is reallocated as one channel and refilled, so each call replaces the
	// sampler's previous loop.
	toReturn.allocate(destData.length, 1);
	toReturn.write(destData);

	return toReturn;
    }

    public void playStop(){

	if(playing){
	    for(int i = 0; i < samplers.length; i++)
		samplers[i].samplePort.clear();
	    playing = false;
	}

    }

    public long getSamplesRecorded(){
	return samplesRecorded;
    }

    public boolean isPlaying(){
	return playing;
    }

    public boolean isRecording(){
	return recording;
    }

    /**
     * The bend is stored and applied to every sampler's current base rate, so later setColor calls
     * keep it.
     */
    public void setPitchBend(double pitchBendSemitones) {
	this.pitchBendSemitones = pitchBendSemitones;
	for(int i = 0; i < samplers.length; i++)
	    setSamplerRate( i );
    }

    public int getTotalSamplers(){
	return samplers.length;
    }

    protected double getColor() {
	return color;
    }

    public void setMuteFadeIn(double muteFadeIn) {
	this.muteFadeIn = muteFadeIn;
    }

    public void setMuteFadeOut(double muteFadeOut) {
	this.muteFadeOut = muteFadeOut;
    }
}
