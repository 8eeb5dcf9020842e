/*
 * Routes incoming MIDI messages to a bank of nine looping key samplers owned by a
 * KeyboardMultiSampler. The controller and program numbers it reacts to are public static ints.
 * They start with coded defaults, and the constructor overwrites them from a controller file
 * through a NameParser wired to a ReflexiveStaticIntAssigner. Note-ons for pitches 48–59 start
 * recording a sampler's loop, and pitches 60–71 open that sampler's play envelope; note-offs
 * reverse each action. Control changes drive amplitude, color, attack and decay rates, density,
 * sequencer rate, pitch bend, filter Q and the main fade, and program changes clear loops or
 * toggle color changers. Per-sampler arrays hold the attack and decay multipliers and the last
 * density, so later messages build on earlier ones.
 */
package sl6w.inst;

import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.MidiMessage;

import sl6w.midi.RealTimeEventHandler;
import sl6w.sample.LoopingSampler;
import sl6w.sample.MultiSampler;
import sl6w.sample.SequenceColorChanger;
import sl6w.util.FileParser;
import sl6w.util.NameParser;
import sl6w.util.ReflexiveStaticIntAssigner;

public class KeyboardSamplerEventHandler implements RealTimeEventHandler {
	public static final String CONTROLLER_FILE_NAME="MNEMONICA_CONTROLS";
	
	/**
	 * Control-change numbers compared against each incoming controller number. Both defaults are
	 * 0, and handleControlChange tests them with if/else-if, so while they stay equal only the
	 * filter branch runs.
	 */
	public static int MAIN_FADE_CNTRL=0;
	public static int FILTER_CNTRL=0;
	public static int OVERDUB_CNTRL=10;
	/**
	 * While true, a record key starts recording without clearing the sampler's loop first. Nothing
	 * in this class sets it to false.
	 */
	boolean overdub=true;
	
	/**
	 * Amplitude faders for samplers 0–8. Every test in handleControlChange is a separate if, so a
	 * number held by several fields drives all of them. With these defaults, CC 34 sets samplers 5
	 * and 7, and CC 22 sets samplers 6 and 8.
	 */
	public static int FADER1_CNTRL=5;
	public static int FADER2_CNTRL=4;
	public static int FADER3_CNTRL=6;
	
	public static int FADER4_CNTRL=35;
	public static int FADER5_CNTRL=33;
	public static int FADER6_CNTRL=34;
	
	public static int FADER7_CNTRL=22;
	public static int FADER8_CNTRL=34;
	public static int FADER9_CNTRL=22;
	
    /**
     * Color controls for samplers 0–8. They set the color directly when that sampler's color
     * changer is off and always store it as the changer's high color. With these defaults, CC 16
     * reaches samplers 2, 6 and 8, and CC 104 reaches samplers 5 and 7.
     */
    public static int SPEED1_CNTRL=14;
    public static int SPEED2_CNTRL=15;
    public static int SPEED3_CNTRL=16;
    public static int SPEED4_CNTRL=17;
    public static int SPEED5_CNTRL=85;
    public static int SPEED6_CNTRL=104;
    public static int SPEED7_CNTRL=16;
    public static int SPEED8_CNTRL=104;
    public static int SPEED9_CNTRL=16;

    /**
     * These controls pick which sampler's color changer the edit controller below adjusts. A value
     * of -1 can never equal a MIDI controller number (0–127), so samplers 6 and 8 are selectable
     * only when the controller file assigns them a number.
     */
    public static int COLOR_CHNGR1_RANGE_CNTRL=7;
    public static int COLOR_CHNGR2_RANGE_CNTRL=8;
    public static int COLOR_CHNGR3_RANGE_CNTRL=9;
    public static int COLOR_CHNGR4_RANGE_CNTRL=10;
    public static int COLOR_CHNGR5_RANGE_CNTRL=36;
    public static int COLOR_CHNGR6_RANGE_CNTRL=37;
    public static int COLOR_CHNGR7_RANGE_CNTRL=-1;
    public static int COLOR_CHNGR8_RANGE_CNTRL=37;
    public static int COLOR_CHNGR9_RANGE_CNTRL=-1;
    /**
     * Any value above 0 raises the selected color changer's step count, and 0 lowers it.
     */
    public static int COLOR_CHNGR_RANGE_EDIT_CNTRL=26;

    /**
     * These controls set how many inner samplers of each key sampler stay unmuted. The global
     * control applies the same value to every sampler at once.
     */
    public static int DENSITY1_CNTRL=27;
    public static int DENSITY2_CNTRL=28;
    public static int DENSITY3_CNTRL=29;
    public static int DENSITY4_CNTRL=30;
    public static int DENSITY5_CNTRL=31;
    public static int DENSITY6_CNTRL=43;
    public static int DENSITY7_CNTRL=29;
    public static int DENSITY8_CNTRL=43;
    public static int DENSITY9_CNTRL=29;
    public static int GLOBAL_SAMPLER_MUTES_CNTRL=32;

