/*
 * Records one loop of MIDI from a single input channel into a MidiShare sequence, then replays it
 * endlessly by scheduling one task per group of same-dated events, at an adjustable speed, through
 * a chain of transformations applied to copies of what it sends. Control changes on configurable
 * controller numbers drive it: the record controller toggles recording while stopped and
 * overdubbing while playing, and other controllers toggle play, change rate, undo or redo overdub
 * layers and switch transpose-key mode. During recording, note-ons and note-offs are matched per
 * pitch and enter the sequence in pairs. During overdub, events are re-dated onto the loop's
 * timeline, added straight to the sequence and logged in the current undo layer. LooperState, the
 * rate and the transpose-key flag are observables notified after each change.
 */
package sl6w.midi.loop;

import grame.midishare.Midi;
import grame.midishare.MidiAppl;
import grame.midishare.MidiException;
import grame.midishare.MidiNativeAppl;
import grame.midishare.MidiTask;
import grame.midishare.tools.MidiSequence;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import sl6w.midi.transform.EventTransformation;
import sl6w.midi.transform.TransposeTransform;

public class MidiLoopRecorder extends MidiNativeAppl {

    /** contoller for starting and stopping recording */
    public static int LOOP_RECORD_CNTRL = 25;

    /** controller to toggle play */
    public static int LOOP_STOP_CNTRL = 0;

    /** controller to sped up/slow down loop play rate */
    public static int LOOP_RATE_CNTRL = -1;

    /** Undo control */
    public static int LOOP_UNDO_CNTRL = 26;

    /** Redo control */
    public static int LOOP_REDO_CNTRL = 10;

    /** controller to toggle transpose key mode */
    public static int TRANSPOSE_KEY_CNTRL = 13;

    /** whether to record other controller messages */
    public static boolean RECORD_CONTROLLERS = true;

    /** whether to record program change messages */
    public static boolean RECORD_PGMS = true;

    /** channel notes will be output on */
    public static int OUTPUT_CHANNEL = 1;

    /** input channel */
    public int inputChannel = 2;

    /** current recording sequence, when running represents loop */
    int gSequence;

    /** signals to stop playback */
    int gStopFlag = 0;

    /** whether looper is playing, overdubbing, recording */
    LooperState state = new LooperState();

    /**
     * Both are indexed by pitch: playingNotes marks pitches that playback turned on and has not
     * turned off, so killNoteOns can silence them; recordingNoteOns marks pitches that
     * allRecordingNotesOff closes.
     */
    boolean[] recordingNoteOns = new boolean[128];
    boolean[] playingNotes = new boolean[128];

    /** whether a silent marker event has been inserted at the end of the loop */
    boolean markerUsed = false;

    /**
     * the first event time that we process when we are recording or overdubbing. Otherwise, -1.
     */
    int firstEventTime = -1;

    /** start of the current loop */
    int runningStartTime;

    /** rate player can be set to run at */
    ObservableRate rate = new ObservableRate(this);

    /** whether player should transpose keys. observable by UI */
    ObservalbeTransposeKey transposeKey = new ObservalbeTransposeKey(this);

    /**
     * Each enabled entry works on the copy that playback sends, not on the stored event.
     */
    ArrayList transforms = new ArrayList(); //of type EventTransformation

    /** transposes notes */
    TransposeTransform transpose;

    /** history of undo layers, each a list of event ids. */
    ArrayList undoHistory = new ArrayList(); //of type ArrayList(of Integer)

    /** stack pointer to current undo. -1 means currently nothing undoable. */
    int undoIndex = -1;

    /** end of undoable stack. */
    int undoEnd = -1;

    /** note on that need to killed when undoing or redoing. Prevent hanging notes. of type Integer. */
    HashMap undoneNoteOns = new HashMap(40);

    /** current state of record button (for detecting edge vs level) */
    boolean recordOn = false;

    /**
     * Used because we need to watch for note on/off pairs when we record.
     */
    NoteEventPair[][] noteEventPairs = new NoteEventPair[128][2];

