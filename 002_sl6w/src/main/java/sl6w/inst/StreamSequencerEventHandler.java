/*
 * Routes MIDI control changes, MIDI program changes, key presses and preset callbacks to the audio
 * objects handed to the constructor: mixer channels, sample readers, a step sequencer, a ring
 * sampler, sample players, delays and an optional looper. The controller and program numbers sit
 * in public static arrays and fields, and the constructor overwrites them from a controller file
 * through a name parser, so every instance shares one mapping. Sequencer rate is the central
 * value. Each path that sets it also resets the sample size (grain scalar times rate) and the
 * delay base time, so all of them go through the same helpers.
 */
package sl6w.inst;

import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.Synth;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;

import sl6w.delay.SingleTapDelay;
import sl6w.midi.RealTimeEventHandler;
import sl6w.mix.MixerChannel;
import sl6w.preset.SequencerPreset;
import sl6w.preset.SequencerPresetListener;
import sl6w.preset.SequencerPresetReader;
import sl6w.sample.RingSampler;
import sl6w.sample.loop.Looper;
import sl6w.sequence.SequenceSamplePlayer;
import sl6w.sequence.StepSequencer;
import sl6w.util.FileParser;
import sl6w.util.IntWrapper;
import sl6w.util.NameListener;
import sl6w.util.NameParser;

/**
 * Each incoming event is matched against the static controller tables. Once a receive channel is
 * set, MIDI events on any other channel are dropped before any table is checked.
 */
public class StreamSequencerEventHandler implements RealTimeEventHandler, KeyListener, SequencerPresetListener, NameListener {

  public static final String CONTROLLER_FILE_NAME = "STREAMSEQUENCER_CONTROLS";
  
  /**
   * A value of -1 accepts every channel; any other value keeps only events whose channel equals
   * it.
   */
  int midiChannel = -1;

  /**
   * Position i selects mixer column i in every mixer row. Setting an entry to -1 disables it,
   * because MIDI controller numbers run from 0 to 127.
   */
  public static int[] LEVEL_CNTRLS = {1,5,4,6,35,33,34,22};
  /**
   * Position i selects sample reader column i in every player row, whose playback rate is set
   * through midiToRate.
   */
  public static int[] TRANSPOSE_CNTRLS = {14,15,16,17,85,104,106,105};
  /**
   * A program matching position i toggles reverse on sample i. This table is searched before
   * SEQ_LENGTH_PGM_CHANGE, so a program listed in both only toggles reverse.
   */
  public static int[] REVERSE_PGM_CHANGE     = {8,9,10,11,12,13,14,15};
  /**
   * The step count set is the matched program number plus one, not the position plus one. With
   * these defaults both give 1 to 8.
   */
  public static int[] SEQ_LENGTH_PGM_CHANGE = {
    0,1,2,3,4,5,6,7    
  };
  public static int RATE_CNTRL= 27;
  public static int SPACE_CNTRL= 28;
  /**
   * Defaults to -1, so the aux level control does nothing unless the controller file assigns it.
   */
  public static int AUX_PLAYER_CNTRL = -1;
  /**
   * Inverted: a value of 0 turns sampling on and any other value turns it off.
   */
  public static int SAMPLING_CNTRL = 68;
  public static int SAMPLING_LATCH_CONTROL = -1;
  public static int PLAYER_SELECT_CNTRL = 25;
  public static int ENV_CHOICE_CNTRL = 26;
  public static int FEEDBACK_CNTRL = -1;
  public static int DELAY_INPUT_CNTRL = 7;
  /**
   * Multiplies the feedback control's 0 to 1 fraction; while it is 0, every feedback value sent to
   * the delays is 0.
   */
  public static double FEEDBACK_MAX = 0;
  public static double DELAY_INPUT_MAX = 1.0;
  
  public static int DELAY_EQUAL_CNTRL = 69;
  public static int DELAY_HALF_CNTRL = 76;
  public static int DELAY_THIRD_CNTRL = 37;
  public static int DELAY_FOURTH_CNTRL = 12;
  public static int DELAY_FIFTH_CNTRL = 13;
  
  /**
   * A value of exactly 127 doubles the time and any other value halves it, so the press and the
   * release act in opposite directions.
   */
  public static int DOUBLE_TIME_CNTRL = 80;
  
