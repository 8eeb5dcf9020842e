/*
 * Told of each setting a SequencerPreset applies.
 */
package sl6w.preset;

public interface SequencerPresetListener {
	/** Sequencer rate in seconds per step. */
	public void presetTempo(double tempo);
	/** Multiplies the current sequencer rate. */
	public void presetTempoMultiplier(double tempoMultiplier);
	/** Sample size as a multiple of the sequencer rate. */
	public void presetSampleDelta(double delta);
	/** Delay time as a multiple of the sequencer rate. */
	public void presetDelayScalar(double delayScalar);
	public void presetEnvelopeType(int envelopeType);
	/** Sets sample index to play reversed or not. */
	public void presetReverseFlag(int index, boolean b);
	/** Transposes sample index by a 0 to 127 controller value. */
	public void presetTransposition(int index, int value);
}