    /**
     * Program numbers that clear a sampler's loop. CLEAR6_PGM and CLEAR8_PGM are both 6 by
     * default, so program 6 clears samplers 5 and 7 together.
     */
    public static int CLEAR1_PGM=1;
    public static int CLEAR2_PGM=2;
    public static int CLEAR3_PGM=3;
    public static int CLEAR4_PGM=4;
    public static int CLEAR5_PGM=5;
    public static int CLEAR6_PGM=6;
    public static int CLEAR7_PGM=7;
    public static int CLEAR8_PGM=6;
    public static int CLEAR9_PGM=7;

    /**
     * Program numbers that toggle a sampler's color changer. With these defaults, program 9
     * toggles samplers 1, 6 and 8 in the same call, and program 13 toggles samplers 5 and 7.
     */
    public static int SPEED_CHANGER1_PGM=8;
    public static int SPEED_CHANGER2_PGM=9;
    public static int SPEED_CHANGER3_PGM=10;
    public static int SPEED_CHANGER4_PGM=11;
    public static int SPEED_CHANGER5_PGM=12;
    public static int SPEED_CHANGER6_PGM=13;
    public static int SPEED_CHANGER7_PGM=9;
    public static int SPEED_CHANGER8_PGM=13;
    public static int SPEED_CHANGER9_PGM=9;
    /**
     * Program 0 turns every color changer off instead of toggling.
     */
    public static int SPEED_CHANGERS_OFF_PGM=0;
    /**
     * These controls set attack or decay for all samplers at once and also write the
     * LoopingSampler static defaults.
     */
    public static int ATTACK_CNTRL=106;
    public static int DECAY_CNTRL=105;

    /**
     * The per-sampler attack and decay defaults lie above 127, outside the MIDI controller range.
     * These controls therefore act only after the controller file gives them numbers in range.
     */
    public static int DECAY1_CNTRL=200;
    public static int DECAY2_CNTRL=201;
    public static int DECAY3_CNTRL=202;
    public static int DECAY4_CNTRL=203;
    public static int DECAY5_CNTRL=204;
    public static int DECAY6_CNTRL=205;
    public static int DECAY7_CNTRL=206;
    public static int DECAY8_CNTRL=207;
    public static int DECAY9_CNTRL=208;

    public static int ATTACK1_CNTRL=209;
    public static int ATTACK2_CNTRL=210;
    public static int ATTACK3_CNTRL=211;
    public static int ATTACK4_CNTRL=212;
    public static int ATTACK5_CNTRL=213;
    public static int ATTACK6_CNTRL=214;
    public static int ATTACK7_CNTRL=215;
    public static int ATTACK8_CNTRL=216;
    public static int ATTACK9_CNTRL=217;
    
    /**
     * SEQ_RATE scales the sequencer, SEQ_STEP sets the color change per step on every sampler, and
     * PITCH_BEND maps a controller onto a bend of -1..1.
     */
    public static int SEQ_STEP_CNTRL=107;
    public static int SEQ_RATE_CNTRL=102;
    public static int PITCH_BEND_CNTRL=23;
    
    /**
     * Each name registered with nameParser below is a static field name of this class. Together
     * with fieldAssigner, it lets a line of the controller file overwrite that field.
     */
    NameParser nameParser=new NameParser();
    ReflexiveStaticIntAssigner fieldAssigner;
    int lastAttackValue;
    int lastDecayValue;
    /**
     * Raw 0–127 values of the most recent attack and decay controls, one per sampler.
     */
    int[] lastAttackValues;
    int[] lastDecayValues;
    
    /**
     * Target of every handler. Its samplers, playEnvs, amplitudes, sequencer, filter and main
     * envelope are indexed or reached directly.
     */
    KeyboardMultiSampler sampler;
    boolean showState;
    static double MAXIMUM_TOUCH_AMP=0.75;
    
    /**
     * Normalized level of the most recent main fade message.
     */
    double mainLevel;
    
	/**
	 * A value of -1 accepts control and program changes on any channel; any other value filters to
	 * that channel.
	 */
	int midiChannel;
	/**
	 * Last unmuted-sampler count sent per sampler, used to skip repeats. It is long because
	 * Math.round(double) returns long.
	 */
	long[] lastMuteValues;
    /**
     * Multipliers that turn envelope distance into a halfLife on note-on (attack) and note-off
     * (decay).
     */
    double[] attackRates;
    double[] decayRates;

    /**
     * Sampler index (0–8) whose color changer the range-edit controller adjusts. It starts at
     * sampler 0.
     */
    int stepsSampler;