  /**
   * The three TIME_GRAD controllers are not registered with the name parser, so the controller
   * file cannot remap them.
   */
  public static int TIME_GRAD_LONG_CNTRL = 73;
  /**
   * setGrainDelta also substitutes this value when it is given exactly 2.0, which is what the
   * space control sends at 127.
   */
  public static final double TIME_GRAD_LONG = 1.95;
  public static int TIME_GRAD_MED_CNTRL = 74;
  public static final double TIME_GRAD_MED = .95;
  public static int TIME_GRAD_SHORT_CNTRL = 75;
  public static final double TIME_GRAD_SHORT = .5;
  
  public static int PRESET1_CNTRL = 72;
  public static int PRESET2_CNTRL = 71;
  public static int PRESET3_CNTRL = 78;
  
  /**
   * The delay time is delayBaseTime times delayScaler. The base follows the sequencer rate; the
   * scaler comes from the fraction controls or a preset.
   */
  double delayBaseTime = 1.0;
  double delayScaler = 1.0;
  
  /**
   * Measured in seconds; taps farther apart than this restart the tap measurement.
   */
  public static final int MAX_TAP_TEMPO = 5;
  /**
   * Nine ascending rate ratios from 0.5 to 2.0, used as quantization steps or as the ends of the
   * linear range.
   */
  public static final double[] TRANSPOSITION_MAP =  {
     .5,(2.0/3.0),.75,(8.0/9.0),1.000,1.125,(4.0/3.0),1.5,2.0};
  public static int TRANSPOSE_QUANT_CNTRL = 0;
  
  public static int LOOPER_RECORD = 67;
  public static int LOOPER_OVERDUB = 66;
  public static int LOOPER_STOP = 65;
  public static int LOOPER_UNDO = 70;
  public static int LOOPER_REVERSE = 77;
  
  /**
   * True selects the stepped mapping. TRANSPOSE_QUANT_CNTRL sets it true on 0 and false on any
   * other value.
   */
  private boolean transposeQuantMap = true;
  
  /**
   * -1 means no first tap is pending; otherwise it holds the tick count of the first tap.
   */
  private int tapTickStart = -1;

  /**
   * Indexed [row][column]. The columns must cover every LEVEL_CNTRLS position, which is 8 with the
   * default table.
   */
  MixerChannel mixers[][];
  SampleReader_16V1 players[][];
  StepSequencer sequencer;
  RingSampler sampler;
  /**
   * The last element doubles as the aux player whose level AUX_PLAYER_CNTRL sets.
   */
  SequenceSamplePlayer [] samplePlayers;
  double grainScalar = 1.0;
  /**
   * The sequence-length program changes write to playerSteps when playerSelect is true and to
   * auxPlayerSteps when it is false.
   */
  IntWrapper playerSteps;
  IntWrapper auxPlayerSteps;
  boolean playerSelect = false;
  SingleTapDelay [] delays;
  Looper looper;
  
  SequencerPresetReader presetReader;
  /**
   * Filled once in the constructor. The preset controls test its size before fetching an entry by
   * position.
   */
  ArrayList presets;
  
  NameParser nameParser = new NameParser();
  
  public StreamSequencerEventHandler(MixerChannel[][] mixer,
      SampleReader_16V1[][] player, StepSequencer sequencer,
      RingSampler sampler, SequenceSamplePlayer[] samplePlayer,
      IntWrapper playerSteps, IntWrapper auxPlayerSteps, 
      SingleTapDelay [] delays, Looper looper) {
    super();
    this.mixers = mixer;
    this.players = player;
    this.sequencer = sequencer;
    this.sampler = sampler;
    this.samplePlayers = samplePlayer;
    this.playerSteps = playerSteps;
    this.auxPlayerSteps = auxPlayerSteps;
    this.delays = delays;
    this.looper = looper;
    // The reader must exist before the try block, because the presets line below reads from it
    // even if parsing failed.
    presetReader = new SequencerPresetReader();
    try{
      // The controller mapping is loaded first. parseControllerFile handles its own IOException,
      // so the catch below only sees failures from the preset configuration.
      parseControllerFile();
      presetReader.parseConfigFile();
    }
    catch(IOException e){
      System.out.println("UNABLE TO READ PRESET CONFIGURATION FILE: \"STREAMSEQUENCER_PRESET\"");
      System.out.println(e.getMessage());
    }
    // If the preset file could not be read, this still takes whatever list the reader holds.
    presets = presetReader.getPresetList();
    // With no looper, the looper controllers are set to -1 so that no controller value can reach
    // the calls on a null looper. Because those fields are static, the change applies to every
    // instance.
    if(this.looper == null){
      disableLooperControls();
    }
  }
  
