/*
 * Pairs one recorded note-on with its note-off for a single pitch, so both can be added to a
 * sequence together once the pair is known; zero in either event field means that event has not
 * been seen yet.
 */
package sl6w.midi.loop;

import grame.midishare.Midi;

/**
 * Keeps track of a note on event and its matching note off event during recording.
 */
public class NoteEventPair {
    int noteOnEvent = 0;
    int noteOffEvent = 0;
    int pitch;

    public NoteEventPair(int pitch){
        this.pitch = pitch;
    }

    /**
     * @return event for midi note on
     */
    protected int getNoteOnEvent() {
        return noteOnEvent;
    }
    
    /**
     * @param noteOnEvent
     *            the noteOnEvent to set
     */
    protected void setNoteOnEvent(int noteOnEvent) {
        this.noteOnEvent = noteOnEvent;
    }
    
    /**
     * @return event for midi note off
     */
    protected int getNoteOffEvent() {
        return noteOffEvent;
    }
    
    /**
     * @param noteOffEvent
     *            the noteOffEvent to set
     */
    protected void setNoteOffEvent(int noteOffEvent) {
        this.noteOffEvent = noteOffEvent;
    }

    /**
     * Adds the note on/off pair to a sequence.
     */
    public void addToSequence(int sequenceId) {
        Midi.AddSeq(sequenceId,noteOnEvent);
        Midi.AddSeq(sequenceId,noteOffEvent);
    }

	/**
	 * @return the pitch
	 */
	protected int getPitch() {
		return pitch;
	}
}