	/**
	 * Sizes the per-sampler arrays from totalKeySamplers, but the handlers use fixed indices 0–8
	 * and loops bounded by samplers.length. The sampler must therefore supply at least nine
	 * samplers and play envelopes, and no more samplers than totalKeySamplers.
	 */
	public KeyboardSamplerEventHandler(KeyboardMultiSampler inSampler) {
		fieldAssigner=new ReflexiveStaticIntAssigner(KeyboardSamplerEventHandler.class);  
		lastAttackValue=0;
	    lastDecayValue=0;
        showState=false;
        mainLevel=0.0;
        midiChannel=-1;
        

        stepsSampler=0;
		sampler=inSampler;
		
		lastMuteValues=new long[inSampler.totalKeySamplers];
		// Starting at -1, a value a rounded non-negative count cannot take, means the first
		// density message for each sampler is never skipped as unchanged.
		for(int i=0;i<lastMuteValues.length;i++) lastMuteValues[i]=-1;
		
		attackRates=new double[inSampler.totalKeySamplers];
		decayRates=new double[inSampler.totalKeySamplers];
		lastAttackValues=new int[inSampler.totalKeySamplers];
		lastDecayValues=new int[inSampler.totalKeySamplers];

		// Default multipliers give a short attack (0.01) and a longer decay (0.1) until an attack
		// or decay control arrives.
		for(int i=0;i<attackRates.length;i++) attackRates[i]=0.01;
		for(int i=0;i<decayRates.length;i++) decayRates[i]=0.1;
		
        
		// Runs last, so file values replace the coded defaults. Because the fields are static,
		// what the file sets is shared by every handler instance.
		parseControllerFile();
	}

	/**
	 * Registers every configurable field name and then parses the controller file against them. A
	 * name must be registered before parseFile runs for the file to set it.
	 */
	void parseControllerFile(){
    	nameParser.registerName("FADER1_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER2_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER3_CNTRL",fieldAssigner);

    	nameParser.registerName("FADER4_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER5_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER6_CNTRL",fieldAssigner);

    	nameParser.registerName("FADER7_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER8_CNTRL",fieldAssigner);
    	nameParser.registerName("FADER9_CNTRL",fieldAssigner);

    	nameParser.registerName("SPEED1_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED2_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED3_CNTRL",fieldAssigner);

    	nameParser.registerName("SPEED4_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED5_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED6_CNTRL",fieldAssigner);

    	nameParser.registerName("SPEED7_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED8_CNTRL",fieldAssigner);
    	nameParser.registerName("SPEED9_CNTRL",fieldAssigner);

    	nameParser.registerName("COLOR_CHNGR1_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR2_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR3_RANGE_CNTRL",fieldAssigner);

    	nameParser.registerName("COLOR_CHNGR4_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR5_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR6_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR7_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR8_RANGE_CNTRL",fieldAssigner);
    	nameParser.registerName("COLOR_CHNGR9_RANGE_CNTRL",fieldAssigner);

    	nameParser.registerName("SPEED_CHANGERS_OFF_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER1_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER2_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER3_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER4_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER5_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER6_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER7_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER8_PGM",fieldAssigner);
    	nameParser.registerName("SPEED_CHANGER9_PGM",fieldAssigner);
    	
        nameParser.registerName("DECAY1_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY2_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY3_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY4_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY5_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY6_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY7_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY8_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY9_CNTRL",fieldAssigner);

        nameParser.registerName("ATTACK1_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK2_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK3_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK4_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK5_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK6_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK7_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK8_CNTRL",fieldAssigner);
        nameParser.registerName("ATTACK9_CNTRL",fieldAssigner);

    	nameParser.registerName("COLOR_CHNGR_RANGE_EDIT_CNTRL",fieldAssigner);
    	nameParser.registerName("GLOBAL_SAMPLER_MUTES_CNTRL",fieldAssigner);
    	
    	nameParser.registerName("DENSITY1_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY2_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY3_CNTRL",fieldAssigner);

    	nameParser.registerName("DENSITY4_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY5_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY6_CNTRL",fieldAssigner);

    	nameParser.registerName("DENSITY7_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY8_CNTRL",fieldAssigner);
    	nameParser.registerName("DENSITY9_CNTRL",fieldAssigner);

    	nameParser.registerName("CLEAR1_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR2_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR3_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR4_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR5_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR6_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR7_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR8_PGM",fieldAssigner);
    	nameParser.registerName("CLEAR9_PGM",fieldAssigner);

        nameParser.registerName("ATTACK_CNTRL",fieldAssigner);
        nameParser.registerName("DECAY_CNTRL",fieldAssigner);

        nameParser.registerName("PITCH_BEND_CNTRL",fieldAssigner);

        nameParser.registerName("SEQ_RATE_CNTRL",fieldAssigner);        
        nameParser.registerName("SEQ_STEP_CNTRL",fieldAssigner);
    	
        nameParser.registerName("MAIN_FADE_CNTRL",fieldAssigner);
        nameParser.registerName("FILTER_CNTRL",fieldAssigner);
        nameParser.registerName("OVERDUB_CNTRL",fieldAssigner);
        
        try{
	    	// The file is named by CONTROLLER_FILE_NAME and is read as a list of lines that
	    	// NameParser interprets.
	    	ArrayList controllerLines=FileParser.fileToLines(CONTROLLER_FILE_NAME);
	    	nameParser.parseFile(controllerLines);
        }
        catch(IOException e){
        	// If the file cannot be read, the error is printed and every field keeps its coded
        	// default, so the handler still works.
        	System.err.println("Unable to read Controller File: "+e.getMessage());
        }
    }

    /**
     * Pass -1 to accept every channel again. Note-on and note-off handlers ignore this setting.
     */
    public void setReceiveChannel(int channel){
    	midiChannel=channel;
    	System.out.println("Midi Receive channel set to: "+channel);
    }
    