  /**
   * Registers every configurable name with this object as listener, then feeds the file's lines to
   * the parser, which reports each match through nameEncountered. Names absent from the file keep
   * their defaults, and a read failure is only printed.
   */
  void parseControllerFile(){
    
    nameParser.registerName("LEVEL_CNTRLS_1",this);
    nameParser.registerName("LEVEL_CNTRLS_2",this);
    nameParser.registerName("LEVEL_CNTRLS_3",this);
    nameParser.registerName("LEVEL_CNTRLS_4",this);
    nameParser.registerName("LEVEL_CNTRLS_5",this);
    nameParser.registerName("LEVEL_CNTRLS_6",this);
    nameParser.registerName("LEVEL_CNTRLS_7",this);
    nameParser.registerName("LEVEL_CNTRLS_8",this);
    
    nameParser.registerName("TRANSPOSE_CNTRLS_1",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_2",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_3",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_4",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_5",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_6",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_7",this);
    nameParser.registerName("TRANSPOSE_CNTRLS_8",this);
    
    nameParser.registerName("REVERSE_PGM_CHANGE_1",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_2",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_3",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_4",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_5",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_6",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_7",this);
    nameParser.registerName("REVERSE_PGM_CHANGE_8",this);
    
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_1",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_2",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_3",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_4",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_5",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_6",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_7",this);
    nameParser.registerName("SEQ_LENGTH_PGM_CHANGE_8",this);
    
    nameParser.registerName("RATE_CNTRL",this);
    nameParser.registerName("SPACE_CNTRL",this);
    nameParser.registerName("AUX_PLAYER_CNTRL",this);
    nameParser.registerName("SAMPLING_CNTRL",this);
    nameParser.registerName("SAMPLING_LATCH_CONTROL",this);
    nameParser.registerName("PLAYER_SELECT_CNTRL",this);
    nameParser.registerName("ENV_CHOICE_CNTRL",this);
    nameParser.registerName("FEEDBACK_CNTRL",this);
    nameParser.registerName("DELAY_INPUT_CNTRL",this);
    nameParser.registerName("DELAY_EQUAL_CNTRL",this);
    nameParser.registerName("DELAY_HALF_CNTRL",this);
    nameParser.registerName("DELAY_THIRD_CNTRL",this);
    nameParser.registerName("DELAY_FOURTH_CNTRL",this);
    nameParser.registerName("DELAY_FIFTH_CNTRL",this);
    nameParser.registerName("DOUBLE_TIME_CNTRL",this);
    nameParser.registerName("TRANSPOSE_QUANT_CNTRL",this);
        
    nameParser.registerName("PRESET1_CNTRL",this);
    nameParser.registerName("PRESET2_CNTRL",this);
    nameParser.registerName("PRESET3_CNTRL",this);
    
    nameParser.registerName("LOOPER_RECORD",this);
    nameParser.registerName("LOOPER_OVERDUB",this);
    nameParser.registerName("LOOPER_STOP",this);
    nameParser.registerName("LOOPER_UNDO",this);
    nameParser.registerName("LOOPER_REVERSE",this);
    
    try {
      ArrayList controllerLines = FileParser.fileToLines(CONTROLLER_FILE_NAME);
      nameParser.parseFile(controllerLines);
    } catch (IOException e) {
      System.err.println("Unable to read Controller File: "+e.getMessage());
    }
  }
  
  /**
   * Passing -1 returns to accepting all channels.
   */
  public void setReceiveChannel(int midiChan) {
    midiChannel = midiChan;
    System.out.println("Midi Receive channel set to: "+midiChan);
  }

