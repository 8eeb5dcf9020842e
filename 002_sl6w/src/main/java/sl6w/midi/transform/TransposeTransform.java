/*
 * Shifts the pitch of note events, either by a plain number of semitones or by scale steps counted
 * within a key, and clamps the result to 0..127 before writing it back through MidiShare.
 * playTransposition turns a played pitch, taken against 60, into the shift and switches the
 * transform on or off. transform applies that shift to each event. The tempChromatic flag, set by
 * playTransposition, makes transform use plain semitone shifting even when diatonic mode is on.
 */
package sl6w.midi.transform;

/*
 * Diatonic or chromatic transposition of note events
 */
public class TransposeTransform implements EventTransformation{

    boolean enabled = false;
    boolean diatonicTransposition = false;
    /**
     * Set by playTransposition when the played pitch falls on a remainder it treats as chromatic.
     */
    boolean tempChromatic = false;

    /**
     * Semitones in chromatic mode, scale steps in diatonic mode.
     */
    int transposition = 0;
    int key;

    /**
     * The row is the count of scale steps (0 to 7) and the column is the note's semitone position
     * above the key; each entry is the number of semitones to add.
     */
    int[][] transposeTable = {
	{  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0 }, // 0
	{  2,  2,  2,  1,  1,  2,  2,  2,  2,  2,  1,  1 }, // 1
	{  4,  4,  3,  3,  3,  4,  4,  4,  4,  3,  3,  3 }, // 2
	{  5,  5,  5,  5,  5,  6,  6,  5,  5,  5,  5,  5 }, // 3
	{  7,  7,  7,  7,  7,  7,  7,  7,  7,  7,  7,  6 }, // 4
	{  9,  9,  9,  9,  8,  9,  9,  9,  9,  8,  8,  8 }, // 5
	{ 11, 11, 10, 10, 10, 11, 11, 10, 10, 10, 10, 10 }, // 6
	{ 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 }, // 7
	};

    @Override
    public boolean isEnabled (){
	return enabled;
    }

    @Override
    public void setEnabled(boolean enabled){
	this.enabled = enabled;
    }

    @Override
    public void transform(int midiShareEventId){
	int pitch;

	// Only events of types 1 and 2 have data0 read and rewritten as a pitch; other events pass
	// through untouched.
	if((grame.midishare.Midi.GetType(midiShareEventId) == 1)
	   || (grame.midishare.Midi.GetType(midiShareEventId) == 2)){

	    pitch = grame.midishare.Midi.GetData0(midiShareEventId);

	    if(diatonicTransposition && !tempChromatic){

		// Worked case: key 0, transposition 2, pitch 64 gives note 4 and octaves 5; table[2][4]
		// adds 3, so note 7 plus 60 gives 67.
		int note = pitch - key;
		int octaves = Math.floorDiv(note, 12);
		note = Math.floorMod(note, 12);

		//TODO: optimize this bad mess of code :(
		int transposeSteps = transposition % 7;
		int octaveShifts = transposition / 7;

		// Java's % keeps the sign, so a negative shift is wrapped into a row and then corrected by
		// an octave. For example, -1 from pitch 60 with key 0 gives row 6, so 0 plus 11 minus 12
		// plus 60 gives 59.
		if(transposition < 0)
		    transposeSteps += 7;

		octaves += octaveShifts;

		note += transposeTable[transposeSteps][note];

		note += key;
		if(transposition < 0)
		    note -= 12;

		note += (12 * octaves);

		pitch = note;

	    } else {
		pitch += transposition;
	    }

	    // Clamping keeps the result a valid MIDI data byte even after large shifts.
	    if(pitch < 0)
		pitch = 0;
	    else if (pitch > 127)
		pitch = 127;

	    grame.midishare.Midi.SetData0(midiShareEventId,pitch);
	}
    }

    public boolean isDiatonicTransposition() {
	return diatonicTransposition;
    }

    public void setDiatonicTransposition(boolean diatonicTransposition) {
	this.diatonicTransposition = diatonicTransposition;
    }

    public int getKey() {
	return key;
    }

    public void setKey(int key) {
	this.key = key;
    }

    public int getTransposition() {
	return transposition;
    }

    public void setTransposition(int transposition) {
	this.transposition = transposition;
    }

    /* Sets the transposition from a midi pitch, taken relative to pitch 60.
       A transposition of 0 disables the transformation.
     */
    public void playTransposition(int midiPitch){
	int note;

	if(diatonicTransposition){
	    // A remainder of 1, 3, 6, 8 or 10 keeps the shift in semitones, and tempChromatic makes
	    // transform add it directly.
	    int trans = (midiPitch - key) % 12;

	    if((trans == 1) || (trans == 3) || (trans == 6) || (trans == 8) || (trans == 10)){
		tempChromatic = true;
		//turn to chromatic notes
		//TODO: not working in all circustances
		note = midiPitch - 60 - key;
	    } else {
		note = midiPitch - key;

		//interval relative to pitch 60
		note = -(60 - note);
		System.out.println("keyed:" + note);

		int octaves = note / 12;
		note %= 12;

		System.out.println("trans: " + note);

		// map semitone intervals to scale steps
		switch(note){
		case 11: note = 6; break;
		case  9: note = 5; break;
		case  7: note = 4; break;
		case  5: note = 3; break;
		case  4: note = 2; break;
		case  2: note = 1; break;
		case -1: note = -1; break;
		case -3: note = -2; break;
		case -5: note = -3; break;
		case -7: note = -4; break;
		case -8: note = -5; break;
		case -10: note = -6; break;

		}

		note += (7 * octaves);

		tempChromatic = false;
	    }

	}else{
	    // In chromatic mode the shift is plain semitones from 60; for example, 62 gives 2.
	    note = midiPitch - 60;
	}

	transposition = note;

	// Playing pitch 60 yields a zero shift, which turns the transform off.
	if(note == 0){
	    this.setEnabled(false);
	}else{
	    this.setEnabled(true);
	}
    }
}