    /**
     * Moves the color changer's step count up or down by one and clamps it to at least 1. For
     * example, 1 going down stays 1, and 3 going up becomes 4.
     */
    protected void changeColorChangerSteps(SequenceColorChanger colorChanger,boolean changeUp){
        int steps=colorChanger.getStepsToChange();
        if(changeUp) steps++;
        else steps--;
        if(steps<1)steps=1;
        System.out.println("steps now: "+steps);
        colorChanger.setStepsToChange(steps);
    }

	/**
	 * Channel pressure is ignored.
	 */
	public void handleChannelPressure(int touch, int channel){
	}
	
	/**
	 * Maps pitches to samplers by key position. The white keys C3–B3 (48, 50, 52, 53, 55, 57, 59)
	 * record samplers 0–6 in order, and the black keys 56 and 58 record samplers 7 and 8. The
	 * octave above (60–71) uses the same layout for the play envelopes. Other pitches only print.
	 */
	public void handleNoteOn(int pitch,int velocity,int channel){
		// A note-on with velocity 0 counts as a note-off, as MIDI allows.
		if(velocity==0){
			handleNoteOff(pitch,velocity,channel);
		}
		else switch(pitch){
		case 48: 
			if(!overdub) sampler.samplers[0].clear();
			sampler.samplers[0].recordStart();
			break;
		case 50: 
			if(!overdub) sampler.samplers[1].clear();
			sampler.samplers[1].recordStart(); 
			break;
		case 52: 
			if(!overdub) sampler.samplers[2].clear();
			sampler.samplers[2].recordStart(); 
			break;
		case 53: 
			if(!overdub) sampler.samplers[3].clear();
			sampler.samplers[3].recordStart(); 
			break;
		case 55: 
			if(!overdub) sampler.samplers[4].clear();
			sampler.samplers[4].recordStart(); 
			break;
		case 56: 
			if(!overdub) sampler.samplers[7].clear();
			sampler.samplers[7].recordStart(); 
			break;
		case 57: 
			if(!overdub) sampler.samplers[5].clear();
			sampler.samplers[5].recordStart(); 
			break;
		case 58: 
			if(!overdub) sampler.samplers[8].clear();
			sampler.samplers[8].recordStart(); 
			break;
		case 59: 
			if(!overdub) sampler.samplers[6].clear();
			sampler.samplers[6].recordStart(); 
			break;
        // The attack halfLife shrinks as the envelope nears 1. For example, with current 0.4 and
        // attack rate 2.51, halfLife = 0.6 × 2.51 = 1.506. With current 1.0, the halfLife is 0.
        // The halfLife is set before the target moves to 1.0.
        case 60:
            sampler.playEnvs[0].halfLife.set((1.0-sampler.playEnvs[0].current.getCurrent())*attackRates[0]);
            sampler.playEnvs[0].input.set(1.0);
            break;
        case 62:
            sampler.playEnvs[1].halfLife.set((1.0-sampler.playEnvs[1].current.getCurrent())*attackRates[1]);
            sampler.playEnvs[1].input.set(1.0);
            break;
        case 64:
            sampler.playEnvs[2].halfLife.set((1.0-sampler.playEnvs[2].current.getCurrent())*attackRates[2]);
            sampler.playEnvs[2].input.set(1.0);
            break;
        case 65:
            sampler.playEnvs[3].halfLife.set((1.0-sampler.playEnvs[3].current.getCurrent())*attackRates[3]);
            sampler.playEnvs[3].input.set(1.0);
            break;
        case 67:
            sampler.playEnvs[4].halfLife.set((1.0-sampler.playEnvs[4].current.getCurrent())*attackRates[4]);
            sampler.playEnvs[4].input.set(1.0);
            break;
        case 68:
            sampler.playEnvs[7].halfLife.set((1.0-sampler.playEnvs[7].current.getCurrent())*attackRates[7]);
            sampler.playEnvs[7].input.set(1.0);
            break;
        case 69:
            sampler.playEnvs[5].halfLife.set((1.0-sampler.playEnvs[5].current.getCurrent())*attackRates[5]);
            sampler.playEnvs[5].input.set(1.0);
            break;
        case 70:
            sampler.playEnvs[8].halfLife.set((1.0-sampler.playEnvs[8].current.getCurrent())*attackRates[8]);
            sampler.playEnvs[8].input.set(1.0);
            break;
        case 71:
            sampler.playEnvs[6].halfLife.set((1.0-sampler.playEnvs[6].current.getCurrent())*attackRates[6]);
            sampler.playEnvs[6].input.set(1.0);
            break;
		}
        // Prints on every note-on, including velocity 0, after the note-off path has already
        // printed.
        System.out.println("non"+pitch);
	}
	
