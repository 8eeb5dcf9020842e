/*
 * A named set of settings, kept in the order of the preset file and applied in that order.
 * Each entry is a name (TEMPO, TEMPO_MULTIPLIER, SAMPLE_DELTA, DELAY_SCALAR, ENVELOPE, REVERSE,
 * TRANSPOSE) with its numbers; REVERSE and TRANSPOSE take a sample index first.
 */
package sl6w.preset;

import java.util.ArrayList;

public class SequencerPreset {

	String name;
	/** Entry names (String) and, at the same index, their numbers (double[]). */
	ArrayList names = new ArrayList();
	ArrayList values = new ArrayList();

	SequencerPreset(String name) {
		this.name = name;
	}

	void add(String entry, double[] v) {
		names.add(entry);
		values.add(v);
	}

	public void activatePreset(SequencerPresetListener l) {
		System.out.println("preset " + name);
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			double[] v = (double[]) values.get(i);
			if (n.equals("TEMPO")) l.presetTempo(v[0]);
			else if (n.equals("TEMPO_MULTIPLIER")) l.presetTempoMultiplier(v[0]);
			else if (n.equals("SAMPLE_DELTA")) l.presetSampleDelta(v[0]);
			else if (n.equals("DELAY_SCALAR")) l.presetDelayScalar(v[0]);
			else if (n.equals("ENVELOPE")) l.presetEnvelopeType((int) v[0]);
			else if (n.equals("REVERSE")) l.presetReverseFlag((int) v[0], v[1] != 0);
			else if (n.equals("TRANSPOSE")) l.presetTransposition((int) v[0], (int) v[1]);
		}
	}
}