  // Maps a MIDI value to a playback rate: quantized to TRANSPOSITION_MAP steps or linear across its range
  private double midiToRate(int value){
    double cV;
    // Stepped mode divides 0 to 127 into 8 intervals of 127/8 = 15.875 and rounds to the nearest
    // table index. For example, 64 gives 4.03, which rounds to 4 and selects 1.0; 0 gives 0.5 and
    // 127 gives 2.0. Values above 127 would round past index 8.
    if(transposeQuantMap){
      cV = TRANSPOSITION_MAP[(int)Math.round(value/(127.0 / (TRANSPOSITION_MAP.length -1)))];
    }
    else{
      // Linear mode computes 0.5 + value * 1.5 / 127, so 0 gives 0.5, 127 gives 2.0 and 64 gives
      // about 1.256.
      cV = TRANSPOSITION_MAP[0] +
      value / (127.0 / (TRANSPOSITION_MAP[TRANSPOSITION_MAP.length - 1]
                        - TRANSPOSITION_MAP[0]));
    }
    System.out.println(value+":"+cV);
    // The ratio is scaled by 44100, so 1.0 yields 44100 and 2.0 yields 88200, which is then
    // written to a reader's rate port.
    return 44100.0 * cV;
  }
  
  private void setDelayTime(){
    // Every delay gets the same time, so the taps stay aligned to the current base and scaler.
    for(int i = 0; i < delays.length; i++){
      delays[i].setDelayTime(delayBaseTime * delayScaler, .004);
    }
  }
  
  /**
   * The same size goes to the sampler and to each sample player, keeping recording and playback
   * grain lengths equal.
   */
  private void setSampleSizeFromRate(double rate){
    double size = grainScalar*rate;
    sampler.setSampleSize(size);
    for(int i = 0; i < samplePlayers.length; i++){
      samplePlayers[i].setSampleSize(size);
    }
  }
  
  /**
   * The delay base time is the raw rate, so for example a rate of 0.5 with a third scaler sets
   * delays of about 0.167.
   */
  private void updateDelayFromRate(double rate){
    delayBaseTime = rate;
    System.out.println("seq: "+rate);
    setDelayTime();
  }
  
  /**
   * The single path for an absolute rate: it sets the sample size, then the sequencer, then the
   * delays. Knob, tap and preset changes all pass through here.
   */
  private void setSequencerRate(double r){   
    setSampleSizeFromRate(r);
    sequencer.setRate(r);
    updateDelayFromRate(r);
  }
  
  private void midiToSequencerRate(int midiValue){
    // The increment maps 0 to 1/128 rather than to a zero rate, and 127 to exactly 1.0.
    midiValue++;
    double rate = midiValue / 128.0;    
    setSequencerRate(rate);
  }
  
  /**
   * Scales by the sequencer's current rate rather than by a passed rate, so a later rate change
   * rescales the size only through setSampleSizeFromRate.
   */
  private void setGrainDelta(double g){
    grainScalar = g;
    if(grainScalar == 2.0) grainScalar = TIME_GRAD_LONG;
    double size = grainScalar*sequencer.getRate();
    sampler.setSampleSize(size);
    for(int i = 0; i < samplePlayers.length; i++){
      samplePlayers[i].setSampleSize(size);
    }
  }
  
  private void midiToGrainDelta(int midiValue){
    midiValue++;
    // The result is 2 * (value + 1) / 128, so 0 gives 0.015625, 63 gives 1.0 and 127 gives 2.0,
    // which is then swapped for TIME_GRAD_LONG.
    setGrainDelta(2 *  midiValue / 128.0);   
  }
  
  /**
   * Two taps within MAX_TAP_TEMPO seconds set the sequencer rate to their interval in seconds. For
   * example, taps half a second apart give a tick delta of 0.5 times the tick rate, and so a rate
   * of 0.5.
   */
  public void receiveTap(){
    if(this.tapTickStart == -1){
      tapTickStart = Synth.getTickCount();      
    }
    else{
      int ticksNow=Synth.getTickCount();
      int tapDelta=ticksNow-tapTickStart;
      // Taps MAX_TAP_TEMPO seconds or more apart restart the measurement
      if(tapDelta >= MAX_TAP_TEMPO * Synth.getTickRate()){
        // A gap that is too long makes the current tap the new first tap instead of setting a
        // rate.
        tapTickStart = Synth.getTickCount();
      }
      else{
        setSequencerRate(tapDelta / Synth.getTickRate());
        // Cleared so the next tap starts a new pair rather than chaining off this one.
        tapTickStart = -1;
      }
    }
  }
  
  /**
   * The same flag goes to the sampler and to every player so that all of them switch together.
   */
  private void samplingEvent(boolean b){
    sampler.setSampling(b);
    for(int i = 0; i < samplePlayers.length; i++){
      samplePlayers[i].setSampling(b);
    }
  }
  