	/**
	 * Stops recording for pitches 48–59 and closes play envelopes for 60–71, with the same
	 * pitch-to-sampler layout as handleNoteOn. Channel and velocity are not checked.
	 */
	public void handleNoteOff(int pitch,int velocity,int channel){		
		switch(pitch){
		case 48: sampler.samplers[0].recordStop(); break;
		case 50: sampler.samplers[1].recordStop(); break;
		case 52: sampler.samplers[2].recordStop(); break;
		case 53: sampler.samplers[3].recordStop(); break;
		case 55: sampler.samplers[4].recordStop(); break;
		case 56: sampler.samplers[7].recordStop(); break;
		case 57: sampler.samplers[5].recordStop(); break;
		case 58: sampler.samplers[8].recordStop(); break;
		case 59: sampler.samplers[6].recordStop(); break;
        case 60:
            // The decay halfLife scales with the current level. For example, current 0.5 with
            // decay rate 0.1 gives 0.05. An envelope already at 0 gets halfLife 0.
            sampler.playEnvs[0].halfLife.set(sampler.playEnvs[0].current.getCurrent()*decayRates[0]);
            sampler.playEnvs[0].input.set(0.0);
            break;
        case 62:
            sampler.playEnvs[1].halfLife.set(sampler.playEnvs[1].current.getCurrent()*decayRates[1]);
            sampler.playEnvs[1].input.set(0.0);
            break;
        case 64:
            sampler.playEnvs[2].halfLife.set(sampler.playEnvs[2].current.getCurrent()*decayRates[2]);
            sampler.playEnvs[2].input.set(0.0);
            break;
        case 65:
            sampler.playEnvs[3].halfLife.set(sampler.playEnvs[3].current.getCurrent()*decayRates[3]);
            sampler.playEnvs[3].input.set(0.0);
            break;
        case 67:
            sampler.playEnvs[4].halfLife.set(sampler.playEnvs[4].current.getCurrent()*decayRates[4]);
            sampler.playEnvs[4].input.set(0.0);
            break;
        case 68:
            sampler.playEnvs[7].halfLife.set(sampler.playEnvs[7].current.getCurrent()*decayRates[7]);
            sampler.playEnvs[7].input.set(0.0);
            break;
        case 69:
            sampler.playEnvs[5].halfLife.set(sampler.playEnvs[5].current.getCurrent()*decayRates[5]);
            sampler.playEnvs[5].input.set(0.0);
            break;
        case 70:
            sampler.playEnvs[8].halfLife.set(sampler.playEnvs[8].current.getCurrent()*decayRates[8]);
            sampler.playEnvs[8].input.set(0.0);
            break;
        case 71:
            sampler.playEnvs[6].halfLife.set(sampler.playEnvs[6].current.getCurrent()*decayRates[6]);
            sampler.playEnvs[6].input.set(0.0);
            break;
		}
        System.out.println("noff"+pitch);
	}
	
