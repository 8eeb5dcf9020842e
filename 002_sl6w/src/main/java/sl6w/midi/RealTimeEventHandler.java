/*
 * Receiver of the MIDI events that RealTimeMidiController fans out, one method per event type.
 */
package sl6w.midi;

public interface RealTimeEventHandler {
	public void handleNoteOn(int pitch, int velocity, int channel);
	public void handleNoteOff(int pitch, int velocity, int channel);
	public void handleControlChange(int controller, int value, int channel);
	public void handleProgramChange(int program, int channel);
	public void handleChannelPressure(int value, int channel);
	public void handlePitchBend(int value, int channel);
}