    /** whether we have recorded anything, whether we should play */
    boolean noteRecorded = false;

    /**
     * Opens the MidiShare input filter for the given channel and closes it for the other fifteen;
     * for example 2 accepts only channel 2 and drops 0, 1 and 3 to 15.
     */
    public void setInputChannel(int nextInputChannel) {
        this.inputChannel = nextInputChannel;
        for (int c = 0; c < 16; c++) {
            if (c == inputChannel) {
                Midi.AcceptChan(filter, c, 1);
            } else {
                Midi.AcceptChan(filter, c, 0);
            }
        }
    }

    /**
     * Applies the transformations in the transforms list to the specified event.
     */
    void applyTransforms(int midiShareEvent) {
        // Enabled transformations run in insertion order, each working on the event as the
        // previous one left it.
        for (Iterator transIter = transforms.iterator(); transIter.hasNext();) {
            EventTransformation transform = (EventTransformation) transIter.next();
            if (transform.isEnabled()) {
                transform.transform(midiShareEvent);
            }
        }
    }

    /**
     * Connects to MidiShare, opens this application, wires it between MidiShare's input and
     * output, then prepares ten empty undo layers and an enabled diatonic transposition; the
     * process exits if the native API is unavailable.
     */
    public MidiLoopRecorder() {
        //load the midishare native libraries if not on mac.
        try {
            // The property is absent outside the classic Mac Java runtime, so only there are the
            // native libraries loaded by name; load errors are just printed, since Midi.Share
            // below reports whether MidiShare is usable.
            if (System.getProperty("mrj.version") == null) {
                //windows?
                System.out.println("loading windows libraries");
                try {
                    System.loadLibrary("mshare32");
                    System.loadLibrary("JMidi");
                } catch (UnsatisfiedLinkError ule) {
                    ule.printStackTrace();
                }
            }
            int value = Midi.Share();
            if (value == 0) {
                System.err.println("\nMidiShare Java API probably not installed properly, grame.midishare.Midi.Share() aborted.\n");
                System.exit(0);
            }
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            System.err.println("\nMidiShare Java API probably not installed properly, grame.midishare.Midi.Share() aborted.\n" + ule);
            System.exit(0);
        }

        try {
            // Open assigns refnum, which the Connect calls, filtering and every send rely on, so
            // the process exits if it fails.
            super.Open("MidiLoopRecorder");
        } catch (MidiException e) {
            e.printStackTrace();
            System.exit(0);
        }

        //connect MidiShare input to this application and this application to MidiShare output
        Midi.Connect(0, refnum, 1);
        // Reference number 0 is MidiShare's physical input and output, so these two calls route
        // incoming MIDI to this application and its sends to the output.
        Midi.Connect(refnum, 0, 1);

        //filter input for a single channel
        setInputChannel(inputChannel);

        // Overdub layers use indexes from 0 upward; flushCurrentUndo appends ten more once the
        // index reaches the end.
        for (int i = 0; i < 10; i++) {
            undoHistory.add(new ArrayList(40));
        }

        // Added to transforms so every sent copy is transposed; transpose-key mode changes its
        // transposition from incoming key-ons.
        transpose = new TransposeTransform();
        transpose.setEnabled(true);
        transpose.setDiatonicTransposition(true);
        transforms.add(transpose);
    }