	/**
	 * Every controller test below is an independent if, apart from the two else-if pairs. One
	 * controller number can therefore trigger several actions in one call when fields share a
	 * value.
	 */
	public void handleControlChange(int controllerNumber, int value, int channel){
        // The channel filter applies only after setReceiveChannel picks a channel other than -1.
        if((midiChannel!=-1)&&(midiChannel!=channel)) return;
        // Maps 0–127 to 0.0–1.0. For example, 64 becomes about 0.504.
        double normalValue=value/127.0;
        
		if(controllerNumber==FADER1_CNTRL) sampler.getKeySamplerAmplitude(0).set(normalValue);
		if(controllerNumber==FADER2_CNTRL) sampler.getKeySamplerAmplitude(1).set(normalValue);
        if(controllerNumber==FADER3_CNTRL) sampler.getKeySamplerAmplitude(2).set(normalValue);
        if(controllerNumber==FADER4_CNTRL) sampler.getKeySamplerAmplitude(3).set(normalValue);
        if(controllerNumber==FADER5_CNTRL) sampler.getKeySamplerAmplitude(4).set(normalValue);
        if(controllerNumber==FADER6_CNTRL) sampler.getKeySamplerAmplitude(5).set(normalValue);
        if(controllerNumber==FADER7_CNTRL) sampler.getKeySamplerAmplitude(6).set(normalValue);
        if(controllerNumber==FADER8_CNTRL) sampler.getKeySamplerAmplitude(7).set(normalValue);
        if(controllerNumber==FADER9_CNTRL) sampler.getKeySamplerAmplitude(8).set(normalValue);
        
        // A disabled color changer means the new color is applied at once. In every case it
        // becomes colorHigh, which returnColorToHigh restores when the changer is turned off.
        if(controllerNumber==SPEED1_CNTRL){
            if(!sampler.getSamplers()[0].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(0,normalValue);
            sampler.getSamplers()[0].getColorChanger().setColorHigh(normalValue);
        }
        if(controllerNumber==SPEED2_CNTRL){
            if(!sampler.getSamplers()[1].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(1,normalValue);
            sampler.getSamplers()[1].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED3_CNTRL){
            if(!sampler.getSamplers()[2].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(2,normalValue);
            sampler.getSamplers()[2].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED4_CNTRL){
            if(!sampler.getSamplers()[3].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(3,normalValue);
            sampler.getSamplers()[3].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED5_CNTRL){
            if(!sampler.getSamplers()[4].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(4,normalValue);
            sampler.getSamplers()[4].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED6_CNTRL){
            if(!sampler.getSamplers()[5].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(5,normalValue);
            sampler.getSamplers()[5].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED7_CNTRL){
            if(!sampler.getSamplers()[6].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(6,normalValue);
            sampler.getSamplers()[6].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED8_CNTRL){
            if(!sampler.getSamplers()[7].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(7,normalValue);
            sampler.getSamplers()[7].getColorChanger().setColorHigh(normalValue);
            }
        if(controllerNumber==SPEED9_CNTRL){
            if(!sampler.getSamplers()[8].getColorChanger().isEnabled())
                sampler.setKeySamplerColor(8,normalValue);
            sampler.getSamplers()[8].getColorChanger().setColorHigh(normalValue);
            }
        
        // The attack multiplier spans 0.01 (value 0) to 2.51 (value 127), and the same number sets
        // the sampler's mute fade-in.
        if(controllerNumber==ATTACK1_CNTRL){
            attackRates[0]=normalValue*2.5+0.01;
            sampler.samplers[0].setMuteFadeIn(attackRates[0]);
            lastAttackValues[0]=value;
        }
        // The decay multiplier spans 0.01 (value 0) to 3.01 (value 127), and the same number sets
        // the sampler's mute fade-out.
        if(controllerNumber==DECAY1_CNTRL){
            decayRates[0]=normalValue*3+0.01;
            sampler.samplers[0].setMuteFadeOut(decayRates[0]);
            lastDecayValues[0]=value;
        }
        if(controllerNumber==ATTACK2_CNTRL){
            attackRates[1]=normalValue*2.5+0.01;
            sampler.samplers[1].setMuteFadeIn(attackRates[1]);
            lastAttackValues[1]=value;
        }
        if(controllerNumber==DECAY2_CNTRL){
            decayRates[1]=normalValue*3+0.01;
            sampler.samplers[1].setMuteFadeOut(decayRates[1]);
            lastDecayValues[1]=value;
        }
        if(controllerNumber==ATTACK3_CNTRL){
            attackRates[2]=normalValue*2.5+0.01;
            sampler.samplers[2].setMuteFadeIn(attackRates[2]);
            lastAttackValues[2]=value;
        }
        if(controllerNumber==DECAY3_CNTRL){
            decayRates[2]=normalValue*3+0.01;
            sampler.samplers[2].setMuteFadeOut(decayRates[2]);
            lastDecayValues[2]=value;
        }
        if(controllerNumber==ATTACK4_CNTRL){
            attackRates[3]=normalValue*2.5+0.01;
            sampler.samplers[3].setMuteFadeIn(attackRates[3]);
            lastAttackValues[3]=value;
        }
        if(controllerNumber==DECAY4_CNTRL){
            decayRates[3]=normalValue*3+0.01;
            sampler.samplers[3].setMuteFadeOut(decayRates[3]);
            lastDecayValues[3]=value;
        }
        if(controllerNumber==ATTACK5_CNTRL){
            attackRates[4]=normalValue*2.5+0.01;
            sampler.samplers[4].setMuteFadeIn(attackRates[4]);
            lastAttackValues[4]=value;
        }
        if(controllerNumber==DECAY5_CNTRL){
            decayRates[4]=normalValue*3+0.01;
            sampler.samplers[4].setMuteFadeOut(decayRates[4]);
            lastDecayValues[4]=value;
        }
        if(controllerNumber==ATTACK6_CNTRL){
            attackRates[5]=normalValue*2.5+0.01;
            sampler.samplers[5].setMuteFadeIn(attackRates[5]);
            lastAttackValues[5]=value;
        }
        if(controllerNumber==DECAY6_CNTRL){
            decayRates[5]=normalValue*3+0.01;
            sampler.samplers[5].setMuteFadeOut(decayRates[5]);
            lastDecayValues[5]=value;
        }
        if(controllerNumber==ATTACK7_CNTRL){
            attackRates[6]=normalValue*2.5+0.01;
            sampler.samplers[6].setMuteFadeIn(attackRates[6]);
            lastAttackValues[6]=value;
        }
        if(controllerNumber==DECAY7_CNTRL){
            decayRates[6]=normalValue*3+0.01;
            sampler.samplers[6].setMuteFadeOut(decayRates[6]);
            lastDecayValues[6]=value;
        }
        if(controllerNumber==ATTACK8_CNTRL){
            attackRates[7]=normalValue*2.5+0.01;
            sampler.samplers[7].setMuteFadeIn(attackRates[7]);
            lastAttackValues[7]=value;
        }
        if(controllerNumber==DECAY8_CNTRL){
            decayRates[7]=normalValue*3+0.01;
            sampler.samplers[7].setMuteFadeOut(decayRates[7]);
            lastDecayValues[7]=value;
        }
        if(controllerNumber==ATTACK9_CNTRL){
            attackRates[8]=normalValue*2.5+0.01;
            sampler.samplers[8].setMuteFadeIn(attackRates[8]);
            lastAttackValues[8]=value;
        }
        if(controllerNumber==DECAY9_CNTRL){
            decayRates[8]=normalValue*3+0.01;
            sampler.samplers[8].setMuteFadeOut(decayRates[8]);
            lastDecayValues[8]=value;
        }
        // Applies one attack to every sampler and also stores it in LoopingSampler.MUT_FADE_IN.
        // That static value is shared beyond this handler.
        if(controllerNumber==ATTACK_CNTRL){
        	double attack=normalValue*2.5+0.01;
        	for(int i=0;i<sampler.samplers.length;i++){
	            attackRates[i]=attack;
	            sampler.samplers[i].setMuteFadeIn(attackRates[i]);
	            lastAttackValues[i]=value;	        	
            }
        	LoopingSampler.MUT_FADE_IN=attack;
        }
        else if(controllerNumber==DECAY_CNTRL){
        	double decay=normalValue*3+0.01;
        	for(int i=0;i<sampler.samplers.length;i++){
	            decayRates[i]=decay;
	            sampler.samplers[i].setMuteFadeOut(decayRates[i]);
	            lastDecayValues[i]=value;
	        	
            }
        	LoopingSampler.MUT_FADE_OUT=decay;
        }
        if(controllerNumber==PITCH_BEND_CNTRL){
        	// Centres the bend: 0 maps to -1.0, 127 to 1.0, and 64 to about 0.008.
        	sampler.setPitchBend(2.0*normalValue-1.0);
        }

        
        // Scales the controller to a count of unmuted inner samplers. For example, value 64 with 8
        // inner samplers gives 512/127 ≈ 4.03, rounded to 4. The multiplication is int before the
        // division by 127.0.
        if(controllerNumber==DENSITY1_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[0].getTotalInnerSamplers()/127.0);
        	// The count is only sent when it differs from the last one, so fader jitter that
        	// rounds to the same count causes no change.
        	if(samplerNormalValue!=lastMuteValues[0])
        		sampler.getSamplers()[0].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[0]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY2_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[1].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[1])
        	sampler.getSamplers()[1].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[1]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY3_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[2].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[2])
        	sampler.getSamplers()[2].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[2]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY4_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[3].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[3])
        	sampler.getSamplers()[3].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[3]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY5_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[4].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[4])
        	sampler.getSamplers()[4].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[4]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY6_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[5].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[5])
        	sampler.getSamplers()[5].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[5]=samplerNormalValue;
        }
        
        if(controllerNumber==DENSITY7_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[6].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[6])
        	sampler.getSamplers()[6].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[6]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY8_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[7].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[7])
        	sampler.getSamplers()[7].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[7]=samplerNormalValue;
        }

        if(controllerNumber==DENSITY9_CNTRL){
        	long samplerNormalValue=
        		Math.round(value*sampler.samplers[8].getTotalInnerSamplers()/127.0);
        	if(samplerNormalValue!=lastMuteValues[8])
        	sampler.getSamplers()[8].setUnmutedSamplers((int)samplerNormalValue);
        	lastMuteValues[8]=samplerNormalValue;
        }

        // Adding 1 before dividing by 128 keeps the rate above zero. Value 0 gives 1/128, and 127
        // gives exactly 1.0.
        if(controllerNumber==SEQ_RATE_CNTRL){
        	// This increment changes the parameter itself. Any later test in this call, such as
        	// the range edit or global mutes, sees value+1 if its field shares this number.
        	value++;
            double rate=value/128.0;
            sampler.getSequencer().setRate(rate);
        }
        if(controllerNumber==SEQ_STEP_CNTRL){
            value++;
            // The step change spans 1/256 (value 0) to 0.5 (value 127) and goes to every sampler's
            // color changer.
            double colorChange=value/256.0;
            System.out.println("color change step to: "+colorChange);
            for(int i=0;i<sampler.getSamplers().length;i++) 
            	sampler.getSamplers()[i].getColorChanger().setColorChangeOnStep(colorChange);
        }
        // Only selects a sampler. The change to its step count happens when the edit controller
        // below arrives.
        if(controllerNumber==COLOR_CHNGR1_RANGE_CNTRL) stepsSampler=0;
        if(controllerNumber==COLOR_CHNGR2_RANGE_CNTRL) stepsSampler=1;
        if(controllerNumber==COLOR_CHNGR3_RANGE_CNTRL) stepsSampler=2;
        if(controllerNumber==COLOR_CHNGR4_RANGE_CNTRL) stepsSampler=3;
        if(controllerNumber==COLOR_CHNGR5_RANGE_CNTRL) stepsSampler=4;
        if(controllerNumber==COLOR_CHNGR6_RANGE_CNTRL) stepsSampler=5;
        if(controllerNumber==COLOR_CHNGR7_RANGE_CNTRL) stepsSampler=6;
        if(controllerNumber==COLOR_CHNGR8_RANGE_CNTRL) stepsSampler=7;
        if(controllerNumber==COLOR_CHNGR9_RANGE_CNTRL) stepsSampler=8;
        // Uses the most recent selection in stepsSampler, which starts at sampler 0.
        if(controllerNumber==COLOR_CHNGR_RANGE_EDIT_CNTRL){
        	if(value>0){
	    		System.out.println("color changer: "+stepsSampler);
        		changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(),true);
        	}
        	else changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(),false);
        }
        // Same rounding and repeat check as the per-sampler density controls, applied across every
        // sampler with one value.
        if(controllerNumber==GLOBAL_SAMPLER_MUTES_CNTRL){
	        for(int i=0;i<sampler.getSamplers().length;i++){
	        	long samplerNormalValue=
	        		Math.round(value*sampler.samplers[i].getTotalInnerSamplers()/127.0);
	        	if(samplerNormalValue!=lastMuteValues[i])
	        		sampler.getSamplers()[i].setUnmutedSamplers((int)samplerNormalValue);
	        	lastMuteValues[i]=samplerNormalValue;
	        }
        }
        
		// Both actions are null-guarded, so a sampler built without a filter or main envelope
		// ignores these controls.
		if(controllerNumber==FILTER_CNTRL){
			if(sampler.filter!=null) sampler.filter.setQ(normalValue);
		}
		else if(controllerNumber==MAIN_FADE_CNTRL){
			if(sampler.mainEnv!=null){
				// The fade time is set before the new target so the move to normalValue uses
				// mainFadeTime.
				sampler.mainEnv.time.set(sampler.mainFadeTime);
                mainLevel=normalValue;
				sampler.mainEnv.input.set(normalValue);
			}
		}
	}
	
	/**
	 * Follows the same channel filter as control changes. Each test is a separate if, so a program
	 * number shared by several fields acts on every matching sampler.
	 */
	public void handleProgramChange(int value, int channel){
        if((midiChannel!=-1)&&(midiChannel!=channel)) return;
        System.out.println("PG: "+value);
		if(value==CLEAR1_PGM) sampler.samplers[0].clear();
		if(value==CLEAR2_PGM) sampler.samplers[1].clear();
		if(value==CLEAR3_PGM) sampler.samplers[2].clear();
		if(value==CLEAR4_PGM) sampler.samplers[3].clear();
		if(value==CLEAR5_PGM) sampler.samplers[4].clear();
		if(value==CLEAR6_PGM) sampler.samplers[5].clear();
		if(value==CLEAR7_PGM) sampler.samplers[6].clear();
		if(value==CLEAR8_PGM) sampler.samplers[7].clear();
		if(value==CLEAR9_PGM) sampler.samplers[8].clear();
		
		// Toggles the changer and then calls returnColorToHigh. If the toggle switched it off, the
		// sampler's color snaps back to the stored high color. If it switched on, the color is
		// left to the changer.
		if(value==SPEED_CHANGER1_PGM){
            sampler.getSamplers()[0].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[0]);
		}
		if(value==SPEED_CHANGER2_PGM){	
            sampler.getSamplers()[1].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[1]);
		}
		if(value==SPEED_CHANGER3_PGM){
            sampler.getSamplers()[2].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[2]);
		}
		if(value==SPEED_CHANGER4_PGM){
            sampler.getSamplers()[3].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[3]);
		}
		if(value==SPEED_CHANGER5_PGM){	
            sampler.getSamplers()[4].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[4]);
		}
		if(value==SPEED_CHANGER6_PGM){	
            sampler.getSamplers()[5].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[5]);
		}
		if(value==SPEED_CHANGER7_PGM){
            sampler.getSamplers()[6].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[6]);
		}
		if(value==SPEED_CHANGER8_PGM){
            sampler.getSamplers()[7].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[7]);
		}
		if(value==SPEED_CHANGER9_PGM){
            sampler.getSamplers()[8].getColorChanger().toggleEnabled();
            returnColorToHigh(sampler.getSamplers()[8]);
		}
        
		// Forces every changer off rather than toggling, so repeating program 0 leaves all of them
		// off and restores every high color.
		if(value==SPEED_CHANGERS_OFF_PGM){
			for(int i=0;i<sampler.getSamplers().length;i++){
	            sampler.getSamplers()[i].getColorChanger().setEnabled(false);
	            returnColorToHigh(sampler.getSamplers()[i]);
	        }
		}
	}

	/**
	 * Applies enableColorChanger to each sampler index in turn.
	 */
	public void enableAllColorChangers(boolean enable){
		for(int i=0;i<sampler.getSamplers().length;i++) 
			enableColorChanger(enable,i);
	}
	
	/**
	 * Enabling leaves the current color alone. Disabling also restores the changer's high color.
	 */
	public void enableColorChanger(boolean enable,int index){
        sampler.getSamplers()[index].getColorChanger().setEnabled(enable);
        if(!enable) returnColorToHigh(sampler.getSamplers()[index]);
	}
	
	/**
	 * The parameter shadows the sampler field, so this acts on the MultiSampler passed in. It only
	 * writes the color when that sampler's changer is off.
	 */
	protected void returnColorToHigh(MultiSampler sampler){
		if(!sampler.getColorChanger().isEnabled()) 
        	sampler.setColor(sampler.getColorChanger().getColorHigh());
	}
	
	/**
	 * Pitch-bend messages are ignored; bend is driven instead by the controller PITCH_BEND_CNTRL.
	 * Outgoing send tasks are not handled.
	 */
	public void handlePitchBend(int bendValue, int channel){}	
	public void addSendTask(MidiMessage message, long timeStamp){}	
}
