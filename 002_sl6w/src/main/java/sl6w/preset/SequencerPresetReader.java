/*
 * Reads the presets of STREAMSEQUENCER_PRESET in the working directory. A line "PRESET name"
 * starts a preset; each line after it is an entry "NAME number..." of that preset (see
 * SequencerPreset). Blank lines and lines starting with # are skipped.
 */
package sl6w.preset;

import java.io.IOException;
import java.util.ArrayList;

import sl6w.util.FileParser;

public class SequencerPresetReader {

	public static final String PRESET_FILE_NAME = "STREAMSEQUENCER_PRESET";

	/** Numbers each entry name takes. */
	static final String[] NAMES = {"TEMPO", "TEMPO_MULTIPLIER", "SAMPLE_DELTA", "DELAY_SCALAR", "ENVELOPE", "REVERSE", "TRANSPOSE"};
	static final int[] COUNTS = {1, 1, 1, 1, 1, 2, 2};

	ArrayList presetList = new ArrayList();

	/**
	 * A missing file, an entry before the first PRESET line, an unknown name or a wrong number
	 * throws IOException naming the line; the list read before stays.
	 */
	public void parseConfigFile() throws IOException {
		ArrayList lines = FileParser.fileToLines(PRESET_FILE_NAME);
		ArrayList list = new ArrayList();
		SequencerPreset p = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			String[] w = line.split("\\s+");
			if (w[0].equals("PRESET")) {
				list.add(p = new SequencerPreset(line.substring(6).trim()));
				continue;
			}
			int k = java.util.Arrays.asList(NAMES).indexOf(w[0]);
			if (p == null || k < 0 || w.length != COUNTS[k] + 1) throw new IOException(PRESET_FILE_NAME + " line " + (i + 1) + ": " + line);
			double[] v = new double[COUNTS[k]];
			try {
				for (int j = 0; j < v.length; j++) v[j] = Double.parseDouble(w[j + 1]);
			} catch (NumberFormatException e) {
				throw new IOException(PRESET_FILE_NAME + " line " + (i + 1) + ": " + line);
			}
			p.add(w[0], v);
		}
		presetList = list;
	}

	/** The presets (SequencerPreset) in file order; empty until a file is read. */
	public ArrayList getPresetList() {
		return presetList;
	}
}