    /**
     * Sends all events that share the date of nextEv and schedules the next group of events.
     * At the end of the sequence, playing starts again from firstEv.
     */
    void play(int time, int firstEv, int nextEv) {
        // Sends copies of every event sharing nextEv's date, then schedules a LoopTask for the
        // next group after the date gap times the rate scalar; time is the date this call was
        // scheduled for, so each wait is measured from the intended date and a late task does not
        // push later ones back. After the last group it restarts from firstEv at once by calling
        // itself, unless that group was also the first: a loop with nothing to wait for, such as
        // a take holding only the end marker, is not restarted.
        if (gStopFlag == 0 && nextEv != 0) {
            boolean lastEvent = false;
            // When markerUsed is set, the last event is the silent end marker and is not sent, but
            // the task that reaches it still fires at its date, so its date fixes when the loop
            // wraps.
            if (Midi.GetLastEv(gSequence) == nextEv) {
                lastEvent = true;
            }
            //the silent marker at the end is not played
            if (!lastEvent || !markerUsed) {
                int ev = nextEv;
                int date = Midi.GetDate(ev);
                // Events are sent as copies so transformations leave the stored loop unchanged; a
                // transformation that throws only loses its change, and the copy is still sent.
                for (; ev != 0 && Midi.GetDate(ev) == date; ev = Midi.GetLink(ev)) {
                    int eventCopy = Midi.CopyEv(ev);
                    try {
                        applyTransforms(eventCopy);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Midi.SendIm(refnum, eventCopy);
                    //track which notes are sounding (1 = key on, 2 = key off)
                    if (Midi.GetType(eventCopy) == 1 || Midi.GetType(eventCopy) == 2) {
                        int pitch = Midi.GetData0(eventCopy);
                        int velocity = Midi.GetData1(eventCopy);
                        if (Midi.GetType(eventCopy) == 1) {
                            if (velocity == 0) {
                                playingNotes[pitch] = false;
                            } else {
                                playingNotes[pitch] = true;
                            }
                        } else if (Midi.GetType(eventCopy) == 2) {
                            playingNotes[pitch] = false;
                        }
                    }
                }
                // A nonzero ev is the first event of the next group; zero means the group just
                // sent was the last.
                if (ev != 0) {
                    // Example: groups dated 100 and 340 wait 240 at scalar 1.0, 120 at 0.5 and 234
                    // at 0.975.
                    int waitTime = (int) ((Midi.GetDate(ev) - date) * rate.rateScalar.doubleValue());
                    ScheduleTask(new LoopTask(waitTime + time, firstEv, ev), waitTime + time);
                } else {
                    lastEvent = true;
                }
            }
            if (lastEvent && nextEv != firstEv) {
                // The clock at each restart becomes the pass's start, which setRelativeDubTime
                // uses to place overdubbed events.
                runningStartTime = Midi.GetTime();
                play(runningStartTime, firstEv, firstEv);
            }
        } else if (gStopFlag == 1) {
            // Reached when a pending task fires after stopPlaying, so the chain's last call
            // silences what playback left sounding.
            killNoteOns(null);
        }
    }

    /**
     * Task which can be scheduled to play next loop segement.
     */
    static class LoopTask extends MidiTask {
        /**
         * Carries the arguments for the next play call; MidiShare calls Execute at the date it was
         * scheduled for.
         */
        int time;
        int nextEvent;
        int firstEvent;

        public LoopTask(int time, int firstEv, int nextEv) {
            this.time = time;
            this.nextEvent = nextEv;
            this.firstEvent = firstEv;
        }

        /**
         * The date MidiShare passes is ignored; play gets the scheduled time stored in the task.
         */
        @Override
        public void Execute(MidiAppl appl, int date) {
            ((MidiLoopRecorder) appl).play(time, firstEvent, nextEvent);
        }
    }

    public void killNoteOns() {
        killNoteOns(null);
    }

    /**
     * kill note ons, but only those in pitchesToKill.  If pitchesToKill is null, kill all playing notes.
     * Note offs are staggered in time.
     */
    public void killNoteOns(HashMap pitchesToKill) {
        // Sends a note-off for each sounding pitch that is selected, spaced 20 time units apart,
        // and clears its flag; three sounding notes go out at now, now+20 and now+40. A pitch
        // whose note-off cannot be allocated keeps its flag and takes no slot.
        int now = Midi.GetTime();
        int staggerRate = 20;
        int staggered = 0;
        for (int i = 0; i < playingNotes.length; i++) {
            if (playingNotes[i]) {
                if (pitchesToKill == null || pitchesToKill.containsKey(new Integer(i))) {
                    int stopNote = makeNoteOff(i);
                    if (stopNote != 0) {
                        Midi.SendAt(refnum, stopNote, now + (staggered * staggerRate));
                        playingNotes[i] = false;
                        staggered++;
                    }
                }
            }
        }
    }

    /**
     * Only raises the flag and updates observers; the task already scheduled still fires and,
     * seeing the flag, silences the notes instead of playing on.
     */
    void stopPlaying() {
        gStopFlag = 1;
        state.setPlaying(false);
        state.forceNotifyObservers();
    }

    /**
     * Stops and frees any existing loop before allocating a fresh sequence, and resets the
     * first-event time and per-pitch flags so the new take starts blank.
     */
    void startLoopRecord() {
        if (gSequence != 0) { //must already have been in a loop
            stopPlaying();
            Midi.FreeSeq(gSequence);
        }
        gSequence = Midi.NewSeq();

        firstEventTime = -1;

        //reset listening note states
        for (int i = 0; i < recordingNoteOns.length; i++) {
            recordingNoteOns[i] = false;
        }

        //reset current note playing states
        for (int i = 0; i < playingNotes.length; i++) {
            playingNotes[i] = false;
        }

        state.setOverdubbing(false);
        state.setRecording(true);
        state.forceNotifyObservers();
    }

    /**
     * Matches key events per pitch while recording and adds a pair to the sequence only once both
     * halves are known: on(60) then off(60) builds pair 0, completes it, adds both and empties the
     * slot. An off with no earlier on, as for a key held when recording began, leaves a pair with
     * only a note-off; a later on moves it to slot 1 for processNotePairs. An event matching none
     * of the three cases, such as a second on while one is open, is not stored.
     */
    void addNoteEvent(int event, int pitch, int velocity) {

        NoteEventPair[] pair = noteEventPairs[pitch];
        //record note ons and offs using alternating scheme
        if (pair[0] == null) {
            pair[0] = new NoteEventPair(pitch);
            if (velocity != 0) {
                pair[0].setNoteOnEvent(event);
            } else {
                pair[0].setNoteOffEvent(event);
            }
        } else if (pair[0].getNoteOffEvent() != 0 && velocity != 0) {
            //if this note is in noteOffs and we have a note
            // on again, bump this one to nextNoteOffs and create a new one
            pair[1] = pair[0];
            pair[0] = new NoteEventPair(pitch);
            pair[0].setNoteOnEvent(event);
        } else if (pair[0].getNoteOnEvent() != 0 && velocity == 0) {
            pair[0].setNoteOffEvent(event);
            pair[0].addToSequence(gSequence);
            pair[0] = null;
        }
    }

    /**
     * Maps an overdubbed event onto the recorded timeline by dividing its offset from the current
     * pass's start by the rate scalar and adding it to firstEventTime; a pass started at 5000, an
     * event at 5600 and scalar 2.0 give 300, so the event lands 300 after the first recorded
     * key-on.
     */
    protected void setRelativeDubTime(int ev) {
        //from start of new playing
        int adjusted = (int) ((Midi.GetDate(ev) - runningStartTime) / rate.getRateScalar().doubleValue());
        Midi.SetDate(ev, firstEventTime + adjusted);
    }

    /**
     * MidiShare calls this for each event that passes the channel filter; the event type chooses
     * the handling and other types are ignored.
     */
    public void ReceiveAlarm(int ev) {
        switch (Midi.GetType(ev)) {
        case 1: { // key on
            synchronized (this) {

                // A pressed key in this mode silences current notes before changing the
                // transposition, because their later note-offs would be transposed differently and
                // miss them; the key itself is still recorded below when recording or overdubbing.
                if (transposeKey.isTransposeKey()) {
                    int pitch = Midi.GetData0(ev);
                    int velocity = Midi.GetData1(ev);
                    if (velocity > 0) {
                        //kill playing notes before changing the transposition
                        killNoteOns();
                        transpose.playTransposition(pitch);
                    }
                }

                if (state.isOverdubbing()) {
                    setRelativeDubTime(ev);
                }

                if (state.isOverdubbing() || state.isRecording()) {
                    int pitch = Midi.GetData0(ev);
                    int velocity = Midi.GetData1(ev);

                    // Only the first key-on of a take sets the reference time that overdubs are
                    // measured from.
                    if (state.isRecording() && firstEventTime == -1) {
                        firstEventTime = Midi.GetDate(ev);
                    }
                    // Recorded events are moved to OUTPUT_CHANNEL so playback uses it whatever the
                    // input channel is.
                    Midi.SetChan(ev, OUTPUT_CHANNEL);
                    // Overdubbed key events skip pairing, go straight into the sequence and are
                    // logged in the current undo layer.
                    if (state.isOverdubbing()) {
                        //must be watching for undo events
                        Midi.AddSeq(gSequence, ev);
                        addToUndo(ev);
                    } else {
                        //During recording, for note on/offs, add an entry to the mapping between noteon and off's
                        addNoteEvent(ev, pitch, velocity);
                        noteRecorded = true;
                    }
                }
            }
            break;
        }
        case 2: { // key off
            synchronized (this) {

                if (state.isOverdubbing()) {
                    setRelativeDubTime(ev);
                }
                if (state.isOverdubbing() || state.isRecording()) {
                    int pitch = Midi.GetData0(ev);
                    Midi.SetChan(ev, OUTPUT_CHANNEL);

                    if (state.isOverdubbing()) {
                        //must be watching for undo events
                        Midi.AddSeq(gSequence, ev);
                        addToUndo(ev);
                    } else {
                        //During recording, for note on/offs, add an entry to the mapping between noteon and off's
                        addNoteEvent(ev, pitch, 0);
                    }
                }
            }
            break;
        }
        case 4: { // control change
            synchronized (this) {
                int controllerNumber = Midi.GetData0(ev);
                int value = Midi.GetData1(ev);
                // This controller acts on every value, not only presses: while stopped it
                // alternates between starting and ending a take, while playing between overdub on
                // and off.
                if (controllerNumber == LOOP_RECORD_CNTRL) {

                    //check for state where record isn't allowed
                    if (!state.isPlaying()) {
                        //if this press-release cycle hasn't set the recording state yet
                        if (!recordOn) {
                            recordOn = true;
                            noteRecorded = false; //reset for next time
                            // Index -1 means an empty stack: undo needs an index of at least 0 and
                            // redo an index below undoEnd.
                            undoIndex = -1; //start building the undo list
                            undoEnd = undoIndex;
                            startLoopRecord();
                        } else {
                            recordOn = false;
                            //exit recording if we are in it and button up
                            finishLoop();
                            // A take without any key-on is finished but not played.
                            if (noteRecorded) {
                                startPlaying();
                                initializeNoteEventPairs();
                            }
                        }
                    } else {
                        //if we are in loop playing mode, start dubbing if not currently dubbing and vica versa
                        if (!state.isOverdubbing()) {
                            state.setOverdubbing(true);
                            // Each overdub pass opens a new layer and sets undoEnd to it,
                            // discarding what could have been redone; from index 2, two undos
                            // leave index 0 and end 2, and a new pass makes both 1 so layer 2 is
                            // unreachable.
                            undoIndex++;
                            undoEnd = undoIndex;
                            flushCurrentUndo();
                            state.forceNotifyObservers();
                        } else {
                            state.setOverdubbing(false);
                            //we don't dump undo events so you can undo notes in the middle of a phrase back to multiple
                            //repeat states
                            state.forceNotifyObservers();
                        }
                    }
                } else if (controllerNumber == LOOP_STOP_CNTRL && value > 0) {
                    //only toggle play on a nonzero value
                    togglePlaying();
                } else if (controllerNumber == LOOP_RATE_CNTRL) {
                    // A positive value shrinks the rate scalar and so the gaps between groups,
                    // speeding playback; zero stretches them.
                    if (value > 0) {
                        rate.increaseRate();
                        rate.forceNotifyObservers();
                    } else {
                        rate.decreaseRate();
                        rate.forceNotifyObservers();
                    }
                } else if (controllerNumber == LOOP_UNDO_CNTRL) {
                    undoOrRedo(true);
                    System.out.println("UNDO");
                } else if (controllerNumber == LOOP_REDO_CNTRL) {
                    undoOrRedo(false);
                    System.out.println("REDO");
                } else if (controllerNumber == TRANSPOSE_KEY_CNTRL) {
                	// Flips transpose-key mode on every message from this controller, whatever its
                	// value.
                	transposeKey.setTransposeKey(!transposeKey.isTransposeKey());
                	transposeKey.forceNotifyObservers();
                } else if (RECORD_CONTROLLERS) {
                    // With RECORD_CONTROLLERS set, any other controller is recorded or overdubbed
                    // like a program change.
                    handleNonNoteData(ev);
                }
            }
            break;
        }
        case 5: { // program change
            if (RECORD_PGMS) {
                synchronized (this) {
                    handleNonNoteData(ev);
                }
            }
            break;
        }
        }
    }

    /**
     * Prepares layer undoIndex for a new overdub pass; the index grows by one per pass, so it is
     * at most one past the end, and in that case ten empty layers are appended and there is
     * nothing to clear.
     */
    void flushCurrentUndo() {
    	if(undoIndex >= undoHistory.size()){
    		//we are out of undo levels, so add 10 empty undo levels
    		for(int i = 0; i < 10; i++){
    			undoHistory.add(new ArrayList());
    		}
    		return;
    	}
        ArrayList undo = (ArrayList) undoHistory.get(undoIndex);
        undo.clear();
    }

    /**
     * Control and program changes skip pairing: while recording they keep their own date, while
     * overdubbing they are re-dated and logged for undo, and either way they are moved to the
     * output channel and added to the sequence.
     */
    private void handleNonNoteData(int ev) {
        if (state.isOverdubbing()) {
            setRelativeDubTime(ev);
            addToUndo(ev); //so the event can be undone
        }
        if (state.isOverdubbing() || state.isRecording()) {
            Midi.SetChan(ev, OUTPUT_CHANNEL);
            Midi.AddSeq(gSequence, ev);
        }
    }

    /**
     * Needs undoIndex of 0 or more, which holds during overdub because starting a pass increments
     * it from at least -1.
     */
    void addToUndo(int event) {
        ArrayList undo = (ArrayList) undoHistory.get(undoIndex);
        undo.add(new Integer(event));
    }

    /**
     * Call undo or Redo on the current undo stack.
     */
    void undoOrRedo(boolean undo) {
        // Undo removes layer undoIndex from the sequence and steps down; redo re-adds layer
        // undoIndex+1 and steps up. After layers 0 and 1 the index and end are 1; undo leaves
        // index 0, and redo returns it to 1, where further redo stops.
        if ((undo && undoIndex == -1) || (!undo && undoIndex == undoEnd)) {
            //nothing to undo or redo at this point
            return;
        }
        int index = undoIndex;
        if (!undo) {
            index++; //get layer above layer under
        }
        ArrayList undoList = (ArrayList) undoHistory.get(index);
        //for each event id in the current undo, either remove it from the sequence for undo, or add it for redo.
        //also, to for undo, keep track of all the current note ons that will be removed and turn them off so they don't
        //hang.
        Iterator undoIter = undoList.iterator();
        undoneNoteOns.clear();
        while (undoIter.hasNext()) {
            Integer event = (Integer) undoIter.next();
            if (undo) {
                // The layer's list is left unchanged so a redo can add these event ids back.
                MidiSequence.RemoveEv(gSequence, event.intValue());
                //put pitch on the list so we can kill the note on later, if there is actually one
                if (Midi.GetType(event.intValue()) == 1) {
                    int pitch = Midi.GetData0(event.intValue());
                    undoneNoteOns.put(new Integer(pitch), null); //null value is meaningless
                }

            } else {
                Midi.AddSeq(gSequence, event.intValue());
            }
        }
        //kill all the note ons that were just nuked
        if (undo) {
            killNoteOns(undoneNoteOns);
            undoIndex--;
        } else {
            undoIndex++;
        }
    }

    /**
     * Clears the stop flag before calling play, which checks it, then plays the first group at
     * once; later groups come from scheduled tasks. An empty sequence gives a zero first event,
     * and play then sends nothing.
     */
    void startPlaying() {
        gStopFlag = 0;
        int firstEv = Midi.GetFirstEv(gSequence);
        runningStartTime = Midi.GetTime();
        play(runningStartTime, firstEv, firstEv);
        state.setPlaying(true);
        state.forceNotifyObservers();
    }

    void togglePlaying() {
        if (state.isPlaying()) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    //initialize the note on/off counters
    private void initializeNoteEventPairs() {
        // Drops all partial pairs so notes from a finished take are not matched against the next
        // one.
        for (int i = 0; i < noteEventPairs.length; i++) {
            for (int j = 0; j < noteEventPairs[i].length; j++) {
                noteEventPairs[i][j] = null;
            }
        }
    }

    /**
     * Watch for note on/off pairs in noteEventPairs structure, and create a note off event to complete each pair
     */
    private boolean processNotePairs() {
        // Closes each pitch whose current pair has a note-on but no note-off, borrowing the
        // note-off of an earlier pair in slot 1 when there is one and otherwise making a new
        // note-off dated now; returns true only if at least one new note-off was made.
        boolean madeNoteOffs = false;
        for (int i = 0; i < noteEventPairs.length; i++) {
            if (noteEventPairs[i][0] != null && noteEventPairs[i][0].getNoteOnEvent() != 0
                    && noteEventPairs[i][0].getNoteOffEvent() == 0) {

                //if there are two pairs and we have a pitch match on one of the pairs, then use
                //the note off from the second pair (it came after)
                if (noteEventPairs[i][1] != null && noteEventPairs[i][1].getNoteOffEvent() != 0) {
                    noteEventPairs[i][0].setNoteOffEvent(noteEventPairs[i][1].getNoteOffEvent());
                    noteEventPairs[i][0].addToSequence(gSequence);
                    recordingNoteOns[i] = false;
                } else {

                    int stopNote = makeNoteOff(noteEventPairs[i][0].getPitch());
                    noteEventPairs[i][0].setNoteOffEvent(stopNote);
                    noteEventPairs[i][0].addToSequence(gSequence);
                    madeNoteOffs = true;
                    recordingNoteOns[i] = false;
                }
            }
        }
        return madeNoteOffs;
    }

    /**
     * ends the current recording and adds note offs at the end to close any pending notes.
     */
    void finishLoop() {
        // The sequence's last date decides when playback wraps, so the take must end when
        // recording stops; new note-offs dated now already do that, otherwise a silent key-off
        // dated now is added and markerUsed tells play not to send it.
        state.setRecording(false);
        boolean addedNoteOffs = processNotePairs();
        if (!addedNoteOffs) {
            int marker = Midi.NewEv(2);
            Midi.SetDate(marker, Midi.GetTime());
            Midi.SetChan(marker, OUTPUT_CHANNEL);
            Midi.AddSeq(gSequence, marker); //silent marker event
            markerUsed = true;
        } else {
            markerUsed = false;
        }
        state.forceNotifyObservers();
    }

    /**
     * Adds a note-off dated now for each flagged pitch and clears the flag, even when no note-off
     * could be allocated; returns true only if at least one was added.
     */
    boolean allRecordingNotesOff() {
        boolean toReturn = false;
        for (int i = 0; i < recordingNoteOns.length; i++) {
            if (recordingNoteOns[i]) {
                int stopNote = makeNoteOff(i);
                if (stopNote != 0) {
                    Midi.AddSeq(gSequence, stopNote);
                    toReturn = true;
                }
                recordingNoteOns[i] = false;
            }
        }
        return toReturn;
    }

    /**
     * Builds a key-off on OUTPUT_CHANNEL and port 0 with the given pitch, velocity 0 and the
     * current date; a zero result means MidiShare supplied no event, and callers that check skip
     * it.
     */
    int makeNoteOff(int pitch) {
        int event = Midi.NewEv(2);
        if (event != 0) {
            Midi.SetChan(event, OUTPUT_CHANNEL);
            Midi.SetPort(event, 0);
            Midi.SetField(event, 0, pitch); // set pitch
            Midi.SetField(event, 1, 0);
            Midi.SetDate(event, Midi.GetTime());
        }
        return event;
    }

    /**
     * convenience method for testing.
     */
    public static void main(String[] arg) {

        // Runs the recorder until Enter is read from the console, then closes the MidiShare
        // application and exits.
        MidiLoopRecorder mrec = new MidiLoopRecorder();

        System.out.println("(type <ENTER> to exit)\n");
        try {
            System.in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mrec.Close();
        System.exit(1);
    }

    public LooperState getState() {
        return state;
    }

    public int getInputChannel() {
        return inputChannel;
    }

    /**
     * The argument must be an EventTransformation, because applyTransforms casts every entry to
     * that type.
     */
    public boolean add(Object transform) {
        return transforms.add(transform);
    }

    public boolean remove(Object transform) {
        return transforms.remove(transform);
    }

    public TransposeTransform getTranspose() {
        return transpose;
    }

    /**
     * Observable flag for transpose-key mode; the recorder flips it and then notifies observers.
     */
    public static class ObservalbeTransposeKey extends Observable {

        boolean transposeKey;
    
        public ObservalbeTransposeKey(MidiLoopRecorder owner) {
            transposeKey = false;
        }
    
        public boolean isTransposeKey() {
            return transposeKey;
        }
    
        protected void setTransposeKey(boolean transposeKey) {
                this.transposeKey = transposeKey;
        }
    
        /**
         * advertise the fact that this object has changed
         */
        protected void forceNotifyObservers() {
            setChanged();
            super.notifyObservers();
        }
    }

    /**
     * Holds the multiplier applied to the gaps between playback groups, where a smaller value
     * plays faster; both steps round to three decimals, so 1.0 becomes 1.025 or 0.975 even though
     * the step is built from a binary double.
     */
    public static class ObservableRate extends Observable {
        /** controls playing rate, used internally */
        BigDecimal rateScalar;

        /** size of on rate scalar step */
        BigDecimal rateStep;

        public ObservableRate(MidiLoopRecorder owner) {
            rateScalar = new BigDecimal(1.0);
            rateStep = new BigDecimal(0.025);
        }

        public void increaseRate() {
            // Lowers the scalar only while it is above the step, so 0.050 becomes 0.025 and no
            // lower.
            if (rateScalar.compareTo(rateStep) == 1) {
                rateScalar = rateScalar.subtract(rateStep).setScale(3, BigDecimal.ROUND_HALF_UP);
            }
        }

        public void decreaseRate() {
            // Raises the scalar only while it is below 7.975, so 7.950 becomes 7.975 and then
            // stays there.
            if (rateScalar.doubleValue() < 7.975) {
                rateScalar = rateScalar.add(rateStep).setScale(3, BigDecimal.ROUND_HALF_UP);
            }
        }

        /**
         * setChanged is needed first, or notifyObservers would skip the observers.
         */
        protected void forceNotifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        public BigDecimal getRateScalar() {
            return rateScalar;
        }
    }

    public ObservableRate getRate() {
        return rate;
    }

    public ObservalbeTransposeKey getTransposeKey() {
        return transposeKey;
    }

	/**
	 * Closes the MidiShare application that the constructor opened.
	 */
	public void done() {
        super.Close();
	}
}
