/*
 * Contract for rewriting a MIDI event in place, by its id, with an on/off switch.
 */
package sl6w.midi.transform;

/**
 *
 * An interface to modify MIDI Events before playing
 */
public interface EventTransformation {
    public void transform(int midiShareEventId);
    public boolean isEnabled();
    public void setEnabled(boolean enabled);
}