  private void setAmplitudeEnvelope(int eT){
    for(int i = 0; i < samplePlayers.length; i++){
      // The modulo keeps non-negative input in 0 to 4; for example, 7 selects envelope 2.
      samplePlayers[i].setCurrentEnvelope(eT % 5);
    }
  }
  
  /**
   * A positive value steps each player forward with wraparound from 4 to 0; a value of 0 steps
   * back with wraparound from 0 to 4. Each player steps from its own current envelope, so existing
   * offsets between players persist.
   */
  private void changeAmplitudeEnvelope(int value){
    for(int i = 0; i < samplePlayers.length; i++){
      int envType = samplePlayers[i].getCurrentEnvelope(); 
      if(value > 0){
        samplePlayers[i].setCurrentEnvelope((envType + 1) % 5);
      }
      else{
        if(envType == 0){
          samplePlayers[i].setCurrentEnvelope(4);
        }
        else{
          samplePlayers[i].setCurrentEnvelope((envType - 1) % 5); 
        }
      }
    }
  }

  private void setDelayFeedback(int cV){
    for(int i = 0; i < delays.length; i++){
      // The control is scaled to 0 to 1 and then multiplied by FEEDBACK_MAX, so 127 gives the full
      // maximum.
      delays[i].setFeedbackLevel((cV / 127.0)*FEEDBACK_MAX);
    }
  }
  private void setDelayInput(int cV){
    for(int i = 0; i < delays.length; i++){
      // For example, 64 gives 64 / 127 * 1.0, about 0.504 of full input.
      delays[i].setInputLevel((cV / 127.0)*DELAY_INPUT_MAX);
    }
  }

  /**
   * Ignored; its empty body only satisfies RealTimeEventHandler, as do the note and pitch bend
   * handlers below.
   */
  public void handleChannelPressure(int value, int channel) {
  }

  /**
   * The level and transpose tables are searched first and return on a match. The else-if chain
   * after them is order-sensitive: when two controller fields hold the same number, only the
   * earlier branch runs.
   */
  public void handleControlChange(int controller, int value, int channel) {
    if (midiChannel!= -1 && midiChannel != channel) return;
    for (int i = 0; i < LEVEL_CNTRLS.length; i++) {
      if (LEVEL_CNTRLS[i] == controller) {
        for (int j = 0; j < mixers.length; j++) {
          // The 0 to 127 value becomes a 0 to 1 level for that column in every mixer row.
          mixers[j][i].setLevel(value / 127.0);          
        }
        return;
      }
    }
    for (int i = 0; i < TRANSPOSE_CNTRLS.length; i++) {
      if (TRANSPOSE_CNTRLS[i] == controller) {
        for (int j = 0; j < players.length; j++) {
          players[j][i].rate.set(this.midiToRate(value));
        }
        return;
      }
    }
    if (controller == RATE_CNTRL){
      midiToSequencerRate(value);
    }
    else if (controller == SPACE_CNTRL) {
      midiToGrainDelta(value);
    }
    else if (controller == AUX_PLAYER_CNTRL){
      // Always targets the last sample player.
      samplePlayers[samplePlayers.length - 1].setLevel(value / 127.0);
    }
    else if(controller == SAMPLING_CNTRL){
      final boolean samplingOn = (value == 0);
      samplingEvent(samplingOn);
    }
    else if(controller == PLAYER_SELECT_CNTRL){
      // Any nonzero value routes later sequence-length program changes to playerSteps.
      if(value == 0){
        this.playerSelect = false; 
      }
      else{
        this.playerSelect = true;
      }
    }
    else if(controller == TRANSPOSE_QUANT_CNTRL){
      this.transposeQuantMap = (value == 0);
    }
    else if(controller == ENV_CHOICE_CNTRL){
      changeAmplitudeEnvelope(value);
    }
    else if(controller == FEEDBACK_CNTRL){
      setDelayFeedback(value);
    }
    else if(controller == DELAY_INPUT_CNTRL){
      setDelayInput(value);
    }
    else if(controller == DELAY_EQUAL_CNTRL){
      // The five fraction controls replace the scaler outright and then recompute the delays from
      // the current base time.
      delayScaler = 1.0;
      setDelayTime();
    }
    else if(controller == DELAY_HALF_CNTRL){
      delayScaler = 1.0/2.0;
      setDelayTime();
    } 
    else if(controller == DELAY_THIRD_CNTRL){
      delayScaler = 1.0/3.0;
      setDelayTime();
    } 
    else if(controller == DELAY_FOURTH_CNTRL){
      delayScaler = 1.0/4.0; 
      setDelayTime();
    } 
    else if(controller == DELAY_FIFTH_CNTRL){
      delayScaler = 1.0/5.0;
      setDelayTime();
    }
    else if(controller == DOUBLE_TIME_CNTRL){
      doubleTimeEvent(value);
    }
    else if(controller == TIME_GRAD_LONG_CNTRL){
      setGrainDelta(TIME_GRAD_LONG);
    }
    else if(controller == TIME_GRAD_MED_CNTRL){
      setGrainDelta(TIME_GRAD_MED);
    }
    else if(controller == TIME_GRAD_SHORT_CNTRL){
      setGrainDelta(TIME_GRAD_SHORT);
    }
    else if(controller == LOOPER_RECORD){
      looperRecord(value);
    }
    else if(controller == LOOPER_OVERDUB){
      looperOverdub(value);
    }
    else if(controller == LOOPER_STOP){
      looperTogglePlay(value);
    }
    else if(controller == LOOPER_UNDO){
      looperUndo(value);
    }
    else if(controller == LOOPER_REVERSE){
      looperReverse(value);
    }
    else if(controller == PRESET1_CNTRL){
      // The value must be above 0 so that a release of 0 does not fire the preset again. The size
      // test uses the cached list while the entry is fetched from the reader.
      if(presets.size() > 0 && value > 0){
        SequencerPreset p = (SequencerPreset)presetReader.getPresetList().get(0);
        p.activatePreset(this);
      }
    }
    else if(controller == PRESET2_CNTRL){
      if(presets.size() > 1 && value > 0){
        SequencerPreset p = (SequencerPreset)presetReader.getPresetList().get(1);
        p.activatePreset(this);
      }
    }
    else if(controller == PRESET3_CNTRL){
      if(presets.size() > 2 && value > 0){
        SequencerPreset p = (SequencerPreset)presetReader.getPresetList().get(2);
        p.activatePreset(this);
      }
    }
    // This is a separate if, not part of the chain, so it is tested even after another branch has
    // handled the controller. With its default of -1 it never matches.
    if(controller == SAMPLING_LATCH_CONTROL){
      sampler.setAutoOff(value > 0);
    }
  }
  
