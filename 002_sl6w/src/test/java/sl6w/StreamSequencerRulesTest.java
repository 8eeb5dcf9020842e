/*
 * Checks three parts against fixed expectations: NameParser and FileParser reading controller
 * lines, SequencerPresetReader's presets applied through a SequencerPresetListener, and
 * StepSequencer stepping on the tick clock. Each test gathers what its listener receives and
 * compares it with the expected result. The sequencer test runs a real stepping thread, so it
 * polls for events and reads them under the same lock the listener writes with.
 */
package sl6w;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import sl6w.preset.*;
import sl6w.sequence.*;
import sl6w.util.*;

public class StreamSequencerRulesTest {

	@Test public void controllerFileLines() throws IOException {
		final StringBuffer got = new StringBuffer();
		NameParser parser = new NameParser();
		NameListener l = new NameListener() {
			public void nameEncountered(String name, String value) { got.append(name + "=" + value + ";"); }
		};
		parser.registerName("RATE_CNTRL", l);
		parser.registerName("SPACE_CNTRL", l);
		// The commented and blank lines are skipped, so only 99 reaches RATE_CNTRL. UNKNOWN has no
		// listener. The last line is trimmed and split at the tab, giving the value 3.
		parser.parseFile(new ArrayList(Arrays.asList(new String[] {"# RATE_CNTRL 1", "", "RATE_CNTRL 99", "UNKNOWN 5", " SPACE_CNTRL\t3 "})));
		assertEquals("RATE_CNTRL=99;SPACE_CNTRL=3;", got.toString());
		try {
			FileParser.fileToLines("NO_SUCH_FILE");
			fail();
		} catch (IOException e) {
		}
	}

	@Test public void presetsReadAndApplyInOrder() throws IOException {
		SequencerPresetReader reader = new SequencerPresetReader();
		reader.parseConfigFile();
		assertEquals(3, reader.getPresetList().size());
		final StringBuffer got = new StringBuffer();
		((SequencerPreset) reader.getPresetList().get(1)).activatePreset(new SequencerPresetListener() {
			public void presetTempo(double t) { got.append("tempo " + t + ";"); }
			public void presetTempoMultiplier(double m) { got.append("mult " + m + ";"); }
			public void presetSampleDelta(double d) { got.append("delta " + d + ";"); }
			public void presetDelayScalar(double s) { got.append("delay " + s + ";"); }
			public void presetEnvelopeType(int e) { got.append("env " + e + ";"); }
			public void presetReverseFlag(int i, boolean b) { got.append("rev " + i + b + ";"); }
			public void presetTransposition(int i, int v) { got.append("tr " + i + " " + v + ";"); }
		});
		// Activating the second preset must report exactly these calls, in this order, and no
		// others.
		assertEquals("mult 2.0;delay 0.5;env 3;rev 0true;rev 1true;", got.toString());
	}

	@Test public void sequencerStepsWrapAndChangeRate() throws InterruptedException {
		final ArrayList events = new ArrayList();
		StepSequencer seq = new StepSequencer(3, 0.01, new SequenceListener[] {new SequenceListener() {
			public void sequenceEvent(int pos, int tick, int rate) {
				synchronized (events) { events.add(new int[] {pos, tick, rate}); }
			}
		}});
		seq.start();
		// Waits at most five seconds for five steps.
		for (long end = System.currentTimeMillis() + 5000; events.size() < 5 && System.currentTimeMillis() < end;) Thread.sleep(10);
		synchronized (events) {
			for (int i = 0; i < 5; i++) {
				int[] e = (int[]) events.get(i);
				assertEquals(i % 3, e[0]);
				assertEquals(7, e[2]); // 0.01 s at 44100 / 64 ticks per second
				// Each step is dated at the previous step's nextTick, which is its tick plus 7.
				if (i > 0) assertEquals(((int[]) events.get(i - 1))[1] + 7, e[1]);
			}
		}
		seq.doubleTime();
		// doubleTime halves 0.01 to 0.005. Two halfTime calls then double it twice, to 0.02.
		assertEquals(0.005, seq.getRate(), 1e-12);
		seq.halfTime();
		seq.halfTime();
		assertEquals(0.02, seq.getRate(), 1e-12);
	}
}
