/*
 * Small in-memory stand-in for the MidiShare server: sequence helpers.
 */
package grame.midishare.tools;

import grame.midishare.Midi;

public class MidiSequence {
    /** Unlinks ev from seq without freeing it, so it can be added again. */
    public static void RemoveEv(int seq, int ev) {
        Midi.removeEv(seq, ev);
    }
}