  /**
   * A value of 127 asks the sequencer for double time and halves the local rate; anything else
   * asks for half time and doubles it. That local rate then sets the sample size and the delays.
   * For example, with a current rate of 0.5 and 127, both are computed from 0.25.
   */
  private void doubleTimeEvent(int value) {
    double rate = sequencer.getRate();
    if(value == 127){
      rate*=.5;
      sequencer.doubleTime();
    }
    else{
      rate*=2.0;
      sequencer.halfTime();
    }
    setSampleSizeFromRate(rate);
    updateDelayFromRate(rate);
  }

  /**
   * A controller value above 0 starts recording and 0 stops it, so the controller acts as a hold
   * switch.
   */
  private void looperRecord(int value) {
    if(value > 0){
      looper.record();
    }
    else{
      looper.stopRecording();
    }
  }

  private void looperOverdub(int value) {
    if(value > 0){
      looper.overdubOn();
    }
    else{
      looper.overdubOff();
    }
  }
  
  /**
   * Only a press toggles playback; the release value of 0 is ignored.
   */
  private void looperTogglePlay(int value) {
    if(value > 0){
      looper.togglePlay();
    }
  }

  private void looperUndo(int value) {
    if(value > 0){
      looper.undoOverdub();
    }
  }
  
  private void looperReverse(int value) {
    // Reverse follows the controller state: on while the value is above 0.
    looper.reverse(value > 0);
  }

  public void handleNoteOff(int pitch, int velocity, int channel) {
  }

  public void handleNoteOn(int pitch, int velocity, int channel) {
  }

  public void handlePitchBend(int value, int channel) {
  }

  /**
   * Filtered by channel like the control changes. The reverse table is searched before the length
   * table.
   */
  public void handleProgramChange(int program, int channel) {
    if (midiChannel!= -1 && midiChannel != channel) return;
    for (int i = 0; i < REVERSE_PGM_CHANGE.length; i++) {
      if (REVERSE_PGM_CHANGE[i] == program) {
        // The toggled sample is the matching position i, not the program number.
        sampler.toggleSampleReverse(i);
        return;
      }
    }
    for (int i = 0; i < SEQ_LENGTH_PGM_CHANGE.length; i++)
    {
      if (SEQ_LENGTH_PGM_CHANGE[i] == program)
      {
        if(this.playerSelect){
          // With the defaults, program 3 sets 4 steps.
          playerSteps.setValue(program+1);
        }
        else{
          auxPlayerSteps.setValue(program+1);
        }
        return;
      }
    }
  }
  
  /**
   * Space feeds the tap tempo, Enter advances the sequencer one step immediately and U prints the
   * synth usage figure.
   */
  public void keyPressed(KeyEvent e) {
    if(e.getKeyCode() == KeyEvent.VK_SPACE){
      receiveTap();
    }
    else if(e.getKeyCode() == KeyEvent.VK_ENTER){
      sequencer.stepNow();
    }
    else if(e.getKeyCode() == KeyEvent.VK_U){
      System.out.println("JSYN USAGE:"+Synth.getUsage());
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  /**
   * Sets the reverse state directly instead of toggling it as program changes do.
   */
  public void presetReverseFlag(int index, boolean b) {
    sampler.setSampleReverse(index, b);
  }

  public void presetSampleDelta(double delta) {
    setGrainDelta(delta);
  }

  public void presetTempoMultiplier(double tempoMultiplier) {
    // Relative to the current rate: 0.5 with a multiplier of 2 gives 1.0, which then goes through
    // the full rate path.
    double rate = sequencer.getRate() * tempoMultiplier;
    setSequencerRate(rate);
  }

  public void presetTransposition(int index, int value) {
    for (int j = 0; j < players.length; j++) {
      // Uses the 0 to 127 controller scale and the quantization mode in effect when the preset
      // fires.
      players[j][index].rate.set(this.midiToRate(value));
    }
  }

  public void nameEncountered(String name, String value) {
    // Integer.parseInt throws NumberFormatException on text that is not an integer. A name
    // matching none of the branches below changes nothing. Every write goes to a static table, so
    // the change reaches all instances.
    int cntlValue = Integer.parseInt(value);
    
    System.out.println("control "+name+" set to "+cntlValue);
    if(name.equals("LEVEL_CNTRLS_1")){
      LEVEL_CNTRLS[0] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_2")){
      LEVEL_CNTRLS[1] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_3")){
      LEVEL_CNTRLS[2] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_4")){
      LEVEL_CNTRLS[3] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_5")){
      LEVEL_CNTRLS[4] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_6")){
      LEVEL_CNTRLS[5] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_7")){
      LEVEL_CNTRLS[6] = cntlValue;
    }
    else if(name.equals("LEVEL_CNTRLS_8")){
      LEVEL_CNTRLS[7] = cntlValue;
    }
    
    else if(name.equals("TRANSPOSE_CNTRLS_1")){
      TRANSPOSE_CNTRLS[0] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_2")){
      TRANSPOSE_CNTRLS[1] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_3")){
      TRANSPOSE_CNTRLS[2] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_4")){
      TRANSPOSE_CNTRLS[3] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_5")){
      TRANSPOSE_CNTRLS[4] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_6")){
      TRANSPOSE_CNTRLS[5] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_7")){
      TRANSPOSE_CNTRLS[6] = cntlValue;
    }
    else if(name.equals("TRANSPOSE_CNTRLS_8")){
      TRANSPOSE_CNTRLS[7] = cntlValue;
    }
    
    else if(name.equals("REVERSE_PGM_CHANGE_1")){
      REVERSE_PGM_CHANGE[0] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_2")){
      REVERSE_PGM_CHANGE[1] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_3")){
      REVERSE_PGM_CHANGE[2] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_4")){
      REVERSE_PGM_CHANGE[3] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_5")){
      REVERSE_PGM_CHANGE[4] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_6")){
      REVERSE_PGM_CHANGE[5] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_7")){
      REVERSE_PGM_CHANGE[6] = cntlValue;
    }
    else if(name.equals("REVERSE_PGM_CHANGE_8")){
      REVERSE_PGM_CHANGE[7] = cntlValue;
    }
    
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_1")){
      SEQ_LENGTH_PGM_CHANGE[0] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_2")){
      SEQ_LENGTH_PGM_CHANGE[1] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_3")){
      SEQ_LENGTH_PGM_CHANGE[2] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_4")){
      SEQ_LENGTH_PGM_CHANGE[3] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_5")){
      SEQ_LENGTH_PGM_CHANGE[4] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_6")){
      SEQ_LENGTH_PGM_CHANGE[5] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_7")){
      SEQ_LENGTH_PGM_CHANGE[6] = cntlValue;
    }
    else if(name.equals("SEQ_LENGTH_PGM_CHANGE_8")){
      SEQ_LENGTH_PGM_CHANGE[7] = cntlValue;
    }
    
    else if(name.equals("RATE_CNTRL")){
      RATE_CNTRL = cntlValue;
    }
    else if(name.equals("SPACE_CNTRL")){
      SPACE_CNTRL = cntlValue;
    }    
    else if(name.equals("AUX_PLAYER_CNTRL")){
      AUX_PLAYER_CNTRL = cntlValue;
    }
    else if(name.equals("SAMPLING_CNTRL")){
      SAMPLING_CNTRL = cntlValue;
    }
    else if(name.equals("SAMPLING_LATCH_CONTROL")){
      SAMPLING_LATCH_CONTROL = cntlValue;
    }
    else if(name.equals("PLAYER_SELECT_CNTRL")){
      PLAYER_SELECT_CNTRL = cntlValue;
    }
    else if(name.equals("ENV_CHOICE_CNTRL")){
      ENV_CHOICE_CNTRL = cntlValue;
    }
    else if(name.equals("FEEDBACK_CNTRL")){
      FEEDBACK_CNTRL = cntlValue;
    }
    else if(name.equals("DELAY_INPUT_CNTRL")){
      DELAY_INPUT_CNTRL = cntlValue;
    }
    else if(name.equals("DELAY_EQUAL_CNTRL")){
      DELAY_EQUAL_CNTRL = cntlValue;
    } 
    else if(name.equals("DELAY_HALF_CNTRL")){
      DELAY_HALF_CNTRL = cntlValue;
    } 
    else if(name.equals("DELAY_THIRD_CNTRL")){
      DELAY_THIRD_CNTRL = cntlValue;
    } 
    else if(name.equals("DELAY_FOURTH_CNTRL")){
      DELAY_FOURTH_CNTRL = cntlValue; 
    } 
    else if(name.equals("DELAY_FIFTH_CNTRL")){
      DELAY_FIFTH_CNTRL = cntlValue;
    }
    else if(name.equals("DOUBLE_TIME_CNTRL")){
      DOUBLE_TIME_CNTRL = cntlValue;
    }
    else if(name.equals("TRANSPOSE_QUANT_CNTRL")){
      TRANSPOSE_QUANT_CNTRL = cntlValue;
    }
    else if(name.equals("LOOPER_RECORD")){
      LOOPER_RECORD = cntlValue;
    }
    else if(name.equals("LOOPER_OVERDUB")){
      LOOPER_OVERDUB = cntlValue;
    }
    else if(name.equals("LOOPER_STOP")){
      LOOPER_STOP = cntlValue;
    }
    else if(name.equals("LOOPER_UNDO")){
      LOOPER_UNDO = cntlValue;
    }
    else if(name.equals("LOOPER_REVERSE")){
      LOOPER_REVERSE = cntlValue;
    }
    else if(name.equals("PRESET1_CNTRL")){
      PRESET1_CNTRL = cntlValue;
    } 
    else if(name.equals("PRESET2_CNTRL")){
      PRESET2_CNTRL = cntlValue;
    } 
    else if(name.equals("PRESET3_CNTRL")){
      PRESET3_CNTRL = cntlValue;
    }
    
  }

  public void presetEnvelopeType(int envelopeType) {
    // The envelope type is taken modulo 5 before it is applied to every player.
    setAmplitudeEnvelope(envelopeType);
  }

  public void presetTempo(double tempo) {
    // Sets an absolute rate, unlike presetTempoMultiplier, which scales the current one.
    setSequencerRate(tempo);
  }

  public void presetDelayScalar(double delayScalar){
    // Accepts any scaler, not only the five fractions the delay controls offer.
    this.delayScaler = delayScalar;
    setDelayTime();
  }
  
  /**
   * Setting these to -1 takes the looper branches out of handleControlChange, since no MIDI
   * controller number equals -1.
   */
  protected void disableLooperControls(){
    LOOPER_OVERDUB = -1;
    LOOPER_RECORD = -1;
    LOOPER_REVERSE = -1;
    LOOPER_STOP = -1;
    LOOPER_UNDO = -1;
    System.out.println("Looper Disabled");
  }
}
